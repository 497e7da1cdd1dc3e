/*
 * Mutable holder for a device profile's name, network codes, version, model and resolution, where
 * every field is nullable and defaults to null.
 */
package com.pridalia.dps.mobile.sdk

data class DeviceProfile(
    var name: String? = null,
    var mcc: String? = null,
    var mnc: String? = null,
    var version: String? = null,
    var model: String? = null,
    var resolution: String? = null,
) {
    /**
     * Null fields print as the text null.
     */
    override fun toString(): String = StringBuilder().append(StringTable.decode(6, "")).append(name).append(StringTable.decode(195, "")).append(mcc).append(StringTable.decode(4, "")).append(mnc).append(StringTable.decode(7, "")).append(version).append(StringTable.decode(4, "")).append(model).append(StringTable.decode(76, "")).append(resolution).append(')').toString()
}
