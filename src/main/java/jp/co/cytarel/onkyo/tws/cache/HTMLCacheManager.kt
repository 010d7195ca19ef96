/*
 * Keeps a downloaded copy of the web UI in filesDir/html_cache and decides whether the WebView
 * loads it or the copy bundled in assets. Versions are strings compared numerically part by part.
 * The cache's version lives in shared preferences and the bundled one in assets/version.json, and
 * each defaults to 0.0.0. checkForUpdate asks the server for its version and tells the listener
 * whether it is newer than currentVersion. downloadAndExtract takes a version, replaces the cache
 * from the server ZIP and records that version only once extraction finishes; resolveIndexUrl
 * reads the result at load time.
 */
package jp.co.cytarel.onkyo.tws.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import jp.co.cytarel.onkyo.tws.model.AppConfiguration
import jp.co.cytarel.onkyo.tws.network.APIClient
import jp.co.cytarel.onkyo.tws.network.HTMLVersionResponse

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Manages HTML/JS/CSS offline cache.
 *
 * Compares the local version against the server version.
 * If newer, downloads ZIP from /api/v2/html/download and extracts
 * to filesDir/html_cache/. WebView loads from file:// if cache exists
 * and is not older than bundled assets.
 */
class HTMLCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "HTMLCacheManager"
        private const val PREF_NAME = "html_cache"
        private const val KEY_VERSION = "html_version"

        fun getCacheDir(context: Context): File =
            File(context.filesDir, "html_cache")

        /**
         * A read or parse failure, or a missing version key, yields 0.0.0, which any saved cache
         * version equals or exceeds, so an existing cached index.html then qualifies.
         */
        fun getBundledVersion(context: Context): String {
            return try {
                val text = context.assets.open("version.json")
                    .bufferedReader().use { it.readText() }
                JSONObject(text).optString("version", "0.0.0")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read bundled HTML version: ${e.message}")
                "0.0.0"
            }
        }

        private fun getSavedCacheVersion(context: Context): String {
            // With the default supplied, a missing key gives 0.0.0, the same value a cache that
            // was never downloaded reports.
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_VERSION, "0.0.0") ?: "0.0.0"
        }

        /**
         * The shorter list is padded with zeros, so 1.2 equals 1.2.0, and parts compare as
         * numbers: for 1.10.0 against 1.9.3 the loop stops at index 1, where 10 > 9, and returns a
         * positive result.
         */
        private fun compareVersions(a: String, b: String): Int {
            val aParts = versionParts(a)
            val bParts = versionParts(b)
            for (i in 0 until maxOf(aParts.size, bParts.size)) {
                val ai = aParts.getOrElse(i) { 0 }
                val bi = bParts.getOrElse(i) { 0 }
                if (ai != bi) return ai.compareTo(bi)
            }
            return 0
        }

        /**
         * Takes every run of digits and ignores everything else, so v2.0-beta3 becomes [2, 0, 3];
         * a string with no digits becomes an empty list and compares equal to 0.0.0.
         */
        private fun versionParts(s: String): List<Int> =
            Regex("\\d+").findAll(s).map { it.value.toInt() }.toList()

        /**
         * Returns the URL that WebView should load.
         * Uses cached HTML if it exists and is not older than bundled assets,
         * otherwise falls back to bundled assets.
         */
        fun resolveIndexUrl(context: Context): String {
            val cachedIndex = File(getCacheDir(context), "index.html")
            val cacheVersion = getSavedCacheVersion(context)
            val bundledVersion = getBundledVersion(context)

            // Both tests are needed. A saved version whose index.html was deleted falls back to
            // assets, and a cache older than the bundled assets is ignored: cache 1.2.0 against
            // bundled 1.3.0 gives a negative result, so assets load.
            return if (cachedIndex.exists() && compareVersions(cacheVersion, bundledVersion) >= 0) {
                val url = "file://${cachedIndex.absolutePath}"
                Log.d(TAG, "Using cached HTML: version=$cacheVersion bundled=$bundledVersion url=$url")
                url
            } else {
                Log.d(TAG, "Using bundled HTML: cache=$cacheVersion bundled=$bundledVersion")
                "file:///android_asset/index.html"
            }
        }
    }

    interface Listener {
        fun onHTMLUpToDate()
        fun onHTMLUpdateAvailable(newVersion: String)
    }

    var listener: Listener? = null

    /**
     * Reports the higher of the saved cache version and the bundled version, and the cache's on a
     * tie; checkForUpdate compares the server against this value.
     */
    val currentVersion: String
        get() {
            val cacheVersion = getSavedCacheVersion(context)
            val bundledVersion = getBundledVersion(context)
            return if (compareVersions(cacheVersion, bundledVersion) >= 0) cacheVersion else bundledVersion
        }

    fun checkForUpdate() {
        val service = APIClient.getHTMLVersionService()
        service.getHTMLVersion().enqueue(object : Callback<HTMLVersionResponse> {
            override fun onResponse(
                call: Call<HTMLVersionResponse>,
                response: Response<HTMLVersionResponse>
            ) {
                // A non-success status or an empty body leaves body() null, so the method returns
                // without notifying the listener at all.
                val serverVersion = response.body()?.version ?: return
                val localVersion = currentVersion

                // Only a strictly greater server version counts as an update; an equal or lower
                // one is reported as up to date.
                if (compareVersions(serverVersion, localVersion) > 0) {
                    Log.d(TAG, "HTML update available: $localVersion -> $serverVersion")
                    listener?.onHTMLUpdateAvailable(serverVersion)
                } else {
                    listener?.onHTMLUpToDate()
                }
            }

            override fun onFailure(call: Call<HTMLVersionResponse>, t: Throwable) {
                Log.w(TAG, "Failed to check HTML version: ${t.message}")
                // A network failure reaches the listener the same way as being up to date.
                listener?.onHTMLUpToDate()
            }
        })
    }

    /**
     * Downloads the HTML ZIP from server and extracts it to the cache directory.
     * Runs on a background thread.
     */
    fun downloadAndExtract(version: String, callback: (Boolean) -> Unit) {
        // Blocking network and file I/O run on a new thread. Every outcome posts the callback to
        // the main looper, so the callback runs on the UI thread.
        Thread {
            // Set once the old cache is deleted; a failure after that removes what was extracted.
            var cacheCleared = false
            try {
                // A new client is built on each call, and its interceptor adds the user-agent and
                // API token headers to every request it sends.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor { chain ->
                        val req = chain.request().newBuilder()
                            .header("User-Agent", AppConfiguration.USER_AGENT)
                            .header("X-API-Token", AppConfiguration.API_TOKEN)
                            .build()
                        chain.proceed(req)
                    }
                    .build()

                val downloadUrl = APIClient.absoluteUrl("api/v2/html/download")

                val request = Request.Builder()
                    .url(downloadUrl)
                    .build()

                val response = client.newCall(request).execute()
                // A failed HTTP status returns before the cache is touched, so the existing cache
                // and saved version stay as they were.
                if (!response.isSuccessful) {
                    response.close()
                    Handler(Looper.getMainLooper()).post { callback(false) }
                    return@Thread
                }

                val cacheDir = getCacheDir(context)
                // The old cache is removed only after a successful status. From here on, a failure
                // leaves no index.html, and resolveIndexUrl falls back to assets.
                if (cacheDir.exists()) {
                    cacheDir.deleteRecursively()
                }
                cacheDir.mkdirs()
                cacheCleared = true

                // If the body is null, nothing is extracted but the version is still saved over an
                // empty directory; resolveIndexUrl keeps using assets because index.html is
                // missing.
                response.body?.byteStream()?.let { inputStream ->
                    ZipInputStream(inputStream).use { zis ->
                        val cacheRoot = cacheDir.canonicalPath + File.separator
                        var entry = zis.nextEntry
                        while (entry != null) {
                            val outFile = File(cacheDir, entry.name)
                            // Reject entries that would land outside the cache directory
                            if (!(outFile.canonicalPath + File.separator).startsWith(cacheRoot)) {
                                throw SecurityException("Invalid zip entry: ${entry.name}")
                            }
                            if (entry.isDirectory) {
                                outFile.mkdirs()
                            } else {
                                outFile.parentFile?.mkdirs()
                                FileOutputStream(outFile).use { fos ->
                                    zis.copyTo(fos)
                                }
                            }
                            zis.closeEntry()
                            entry = zis.nextEntry
                        }
                    }
                }

                // Saved only after every entry has been written, so a partial extraction never
                // gets a version recorded.
                saveVersion(version)
                Log.d(TAG, "HTML cache updated to $version")
                Handler(Looper.getMainLooper()).post { callback(true) }

            } catch (e: Exception) {
                Log.e(TAG, "HTML cache download failed: ${e.message}")
                // Removes whatever was already extracted, so a half-written cache is never served.
                // The older saved version remains, but without index.html it goes unused.
                if (cacheCleared) getCacheDir(context).deleteRecursively()
                Handler(Looper.getMainLooper()).post { callback(false) }
            }
        }.start()
    }

    fun saveVersion(version: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously but updates the in-memory value at once, so a
        // resolveIndexUrl call right after this already sees the new version.
        prefs.edit().putString(KEY_VERSION, version).apply()
    }
}
