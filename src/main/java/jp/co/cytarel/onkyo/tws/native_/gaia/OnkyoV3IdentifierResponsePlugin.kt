/*
 * Turns Onkyo vendor GAIA v3 replies for feature 0x41 into published device text and listener
 * callbacks. Responses arrive in onResponse. Each is decoded either as text or as a single byte
 * value. Display name, model code and vendor name go to DeviceInformationPublisher. Noise control,
 * ANC type, game mode, case battery and guidance volume go to noiseControlListener. Error packets
 * for the settable features are mapped to a Reason and forwarded the same way. Notifications are
 * ignored and send failures are only logged.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.util.Log
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.core.GaiaPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.sending.GaiaSender
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Plugin
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.CommandPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ErrorPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.NotificationPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ResponsePacket
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.DeviceInformationPublisher

/**
 * Response handler for Onkyo vendor-reported device text information
 * and noise control related states.
 */
class OnkyoV3IdentifierResponsePlugin(
    sender: GaiaSender,
    private val deviceInformationPublisher: DeviceInformationPublisher
) : V3Plugin(
    OnkyoV3BasicPlugin.VENDOR_ID,
    FEATURE_ID,
    sender
) {

    /**
     * Command numbers are matched against response.command and errorPacket.command. Each SET/GET
     * pair shares one branch, so a set reply and a get reply are reported the same way.
     */
    companion object {
        private const val TAG = "OnkyoV3Identifier"
        private const val FEATURE_ID = 0x41

        private const val COMMAND_DISPLAY_NAME = 0x64
        private const val COMMAND_MODEL_CODE = 0x65
        private const val COMMAND_VENDOR_NAME = 0x66
        private const val COMMAND_NOISE_CONTROL_SET = 0x14
        private const val COMMAND_NOISE_CONTROL_GET = 0x15
        private const val COMMAND_ANC_TYPE_SET = 0x3A
        private const val COMMAND_ANC_TYPE_GET = 0x3B
        private const val COMMAND_CASE_BATTERY_GET = 0x17
        private const val COMMAND_GAME_MODE_SET = 0x12
        private const val COMMAND_GAME_MODE_GET = 0x13
        private const val COMMAND_GUIDANCE_VOLUME_SET = 0x38
        private const val COMMAND_GUIDANCE_VOLUME_GET = 0x39
    }

    /**
     * Only the two noise control methods must be implemented. The rest default to no-ops, so a
     * listener overrides just the states it needs.
     */
    interface NoiseControlListener {
        fun onNoiseControlState(mode: Int)
        fun onNoiseControlError(reason: Reason)
        fun onAncTypeState(type: Int) {}
        fun onAncTypeError(reason: Reason) {}
        fun onCaseBatteryLevel(level: Int) {}
        fun onGameModeState(enabled: Boolean) {}
        fun onGameModeError(reason: Reason) {}
        fun onVoiceGuidanceState(enabled: Boolean) {}
        fun onVoiceGuidanceError(reason: Reason) {}
        fun onVoiceGuidanceVolume(level: Int) {}
    }

    /**
     * Set through OnkyoV3Vendor.setNoiseControlListener. When null, decoded states and errors are
     * dropped, while text identifiers are still published.
     */
    var noiseControlListener: NoiseControlListener? = null

    override fun onStarted() {
        Log.d(TAG, "onStarted vendor=000A feature=0x0041")
    }

    override fun onStopped() {
        Log.d(TAG, "onStopped vendor=000A feature=0x0041")
    }

    override fun onNotification(packet: NotificationPacket) = Unit

    override fun onResponse(response: ResponsePacket, sent: CommandPacket?) {
        // Decoded for every response, including numeric ones, so the log line always shows a text
        // form. Only the three identifier branches use it.
        val text = decodeIdentifierText(response.data)
        Log.d(TAG, "response command=${response.command.hex()} text='$text' payload=${response.data.toHexString()}")
        when (response.command) {
            COMMAND_DISPLAY_NAME -> {
                deviceInformationPublisher.publishInfo(
                    DeviceInfo.VARIANT_NAME,
                    text
                )
            }
            COMMAND_MODEL_CODE -> {
                deviceInformationPublisher.publishInfo(
                    DeviceInfo.MODEL_CODE,
                    text
                )
            }
            COMMAND_VENDOR_NAME -> {
                deviceInformationPublisher.publishInfo(
                    DeviceInfo.VENDOR_NAME,
                    text
                )
            }
            // Levels above 4 are clamped to 4, and level 4 is reported as guidance disabled.
            // Payload 00 07 gives volume 4 and state false; payload 02 gives volume 2 and state
            // true.
            COMMAND_GUIDANCE_VOLUME_SET, COMMAND_GUIDANCE_VOLUME_GET -> {
                val level = decodeMode(response.data).coerceIn(0, 4)
                noiseControlListener?.onVoiceGuidanceVolume(level)
                noiseControlListener?.onVoiceGuidanceState(level != 4)
            }
            COMMAND_NOISE_CONTROL_SET, COMMAND_NOISE_CONTROL_GET -> {
                noiseControlListener?.onNoiseControlState(decodeMode(response.data))
            }
            COMMAND_ANC_TYPE_SET, COMMAND_ANC_TYPE_GET -> {
                noiseControlListener?.onAncTypeState(decodeMode(response.data))
            }
            // Only a value of exactly 1 counts as enabled. A value of 0 or 2, or an empty payload
            // (decoded as 0), reports false.
            COMMAND_GAME_MODE_SET, COMMAND_GAME_MODE_GET -> {
                noiseControlListener?.onGameModeState(decodeMode(response.data) == 1)
            }
            // This command has no branch in onError, so its errors are only logged there.
            COMMAND_CASE_BATTERY_GET -> {
                noiseControlListener?.onCaseBatteryLevel(decodeMode(response.data))
            }
        }
    }

    override fun onError(errorPacket: ErrorPacket, sent: CommandPacket?) {
        Log.w(TAG, "error command=${errorPacket.command.hex()} status=${errorPacket.v3ErrorStatus}")
        // Commands without a branch here, such as the identifier and case battery commands, get
        // only the warning above.
        when (errorPacket.command) {
            COMMAND_GUIDANCE_VOLUME_SET, COMMAND_GUIDANCE_VOLUME_GET -> {
                noiseControlListener?.onVoiceGuidanceError(
                    Reason.valueOf(errorPacket.v3ErrorStatus)
                )
            }
            COMMAND_NOISE_CONTROL_SET, COMMAND_NOISE_CONTROL_GET -> {
                noiseControlListener?.onNoiseControlError(
                    Reason.valueOf(errorPacket.v3ErrorStatus)
                )
            }
            COMMAND_ANC_TYPE_SET, COMMAND_ANC_TYPE_GET -> {
                noiseControlListener?.onAncTypeError(
                    Reason.valueOf(errorPacket.v3ErrorStatus)
                )
            }
            COMMAND_GAME_MODE_SET, COMMAND_GAME_MODE_GET -> {
                noiseControlListener?.onGameModeError(
                    Reason.valueOf(errorPacket.v3ErrorStatus)
                )
            }
        }
    }

    /**
     * as? yields null for a packet that is not a CommandPacket, so the log then shows
     * command=null. No listener is told of the failure.
     */
    override fun onFailed(packet: GaiaPacket, reason: Reason) {
        Log.w(TAG, "failed command=${(packet as? CommandPacket)?.command?.hex()} reason=$reason")
    }

    /**
     * Drops one leading zero byte, decodes the rest as UTF-8 and trims NUL and space characters
     * from both ends. Bytes 00 41 42 00 give "AB"; zero bytes inside the text are kept.
     */
    private fun decodeIdentifierText(data: ByteArray): String {
        // A leading zero byte is not part of the text.
        val textBytes = if (data.isNotEmpty() && data[0].toInt() == 0) {
            data.drop(1).toByteArray()
        } else {
            data
        }
        return textBytes.toString(Charsets.UTF_8).trim('\u0000', ' ')
    }

    /**
     * Uses only the last byte, read as unsigned 0..255, so payload 01 FF yields 255. An empty
     * payload yields 0, which listeners cannot tell apart from a real 0.
     */
    private fun decodeMode(data: ByteArray): Int {
        if (data.isEmpty()) {
            return 0
        }
        return data.last().toInt() and 0xFF
    }

    /**
     * Formats as at least four uppercase hex digits, so 0x41 becomes 0x0041.
     */
    private fun Int.hex(): String = "0x%04X".format(this)

    private fun ByteArray.toHexString(): String = joinToString(" ") { "%02x".format(it) }
}
