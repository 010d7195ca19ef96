/*
 * Downloads the image URLs found in a device config JSON into app-private storage and rewrites
 * them as local file URIs. cacheImages finds the images object and hands each of four keys to
 * cacheUrl. A URL is replaced only when its download succeeds, and helper functions choose the
 * file extension and folder name. A missing level or a failure leaves that part of the input
 * unchanged.
 */
package jp.co.cytarel.onkyo.tws.native_.ble

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DeviceImageCacheStore(private val context: Context) {

    private val client = OkHttpClient()

    /**
     * Each download runs synchronously, one after another, so this call lasts as long as all four
     * requests together.
     */
    fun cacheImages(modelCode: String, rawJson: String): String {
        val root = JSONObject(rawJson)
        val config = root.optJSONObject("config") ?: return rawJson
        // description is preferred. collaboration is used only when description is absent or is
        // not an object.
        val description = config.optJSONObject("description")
            ?: config.optJSONObject("collaboration")
            ?: return rawJson
        val images = description.optJSONObject("images") ?: return rawJson

        // A missing key gives an empty string, which cacheUrl rejects, so that key stays absent.
        listOf("home", "update", "backgroundMypage", "backgroundUpdate").forEach { key ->
            val url = images.optString(key, "")
            cacheUrl(modelCode, key, url)?.let { localUri ->
                images.put(key, localUri)
            }
        }

        // The whole tree is serialised again, so other config content is kept but the formatting
        // may differ from rawJson.
        return root.toString()
    }

    private fun cacheUrl(modelCode: String, key: String, url: String): String? {
        // Only http and https URLs are fetched. Empty strings and existing file URIs return null
        // and are left as they are.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null

        return try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            response.use { res ->
                if (!res.isSuccessful) return null
                val body = res.body ?: return null
                // The extension comes first from Content-Type, then from the URL path, then falls
                // back to img. For example, "image/png; charset=x" gives png.
                val extension = extensionFromContentType(res.header("Content-Type"))
                    ?: extensionFromUrl(url)
                    ?: "img"
                val dir = File(context.filesDir, "device_images/${safeModelName(modelCode)}")
                dir.mkdirs()
                // There is one file per model and key, so a later download with the same extension
                // overwrites the earlier file.
                val file = File(dir, "$key.$extension")
                FileOutputStream(file).use { output ->
                    body.byteStream().copyTo(output)
                }
                file.toURI().toString()
            }
        } catch (_: Exception) {
            // Any exception, whether from the network, the file system or building the request,
            // yields null, so the original URL stays in the JSON.
            null
        }
    }

    private fun extensionFromContentType(contentType: String?): String? {
        val mime = contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase() ?: return null

        return when (mime) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/svg+xml" -> "svg"
            else -> null
        }
    }

    private fun extensionFromUrl(url: String): String? {
        val withoutQuery = url.substringBefore('?').substringBefore('#')
        val ext = withoutQuery.substringAfterLast('.', "")
        // Accepts 2 to 5 letters or digits after the last dot. For example, ".../a.JPEG?x=1" gives
        // jpeg, while a path with no dot gives an empty string and so null.
        return ext.takeIf { it.matches(Regex("[A-Za-z0-9]{2,5}")) }?.lowercase()
    }

    private fun safeModelName(modelCode: String): String {
        // Runs of characters other than letters, digits, dot, underscore and hyphen collapse to
        // one underscore, and underscores at either end are trimmed. For example, " ab/cd " gives
        // ab_cd, while "///" gives an empty name, which puts the files directly in device_images.
        return modelCode.trim()
            .replace(Regex("[^A-Za-z0-9._-]+"), "_")
            .trim('_')
    }
}
