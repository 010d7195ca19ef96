package jp.co.cytarel.onkyo.tws.model

data class FirmwareVersion(
    val version: String,
    val releaseDate: String,
    val downloadUrl: String,
    val model: String = "",
    val filename: String = "",
    val isLatest: Boolean = false,
    val changelog: List<ChangelogItem> = emptyList(),
    /** Chuỗi phiên bản của từng thiết bị. */
    val deviceVersions: List<String> = emptyList(),
    /** Chuỗi phiên bản thô. */
    val rawVersions: List<String> = emptyList()
)
