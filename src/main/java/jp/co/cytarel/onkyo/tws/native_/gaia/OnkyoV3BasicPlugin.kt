/*
 * Plugs into the GAIA v3 client to request two device text values, model code and vendor name, and
 * to send a set of vendor setting commands. The two text requests go out through the base class
 * sendPacket, and their replies, errors and send failures are routed by command value into the
 * device information publisher, which is registered only between onStarted and onStopped. Every
 * other command is built by hand in sendRawCommandDescription as a four-byte header plus payload
 * and handed straight to the sender. Setter arguments are clamped to fixed ranges before being
 * encoded as single bytes.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.util.Log
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.bluetooth.SendListener
import com.qualcomm.qti.gaiaclient.core.data.DeviceInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.core.GaiaPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.sending.GaiaSender
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.V3Plugin
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.CommandPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ErrorPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.NotificationPacket
import com.qualcomm.qti.gaiaclient.core.gaia.core.v3.packets.ResponsePacket
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.TextData
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.DeviceInformationPublisher

/**
 * The publisher passed in is the only sink for results, so callers observe model code and vendor
 * name through it, not through return values.
 */
class OnkyoV3BasicPlugin(
    sender: GaiaSender,
    private val deviceInformationPublisher: DeviceInformationPublisher,
) : V3Plugin(VENDOR_ID, FEATURE_ID, sender) {

    companion object {
        private const val TAG = "OnkyoV3BasicPlugin"

        /**
         * VENDOR_ID is used twice: it is given to the base class with FEATURE_ID, and it forms the
         * first two bytes of every raw command frame.
         */
        const val VENDOR_ID = 0x000A
        const val FEATURE_ID = 0x000009
        private const val CMD_SET_GAME_MODE = 0x0312
        private const val CMD_GET_GAME_MODE = 0x0313
        private const val CMD_SET_NOISE_CONTROL = 0x0314
        private const val CMD_GET_NOISE_CONTROL = 0x0315
        private const val CMD_PLAY_VOICE_PROMPT = 0x0363
        private const val CMD_GET_MODEL_CODE = 0x0365
        private const val CMD_GET_VENDOR_NAME = 0x0366
        private const val CMD_SET_VOICE_MODE = 0x0367
        private const val CMD_SET_GUIDANCE_VOLUME = 0x0338
        private const val CMD_GET_GUIDANCE_VOLUME = 0x0339
        private const val CMD_SET_ANC_TYPE = 0x033A
        private const val CMD_GET_ANC_TYPE = 0x033B
    }

    /**
     * Registering here and unregistering in onStopped keeps the publisher attached only while the
     * plugin runs; the two calls are meant to stay paired.
     */
    override fun onStarted() {
        GaiaClientService.getPublicationManager().register(deviceInformationPublisher)
        Log.d(TAG, "onStarted")
    }

    override fun onStopped() {
        GaiaClientService.getPublicationManager().unregister(deviceInformationPublisher)
        Log.d(TAG, "onStopped")
    }

    override fun onNotification(packet: NotificationPacket) = Unit

    override fun onResponse(response: ResponsePacket, sent: CommandPacket?) {
        // The payload is decoded as text before the command is checked, so the raw-frame replies
        // that reach this method are decoded too, even though only two commands publish the
        // result.
        val text = TextData(response.data).text
        when (response.command) {
            CMD_GET_MODEL_CODE -> {
                Log.d(TAG, "MODEL_CODE received: '$text'")
                deviceInformationPublisher.publishInfo(
                    DeviceInfo.MODEL_CODE,
                    text,
                )
            }

            CMD_GET_VENDOR_NAME -> {
                Log.d(TAG, "VENDOR_NAME received: '$text'")
                deviceInformationPublisher.publishInfo(
                    DeviceInfo.VENDOR_NAME,
                    text,
                )
            }
        }
        // This warning sits outside the when, so it is logged for every response, including the
        // two that were just published.
        Log.w(
            TAG,
            "probe response feature=0x0009 command=${response.command.hex()} text='$text' payload=${response.data.toHexString()}",
        )
    }

    override fun onError(errorPacket: ErrorPacket, sent: CommandPacket?) {
        // The v3 status byte is mapped to a Reason up front; errors for commands other than the
        // two text requests are dropped after that.
        val reason = Reason.valueOf(errorPacket.v3ErrorStatus)
        when (errorPacket.command) {
            CMD_GET_MODEL_CODE -> {
                Log.w(TAG, "MODEL_CODE error: $reason")
                deviceInformationPublisher.publishError(DeviceInfo.MODEL_CODE, reason)
            }
            CMD_GET_VENDOR_NAME -> {
                Log.w(TAG, "VENDOR_NAME error: $reason")
                deviceInformationPublisher.publishError(DeviceInfo.VENDOR_NAME, reason)
            }
            else -> Unit
        }
    }

    override fun onFailed(packet: GaiaPacket, reason: Reason) {
        // Only command packets carry a command value to match, so any other packet type is ignored
        // and nothing is published.
        val commandPacket = packet as? CommandPacket ?: return
        when (commandPacket.command) {
            CMD_GET_MODEL_CODE -> {
                Log.w(TAG, "MODEL_CODE failed: $reason")
                deviceInformationPublisher.publishError(DeviceInfo.MODEL_CODE, reason)
            }
            CMD_GET_VENDOR_NAME -> {
                Log.w(TAG, "VENDOR_NAME failed: $reason")
                deviceInformationPublisher.publishError(DeviceInfo.VENDOR_NAME, reason)
            }
        }
    }

    /**
     * DeviceInfo values other than the two handled here are ignored, so no info or error is ever
     * published for them.
     */
    fun fetchDeviceInfo(info: DeviceInfo) {
        when (info) {
            DeviceInfo.MODEL_CODE -> fetchModelCode()
            DeviceInfo.VENDOR_NAME -> fetchVendorName()
            else -> Unit
        }
    }

    fun fetchModelCode() {
        Log.d(TAG, "fetchModelCode")
        val result = sendPacket(CMD_GET_MODEL_CODE)
        Log.d(TAG, "fetchModelCode result: $result")
    }

    fun fetchVendorName() {
        Log.d(TAG, "fetchVendorName")
        val result = sendPacket(CMD_GET_VENDOR_NAME)
        Log.d(TAG, "fetchVendorName result: $result")
    }

    fun setVoiceMode(mode: Int) {
        // Out-of-range modes are pulled to the nearest bound, for example 9 is sent as 6 and 0 as
        // 1.
        val clamped = mode.coerceIn(1, 6).toByte()
        sendRawCommandDescription(CMD_SET_VOICE_MODE, byteArrayOf(clamped))
    }

    /**
     * Both values are clamped on their own, so playVoicePrompt(0, 20) sends the payload bytes 01
     * 0f.
     */
    fun playVoicePrompt(groupId: Int, promptId: Int) {
        val payload = byteArrayOf(
            groupId.coerceIn(1, 6).toByte(),
            promptId.coerceIn(1, 15).toByte(),
        )
        sendRawCommandDescription(CMD_PLAY_VOICE_PROMPT, payload)
    }

    fun setGameModeEnabled(enabled: Boolean) {
        sendRawCommandDescription(CMD_SET_GAME_MODE, byteArrayOf(if (enabled) 1 else 0))
    }

    fun fetchGameModeState() {
        sendRawCommandDescription(CMD_GET_GAME_MODE)
    }

    fun setNoiseCancellingEnabled(enabled: Boolean) {
        // true maps to mode 1 and false to mode 0, both inside the 0 to 4 range that
        // setNoiseControlMode enforces.
        setNoiseControlMode(if (enabled) 1 else 0)
    }

    fun setNoiseControlMode(mode: Int) {
        val clamped = mode.coerceIn(0, 4).toByte()
        // This is the only setter that passes false for isFlushed; every other raw command uses
        // the default of true.
        sendRawCommandDescription(CMD_SET_NOISE_CONTROL, byteArrayOf(clamped), isFlushed = false)
    }

    fun fetchNoiseControlState() {
        sendRawCommandDescription(CMD_GET_NOISE_CONTROL)
    }

    fun setAncType(type: Int) {
        val clamped = type.coerceIn(0, 2).toByte()
        sendRawCommandDescription(CMD_SET_ANC_TYPE, byteArrayOf(clamped))
    }

    fun fetchAncType() {
        sendRawCommandDescription(CMD_GET_ANC_TYPE)
    }

    fun setVoiceGuidanceEnabled(enabled: Boolean) {
        // Level 0 turns guidance on and level 4 turns it off.
        setVoiceGuidanceVolume(if (enabled) 0 else 4)
    }

    fun setVoiceGuidanceVolume(level: Int) {
        val clamped = level.coerceIn(0, 4).toByte()
        sendRawCommandDescription(CMD_SET_GUIDANCE_VOLUME, byteArrayOf(clamped))
    }

    fun fetchVoiceGuidanceState() {
        sendRawCommandDescription(CMD_GET_GUIDANCE_VOLUME)
    }

    /**
     * Commands sent here skip sendPacket, so they are not matched to a sent CommandPacket by this
     * class; the SendListener below only logs the outcome.
     */
    fun sendRawCommandDescription(
        commandDescription: Int,
        payload: ByteArray = byteArrayOf(),
        isFlushed: Boolean = true,
    ) {
        // Both 16-bit values are written high byte first, for example command 0x0367 with payload
        // 03 gives 00 0a 03 67 03. Bits above 16 in commandDescription are dropped by the shift
        // and toByte.
        val pdu = byteArrayOf(
            (VENDOR_ID shr 8).toByte(), VENDOR_ID.toByte(),
            (commandDescription shr 8).toByte(), commandDescription.toByte(),
        ) + payload
        Log.w(
            TAG,
            "raw send vendor=0x%04X commandDescription=0x%04X pdu=%s".format(VENDOR_ID, commandDescription, pdu.toHexString()),
        )
        // The third argument is passed as false on every call, and the id returned by the sender
        // is used only for logging.
        val id = mSender.sendData(
            pdu,
            isFlushed,
            false,
            object : SendListener {
                override fun onSending() {
                    Log.d(TAG, "raw command sending id pending")
                }

                override fun onSent() {
                    Log.d(TAG, "raw command sent commandDescription=0x%04X".format(commandDescription))
                }

                override fun onFailed() {
                    Log.w(TAG, "raw command send failed commandDescription=0x%04X".format(commandDescription))
                }
            },
        )
        Log.w(TAG, "raw send queued id=$id")
    }

    /**
     * Formats a command as 0x followed by four uppercase hex digits, matching the raw send log.
     */
    private fun Int.hex(): String = "0x%04X".format(this)

    /**
     * Writes each byte as two lowercase hex digits separated by spaces, so a negative byte such as
     * -1 appears as ff.
     */
    private fun ByteArray.toHexString(): String = joinToString(" ") { "%02x".format(it) }
}
