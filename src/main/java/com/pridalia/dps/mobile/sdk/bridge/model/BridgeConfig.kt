package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * What a bridge page shows: the page to load and the threshold it starts with.
 */
open class BridgeConfig(val url: String, val threshold: String)
