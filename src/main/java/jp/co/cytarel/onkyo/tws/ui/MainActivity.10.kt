package jp.co.cytarel.onkyo.tws.ui

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.data.ACInfo
import com.qualcomm.qti.gaiaclient.core.data.ANCInfo
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.anc.ANCState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.Feature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.FeatureState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.State
import com.qualcomm.qti.gaiaclient.core.requests.qtil.SetANCRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.SetAudioCurationRequest
import dagger.hilt.android.AndroidEntryPoint
import jp.co.cytarel.onkyo.tws.OnkyoApplication
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import org.json.JSONArray
import org.json.JSONObject

@AndroidEntryPoint
class MainActivity : AppCompatActivity(), BLEManager.Listener, DeviceIdentifier.Listener, BatteryMonitor.Listener, FirmwareManager.Listener {

    companion object {
        private const val TAG = "MainActivity"

        /**
         * Pending game-mode and voice-guidance requests are abandoned with a "TIMEOUT" error after
         * this long without a matching state report.
         */
        private const val AUDIO_EXPECTED_STATE_TIMEOUT_MS = 4_500L
        /**
         * Voice guidance is re-read at each of these delays, all before the 4 500 ms timeout ends
         * the wait.
         */
        private val AUDIO_RETRY_DELAYS_MS = listOf(600L, 1_600L, 3_000L)
        /**
         * Equal to the timeout, so a repeat request is refused for as long as the previous one can
         * still be pending.
         */
        private const val AUDIO_DUPLICATE_GUARD_MS = 4_500L
    }

    private var activeDfuSession: Boolean = false
    private lateinit var bleManager: BLEManager
    private lateinit var firmwareManager: FirmwareManager
    /**
     * Updated on every publish with the percentage that was sent.
     */
    private var lastPublishedVolume: Int = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastNoiseControlMode: Int? = null
    private var lastRawNoiseControlMode: Int? = null
    private var lastAncEnabled: Boolean? = null
    private var pendingNoiseControlMode: Int? = null
    private var pendingNoiseControlModeSince: Long = 0L
    private var lastVoiceGuidanceEnabled: Boolean? = null
    private var lastVoiceGuidanceVolume: Int? = null
    private var pendingVoiceGuidanceEnabled: Boolean? = null
    private var pendingVoiceGuidanceVolume: Int? = null

    private var lastGameModeEnabled: Boolean? = null
    private var pendingGameModeEnabled: Boolean? = null
    private var pendingGameModeSince: Long = 0L


    fun fetchAncState() {
        // The fetch methods send nothing during a firmware update or when no device address is
        // known.
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) return
        OnkyoApplication.onkyoVendor.fetchNoiseControlState()
    }

    fun fetchAncType() {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) return
        OnkyoApplication.onkyoVendor.fetchAncType()
    }

    fun fetchGameModeState() {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) return
        OnkyoApplication.onkyoVendor.fetchGameModeState()
    }

    fun fetchVoiceGuidanceState() {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) return
        OnkyoApplication.onkyoVendor.fetchVoiceGuidanceState()
    }

    fun setAncEnabled(enabled: Boolean) {
        setNoiseControlMode(if (enabled) 0x01 else 0x00)
    }

    fun setNoiseControlMode(mode: Int) {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) {
            Log.w(TAG, "Ignoring setNoiseControlMode while unavailable: mode=${mode} activeDfuSession=$activeDfuSession isDFUInProgress=${firmwareManager.isDFUInProgress} address=${bleManager.connectedAddress}")
            // Pending state is dropped and republished so the page falls back to the last reported
            // values.
            clearPendingAudioControls()
            publishAudioControl()
            return
        }
        // Mode 0x01 is the one treated as ANC on; anything outside 0..2 is clamped to the nearest
        // end.
        val safeMode = mode.coerceIn(0, 2)
        if (pendingNoiseControlMode != null && System.currentTimeMillis() - pendingNoiseControlModeSince < AUDIO_DUPLICATE_GUARD_MS) {
            Log.d(TAG, "Ignoring duplicate noise control command while pending: requested=${safeMode} pending=${pendingNoiseControlMode}")
            publishAudioControl()
            return
        }
        pendingNoiseControlMode = safeMode
        pendingNoiseControlModeSince = System.currentTimeMillis()
        OnkyoApplication.onkyoVendor.setNoiseControlMode(safeMode)
        publishAudioControl()

        // If no state report has settled the request meanwhile, take the requested mode as applied.
        mainHandler.postDelayed({
            // Only the value is compared, so an older callback can also settle a newer request for
            // the same mode.
            val pendingMode = pendingNoiseControlMode
            if (pendingMode != null && pendingMode == safeMode) {
                lastRawNoiseControlMode = safeMode
                lastNoiseControlMode = safeMode
                lastAncEnabled = (safeMode == 0x01)
                pendingNoiseControlMode = null
                pendingNoiseControlModeSince = 0L
                publishAudioControl()
            }
        }, 900L)
    }

    /**
     * This and the other test methods skip the DFU and connection checks and the pending
     * bookkeeping.
     */
    fun testRawNoiseControlMode(mode: Int) {
        val safeMode = mode.coerceIn(0, 2)
        Log.d(TAG, "testRawNoiseControlMode: $safeMode")
        OnkyoApplication.onkyoVendor.setNoiseControlMode(safeMode)
    }

    fun testRawGaiaCommand(command: Int, payload: JSONArray?) {
        // A null payload gives an empty command; entries that are not numbers become 0, and values
        // are clamped, so 300 is sent as FF and -5 as 00.
        val bytes = ByteArray(payload?.length() ?: 0)
        for (index in bytes.indices) {
            val value = payload?.optInt(index, 0) ?: 0
            bytes[index] = value.coerceIn(0, 255).toByte()
        }
        Log.d(TAG, String.format("testRawGaiaCommand: command=0x%04X payload=%s", command, bytes.joinToString(" ") { "%02X".format(it) }))
        OnkyoApplication.onkyoVendor.sendRawCommandDescription(command, bytes)
    }

    fun testStandardAudioCurationAnc(enabled: Boolean) {
        Log.d(TAG, "testStandardAudioCurationAnc: $enabled")
        val state = FeatureState(
            Feature.ANC,
            if (enabled) State.Enabled else State.Disabled
        )
        GaiaClientService.getRequestManager().execute(
            null,
            SetAudioCurationRequest(null, ACInfo.AC_FEATURE_STATE, state)
        )
    }

    fun testLegacyAnc(enabled: Boolean) {
        Log.d(TAG, "testLegacyAnc: $enabled")
        val state = if (enabled) ANCState.ENABLE else ANCState.DISABLE
        GaiaClientService.getRequestManager().execute(
            null,
            SetANCRequest(null, ANCInfo.ANC_STATE, state)
        )
    }


    private fun updateDisplayedNoiseControlMode() {
        val rawMode = lastRawNoiseControlMode ?: return
        lastNoiseControlMode = rawMode.coerceIn(0, 2)
        // A report with a different mode leaves the request pending.
        if (lastNoiseControlMode == pendingNoiseControlMode) {
            pendingNoiseControlMode = null
            pendingNoiseControlModeSince = 0L
        }
    }

    fun setGameModeEnabled(enabled: Boolean) {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) {
            Log.w(TAG, "Ignoring setGameModeEnabled while unavailable: enabled=${enabled} activeDfuSession=$activeDfuSession isDFUInProgress=${firmwareManager.isDFUInProgress} address=${bleManager.connectedAddress}")
            clearPendingAudioControls()
            publishAudioControl()
            return
        }
        if (pendingGameModeEnabled != null && System.currentTimeMillis() - pendingGameModeSince < AUDIO_DUPLICATE_GUARD_MS) {
            Log.d(TAG, "Ignoring duplicate game mode command while pending: requested=${enabled} pending=${pendingGameModeEnabled}")
            publishAudioControl()
            return
        }
        pendingGameModeEnabled = enabled
        pendingGameModeSince = System.currentTimeMillis()
        OnkyoApplication.onkyoVendor.setGameModeEnabled(enabled)
        publishAudioControl()
        mainHandler.postDelayed({ fetchGameModeState() }, 600L)
        mainHandler.postDelayed({
            // A later request with the same value restamps pendingGameModeSince, so an older
            // callback sees less than 4 400 ms elapsed and leaves it pending. The 100 ms slack
            // covers differences between the handler clock and the wall clock.
            if (pendingGameModeEnabled == enabled && System.currentTimeMillis() - pendingGameModeSince >= AUDIO_EXPECTED_STATE_TIMEOUT_MS - 100L) {
                pendingGameModeEnabled = null
                pendingGameModeSince = 0L
                publishAudioControl(gameModeError = "TIMEOUT")
                scheduleAudioStateRefresh(800L)
            }
        }, AUDIO_EXPECTED_STATE_TIMEOUT_MS)
    }

    fun setVoiceGuidanceEnabled(enabled: Boolean) {
        // Level 0 means enabled and level 4 disabled. When the request goes out, this value is
        // recomputed from the level.
        pendingVoiceGuidanceEnabled = enabled
        setVoiceGuidanceVolume(if (enabled) 0 else 4)
    }

    fun setVoiceGuidanceVolume(level: Int) {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) {
            Log.w(TAG, "Ignoring setVoiceGuidanceVolume while unavailable: level=${level} activeDfuSession=$activeDfuSession isDFUInProgress=${firmwareManager.isDFUInProgress} address=${bleManager.connectedAddress}")
            clearPendingAudioControls()
            publishAudioControl()
            return
        }
        val safeLevel = level.coerceIn(0, 4)
        // Unlike the other controls there is no time window: any pending level blocks new ones
        // until a report or the timeout clears it.
        if (pendingVoiceGuidanceVolume != null) {
            Log.d(TAG, "Ignoring duplicate voice guidance command while pending: requested=${safeLevel} pending=${pendingVoiceGuidanceVolume}")
            publishAudioControl()
            return
        }
        pendingVoiceGuidanceVolume = safeLevel
        pendingVoiceGuidanceEnabled = safeLevel != 4
        OnkyoApplication.onkyoVendor.setVoiceGuidanceVolume(safeLevel)
        publishAudioControl()
        for (delayMs in AUDIO_RETRY_DELAYS_MS) {
            mainHandler.postDelayed({ fetchVoiceGuidanceState() }, delayMs)
        }
        mainHandler.postDelayed({
            if (pendingVoiceGuidanceVolume == safeLevel) {
                pendingVoiceGuidanceVolume = null
                pendingVoiceGuidanceEnabled = null
                publishAudioControl(voiceGuidanceError = "TIMEOUT")
            }
        }, AUDIO_EXPECTED_STATE_TIMEOUT_MS)
    }

    private fun publishAudioControl(
        ancSupported: Boolean = true,
        ancError: String = "",
        gameModeError: String = "",
        voiceGuidanceError: String = ""
    ) {
        // Every publish also reports the current media volume.
        val volume = getMediaVolumePercent()
        lastPublishedVolume = volume
        val json = JSONObject()
        json.put("volume", volume)
        // Unknown values go out as JSON null, and an empty error string means no error.
        json.put("ancEnabled", lastAncEnabled ?: JSONObject.NULL)
        json.put("noiseControlMode", lastNoiseControlMode ?: JSONObject.NULL)
        json.put("pendingNoiseControlMode", pendingNoiseControlMode ?: JSONObject.NULL)
        json.put("ancSupported", ancSupported)
        json.put("ancError", ancError)
        json.put("gameModeEnabled", lastGameModeEnabled ?: JSONObject.NULL)
        json.put("pendingGameModeEnabled", pendingGameModeEnabled ?: JSONObject.NULL)
        json.put("gameModeError", gameModeError)
        json.put("voiceGuidanceEnabled", lastVoiceGuidanceEnabled ?: JSONObject.NULL)
        json.put("pendingVoiceGuidanceEnabled", pendingVoiceGuidanceEnabled ?: JSONObject.NULL)
        json.put("voiceGuidanceVolume", lastVoiceGuidanceVolume ?: JSONObject.NULL)
        json.put("pendingVoiceGuidanceVolume", pendingVoiceGuidanceVolume ?: JSONObject.NULL)
        json.put("voiceGuidanceError", voiceGuidanceError)

        runOnUiThread {
            // The script does nothing if the page has not yet defined
            // window.onkyo.updateAudioControl.
            evaluateJavascript("if (window.onkyo && window.onkyo.updateAudioControl) { window.onkyo.updateAudioControl($json); }")
        }
    }

    private fun getMediaVolumePercent(): Int {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamType = AudioManager.STREAM_MUSIC
        // The floor of 1 prevents division by zero. The result is truncated, so 7 of 15 gives 46.
        val maxVolume = audioManager.getStreamMaxVolume(streamType).coerceAtLeast(1)
        val currentVolume = audioManager.getStreamVolume(streamType)
        return ((currentVolume * 100.0) / maxVolume).toInt().coerceIn(0, 100)
    }

}
