/*
 * Sets up process-wide state when the app starts: a crash handler that appends uncaught exceptions
 * to crash.log before handing them on, the API client, and the GAIA client service with an
 * OnkyoV3Vendor registered on it. The vendor is built from the GAIA manager's sender and a
 * device-information publisher, and is kept in the companion object so other code can reach it
 * after onCreate.
 */
package jp.co.cytarel.onkyo.tws

import android.app.Application
import android.util.Log

import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.qualcomm.qti.gaiaclient.core.publications.qtil.publishers.DeviceInformationPublisher

import dagger.hilt.android.HiltAndroidApp

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.co.cytarel.onkyo.tws.native_.gaia.OnkyoV3Vendor
import jp.co.cytarel.onkyo.tws.network.APIClient

@HiltAndroidApp
class OnkyoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Installed first, so an exception thrown by any later setup step is also written to
        // crash.log.
        installCrashLogger()
        APIClient.initialize(this)

        // Initialize GAIA client service
        GaiaClientService.prepare(this)

        // Register OnkyoV3 vendor
        val gaiaManager = GaiaClientService.getGaiaManager()
        val qtilManager = GaiaClientService.getQtilManager()
        // When the QTIL manager or its basic plugin is null, a fresh publisher is made, so the
        // vendor always receives one.
        val deviceInfoPublisher = qtilManager?.basicPlugin?.deviceInformationPublisher
            ?: DeviceInformationPublisher()

        val sender = gaiaManager.sender
        onkyoVendor = OnkyoV3Vendor(sender, deviceInfoPublisher)
        gaiaManager.registerVendor(onkyoVendor)
    }

    private fun installCrashLogger() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                val stacktrace = StringWriter().also { writer ->
                    throwable.printStackTrace(PrintWriter(writer))
                }.toString()
                File(filesDir, "crash.log").appendText(
                    "[$timestamp] thread=${thread.name}\n$stacktrace\n",
                    Charsets.UTF_8
                )
                Log.e("OnkyoApplication", "Uncaught exception on ${thread.name}", throwable)
            }
            // Handing on to the earlier handler keeps whatever crash handling was installed before
            // this one.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        GaiaClientService.release(this)
    }

    companion object {
        /**
         * Assigned only in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var onkyoVendor: OnkyoV3Vendor
            private set
    }
}
