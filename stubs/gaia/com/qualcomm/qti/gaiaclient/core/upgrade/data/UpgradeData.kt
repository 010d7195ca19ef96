// Stand-in for the GAIA client library's upgrade data types; not the real thing.
package com.qualcomm.qti.gaiaclient.core.upgrade.data

import android.net.Uri
import com.qualcomm.qti.libraries.upgrade.data.EndType

/** The image is read from [uri] (file:// or through the content resolver); the flags make no difference. */
class UpdateOptions(val uri: Uri, val isUploadAcknowledged: Boolean = false, val useRwcp: Boolean = false)

enum class UpgradeInfoType { UPLOAD_PROGRESS, STATE, CONFIRMATION, END }

enum class UpgradeState { VALIDATION, VERIFICATION, REBOOT, COMPLETE, END, ABORTED }

enum class UpgradeConfirmation { TRANSFER_COMPLETE }

enum class ChunkSizeType { DEFAULT }

enum class FlowControlType { RX, TX }

enum class UpgradeErrorStatus { NOT_CONNECTED, NOT_SUPPORTED, IN_PROGRESS, FILE_ERROR, LINK_LOST }

class UpgradeErrorDetail(val error: String)

class UpgradeFail(val errorStatus: UpgradeErrorStatus, detail: String? = null, val gaiaStatus: Int? = null) {
    val error: UpgradeErrorDetail? = detail?.let { UpgradeErrorDetail(it) }

    override fun toString() = "UpgradeFail($errorStatus, ${error?.error})"
}

class UpgradeProgress private constructor(
    val type: UpgradeInfoType,
    val state: UpgradeState? = null,
    val endType: EndType? = null,
    /** Percent of the image's bytes sent, 0..100. */
    val uploadProgress: Double = 0.0,
    val confirmation: UpgradeConfirmation? = null,
) {
    override fun toString() = "UpgradeProgress($type state=$state end=$endType upload=$uploadProgress confirmation=$confirmation)"

    internal companion object {
        fun upload(percent: Double) = UpgradeProgress(UpgradeInfoType.UPLOAD_PROGRESS, uploadProgress = percent)
        fun state(state: UpgradeState) = UpgradeProgress(UpgradeInfoType.STATE, state = state)
        fun end(endType: EndType) = UpgradeProgress(UpgradeInfoType.END, endType = endType)
        fun confirmation(c: UpgradeConfirmation) = UpgradeProgress(UpgradeInfoType.CONFIRMATION, confirmation = c)
    }
}
