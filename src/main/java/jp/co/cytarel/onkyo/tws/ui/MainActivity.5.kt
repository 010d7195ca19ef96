package jp.co.cytarel.onkyo.tws.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges native BLE, device identification, firmware update and battery callbacks into the web UI
 * through evaluateJavascript calls.
 */
@AndroidEntryPoint
class MainActivity : ComponentActivity(), BLEManager.Listener, DeviceIdentifier.Listener, FirmwareManager.Listener, BatteryMonitor.Listener {

    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var knownDeviceStore: KnownDeviceStore
    private val mainHandler = Handler(Looper.getMainLooper())
    private val unverifiedTestDeviceAddresses = mutableSetOf<String>()
    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()
    private var activeDfuSession = false
    private var lastDiscoveredDevices = JSONArray()

    /**
     * Sends the UI one list: stored known devices first, then discovered devices that are not
     * already known, so a known device wins over its discovered copy.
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
            // A stored entry without an address cannot be matched to discovery or connection
            // state, so it is left out of the list.
            if (address.isBlank()) {
                Log.d(
                    "MainActivity",
                    "Skipping stale known device without address: modelCode=$modelCode key=${item.optString("deviceKey", "")}"
                )
                continue
            }
            // The live Bluetooth name replaces the stored one only when discovery reported a
            // non-blank name; otherwise the stored name is kept.
            val bluetoothName = discoveredNameByAddress()[address].orEmpty()
            if (bluetoothName.isNotBlank()) {
                item.put("name", bluetoothName)
                item.put("bluetoothName", bluetoothName)
            }
            item.put("verified", true)
            item.put("verificationStatus", "verified")
            // Available means seen in the last discovery with discoveryType CONNECTED, compared
            // case-insensitively; being merely discovered is not enough.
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
            // A model code from GAIA outranks the test-device mark; with neither, the device is
            // only a candidate.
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
            "MainActivity",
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
     * Includes only entries whose discoveryType is CONNECTED, ignoring case, and skips blank
     * addresses.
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
     * A later entry with the same address overwrites an earlier one; blank names are never stored.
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

    private var dfuReconnectAddress: String? = null
    private var dfuReconnectAttempts = 0
    private var dfuReconnectHandler = Handler(Looper.getMainLooper())
    private val MAX_DFU_RECONNECT_ATTEMPTS: Int
    private var dfuReconnectWatchdogRunnable: Runnable? = null

    private fun clearDfuReconnectWatchdog() {
        dfuReconnectWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        dfuReconnectWatchdogRunnable = null
    }

    /**
     * Only one watchdog is pending at a time, because any earlier one is cancelled first. After 75
     * s it fails the update, unless DFU is no longer busy by then.
     */
    private fun scheduleDfuReconnectWatchdog(address: String?) {
        clearDfuReconnectWatchdog()
        val target = address.orEmpty()
        val watchdog = Runnable {
            dfuReconnectWatchdogRunnable = null
            if (!isDfuBusy()) return@Runnable
            Log.e("MainActivity", "DFU reconnect watchdog timed out: target=$target")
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

    private fun hasVerifiedDfuIdentity(): Boolean {
        val currentModel = deviceIdentifier.modelCode.orEmpty()
        val currentVendor = deviceIdentifier.vendorName.orEmpty()
        val currentVersion = deviceIdentifier.applicationVersion.orEmpty()
        // The vendor must equal "CAMPAGNE" exactly, case included, and the model and version must
        // both be non-blank.
        return currentModel.isNotBlank() && currentVendor == "CAMPAGNE" && currentVersion.isNotBlank()
    }

    /**
     * Each attempt waits 2 s, scans with paired devices included, then connects 3 s later, about 5
     * s per attempt.
     */
    private fun scheduleDFUReconnect(address: String) {
        // Once the limit is reached, this does the same teardown as the watchdog and also cancels
        // the watchdog, so FAILED is not reported twice.
        if (dfuReconnectAttempts >= MAX_DFU_RECONNECT_ATTEMPTS) {
            Log.e("MainActivity", "DFU reconnect failed after $MAX_DFU_RECONNECT_ATTEMPTS attempts")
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
        // Counted before the delayed work runs, so the limit applies even if a callback later
        // returns early.
        dfuReconnectAttempts++
        Log.d("MainActivity", "DFU reconnect attempt $dfuReconnectAttempts/$MAX_DFU_RECONNECT_ATTEMPTS for $address")
        dfuReconnectHandler.postDelayed({
            // Checked again at each delayed step, because DFU may have ended or the reconnect
            // target may have been cleared in the meantime.
            if (!firmwareManager.isDFUInProgress || dfuReconnectAddress == null) return@postDelayed
            startScan(allowDuringDfu = true, includePaired = true)
            Handler(Looper.getMainLooper()).postDelayed({
                if (firmwareManager.isDFUInProgress && dfuReconnectAddress != null) {
                    bleManager.connectDevice(this, address)
                }
            }, 3000)
        }, 2000)
    }

}
