package com.pridalia.dps.mobile.sdk

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * Keeps the page's tags in the SDK's preferences and tells the page when its session times out.
 */
class SessionBridge(private val fragment: BridgeFragment) : SessionInterface {

    /**
     * Hands the page the value kept under name.
     */
    override fun fetchTag(name: String) {
        val value = PrefsStore.getPref(fragment.requireContext(), name)
        SessionState.evaluateJS("window.onTag(${JSONObject().put("name", name).put("value", value)})")
    }

    /**
     * Keeps url under name, then hands it to the page.
     */
    override fun fetchTag(name: String, url: String) {
        PrefsStore.putPref(fragment.requireContext(), name, url)
        fetchTag(name)
    }

    override fun sessionTimeout() {
        SessionState.sessionTimeout = System.currentTimeMillis()
        SessionState.evaluateJS("window.onSessionTimeout(${SessionState.sessionTimeout})")
    }

    /**
     * Also keeps the time of the timeout under name.
     */
    override fun sessionTimeout(name: String) {
        sessionTimeout()
        PrefsStore.putPref(fragment.requireContext(), name, SessionState.sessionTimeout.toString())
    }
}
