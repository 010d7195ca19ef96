package jp.co.cytarel.onkyo.tws.run

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbud
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's run in its host: `mvn -q test -Dtest=AppRun -Dserver.base.url=http://127.0.0.1:8765/`.
 * One stand-in earbud that the phone reports connected; the app starts as Android starts it and
 * this prints what the page is shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppRun {
    @Test
    fun run() {
        val server = AppHost.server()
        StandInEarbuds.clear()
        StandInEarbuds.add(StandInEarbud(
            address = "00:1A:7D:DA:71:13", name = "TWS Earbuds", modelCode = "CT101", vendorName = "CAMPAGNE",
            variantName = "CT101 Black", serialNumber = "SN-0001", applicationVersion = "1.2.0",
            batteryLevels = mapOf(Battery.LEFT_DEVICE to 80, Battery.RIGHT_DEVICE to 70), osConnectedA2dp = true
        ))
        AppHost.grantBluetooth()
        AppHost.idle(2_000)
        println("Server stand-in: ${server.baseUrl}")
        val main = AppHost.launchFromSplash()
        val web = AppHost.webView(main)
        println("MainActivity shows WebViewFragment: ${shadowOf(web).lastLoadedUrl}")
        println("Bridge attached as 'Android': ${shadowOf(web).getJavascriptInterface("Android")}")
        AppHost.waitFor(15_000) { AppHost.scripts(main).any { "updateBatteryInfo" in it } }
        AppHost.idle(5_000)
        println("Page was sent:")
        AppHost.scripts(main).forEach { println("  $it") }
    }
}
