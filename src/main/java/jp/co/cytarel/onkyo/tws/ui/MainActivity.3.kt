package jp.co.cytarel.onkyo.tws.ui

import android.content.Context
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Build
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
import org.json.JSONArray
import org.json.JSONObject

@AndroidEntryPoint
class MainActivity :
    AppCompatActivity(),
    BLEManager.Listener,
    DeviceIdentifier.Listener,
    BatteryMonitor.Listener,
    FirmwareManager.Listener {

    companion object {
        private const val TAG = "MainActivity"
    }

    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var knownDeviceStore: KnownDeviceStore
    private lateinit var webViewFragment: WebViewFragment
    private var firmwareCheckDone = false
    // Candidates waiting for identification, starting with the user-selected device if present.
    internal val pendingVerificationAddresses = ArrayDeque<String>()
    // Candidates already evaluated in the current post-discovery round.
    internal val attemptedVerificationAddresses = LinkedHashSet<String>()
    // Addresses skipped when choosing verification candidates.
    private val rejectedVerificationAddresses = LinkedHashSet<String>()
    private val backgroundVerificationDisconnectAddresses = LinkedHashSet<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastDiscoveredDevices = JSONArray()
    private var userSelectedConnectionAddress: String? = null
    private var autoSelectedConnectionAddress: String? = null
    private var allowUnverifiedConnectionAddress: String? = null
    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null
    private var backgroundVerificationAddress: String? = null
    private var autoReconnectSuppressed = false
    private var unsupportedDeviceHandled = false
    private val activeA2dpAddresses = LinkedHashSet<String>()
    private val activeHeadsetAddresses = LinkedHashSet<String>()

    // Clears previous candidate state and starts a new scan.
    fun requestDeviceRescan() {
        Log.d(TAG, "Requesting device rescan")
        autoReconnectSuppressed = false
        attemptedVerificationAddresses.clear()
        pendingVerificationAddresses.clear()
        rejectedVerificationAddresses.clear()
        // A pending background verification is cancelled only when nothing is connected. This
        // leaves an established connection untouched.
        if (backgroundVerificationAddress != null) {
            if (bleManager.connectedAddress == null) {
                backgroundVerificationAddress = null
                bleManager.cancelConnectionAttempt(this@MainActivity)
            }
        }
        publishKnownDevices()
        startScan(scanAgain = true)
    }

    // Connects to the given address; a user selection of a device that is not available is rejected.
    fun selectDevice(address: String, userInitiated: Boolean, allowUnverified: Boolean = false) {
        if (address.isBlank()) return
        // A user selection must be the connected device or a currently connected discovered
        // device. Otherwise all selection state is cleared and the page is told the attempt
        // FAILED.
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
        if (userInitiated) {
            userSelectedConnectionAddress = address
            autoSelectedConnectionAddress = null
        } else {
            autoSelectedConnectionAddress = address
        }
        val effectiveAllowUnverified = allowUnverified
        // Permission to stay unverified applies only to this address. A selection without it
        // clears any earlier one.
        allowUnverifiedConnectionAddress = if (effectiveAllowUnverified) address else null
        Log.d(TAG, "selectDevice address=$address userInitiated=$userInitiated allowUnverified=$allowUnverified effectiveAllowUnverified=$effectiveAllowUnverified")
        continueSelectDevice(address, effectiveAllowUnverified)
    }

    private fun continueSelectDevice(address: String, effectiveAllowUnverified: Boolean) {
        // Switching the selection stops any background verification and drops the queued
        // candidates. The previous device is cancelled and marked for disconnect only when it
        // differs from the new address.
        backgroundVerificationAddress?.also { previousBackground ->
            backgroundVerificationAddress = null
            pendingVerificationAddresses.clear()
            if (previousBackground != address) {
                backgroundVerificationDisconnectAddresses.add(previousBackground)
                bleManager.cancelConnectionAttempt(this@MainActivity, previousBackground)
            }
        }
        // Any pending identification timeout from an earlier automatic selection is cancelled
        // before the new attempt.
        autoSelectedIdentificationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        autoSelectedIdentificationTimeoutRunnable = null
        resumeConnectionSearch()

        // When the device is already connected, the connect call is skipped. Per-connection flags
        // are reset and info, battery, audio state (1.2 s) and case battery (2.2 s) are fetched
        // again.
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
            if (effectiveAllowUnverified) {
                scheduleAutoSelectedIdentificationTimeout(address)
            }
            return
        }

        // The identifier and battery monitor are reset before connectDevice, so results for the
        // new address start from a cleared state.
        bleManager.setContext(this@MainActivity)
        deviceIdentifier.reset()
        batteryMonitor.reset()
        bleManager.connectDevice(this@MainActivity, address)
    }

    private fun publishCachedKnownDeviceInfo(address: String) {
        val known = knownDeviceStore.all()
        for (index in 0 until known.length()) {
            val item = known.getJSONObject(index)
            if (item.optString("address", "") != address) continue
            val modelCode = item.optString("modelCode", "")
            // Without a cached model code nothing is published, and the live identification result
            // is awaited instead.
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
            firmwareManager.setModelName(modelCode)
            evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
            evaluateJavascript("window.onkyo.updateDeviceInfo($info)")
            fetchDeviceConfig(modelCode) { }
            return
        }
    }

    fun evaluateJavascript(script: String) {
        webViewFragment.evaluateJavascript(script)
    }

    override fun onDevicesUpdated(devicesJson: String) {
        val devices = JSONArray(devicesJson)
        // Each update replaces the previous discovery list rather than merging with it.
        lastDiscoveredDevices = devices
        publishKnownDevices()
        beginSimpleConnectionSelection()
    }

    private fun beginSimpleConnectionSelection() {
        if (isDfuBusy()) return
        if (backgroundVerificationAddress != null) return
        if (bleManager.currentConnectingAddress() != null) return
        // Selection is skipped once a device is connected and its model code is known. A
        // connection without a model code is treated as still unidentified.
        if (bleManager.connectedAddress != null && (deviceIdentifier.modelCode ?: "").isNotBlank()) return
        pendingVerificationAddresses.clear()

        val connectedAddresses = discoveredConnectedAddressSet()
        val knownAddresses = knownDeviceAddresses()
        val discoveredAddresses = ArrayList<String>()
        for (index in 0 until lastDiscoveredDevices.length()) {
            val address = lastDiscoveredDevices.getJSONObject(index).optString("address", "").trim()
            if (address.isBlank() || address in rejectedVerificationAddresses) continue
            // A device with a failed connection is skipped unless it is currently connected or is
            // the user's own selection. This keeps retries to devices that are still worth trying.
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
        // Connected candidates are ordered by the last-used address first, then addresses in the
        // known store, then alphabetically. For example, with lastAddress B and known {C}, the
        // list [A, C, B] becomes [B, C, A].
        val connectedCandidates = discoveredAddresses
            .filter { it in connectedAddresses }
            .sortedWith(compareByDescending<String> { address -> address == lastAddress }
                .thenByDescending { address -> address in knownAddresses }
                .thenBy { it })
        // A user selection that is still discovered replaces the connected candidates entirely.
        // Otherwise every connected candidate is queued, in the sorted order.
        val candidates = listOfNotNull(selectedAddress)
            .ifEmpty { connectedCandidates }
            .distinct()
        candidates.forEach { pendingVerificationAddresses.add(it) }
        if (pendingVerificationAddresses.isEmpty()) {
            Log.d(TAG, "No GAIA candidates for current selection")
            evaluateJavascript("window.onkyo.updateConnectionState('DISCONNECTED', '')")
            return
        }
        verifyNextDeviceInBackground()
    }

    /**
     * Gathers up to two route names: the selected live-audio route, and on API 31+ the
     * communication device. A failed lookup is logged and skipped, so the set may be empty.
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

    private fun activeBluetoothAudioAddresses(): Set<String> {
        // A2DP addresses take precedence. Headset addresses are used only when no A2DP address is
        // active. Blank entries are dropped.
        return (activeA2dpAddresses.ifEmpty { activeHeadsetAddresses })
            .mapNotNull { it.trim().takeIf { address -> address.isNotBlank() } }
            .toSet()
    }
}
