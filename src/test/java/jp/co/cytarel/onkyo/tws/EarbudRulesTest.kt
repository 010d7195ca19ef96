package jp.co.cytarel.onkyo.tws

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery.LEFT_DEVICE
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery.RIGHT_DEVICE
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber
import com.qualcomm.qti.gaiaclient.core.standin.StandInEarbuds
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.FlowControlType
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState
import com.qualcomm.qti.libraries.upgrade.messages.UpgradeAlert
import jp.co.cytarel.onkyo.tws.native_.ble.KnownDeviceStore
import jp.co.cytarel.onkyo.tws.run.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EarbudRulesTest : EarbudHost() {
    /**
     * With X the only earbud, the page gets FAILED. Over the next 10 s of looper time X is
     * searched only once, never connected and never stored.
     */
    @Test fun otherVendorAloneIsRejectedOnceAndNotStored() {
        val other = bud(X, vendor = "OTHERCO")
        launch()
        await("updateConnectionState('FAILED', '$X')")
        AppHost.idle(10_000)
        assertFalse(other.gaiaConnected)
        assertFalse(sent("'CONNECTED', '$X'"))
        assertEquals(1, js().count { "'SEARCHING', '$X'" in it }) // not connected again and again
        assertEquals(0, KnownDeviceStore(AppHost.app).all().length())
    }

    /**
     * Both earbuds are stored, B second; the test expects B connected without A ever being
     * searched.
     */
    @Test fun lastUsedEarbudIsVerifiedBeforeOthers() {
        bud()
        val b = bud(B)
        KnownDeviceStore(AppHost.app).run {
            upsert("serial:SN-13", A, "CT101", "CAMPAGNE", "SN-13")
            upsert("serial:SN-14", B, "CT101", "CAMPAGNE", "SN-14")
        }
        launch()
        await("'CONNECTED', '$B'")
        assertTrue(b.gaiaConnected)
        assertFalse(sent("'SEARCHING', '$A'"))
    }

    @Test fun staleNoiseReportWhileChangeIsPendingIsIgnored() {
        val b = connected()
        b.noiseControlMode = 1 // changed on the earbud; the app still shows 0
        main.fetchAncState() // the answer (1) arrives after the change to 2 is pending
        main.setNoiseControlMode(2)
        AppHost.idle(100)
        // The stale 1 must never reach the page, not even briefly before the 2.
        assertFalse(sent("\"noiseControlMode\":1"))
        assertEquals(2, audio()["noiseControlMode"])
    }

    /**
     * With left at 20 % and right at 90 %, the upgrade must stop with BATTERY_LOW before any
     * progress report or image transfer.
     */
    @Test fun lowBatteryStopsFirmwareUpgrade() {
        val b = connected(bud(levels = mapOf(LEFT_DEVICE to 20, RIGHT_DEVICE to 90)))
        mark()
        send("startDFU", "version" to "1.10.0", "model" to "CT101")
        AppHost.idle(5_000)
        assertTrue(since().any { "showError('BATTERY_LOW'" in it })
        assertFalse(since().any { "updateDFUProgress" in it })
        assertNull(b.receivedImage)
    }

    @Test fun dfuReconnectGivesUpAfterTenAttempts() {
        connected()
        // Removing the earbud at REBOOT means no real reconnect can end the upgrade; only the
        // time-outs can.
        GaiaClientService.getPublicationManager().subscribe(object : UpgradeSubscriber {
            // The earbud does not come back from its reboot.
            override fun onProgress(progress: UpgradeProgress) { if (progress.state == UpgradeState.REBOOT) StandInEarbuds.remove(A) }
            override fun onError(error: UpgradeFail) {}
            override fun onChunkSize(type: ChunkSizeType, size: Int) {}
            override fun onFlowControl(type: FlowControlType, enabled: Boolean) {}
            override fun onAlert(alert: UpgradeAlert, raised: Boolean) {}
        })
        send("startDFU", "version" to "1.10.0", "model" to "CT101")
        await("updateDFUProgress(100, '再起動中')")
        mark()
        // The GAIA library's reconnect time-outs, as BLEManager reports them to the activity.
        repeat(10) { main.onConnectionStateChanged("RECONNECTION_TIME_OUT", A) }
        AppHost.idle(100)
        // Ten time-outs must pass without a failure; the eleventh below must fail the upgrade and
        // then report disconnected with an empty address.
        assertFalse(since().any { "'FAILED'" in it })
        main.onConnectionStateChanged("RECONNECTION_TIME_OUT", A)
        AppHost.idle(100)
        awaitInOrder("updateDFUProgress(0, 'FAILED')", "updateConnectionState('DISCONNECTED', '')")
    }
}
