package jp.co.cytarel.onkyo.tws.model

import jp.co.cytarel.onkyo.tws.BuildConfig

/**
 * Cấu hình server v2.
 *
 * SERVER_BASE_URL lấy theo FALLBACK_SERVER_BASE_URL và luôn kết thúc bằng "/".
 */
object AppConfiguration {
    // URL server mặc định; thêm "/" cuối nếu thiếu.
    val FALLBACK_SERVER_BASE_URL: String = BuildConfig.SERVER_BASE_URL
        .takeIf { it.isNotBlank() }
        ?.let { url -> if (url.endsWith("/")) url else "$url/" }
        ?: "https://api.vendor.example/"

    /** Base URL gọi api/v2 (kết thúc bằng '/'). Cùng giá trị với FALLBACK_SERVER_BASE_URL. */
    val SERVER_BASE_URL: String = FALLBACK_SERVER_BASE_URL

    /** Path API v2. */
    const val FW_LIST_ENDPOINT = "/api/v2/firmware/list"
    const val FW_LATEST_ENDPOINT = "/api/v2/firmware/latest"
    const val FW_DOWNLOAD_ENDPOINT = "/api/v2/firmware/%s/download"

    /** Phiên bản HTML. */
    const val HTML_VERSION_ENDPOINT = "/api/v2/html/version"

    /** Cấu hình thiết bị. */
    const val DEVICE_CONFIG_ENDPOINT = "/api/v2/devices/config"

    /** Token API. */
    const val API_TOKEN = "YOUR_API_TOKEN"

    const val USER_AGENT = "OnkyoTWSApp/1.0 Android"

    // Ghép base URL và path với đúng một dấu "/" ở giữa.
    fun apiUrl(path: String): String = SERVER_BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
}
