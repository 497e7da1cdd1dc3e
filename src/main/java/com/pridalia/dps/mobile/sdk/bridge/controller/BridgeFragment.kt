/*
 * Hosts the page. onCreate builds the JavascriptBridge and points SessionState.evaluateJS at this
 * fragment. onCreateView creates a WebView with JavaScript and DOM storage on, exposes the bridge
 * to the page as window.Android and loads the config's URL. onDestroyView releases the WebView.
 * evaluateJS is how the bridges answer the page.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.pridalia.dps.mobile.sdk.JavascriptBridge
import com.pridalia.dps.mobile.sdk.SessionState
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/**
 * Shows the page of its config in a WebView and exposes a JavascriptBridge to it.
 */
open class BridgeFragment() : Fragment() {
    /**
     * This stays null when the framework recreates the fragment through the no-argument
     * constructor, and then no page is loaded.
     */
    var config: BridgeConfig? = null
        private set
    var isPopup = false
        private set
    private var threshold = ""
    var webView: WebView? = null
        private set
    lateinit var javascriptBridge: JavascriptBridge
        private set

    constructor(activity: Activity, config: BridgeConfig, isPopup: Boolean) : this() {
        this.config = config
        this.isPopup = isPopup
        this.threshold = config.threshold
    }

    fun setThreshold(threshold: String) {
        this.threshold = threshold
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bridge is built here so it exists before onCreateView registers it; reading
        // javascriptBridge before onCreate throws, because it is lateinit.
        javascriptBridge = JavascriptBridge(activity, this) { script -> evaluateJS(script) }
        // SessionState is shared, so scripts sent through it reach the fragment created most
        // recently.
        SessionState.evaluateJS = { script -> evaluateJS(script) }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = WebView(requireContext())
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = WebViewClient()
        page.addJavascriptInterface(javascriptBridge, JS_INTERFACE)
        config?.let { page.loadUrl(it.url) }
        webView = page
        return page
    }

    override fun onDestroyView() {
        webView?.destroy()
        // Clearing the reference makes later evaluateJS calls do nothing instead of touching a
        // destroyed WebView.
        webView = null
        super.onDestroyView()
    }

    /**
     * Runs script in the page, on the UI thread.
     */
    fun evaluateJS(script: String) {
        // While the fragment is detached, activity is null and the script is dropped.
        activity?.runOnUiThread { webView?.evaluateJavascript(script, null) }
    }

    companion object {
        const val JS_INTERFACE = "Android"
    }
}
