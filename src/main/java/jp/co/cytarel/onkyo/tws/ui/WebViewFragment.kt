/*
 * Builds a WebView as the fragment's whole view, with JavaScript and file access on, and loads
 * whatever index URL HTMLCacheManager resolves. [webBridge] must be set before onCreateView,
 * because it is attached only there. [onPageLoaded] is read each time a page finishes, so it can
 * be set later. evaluateJavascript hops to the UI thread.
 */
package jp.co.cytarel.onkyo.tws.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import jp.co.cytarel.onkyo.tws.cache.HTMLCacheManager
import jp.co.cytarel.onkyo.tws.native_.webbridge.WebBridgeInterface

/**
 * Shows the web UI: the cached page, else the bundled one, with [webBridge] as its JavaScript
 * interface "Android".
 */
class WebViewFragment : Fragment() {

    var webBridge: WebBridgeInterface? = null
    var onPageLoaded: (() -> Unit)? = null
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebView(requireContext())
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = true
        webBridge?.let { view.addJavascriptInterface(it, "Android") }
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                onPageLoaded?.invoke()
            }
        }
        view.loadUrl(HTMLCacheManager.resolveIndexUrl(requireContext()))
        webView = view
        return view
    }

    override fun onDestroyView() {
        // Cleared so that a script evaluated after the view is gone does nothing, and a destroyed
        // WebView is never touched.
        webView = null
        super.onDestroyView()
    }

    /**
     * Does nothing when the fragment has no activity or no view, so a script sent at such a time
     * is lost.
     */
    fun evaluateJavascript(script: String) {
        activity?.runOnUiThread { webView?.evaluateJavascript(script, null) }
    }
}
