package jp.co.cytarel.onkyo.tws.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayDeque
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import org.json.JSONObject

@AndroidEntryPoint
class MainActivity : AppCompatActivity(), BLEManager.Listener, DeviceIdentifier.Listener,
    BatteryMonitor.Listener, FirmwareManager.Listener {

    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var knownDeviceStore: KnownDeviceStore

    /**
     * Separate handlers on the same looper let removeCallbacksAndMessages(null) on one cancel its
     * tasks without touching the others.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private var dfuReconnectHandler = Handler(Looper.getMainLooper())

    private var autoReconnectSuppressed = false
    private var dfuReconnectAddress: String? = null
    private var dfuReconnectAttempts = 0
    private var firmwareCheckDone = false
    private var unsupportedDeviceHandled = false

    private val pendingVerificationAddresses = ArrayDeque<String>()
    private val attemptedVerificationAddresses = mutableSetOf<String>()
    private val rejectedVerificationAddresses = mutableSetOf<String>()
    private var backgroundVerificationAddress: String? = null
    private var autoSelectedConnectionAddress: String? = null
    private var userSelectedConnectionAddress: String? = null
    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null
    private val unverifiedTestDeviceAddresses = mutableSetOf<String>()
    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()
    private var disconnectedSearchTimeoutRunnable: Runnable? = null

    // ── BLEManager.Listener ───────────────────────────────────────────────────

    override fun onConnectionStateChanged(state: String, deviceName: String) {
        Log.d("MainActivity", "onConnectionStateChanged: state=$state deviceName=$deviceName isDFUInProgress=${firmwareManager.isDFUInProgress}")
        // Ignore transient connection states during DFU
        if (isDfuBusy()) {
            // During DFU the link drops and comes back, so these states are handled here and never
            // reach the normal handling below.
            when (state) {
                "CONNECTED" -> {
                    // SDK has reconnected
                    Log.d("MainActivity", "DFU reconnected successfully")
                    bleManager.acceptNextExternalConnection = false
                    dfuReconnectHandler.removeCallbacksAndMessages(null)
                    dfuReconnectAddress = null
                    dfuReconnectAttempts = 0
                    // The firmware check is marked done so the reconnect that follows a firmware
                    // update does not trigger another check.
                    firmwareCheckDone = true
                    deviceIdentifier.fetchDeviceInfo()
                    batteryMonitor.fetchBatteryLevels()
                    // After 3.5 s the lock is re-evaluated; if DFU has already ended by then, the
                    // lock was released elsewhere and nothing is done.
                    mainHandler.postDelayed({
                        if (!isDfuBusy()) return@postDelayed
                        if (bleManager.getConnectedAddress() == null) {
                            evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
                        } else if (hasVerifiedDfuIdentity()) {
                            // Release the UI lock only once the reconnected device's identity is verified.
                            releaseDfuControlLock("reconnected settle delay", 1200L)
                        } else {
                            Log.d("MainActivity", "DFU reconnected but identity is not ready yet; waiting for device info")
                            deviceIdentifier.fetchDeviceInfo()
                            batteryMonitor.fetchBatteryLevels()
                        }
                    }, 3500)
                    return
                }
                "DISCONNECTED", "ERROR", "CONNECTION_FAILED" -> {
                    Log.d("MainActivity", "DFU in progress, ignoring transient state: $state")
                    // Only a real disconnect clears cached identity and battery; ERROR and
                    // CONNECTION_FAILED keep them for the SDK's own retry.
                    if (state == "DISCONNECTED") {
                        deviceIdentifier.reset()
                        batteryMonitor.reset()
                    }
                    return
                }
                "RECONNECTION_TIME_OUT" -> {
                    // SDK gave up reconnecting - retry manually
                    Log.d("MainActivity", "DFU SDK reconnect timed out, retrying manually")
                    // Falls back to the reported device when no manual retry address has been
                    // recorded yet.
                    val addr = dfuReconnectAddress ?: deviceName
                    scheduleDFUReconnect(addr)
                    return
                }
                // Other states fall through to the normal handling
            }
        }
        when (state) {
            "CONNECTED" -> {
                autoReconnectSuppressed = false
                stopReconnectSearch()
                firmwareCheckDone = false
                unsupportedDeviceHandled = false
                Log.d("MainActivity", "GAIA connected, waiting for MODEL/VENDOR verification: $deviceName")
                deviceIdentifier.fetchDeviceInfo()
                scheduleSimpleIdentityTimeout(deviceName)
            }
            "DISCONNECTED" -> {
                // Guard: ignore if a connection attempt for this address is already in progress
                if (bleManager.currentConnectingAddress() == deviceName ||
                    userSelectedConnectionAddress == deviceName
                ) {
                    Log.d("MainActivity", "Ignoring transient DISCONNECTED while connecting selected candidate: $deviceName")
                    return
                }
                // Decided before any state is cleared: a search starts only when nothing is
                // connected or the lost device was the candidate under verification.
                val shouldStartReconnectSearch =
                    bleManager.getConnectedAddress() == null || deviceName == backgroundVerificationAddress
                clearSimpleIdentityTimeout()
                if (deviceName == backgroundVerificationAddress) {
                    if (bleManager.currentConnectingAddress() == deviceName) {
                        Log.d("MainActivity", "Ignoring transient DISCONNECTED while connecting candidate: $deviceName")
                        return
                    }
                    // A candidate under verification that disconnects is rejected without a
                    // disconnect call, since the link is already gone.
                    rejectCurrentCandidate(deviceName, disconnect = false)
                    return
                }
                if (!shouldStartReconnectSearch || isDfuBusy()) {
                    return
                }
                clearPendingAudioControls()
                deviceIdentifier.reset()
                batteryMonitor.reset()
                gaiaModelCodeByAddress.remove(deviceName)
                evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '$deviceName')")
                // After a short cool-down, restart the scan.
                mainHandler.postDelayed({
                    // Rejections are cleared so devices rejected earlier can be tried again on the
                    // fresh scan.
                    rejectedVerificationAddresses.clear()
                    startScan(forceRestart = true)
                }, 600)
            }
            "FAILED", "ERROR", "RECONNECTION_TIME_OUT", "CONNECTION_FAILED" -> {
                // A blank name falls back to the candidate under verification; with neither, only
                // a generic FAILED is reported.
                val failedAddress = deviceName.ifBlank {
                    backgroundVerificationAddress ?: ""
                }
                if (failedAddress.isNotBlank()) {
                    // Only ERROR and CONNECTION_FAILED request a disconnect; FAILED and
                    // RECONNECTION_TIME_OUT do not.
                    rejectCurrentCandidate(failedAddress, disconnect = state == "ERROR" || state == "CONNECTION_FAILED")
                } else {
                    evaluateJavascript("window.onkyo.updateConnectionState('FAILED', '')")
                }
            }
        }
    }

    /**
     * All verification bookkeeping is reset so every known device may be tried again; the search
     * gives up after 30 s.
     */
    private fun startDisconnectedConnectionSearch(deviceName: String) {
        stopReconnectSearch()
        autoReconnectSuppressed = false
        attemptedVerificationAddresses.clear()
        pendingVerificationAddresses.clear()
        rejectedVerificationAddresses.clear()
        evaluateJavascript("window.onkyo.updateConnectionState('SEARCHING', '$deviceName')")
        publishKnownDevices()
        scheduleDisconnectedSearchTimeout(deviceName)
        startScan(forceRestart = true)
    }

    /**
     * This cancels everything posted on reconnectHandler, including the search timeout, so the
     * stored runnable reference is dropped to match.
     */
    private fun stopReconnectSearch() {
        reconnectHandler.removeCallbacksAndMessages(null)
        disconnectedSearchTimeoutRunnable = null
    }

    private fun scheduleDisconnectedSearchTimeout(sourceAddress: String) {
        // Replaces any earlier timeout so that only one is pending at a time.
        disconnectedSearchTimeoutRunnable?.let(reconnectHandler::removeCallbacks)
        val timeout = Runnable {
            disconnectedSearchTimeoutRunnable = null
            // No failure is reported if DFU started or a device connected during the 30 s.
            if (isDfuBusy() || bleManager.getConnectedAddress() != null) {
                return@Runnable
            }

            // The target is the candidate under verification first, then any connection in flight,
            // then the address the search started from.
            val target = backgroundVerificationAddress
                ?: bleManager.currentConnectingAddress()
                ?: sourceAddress
            Log.w(
                "MainActivity",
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

    private fun scheduleAutoSelectedIdentificationTimeout(address: String) {
        scheduleSimpleIdentityTimeout(address)
    }

    /**
     * A non-blank model code from the saved device list takes precedence over the GAIA-reported
     * one; a blank address yields null.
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
     * Returns false and publishes nothing when no model code can be found in rawInfo, the saved
     * devices or the GAIA map.
     */
    private fun publishUnverifiedTestDeviceInfo(address: String, rawInfo: JSONObject = JSONObject()): Boolean {
        val modelCode = rawInfo.optString("modelCode", "").ifBlank {
            candidateModelForAddress(address) ?: ""
        }
        if (modelCode.isBlank()) return false

        // Info is being published now, so the pending identification timeout must not fire
        // afterwards.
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

        Log.w("MainActivity", "Publishing unverified test device info: address=$address modelCode=$modelCode")
        // The address is recorded so later handling can tell this device was shown without
        // MODEL/VENDOR verification.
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

    fun cancelConnectionSearch() {
        Log.d("MainActivity", "Cancelling connection search")
        // Suppression lasts until resumeConnectionSearch is called or a normal CONNECTED arrives.
        autoReconnectSuppressed = true
        stopReconnectSearch()
        bleManager.cancelConnectionAttempt(this)
        evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
    }

    fun resumeConnectionSearch() {
        autoReconnectSuppressed = false
    }

}
