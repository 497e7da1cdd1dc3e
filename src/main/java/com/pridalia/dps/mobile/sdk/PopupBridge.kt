/*
 * Removes a popup bridge fragment from its parent's fragment manager; for a non-popup the call
 * does nothing.
 */
package com.pridalia.dps.mobile.sdk

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

/**
 * Closes the popup that shows the page.
 */
class PopupBridge(private val fragment: BridgeFragment) : PopupInterface {
    override fun dismissPopup() {
        if (!fragment.isPopup) return
        fragment.activity?.runOnUiThread {
            // This is checked again because the fragment may be gone before the posted block runs.
            if (fragment.isAdded) {
                fragment.parentFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }
    }
}
