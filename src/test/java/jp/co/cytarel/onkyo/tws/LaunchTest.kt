package jp.co.cytarel.onkyo.tws

import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import java.io.File
import jp.co.cytarel.onkyo.tws.cache.HTMLCacheManager
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface
import jp.co.cytarel.onkyo.tws.run.AppHost
import jp.co.cytarel.onkyo.tws.run.RecordingWebView
import jp.co.cytarel.onkyo.tws.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LaunchTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        StandInEarbuds.clear()
        AppHost.grantBluetooth()
    }

    @Test
    fun launchTakesEntryPointAndNewerWebUiFromServer() {
        val server = AppHost.server()
        val web = shadowOf(AppHost.webView(AppHost.launchFromSplash()))
        val index = File(app.filesDir, "html_cache/index.html")
        assertEquals("file://${index.absolutePath}", web.lastLoadedUrl)
        assertEquals(File(server.dataDir, "html/index.html").readText(), index.readText())
        assertEquals("1.1.0", HTMLCacheManager(app).currentVersion)
        assertTrue(web.getJavascriptInterface("Android") is WebBridgeInterface)
        val saved = app.getSharedPreferences("onkyo_api_endpoint", 0).getString("api_base_url", null)
        assertEquals(server.baseUrl, saved)
    }

    @Test
    fun splashLeftBeforeItEndsStartsNothing() {
        AppHost.server()
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy() // back pressed
        // 3 s of looper time, long enough for any start the splash had scheduled; nothing may be
        // started.
        AppHost.idle(3_000)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun unreachableServerLeavesBundledPage() {
        AppHost.stopServer()
        // The finally block restarts the server so that later tests in the same process find it
        // running.
        try {
            val main = AppHost.launchFromSplash()
            assertEquals("file:///android_asset/index.html", shadowOf(AppHost.webView(main)).lastLoadedUrl)
            // Without the server, no cache directory is created at all.
            assertFalse(File(app.filesDir, "html_cache").exists())
        } finally {
            AppHost.server()
        }
    }
}
