package jp.co.cytarel.onkyo.tws.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayDeque
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import org.json.JSONArray
import org.json.JSONObject

// Firmware update checks, publishing firmware state to the web page, and processing incoming device information.
// Other members of MainActivity are declared elsewhere.
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(),
    BLEManager.Listener,
    DeviceIdentifier.Listener,
    BatteryMonitor.Listener,
    FirmwareManager.Listener {

    companion object {
        private const val TAG = "MainActivity"
        private const val POST_DFU_SUPPRESSION_MS = 6_500L
    }

    private var activeDfuSession = false
    private var autoSelectedConnectionAddress: String? = null
    private var autoSelectedIdentificationTimeoutRunnable: Runnable? = null
    private var backgroundVerificationAddress: String? = null
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var firmwareVersionStore: FirmwareVersionStore
    internal val pendingVerificationAddresses = ArrayDeque<String>()
    private val rejectedVerificationAddresses = mutableSetOf<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var allowUnverifiedConnectionAddress: String? = null
    private var dfuReconnectAddress: String? = null
    private val unverifiedTestDeviceAddresses = mutableSetOf<String>()
    private val gaiaModelCodeByAddress = mutableMapOf<String, String>()

    private var firmwareCheckDone = false

    private fun checkForFirmwareUpdate() {
        // The flag is set before the asynchronous lookup, so this check runs at most once per
        // activity instance, even if the response is null or has no version.
        if (firmwareCheckDone) return
        firmwareCheckDone = true
        // Falls back to firmwareManager.modelName, which onDeviceInfoUpdated sets before calling
        // this.
        val modelCode = deviceIdentifier.modelCode ?: firmwareManager.modelName ?: ""
        val currentRawVersion = deviceIdentifier.applicationVersion ?: ""
        val lookupModelCode = modelCode
        val storedManifestVersion = firmwareVersionStore.getDefinitionVersion(lookupModelCode)?.trim().orEmpty()
        val currentManifestVersion = if (storedManifestVersion.isNotBlank()) storedManifestVersion else currentRawVersion
        Log.d("FirmwareCheck", "checkLatestVersion called, model=$modelCode currentManifestVersion=$currentManifestVersion raw=$currentRawVersion")
        firmwareManager.checkLatestVersion { latest ->
            Log.d("FirmwareCheck", "checkLatestVersion response: $latest")
            val latestVersion = latest?.version.orEmpty()
            if (latest != null && latestVersion.isNotBlank()) {
                // Uses deviceVersions, and falls back to rawVersions only when deviceVersions is
                // empty or its read throws.
                val aliases = (runCatching { latest.deviceVersions }.getOrNull().orEmpty())
                    .ifEmpty { runCatching { latest.rawVersions }.getOrNull().orEmpty() }
                var effectiveManifestVersion = currentManifestVersion
                // Only when no definition version is stored yet: if the device's raw version
                // matches an alias after trimming and ignoring case, it is treated as the latest
                // version and saved. For example, raw "a1 " with aliases ["A1"] and latest "2.0"
                // stores "2.0", and no update is announced.
                if (storedManifestVersion.isBlank() && currentRawVersion.isNotBlank() && aliases.any { it.trim().equals(currentRawVersion.trim(), ignoreCase = true) }) {
                    effectiveManifestVersion = latestVersion
                    firmwareVersionStore.setDefinitionVersion(lookupModelCode, latestVersion)
                    Log.d("FirmwareCheck", "Normalized raw firmware version '$currentRawVersion' to manifest version '$latestVersion'")
                }
                // Any case-insensitive mismatch counts as outdated, including a stored version
                // newer than the latest one.
                val isLatestManifest = effectiveManifestVersion.equals(latestVersion, ignoreCase = true)
                publishFirmwareState(lookupModelCode, currentRawVersion, effectiveManifestVersion)
                Log.d("FirmwareCheck", "latest.version='$latestVersion' currentManifestVersion='$effectiveManifestVersion' raw='$currentRawVersion' isLatestManifest=$isLatestManifest")
                if (!isLatestManifest) {
                    postFirmwareEvent("firmware_update_notified", lookupModelCode, latestVersion, latest.filename)
                    val updateObj = JSONObject().apply {
                        put("version", latest.version)
                        put("model", latest.model.ifBlank { modelCode })
                        put("filename", latest.filename)
                        put("downloadUrl", latest.downloadUrl)
                        put("changelog", JSONArray(latest.changelog.map { JSONObject().apply { put("title", it.title); put("description", it.description) } }))
                    }
                    val updateJson = updateObj.toString()
                    // The update notice is posted one second after the firmware state is
                    // published, so the page receives the state first.
                    Handler(Looper.getMainLooper()).postDelayed({
                        evaluateJavascript(
                            "window.onkyo.notifyUpdateAvailable($updateJson)"
                        )
                    }, 1000)
                }
            } else {
                // With no usable definition, the state is still published, using the version
                // without alias normalization.
                publishFirmwareState(lookupModelCode, currentRawVersion, currentManifestVersion)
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

    override fun onDeviceInfoUpdated(infoJson: String) {
        val info = JSONObject(infoJson)
        val modelCode = info.optString("modelCode", "")
        val variantName = info.optString("variantName", "")
        val vendorName = info.optString("vendorName", "")
        val appVersion = info.optString("firmwareVersion", "")

        // The first non-null address wins, in this order: current, DFU reconnect, last, then the
        // first discovered connected address.
        val infoAddress = bleManager.connectedAddress
            ?: dfuReconnectAddress
            ?: bleManager.lastConnectedAddress
            ?: discoveredConnectedAddressSet().firstOrNull()
            ?: ""

        // Restores the address only when none is set, and also overwrites lastConnectedAddress.
        if (infoAddress.isNotBlank() && bleManager.connectedAddress.isNullOrBlank()) {
            Log.d(TAG, "Restoring connected address from device info flow: $infoAddress")
            bleManager.connectedAddress = infoAddress
            bleManager.lastConnectedAddress = infoAddress
        }

        val address = infoAddress
        val bluetoothName = discoveredNameByAddress()[address].orEmpty()
        if (bluetoothName.isNotBlank()) {
            info.put("name", bluetoothName)
            info.put("bluetoothName", bluetoothName)
        }
        val enriched = info.toString()
        Log.d(TAG, "onDeviceInfoUpdated: variantName='$variantName' modelCode='$modelCode' vendorName='$vendorName' firmwareVersion='$appVersion'")
        val hasVendorName = vendorName.isNotBlank()

        // The model code is cached per address before the vendor check, so the known-devices list
        // shows it while identification is pending.
        if (modelCode.isNotBlank()) {
            gaiaModelCodeByAddress[address] = modelCode
            publishKnownDevices()
        }

        // An empty vendor name is not rejected here. It waits below for a later update.
        if (vendorName.isNotEmpty() && vendorName != "CAMPAGNE") {
            Log.w(TAG, "Rejected device vendorName='$vendorName' address=$address")
            rejectCurrentCandidate(address, disconnect = true)
            return
        }

        // Partial updates return here, and a later callback with both fields continues.
        if (modelCode.isBlank() || !hasVendorName) {
            Log.d(TAG, "Waiting for required identity: address=$address modelCode='$modelCode' vendorName='$vendorName' firmwareVersion='$appVersion'")
            return
        }

        // A verified device clears all pending and rejected verification state and timeouts, not
        // only the state for this address.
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
            gaiaModelCodeByAddress.remove(address)

            postFirmwareEventOnceConnected(info, modelCode, vendorName)
            postModelAccessEventOncePerModel(info, modelCode, vendorName)
            firmwareManager.modelName = modelCode

            val displayModelCodeForConfig = displayModelCodeForConnectedDevice(modelCode)
            fetchDeviceConfig(displayModelCodeForConfig) {
                registerKnownDevice(info, modelCode, vendorName, finishVerification = false, markAsLast = true)
                evaluateJavascript("window.onkyo.updateConnectionState('CONNECTED', '$address')")
                evaluateJavascript("window.onkyo.updateDeviceInfo($enriched)")
                batteryMonitor.fetchBatteryLevels()
                publishAudioControl()
                // Battery levels are read again after 1200 ms, after the immediate fetch.
                mainHandler.postDelayed({ batteryMonitor.fetchBatteryLevels() }, 1200)
                // During a DFU session the audio refresh waits 6.5 s instead of 1.8 s.
                scheduleAudioStateRefresh(if (activeDfuSession) POST_DFU_SUPPRESSION_MS else 1800L)
            }
        }

        if (vendorName == "CAMPAGNE" && modelCode.isNotEmpty()) {
            // The firmware state and the update check run only when the device reports a firmware
            // version.
            if (appVersion.isNotEmpty()) {
                val displayModelCodeForPublish = displayModelCodeForConnectedDevice(modelCode)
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

}
