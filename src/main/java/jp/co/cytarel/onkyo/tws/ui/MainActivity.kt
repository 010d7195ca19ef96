package jp.co.cytarel.onkyo.tws.ui

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.gson.Gson
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.data.ACInfo
import com.qualcomm.qti.gaiaclient.core.data.ANCInfo
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.anc.ANCState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.Feature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.FeatureState
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.audiocuration.State
import com.qualcomm.qti.gaiaclient.core.requests.qtil.SetANCRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.SetAudioCurationRequest
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import jp.co.cytarel.onkyo.tws.OnkyoApplication
import jp.co.cytarel.onkyo.tws.R
import jp.co.cytarel.onkyo.tws.model.DeviceConfigResponse
import jp.co.cytarel.onkyo.tws.model.FirmwareVersion
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceConfigStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceImageCacheStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceNicknameStore
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.native_.gaia.OnkyoV3IdentifierResponsePlugin
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface
import jp.co.cytarel.onkyo.tws.network.APIClient
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


/**
 * Raw broadcast action strings that the public SDK does not name.
 */
private const val ACTION_HEADSET_ACTIVE_DEVICE_CHANGED =
    "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"
private const val ACTION_A2DP_ACTIVE_DEVICE_CHANGED =
    "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED"
/**
 * Not a public AudioManager constant; volumeReceiver filters on it and reads the stream type from
 * an extra of the same family, so any change to the music stream republishes the audio state.
 */
private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

/**
 * Hilt supplies Hilt_MainActivity as the superclass. The activity is the listener of all four
 * managers, which onCreate starts and onDestroy stops.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), BLEManager.Listener, DeviceIdentifier.Listener, BatteryMonitor.Listener, FirmwareManager.Listener {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Used as the delay before the first audio state refresh when identity arrives while
         * activeDfuSession is still true, in place of the usual 1,800 ms.
         */
        private const val POST_DFU_SUPPRESSION_MS = 6_500L

        /**
         * How long a game mode or voice guidance change may stay pending before it is dropped and
         * reported to the page with the error TIMEOUT.
         */
        private const val AUDIO_EXPECTED_STATE_TIMEOUT_MS = 4_500L
        /**
         * Voice guidance re-read delays. Each is measured from the same set call, not chained, so
         * reads happen at 600, 1,600 and 3,000 ms after the command.
         */
        private val AUDIO_RETRY_DELAYS_MS = listOf(600L, 1_600L, 3_000L)
        /**
         * Window during which a second noise control or game mode command is ignored while the
         * previous one is still pending. Voice guidance blocks on any pending value, whatever its
         * age.
         */
        private const val AUDIO_DUPLICATE_GUARD_MS = 4_500L
    }

    private lateinit var webBridge: WebBridgeInterface

    private lateinit var webViewFragment: WebViewFragment

    internal lateinit var deviceConfigStore: DeviceConfigStore

    internal lateinit var deviceImageCacheStore: DeviceImageCacheStore

    internal var fetchedDeviceConfigModel: String? = null

    /**
     * The mode exactly as last reported by the device, before updateDisplayedNoiseControlMode
     * clamps it into the 0..2 range.
     */
    private var lastRawNoiseControlMode: Int? = null

    /**
     * The clamped mode that publishAudioControl sends to the page as noiseControlMode.
     */
    private var lastNoiseControlMode: Int? = null

    private var lastAncType: Int? = null

    private var lastAncEnabled: Boolean? = null

    private var lastGameModeEnabled: Boolean? = null

    private var lastVoiceGuidanceEnabled: Boolean? = null

    private var lastVoiceGuidanceVolume: Int? = null

    /**
     * The mode most recently requested through setNoiseControlMode and not yet confirmed. It is
     * null when no request is in flight.
     */
    private var pendingNoiseControlMode: Int? = null

    /**
     * Time of that request in wall-clock milliseconds, and 0 when nothing is pending. It is
     * compared against the 4,000 ms stale-report window and the duplicate guard.
     */
    private var pendingNoiseControlModeSince: Long = 0L

    /**
     * Requested game mode awaiting a report. Any game mode report or error clears it, as does the
     * expected-state timeout.
     */
    private var pendingGameModeEnabled: Boolean? = null

    private var pendingGameModeSince: Long = 0L

    /**
     * Shown to the page as pendingVoiceGuidanceEnabled. setVoiceGuidanceVolume derives it from the
     * requested level (level 4 means off).
     */
    private var pendingVoiceGuidanceEnabled: Boolean? = null

    private var pendingVoiceGuidanceVolume: Int? = null

    // Rejects the candidate if its identity verification has not finished within 30 seconds.
    private var identityTimeoutRunnable: Runnable? = null

    /**
     * Posted on reconnectHandler, so stopReconnectSearch removes it together with anything else
     * queued there.
     */
    private var disconnectedSearchTimeoutRunnable: Runnable? = null

    /**
     * Non-null while a delayed scan start is queued. startScan refuses to queue a second one until
     * it has run.
     */
    private var pendingScanRunnable: Runnable? = null

    /**
     * Makes checkForFirmwareUpdate run once per connection. It is reset on a normal CONNECTED and
     * on selecting the connected device, and set to true on a DFU reconnect so the freshly flashed
     * device is not offered an update straight away.
     */
    private var firmwareCheckDone = false

    /**
     * True from the battery check or download completion until release, error or give-up.
     * isDfuBusy also consults firmwareManager.isDFUInProgress, which covers the reboot phase.
     */
    private var activeDfuSession = false

    /**
     * General timer queue on the main looper: audio refreshes, identity timeouts, settle delays
     * and the DFU watchdog.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Separate queue on the same looper, so stopReconnectSearch can clear it wholesale without
     * cancelling the timers on mainHandler.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())

    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null

    // Candidates waiting for identification, starting with the user-selected device if present.
    internal val pendingVerificationAddresses = ArrayDeque<String>()

    // Candidates already evaluated in the current post-discovery round.
    internal val attemptedVerificationAddresses = linkedSetOf<String>()

    // Addresses skipped when choosing verification candidates.
    private val rejectedVerificationAddresses = linkedSetOf<String>()

    /**
     * Addresses whose connection attempt was cancelled because the user picked another device. The
     * next fast disconnect for each is swallowed once, and that disconnect advances the candidate
     * queue instead of resetting the connection state.
     */
    private val backgroundVerificationDisconnectAddresses = linkedSetOf<String>()

    /**
     * Addresses whose identity was published with unverified set. publishKnownDevices lists them
     * as unidentified until onDeviceInfoUpdated accepts them.
     */
    private val unverifiedTestDeviceAddresses = linkedSetOf<String>()

    private lateinit var bleManager: BLEManager

    private lateinit var firmwareManager: FirmwareManager

    private lateinit var batteryMonitor: BatteryMonitor

    private lateinit var deviceIdentifier: DeviceIdentifier

    private lateinit var firmwareVersionStore: FirmwareVersionStore

    private lateinit var knownDeviceStore: KnownDeviceStore

    /**
     * Model codes reported for devices that are not yet stored as known. This lets the list show
     * model_identified before the vendor check finishes. Entries are dropped on acceptance,
     * rejection or a handled disconnect.
     */
    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()

    /**
     * Wall-clock start of the last scan. startScan spaces scan starts at least 450 ms apart from
     * it.
     */
    private var lastScanStartedAt: Long = 0L

    /**
     * The one candidate currently connected for identity verification.
     * verifyNextDeviceInBackground does nothing while this is set, so candidates are tried
     * strictly one after another.
     */
    private var backgroundVerificationAddress: String? = null

    private var isScanning: Boolean = false

    /**
     * A device the user picked. Selection rounds try it ahead of every other device, it bypasses
     * the failed-connection filter, and a rejection of it reports FAILED without moving on to
     * other candidates.
     */
    private var userSelectedConnectionAddress: String? = null

    private var previousVerifiedAddressBeforeVerification: String? = null

    /**
     * Model code of the last model_accessed event. A new event is posted only when the connected
     * model differs from it, ignoring case.
     */
    private var lastPostedModelAccessCode: String? = null

    /**
     * Latest scan result from BLEManager. Every entry is read for address, name and discoveryType,
     * and the whole array is replaced on each update.
     */
    private var lastDiscoveredDevices: JSONArray = JSONArray()

    /**
     * Active device per profile, filled from active-device broadcasts and profile proxies.
     * activeBluetoothAudioAddresses prefers the A2DP set.
     */
    private val activeA2dpAddresses = mutableSetOf<String>()

    private val activeHeadsetAddresses = mutableSetOf<String>()

    /**
     * Keys of the form deviceKey:modelCode for which device_connected has already been posted
     * during this activity's lifetime.
     */
    private val sentConnectedEventKeys = mutableSetOf<String>()

    /**
     * Target model and version of the update being installed, set by startDFUWithBatteryCheck.
     * rememberCompletedDfuVersion consumes them, and the download and DFU error paths clear them.
     */
    private var pendingDfuModelCode: String? = null

    private var pendingDfuDefinitionVersion: String? = null

    /**
     * Fallback values that postFirmwareEvent uses when a caller leaves model, version or file out.
     * They are set when a download starts and cleared on completion or error.
     */
    private var activeFirmwareEventModel: String? = null

    private var activeFirmwareEventVersion: String? = null

    private var activeFirmwareEventFile: String? = null

    /**
     * Address chosen by an automatic selection. A user selection overrides it, and acceptance or
     * rejection of that address clears it.
     */
    private var autoSelectedConnectionAddress: String? = null

    /**
     * The single address for which an unverified connection was requested. Any new selection
     * overwrites it.
     */
    private var allowUnverifiedConnectionAddress: String? = null

    /**
     * Lets promoteVerifiedBackgroundConnection skip a repeat for the same still-connected address.
     */
    private var promotedBackgroundConnectionAddress: String? = null

    /**
     * Reconnect target saved when the device reboots during DFU. Null means no DFU reconnect is
     * pending, and every queued retry checks it before acting.
     */
    private var dfuReconnectAddress: String? = null

    /**
     * Counts manual retries started by RECONNECTION_TIME_OUT during DFU. It is reset to 0 on
     * reconnect, release or give-up.
     */
    private var dfuReconnectAttempts: Int = 0

    /**
     * Holds queued DFU reconnect steps, so a successful reconnect, release or error can cancel
     * them all at once.
     */
    private var dfuReconnectHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * After this many manual retries, the next reconnect time-out ends the DFU as FAILED.
     */
    private val MAX_DFU_RECONNECT_ATTEMPTS = 10

    /**
     * The single 75 s guard started at the reboot stage. A new schedule replaces the old one.
     */
    private var dfuReconnectWatchdogRunnable: Runnable? = null

    private var unsupportedDeviceHandled: Boolean = false

    /**
     * Stops repeated permission dialogs, since every blocked startScan calls requestBlePermissions
     * again. It is cleared when the result for request code 1 arrives.
     */
    private var permissionRequestInFlight: Boolean = false

    private var autoReconnectSuppressed: Boolean = false

    /**
     * Starts at -1 so the first poll always differs and publishes. publishAudioControl updates it
     * on every send.
     */
    private var lastPublishedVolume: Int = -1

    /**
     * Either flag alone counts as busy. activeDfuSession covers download and transfer, while
     * firmwareManager.isDFUInProgress is raised at the reboot stage and kept up after completion
     * until reconnect.
     */
    private fun isDfuBusy(): Boolean = activeDfuSession || firmwareManager.isDFUInProgress

    /**
     * Drops every in-flight marker, so the page shows only confirmed values. Called on disconnect,
     * on DFU end and when a command arrives while no device is usable.
     */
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
     * Debounced. Each call cancels the queued first step, so several triggers collapse into one
     * refresh. The three reads are staggered: with the default 1,200 ms, ANC state is read at
     * 1,200 ms, game mode at 1,650 ms and voice guidance at 2,100 ms. The two follow-ups are
     * posted separately and are not cancelled by a later call.
     */
    private fun scheduleAudioStateRefresh(delayMs: Long = 1200L) {
        audioStateRefreshRunnable?.let { mainHandler.removeCallbacks(it) }

        audioStateRefreshRunnable = Runnable {
            // Cleared before doing any work, so a call made while this runs does not try to remove
            // a runnable that has already started.
            audioStateRefreshRunnable = null

            // Checked again at run time, because a DFU may have started or the link may have
            // dropped during the delay.
            if (isDfuBusy()) return@Runnable
            val address = bleManager.connectedAddress
            if (address.isNullOrBlank()) return@Runnable

            fetchAncState()

            // Each follow-up repeats the DFU and connection checks, since either can change within
            // the 450 or 900 ms gap.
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
     * The single way out of the DFU lock on success. It clears the watchdog, queued reconnects,
     * both DFU flags and pending audio state, then on the UI thread dismisses the page's firmware
     * screens, finishes any candidate verification, rescans and schedules an audio refresh after
     * refreshDelayMs.
     */
    private fun releaseDfuControlLock(
        reason: String,
        refreshDelayMs: Long = 1800L,
        notifyWeb: Boolean = true
    ) {
        // Both the reconnect settle timer and rememberCompletedDfuVersion can call this for one
        // update. The second call finds nothing busy and returns here.
        if (!isDfuBusy()) {
            Log.d(TAG, "Ignoring duplicate DFU control lock release: $reason")
            return
        }

        clearDfuReconnectWatchdog()
        // Empties every queued retry on this handler. The inner 3,000 ms connect step is posted on
        // a separate Handler, but it requires isDFUInProgress, which is false after this release.
        dfuReconnectHandler.removeCallbacksAndMessages(null)
        dfuReconnectAddress = null
        dfuReconnectAttempts = 0
        activeDfuSession = false
        // Must be cleared before startScan below, because startScan without allowDuringDfu returns
        // at once while isDfuBusy() is true.
        firmwareManager.isDFUInProgress = false
        clearPendingAudioControls()

        Log.d(TAG, "DFU control lock released: $reason")

        runOnUiThread {
            if (notifyWeb) {
                evaluateJavascript("window.onkyo.onFirmwareErrorScreenDismissed()")
                evaluateJavascript("window.onkyo.onFirmwareUpdateCompleted()")
            }
            // Does nothing when no candidate is under verification, because
            // finishBackgroundVerification ignores null.
            finishBackgroundVerification(backgroundVerificationAddress)
            resumeConnectionSearch()
            startScan(includePaired = true)
            scheduleAudioStateRefresh(refreshDelayMs)
        }
    }

    /**
     * Callbacks from the vendor plugin. Each stores the reported value, clears the matching
     * pending marker and republishes on the UI thread. Error callbacks pass the reason name into
     * the matching error field.
     */
    private val noiseControlListener = object : OnkyoV3IdentifierResponsePlugin.NoiseControlListener {

        override fun onNoiseControlState(mode: Int) {
            val pendingMode = pendingNoiseControlMode

            // A differing state shortly after a pending change is an outdated report.
            if (pendingMode != null && mode != pendingMode &&
                System.currentTimeMillis() - pendingNoiseControlModeSince < 4_000L
            ) {
                Log.d(TAG, "Ignoring stale noise state: mode=$mode pending=$pendingMode")
                return
            }

            // Example: after setNoiseControlMode(2) at t=0, a report of 0 at 300 ms is dropped by
            // the check above. A report of 2 clears the pending value in
            // updateDisplayedNoiseControlMode. If no report arrives, the 900 ms timer in
            // setNoiseControlMode adopts 2.
            lastRawNoiseControlMode = mode
            updateDisplayedNoiseControlMode()
            // Derived from the raw report, and only mode 1 counts as ANC on. Modes 0 and 2 both
            // publish false.
            lastAncEnabled = mode == 1

            runOnUiThread { publishAudioControl() }
        }

        // The pending request is dropped so the page stops showing it. Its start time is left as
        // is but is no longer consulted once the mode is null.
        override fun onNoiseControlError(reason: Reason) {
            pendingNoiseControlMode = null
            runOnUiThread { publishAudioControl(true, reason.name) }
        }

        // Re-running the display update lets a type report also settle a pending mode that matches
        // the last raw report.
        override fun onAncTypeState(type: Int) {
            lastAncType = type
            updateDisplayedNoiseControlMode()
            runOnUiThread { publishAudioControl() }
        }

        override fun onAncTypeError(reason: Reason) {
            pendingNoiseControlMode = null
            runOnUiThread { publishAudioControl(true, reason.name) }
        }

        // Any report clears the pending value, even one that differs from the request. The
        // reported value is what the page shows.
        override fun onGameModeState(enabled: Boolean) {
            lastGameModeEnabled = enabled
            pendingGameModeEnabled = null
            pendingGameModeSince = 0L
            runOnUiThread { publishAudioControl() }
        }

        override fun onGameModeError(reason: Reason) {
            pendingGameModeEnabled = null
            pendingGameModeSince = 0L
            runOnUiThread { publishAudioControl(gameModeError = reason.name) }
        }

        // Clears only the enabled marker. A pending volume stays until a volume report, an error
        // or the timeout.
        override fun onVoiceGuidanceState(enabled: Boolean) {
            lastVoiceGuidanceEnabled = enabled
            pendingVoiceGuidanceEnabled = null
            runOnUiThread { publishAudioControl() }
        }

        // Level 4 is treated as guidance off. For example, a report of 7 is clamped to 4 and
        // publishes enabled false, while 0 to 3 publish enabled true.
        override fun onVoiceGuidanceVolume(level: Int) {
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
            runOnUiThread { publishAudioControl(voiceGuidanceError = reason.name) }
        }

        // Only logged. The page gets no case battery value from this path.
        override fun onCaseBatteryLevel(level: Int) {
            Log.d(TAG, "Case battery level from 0x0317: $level")
        }
    }

    /**
     * Runs every 500 ms between onResume and onPause. It republishes only when the media volume
     * percentage differs from the last published value, and reposts itself on each run.
     */
    private val volumePollRunnable = object : Runnable {
        override fun run() {
            val currentVolume = getMediaVolumePercent()

            if (currentVolume != lastPublishedVolume) {
                publishAudioControl()
            }

            mainHandler.postDelayed(this, 500)
        }
    }

    /**
     * Reacts to adapter power, profile connection and active-device broadcasts by updating the
     * page, the active-device sets and the scan.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_OFF -> {
                            // Turning the adapter off is handled as a disconnect of the current
                            // GAIA address. With none, the handler returns at its blank-address
                            // check.
                            handleFastDeviceDisconnected(
                                bleManager.connectedAddress.orEmpty(),
                                "bluetooth-off"
                            )
                            evaluateJavascript("window.onkyo.onBluetoothStateChanged(false)")
                        }
                        BluetoothAdapter.STATE_ON -> {
                            evaluateJavascript("window.onkyo.onBluetoothStateChanged(true)")
                            // allowDuringDfu lets scanning resume after Bluetooth comes back even
                            // while an update is in progress.
                            startScan(allowDuringDfu = true)
                        }
                    }
                }

                // Active-device actions are hidden SDK constants.
                ACTION_HEADSET_ACTIVE_DEVICE_CHANGED,
                ACTION_A2DP_ACTIVE_DEVICE_CHANGED -> {
                    handleActiveBluetoothAudioDeviceChanged(intent)
                }

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing extra is read as DISCONNECTED. Intermediate states such as
                    // connecting fall through the when below untouched.
                    val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }

                    // Empty when the broadcast carries no device. handleFastDeviceDisconnected
                    // then falls back to the currently connected address.
                    val address = device?.address.orEmpty()

                    when (state) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.d(TAG, "OS Bluetooth connected: address=$address action=${intent.action}")

                            // An OS-level connect starts a fresh selection round: the next scan
                            // result can retry candidates that were already attempted in this
                            // round.
                            attemptedVerificationAddresses.clear()
                            pendingVerificationAddresses.clear()

                            refreshActiveBluetoothAudioDevices(triggerVerification = false)
                            startScan(allowDuringDfu = true)
                        }

                        BluetoothProfile.STATE_DISCONNECTED -> {
                            activeA2dpAddresses.remove(address)
                            activeHeadsetAddresses.remove(address)

                            handleFastDeviceDisconnected(
                                address,
                                intent.action.orEmpty()
                            )

                            refreshActiveBluetoothAudioDevices(triggerVerification = false)
                            startScan(allowDuringDfu = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only changes to the music stream republish, since that is the stream getMediaVolumePercent
     * reports.
     */
    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != VOLUME_CHANGED_ACTION) return

            val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
            if (streamType == AudioManager.STREAM_MUSIC) {
                publishAudioControl()
            }
        }
    }

    // ===== ライフサイクル =====

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: GaiaClientService is prepared before the managers start observing, and
        // the managers exist before setupWebViewFragment hands bleManager to WebBridgeInterface.
        // The receivers are registered last.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // GaiaClientService の初期化
        GaiaClientService.prepare(this)

        // ===== BLE / GAIA 監視の初期化 =====
        bleManager = BLEManager().also {
            it.listener = this
            it.startObserving()
        }

        deviceIdentifier = DeviceIdentifier().also {
            it.listener = this
            it.startObserving()
        }

        batteryMonitor = BatteryMonitor().also {
            it.listener = this
            it.startObserving()
        }

        firmwareManager = FirmwareManager().also {
            it.listener = this
            it.startObserving()
        }

        // Set on the application-wide vendor object, and set back to null in onDestroy so
        // callbacks stop reaching this activity.
        OnkyoApplication.onkyoVendor.setNoiseControlListener(noiseControlListener)

        firmwareVersionStore = FirmwareVersionStore(this)
        deviceConfigStore = DeviceConfigStore(this)
        deviceImageCacheStore = DeviceImageCacheStore(this)
        knownDeviceStore = KnownDeviceStore(this)

        // ===== WebView の設定 =====
        setupWebViewFragment()

        // ===== BLE 権限の要求 =====
        requestBlePermissions()

        // ===== Bluetooth 状態変化の監視 =====
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(ACTION_A2DP_ACTIVE_DEVICE_CHANGED)
            addAction(ACTION_HEADSET_ACTIVE_DEVICE_CHANGED)
        }
        // Adapter state, profile connections and active-device changes all go to
        // bluetoothReceiver. Volume changes go separately to volumeReceiver.
        registerAppReceiver(bluetoothReceiver, filter)
        registerAppReceiver(volumeReceiver, IntentFilter(VOLUME_CHANGED_ACTION))
        // Takes an initial snapshot of the active A2DP and headset devices, so the first published
        // list can mark mediaActive.
        refreshActiveBluetoothAudioDevices(triggerVerification = false)
    }

    // Android 13 以降はエクスポートフラグを指定して登録する
    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Each teardown step runs independently. Unregistering is wrapped because unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        runCatching { unregisterReceiver(bluetoothReceiver) }
        runCatching { unregisterReceiver(volumeReceiver) }
        // 各マネージャーのライフサイクル解除
        bleManager.stopObserving()
        deviceIdentifier.stopObserving()
        batteryMonitor.stopObserving()
        firmwareManager.stopObserving()
        OnkyoApplication.onkyoVendor.setNoiseControlListener(null)
        autoSelectedIdentificationTimeoutRunnable?.let(mainHandler::removeCallbacks)
        autoSelectedIdentificationTimeoutRunnable = null
        runCatching { GaiaClientService.release(this) }
            .onFailure { error ->
                Log.w(TAG, "Ignoring GaiaClientService release failure: ${error.message}")
            }
    }

    /**
     * The poll is removed before posting, so it never runs twice. Resuming also refreshes the
     * active audio devices, republishes the list and scans including paired devices.
     */
    override fun onResume() {
        super.onResume()
        mainHandler.removeCallbacks(volumePollRunnable)
        mainHandler.post(volumePollRunnable)
        refreshActiveBluetoothAudioDevices(triggerVerification = false)
        publishKnownDevices()
        startScan(includePaired = true)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(volumePollRunnable)
    }

    // ===== WebView / 権限 =====
    private fun setupWebViewFragment() {
        // WebBridgeInterface receives the already created bleManager, so this must run after the
        // managers are built. onPageLoaded re-sends everything after each page load: adapter
        // state, the device list, a scan, audio controls and any identity or battery already
        // fetched.
        val deviceNicknameStore = DeviceNicknameStore(this)
        webBridge = WebBridgeInterface(this, bleManager, deviceNicknameStore)

        webViewFragment = WebViewFragment().apply {
            this.webBridge = this@MainActivity.webBridge
            this.onPageLoaded = {
                // ページ読み込み完了後に初期状態を通知
                checkBluetoothState()
                publishKnownDevices()
                startScan(includePaired = true)
                publishAudioControl()
                resendStateIfConnected()
            }
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, webViewFragment)
            .commit()
    }

    /**
     * 接続済みの場合、ページリロード後にデバイス情報・電池状態を再送信する。
     * バックグラウンドで取得済みの情報があれば JS に届ける。
     */
    private fun resendStateIfConnected() {
        deviceIdentifier.resendIfAvailable()
        batteryMonitor.resendIfAvailable()
    }

    /**
     * Requests only the permissions that are still missing, with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private fun requestBlePermissions() {
        val needed = requiredBlePermissions().filter { permission ->
            ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            if (permissionRequestInFlight) return
            permissionRequestInFlight = true
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1)
        }
    }

    private fun requiredBlePermissions(): Array<String> {
        // From API 31 the runtime Bluetooth permissions replace fine location as the requirement
        // for scanning and connecting.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun hasBlePermissions(): Boolean {
        return requiredBlePermissions().all { permission ->
            ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Reacts to OS profile broadcasts and adapter power-off. Rules in order: a blank address means
     * the connected one; a different device than the GAIA connection is ignored; nothing happens
     * during DFU; a cancelled candidate's disconnect is consumed once; a drop of the candidate
     * under verification just finishes it. Only a real loss resets the state and, 600 ms later if
     * still unconnected, starts a 30 s search. Example: connected AA, broadcast for BB → ignored.
     */
    private fun handleFastDeviceDisconnected(address: String, reason: String) {
        val connectedAddress = bleManager.connectedAddress.orEmpty()
        val targetAddress = address.ifBlank { connectedAddress }
        if (targetAddress.isBlank()) return
        // With no GAIA connection recorded, any non-blank address passes this check.
        if (connectedAddress.isNotBlank() && targetAddress != connectedAddress) return
        if (isDfuBusy()) return
        if (backgroundVerificationDisconnectAddresses.remove(targetAddress)) {
            Log.d(
                TAG,
                "Ignoring fast background verification disconnect: address=$targetAddress reason=$reason"
            )
            verifyNextDeviceInBackground()
            return
        }
        if (backgroundVerificationAddress == targetAddress) {
            Log.d(
                TAG,
                "Ignoring fast disconnect for background verification: address=$targetAddress reason=$reason"
            )
            finishBackgroundVerification(targetAddress)
            return
        }

        Log.d(TAG, "Fast disconnect detected: address=$targetAddress reason=$reason")
        clearPendingAudioControls()
        deviceIdentifier.reset()
        batteryMonitor.reset()
        // Clears BLEManager's connected address directly, so every later check in this class sees
        // no connection right away.
        bleManager.connectedAddress = null
        promotedBackgroundConnectionAddress = null
        unsupportedDeviceHandled = false
        evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '$targetAddress')")

        // The search starts only if no connection has appeared within the 600 ms, for instance
        // through a quick reconnect.
        mainHandler.postDelayed({
            if (bleManager.connectedAddress == null) {
                startDisconnectedConnectionSearch(targetAddress)
            }
        }, 600)
    }

    /**
     * Only the off state is pushed here. The on state reaches the page through the adapter state
     * broadcast.
     */
    private fun checkBluetoothState() {
        if (!hasBlePermissions()) return
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            evaluateJavascript("window.onkyo.onBluetoothStateChanged(false)")
        }
    }

    /**
     * Request code 1 is the one used by requestBlePermissions. An empty grantResults, which
     * Android delivers when the request is interrupted, is treated as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            permissionRequestInFlight = false
            if (grantResults.isNotEmpty() && hasBlePermissions()) {
                startScan(includePaired = true)
            } else {
                evaluateJavascript(
                    "window.onkyo.showError('PERMISSION_DENIED', 'Bluetooth権限が必要です。')"
                )
            }
        }
    }

    /**
     * Guards, in order: DFU (unless allowDuringDfu), permissions (requests them and returns), and
     * an already queued or running scan. While a scan is queued, later calls return here, so the
     * includePaired value of the first queued call is the one used.
     */
    private fun startScan(allowDuringDfu: Boolean = false, includePaired: Boolean = false) {
        if (isDfuBusy() && !allowDuringDfu) return
        if (!hasBlePermissions()) {
            requestBlePermissions()
            return
        }
        if (isScanning || pendingScanRunnable != null) {
            return
        }

        // Example: last start 200 ms ago gives a 250 ms delay; 600 ms ago gives 0.
        val elapsed = System.currentTimeMillis() - lastScanStartedAt
        val delayMs = (450L - elapsed).coerceAtLeast(0L)
        pendingScanRunnable = Runnable {
            pendingScanRunnable = null
            if (isScanning) {
                return@Runnable
            }
            isScanning = true
            lastScanStartedAt = System.currentTimeMillis()
            isScanning = false
            bleManager.startScan(this, includePaired = includePaired)
        }
        mainHandler.postDelayed(pendingScanRunnable!!, delayMs)
    }

    // Clears previous candidate state and starts a new scan.
    fun requestDeviceRescan() {
        Log.d(TAG, "Requesting device rescan")
        autoReconnectSuppressed = false
        attemptedVerificationAddresses.clear()
        pendingVerificationAddresses.clear()
        rejectedVerificationAddresses.clear()
        // A verification in progress is cancelled only when no device is connected. With a live
        // connection, the candidate attempt continues.
        if (backgroundVerificationAddress != null) {
            if (bleManager.connectedAddress == null) {
                backgroundVerificationAddress = null
                bleManager.cancelConnectionAttempt(this@MainActivity)
            }
        }
        publishKnownDevices()
        startScan(includePaired = true)
    }

    // Connects to the given address; a user selection of a device that is not available is rejected.
    fun selectDevice(address: String, userInitiated: Boolean, allowUnverified: Boolean = false) {
        // A user choice is accepted only for the current connection or a device whose scan entry
        // has discoveryType CONNECTED. Anything else clears all selection markers and reports
        // FAILED. Automatic selections skip this check.
        if (address.isBlank()) return
        if (userInitiated &&
            bleManager.connectedAddress != address &&
            address !in discoveredConnectedAddressSet()
        ) {
            Log.d(TAG, "Selected device is not currently available; keeping current connection: $address")
            userSelectedConnectionAddress = null
            autoSelectedConnectionAddress = null
            allowUnverifiedConnectionAddress = null
            publishKnownDevices()
            evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$address')")
            return
        }
        // 同じアドレスへの接続試行中に重複選択を無視
        if (bleManager.currentConnectingAddress() == address) {
            Log.d(TAG, "Ignoring duplicate select while connecting: $address")
            return
        }
        // A user choice replaces any automatic one. An automatic call leaves a pending user choice
        // in place.
        if (userInitiated) {
            userSelectedConnectionAddress = address
            autoSelectedConnectionAddress = null
        } else {
            autoSelectedConnectionAddress = address
        }
        // Only this call's address is marked. Any later selection either re-marks or clears it.
        allowUnverifiedConnectionAddress = if (allowUnverified) address else null
        Log.d(TAG, "selectDevice address=$address userInitiated=$userInitiated allowUnverified=$allowUnverified")
        continueSelectDevice(address, allowUnverified)
    }

    /**
     * If another candidate is being verified, its attempt is cancelled and its coming disconnect
     * is recorded, so handleFastDeviceDisconnected swallows it. The candidate queue is dropped so
     * this selection wins. When the selected address is the candidate itself, nothing is
     * cancelled.
     */
    private fun continueSelectDevice(address: String, allowUnverified: Boolean) {
        backgroundVerificationAddress?.also { previousBackground ->
            backgroundVerificationAddress = null
            pendingVerificationAddresses.clear()
            if (previousBackground != address) {
                backgroundVerificationDisconnectAddresses.add(previousBackground)
                bleManager.cancelConnectionAttempt(this@MainActivity, previousBackground)
            }
        }
        autoSelectedIdentificationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        autoSelectedIdentificationTimeoutRunnable = null
        resumeConnectionSearch()

        // Reselecting the live connection does not reconnect. It republishes stored identity,
        // refetches identity and battery, and refreshes audio state at 1,200 ms and case battery
        // at 2,200 ms.
        if (bleManager.connectedAddress == address) {
            Log.d(TAG, "Selected device is already connected: $address")
            stopReconnectSearch()
            autoReconnectSuppressed = false
            unsupportedDeviceHandled = false
            firmwareCheckDone = false
            evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
            publishCachedKnownDeviceInfo(address)
            deviceIdentifier.fetchDeviceInfo()
            batteryMonitor.fetchBatteryLevels()
            publishAudioControl()
            scheduleAudioStateRefresh(1_200L)
            mainHandler.postDelayed({ fetchCaseBatteryLevel() }, 2_200L)
            if (allowUnverified) {
                scheduleAutoSelectedIdentificationTimeout(address)
            }
            return
        }

        // The connection state is reset before connecting, so values from the previous device
        // cannot be attributed to the new one.
        bleManager.setContext(this@MainActivity)
        deviceIdentifier.reset()
        batteryMonitor.reset()
        bleManager.connectDevice(this@MainActivity, address)
    }

    /**
     * Publishes identity from KnownDeviceStore for an address. It publishes nothing when the
     * address is not stored or its stored model code is blank. Variant and version come from
     * deviceIdentifier and may be empty; a missing stored vendor falls back to the expected vendor
     * string. The config is then loaded cache-first.
     */
    private fun publishCachedKnownDeviceInfo(address: String) {
        val known = knownDeviceStore.all()
        for (index in 0 until known.length()) {
            val item = known.getJSONObject(index)
            if (item.optString("address", "") != address) continue
            val modelCode = item.optString("modelCode", "")
            if (modelCode.isBlank()) return
            val info = JSONObject().apply {
                put("variantName", deviceIdentifier.variantName ?: "")
                put("modelCode", modelCode)
                put("vendorName", item.optString("vendorName", "CAMPAGNE"))
                put("name", item.optString("bluetoothName", item.optString("name", "")))
                put("bluetoothName", item.optString("bluetoothName", item.optString("name", "")))
                put("serialNumber", item.optString("serialNumber", ""))
                put("firmwareVersion", deviceIdentifier.applicationVersion ?: "")
                put("isCharging", false)
                put("unverified", false)
            }
            Log.d(TAG, "Publishing cached known device info: address=$address modelCode=$modelCode")
            firmwareManager.modelName = modelCode
            evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
            evaluateJavascript("window.onkyo.updateDeviceInfo($info)")
            fetchDeviceConfig(modelCode) { }
            return
        }
    }

    /**
     * Every page update goes through the fragment, so this must not be called before
     * setupWebViewFragment has assigned webViewFragment.
     */
    fun evaluateJavascript(script: String) {
        webViewFragment.evaluateJavascript(script)
    }

    /**
     * Replaces the whole snapshot, never merges. Each scan update republishes the list and may
     * start a selection round.
     */
    override fun onDevicesUpdated(devicesJson: String) {
        val devices = JSONArray(devicesJson)
        lastDiscoveredDevices = devices
        publishKnownDevices()
        beginSimpleConnectionSelection()
    }

    /**
     * Skips when DFU is busy, a candidate is under verification, BLEManager is connecting, or the
     * connected device already has a model code. Otherwise it rebuilds the queue from this scan
     * and starts verifying its head.
     */
    private fun beginSimpleConnectionSelection() {
        if (isDfuBusy()) return
        if (backgroundVerificationAddress != null) return
        if (bleManager.currentConnectingAddress() != null) return
        if (bleManager.connectedAddress != null && (deviceIdentifier.modelCode ?: "").isNotBlank()) return
        pendingVerificationAddresses.clear()

        val connectedAddresses = discoveredConnectedAddressSet()
        val knownAddresses = knownDeviceAddresses()
        val discoveredAddresses = ArrayList<String>()
        for (index in 0 until lastDiscoveredDevices.length()) {
            val address = lastDiscoveredDevices.getJSONObject(index).optString("address", "").trim()
            // Rejected addresses stay excluded until a rescan, a disconnect search, a
            // cleared-after-disconnect scan or an accepted identity empties the set.
            if (address.isBlank() || address in rejectedVerificationAddresses) continue
            if (address !in connectedAddresses &&
                address != userSelectedConnectionAddress &&
                bleManager.hasFailedConnection(address)
            ) continue
            if (address !in discoveredAddresses) {
                discoveredAddresses.add(address)
            }
        }

        val lastAddress = knownDeviceStore.lastAddress() ?: ""
        val selectedAddress = userSelectedConnectionAddress
            ?.takeIf { it.isNotBlank() && it in discoveredAddresses }
        // Example: connected {C, A, B}, last used B, known {A} gives the order B, A, C. Last used
        // comes first, then known devices, then address order.
        val connectedCandidates = discoveredAddresses
            .filter { it in connectedAddresses }
            .sortedWith(compareByDescending<String> { address -> address == lastAddress }
                .thenByDescending { address -> address in knownAddresses }
                .thenBy { it })
        // A discovered user selection is the only candidate in its round. If it is rejected,
        // FAILED is reported and the other connected devices are not tried.
        val candidates = listOfNotNull(selectedAddress)
            .ifEmpty { connectedCandidates }
            .distinct()
        candidates.forEach { pendingVerificationAddresses.add(it) }
        // An empty queue tells the page DISCONNECTED with no address.
        if (pendingVerificationAddresses.isEmpty()) {
            Log.d(TAG, "No GAIA candidates for current selection")
            evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
            return
        }
        verifyNextDeviceInBackground()
    }

    /**
     * Names of the selected live-audio route and, on API 31+, the communication device. Any lookup
     * failure leaves the set as far as it got. The result feeds only the log line in
     * publishKnownDevices.
     */
    private fun activeAudioRouteNames(): Set<String> {
        val routes = mutableSetOf<String>()
        try {
            val router = getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
            val selected = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
            selected.name?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { routes.add(it) }
        } catch (e: Exception) {
            Log.d(TAG, "Media route lookup unavailable: ${e.message}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.communicationDevice?.productName
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { routes.add(it) }
            } catch (e: Exception) {
                Log.d(TAG, "Communication device lookup unavailable: ${e.message}")
            }
        }
        return routes
    }

    /**
     * Prefers the A2DP set and uses the headset set only when A2DP is empty. Example: A2DP {} and
     * headset {X} give {X}.
     */
    private fun activeBluetoothAudioAddresses(): Set<String> {
        return (activeA2dpAddresses.ifEmpty { activeHeadsetAddresses })
            .mapNotNull { it.trim().takeIf { address -> address.isNotBlank() } }
            .toSet()
    }

    /**
     * Replaces the set of the broadcast's profile with its device. A broadcast with no device
     * clears the set, meaning no active device for that profile.
     */
    private fun handleActiveBluetoothAudioDeviceChanged(intent: Intent) {
        if (!hasBlePermissions()) return
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
        val targetSet = when (intent.action) {
            ACTION_HEADSET_ACTIVE_DEVICE_CHANGED -> activeHeadsetAddresses
            ACTION_A2DP_ACTIVE_DEVICE_CHANGED -> activeA2dpAddresses
            else -> return
        }
        targetSet.clear()
        device?.address?.trim()?.takeIf { it.isNotBlank() }?.let { targetSet.add(it) }
        Log.d(TAG, "Active Bluetooth audio changed: action=${intent.action} address=${device?.address.orEmpty()}")
        publishKnownDevices()
    }

    /**
     * Both reads are asynchronous. The sets change, and the list is republished, only when each
     * proxy connects.
     */
    private fun refreshActiveBluetoothAudioDevices(triggerVerification: Boolean = false) {
        if (!hasBlePermissions()) return
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
        refreshActiveBluetoothProfileDevice(adapter, BluetoothProfile.A2DP, activeA2dpAddresses, triggerVerification)
        refreshActiveBluetoothProfileDevice(adapter, BluetoothProfile.HEADSET, activeHeadsetAddresses, triggerVerification)
    }

    /**
     * Each proxy is read once and then closed. runCatching covers getProfileProxy throwing, in
     * which case the set keeps its previous contents.
     */
    private fun refreshActiveBluetoothProfileDevice(adapter: BluetoothAdapter, profile: Int, targetSet: MutableSet<String>, triggerVerification: Boolean = false) {
        runCatching {
            adapter.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    val active = findActiveBluetoothDevices(proxy)
                    targetSet.clear()
                    active.forEach { it.address?.trim()?.let { addr -> if (addr.isNotBlank()) targetSet.add(addr) } }
                    adapter.closeProfileProxy(profile, proxy)
                    publishKnownDevices()
                }
                override fun onServiceDisconnected(profile: Int) {}
            }, profile)
        }.onFailure { Log.d(TAG, "Active Bluetooth profile refresh unavailable profile=$profile: ${it.message}") }
    }

    // Prefers the profile's hidden getActiveDevice(); falls back to all connected devices.
    @Suppress("MissingPermission")
    private fun findActiveBluetoothDevices(proxy: BluetoothProfile): List<BluetoothDevice> {
        // Reflection looks up a public no-argument getActiveDevice. A missing method, an exception
        // or a null result falls back to all connected devices, so the set can then hold several
        // addresses.
        val active = runCatching {
            val method = proxy.javaClass.methods.firstOrNull { it.name == "getActiveDevice" && it.parameterTypes.isEmpty() }
            (method?.invoke(proxy) as? BluetoothDevice)
        }.getOrNull()
        if (active != null) return listOf(active)
        return runCatching {
            proxy.connectedDevices ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun isMediaActiveDevice(address: String, activeAudioAddresses: Set<String>): Boolean {
        return address in activeAudioAddresses
    }

    private fun isKnownDeviceAddress(address: String): Boolean {
        val devices = knownDeviceStore.all()
        for (i in 0 until devices.length()) {
            if (devices.getJSONObject(i).optString("address", "") == address) return true
        }
        return false
    }

    /**
     * Trimmed and non-blank only. Used for the known-device tie-break when ordering candidates.
     */
    private fun knownDeviceAddresses(): Set<String> {
        val devices = knownDeviceStore.all()
        return buildSet {
            for (i in 0 until devices.length()) {
                val addr = devices.getJSONObject(i).optString("address", "").trim()
                if (addr.isNotBlank()) add(addr)
            }
        }
    }

    /**
     * Takes the queue head, marks it as the candidate, shows SEARCHING, resets identity and
     * battery, connects, and starts the 30 s identity timeout. The queue moves on only through
     * finishBackgroundVerification, rejectCurrentCandidate or the fast-disconnect path.
     */
    private fun verifyNextDeviceInBackground() {
        if (backgroundVerificationAddress != null) return
        val address = pendingVerificationAddresses.pollFirst() ?: return
        backgroundVerificationAddress = address
        Log.d(TAG, "Verifying GAIA candidate: $address")
        evaluateJavascript("window.onkyo.updateConnectionState('SEARCHING', '$address')")
        bleManager.setContext(this)
        deviceIdentifier.reset()
        batteryMonitor.reset()
        bleManager.connectDevice(this, address)
        scheduleSimpleIdentityTimeout(address)
    }

    /**
     * One timeout exists at a time, and a new call replaces it. The CONNECTED handler calls this
     * again, so the 30 s restart from connection time. When it fires, it rejects and disconnects
     * only if the same address is still the candidate.
     */
    private fun scheduleSimpleIdentityTimeout(address: String) {
        identityTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            if (backgroundVerificationAddress != address) return@Runnable
            Log.w(TAG, "Identity verification timed out: $address")
            rejectCurrentCandidate(address, disconnect = true)
        }
        identityTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, 30_000L)
    }

    private fun clearSimpleIdentityTimeout() {
        identityTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        identityTimeoutRunnable = null
    }

    /**
     * Acts only for the current candidate. It clears the timeout and the candidate, strips the
     * address from the queue and verifies the next one.
     */
    private fun finishBackgroundVerification(address: String?) {
        if (address == null || backgroundVerificationAddress != address) return
        clearSimpleIdentityTimeout()
        backgroundVerificationAddress = null
        removePendingVerificationAddress(address)
        verifyNextDeviceInBackground()
    }

    /**
     * Loops until the address is gone, so duplicates of it in the queue are all removed.
     */
    private fun removePendingVerificationAddress(address: String) {
        while (pendingVerificationAddresses.remove(address)) {
            // ArrayDeque.remove(Object) removes one matching address per call.
        }
    }

    /**
     * Clears every selection marker for the address, blacklists it for the round, drops it from
     * the queue, resets identity and optionally cancels the link. After 350 ms a user selection
     * reports FAILED and stops there. Otherwise FAILED is reported only if the queue is empty, and
     * the next candidate is tried. Example: queue [B], reject A → B is verified with no FAILED.
     */
    private fun rejectCurrentCandidate(address: String, disconnect: Boolean) {
        if (address.isBlank()) return

        val wasUserSelected = userSelectedConnectionAddress == address
        if (wasUserSelected) userSelectedConnectionAddress = null
        if (autoSelectedConnectionAddress == address) {
            autoSelectedConnectionAddress = null
        }
        if (allowUnverifiedConnectionAddress == address) allowUnverifiedConnectionAddress = null

        rejectedVerificationAddresses.add(address)
        removePendingVerificationAddress(address)

        if (backgroundVerificationAddress == address) backgroundVerificationAddress = null
        clearSimpleIdentityTimeout()
        gaiaModelCodeByAddress.remove(address)
        deviceIdentifier.reset()
        batteryMonitor.reset()

        // Disconnect is requested for timeouts, a vendor mismatch and ERROR or CONNECTION_FAILED.
        // It is not requested when the link has already dropped.
        if (disconnect) bleManager.cancelConnectionAttempt(this, address)

        publishKnownDevices()

        // The delay gives the cancelled link time to report before the next candidate connects.
        mainHandler.postDelayed({
            if (wasUserSelected) {
                evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$address')")
                return@postDelayed
            }

            if (pendingVerificationAddresses.isEmpty()) {
                evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$address')")
            }
            verifyNextDeviceInBackground()
        }, 350L)
    }

    /**
     * Makes a verified candidate the shown connection: it publishes identity and CONNECTED, reads
     * battery, and refreshes audio at 2,600 ms and case battery at 3,600 ms. It returns early if
     * this address was already promoted and is still connected.
     */
    private fun promoteVerifiedBackgroundConnection(infoJson: String, address: String) {
        if (address.isBlank()) return
        if (promotedBackgroundConnectionAddress == address && bleManager.connectedAddress == address) return

        Log.d(TAG, "Promoting verified background connection: $address")
        previousVerifiedAddressBeforeVerification = null

        promotedBackgroundConnectionAddress = address
        autoReconnectSuppressed = false
        unsupportedDeviceHandled = false
        firmwareCheckDone = false

        stopReconnectSearch()
        evaluateJavascript("window.onkyo.updateDeviceInfo($infoJson)")
        evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
        batteryMonitor.fetchBatteryLevels()
        publishAudioControl()
        scheduleAudioStateRefresh(2600L)
        mainHandler.postDelayed({ fetchCaseBatteryLevel() }, 3600L)
    }

    /**
     * Known devices come first and are always marked verified, with their name refreshed from the
     * scan. Discovered devices not yet known follow. available means the scan reports
     * discoveryType CONNECTED; connected and current both mean the GAIA connection. The result
     * replaces the page's whole list.
     */
    fun publishKnownDevices() {
        val known = knownDeviceStore.all()
        val merged = JSONArray()
        val knownAddresses = linkedSetOf<String>()
        val mediaRoutes = activeAudioRouteNames()
        val mediaAudioAddresses = activeBluetoothAudioAddresses()
        val discoveredConnectedAddresses = discoveredConnectedAddressSet()
        for (idx in 0 until known.length()) {
            val item = known.getJSONObject(idx)
            val address = item.optString("address", "")
            val modelCode = item.optString("modelCode", "")
            if (address.isBlank()) {
                Log.d(
                    TAG,
                    "Skipping stale known device without address: modelCode=$modelCode key=${item.optString("deviceKey", "")}"
                )
                continue
            }
            // A name from the current scan overrides the stored one. Without a scan entry, the
            // stored name stays.
            val bluetoothName = discoveredNameByAddress()[address].orEmpty()
            if (bluetoothName.isNotBlank()) {
                item.put("name", bluetoothName)
                item.put("bluetoothName", bluetoothName)
            }
            item.put("verified", true)
            item.put("verificationStatus", "verified")
            item.put("available", address in discoveredConnectedAddresses)
            item.put("connected", bleManager.connectedAddress == address)
            item.put("current", bleManager.connectedAddress == address)
            item.put("mediaActive", isMediaActiveDevice(address, mediaAudioAddresses))
            knownAddresses.add(address)
            merged.put(item)
        }

        for (idx in 0 until lastDiscoveredDevices.length()) {
            val item = lastDiscoveredDevices.getJSONObject(idx)
            val address = item.optString("address", "")
            if (address.isBlank() || address in knownAddresses) continue

            val modelCode = gaiaModelCodeByAddress[address].orEmpty()
            // Example: a model already reported by GAIA gives model_identified, an unverified
            // publish gives unidentified, and anything else is a plain candidate.
            val status = when {
                modelCode.isNotBlank() -> "model_identified"
                address in unverifiedTestDeviceAddresses -> "unidentified"
                else -> "candidate"
            }
            merged.put(
                JSONObject().apply {
                    put("name", item.optString("name", ""))
                    put("address", address)
                    put("modelCode", modelCode)
                    put("vendorName", "")
                    put("serialNumber", "")
                    put("verified", false)
                    put("verificationStatus", status)
                    put("available", address in discoveredConnectedAddresses)
                    put("connected", bleManager.connectedAddress == address)
                    put("current", bleManager.connectedAddress == address)
                    put("mediaActive", isMediaActiveDevice(address, mediaAudioAddresses))
                    put("discoveryType", item.optString("discoveryType", ""))
                }
            )
        }

        Log.d(
            TAG,
            "Publishing verified/candidate devices: ${merged.length()} activeAudioAddresses=$mediaAudioAddresses activeAudioRoutes=$mediaRoutes $merged",
        )
        evaluateJavascript("window.onkyo.updateDeviceList($merged)")
    }

    private fun discoveredAddressSet(): Set<String> =
        buildSet {
            for (idx in 0 until lastDiscoveredDevices.length()) {
                val address = lastDiscoveredDevices.getJSONObject(idx).optString("address", "")
                if (address.isNotBlank()) add(address)
            }
        }

    /**
     * The availability test used by selectDevice, selection rounds and the device list.
     * discoveryType is compared ignoring case.
     */
    private fun discoveredConnectedAddressSet(): Set<String> =
        buildSet {
            for (idx in 0 until lastDiscoveredDevices.length()) {
                val item = lastDiscoveredDevices.getJSONObject(idx)
                if (!item.optString("discoveryType", "").equals("CONNECTED", ignoreCase = true)) continue
                val address = item.optString("address", "")
                if (address.isNotBlank()) add(address)
            }
        }

    /**
     * A later scan entry wins for a duplicated address. Blank names are left out, so callers keep
     * the name they already had.
     */
    private fun discoveredNameByAddress(): Map<String, String> =
        buildMap {
            for (idx in 0 until lastDiscoveredDevices.length()) {
                val item = lastDiscoveredDevices.getJSONObject(idx)
                val address = item.optString("address", "")
                val name = item.optString("name", "")
                if (address.isNotBlank() && name.isNotBlank()) put(address, name)
            }
        }

    private fun clearDfuReconnectWatchdog() {
        dfuReconnectWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        dfuReconnectWatchdogRunnable = null
    }

    /**
     * Runs 75 s after the reboot stage if DFU is still busy. It clears the DFU state and reports
     * FAILED and DISCONNECTED. Unlike releaseDfuControlLock, it does not rescan or notify
     * completion. Queued retries left on dfuReconnectHandler do nothing because
     * dfuReconnectAddress is now null.
     */
    private fun scheduleDfuReconnectWatchdog(address: String?) {
        clearDfuReconnectWatchdog()
        val target = address.orEmpty()
        val watchdog = Runnable {
            dfuReconnectWatchdogRunnable = null
            if (!isDfuBusy()) return@Runnable
            Log.e(TAG, "DFU reconnect watchdog timed out: target=$target")
            activeDfuSession = false
            firmwareManager.isDFUInProgress = false
            dfuReconnectAddress = null
            dfuReconnectAttempts = 0
            clearPendingAudioControls()
            runOnUiThread {
                evaluateJavascript("window.onkyo.updateDFUProgress(0, 'FAILED')")
                evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
            }
        }
        dfuReconnectWatchdogRunnable = watchdog
        mainHandler.postDelayed(watchdog, 75_000)
    }

    /**
     * All three values must come from the identity fetched after the reboot: a model code, exactly
     * the expected vendor string, and a non-blank application version.
     */
    private fun hasVerifiedDfuIdentity(): Boolean {
        val currentModel = deviceIdentifier.modelCode.orEmpty()
        val currentVendor = deviceIdentifier.vendorName.orEmpty()
        val currentVersion = deviceIdentifier.applicationVersion.orEmpty()
        return currentModel.isNotBlank() && currentVendor == "CAMPAGNE" && currentVersion.isNotBlank()
    }

    /**
     * Called on each RECONNECTION_TIME_OUT during DFU. After 2 s it scans, which is allowed during
     * DFU, and 3 s later it connects, provided DFU and the target are still set. The call after
     * the tenth attempt gives up, clears the DFU state and reports FAILED.
     */
    private fun scheduleDFUReconnect(address: String) {
        if (dfuReconnectAttempts >= MAX_DFU_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "DFU reconnect failed after $MAX_DFU_RECONNECT_ATTEMPTS attempts")
            clearDfuReconnectWatchdog()
            activeDfuSession = false
            firmwareManager.isDFUInProgress = false
            dfuReconnectAddress = null
            dfuReconnectAttempts = 0
            clearPendingAudioControls()
            runOnUiThread {
                evaluateJavascript("window.onkyo.updateDFUProgress(0, 'FAILED')")
                evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
            }
            return
        }
        dfuReconnectAttempts++
        Log.d(TAG, "DFU reconnect attempt $dfuReconnectAttempts/$MAX_DFU_RECONNECT_ATTEMPTS for $address")
        dfuReconnectHandler.postDelayed({
            if (!firmwareManager.isDFUInProgress || dfuReconnectAddress == null) return@postDelayed
            startScan(allowDuringDfu = true, includePaired = true)
            Handler(Looper.getMainLooper()).postDelayed({
                if (firmwareManager.isDFUInProgress && dfuReconnectAddress != null) {
                    bleManager.connectDevice(this, address)
                }
            }, 3000)
        }, 2000)
    }

    // ── BLEManager.Listener ───────────────────────────────────────────────────

    override fun onConnectionStateChanged(state: String, address: String) {
        // Runs in two stages. While DFU is busy, CONNECTED means the reboot reconnect succeeded,
        // DISCONNECTED, ERROR and CONNECTION_FAILED are swallowed, and RECONNECTION_TIME_OUT
        // triggers a manual retry. Other states, and everything when not busy, go to the normal
        // handling, which starts identity checks, handles losses and rejects failed candidates.
        Log.d(TAG, "onConnectionStateChanged: state=$state address=$address isDFUInProgress=${firmwareManager.isDFUInProgress}")
        // Ignore transient connection states during DFU
        if (isDfuBusy()) {
            when (state) {
                "CONNECTED" -> {
                    // SDK has reconnected
                    Log.d(TAG, "DFU reconnected successfully")
                    // Enabled at the reboot stage, and turned off once the reconnect has happened.
                    bleManager.acceptNextExternalConnection = false
                    dfuReconnectHandler.removeCallbacksAndMessages(null)
                    dfuReconnectAddress = null
                    dfuReconnectAttempts = 0
                    // Prevents an update prompt for the device that has just been flashed.
                    firmwareCheckDone = true
                    deviceIdentifier.fetchDeviceInfo()
                    batteryMonitor.fetchBatteryLevels()
                    // A single check after 3.5 s. If identity is not ready yet, release waits for
                    // onDeviceInfoUpdated via rememberCompletedDfuVersion, or for the watchdog.
                    mainHandler.postDelayed({
                        if (!isDfuBusy()) return@postDelayed
                        if (bleManager.connectedAddress == null) {
                            evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
                        } else if (hasVerifiedDfuIdentity()) {
                            // Release the UI lock only once the reconnected device's identity is verified.
                            releaseDfuControlLock("reconnected settle delay", 1200L)
                        } else {
                            Log.d(TAG, "DFU reconnected but identity is not ready yet; waiting for device info")
                            deviceIdentifier.fetchDeviceInfo()
                            batteryMonitor.fetchBatteryLevels()
                        }
                    }, 3500)
                    return
                }
                "DISCONNECTED", "ERROR", "CONNECTION_FAILED" -> {
                    Log.d(TAG, "DFU in progress, ignoring transient state: $state")
                    // Identity is reset so hasVerifiedDfuIdentity can only pass on information
                    // fetched after the reboot.
                    if (state == "DISCONNECTED") {
                        deviceIdentifier.reset()
                        batteryMonitor.reset()
                    }
                    return
                }
                "RECONNECTION_TIME_OUT" -> {
                    // SDK gave up reconnecting - retry manually
                    Log.d(TAG, "DFU SDK reconnect timed out, retrying manually")
                    // The address saved at the reboot stage is preferred over the one in this
                    // event.
                    val addr = dfuReconnectAddress ?: address
                    scheduleDFUReconnect(addr)
                    return
                }
                // Other states fall through to the normal handling
            }
        }
        // CONNECTED only asks for identity and restarts the 30 s timeout. The device is shown as
        // connected once onDeviceInfoUpdated accepts it.
        when (state) {
            "CONNECTED" -> {
                autoReconnectSuppressed = false
                stopReconnectSearch()
                firmwareCheckDone = false
                unsupportedDeviceHandled = false
                Log.d(TAG, "GAIA connected, waiting for MODEL/VENDOR verification: $address")
                deviceIdentifier.fetchDeviceInfo()
                scheduleSimpleIdentityTimeout(address)
            }
            "DISCONNECTED" -> {
                // Guard: ignore if a connection attempt for this address is already in progress
                if (bleManager.currentConnectingAddress() == address ||
                    userSelectedConnectionAddress == address
                ) {
                    Log.d(TAG, "Ignoring transient DISCONNECTED while connecting selected candidate: $address")
                    return
                }
                // Evaluated before any state changes: true when BLEManager has no connection or
                // the dropped link is the candidate's.
                val shouldStartReconnectSearch =
                    bleManager.connectedAddress == null || address == backgroundVerificationAddress
                clearSimpleIdentityTimeout()
                if (address == backgroundVerificationAddress) {
                    if (bleManager.currentConnectingAddress() == address) {
                        Log.d(TAG, "Ignoring transient DISCONNECTED while connecting candidate: $address")
                        return
                    }
                    rejectCurrentCandidate(address, disconnect = false)
                    return
                }
                // The link of a candidate the app rejected was dropped on purpose: not a lost link.
                if (!shouldStartReconnectSearch || isDfuBusy() || address in rejectedVerificationAddresses) {
                    return
                }
                clearPendingAudioControls()
                deviceIdentifier.reset()
                batteryMonitor.reset()
                // Unlike handleFastDeviceDisconnected, this path does not start the 30 s search.
                // It only rescans after 600 ms.
                gaiaModelCodeByAddress.remove(address)
                evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '$address')")
                // After a short cool-down, restart the scan.
                mainHandler.postDelayed({
                    // Clearing the blacklist lets devices rejected earlier be tried again in the
                    // next round.
                    rejectedVerificationAddresses.clear()
                    startScan(includePaired = true)
                }, 600)
            }
            "FAILED", "ERROR", "RECONNECTION_TIME_OUT", "CONNECTION_FAILED" -> {
                // A blank address falls back to the candidate under verification; with neither, only
                // a generic FAILED is reported.
                val failedAddress = address.ifBlank {
                    backgroundVerificationAddress ?: ""
                }
                if (failedAddress.isNotBlank()) {
                    // The link is cancelled only for ERROR and CONNECTION_FAILED. FAILED and
                    // RECONNECTION_TIME_OUT reject the candidate without cancelling.
                    rejectCurrentCandidate(failedAddress, disconnect = state == "ERROR" || state == "CONNECTION_FAILED")
                } else {
                    evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '')")
                }
            }
        }
    }

    /**
     * Starts a fresh round after an unexpected loss: every candidate set is cleared, the page sees
     * SEARCHING for the lost address, and a 30 s timeout and a scan are started.
     */
    private fun startDisconnectedConnectionSearch(address: String) {
        stopReconnectSearch()
        autoReconnectSuppressed = false
        attemptedVerificationAddresses.clear()
        pendingVerificationAddresses.clear()
        rejectedVerificationAddresses.clear()
        evaluateJavascript("window.onkyo.updateConnectionState('SEARCHING', '$address')")
        publishKnownDevices()
        scheduleDisconnectedSearchTimeout(address)
        startScan(includePaired = true)
    }

    /**
     * Only the search timeout is posted on reconnectHandler, so clearing its queue cancels exactly
     * that.
     */
    private fun stopReconnectSearch() {
        reconnectHandler.removeCallbacksAndMessages(null)
        disconnectedSearchTimeoutRunnable = null
    }

    /**
     * After 30 s with no GAIA connection and no DFU, it cancels the most specific attempt it can
     * find and reports FAILED for it. The target is the candidate, then the connecting address,
     * then the lost address. Example: candidate B under verification → B is cancelled and FAILED
     * names B.
     */
    private fun scheduleDisconnectedSearchTimeout(sourceAddress: String) {
        disconnectedSearchTimeoutRunnable?.let(reconnectHandler::removeCallbacks)
        val timeout = Runnable {
            disconnectedSearchTimeoutRunnable = null
            if (isDfuBusy() || bleManager.connectedAddress != null) {
                return@Runnable
            }

            val target = backgroundVerificationAddress
                ?: bleManager.currentConnectingAddress()
                ?: sourceAddress
            Log.w(
                TAG,
                "Disconnected connection search timed out: source=$sourceAddress target=$target"
            )

            clearSimpleIdentityTimeout()
            backgroundVerificationAddress = null
            pendingVerificationAddresses.clear()
            rejectedVerificationAddresses.clear()
            bleManager.cancelConnectionAttempt(this, target)
            publishKnownDevices()
            evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '$target')")
        }
        disconnectedSearchTimeoutRunnable = timeout
        reconnectHandler.postDelayed(timeout, 30000L)
    }

    /**
     * Uses the shared identity timeout, so it replaces any candidate timeout already scheduled.
     */
    private fun scheduleAutoSelectedIdentificationTimeout(address: String) {
        scheduleSimpleIdentityTimeout(address)
    }

    /**
     * A model stored for the address wins. Otherwise the model reported over GAIA is used, or
     * null.
     */
    private fun candidateModelForAddress(address: String): String? {
        if (address.isBlank()) return null
        val savedDevices = knownDeviceStore.all()
        for (i in 0 until savedDevices.length()) {
            val device = savedDevices.getJSONObject(i)
            if (device.optString("address", "") == address) {
                val savedModel = device.optString("modelCode", "")
                if (savedModel.isNotBlank()) return savedModel
            }
        }
        return gaiaModelCodeByAddress[address]
    }

    /**
     * Publishes identity flagged unverified. It returns false when no model code can be found in
     * rawInfo, in stored devices or in GAIA reports. The raw firmware version, when present, is
     * published as both raw and definition version.
     */
    private fun publishUnverifiedTestDeviceInfo(address: String, rawInfo: JSONObject = JSONObject()): Boolean {
        val modelCode = rawInfo.optString("modelCode", "").ifBlank {
            candidateModelForAddress(address) ?: ""
        }
        if (modelCode.isBlank()) return false

        autoSelectedIdentificationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        autoSelectedIdentificationTimeoutRunnable = null
        if (autoSelectedConnectionAddress == address) autoSelectedConnectionAddress = null

        val variantName = rawInfo.optString("variantName", "")
        val vendorName = rawInfo.optString("vendorName", "")
        val serialNumber = rawInfo.optString("serialNumber", "")
        val firmwareVersion = rawInfo.optString("firmwareVersion", "")
        val isCharging = rawInfo.optBoolean("isCharging", false)
        val data = JSONObject().apply {
            put("variantName", variantName)
            put("modelCode", modelCode)
            put("vendorName", vendorName)
            put("serialNumber", serialNumber)
            put("firmwareVersion", firmwareVersion)
            put("isCharging", isCharging)
            put("unverified", true)
        }

        Log.w(TAG, "Publishing unverified test device info: address=$address modelCode=$modelCode")
        unverifiedTestDeviceAddresses.add(address)
        firmwareManager.modelName = modelCode
        evaluateJavascript("window.onkyo.updateDeviceInfo($data)")
        publishKnownDevices()
        if (firmwareVersion.isNotBlank()) {
            publishFirmwareState(modelCode, firmwareVersion, firmwareVersion)
        }
        fetchDeviceConfig(modelCode) { }
        return true
    }

    /**
     * Without an address, cancelConnectionAttempt targets whatever BLEManager is connecting. The
     * 30 s search timeout is stopped too.
     */
    fun cancelConnectionSearch() {
        Log.d(TAG, "Cancelling connection search")
        autoReconnectSuppressed = true
        stopReconnectSearch()
        bleManager.cancelConnectionAttempt(this)
        evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
    }

    fun resumeConnectionSearch() {
        autoReconnectSuppressed = false
    }

    /**
     * Runs once per connection. The current version is the stored definition version for the
     * model, or the raw device version when none is stored. The comparison with the server's
     * latest version is case-insensitive equality, so any difference triggers a notification.
     */
    private fun checkForFirmwareUpdate() {
        if (firmwareCheckDone) return
        firmwareCheckDone = true
        val modelCode = deviceIdentifier.modelCode ?: firmwareManager.modelName ?: ""
        val currentRawVersion = deviceIdentifier.applicationVersion ?: ""
        val storedManifestVersion = firmwareVersionStore.getDefinitionVersion(modelCode)?.trim().orEmpty()
        val currentManifestVersion = if (storedManifestVersion.isNotBlank()) storedManifestVersion else currentRawVersion
        Log.d("FirmwareCheck", "checkLatestVersion called, model=$modelCode currentManifestVersion=$currentManifestVersion raw=$currentRawVersion")
        firmwareManager.checkLatestVersion { latest ->
            Log.d("FirmwareCheck", "checkLatestVersion response: $latest")
            val latestVersion = latest?.version.orEmpty()
            if (latest != null && latestVersion.isNotBlank()) {
                // Reading either alias list may fail. A failure counts as empty, and rawVersions
                // is used only when deviceVersions is empty.
                val aliases = (runCatching { latest.deviceVersions }.getOrNull().orEmpty())
                    .ifEmpty { runCatching { latest.rawVersions }.getOrNull().orEmpty() }
                var effectiveManifestVersion = currentManifestVersion
                // Example: no stored definition, raw version 1.2b, aliases [1.2B], latest 1.3 →
                // 1.3 is stored and treated as current, so no update is offered.
                if (storedManifestVersion.isBlank() && currentRawVersion.isNotBlank() && aliases.any { it.trim().equals(currentRawVersion.trim(), ignoreCase = true) }) {
                    effectiveManifestVersion = latestVersion
                    firmwareVersionStore.setDefinitionVersion(modelCode, latestVersion)
                    Log.d("FirmwareCheck", "Normalized raw firmware version '$currentRawVersion' to manifest version '$latestVersion'")
                }
                val isLatestManifest = effectiveManifestVersion.equals(latestVersion, ignoreCase = true)
                publishFirmwareState(modelCode, currentRawVersion, effectiveManifestVersion)
                Log.d("FirmwareCheck", "latest.version='$latestVersion' currentManifestVersion='$effectiveManifestVersion' raw='$currentRawVersion' isLatestManifest=$isLatestManifest")
                if (!isLatestManifest) {
                    postFirmwareEvent("firmware_update_notified", modelCode, latestVersion, latest.filename)
                    val updateObj = JSONObject().apply {
                        put("version", latest.version)
                        put("model", latest.model.ifBlank { modelCode })
                        put("filename", latest.filename)
                        put("downloadUrl", latest.downloadUrl)
                        put("changelog", JSONArray(latest.changelog.map { JSONObject().apply { put("title", it.title); put("description", it.description) } }))
                    }
                    val updateJson = updateObj.toString()
                    // The page is notified 1 s after the check returns.
                    Handler(Looper.getMainLooper()).postDelayed({
                        evaluateJavascript(
                            "window.onkyo.notifyUpdateAvailable($updateJson)"
                        )
                    }, 1000)
                }
            } else {
                // With no server definition, the page still gets the current versions and no
                // prompt is shown.
                publishFirmwareState(modelCode, currentRawVersion, currentManifestVersion)
                Log.w("FirmwareCheck", "No latest firmware definition for model: $modelCode")
            }
        }
    }

    private fun publishFirmwareState(modelCode: String, rawVersion: String, definitionVersion: String, displayModelCode: String = modelCode) {
        val payload = JSONObject().apply {
            put("modelCode", modelCode)
            put("rawVersion", rawVersion)
            put("definitionVersion", definitionVersion)
            put("displayModelCode", displayModelCode)
        }
        evaluateJavascript("window.onkyo.updateFirmwareState(${payload})")
    }

    /**
     * Accepts or rejects the identity report for the current link. A wrong vendor is rejected at
     * once, even without a model code. A missing model code or vendor waits for a later report
     * while the identity timeout runs. Acceptance ends verification, posts events, loads the
     * config, then registers the device and publishes CONNECTED. A known version also records any
     * finished DFU and starts the update check.
     */
    override fun onDeviceInfoUpdated(infoJson: String) {
        val info = JSONObject(infoJson)
        val modelCode = info.optString("modelCode", "")
        val variantName = info.optString("variantName", "")
        val vendorName = info.optString("vendorName", "")
        val appVersion = info.optString("firmwareVersion", "")

        // The address is taken from the first source that has one: the live connection, the DFU
        // reconnect target, the last connection, and then the first CONNECTED scan entry.
        val address = bleManager.connectedAddress
            ?: dfuReconnectAddress
            ?: bleManager.lastConnectedAddress
            ?: discoveredConnectedAddressSet().firstOrNull()
            ?: ""

        // When identity arrives with no connection recorded, BLEManager's addresses are restored,
        // so registration and later checks use this address.
        if (address.isNotBlank() && bleManager.connectedAddress.isNullOrBlank()) {
            Log.d(TAG, "Restoring connected address from device info flow: $address")
            bleManager.connectedAddress = address
            bleManager.lastConnectedAddress = address
        }

        val bluetoothName = discoveredNameByAddress()[address].orEmpty()
        if (bluetoothName.isNotBlank()) {
            info.put("name", bluetoothName)
            info.put("bluetoothName", bluetoothName)
        }
        val enriched = info.toString()
        Log.d(TAG, "onDeviceInfoUpdated: variantName='$variantName' modelCode='$modelCode' vendorName='$vendorName' firmwareVersion='$appVersion'")
        val hasVendorName = vendorName.isNotBlank()

        if (modelCode.isNotBlank()) {
            gaiaModelCodeByAddress[address] = modelCode
            publishKnownDevices()
        }

        if (vendorName.isNotEmpty() && vendorName != "CAMPAGNE") {
            Log.w(TAG, "Rejected device vendorName='$vendorName' address=$address")
            rejectCurrentCandidate(address, disconnect = true)
            return
        }

        if (modelCode.isBlank() || !hasVendorName) {
            Log.d(TAG, "Waiting for required identity: address=$address modelCode='$modelCode' vendorName='$vendorName' firmwareVersion='$appVersion'")
            return
        }

        if (vendorName == "CAMPAGNE" && modelCode.isNotEmpty()) {
            clearSimpleIdentityTimeout()
            backgroundVerificationAddress = null
            pendingVerificationAddresses.clear()
            rejectedVerificationAddresses.clear()
            autoSelectedIdentificationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            autoSelectedIdentificationTimeoutRunnable = null
            if (autoSelectedConnectionAddress == address) autoSelectedConnectionAddress = null
            if (allowUnverifiedConnectionAddress == address) allowUnverifiedConnectionAddress = null
            unverifiedTestDeviceAddresses.remove(address)
            // Dropped because registerKnownDevice stores the model in KnownDeviceStore, and
            // publishKnownDevices reads it from there.
            gaiaModelCodeByAddress.remove(address)

            postFirmwareEventOnceConnected(info, modelCode, vendorName)
            postModelAccessEventOncePerModel(info, modelCode, vendorName)
            firmwareManager.modelName = modelCode

            val displayModelCodeForConfig = displayModelCodeForConnectedDevice(modelCode)
            // fetchDeviceConfig can run this block twice, once from the cache and again after a
            // successful download, so registration and CONNECTED may be published twice.
            fetchDeviceConfig(displayModelCodeForConfig) {
                registerKnownDevice(info, modelCode, vendorName, finishBackgroundWork = false, updatePublishedSnapshot = true)
                evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
                evaluateJavascript("window.onkyo.updateDeviceInfo($enriched)")
                batteryMonitor.fetchBatteryLevels()
                publishAudioControl()
                mainHandler.postDelayed({ batteryMonitor.fetchBatteryLevels() }, 1200)
                // After an update, the first audio read waits 6,500 ms instead of 1,800 ms.
                scheduleAudioStateRefresh(if (activeDfuSession) POST_DFU_SUPPRESSION_MS else 1800L)
            }
        }

        if (vendorName == "CAMPAGNE" && modelCode.isNotEmpty()) {
            if (appVersion.isNotEmpty()) {
                val displayModelCodeForPublish = displayModelCodeForConnectedDevice(modelCode)
                // Runs before the definition version is read below, so a just-finished update is
                // already stored when it is published.
                rememberCompletedDfuVersion(modelCode, appVersion)
                publishFirmwareState(
                    modelCode,
                    appVersion,
                    firmwareVersionStore.getDefinitionVersion(displayModelCodeForPublish).orEmpty(),
                    displayModelCode = displayModelCodeForPublish
                )
                checkForFirmwareUpdate()
            }
        }
    }

    /**
     * While an update is pending, a connected model from the same family is shown under the
     * pending model code, which also selects the config fetched.
     */
    private fun displayModelCodeForConnectedDevice(modelCode: String): String {
        val pendingModel = pendingDfuModelCode?.trim().orEmpty()
        if (pendingModel.isNotEmpty() && sameBaseModelFamily(pendingModel, modelCode)) {
            return pendingModel
        }
        return modelCode
    }

    /**
     * Example: XY100B/L → XY100B → XY100, the shortest prefix that ends in a run of digits. A
     * prefix without digits is kept whole.
     */
    private fun familyOf(value: String): String =
        value.substringBefore('/').trim().let { prefix ->
            Regex("^(.+?\\d+)").find(prefix)?.groupValues?.getOrNull(1) ?: prefix
        }

    /**
     * Empty families never match, even though two empty strings are equal.
     */
    private fun sameBaseModelFamily(left: String, right: String): Boolean {
        val a = familyOf(left)
        val b = familyOf(right)
        return a.isNotEmpty() && a.equals(b, ignoreCase = true)
    }

    /**
     * Completion is recognised either from the in-memory pending model and version when they match
     * the connected model or its family, or from the pending version kept in FirmwareVersionStore.
     * With neither, it returns without an event and without releasing the lock. Otherwise it posts
     * dfu_completed, clears the DFU fields and releases the lock with a 2,400 ms refresh.
     */
    private fun rememberCompletedDfuVersion(modelCode: String, rawVersion: String) {
        val pendingModel = pendingDfuModelCode?.trim().orEmpty()
        val pendingVersion = pendingDfuDefinitionVersion?.trim().orEmpty()
        val completedVersion: String
        if (pendingModel.isNotEmpty() && pendingVersion.isNotEmpty() &&
            (pendingModel.equals(modelCode, ignoreCase = true) || sameBaseModelFamily(pendingModel, modelCode))
        ) {
            firmwareVersionStore.setDefinitionVersion(pendingModel, pendingVersion)
            firmwareVersionStore.clearPendingDefinitionVersion()
            completedVersion = pendingVersion
        } else {
            val pendingStoredVersion = firmwareVersionStore.consumePendingDefinitionVersion(modelCode)
                ?: return
            completedVersion = pendingStoredVersion
        }
        postFirmwareEvent(
            event = "dfu_completed",
            modelCode = pendingModel.ifEmpty { modelCode },
            firmwareVersion = completedVersion,
            firmwareFile = activeFirmwareEventFile
        )
        pendingDfuModelCode = null
        pendingDfuDefinitionVersion = null
        activeFirmwareEventModel = null
        activeFirmwareEventVersion = null
        activeFirmwareEventFile = null
        releaseDfuControlLock("completed version remembered", 2400L)
        Log.d(
            "FirmwareCheck",
            "Remembered completed DFU: model=$modelCode definition=$completedVersion raw=${rawVersion}"
        )
    }

    /**
     * The key combines serial number and connected address, and any nickname stored under it is
     * kept. Registering clears a user selection of the address. The only call shown passes
     * finishBackgroundWork false, because onDeviceInfoUpdated has already cleared verification.
     */
    private fun registerKnownDevice(
        info: JSONObject,
        modelCode: String,
        vendorName: String,
        finishBackgroundWork: Boolean = true,
        updatePublishedSnapshot: Boolean = true
    ) {
        val serialNumber = info.optString("serialNumber", "")
        val address = bleManager.connectedAddress.orEmpty()
        val key = KnownDeviceStore.deviceKey(serialNumber, address)
        val nickname = knownDeviceStore.getNickname(key)
        val bluetoothName = discoveredNameByAddress()[address].orEmpty()
        knownDeviceStore.upsert(
            key,
            address,
            modelCode,
            vendorName,
            serialNumber,
            bluetoothName,
            nickname,
            updatePublishedSnapshot
        )
        if (userSelectedConnectionAddress == address) {
            userSelectedConnectionAddress = null
        }
        publishKnownDevices()
        if (finishBackgroundWork) finishBackgroundVerification(address)
    }

    private fun postFirmwareEventOnceConnected(info: JSONObject, modelCode: String, vendorName: String) {
        val address = bleManager.connectedAddress.orEmpty()
        val serialNumber = info.optString("serialNumber", "")
        val key = KnownDeviceStore.deviceKey(serialNumber, address)
        val eventKey = "$key:$modelCode"
        // Set.add returns false for a key already present, which is how a repeat connection of the
        // same device and model is skipped.
        if (!sentConnectedEventKeys.add(eventKey)) return
        postFirmwareEvent(
            event = "device_connected",
            modelCode = modelCode,
            firmwareVersion = info.optString("firmwareVersion", ""),
            vendorName = vendorName
        )
    }

    private fun postModelAccessEventOncePerModel(info: JSONObject, modelCode: String, vendorName: String) {
        val normalizedModel = modelCode.trim()
        if (normalizedModel.isBlank()) return
        // Only the previous model is compared, so connecting A, then B, then A posts three events.
        if (lastPostedModelAccessCode.equals(normalizedModel, ignoreCase = true)) return
        lastPostedModelAccessCode = normalizedModel
        val currentRawVersion = info.optString("firmwareVersion", "")
        val currentDefinitionVersion = firmwareVersionStore.getDefinitionVersion(normalizedModel).orEmpty()
        postFirmwareEvent(
            event = "model_accessed",
            modelCode = normalizedModel,
            firmwareVersion = currentDefinitionVersion,
            vendorName = vendorName,
            extra = mapOf(
                "platform" to "Android",
                "installId" to anonymousInstallId(),
                "rawFirmwareVersion" to currentRawVersion,
                "definitionFirmwareVersion" to currentDefinitionVersion
            )
        )
    }

    // ── App Config fetching ────────────────────────────────────
    private fun fetchDeviceConfig(modelCode: String, onManifestAvailable: (() -> Unit)? = null) {
        val deviceUsedCache = publishCachedDeviceConfig(modelCode)
        if (deviceUsedCache && onManifestAvailable != null) {
            onManifestAvailable.invoke()
        }

        // Fetch the latest config in the background and refresh the cache
        APIClient.getDeviceService().getDeviceConfig(modelCode)
            .enqueue(object : Callback<DeviceConfigResponse> {
                override fun onResponse(
                    call: Call<DeviceConfigResponse>,
                    response: Response<DeviceConfigResponse>
                ) {
                    val config = response.body()
                    if (config != null) {
                        val json = Gson().toJson(config)
                        deviceConfigStore.setConfig(modelCode, json)
                        publishDeviceConfig(json)
                        onManifestAvailable?.invoke()
                    } else {
                        Log.w(TAG, "Empty config response for $modelCode")
                    }
                }
                override fun onFailure(call: Call<DeviceConfigResponse>, t: Throwable) {
                    Log.w(TAG, "Failed to fetch config for $modelCode", t)
                }
            })
    }

    /**
     * Fills the cache only and publishes nothing, so a later fetchDeviceConfig for this model can
     * answer from the cache at once.
     */
    fun fetchDeviceConfigPreview(modelCode: String) {
        if (modelCode.isBlank()) return
        APIClient.getDeviceService().getDeviceConfig(modelCode)
            .enqueue(object : Callback<DeviceConfigResponse> {
                override fun onResponse(
                    call: Call<DeviceConfigResponse>,
                    response: Response<DeviceConfigResponse>
                ) {
                    response.body()?.let { config ->
                        val json = Gson().toJson(config)
                        deviceConfigStore.setConfig(modelCode, json)
                    }
                }

                override fun onFailure(call: Call<DeviceConfigResponse>, t: Throwable) {
                    Log.w(TAG, "DeviceConfig preview fetch failed for $modelCode", t)
                }
            })
    }

    private fun publishCachedDeviceConfig(modelCode: String): Boolean {
        val cached = deviceConfigStore.getConfig(modelCode)
        if (cached.isNullOrEmpty()) return false
        Log.d(TAG, "Using cached device config for $modelCode")
        publishDeviceConfig(cached)
        return true
    }

    /**
     * The JSON text is embedded as an object literal in the script, so json must be a valid JSON
     * object.
     */
    fun publishDeviceConfig(json: String) {
        evaluateJavascript("window.onkyo.updateAppConfig($json)")
    }

    // ── BatteryMonitor.Listener ──────────────────────────────────
    override fun onBatteryUpdated(batteryJson: String) {
        evaluateJavascript("window.onkyo.updateBatteryInfo($batteryJson)")
    }

    private fun fetchCaseBatteryLevel() {
        Log.d(TAG, "Case battery fetch is disabled until firmware support is confirmed")
    }

    /**
     * Adds a case level to the last earbud battery JSON and republishes it. 255 becomes -1 and
     * other levels are clamped to 0..100. Without earbud data, left and right are sent as -1.
     */
    private fun publishCaseBatteryLevel(level: Int) {
        val json = batteryMonitor.lastBatteryJson
            ?.takeIf { it.isNotEmpty() }
            ?.let { JSONObject(it) }
            ?: JSONObject().apply {
                put("left", -1)
                put("right", -1)
            }
        json.put("case", if (level == 255) -1 else level.coerceIn(0, 100))
        evaluateJavascript("window.onkyo.updateBatteryInfo($json)")
    }

    // ── FirmwareManager.Listener ─────────────────────────────────
    override fun onFirmwareListReceived(versions: List<FirmwareVersion>, allModels: Boolean) {
        val json = JSONArray(versions.map { v ->
            JSONObject().apply {
                put("version", v.version)
                put("releaseDate", v.releaseDate)
                put("model", v.model)
                put("filename", v.filename)
                put("downloadUrl", v.downloadUrl)
                put("isLatest", v.isLatest)
                put("changelog", JSONArray(v.changelog.map { c ->
                    JSONObject().apply {
                        put("title", c.title)
                        put("description", c.description)
                    }
                }))
            }
        }).toString()

        if (allModels) {
            evaluateJavascript("window.onkyo.updateAllFirmwareList($json)")
        } else {
            evaluateJavascript("window.onkyo.updateFirmwareList($json)")
        }
    }

    override fun onDownloadProgress(percent: Int) {
        runOnUiThread {
            evaluateJavascript("window.onkyo.updateDFUProgress($percent, 'ダウンロード中')")
        }
    }

    /**
     * The download_completed event is posted before the hop to the UI thread. There the session is
     * marked active, which it may already be from the battery check, and DFU starts.
     */
    override fun onDownloadComplete(file: File) {
        postFirmwareEvent(event = "download_completed", firmwareFile = file.name)
        runOnUiThread {
            Log.d(TAG, "Download complete: ${file.name}")
            activeDfuSession = true
            postFirmwareEvent(event = "dfu_started", firmwareFile = file.name)
            firmwareManager.startDFU(this@MainActivity, file)
        }
    }

    /**
     * The pending version in the store is cleared too, so rememberCompletedDfuVersion cannot later
     * report a completion for this failed attempt.
     */
    override fun onDownloadError(message: String) {
        activeDfuSession = false
        firmwareManager.isDFUInProgress = false
        postFirmwareEvent(event = "download_failed", result = "failure", errorMessage = message)
        firmwareVersionStore.clearPendingDefinitionVersion()
        pendingDfuModelCode = null
        pendingDfuDefinitionVersion = null
        activeFirmwareEventModel = null
        activeFirmwareEventVersion = null
        activeFirmwareEventFile = null
        runOnUiThread {
            evaluateJavascript("window.onkyo.updateDFUProgress(0, 'ERROR')")
        }
    }

    /**
     * Progress outside an active session is dropped. The reboot state arms the reconnect: it saves
     * the target, resets retries, raises isDFUInProgress, allows an external connection and starts
     * the 75 s watchdog.
     */
    override fun onDFUProgress(percent: Int, state: String) {
        if (!activeDfuSession) {
            Log.d(TAG, "Ignoring DFU progress outside active session: $percent $state")
            return
        }

        // DFU開始時に再起動中の状態になったら、現在接続中のデバイスを再接続先として保存
        if (state == "再起動中") {
            dfuReconnectAddress = bleManager.connectedAddress ?: bleManager.lastConnectedAddress
            dfuReconnectAttempts = 0
            firmwareManager.isDFUInProgress = true
            // DFU中の再起動で接続が切れるため、意図的な再接続として外部接続も受け付ける。
            bleManager.acceptNextExternalConnection = true
            scheduleDfuReconnectWatchdog(dfuReconnectAddress)
            Log.d(TAG, "DFU reboot started, will reconnect to: $dfuReconnectAddress")
        }

        runOnUiThread {
            evaluateJavascript("window.onkyo.updateDFUProgress($percent, '$state')")
        }
    }

    /**
     * The definition version is stored now, before any reconnect. isDFUInProgress is kept up, so
     * isDfuBusy stays true until the reconnect path or the watchdog ends it. The pending fields
     * stay in memory for rememberCompletedDfuVersion.
     */
    override fun onDFUComplete() {
        if (!activeDfuSession) {
            Log.d(TAG, "Ignoring DFU complete outside active session")
            return
        }

        // DFU成功後は接続が切れて再接続を待ちます

        val modelCode = pendingDfuModelCode?.trim().orEmpty()
        val definitionVersion = pendingDfuDefinitionVersion?.trim().orEmpty()
        if (modelCode.isNotEmpty() && definitionVersion.isNotEmpty()) {
            firmwareVersionStore.setDefinitionVersion(modelCode, definitionVersion)
            firmwareVersionStore.clearPendingDefinitionVersion()
            Log.d(
                "FirmwareCheck",
                "Remembered DFU completion before reconnect: model=$modelCode definition=$definitionVersion",
            )
        }

        Log.d(TAG, "onDFUComplete called, waiting for reconnection")
        firmwareManager.isDFUInProgress = true
    }

    /**
     * Clears the DFU state at once. On the UI thread it also clears the pending versions and event
     * fields, aborts DFU in FirmwareManager and reports ERROR. Scanning is not restarted here.
     */
    override fun onDFUError(message: String) {
        if (!activeDfuSession) {
            Log.d(TAG, "Ignoring DFU error outside active session: $message")
            return
        }

        Log.e(TAG, "DFU error: $message")
        clearDfuReconnectWatchdog()
        dfuReconnectHandler.removeCallbacksAndMessages(null)
        activeDfuSession = false
        firmwareManager.isDFUInProgress = false
        postFirmwareEvent("dfu_failed", result = "failure", errorMessage = message)

        runOnUiThread {
            firmwareVersionStore.clearPendingDefinitionVersion()
            pendingDfuModelCode = null
            pendingDfuDefinitionVersion = null
            activeFirmwareEventModel = null
            activeFirmwareEventVersion = null
            activeFirmwareEventFile = null
            firmwareManager.abortDFU(this)
            evaluateJavascript("window.onkyo.updateDFUProgress(0, 'ERROR')")
        }
    }

    /**
     * Without a known model, FirmwareManager keeps whatever model name it already has.
     */
    fun fetchFirmwareList() {
        val modelCode = deviceIdentifier.modelCode
        if (!modelCode.isNullOrEmpty()) {
            firmwareManager.modelName = modelCode
        }
        firmwareManager.fetchFirmwareList()
    }

    fun fetchAllFirmwareList() {
        firmwareManager.fetchAllFirmwareList()
    }

    /**
     * An explicit non-blank model wins over the connected model. The from-version is the stored
     * definition version for that model and is empty when none is stored.
     */
    fun downloadFirmware(version: String, model: String? = null, downloadUrl: String = "") {
        val resolvedModelName = model?.takeIf { it.isNotBlank() } ?: deviceIdentifier.modelCode
        if (!resolvedModelName.isNullOrBlank()) {
            firmwareManager.modelName = resolvedModelName
        }
        val fromRawVersion = deviceIdentifier.applicationVersion.orEmpty()
        val fromVersion = resolvedModelName?.let { firmwareVersionStore.getDefinitionVersion(it).orEmpty() }.orEmpty()
        activeFirmwareEventModel = resolvedModelName
        activeFirmwareEventVersion = version
        activeFirmwareEventFile = filenameFromDownloadUrl(downloadUrl)
        Log.d(TAG, "downloadFirmware: $version model=${resolvedModelName.orEmpty()} url=$downloadUrl")
        postFirmwareEvent(
            "download_started",
            modelCode = resolvedModelName,
            firmwareVersion = version,
            firmwareFile = activeFirmwareEventFile,
            extra = mapOf(
                "fromFirmwareVersion" to fromVersion,
                "fromRawFirmwareVersion" to fromRawVersion,
            ),
        )
        firmwareManager.downloadFirmware(this, version, downloadUrl)
    }

    /**
     * Blocks only when an earbud reports 1..20. 0, -1 or no battery data pass. Example: left 15,
     * right 80 → blocked; left 0, right 50 → allowed. The declared JSONException comes from
     * parsing lastBatteryJson.
     */
    @Throws(JSONException::class)
    fun startDFUWithBatteryCheck(version: String, model: String? = null, downloadUrl: String = "") {
        val resolvedModelName = model?.takeIf { it.isNotBlank() } ?: deviceIdentifier.modelCode
        Log.d(TAG, "startDFUWithBatteryCheck: $version model=${resolvedModelName.orEmpty()} url=$downloadUrl")
        // バッテリーチェック
        val batteryStatus = batteryMonitor.lastBatteryJson

        if (batteryStatus != null) {
            val json = JSONObject(batteryStatus)
            val left = json.optInt("left", -1)
            val right = json.optInt("right", -1)

            // 左または右が1-20%の場合はDFU中止
            if (left in 1..20 || right in 1..20) {
                evaluateJavascript("window.onkyo.showError('BATTERY_LOW', 'バッテリー残量が不足しています。充電してから再度お試しください。')")
                return
            }
        }

        // バッテリーOKの場合はDFU開始
        activeDfuSession = true
        // The target is recorded both in memory and in the store before downloading, so either
        // completion path can recognise it.
        if (!resolvedModelName.isNullOrBlank() && version.isNotBlank()) {
            pendingDfuModelCode = resolvedModelName
            pendingDfuDefinitionVersion = version
            // 更新前にpending情報を残す。
            firmwareVersionStore.setPendingDefinitionVersion(resolvedModelName, version)
        }
        downloadFirmware(version, resolvedModelName, downloadUrl)
    }

    /**
     * Example: /fw/a.bin?t=1#p gives a.bin. With no slash the result is empty.
     */
    private fun filenameFromDownloadUrl(downloadUrl: String): String {
        return downloadUrl.substringBefore("?").substringBefore("#").substringAfterLast("/", "")
    }

    /**
     * Missing values come from the active DFU fields, then from deviceIdentifier. The event is
     * skipped when no model is known or the vendor differs from the expected one. Keys in extra
     * are added last and override base keys with the same name. The post is fire-and-forget; the
     * result is only logged.
     */
    private fun postFirmwareEvent(
        event: String,
        modelCode: String? = null,
        firmwareVersion: String? = null,
        firmwareFile: String? = null,
        vendorName: String? = null,
        result: String = "success",
        errorCode: String = "",
        errorMessage: String = "",
        extra: Map<String, Any?> = emptyMap(),
    ) {
        val resolvedModel = modelCode ?: activeFirmwareEventModel ?: deviceIdentifier.modelCode.orEmpty()
        if (resolvedModel.isBlank()) return
        val resolvedVendor = vendorName ?: deviceIdentifier.vendorName.orEmpty()
        // DFU/ログ送信は CAMPAGNE だけ許可する。
        // ベンダー名が取れない場合も送信可能にする。
        if (resolvedVendor.isNotBlank() && resolvedVendor != "CAMPAGNE") return
        val resolvedVersion = firmwareVersion ?: activeFirmwareEventVersion ?: deviceIdentifier.applicationVersion.orEmpty()
        val resolvedFile = firmwareFile ?: activeFirmwareEventFile.orEmpty()

        val body = mutableMapOf<String, Any?>(
            "event" to event,
            "modelCode" to resolvedModel,
            "firmwareVersion" to resolvedVersion,
            "firmwareFile" to resolvedFile,
            "vendorName" to resolvedVendor,
            "appVersion" to "1.0.0",
            "os" to "Android ${Build.VERSION.RELEASE}",
            "result" to result,
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
        )
        body.putAll(extra)

        APIClient.getFirmwareService().postFirmwareEvent(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Log.d(TAG, "Firmware event posted: $event ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.w(TAG, "Firmware event post failed: $event", t)
            }
        })
    }

    /**
     * Created once and kept in the analytics preferences. apply writes asynchronously, but later
     * reads in this process see the new value.
     */
    private fun anonymousInstallId(): String {
        val prefs = getSharedPreferences("analytics", MODE_PRIVATE)
        val existing = prefs.getString("install_id", null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("install_id", created).apply()
        return created
    }

    fun setVoiceMode(mode: Int) {
        OnkyoApplication.onkyoVendor.setVoiceMode(mode)
    }

    fun playVoicePrompt(groupId: Int, promptId: Int) {
        // TWS端末へ音声プロンプト再生を要求する。
        OnkyoApplication.onkyoVendor.playVoicePrompt(groupId, promptId)
    }

    // この端末側の音量変更は AudioManager.STREAM_MUSIC に適用されるため、
    // 0〜100の値を実際のストリーム絶対値へ変換して設定する。

    fun publishMediaVolume() {
        publishAudioControl()
    }

    /**
     * Converts a percentage to a stream index, rounding down. Example: max 15, 50% gives 7 and
     * 100% gives 15. Flags 0 means no system volume UI. The page gets the value read back from
     * AudioManager.
     */
    fun setMediaVolume(volume: Int) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val target = ((volume.coerceIn(0, 100) * maxVolume) / 100.0)
            .toInt()
            .coerceIn(0, maxVolume)
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            target,
            0,
        )
        publishAudioControl()
    }

    fun fetchAncState() {
        // Returns without notice when no device is connected or DFU is busy. The same guard
        // applies to the three fetches below.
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

    /**
     * On maps to mode 1 and off to mode 0.
     */
    fun setAncEnabled(enabled: Boolean) {
        setNoiseControlMode(if (enabled) 0x01 else 0x00)
    }

    /**
     * When no device is usable, pending markers are cleared and the state is republished, so the
     * page reverts its control. The 900 ms timer below normally clears the pending value, so the
     * 4,500 ms guard only blocks commands sent before a report or that timer settles the request.
     */
    fun setNoiseControlMode(mode: Int) {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) {
            Log.w(TAG, "Ignoring setNoiseControlMode while unavailable: mode=${mode} activeDfuSession=$activeDfuSession isDFUInProgress=${firmwareManager.isDFUInProgress} address=${bleManager.connectedAddress}")
            clearPendingAudioControls()
            publishAudioControl()
            return
        }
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
     * Sends the clamped mode with no pending tracking, guards or republish.
     */
    fun testRawNoiseControlMode(mode: Int) {
        val safeMode = mode.coerceIn(0, 2)
        Log.d(TAG, "testRawNoiseControlMode: $safeMode")
        OnkyoApplication.onkyoVendor.setNoiseControlMode(safeMode)
    }

    /**
     * Each payload entry becomes one byte clamped to 0..255, and a missing or non-numeric entry
     * becomes 0. Example: [300, -1, "x"] is sent as FF 00 00. A null payload sends no bytes.
     */
    fun testRawGaiaCommand(command: Int, payload: JSONArray?) {
        val bytes = ByteArray(payload?.length() ?: 0)
        for (index in bytes.indices) {
            val value = payload?.optInt(index, 0) ?: 0
            bytes[index] = value.coerceIn(0, 255).toByte()
        }
        Log.d(TAG, String.format("testRawGaiaCommand: command=0x%04X payload=%s", command, bytes.joinToString(" ") { "%02X".format(it) }))
        OnkyoApplication.onkyoVendor.sendRawCommandDescription(command, bytes)
    }

    /**
     * Goes through the GAIA library's standard audio curation request rather than the vendor
     * plugin. The result is neither tracked nor published.
     */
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

    /**
     * Uses the library's older ANC request, again without tracking or publishing.
     */
    fun testLegacyAnc(enabled: Boolean) {
        Log.d(TAG, "testLegacyAnc: $enabled")
        val state = if (enabled) ANCState.ENABLE else ANCState.DISABLE
        GaiaClientService.getRequestManager().execute(
            null,
            SetANCRequest(null, ANCInfo.ANC_STATE, state)
        )
    }

    /**
     * Example: a raw 5 is shown as 2. A shown mode equal to the pending one clears the pending
     * value.
     */
    private fun updateDisplayedNoiseControlMode() {
        val rawMode = lastRawNoiseControlMode ?: return
        lastNoiseControlMode = rawMode.coerceIn(0, 2)
        if (lastNoiseControlMode == pendingNoiseControlMode) {
            pendingNoiseControlMode = null
            pendingNoiseControlModeSince = 0L
        }
    }

    /**
     * Reads the state back after 600 ms. At 4,500 ms a request still pending gives up with TIMEOUT
     * and triggers a refresh. The age check tells this request apart from a newer one: a later
     * request resets pendingGameModeSince, so its age here is below 4,400 ms and this timeout does
     * nothing.
     */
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
            if (pendingGameModeEnabled == enabled && System.currentTimeMillis() - pendingGameModeSince >= AUDIO_EXPECTED_STATE_TIMEOUT_MS - 100L) {
                pendingGameModeEnabled = null
                pendingGameModeSince = 0L
                publishAudioControl(gameModeError = "TIMEOUT")
                scheduleAudioStateRefresh(800L)
            }
        }, AUDIO_EXPECTED_STATE_TIMEOUT_MS)
    }

    /**
     * On maps to level 0 and off to level 4. The enabled marker set here is overwritten or cleared
     * inside setVoiceGuidanceVolume.
     */
    fun setVoiceGuidanceEnabled(enabled: Boolean) {
        pendingVoiceGuidanceEnabled = enabled
        setVoiceGuidanceVolume(if (enabled) 0 else 4)
    }

    /**
     * Any pending level blocks new commands, whatever its age, until a volume report, an error or
     * the 4,500 ms timeout clears it. The state is read back at 600, 1,600 and 3,000 ms.
     */
    fun setVoiceGuidanceVolume(level: Int) {
        if (isDfuBusy() || bleManager.connectedAddress.isNullOrBlank()) {
            Log.w(TAG, "Ignoring setVoiceGuidanceVolume while unavailable: level=${level} activeDfuSession=$activeDfuSession isDFUInProgress=${firmwareManager.isDFUInProgress} address=${bleManager.connectedAddress}")
            clearPendingAudioControls()
            publishAudioControl()
            return
        }
        val safeLevel = level.coerceIn(0, 4)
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

    /**
     * Sends a full snapshot each time, with unknown values as JSON null and an error field empty
     * when that setting has no error. Storing lastPublishedVolume keeps the 500 ms poll from
     * republishing the same volume. The script checks that the page function exists before calling
     * it.
     */
    private fun publishAudioControl(
        ancSupported: Boolean = true,
        ancError: String = "",
        gameModeError: String = "",
        voiceGuidanceError: String = ""
    ) {
        val volume = getMediaVolumePercent()
        lastPublishedVolume = volume
        val json = JSONObject()
        json.put("volume", volume)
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
            evaluateJavascript("if (window.onkyo && window.onkyo.updateAudioControl) { window.onkyo.updateAudioControl($json); }")
        }
    }

    /**
     * Example: index 7 of 15 gives 46. The maximum is floored at 1 so the division cannot be by
     * zero.
     */
    private fun getMediaVolumePercent(): Int {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamType = AudioManager.STREAM_MUSIC
        val maxVolume = audioManager.getStreamMaxVolume(streamType).coerceAtLeast(1)
        val currentVolume = audioManager.getStreamVolume(streamType)
        return ((currentVolume * 100.0) / maxVolume).toInt().coerceIn(0, 100)
    }
}
