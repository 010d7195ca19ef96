/*
 * Handles the result of a commit-confirmation request. Progress and success are ignored, and only
 * a failure is logged, along with the confirmation type the listener was built with.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.util.Log

import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation

/** コミット確認リクエストの完了を受け取るリスナ */
class ConfirmRequestListener(
    private val confirmation: UpgradeConfirmation?
) : RequestListener<Void, Void, Void> {
    override fun onProgress(p: Void?) {}
    override fun onComplete(r: Void?) {}
    override fun onError(e: Void?) { Log.e("FirmwareManager", "Confirm failed: $confirmation") }
}
