package jp.co.cytarel.onkyo.tws

import android.content.Intent
import android.media.AudioManager
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import java.io.File
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface
import jp.co.cytarel.onkyo.tws.run.AppHost
import jp.co.cytarel.onkyo.tws.run.RecordingWebView
import jp.co.cytarel.onkyo.tws.ui.MainActivity
import org.junit.Assert.assertEquals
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
class PageJobsTest {
    private val app get() = AppHost.app

    @Before
    fun start() {
        StandInEarbuds.clear()
        AppHost.server()
        AppHost.grantBluetooth()
    }

    /**
     * Creates MainActivity without the splash, then idles 100 ms of looper time so its start-up
     * work runs.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { AppHost.idle(100) }

    /** Scripts the app runs in the page while [block] plays it. */
    private fun sent(main: MainActivity, block: () -> Unit): List<String> {
        val before = AppHost.scripts(main).size
        block()
        return AppHost.scripts(main).drop(before)
    }

    /**
     * Stores the device under key "serial:" + serial with nickname "TWS " + serial.
     */
    private fun seed(serial: String, address: String) =
        KnownDeviceStore(app).upsert("serial:$serial", address, "CT101", "CAMPAGNE", serial, "TWS $serial")

    @Test
    fun removeKnownDeviceByKeyOrAddressRepublishesTheList() {
        seed("SN-A", "00:00:00:00:00:0A")
        seed("SN-B", "00:00:00:00:00:0B")
        seed("SN-C", "00:00:00:00:00:0C")
        val main = launch()
        val lists = sent(main) {
            // The first removal is by deviceKey with an empty address, the second by address
            // alone. Each must republish the list, giving two lists: the first without 0A, the
            // second without 0A or 0B.
            AppHost.send(main, """{"action":"removeKnownDevice","deviceKey":"serial:SN-A","address":""}""")
            AppHost.send(main, """{"action":"removeKnownDevice","address":"00:00:00:00:00:0B"}""")
        }.filter { "updateDeviceList" in it }
        assertEquals(2, lists.size)
        assertEquals(listOf(false, true, true), listOf("0A", "0B", "0C").map { it in lists[0] })
        assertEquals(listOf(false, false, true), listOf("0A", "0B", "0C").map { it in lists[1] })
        assertEquals(listOf("serial:SN-C"), KnownDeviceStore(app).all().let { a ->
            (0 until a.length()).map { a.getJSONObject(it).getString("deviceKey") }
        })
    }

    @Test
    fun nicknameIsAnsweredAndABlankOneClearsIt() {
        seed("SN-A", "00:00:00:00:00:0A")
        val main = launch()
        val device = """"address":"00:00:00:00:00:0A","deviceKey":"serial:SN-A""""
        // Sends a set and then a get, and requires exactly one updateDeviceNickname among the
        // scripts of the pair.
        fun setAndGet(nickname: String) = sent(main) {
            AppHost.send(main, """{"action":"setDeviceNickname",$device,"nickname":"$nickname"}""")
            AppHost.send(main, """{"action":"getDeviceNickname",$device}""")
        }.single { "updateDeviceNickname" in it }
        // The known device's record holds it too: the page lists devices by it.
        val stored = { KnownDeviceStore(app).getNickname("serial:SN-A") }
        assertTrue(""""nickname":"Kitchen"""" in setAndGet("Kitchen"))
        assertEquals("Kitchen", stored())
        // A nickname of spaces only comes back empty and removes the stored one, so it reads as
        // null.
        assertTrue(""""nickname":""""" in setAndGet("  "))
        assertEquals(null, stored())
        // A record kept under the bare serial, from before keys had a prefix, still gives its nickname.
        KnownDeviceStore(app).upsert("SN-A", "00:00:00:00:00:0A", "CT101", "CAMPAGNE", "SN-A", nickname = "Den", markAsLast = false)
        assertEquals("Den", stored())
    }

    @Test
    fun mediaVolumeIsSetScaledAndRepublished() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Paused: stops the 500 ms volume poll, so each report below comes from the path under test.
        val main = controller.pause().get()
        val audio = app.getSystemService(AudioManager::class.java)!!
        fun reports(block: () -> Unit) = sent(main, block).filter { "updateAudioControl" in it }
        fun volumeChanged(stream: Int) = reports {
            app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream))
            AppHost.idle(50)
        }

        // 50 % of the music stream's 0..15 is 7, which reads back as 46 %.
        val set = reports { AppHost.send(main, """{"action":"setMediaVolume","volume":50}""") }
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(""""volume":46""" in set.single())
        // 3 of 15 steps reads back as 20 %.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        assertTrue(""""volume":20""" in reports { AppHost.send(main, """{"action":"getMediaVolume"}""") }.single())
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
        // A ring-stream change must publish nothing; a music-stream change publishes 15 of 15 as
        // 100.
        assertEquals(listOf<String>(), volumeChanged(AudioManager.STREAM_RING))
        assertTrue(""""volume":100""" in volumeChanged(AudioManager.STREAM_MUSIC).single())
    }

    @Test
    fun uncaughtExceptionIsAppendedToCrashLogAndPassedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
            // The app's own installer, so the handler it wraps is the recording one above.
            OnkyoApplication::class.java.getDeclaredMethod("installCrashLogger")
                .apply { isAccessible = true }.invoke(app)
            val log = File(app.filesDir, "crash.log").apply { writeText("earlier crash\n") }
            val boom = IllegalStateException("boom")
            // Thrown on a fresh thread so it reaches the default handler; join waits for the
            // handler before the log is read.
            Thread({ throw boom }, "worker").apply { start(); join() }
            val text = log.readText()
            assertTrue(text.startsWith("earlier crash\n") && "thread=worker" in text && "IllegalStateException: boom" in text)
            assertEquals(listOf<Throwable>(boom), passedOn)
        } finally {
            // Restores the earlier handler so the recording one doesn't leak into other tests.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun debugBuildIsAnsweredAndDebugOnlyActionsRunOnlyInIt() {
        val main = launch()
        val bridge = shadowOf(AppHost.webView(main)).getJavascriptInterface("Android") as WebBridgeInterface
        assertEquals(BuildConfig.DEBUG, bridge.isDebugBuild())
        AppHost.send(main, """{"action":"fetchAllFirmwareList"}""")
        val listed = AppHost.waitFor(5_000) { AppHost.scripts(main).any { "updateAllFirmwareList" in it } }
        assertEquals(BuildConfig.DEBUG, listed)
    }
}
