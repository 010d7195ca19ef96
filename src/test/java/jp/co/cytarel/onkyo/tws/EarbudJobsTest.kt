package jp.co.cytarel.onkyo.tws

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery.LEFT_DEVICE
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery.RIGHT_DEVICE
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery.SINGLE_DEVICE
import com.qualcomm.qti.gaiaclient.core.standin.RawCommand
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbud
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.native_.gaia.FirmwareVersionStore
import jp.co.cytarel.onkyo.tws.run.AppHost
import jp.co.cytarel.onkyo.tws.run.RecordingWebView
import jp.co.cytarel.onkyo.tws.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plays the page against stand-in earbuds: launch, send actions, read what the page was sent. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class EarbudHost {
    /**
     * The addresses differ only in their last two characters, so bud() derives distinct names and
     * serials from them, e.g. A gives TWS 13 and SN-13.
     */
    companion object {
        const val A = "00:1A:7D:DA:71:13"
        const val B = "00:1A:7D:DA:71:14"
        const val C = "00:1A:7D:DA:71:15"
        /** Another vendor's earbud; sorts before A, so it is verified first. */
        const val X = "00:1A:7D:DA:71:01"
    }

    lateinit var main: MainActivity
    /**
     * Count of recorded scripts at the last mark(); since() drops that many.
     */
    private var mark = 0

    /**
     * Runs before each test: AppHost starts the server only if it isn't running yet, and clearing
     * the list keeps an earlier test's earbuds from being found.
     */
    @Before fun reset() {
        AppHost.server()
        StandInEarbuds.clear()
    }

    /**
     * Registers an earbud the phone reports as A2DP-connected; with the defaults its battery reads
     * left 80 and right 70.
     */
    fun bud(address: String = A, vendor: String = "CAMPAGNE", levels: Map<Battery, Int> = mapOf(LEFT_DEVICE to 80, RIGHT_DEVICE to 70)) =
        StandInEarbuds.add(StandInEarbud(address, "TWS ${address.takeLast(2)}", "CT101", vendor, "CT101 Black",
            "SN-${address.takeLast(2)}", "1.2.0", levels, osConnectedA2dp = true))

    /**
     * Grants Bluetooth and idles 2 s of looper time before creating MainActivity directly,
     * skipping the splash.
     */
    fun launch() {
        AppHost.grantBluetooth()
        AppHost.idle(2_000)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Launches with [b] the only earbud and waits until it is connected and its audio state read. */
    fun connected(b: StandInEarbud = bud()): StandInEarbud {
        launch()
        await("updateConnectionState('CONNECTED', '${b.address}')")
        // await returns at the first CONNECTED; these extra 5 s are the wait for the audio-state
        // answers that the tests then read.
        AppHost.idle(5_000)
        return b
    }

    fun js() = AppHost.scripts(main)
    fun sent(s: String) = js().any { s in it }
    /**
     * Fails with the missing text if no script contains it within [ms] of looper time (30 s by
     * default).
     */
    fun await(s: String, ms: Long = 30_000) = assertTrue("page never got $s", AppHost.waitFor(ms) { sent(s) })
    fun mark() { mark = js().size }
    fun since() = js().drop(mark)
    /** The page got [s] in this order since the last mark(), waiting for it up to 30 s. */
    fun awaitInOrder(vararg s: String) = assertTrue("not in order: ${s.toList()}", AppHost.waitFor(30_000) {
        // Walks the scripts since mark() once, and each script that contains the next expected
        // text advances i by one. For example, with scripts [DISCONNECTED A, other, CONNECTED B]
        // and two expected items, i ends at 2. Unrelated scripts may sit between matches, but one
        // script never satisfies two items.
        var i = 0
        since().forEach { if (i < s.size && s[i] in it) i++ }
        i == s.size
    })
    /** The argument of the last `fn(...)` call the page got. */
    fun last(fn: String) = js().last { "$fn(" in it }.substringAfter("$fn(").substringBeforeLast(")")
    fun audio() = JSONObject(last("updateAudioControl"))
    /**
     * Sends a JSON object holding "action" plus the given pairs, e.g. send("selectDevice",
     * "address" to B).
     */
    fun send(action: String, vararg kv: Pair<String, Any>) =
        AppHost.send(main, JSONObject(mapOf("action" to action, *kv)).toString())

    /** Sends [action] and returns the first command the earbud then got. */
    fun act(b: StandInEarbud, action: String, vararg kv: Pair<String, Any>): RawCommand? {
        // Index of the next command, so commands from before this action don't count; the result
        // is null if nothing arrived within the 50 + 100 ms of looper time idled.
        val n = b.receivedCommands.size
        send(action, *kv)
        AppHost.idle(100)
        return b.receivedCommands.getOrNull(n)
    }

    /**
     * The expected command as the earbud records it: [command] OR-ed into 0x0300 under first field
     * 0x000A, so raw(0x14, 1) is command 0x0314 with payload [1].
     */
    fun raw(command: Int, vararg payload: Int) = RawCommand(0x000A, 0x0300 or command, payload.toList())

    /**
     * Idles so the app's receivers run before the caller checks anything.
     */
    fun broadcast(intent: Intent) {
        AppHost.app.sendBroadcast(intent)
        AppHost.idle(100)
    }

    fun device(address: String): BluetoothDevice =
        (AppHost.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(address)

    /**
     * The OS broadcast for a lost A2DP link to [address]; the device extra comes from the
     * adapter's getRemoteDevice.
     */
    fun a2dpDisconnected(address: String) = broadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address)))

    fun adapter(state: Int) = broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
}

class EarbudJobsTest : EarbudHost() {
    /**
     * X sorts first and is asked its vendor name, yet it is never GAIA-connected, sent CONNECTED
     * or stored. Both earbuds appear in the device list, and only A is connected and remembered
     * with its model code.
     */
    @Test fun discoverVerifyAndConnectCampagneEarbudOnly() {
        val other = bud(X, vendor = "OTHERCO")
        bud()
        launch()
        await("updateConnectionState('CONNECTED', '$A')")
        assertTrue(js().any { "updateDeviceList" in it && A in it && X in it })
        val info = JSONObject(last("updateDeviceInfo"))
        assertEquals(listOf("CT101", "SN-13", "1.2.0"), listOf("modelCode", "serialNumber", "firmwareVersion").map(info::getString))
        val known = KnownDeviceStore(AppHost.app).all()
        assertEquals(1, known.length())
        assertEquals(A, known.getJSONObject(0).getString("address"))
        assertEquals("CT101", known.getJSONObject(0).getString("modelCode"))
        assertTrue(raw(0x66) in other.receivedCommands) // its vendor name was asked
        assertFalse(other.gaiaConnected)
        assertFalse(sent("'CONNECTED', '$X'"))
    }

    @Test fun selectDeviceAndRescan() {
        bud()
        // B's different firmware version makes its rawVersion in the page's scripts proof that the
        // switch reached it.
        val b = bud(B).apply { applicationVersion = "1.10.0" }
        launch()
        await("'CONNECTED', '$A'")
        AppHost.idle(3_000)
        mark()
        send("selectDevice", "address" to B)
        awaitInOrder("'DISCONNECTED', '$A'", "'CONNECTED', '$B'", "\"rawVersion\":\"1.10.0\"")
        assertTrue(b.gaiaConnected)
        val info = JSONObject(last("updateDeviceInfo"))
        assertEquals(listOf("SN-14", "1.10.0"), listOf("serialNumber", "firmwareVersion").map(info::getString))
        assertTrue(KnownDeviceStore(AppHost.app).all().toString().contains("serial:SN-14"))
        // C doesn't exist yet, so the selection fails, and the asserts check that B stays
        // connected.
        send("selectDevice", "address" to C)
        await("'FAILED', '$C'")
        assertTrue(b.gaiaConnected)
        bud(C)
        AppHost.idle(3_000)
        mark()
        // After C is added, only a fresh scan must bring it into a device list.
        send("scan")
        assertTrue(AppHost.waitFor(5_000) { since().any { "updateDeviceList" in it && C in it } })
    }

    /**
     * With osConnectedA2dp false the app starts searching. Cancelling must report DISCONNECTED
     * with an empty address at once, and no FAILED may follow in the next 31 s of looper time.
     */
    @Test fun cancelConnectionSearchStopsSearchAfterLostLink() {
        val b = connected()
        b.osConnectedA2dp = false
        mark()
        a2dpDisconnected(A)
        awaitInOrder("'DISCONNECTED', '$A'", "'SEARCHING', '$A'")
        mark()
        send("cancelConnectionSearch")
        assertTrue(since().any { "updateConnectionState('DISCONNECTED', '')" in it })
        AppHost.idle(31_000)
        assertFalse(since().any { "'FAILED'" in it })
    }

    @Test fun disconnectDropsLinkAndSearchFollows() {
        val b = connected()
        mark()
        send("disconnect")
        // Checked right after send's 50 ms idle: the GAIA link is dropped before any state reaches
        // the page.
        assertFalse(b.gaiaConnected)
        awaitInOrder("'DISCONNECTED', '$A'", "'SEARCHING', '$A'")
    }

    /**
     * Left is reported as 255 alongside a single-device level of 55; the page's left must show 55,
     * while right shows its own 40.
     */
    @Test fun batteryLevelsReachPageOnConnectAndEveryMinute() {
        val b = connected(bud(levels = mapOf(LEFT_DEVICE to 255, RIGHT_DEVICE to 40, SINGLE_DEVICE to 55)))
        val battery = JSONObject(last("updateBatteryInfo"))
        assertEquals(55, battery.getInt("left"))
        assertEquals(40, battery.getInt("right"))
        b.batteryLevels[RIGHT_DEVICE] = 35
        AppHost.idle(60_000)
        assertEquals(35, JSONObject(last("updateBatteryInfo")).getInt("right"))
    }

    @Test fun noiseControlGoesToEarbudAndItsStateComesBack() {
        val b = connected()
        // Enabling ANC sends command 0x0314 with payload 1, which puts the earbud in mode 1;
        // setting mode 2 sends the same command with 2.
        assertEquals(raw(0x14, 1), act(b, "setAncState", "enabled" to true))
        assertEquals(listOf(1, true), listOf(b.noiseControlMode, audio()["ancEnabled"]))
        assertEquals(raw(0x14, 2), act(b, "setNoiseControlMode", "mode" to 2))
        assertEquals(listOf(2, 2), listOf(b.noiseControlMode, audio()["noiseControlMode"]))
        // Changed on the earbud only, so the 0 the page then shows must come from the 0x0315 read.
        b.noiseControlMode = 0
        assertEquals(raw(0x15), act(b, "getAncState"))
        assertEquals(0, audio()["noiseControlMode"])
    }

    @Test fun gameModeGoesToEarbudAndWithoutEarbudLastValuesAreRepublished() {
        val b = connected()
        assertEquals(raw(0x12, 1), act(b, "setGameModeState", "enabled" to true))
        assertEquals(listOf(true, true), listOf(b.gameMode, audio()["gameModeEnabled"]))
        b.gameMode = false
        assertEquals(raw(0x13), act(b, "getGameModeState"))
        assertEquals(false, audio()["gameModeEnabled"])
        // With A gone, setting game mode cannot reach an earbud, and the app must republish the
        // last known false with no pending value.
        StandInEarbuds.remove(A)
        AppHost.idle(1_000)
        mark()
        send("setGameModeState", "enabled" to true)
        val republished = since().last { "updateAudioControl" in it }
        assertTrue(republished, "\"gameModeEnabled\":false,\"pendingGameModeEnabled\":null" in republished)
    }

    @Test fun voiceGuidanceGoesToEarbudAndItsStateComesBack() {
        val b = connected()
        // Disabling guidance sends 0x0338 with payload 4, which leaves the earbud's guidance
        // volume at 4; setting level 2 sends the same command with 2.
        assertEquals(raw(0x38, 4), act(b, "setVoiceGuidanceState", "enabled" to false))
        assertEquals(listOf(4, false), listOf(b.guidanceVolume, audio()["voiceGuidanceEnabled"]))
        assertEquals(raw(0x38, 2), act(b, "setVoiceGuidanceVolume", "level" to 2))
        assertEquals(listOf(2, 2), listOf(b.guidanceVolume, audio()["voiceGuidanceVolume"]))
        b.guidanceVolume = 3
        assertEquals(raw(0x39), act(b, "getVoiceGuidanceState"))
        assertEquals(3, audio()["voiceGuidanceVolume"])
        // The same disable called straight on onkyoVendor, not through the page, must also leave 4
        // on the earbud.
        OnkyoApplication.onkyoVendor.setVoiceGuidanceEnabled(false)
        AppHost.idle(100)
        assertEquals(4, b.guidanceVolume)
    }

    @Test fun firmwareUpgradeRebootsReconnectsAndIsRemembered() {
        val b = connected()
        mark()
        send("startDFU", "version" to "1.10.0", "model" to "CT101")
        // Two 100 % progress reports with different labels, then a reconnect to A and completion,
        // all in this order.
        awaitInOrder("updateDFUProgress(100, '転送中')", "updateDFUProgress(100, '再起動中')",
            "'CONNECTED', '$A'", "onFirmwareUpdateCompleted()")
        assertFalse(since().any { "'ERROR'" in it || "'FAILED'" in it })
        assertEquals("1.10.0", b.applicationVersion)
        assertTrue(b.gaiaConnected)
        assertEquals("1.10.0", FirmwareVersionStore(AppHost.app).getDefinitionVersion("CT101"))
        // After the reboot, the new link must still carry commands.
        AppHost.idle(3_000)
        act(b, "setGameModeState", "enabled" to true)
        assertTrue(b.gameMode)
    }

    @Test fun debugActionsReachEarbud() {
        // These actions are debug-only (PageJobsTest checks that), so the test requires a debug
        // build.
        assertTrue(BuildConfig.DEBUG)
        val b = connected()
        assertEquals(raw(0x63, 2, 3), act(b, "playVoicePrompt", "groupId" to 2, "promptId" to 3))
        assertEquals(2 to 3, b.lastPrompt)
        assertEquals(raw(0x67, 5), act(b, "setVoiceMode", "mode" to 5))
        assertEquals(5, b.voiceMode)
        assertEquals(raw(0x14, 2), act(b, "testRawNoiseControlMode", "mode" to 2))
        assertEquals(2, b.noiseControlMode)
        // Command 0x0317 arrives as raw(0x17, ...), and the payload value 300 must reach the
        // earbud as 255.
        assertEquals(raw(0x17, 1, 255), act(b, "testRawGaiaCommand", "command" to 0x0317, "payload" to listOf(1, 300)))
        act(b, "testStandardAudioCurationAnc", "enabled" to true)
        assertEquals(1, b.noiseControlMode)
        act(b, "testLegacyAnc", "enabled" to false)
        assertEquals(0, b.noiseControlMode)
    }

    @Test fun bluetoothBroadcasts() {
        connected()
        mark()
        // osConnectedA2dp stays true here, so after the link-lost broadcast the search must find A
        // again and reconnect.
        a2dpDisconnected(A)
        awaitInOrder("'DISCONNECTED', '$A'", "'SEARCHING', '$A'", "'CONNECTED', '$A'")
        AppHost.idle(3_000)
        mark()
        adapter(BluetoothAdapter.STATE_OFF)
        awaitInOrder("'DISCONNECTED', '$A'", "onBluetoothStateChanged(false)")
        AppHost.idle(5_000)
        bud(C)
        mark()
        adapter(BluetoothAdapter.STATE_ON)
        // With the adapter back on, C, which was added while Bluetooth was off, must turn up in
        // some script after onBluetoothStateChanged(true).
        awaitInOrder("onBluetoothStateChanged(true)", C)
    }
}
