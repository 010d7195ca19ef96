/*
 * Fetches firmware lists and firmware binaries from the backend, saves a download to the cache
 * directory, and runs a device firmware update through the GAIA client SDK, reporting all of it to
 * one Listener. A DFU begins in startDFU, which sends an abort and parks the file in
 * pendingDfuFile. Then either the SDK's ABORTED state, after a 1.5 s delay, or a 3 s fallback
 * timer calls executeStartDFU. The upgrade subscriber, registered by startObserving, turns SDK
 * progress into listener calls and answers confirmation prompts. It uses waitingForStartAbort and
 * pendingDfuFile to tell the deliberate pre-start abort apart from a real failure. isDFUCompleted
 * is set on REBOOT and then silences later END events and errors.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.QTILFeaturesSubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener
import com.qualcomm.qti.gaiaclient.core.requests.qtil.AbortUpgradeRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConfirmUpgradeRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.StartUpgradeRequest
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.FlowControlType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions
import com.qualcomm.qti.libraries.upgrade.data.EndType
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert

import java.io.File

import jp.co.cytarel.onkyo.tws.model.FirmwareVersion
import jp.co.cytarel.onkyo.tws.network.APIClient

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The upgrade callbacks below only arrive after startObserving has subscribed them, so it has to
 * run before a DFU is started.
 */
class FirmwareManager {

    companion object {
        private const val TAG = "FirmwareManager"
    }

    /**
     * Passed as the model filter by fetchFirmwareList, checkLatestVersion and the version-based
     * download; a null value is passed through unchanged.
     */
    var modelName: String? = null
    /**
     * Keeps list requests from overlapping; both Retrofit callbacks reset it.
     */
    private var isFetching = false
    /**
     * Set true by startDFU and again on REBOOT; only failDfu sets it back to false.
     */
    var isDFUInProgress = false
    /**
     * Cleared by startDFU and set on REBOOT; once true, END events and errors are ignored, and the
     * COMPLETE state does not report a second time.
     */
    private var isDFUCompleted = false
    /**
     * Mirrors the last RX flow-control notification from the SDK.
     */
    private var hasRxFlowControl = false

    var listener: Listener? = null

    /**
     * Saved by downloadFirmware and startDFU; if it is null, confirmation prompts go unanswered
     * and the delayed start after ABORTED does nothing.
     */
    private var dfuContext: Context? = null

    // ABORT完了後にSTART DFUを自動実行するための保留状態（フォールバック込み）
    // ABORTED → SDK onPlugged → 安定化 → START の順序で開始する
    private var pendingDfuFile: File? = null
    /**
     * Carries only the fallback timer, so removeCallbacks on this handler cancels that timer and
     * nothing else.
     */
    private val dfuHandler = Handler(Looper.getMainLooper())
    private var fallbackRunnable: Runnable? = null
    /**
     * True from startDFU until the ABORTED state, the fallback timer or failDfu clears it; while
     * it is set, abort noise is not treated as failure.
     */
    private var waitingForStartAbort = false

    private val upgradeSubscriber = object : UpgradeSubscriber {
        override fun onProgress(progress: UpgradeProgress) {
            Log.d(TAG, "onProgress: type=${progress.type} state=${progress.state} endType=${progress.endType} uploadProgress=${progress.uploadProgress} confirmation=${progress.confirmation}")
            if (progress.type == UpgradeInfoType.UPLOAD_PROGRESS) {
                // The value is converted to Int, which truncates any fraction, and clamped to
                // 0..100, so an overshoot such as 103 reports 100.
                val percent = progress.uploadProgress.toInt().coerceIn(0, 100)
                listener?.onDFUProgress(percent, "転送中")
            }
            // This second when is independent of the check above; UPLOAD_PROGRESS lands in the
            // final else here.
            when (progress.type) {
                UpgradeInfoType.END -> {
                    // After REBOOT has already reported success, any END event would cause a
                    // duplicate onDFUComplete, so it is dropped.
                    if (isDFUCompleted) {
                        Log.d(TAG, "DFU already completed, ignoring END: ${progress.endType}")
                        return
                    }
                    when (progress.endType) {
                        EndType.COMPLETE, EndType.COMPLETE_WITH_SECURITY_UPDATE_FAILED -> listener?.onDFUComplete()
                        EndType.SILENT_COMMIT -> {
                            // リブートなしでコミット完了。DFUは成功しているのでUIを完了扱いにする
                            listener?.onDFUComplete()
                        }
                        EndType.ABORTED -> {
                            // The abort sent by startDFU ends in this event; it is only ignored
                            // while that start is still pending, and any other ABORTED end counts
                            // as a cancellation.
                            if (waitingForStartAbort || pendingDfuFile != null) {
                                // pre-start abort は失敗として扱わない
                                Log.d(TAG, "Ignoring intentional pre-start ABORTED end")
                                return
                            }
                            failDfu("アップデートがキャンセルされました")
                        }
                        EndType.UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID -> {
                            failDfu("別のアップデートが進行中です")
                        }
                        else -> Log.d(TAG, "Unhandled EndType: ${progress.endType}")
                    }
                }
                UpgradeInfoType.CONFIRMATION -> {
                    // デバイス側がコミット前の確認を要求してきた
                    Log.d(TAG, "Confirmation required: ${progress.confirmation}")
                    // Without a stored context the device's confirmation request is never
                    // answered.
                    dfuContext?.let { ctx ->
                        val confirmOption = when (progress.confirmation) {
                            // TRANSFER_COMPLETE is answered with INTERACTIVE_COMMIT, and every
                            // other confirmation type with CONFIRM.
                            UpgradeConfirmation.TRANSFER_COMPLETE -> ConfirmationOptions.INTERACTIVE_COMMIT
                            else -> ConfirmationOptions.CONFIRM
                        }
                        GaiaClientService.getRequestManager().execute(ctx, ConfirmUpgradeRequest(
                            progress.confirmation,
                            confirmOption,
                            ConfirmRequestListener(progress.confirmation)
                        ))
                    }
                }
                UpgradeInfoType.STATE -> {
                    when (progress.state) {
                        UpgradeState.VALIDATION,
                        UpgradeState.VERIFICATION -> {
                            // The upload has finished by this point, so the bar stays at 100 while
                            // the state text changes.
                            listener?.onDFUProgress(100, "検証中")
                        }
                        UpgradeState.REBOOT -> {
                            // REBOOT到達 = DFU成功確定（再起動後のエラーは無視される）
                            isDFUCompleted = true
                            // This stays true across the reboot; only failDfu resets it.
                            isDFUInProgress = true
                            // Dropping the pending file and the fallback here means a later
                            // ABORTED state or timer cannot restart the transfer.
                            pendingDfuFile = null
                            fallbackRunnable?.let { dfuHandler.removeCallbacks(it) }
                            fallbackRunnable = null
                            listener?.onDFUProgress(100, "再起動中")
                            listener?.onDFUComplete()
                        }
                        UpgradeState.COMPLETE -> {
                            // Reports success only when REBOOT has not already done so.
                            if (!isDFUCompleted) {
                                listener?.onDFUComplete()
                            }
                        }
                        UpgradeState.END -> {
                            // ENDステートはログ出力のみ
                            Log.d(TAG, "Upgrade END state received")
                        }
                        UpgradeState.ABORTED -> {
                            // Acts only for the abort that startDFU sent; with no pending file,
                            // the ABORTED state is ignored.
                            val fwFile = pendingDfuFile ?: return
                            pendingDfuFile = null
                            // Clearing both flags and cancelling the fallback ensures the transfer
                            // starts exactly once, from here.
                            waitingForStartAbort = false
                            fallbackRunnable?.let { dfuHandler.removeCallbacks(it) }
                            fallbackRunnable = null
                            Log.d(TAG, "ABORTED received, waiting for SDK onPlugged then starting DFU")
                            // SDK の再接続を1.5秒待ってから DFU開始
                            Handler(Looper.getMainLooper()).postDelayed({
                                val ctx = dfuContext ?: return@postDelayed
                                executeStartDFU(ctx, fwFile)
                            }, 1500L)
                        }
                        else -> Unit
                    }
                }
                else -> Unit
            }
        }

        // The checks run in order: post-reboot errors first, then errors from the deliberate
        // pre-start abort, and only after that a real failure.
        override fun onError(error: UpgradeFail) {
            val errorType = error.error?.error
            Log.e(TAG, "DFU error: ${error.errorStatus}, errorType=$errorType, gaiaStatus=${error.gaiaStatus}")
            if (isDFUCompleted) {
                Log.d(TAG, "DFU already completed, ignoring post-reboot error: ${error.errorStatus}")
                return
            }
            if (waitingForStartAbort || pendingDfuFile != null) {
                // 事前ABORT要求に伴うエラーは故意のものとして無視し、ABORTEDを待つ
                Log.d(TAG, "Ignoring intentional pre-start abort error: ${error.errorStatus}")
                return
            }
            // The listener receives the enum constant name of the error status as its message.
            failDfu(error.errorStatus.name)
        }

        override fun onChunkSize(type: ChunkSizeType, size: Int) {
            Log.d(TAG, "onChunkSize: type=$type size=$size")
        }

        override fun onFlowControl(type: FlowControlType, enabled: Boolean) {
            Log.d(TAG, "onFlowControl: type=$type enabled=$enabled")
            // Only RX notifications are stored; other flow-control types are just logged.
            if (type == FlowControlType.RX) hasRxFlowControl = enabled
        }

        override fun onAlert(alert: UpgradeAlert, raised: Boolean) {
            Log.d(TAG, "onAlert: alert=$alert raised=$raised")
        }
    }

    /**
     * All three callbacks are empty; this subscriber is only registered and unregistered together
     * with the upgrade one.
     */
    private val featuresSubscriber = object : QTILFeaturesSubscriber() {
        override fun onFeatureSupported(feature: QTILFeature, version: Int) {}
        override fun onFeatureNotSupported(feature: QTILFeature, reason: Reason) {}
        override fun onError(reason: Reason) {}
    }

    interface Listener {
        fun onFirmwareListReceived(versions: List<FirmwareVersion>, allModels: Boolean)
        fun onDFUProgress(percent: Int, state: String)
        fun onDFUComplete()
        fun onDFUError(message: String)
        fun onDownloadProgress(percent: Int)
        fun onDownloadComplete(file: File)
        fun onDownloadError(message: String)
    }

    /**
     * Resets every pending-start flag and cancels the fallback timer before reporting;
     * isDFUCompleted is left as it is.
     */
    private fun failDfu(message: String) {
        isDFUInProgress = false
        pendingDfuFile = null
        waitingForStartAbort = false
        fallbackRunnable?.let { dfuHandler.removeCallbacks(it) }
        fallbackRunnable = null
        listener?.onDFUError(message)
    }

    fun startObserving() {
        GaiaClientService.getPublicationManager().subscribe(upgradeSubscriber)
        GaiaClientService.getPublicationManager().subscribe(featuresSubscriber)
    }

    fun stopObserving() {
        GaiaClientService.getPublicationManager().unsubscribe(upgradeSubscriber)
        GaiaClientService.getPublicationManager().unsubscribe(featuresSubscriber)
    }

    /**
     * Uses the current modelName; the listener's allModels flag is false.
     */
    fun fetchFirmwareList() = fetchFirmwareList(modelName, false)

    /**
     * Passes no model filter, and true as the allModels flag echoed back to the listener.
     */
    fun fetchAllFirmwareList() = fetchFirmwareList(null, true)

    private fun fetchFirmwareList(model: String?, isAll: Boolean) {
        // A second call while a request is in flight is dropped with no listener callback.
        if (isFetching) return
        isFetching = true
        APIClient.getFirmwareService().getFirmwareList(model)
            .enqueue(object : Callback<List<FirmwareVersion>> {
                override fun onResponse(call: Call<List<FirmwareVersion>>, response: Response<List<FirmwareVersion>>) {
                    isFetching = false
                    // A response with no body, such as a non-2xx reply, and a network failure both
                    // only reset the flag; the listener hears nothing.
                    response.body()?.let { listener?.onFirmwareListReceived(it, isAll) }
                }
                override fun onFailure(call: Call<List<FirmwareVersion>>, t: Throwable) {
                    isFetching = false
                    Log.e(TAG, "Failed to fetch firmware list: ${t.message}")
                }
            })
    }

    fun checkLatestVersion(callback: (FirmwareVersion?) -> Unit) {
        APIClient.getFirmwareService().getLatestFirmware(modelName)
            .enqueue(object : Callback<FirmwareVersion> {
                override fun onResponse(call: Call<FirmwareVersion>, response: Response<FirmwareVersion>) {
                    // Receives null both when the body is missing and, through onFailure, when the
                    // network call fails.
                    callback(response.body())
                }
                override fun onFailure(call: Call<FirmwareVersion>, t: Throwable) {
                    Log.e(TAG, "Failed to check latest version: ${t.message}")
                    callback(null)
                }
            })
    }

    fun downloadFirmware(context: Context, version: String, downloadUrl: String = "") {
        // Stored so that a later DFU can use it for confirmation requests.
        dfuContext = context
        val service = APIClient.getFirmwareService()
        // An empty or whitespace-only URL, including the default, falls back to the endpoint keyed
        // by version and modelName.
        val normalizedUrl = downloadUrl.trim()
        val call = if (normalizedUrl.isNotEmpty()) {
            service.downloadFirmwareByUrl(normalizedUrl)
        } else {
            service.downloadFirmware(version, modelName)
        }
        Log.d(TAG, "Downloading firmware: version=$version model=$modelName url=$normalizedUrl")
        call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful && response.body() != null) {
                        // コールバックスレッドをブロックしないよう別スレッドで書き込み
                        Thread {
                            // The save runs on this new thread, so every download progress,
                            // complete and error callback from saveFirmwareFile is delivered off
                            // the Retrofit callback thread.
                            saveFirmwareFile(context, version, response.body()!!)
                        }.start()
                    } else {
                        // The HTTP status code alone becomes the error message.
                        listener?.onDownloadError("HTTP ${response.code()}")
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(TAG, "Download failed: ${t.message}")
                    listener?.onDownloadError(t.message ?: "Download failed")
                }
            })
    }

    fun startDFU(context: Context, fwFile: File) {
        // Clearing isDFUCompleted re-enables END handling and error reporting for the new run.
        isDFUCompleted = false
        isDFUInProgress = true
        Log.d(TAG, "Starting DFU with file: ${fwFile.name}")
        dfuContext = context

        // ABORT_UPGRADE を送って保留状態に入る。ABORTED 通知を受けたらexecuteStartDFUを呼ぶ。
        // フォールバック: 3秒間ABORTEDが来なければ強制的にStart DFUを実行
        pendingDfuFile = fwFile
        waitingForStartAbort = true
        // The file is parked before the abort is sent, so any abort error or END that comes back
        // fast is already recognised as deliberate.
        GaiaClientService.getRequestManager().execute(context, AbortUpgradeRequest())

        val fallback = Runnable {
            // Reads the pending file when the timer fires; if ABORTED, REBOOT or failDfu has
            // already cleared it, the runnable does nothing.
            val file = pendingDfuFile ?: return@Runnable
            Log.d(TAG, "Fallback timer: ABORTED not received, executing DFU directly")
            pendingDfuFile = null
            waitingForStartAbort = false
            executeStartDFU(context, file)
        }
        // Cancelling any earlier timer keeps repeated startDFU calls from starting more than one
        // transfer.
        fallbackRunnable?.let { dfuHandler.removeCallbacks(it) }
        fallbackRunnable = fallback
        dfuHandler.postDelayed(fallback, 3000L)
    }

    /**
     * Uses the upgrade plugin directly when the QTIL manager provides one, and otherwise sends a
     * StartUpgradeRequest; only the request path reports a failure to start through failDfu.
     */
    private fun executeStartDFU(context: Context, fwFile: File) {
        Log.d(TAG, "Executing DFU with file: ${fwFile.name}")

        val uri = Uri.fromFile(fwFile)
        // 転送確認なし、RWCP を強制使用
        val options = UpdateOptions(
            uri,
            isUploadAcknowledged = false,
            useRwcp = true
        )
        Log.d(TAG, "UpdateOptions: fileLocation=$uri, isUploadAcknowledged=false, useRwcp=true (forced RWCP)")

        val qtilManager = GaiaClientService.getQtilManager()
        Log.d(TAG, "qtilManager=$qtilManager")
        val upgradePlugin = qtilManager.upgradePlugin
        Log.d(TAG, "upgradePlugin=$upgradePlugin")
        if (upgradePlugin != null) {
            Log.d(TAG, "Calling upgradePlugin.startUpgrade()")
            // The application context is passed rather than the caller's context.
            upgradePlugin.startUpgrade(context.applicationContext, options)
            Log.d(TAG, "startUpgrade() called")
        } else {
            Log.d(TAG, "upgradePlugin is null, using StartUpgradeRequest")
            val listener = object : RequestListener<Void, Void, Void> {
                override fun onProgress(p: Void?) {}
                override fun onComplete(r: Void?) { Log.d(TAG, "StartUpgradeRequest complete") }
                override fun onError(e: Void?) {
                    Log.e(TAG, "StartUpgradeRequest error")
                    failDfu("Failed to start upgrade")
                }
            }
            val request = StartUpgradeRequest(options, listener)
            GaiaClientService.getRequestManager().execute(context, request)
        }
    }

    fun abortDFU(context: Context) {
        Log.d(TAG, "Aborting DFU")
        // Unlike startDFU, this sets no pending state, so the resulting ABORTED end is reported
        // through failDfu as a cancellation.
        GaiaClientService.getRequestManager().execute(context, AbortUpgradeRequest())
    }

    private fun saveFirmwareFile(context: Context, version: String, body: ResponseBody) {
        try {
            // The file name comes from the version string, and an existing file with that name is
            // deleted first.
            val fwFile = File(context.cacheDir, "fw_${version}.bin")
            if (fwFile.exists()) fwFile.delete()

            // OkHttp returns -1 when the length is unknown, and in that case no progress is
            // reported.
            val totalBytes = body.contentLength()
            body.byteStream().use { input ->
                fwFile.outputStream().use { output ->
                    val buffer = ByteArray(4096)
                    var downloadedBytes = 0L
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        if (totalBytes > 0) {
                            // The multiplication is done in Long before dividing, so large files
                            // cannot overflow; for example, 2,048 of 8,192 bytes gives 204,800 /
                            // 8,192 = 25 percent.
                            listener?.onDownloadProgress(((downloadedBytes * 100) / totalBytes).toInt())
                        }
                        read = input.read(buffer)
                    }
                    output.flush()
                }
            }

            // Runs only after both streams have been closed by use.
            listener?.onDownloadComplete(fwFile)
        } catch (e: Exception) {
            // Any exception, including one from a partial write, becomes a download error; the
            // partly written file is not deleted.
            listener?.onDownloadError(e.message ?: "Save failed")
        }
    }
}
