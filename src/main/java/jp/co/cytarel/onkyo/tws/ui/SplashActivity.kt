package jp.co.cytarel.onkyo.tws.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import jp.co.cytarel.onkyo.tws.R
import jp.co.cytarel.onkyo.tws.cache.HTMLCacheManager

/**
 * Splash activity shown at app launch.
 *
 * - Displays the splash layout for a minimum duration
 * - Checks for an HTML update in the background and downloads it if one is available
 * - Navigates to MainActivity once the check completes or the minimum splash time elapses
 */
class SplashActivity : AppCompatActivity() {

    private val minimumSplashDurationMs = 1200L
    /**
     * Taken when the activity object is built, so the elapsed time counts from then, not from
     * onCreate.
     */
    private val launchTime = System.currentTimeMillis()
    private val handler = Handler(Looper.getMainLooper())
    private var htmlCheckDone = false
    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val htmlCacheManager = HTMLCacheManager(this)
        htmlCacheManager.listener = object : HTMLCacheManager.Listener {
            override fun onHTMLUpdateAvailable(newVersion: String) {
                Log.d("SplashActivity", "HTML update available: $newVersion")
                htmlCacheManager.downloadAndExtract(newVersion) { success ->
                    if (success) {
                        Log.d("SplashActivity", "HTML cache updated to $newVersion")
                    } else {
                        Log.w("SplashActivity", "HTML cache update failed, using existing")
                    }
                    // Set even on failure so a failed download never holds the splash screen.
                    htmlCheckDone = true
                    navigateWithMinDelay()
                }
            }

            override fun onHTMLUpToDate() {
                htmlCheckDone = true
                navigateWithMinDelay()
            }
        }
        htmlCacheManager.checkForUpdate()

        // After the minimum duration, navigate even if the HTML check has not finished
        handler.postDelayed({
            // The timer also unblocks navigation; by now the remaining delay is about zero.
            htmlCheckDone = true
            navigateWithMinDelay()
        }, minimumSplashDurationMs)
    }

    /**
     * Navigate to MainActivity only after both the html check and the minimum
     * splash duration have elapsed.
     */
    private fun navigateWithMinDelay() {
        if (!htmlCheckDone) return
        val elapsed = System.currentTimeMillis() - launchTime
        // Example: check done at 400 ms, so navigation waits 800 ms more; done at 1500 ms, so no
        // wait.
        val remaining = (minimumSplashDurationMs - elapsed).coerceAtLeast(0L)
        handler.postDelayed({ navigateToMain() }, remaining)
    }

    override fun onDestroy() {
        // Back or a rotation ends this splash: its pending navigation must not start MainActivity.
        navigated = true
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun navigateToMain() {
        if (navigated) return
        // The timer and the HTML callback can both post this; only the first call starts
        // MainActivity.
        navigated = true
        startActivity(Intent(this, MainActivity::class.java))
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        finish()
    }
}
