package com.pridalia.dps.mobile.sdk.bridge.model

import android.net.Uri

/**
 * The payments page: target is its address, and the flow, product and amount go with it as query
 * parameters, with any extra params.
 */
class Zelle(
    val flow: String,
    val target: String,
    threshold: String,
    val product: String,
    val amount: String,
    val isPopup: Boolean,
    val params: Map<String, String>?,
    val options: Map<String, String>?,
    val headers: Map<String, String>?
) : BridgeConfig(pageUrl(target, flow, product, amount, params), threshold) {

    companion object {
        private fun pageUrl(target: String, flow: String, product: String, amount: String, params: Map<String, String>?): String {
            val builder = Uri.parse(target).buildUpon()
                .appendQueryParameter("flow", flow)
                .appendQueryParameter("product", product)
                .appendQueryParameter("amount", amount)
            params?.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            return builder.build().toString()
        }
    }
}
