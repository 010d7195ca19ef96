package jp.co.cytarel.onkyo.tws.ui

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint
import java.util.UUID
import jp.co.cytarel.onkyo.tws.OnkyoApplication
import jp.co.cytarel.onkyo.tws.native_.ble.BLEManager
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceIdentifier
import jp.co.cytarel.onkyo.tws.native_.gaia.BatteryMonitor
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.network.APIClient
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Firmware update (DFU) callbacks, firmware download and event reporting, and the media volume helpers
// of MainActivity.
@AndroidEntryPoint
class MainActivity : ComponentActivity(), BLEManager.Listener, DeviceIdentifier.Listener, BatteryMonitor.Listener, FirmwareManager.Listener {
    private lateinit var batteryMonitor: BatteryMonitor
    private lateinit var bleManager: BLEManager
    private lateinit var deviceIdentifier: DeviceIdentifier
    private lateinit var firmwareManager: FirmwareManager
    private lateinit var firmwareVersionStore: FirmwareVersionStore
    private var pendingDfuModelCode: String? = null
    private var pendingDfuDefinitionVersion: String? = null
    private var activeDfuSession = false
    private var activeFirmwareEventModel: String? = null
    private var activeFirmwareEventVersion: String? = null
    private var activeFirmwareEventFile: String? = null
    private var dfuReconnectAddress: String? = null
    private var dfuReconnectAttempts = 0
    private var dfuReconnectHandler = Handler(Looper.getMainLooper())

    override fun onDFUProgress(percent: Int, state: String) {
        // Late callbacks from an aborted or finished session are dropped, so they can neither move
        // the progress bar nor arm a reconnect.
        if (!activeDfuSession) {
            Log.d("MainActivity", "Ignoring DFU progress outside active session: $percent $state")
            return
        }

        // DFU開始時に再起動中の状態になったら、現在接続中のデバイスを再接続先として保存
        if (state == "再起動中") {
            // Falls back to the last connected address when the link is already down at reboot
            // time; the address may still be null.
            dfuReconnectAddress = bleManager.connectedAddress ?: bleManager.getLastConnectedAddress()
            dfuReconnectAttempts = 0
            firmwareManager.setDFUInProgress(true)
            // DFU中の再起動で接続が切れるため、意図的な再接続として外部接続も受け付ける。
            bleManager.setAcceptNextExternalConnection(true)
            scheduleDfuReconnectWatchdog(dfuReconnectAddress)
            Log.d("MainActivity", "DFU reboot started, will reconnect to: $dfuReconnectAddress")
        }

        runOnUiThread {
            // The state text is put inside single quotes in the script, so a state containing a
            // quote would break the call.
            evaluateJavascript("window.onkyo.updateDFUProgress($percent, '$state')")
        }
    }

    override fun onDFUComplete() {
        if (!activeDfuSession) {
            Log.d("MainActivity", "Ignoring DFU complete outside active session")
            return
        }

        // DFU成功後は接続が切れて再接続を待ちます

        val modelCode = pendingDfuModelCode?.trim().orEmpty()
        val definitionVersion = pendingDfuDefinitionVersion?.trim().orEmpty()
        if (modelCode.isNotEmpty() && definitionVersion.isNotEmpty()) {
            // The new definition version is stored before the reconnect, so it survives if the app
            // never sees the device come back.
            firmwareVersionStore.setDefinitionVersion(modelCode, definitionVersion)
            firmwareVersionStore.clearPendingDefinitionVersion()
            Log.d(
                "FirmwareCheck",
                "Remembered DFU completion before reconnect: model=$modelCode definition=$definitionVersion",
            )
        }

        Log.d("MainActivity", "onDFUComplete called, waiting for reconnection")
        // The flag stays true after completion because the device reboots and the reconnect is
        // still pending; in this class, only the error path sets it to false.
        firmwareManager.setDFUInProgress(true)
    }

    override fun onDFUError(message: String) {
        if (!activeDfuSession) {
            Log.d("MainActivity", "Ignoring DFU error outside active session: $message")
            return
        }

        Log.e("MainActivity", "DFU error: $message")
        clearDfuReconnectWatchdog()
        dfuReconnectHandler.removeCallbacksAndMessages(null)
        activeDfuSession = false
        firmwareManager.setDFUInProgress(false)
        // This runs before the UI-thread block clears the activeFirmwareEvent fields, so the
        // failure event still falls back to the model, version and file of the running update.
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

    fun fetchFirmwareList() {
        val modelCode = deviceIdentifier.modelCode
        if (!modelCode.isNullOrEmpty()) {
            // When no model code is known, the previously set model name is left in place.
            firmwareManager.setModelName(modelCode)
        }
        firmwareManager.fetchFirmwareList()
    }

    fun fetchAllFirmwareList() {
        firmwareManager.fetchAllFirmwareList()
    }

    fun downloadFirmware(version: String, model: String? = null, downloadUrl: String = "") {
        val resolvedModelName = model?.takeIf { it.isNotBlank() } ?: deviceIdentifier.modelCode
        if (!resolvedModelName.isNullOrBlank()) {
            firmwareManager.setModelName(resolvedModelName)
        }
        val fromRawVersion = deviceIdentifier.applicationVersion.orEmpty()
        // fromFirmwareVersion is the stored definition version, while fromRawFirmwareVersion is
        // what the device reports. Either may be empty.
        val fromVersion = resolvedModelName?.let { firmwareVersionStore.getDefinitionVersion(it).orEmpty() }.orEmpty()
        // These become the defaults for every later firmware event until an error clears them.
        activeFirmwareEventModel = resolvedModelName
        activeFirmwareEventVersion = version
        activeFirmwareEventFile = filenameFromDownloadUrl(downloadUrl)
        Log.d("MainActivity", "downloadFirmware: $version model=${resolvedModelName.orEmpty()} url=$downloadUrl")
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

    @Throws(JSONException::class)
    fun startDFUWithBatteryCheck(version: String, model: String? = null, downloadUrl: String = "") {
        val resolvedModelName = model?.takeIf { it.isNotBlank() } ?: deviceIdentifier.modelCode
        Log.d("MainActivity", "startDFUWithBatteryCheck: $version model=${resolvedModelName.orEmpty()} url=$downloadUrl")
        // バッテリーチェック
        val batteryStatus = batteryMonitor.getLastBatteryJson()

        if (batteryStatus != null) {
            // Malformed battery JSON throws JSONException to the caller before any session state
            // is set.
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
        if (!resolvedModelName.isNullOrBlank() && version.isNotBlank()) {
            pendingDfuModelCode = resolvedModelName
            pendingDfuDefinitionVersion = version
            // 更新前にpending情報を残す。
            firmwareVersionStore.setPendingDefinitionVersion(resolvedModelName, version)
        }
        downloadFirmware(version, resolvedModelName, downloadUrl)
    }

    private fun filenameFromDownloadUrl(downloadUrl: String): String {
        // "/fw/a.bin?t=1#s" gives "a.bin", and a URL with no "/" gives "".
        return downloadUrl.substringBefore("?").substringBefore("#").substringAfterLast("/", "")
    }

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
        // The model is taken from the argument, then the active update, then the device. Events
        // with no model at all are not sent.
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
        // Keys in extra are added last, so they overwrite any base field with the same name.
        body.putAll(extra)

        // The post is fire-and-forget: failures are only logged and never retried.
        APIClient.firmwareService.postFirmwareEvent(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Log.d("MainActivity", "Firmware event posted: $event ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.w("MainActivity", "Firmware event post failed: $event", t)
            }
        })
    }

    private fun anonymousInstallId(): String {
        val prefs = getSharedPreferences("analytics", MODE_PRIVATE)
        val existing = prefs.getString("install_id", null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        // The ID is generated once and then reused. apply() writes it asynchronously.
        prefs.edit().putString("install_id", created).apply()
        return created
    }

    fun setVoiceMode(mode: Int) {
        OnkyoApplication.getOnkyoVendor().setVoiceMode(mode)
    }

    fun playVoicePrompt(groupId: Int, promptId: Int) {
        // TWS端末へ音声プロンプト再生を要求する。
        OnkyoApplication.getOnkyoVendor().playVoicePrompt(groupId, promptId)
    }

    // この端末側の音量変更は AudioManager.STREAM_MUSIC に適用されるため、
    // 0〜100の値を実際のストリーム絶対値へ変換して設定する。

    fun publishMediaVolume() {
        publishAudioControl()
    }

    fun setMediaVolume(volume: Int) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        // The maximum is clamped to at least 1 so the scale below never multiplies by zero.
        val maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // With a maximum of 15, an input of 50 gives 7.5, which truncates to 7. Inputs outside
        // 0–100 are clamped first.
        val target = ((volume.coerceIn(0, 100) * maxVolume) / 100.0)
            .toInt()
            .coerceIn(0, maxVolume)
        audioManager.setStreamVolume(
            android.media.AudioManager.STREAM_MUSIC,
            target,
            0,
        )
        // Reports the new level back after the stream volume is set.
        publishAudioControl()
    }

}
