/*
 * Checks, one at a time, the rules beneath the server-side jobs: when the cached web UI is chosen
 * over the bundled assets, how a broken zip download fails, how an API base URL is normalised and
 * how a pending firmware version is handed out. The download tests serve fixed bytes from a
 * throw-away local HttpServer, point APIClient at it and wait for HTMLCacheManager's callback. The
 * cache checks rest on HTMLCacheManager.resolveIndexUrl, which returns either the cached
 * index.html or the bundled asset page.
 */
package jp.co.cytarel.onkyo.tws

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import jp.co.cytarel.onkyo.tws.cache.HTMLCacheManager
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.network.APIClient
import jp.co.cytarel.onkyo.tws.run.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the server-side jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    private val app get() = AppHost.app
    private val bundled = "file:///android_asset/index.html"

    @Test
    fun cachedWebUiIsUsedOnlyWhenNotOlderThanBundled() { // bundled assets are 1.0.0
        // With a page already in the cache directory, the outcome below depends only on the saved
        // version.
        val index = File(HTMLCacheManager.getCacheDir(app), "index.html").apply { parentFile!!.mkdirs(); writeText("x") }
        val cache = HTMLCacheManager(app)
        // "1.10.0" is newer than the bundled 1.0.0 and "1.0" counts as not older, so both are kept
        // and the cache is used; "0.9.9" is older, so currentVersion reports the bundled 1.0.0 and
        // the asset page is used.
        for ((saved, current) in listOf("1.10.0" to "1.10.0", "1.0" to "1.0", "0.9.9" to "1.0.0")) {
            cache.saveVersion(saved)
            assertEquals(saved, current, cache.currentVersion)
            val url = if (current == saved) "file://${index.absolutePath}" else bundled
            assertEquals(saved, url, HTMLCacheManager.resolveIndexUrl(app))
        }
    }

    /**
     * use() closes the ZipOutputStream, which writes the archive's central directory, before
     * toByteArray() reads the buffer.
     */
    private fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> for ((name, data) in entries) { z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() } }
    }.toByteArray()

    /** The app's web UI download of [version] from a server that sends [body]; returns its result. */
    private fun downloadFrom(body: ByteArray, version: String): Boolean? {
        // Port 0 picks any free port, and a response length of 0 makes HttpServer send the body
        // chunked, at any size.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body) } }
            start()
        }
        try {
            val prefs = app.getSharedPreferences("onkyo_api_endpoint", 0)
            AppHost.waitFor { prefs.contains("api_base_url") } // the app's entry point refresh is done
            APIClient.setBaseUrl(app, "http://127.0.0.1:${server.address.port}/")
            // null means the callback has not run yet; once it runs, its Boolean is the download's
            // result.
            var ok: Boolean? = null
            HTMLCacheManager(app).downloadAndExtract(version) { ok = it }
            assertTrue(AppHost.waitFor { ok != null })
            return ok
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun zipEntryOutsideCacheFailsDownload() {
        // The first entry is valid, yet the escaping "../x" entry fails the whole download, writes
        // nothing outside the cache and leaves both the version and the page at the bundled ones.
        assertEquals(false, downloadFrom(zipOf("index.html" to byteArrayOf(1), "../x" to byteArrayOf(1)), "9.0.0"))
        assertFalse(File(app.filesDir, "x").exists())
        assertEquals("1.0.0", HTMLCacheManager(app).currentVersion)
        assertEquals(bundled, HTMLCacheManager.resolveIndexUrl(app))
    }

    @Test
    fun droppedDownloadLeavesNoPartPageCached() {
        // Seeds a cached 1.1.0 page with a matching saved version.
        File(HTMLCacheManager.getCacheDir(app), "index.html").apply { parentFile!!.mkdirs(); writeText("1.1.0") }
        HTMLCacheManager(app).saveVersion("1.1.0")
        // Seeded random bytes barely compress, so the archive is well over 64 KiB, and cutting it
        // in half breaks it after the index.html entry.
        val zip = zipOf("index.html" to "1.2.0".toByteArray(), "app.js" to Random(1).nextBytes(65_536))
        // The body ends half way through the archive.
        assertEquals(false, downloadFrom(zip.copyOf(zip.size / 2), "1.2.0"))
        // After the cut-off download, neither the new half page nor the earlier 1.1.0 page is
        // served.
        assertEquals(bundled, HTMLCacheManager.resolveIndexUrl(app))
    }

    @Test
    fun baseUrlMustBeHttpAndEndsWithSlash() {
        // Blank input, a scheme other than http or https and a bare host all give "".
        for (bad in listOf("", "  ", "ftp://host/", "api.vendor.example")) assertEquals("", APIClient.normalizeBaseUrl(bad))
        // Surrounding spaces are trimmed and a trailing slash is added, while an https URL is kept
        // and an existing slash is not doubled.
        assertEquals("http://127.0.0.1:1/", APIClient.normalizeBaseUrl(" http://127.0.0.1:1 "))
        assertEquals("https://h/api/", APIClient.normalizeBaseUrl("https://h/api/"))
    }

    @Test
    fun pendingFirmwareVersionIsConsumedOnceForItsModel() {
        val store = FirmwareVersionStore(app)
        store.setPendingDefinitionVersion("CT101", "1.10.0")
        // Model codes are matched trimmed and regardless of case, so " ct101 " claims the version
        // set for "CT101", while "CT202" gets nothing.
        assertNull(store.consumePendingDefinitionVersion("CT202"))
        assertEquals("1.10.0", store.consumePendingDefinitionVersion(" ct101 "))
        // Consuming the pending version also records it as the model's definition version, and
        // nothing is left pending afterwards.
        assertEquals("1.10.0", store.getDefinitionVersion("ct101"))
        assertNull(store.consumePendingDefinitionVersion("CT101"))
        // A blank pending version is not handed out, and setting an empty definition version keeps
        // the stored 1.10.0.
        store.setPendingDefinitionVersion("CT101", " ")
        store.setDefinitionVersion("ct101", "")
        assertNull(store.consumePendingDefinitionVersion("CT101"))
        assertEquals("1.10.0", store.getDefinitionVersion("ct101"))
    }
}
