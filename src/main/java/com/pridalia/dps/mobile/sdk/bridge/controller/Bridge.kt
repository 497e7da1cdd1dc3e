/*
 * Creates the two ways of showing a bridge page from one activity and config. Each call makes a
 * new instance, so callers must keep the one they attach.
 */
package com.pridalia.dps.mobile.sdk.bridge.controller

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.bridge.view.BridgePopup
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView

/**
 * Builds the fragments that show a bridge page.
 */
class Bridge(private val activity: Activity, private val config: BridgeConfig) {
    fun view(): BridgeView = BridgeView(activity, config)

    fun popup(): BridgePopup = BridgePopup(activity, config)
}
