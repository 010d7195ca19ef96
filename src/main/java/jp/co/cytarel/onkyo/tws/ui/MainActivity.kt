package jp.co.cytarel.onkyo.tws.ui

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qualcomm.qti.gaiaclient.core.data.Reason
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayDeque
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceConfigStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceImageCacheStore
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.native_.gaia.OnkyoV3IdentifierResponsePlugin
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface
import org.json.JSONArray

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), BLEManager.Listener, DeviceIdentifier.Listener, BatteryMonitor.Listener, FirmwareManager.Listener {
    private var webBridge: WebBridgeInterface? = null
    private var webViewFragment: WebViewFragment? = null
    internal lateinit var deviceConfigStore: DeviceConfigStore
    internal lateinit var deviceImageCacheStore: DeviceImageCacheStore
    internal var fetchedDeviceConfigModel: String? = null

    private var lastRawNoiseControlMode: Int? = null
    private var lastNoiseControlMode: Int? = null
    private var lastAncType: Int? = null
    private var lastAncEnabled: Boolean? = null
    private var lastGameModeEnabled: Boolean? = null
    private var lastVoiceGuidanceEnabled: Boolean? = null
    private var lastVoiceGuidanceVolume: Int? = null

    private var pendingNoiseControlMode: Int? = null
    private var pendingNoiseControlModeSince: Long = 0L
    private var pendingGameModeEnabled: Boolean? = null
    private var pendingGameModeSince: Long = 0L
    private var pendingVoiceGuidanceEnabled: Boolean? = null
    private var pendingVoiceGuidanceVolume: Int? = null

    private var identityTimeoutRunnable: Runnable? = null
    private var disconnectedSearchTimeoutRunnable: Runnable? = null
    private var pendingScanRunnable: Runnable? = null
    private var firmwareCheckDone = false
    private var activeDfuSession = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null
    internal val pendingVerificationAddresses = ArrayDeque<String>()
    internal val attemptedVerificationAddresses = linkedSetOf<String>()
    private val rejectedVerificationAddresses = linkedSetOf<String>()
    private val backgroundVerificationDisconnectAddresses = linkedSetOf<String>()
    private val unverifiedTestDeviceAddresses = linkedSetOf<String>()
    private lateinit var bleManager: BLEManager
    private lateinit var firmwareManager: FirmwareManager
    private var batteryMonitor: BatteryMonitor? = null
    private var deviceIdentifier: DeviceIdentifier? = null
    private var firmwareVersionStore: FirmwareVersionStore? = null
    private var knownDeviceStore: KnownDeviceStore? = null

    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()

    private var lastScanStartedAt: Long = 0L
    private var backgroundVerificationAddress: String? = null
    private var isScanning: Boolean = false

    private var userSelectedConnectionAddress: String? = null
    private var previousVerifiedAddressBeforeVerification: String? = null
    private var lastPostedModelAccessCode: String? = null
    private var lastDiscoveredDevices: JSONArray = JSONArray()
    private val activeA2dpAddresses = mutableSetOf<String>()
    private val activeHeadsetAddresses = mutableSetOf<String>()
    private val sentConnectedEventKeys = mutableSetOf<String>()

    private var pendingDfuModelCode: String? = null
    private var pendingDfuDefinitionVersion: String? = null
    private var activeFirmwareEventModel: String? = null
    private var activeFirmwareEventVersion: String? = null
    private var activeFirmwareEventFile: String? = null
    private var autoSelectedConnectionAddress: String? = null

    private var allowUnverifiedConnectionAddress: String? = null
    private var promotedBackgroundConnectionAddress: String? = null
    private var dfuReconnectAddress: String? = null
    private var dfuReconnectAttempts: Int = 0
    private var dfuReconnectHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Upper bound on reconnect attempts after a DFU session.
     */
    private val MAX_DFU_RECONNECT_ATTEMPTS = 10
    private var dfuReconnectWatchdogRunnable: Runnable? = null
    private var unsupportedDeviceHandled: Boolean = false
    private var permissionRequestInFlight: Boolean = false
    private var autoReconnectSuppressed: Boolean = false
    /**
     * Starts at -1, so the first poll publishes unless the reported volume is -1.
     */
    private var lastPublishedVolume: Int = -1

    private fun isDfuBusy(): Boolean = activeDfuSession || firmwareManager.isDFUInProgress

    private fun clearPendingAudioControls() {
        pendingNoiseControlMode = null
        pendingNoiseControlModeSince = 0L
        pendingGameModeEnabled = null
        pendingGameModeSince = 0L
        pendingVoiceGuidanceEnabled = null
        pendingVoiceGuidanceVolume = null
    }

    private var audioStateRefreshRunnable: Runnable? = null

    /**
     * Refreshes ANC, then game mode at +450 ms, then voice guidance at +900 ms. A new call cancels
     * a refresh still waiting, so repeated calls collapse into one.
     */
    private fun scheduleAudioStateRefresh(delayMs: Long = 1200L) {
        audioStateRefreshRunnable?.let { mainHandler.removeCallbacks(it) }

        audioStateRefreshRunnable = Runnable {
            audioStateRefreshRunnable = null

            // Skipped while DFU runs or nothing is connected. Each delayed follow-up checks again,
            // because either can change during the wait.
            if (isDfuBusy()) return@Runnable
            val address = bleManager.connectedAddress
            if (address.isNullOrBlank()) return@Runnable

            fetchAncState()

            mainHandler.postDelayed({
                if (isDfuBusy()) return@postDelayed
                if (!bleManager.connectedAddress.isNullOrBlank()) {
                    fetchGameModeState()
                }
            }, 450)

            mainHandler.postDelayed({
                if (isDfuBusy()) return@postDelayed
                if (!bleManager.connectedAddress.isNullOrBlank()) {
                    fetchVoiceGuidanceState()
                }
            }, 900)
        }

        mainHandler.postDelayed(audioStateRefreshRunnable!!, delayMs)
    }

    /**
     * Ends a DFU session: stops reconnect attempts, clears both DFU flags and any pending audio
     * controls, then rescans and refreshes audio state.
     */
    private fun releaseDfuControlLock(
        reason: String,
        refreshDelayMs: Long = 1800L,
        notifyWeb: Boolean = true
    ) {
        // Repeated releases are ignored, so the web events and the rescan fire only once per
        // session.
        if (!isDfuBusy()) {
            Log.d("MainActivity", "Ignoring duplicate DFU control lock release: $reason")
            return
        }

        clearDfuReconnectWatchdog()
        // Drops every queued reconnect attempt on this handler, not only the watchdog.
        dfuReconnectHandler.removeCallbacksAndMessages(null)
        dfuReconnectAddress = null
        dfuReconnectAttempts = 0
        activeDfuSession = false
        // Both flags must be false before the posted refresh runs, because the refresh bails out
        // while isDfuBusy() is true.
        firmwareManager.isDFUInProgress = false
        clearPendingAudioControls()

        Log.d("MainActivity", "DFU control lock released: $reason")

        runOnUiThread {
            if (notifyWeb) {
                evaluateJavascript("window.onkyo.onFirmwareErrorScreenDismissed()")
                evaluateJavascript("window.onkyo.onFirmwareUpdateCompleted()")
            }
            stopBackgroundVerification(currentLinkActive = false)
            enableScanButton()
            startUiScan(4500, stopLinkNeeded = false, bypassSearchGuard = true)
            scheduleAudioStateRefresh(refreshDelayMs)
        }
    }

    /**
     * Each callback records the device's reported value and republishes the audio controls on the
     * UI thread.
     */
    private val noiseControlListener = object : OnkyoV3IdentifierResponsePlugin.NoiseControlListener {

        override fun onNoiseControlState(mode: Int) {
            val pendingMode = pendingNoiseControlMode

            // A differing state shortly after a pending change is an outdated report.
            if (pendingMode != null && mode != pendingMode &&
                System.currentTimeMillis() - pendingNoiseControlModeSince < 4_000L
            ) {
                Log.d("MainActivity", "Ignoring stale noise state: mode=$mode pending=$pendingMode")
                return
            }

            lastRawNoiseControlMode = mode
            updateDisplayedNoiseControlMode()
            // Only raw mode 1 counts as ANC on.
            lastAncEnabled = mode == 1

            runOnUiThread { publishAudioControl() }
        }

        override fun onNoiseControlError(reason: Reason) {
            // Dropping the pending mode means the next state report is no longer filtered as
            // stale.
            pendingNoiseControlMode = null
            runOnUiThread { publishAudioControl(true, reason.name) }
        }

        override fun onAncTypeState(type: Int) {
            lastAncType = type
            updateDisplayedNoiseControlMode()
            runOnUiThread { publishAudioControl() }
        }

        override fun onAncTypeError(reason: Reason) {
            pendingNoiseControlMode = null
            runOnUiThread { publishAudioControl(true, reason.name) }
        }

        override fun onGameModeState(enabled: Boolean) {
            lastGameModeEnabled = enabled
            pendingGameModeEnabled = null
            pendingGameModeSince = 0L
            runOnUiThread { publishAudioControl() }
        }

        override fun onGameModeError(reason: Reason) {
            pendingGameModeEnabled = null
            pendingGameModeSince = 0L
            runOnUiThread { publishAudioControl(gameError = reason.name) }
        }

        override fun onVoiceGuidanceState(enabled: Boolean) {
            lastVoiceGuidanceEnabled = enabled
            pendingVoiceGuidanceEnabled = null
            runOnUiThread { publishAudioControl() }
        }

        override fun onVoiceGuidanceVolume(level: Int) {
            // Out-of-range levels are clamped, and level 4 means guidance off. For example, 7
            // becomes 4 and disables guidance, while -1 becomes 0 and keeps it on.
            val normalized = level.coerceIn(0, 4)
            lastVoiceGuidanceVolume = normalized
            lastVoiceGuidanceEnabled = normalized != 4
            pendingVoiceGuidanceVolume = null
            pendingVoiceGuidanceEnabled = null
            runOnUiThread { publishAudioControl() }
        }

        override fun onVoiceGuidanceError(reason: Reason) {
            pendingVoiceGuidanceEnabled = null
            pendingVoiceGuidanceVolume = null
            runOnUiThread { publishAudioControl(voiceError = reason.name) }
        }

        override fun onCaseBatteryLevel(level: Int) {
            // Case battery is only logged here and is not published.
            Log.d("MainActivity", "Case battery level from 0x0317: $level")
        }
    }

    private val volumePollRunnable = object : Runnable {
        override fun run() {
            val currentVolume = getMediaVolumePercent()

            // Publishes only when the volume differs from the last published value. The poll
            // reschedules itself every 500 ms until it is removed from mainHandler.
            if (currentVolume != lastPublishedVolume) {
                publishAudioControl()
            }

            mainHandler.postDelayed(this, 500)
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields ERROR, which matches neither branch.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_OFF -> {
                            // Bluetooth turning off is handled as a disconnect of the current link
                            // before the web side is told.
                            handleFastDeviceDisconnected(
                                bleManager.connectedAddress.orEmpty(),
                                "bluetooth-off"
                            )
                            evaluateJavascript("window.onkyo.onBluetoothStateChanged(false)")
                        }
                        BluetoothAdapter.STATE_ON -> {
                            evaluateJavascript("window.onkyo.onBluetoothStateChanged(true)")
                            startScan(bypassSearchGuard = true)
                        }
                    }
                }

                // Active-device actions are hidden SDK constants.
                "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED",
                "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" -> {
                    handleActiveBluetoothAudioDeviceChanged(intent)
                }

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing state extra is treated as a disconnect.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    // API 33 and later use the typed getter. Earlier versions need the deprecated
                    // one.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }

                    val address = device?.address.orEmpty()

                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.d("MainActivity", "OS Bluetooth connected: address=$address action=${intent.action}")

                            // A fresh OS connection resets verification bookkeeping, so addresses
                            // tried before can be verified again.
                            attemptedVerificationAddresses.clear()
                            pendingVerificationAddresses.clear()

                            refreshActiveBluetoothAudioDevices(triggerVerification = false)
                            startScan(bypassSearchGuard = true)
                        }

                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // The address is removed from both active sets before the refresh, so
                            // it does not linger as an active audio device.
                            activeA2dpAddresses.remove(address)
                            activeHeadsetAddresses.remove(address)

                            handleFastDeviceDisconnected(
                                address,
                                intent.action.orEmpty()
                            )

                            refreshActiveBluetoothAudioDevices(triggerVerification = false)
                            startScan(bypassSearchGuard = true)
                        }
                    }
                }
            }
        }
    }

    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The volume broadcast action and stream extra are given as raw strings. A missing
            // stream type reads as -1 and never matches STREAM_MUSIC.
            if (intent == null || intent.action != "android.media.VOLUME_CHANGED_ACTION") return

            val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
            if (streamType == AudioManager.STREAM_MUSIC) {
                publishAudioControl()
            }
        }
    }

}
