package com.pridalia.dps.mobile.sdk

import android.webkit.JavascriptInterface
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

/**
 * Defines the behavior of a ``Permission Bridge``
 *
 * @property fragment BridgeFragment variable
 * @property evaluateJS Evaluating Java Script
 */
class PermissionBridge(val fragment: BridgeFragment,
                       val evaluateJS:(String) -> Unit): PermissionInterface {

    @JavascriptInterface
    override fun checkPermissions() {
        IntentLauncher.reportPermissions(fragment, evaluateJS)
    }
}
