package jp.co.cytarel.onkyo.tws.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import jp.co.cytarel.onkyo.tws.model.DeviceConfigResponse
import jp.co.cytarel.onkyo.tws.model.FirmwareVersion
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceConfigStore
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.network.APIClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@AndroidEntryPoint
class MainActivity : AppCompatActivity(),
    BLEManager.Listener, DeviceIdentifier.Listener,
    BatteryMonitor.Listener,
    FirmwareManager.Listener {

    private lateinit var bleManager: BLEManager
    lateinit var deviceConfigStore: DeviceConfigStore
    private lateinit var knownDeviceStore: KnownDeviceStore
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var firmwareVersionStore: FirmwareVersionStore
    private val sentConnectedEventKeys = mutableSetOf<String>()
    private var activeDfuSession = false
    private var lastPostedModelAccessCode: String? = null
    private var userSelectedConnectionAddress: String? = null
    private var pendingDfuModelCode: String? = null
    private var pendingDfuDefinitionVersion: String? = null
    private var activeFirmwareEventModel: String? = null
    private var activeFirmwareEventVersion: String? = null
    private var activeFirmwareEventFile: String? = null

    /**
     * While a DFU is pending, the pending model code wins over what the device reports, as long as
     * both are in the same family.
     */
    private fun displayModelCodeForConnectedDevice(modelCode: String): String {
        val pendingModel = pendingDfuModelCode?.trim().orEmpty()
        if (pendingModel.isNotEmpty() && sameBaseModelFamily(pendingModel, modelCode)) {
            return pendingModel
        }
        return modelCode
    }

    /**
     * Keeps the text before any '/' and shortens it to the shortest lead ending in a digit run.
     * For example, "ABC123X/2" gives "ABC123". With no digit, the whole trimmed prefix is kept.
     */
    private fun familyOf(value: String): String =
        value.substringBefore('/').trim().let { prefix ->
            Regex("^(.+?\\d+)").find(prefix)?.groupValues?.getOrNull(1) ?: prefix
        }

    private fun sameBaseModelFamily(left: String, right: String): Boolean {
        val a = familyOf(left)
        val b = familyOf(right)
        // An empty family never matches, so blank model codes are never treated as related.
        return a.isNotEmpty() && a.equals(b, ignoreCase = true)
    }

    private fun rememberCompletedDfuVersion(modelCode: String, rawVersion: String) {
        val pendingModel = pendingDfuModelCode?.trim().orEmpty()
        val pendingVersion = pendingDfuDefinitionVersion?.trim().orEmpty()
        val completedVersion: String
        // The in-memory pending values are used only when they match the connected model exactly
        // or by family.
        if (pendingModel.isNotEmpty() && pendingVersion.isNotEmpty() &&
            (pendingModel.equals(modelCode, ignoreCase = true) || sameBaseModelFamily(pendingModel, modelCode))
        ) {
            firmwareVersionStore.setDefinitionVersion(pendingModel, pendingVersion)
            firmwareVersionStore.clearPendingDefinitionVersion()
            completedVersion = pendingVersion
        } else {
            // Otherwise the version still pending in the store is used. If there is none, nothing
            // is recorded, no event is posted and the DFU state is left untouched.
            val pendingStoredVersion = firmwareVersionStore.consumePendingDefinitionVersion(modelCode)
                ?: return
            completedVersion = pendingStoredVersion
        }
        postFirmwareEvent(
            event = "dfu_completed",
            model = pendingModel.ifEmpty { modelCode },
            version = completedVersion,
            file = activeFirmwareEventFile
        )
        // State is cleared only after the event is posted, because the event reads
        // activeFirmwareEventFile.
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
        // The nickname is read before upsert so it carries over to the refreshed entry.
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
        // The user's pending selection is done once that address has registered.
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
        // Set.add returns false for a key already seen. The event is sent at most once per device
        // key and model for this activity's lifetime.
        if (!sentConnectedEventKeys.add(eventKey)) return
        postFirmwareEvent(
            event = "device_connected",
            model = modelCode,
            version = info.optString("firmwareVersion", ""),
            vendor = vendorName
        )
    }

    private fun postModelAccessEventOncePerModel(info: JSONObject, modelCode: String, vendorName: String) {
        val normalizedModel = modelCode.trim()
        if (normalizedModel.isBlank()) return
        // Only the most recently posted model is compared, case-insensitively. Switching A, B, A
        // posts three times, while A, A posts once.
        if (lastPostedModelAccessCode.equals(normalizedModel, ignoreCase = true)) return
        lastPostedModelAccessCode = normalizedModel
        val currentRawVersion = info.optString("firmwareVersion", "")
        val currentDefinitionVersion = firmwareVersionStore.getDefinitionVersion(normalizedModel).orEmpty()
        postFirmwareEvent(
            event = "model_accessed",
            model = normalizedModel,
            version = currentDefinitionVersion,
            vendor = vendorName,
            extras = mapOf(
                "platform" to "Android",
                "installId" to anonymousInstallId(),
                "rawFirmwareVersion" to currentRawVersion,
                "definitionFirmwareVersion" to currentDefinitionVersion
            )
        )
    }

    // ── App Config fetching ────────────────────────────────────
    private fun fetchDeviceConfig(modelCode: String, onManifestAvailable: (() -> Unit)? = null) {
        // Cached config is published first so the UI has something before the network answers.
        val deviceUsedCache = publishCachedDeviceConfig(modelCode)
        // onManifestAvailable may run twice: once for the cache and again after a successful
        // fetch.
        if (deviceUsedCache && onManifestAvailable != null) {
            onManifestAvailable.invoke()
        }

        // Fetch the latest config in the background and refresh the cache
        APIClient.deviceService.getDeviceConfig(modelCode)
            .enqueue(object : Callback<DeviceConfigResponse> {
                override fun onResponse(
                    call: Call<DeviceConfigResponse>,
                    response: Response<DeviceConfigResponse>
                ) {
                    val config = response.body()
                    if (config != null) {
                        val json = Gson().toJson(config)
                        deviceConfigStore.saveConfig(modelCode, json)
                        publishDeviceConfig(json)
                        onManifestAvailable?.invoke()
                    } else {
                        // A response with no body keeps whatever cached config was already
                        // published.
                        Log.w("MainActivity", "Empty config response for $modelCode")
                    }
                }
                override fun onFailure(call: Call<DeviceConfigResponse>, t: Throwable) {
                    Log.w("MainActivity", "Failed to fetch config for $modelCode", t)
                }
            })
    }

    fun fetchDeviceConfigPreview(modelCode: String) {
        if (modelCode.isBlank()) return
        APIClient.deviceService.getDeviceConfig(modelCode)
            .enqueue(object : Callback<DeviceConfigResponse> {
                override fun onResponse(
                    call: Call<DeviceConfigResponse>,
                    response: Response<DeviceConfigResponse>
                ) {
                    // This only refreshes the cache. Nothing reaches the web page until
                    // publishDeviceConfig is called.
                    response.body()?.let { config ->
                        val json = Gson().toJson(config)
                        deviceConfigStore.saveConfig(modelCode, json)
                    }
                }

                override fun onFailure(call: Call<DeviceConfigResponse>, t: Throwable) {
                    Log.w("MainActivity", "DeviceConfig preview fetch failed for $modelCode", t)
                }
            })
    }

    private fun publishCachedDeviceConfig(modelCode: String): Boolean {
        val cached = deviceConfigStore.getConfig(modelCode)
        if (cached.isNullOrEmpty()) return false
        Log.d("MainActivity", "Using cached device config for $modelCode")
        publishDeviceConfig(cached)
        return true
    }

    fun publishDeviceConfig(json: String) {
        // The json is placed in the script as-is, so it must be a complete JSON value.
        evaluateJavascript("window.onkyo.updateAppConfig($json)")
    }

    // ── BatteryMonitor.Listener ──────────────────────────────────
    override fun onBatteryUpdated(batteryJson: String) {
        evaluateJavascript("window.onkyo.updateBatteryInfo($batteryJson)")
    }

    private fun fetchCaseBatteryLevel() {
        Log.d("MainActivity", "Case battery fetch is disabled until firmware support is confirmed")
    }

    private fun publishCaseBatteryLevel(level: Int) {
        val json = batteryMonitor.lastBatteryJson
            ?.takeIf { it.isNotEmpty() }
            ?.let { JSONObject(it) }
            ?: JSONObject().apply {
                put("left", -1)
                put("right", -1)
            }
        // A level of 255 maps to -1. Any other level is clamped to 0..100, so 120 becomes 100 and
        // -5 becomes 0.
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

        // allModels selects which page function receives the same serialized list.
        if (allModels) {
            evaluateJavascript("window.onkyo.updateAllFirmwareList($json)")
        } else {
            evaluateJavascript("window.onkyo.updateFirmwareList($json)")
        }
    }

    override fun onDownloadProgress(percent: Int) {
        // Progress callbacks are moved onto the UI thread before touching the page.
        runOnUiThread {
            evaluateJavascript("window.onkyo.updateDFUProgress($percent, 'ダウンロード中')")
        }
    }

    override fun onDownloadComplete(file: File) {
        // download_completed is posted from the callback thread before the hop. dfu_started
        // follows on the UI thread.
        postFirmwareEvent(event = "download_completed", file = file.name)
        runOnUiThread {
            Log.d("MainActivity", "Download complete: ${file.name}")
            // This is set before startDFU so that state is already true when the DFU begins.
            activeDfuSession = true
            postFirmwareEvent(event = "dfu_started", file = file.name)
            firmwareManager.startDFU(this@MainActivity, file)
        }
    }

    override fun onDownloadError(message: String) {
        activeDfuSession = false
        firmwareManager.setDFUInProgress(false)
        postFirmwareEvent(event = "download_failed", status = "failure", message = message)
        // The stored pending version is cleared too. Otherwise a later rememberCompletedDfuVersion
        // could fall back to it and report a completion for this failed run.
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

}
