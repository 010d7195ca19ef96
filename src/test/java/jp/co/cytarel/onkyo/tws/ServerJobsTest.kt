/*
 * Drives the app end to end against the local server from AppHost: each test opens MainActivity,
 * most with a simulated earbud connected first, and checks the scripts recorded from its web view
 * and the events the server logs. setUp clears the earbuds and grants Bluetooth before each test,
 * and open() or connect() must run before sent() or AppHost.send, because both read main. Server
 * events are shared across tests, so each test looks only at events logged after its own instance
 * was built. JSON actions sent into the web view start the firmware list, download and config
 * jobs.
 */
package jp.co.cytarel.onkyo.tws

import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbud
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import java.io.File
import jp.co.cytarel.onkyo.tws.native_.ble.DeviceConfigStore
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.run.AppHost
import jp.co.cytarel.onkyo.tws.run.RecordingWebView
import jp.co.cytarel.onkyo.tws.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Server-side jobs: firmware check on connect, firmware lists, DFU download, device config. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ServerJobsTest {
    private val server = AppHost.server()
    /**
     * The relative path is appended straight onto baseUrl, so this forms a valid URL only when
     * baseUrl ends with a slash.
     */
    private val imageUrl = "${server.baseUrl}api/v2/firmware/files/CT101/ct101_1.10.0.bin"
    /**
     * JUnit builds a new instance for each test method, so this count is taken per test, and
     * events() skips everything logged before it.
     */
    private val eventsBefore = server.events.size
    private lateinit var bud: StandInEarbud
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Each test starts with no earbuds, so an earbud added by an earlier test cannot answer a
        // connect.
        StandInEarbuds.clear()
        AppHost.grantBluetooth()
        AppHost.idle(2_000)
    }

    /**
     * setup() takes the activity through its start-up lifecycle, and storing it in main is what
     * sent() and AppHost.send depend on.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main = it }

    /** An OS-connected CAMPAGNE CT101 earbud on [version]; returns once the app shows it connected. */
    private fun connect(version: String = "1.2.0") {
        // The earbud reports an OS-level A2DP connection and both battery levels; connect()
        // returns only after a script containing updateConnectionState('CONNECTED' is recorded,
        // which it waits up to 15 s for.
        bud = StandInEarbuds.add(StandInEarbud(
            address = "00:1A:7D:DA:71:13", name = "TWS Earbuds", modelCode = "CT101", vendorName = "CAMPAGNE",
            serialNumber = "SN-0001", applicationVersion = version, osConnectedA2dp = true,
            batteryLevels = mapOf(Battery.LEFT_DEVICE to 80, Battery.RIGHT_DEVICE to 70)
        ))
        open()
        assertTrue(AppHost.waitFor(15_000) { sent("updateConnectionState('CONNECTED'").isNotEmpty() })
    }

    /**
     * Matches by substring over every recorded script, so a short part can match several calls.
     */
    private fun sent(part: String) = AppHost.scripts(main).filter { part in it }
    /**
     * The part doubles as the failure message and names the script that never appeared.
     */
    private fun waitSent(part: String) = assertTrue(part, AppHost.waitFor { sent(part).isNotEmpty() })
    private fun events() = server.events.drop(eventsBefore)
    private fun eventNames() = events().map { it["event"] }
    /**
     * Values are spliced into the JSON unescaped, so they must not contain quotes; with no URL
     * given, the app receives an empty downloadUrl.
     */
    private fun startDfu(version: String, model: String, url: String = "") = AppHost.send(main,
        """{"action":"startDFU","version":"$version","model":"$model","downloadUrl":"$url"}""")
    /**
     * Takes the single recorded call of fn (single() fails on zero calls or several) and parses
     * its argument, so "updateFirmwareList([{...}])" becomes "[{...}]".
     */
    private fun listArg(fn: String) = JSONArray(sent("$fn(").single().substringAfter("$fn(").removeSuffix(")"))

    @Test
    fun olderFirmwareOnConnectGetsUpdateNotice() {
        connect("1.2.0")
        waitSent("notifyUpdateAvailable")
        // The notice offers 1.10.0 over 1.2.0, so versions are compared part by part as numbers
        // (10 > 2), not as text.
        assertTrue("\"version\":\"1.10.0\"" in sent("notifyUpdateAvailable").single())
        assertTrue(sent("updateFirmwareState").any { "\"rawVersion\":\"1.2.0\"" in it })
        val wanted = listOf("device_connected", "model_accessed", "firmware_update_notified")
        assertTrue(AppHost.waitFor { eventNames().containsAll(wanted) })
        assertEquals("1.10.0", events().single { it["event"] == "firmware_update_notified" }["firmwareVersion"])
    }

    @Test
    fun earbudOnNewestByDeviceAliasGetsNoNotice() {
        connect("CT101-0A00") // an alias of 1.10.0 in the catalogue's deviceVersions
        // After the state arrives, idling gives a late update notice time to be recorded before
        // the test asserts there was none.
        waitSent("\"definitionVersion\":\"1.10.0\"")
        AppHost.idle(1_500)
        assertTrue(sent("notifyUpdateAvailable").isEmpty())
        assertFalse("firmware_update_notified" in eventNames())
        assertEquals("1.10.0", FirmwareVersionStore(AppHost.app).getDefinitionVersion("CT101"))
    }

    @Test
    fun firmwareListsForConnectedModelAndForAllModels() {
        connect()
        AppHost.send(main, """{"action":"fetchFirmwareList"}""")
        waitSent("updateFirmwareList(")
        val list = listArg("updateFirmwareList")
        // The connected model's list comes newest first, in the same numeric order.
        assertEquals(listOf("1.10.0", "1.2.0", "1.0.0"), (0 until list.length()).map { list.getJSONObject(it).getString("version") })
        AppHost.send(main, """{"action":"fetchAllFirmwareList"}""")
        waitSent("updateAllFirmwareList(")
        val all = listArg("updateAllFirmwareList")
        assertEquals(setOf("CT101", "CT202"), (0 until all.length()).map { all.getJSONObject(it).getString("model") }.toSet())
        // The all-models list holds five entries, and together they cover exactly these two
        // models.
        assertEquals(5, all.length())
    }

    @Test
    fun startDfuDownloadsImageAndHandsItToUpgrade() {
        connect()
        startDfu("1.10.0", "CT101", imageUrl)
        // The image is read from the server's data directory, so equal bytes show it reached the
        // earbud unchanged through both the download and the upload.
        val image = File(server.dataDir, "firmware/CT101/ct101_1.10.0.bin").readBytes()
        assertTrue(AppHost.waitFor(20_000) { bud.receivedImage?.contentEquals(image) == true })
        // While the image is fetched, the progress script carries the downloading status text.
        assertTrue(sent("'ダウンロード中')").isNotEmpty())
    }

    @Test
    fun unknownFirmwareVersionFailsDownload() {
        connect()
        // This request has no download URL, and its version is not in the catalogue.
        startDfu("9.9.9", "CT101")
        waitSent("updateDFUProgress(0, 'ERROR')")
        assertTrue(AppHost.waitFor { "download_failed" in eventNames() })
        // The failure must stop before any upgrade starts and must leave no pending version for a
        // later reconnect to claim.
        assertNull(bud.receivedImage)
        assertNull(FirmwareVersionStore(AppHost.app).consumePendingDefinitionVersion("CT101"))
    }

    @Test
    fun identifiedDeviceGetsCachedConfigThenServersConfig() {
        val store = DeviceConfigStore(AppHost.app)
        // Seeds a cached config so the app has something to publish before the server answers.
        store.setConfig("CT101", """{"modelCode":"CT101","config":{"displayName":"Cached"}}""")
        connect()
        assertTrue(AppHost.waitFor { sent("updateAppConfig").size >= 2 })
        val configs = sent("updateAppConfig")
        // The cached config is published first and the server's second, and the server's then
        // replaces the cached copy in the store.
        assertTrue("Cached" in configs[0])
        assertTrue("CT101 Wireless Earbuds" in configs[1])
        assertTrue("CT101 Wireless Earbuds" in store.getConfig("CT101")!!)
    }

    @Test
    fun configPreviewCachesWithoutPublishing() {
        // No earbud is connected in this test.
        open()
        AppHost.send(main, """{"action":"fetchDeviceConfigPreview","model":"CT101"}""")
        assertTrue(AppHost.waitFor { DeviceConfigStore(AppHost.app).getConfig("CT101") != null })
        // Once the config is in the store, a short idle lets any late publish show up before the
        // test asserts there was none.
        AppHost.idle(200)
        assertTrue(sent("updateAppConfig").isEmpty())
    }

    @Test
    fun upgradeNamedByModelAliasIsRecognisedOnReconnect() {
        connect()
        // The alias model code is sent together with the CT101 image URL.
        startDfu("1.10.0", "CT101/2", imageUrl)
        // The 30 s wait covers the download, the chunked upload, the confirmation and the earbud's
        // reboot and reconnect.
        assertTrue(AppHost.waitFor(30_000) { "dfu_completed" in eventNames() })
        assertEquals("CT101/2", events().single { it["event"] == "dfu_completed" }["modelCode"])
        // In the expected state JSON, the slash appears escaped as \/.
        val state = """"displayModelCode":"CT101\/2""""
        waitSent(state)
        // The state sent after the reconnect already carries the version installed under the
        // alias.
        assertTrue(""""definitionVersion":"1.10.0"""" in sent(state).single())
    }
}
