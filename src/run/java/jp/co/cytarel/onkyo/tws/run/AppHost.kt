package jp.co.cytarel.onkyo.tws.run

import android.Manifest
import android.app.Application
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.net.URI
import java.time.Duration
import jp.co.cytarel.onkyo.tws.BuildConfig
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface
import jp.co.cytarel.onkyo.tws.ui.MainActivity
import jp.co.cytarel.onkyo.tws.ui.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import standin.server.StandInServer

/** Keeps every script the app runs in the page (the stock shadow keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Android's part under Robolectric: starts the stand-in server that BuildConfig.SERVER_BASE_URL
 * names on this machine, launches the app's screens as Android does and lets the run play the
 * page's part through the bridge.
 */
object AppHost {
    private var server: StandInServer? = null

    /** The stand-in server at BuildConfig.SERVER_BASE_URL, which must be on this machine. */
    fun server(): StandInServer {
        server?.let { return it }
        val url = URI(BuildConfig.SERVER_BASE_URL)
        check(url.host == "127.0.0.1" || url.host == "localhost") {
            "Build with -Dserver.base.url=http://127.0.0.1:PORT/ so the app calls the stand-in server"
        }
        return StandInServer.start(url.port, File("stubs/server/data")).also { server = it }
    }

    /** Stops the stand-in server (the server unreachable); the next server() starts it again. */
    fun stopServer() {
        server?.stop()
        server = null
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantBluetooth() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /** Runs the main looper for [ms] of its time, giving background threads real time to answer. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(5)
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds, at most [ms] of looper time (and about a third of that in real time). */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0 && !done()) { idle(50); Thread.sleep(10); left -= 50 }
        return done()
    }

    /** Opens SplashActivity as the launcher does and returns MainActivity once the splash starts it. */
    fun launchFromSplash(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "SplashActivity did not start MainActivity" }
        check(intent.component?.className == MainActivity::class.java.name)
        splash.pause().stop().destroy()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(100) }
    }

    fun webView(activity: MainActivity): WebView =
        activity.supportFragmentManager.fragments.first().requireView() as WebView

    fun scripts(activity: MainActivity): List<String> =
        Shadow.extract<RecordingWebView>(webView(activity)).scripts.let { synchronized(it) { it.toList() } }

    /** Plays the page: a message to the bridge, as the page's sendMessage(json) does. */
    fun send(activity: MainActivity, json: String) {
        (shadowOf(webView(activity)).getJavascriptInterface("Android") as WebBridgeInterface).sendMessage(json)
        idle(50)
    }
}
