/*
 * Specializes BridgeFragment by fixing its third constructor flag to false.
 */
package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

class BridgeView: BridgeFragment
{
    constructor()

    // This false flag is the only difference from BridgePopup, which passes true.
    constructor(activity: Activity, config: BridgeConfig): super(activity, config, false)
    {
    }
}
