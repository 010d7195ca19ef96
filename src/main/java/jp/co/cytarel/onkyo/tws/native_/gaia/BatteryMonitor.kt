/*
 * Tracks earbud battery levels over the GAIA client. Once the BATTERY feature is reported, it
 * requests the supported batteries, then their levels, and turns each levels publication into a
 * small JSON string for the listener. Two subscribers drive this chain, and a main-looper Handler
 * re-requests levels after startObserving. supportedBatteries and hasFetched are cleared by reset,
 * so the next connection starts discovery again. lastBatteryJson keeps the latest payload so
 * resendIfAvailable can replay it.
 */
package jp.co.cytarel.onkyo.tws.native_.gaia

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.data.Reason
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.QTILFeature
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.Battery
import com.qualcomm.qti.gaiaclient.core.gaia.qtil.data.battery.BatteryLevel
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.BatterySubscriber
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.QTILFeaturesSubscriber
import com.qualcomm.qti.gaiaclient.core.requests.qtil.GetBatteryLevelsRequest
import com.qualcomm.qti.gaiaclient.core.requests.qtil.GetSupportedBatteriesRequest

import org.json.JSONObject

/**
 * GAIA バッテリー監視。
 *
 * 2段更新:
 * - 遅い方: 登録後1分ごとに強制ポーリング（コマンド応答に依存しない）
 * - 速い方: Subscriber検知 + コマンド応答
 */
class BatteryMonitor {

    companion object {
        /**
         * This is the delay before the first poll and between later polls: 60_000 ms, one minute.
         */
        private const val REFRESH_INTERVAL_MS = 60_000L
    }

    private val TAG = "BatteryMonitor"

    var listener: Listener? = null
    /**
     * Stays empty until onSupportedBatteries arrives, and while it is empty fetchBatteryLevels
     * requests the supported set instead of levels.
     */
    private var supportedBatteries: Set<Battery> = emptySet()

    var lastBatteryJson: String? = null
        private set

    /**
     * Makes the feature callback send the supported-batteries request once, until reset clears it.
     */
    private var hasFetched = false

    /**
     * Non-null only between startObserving and stopObserving, and pollingRunnable reposts itself
     * through it.
     */
    private var pollingHandler: Handler? = null

    interface Listener {
        fun onBatteryUpdated(batteryJson: String)
    }

    private val batterySubscriber = object : BatterySubscriber() {
        override fun onSupportedBatteries(supported: Set<Battery>) {
            Log.d(TAG, "Supported batteries: $supported")
            // Stored before fetching so that fetchBatteryLevels requests levels for exactly this
            // set.
            supportedBatteries = supported
            fetchBatteryLevels()
        }

        override fun onBatteryLevels(levels: Set<BatteryLevel>) {
            Log.d(TAG, "Battery levels: $levels")
            notifyUpdate(levels)
        }
    }

    private val featuresSubscriber = object : QTILFeaturesSubscriber() {
        override fun onFeatureSupported(feature: QTILFeature, version: Int) {
            // Other features are ignored, and a repeated BATTERY report after the first is
            // skipped.
            if (feature == QTILFeature.BATTERY && !hasFetched) {
                Log.d(TAG, "BATTERY feature supported, fetching...")
                hasFetched = true
                fetchSupportedBatteries()
            }
        }

        override fun onFeatureNotSupported(feature: QTILFeature, reason: Reason) {}
        override fun onError(reason: Reason) {}
    }

    private val pollingRunnable = object : Runnable {
        override fun run() {
            fetchBatteryLevels()
            // `this` is the runnable itself, so each run schedules the next one until
            // stopObserving removes it or clears the handler.
            pollingHandler?.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    fun startObserving() {
        val pm = GaiaClientService.getPublicationManager()
        pm.subscribe(batterySubscriber)
        pm.subscribe(featuresSubscriber)
        // The first poll comes one interval after start, not at once, so earlier levels depend on
        // the feature-subscriber path.
        pollingHandler = Handler(Looper.getMainLooper()).also {
            it.postDelayed(pollingRunnable, REFRESH_INTERVAL_MS)
        }
    }

    fun stopObserving() {
        val pm = GaiaClientService.getPublicationManager()
        pm.unsubscribe(batterySubscriber)
        pm.unsubscribe(featuresSubscriber)
        pollingHandler?.removeCallbacks(pollingRunnable)
        // Clearing the handler also stops a run already in progress from reposting, because it
        // posts through pollingHandler?.
        pollingHandler = null
    }

    /**
     * Subscriptions and polling are left running, and resendIfAvailable does nothing until new
     * levels arrive.
     */
    fun reset() {
        supportedBatteries = emptySet()
        hasFetched = false
        lastBatteryJson = null
    }

    fun resendIfAvailable() {
        lastBatteryJson?.let { listener?.onBatteryUpdated(it) }
    }

    /**
     * Results come back through batterySubscriber, not as a return value. When the set is unknown,
     * for example after reset, a poll falls back to discovery.
     */
    fun fetchBatteryLevels() {
        if (supportedBatteries.isNotEmpty()) {
            GaiaClientService.getRequestManager()
                .execute(null, GetBatteryLevelsRequest(supportedBatteries))
        } else {
            fetchSupportedBatteries()
        }
    }

    private fun fetchSupportedBatteries() {
        GaiaClientService.getRequestManager()
            .execute(null, GetSupportedBatteriesRequest())
    }

    /**
     * With {LEFT 80, RIGHT 255} this gives {"left":80,"right":-1,"case":-1,"caseSupported":false}.
     * With only SINGLE 60, both sides get 60.
     */
    private fun notifyUpdate(levels: Set<BatteryLevel>) {
        var left = -1
        var right = -1
        var single = -1

        for (level in levels) {
            // A reading of 255 is skipped, so that side stays -1 unless a single-device value
            // fills it.
            if (level.level == 255) continue
            when (level.battery) {
                Battery.LEFT_DEVICE -> left = level.level
                Battery.RIGHT_DEVICE -> right = level.level
                Battery.SINGLE_DEVICE -> single = level.level
                else -> {}
            }
        }

        val batteryJson = JSONObject().apply {
            put("left", if (left >= 0) left else if (single >= 0) single else -1)
            put("right", if (right >= 0) right else if (single >= 0) single else -1)
            // Case values are constant here, since no case battery is read.
            put("case", -1)
            put("caseSupported", false)
        }

        val json = batteryJson.toString()
        // Cached before notifying so a later resendIfAvailable can deliver the same payload.
        lastBatteryJson = json
        listener?.onBatteryUpdated(json)
    }
}
