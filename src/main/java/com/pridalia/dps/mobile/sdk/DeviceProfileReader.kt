/*
 * Collects device facts. Two profiles come from TelephonyManager, one for the current network
 * operator and one for the SIM operator, each with the OS release, model and screen size. A map
 * holds platform fields, and a JSON object holds package, app version, locale and time zone.
 * JsonMapper turns an object into a JSONObject through Gson.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.google.gson.Gson
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the device facts that getDeviceInfo reports.
 */
object DeviceProfileReader {

    /**
     * The network the device is on.
     */
    fun primaryProfile(context: Context?): DeviceProfile? {
        // A null context or a missing telephony service gives null instead of a profile.
        val telephony = context?.getSystemService(TelephonyManager::class.java) ?: return null
        return profile(context, telephony.networkOperatorName, telephony.networkOperator)
    }

    /**
     * The SIM's own operator.
     */
    fun secondaryProfile(context: Context?): DeviceProfile? {
        val telephony = context?.getSystemService(TelephonyManager::class.java) ?: return null
        return profile(context, telephony.simOperatorName, telephony.simOperator)
    }

    private fun profile(context: Context, name: String?, operator: String?): DeviceProfile {
        // Resolution is width by height in pixels, for example "1080x2340".
        val metrics = context.resources.displayMetrics
        // The code splits after three characters: "310260" gives mcc "310" and mnc "260", "310"
        // leaves mnc null, and a null or shorter code leaves both null.
        val code = operator ?: ""
        return DeviceProfile(
            name = name,
            mcc = if (code.length >= 3) code.substring(0, 3) else null,
            mnc = if (code.length > 3) code.substring(3) else null,
            version = Build.VERSION.RELEASE,
            model = Build.MODEL,
            resolution = "${metrics.widthPixels}x${metrics.heightPixels}",
        )
    }

    fun platformDetails(): Map<String, Any?> = mapOf(
        "os" to "Android",
        "version" to Build.VERSION.RELEASE,
        "sdk" to Build.VERSION.SDK_INT,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
    )

    fun contextDetails(context: Context?): JSONObject? {
        // Without a context there is nothing to read, so null is returned.
        context ?: return null
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject()
            .put("package", context.packageName)
            .put("appVersion", info.versionName)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timeZone", TimeZone.getDefault().id)
    }
}

object JsonMapper {
    /**
     * Gson's output is parsed again by JSONObject, so a value that serializes to anything but a
     * JSON object, such as a plain string, throws JSONException.
     */
    fun toJson(value: Any): JSONObject = JSONObject(Gson().toJson(value))
}
