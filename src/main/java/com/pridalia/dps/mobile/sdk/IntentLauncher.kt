/*
 * Stateless helpers for the bridge: connectivity and location checks, a GPS check that opens
 * location settings when GPS is off, a report of three runtime permissions sent to
 * window.onPermissions, and a one-button dialog. Settings screens open through launchers owned by
 * the caller, so their results go to the caller's callbacks.
 */
package com.pridalia.dps.mobile.sdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

/**
 * Checks what the device offers and sends the user to the screens the bridge needs.
 */
object IntentLauncher {

    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context, a missing service or no capabilities for the active network all give
        // false.
        val manager = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // Only the INTERNET capability is checked, so a network that claims internet access but
        // has not been validated still counts.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Whether location services are on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(LocationManager::class.java) ?: return false
        return manager.isLocationEnabled
    }

    /**
     * True when GPS is on; otherwise opens the location settings through launcher.
     */
    fun ensureGpsEnabled(locationManager: LocationManager, fragment: BridgeFragment, launcher: ActivityResultLauncher<Intent>): Boolean {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true
        }
        // A false result means the settings screen was opened; whether the user turned GPS on is
        // known only in the launcher's callback.
        launcher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        return false
    }

    fun openLocationSettings(fragment: BridgeFragment, requestCode: Int, launcher: ActivityResultLauncher<Intent>) {
        // The request code travels only as an intent extra under EXTRA_REQUEST_CODE.
        launcher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).putExtra(EXTRA_REQUEST_CODE, requestCode))
    }

    /**
     * Reports to the page which of the permissions the bridge uses are granted.
     */
    fun reportPermissions(fragment: BridgeFragment, evaluateJS: (String) -> Unit) {
        // If the fragment is detached, nothing is sent.
        val context = fragment.context ?: return
        val status = JSONObject()
        PERMISSIONS.forEach { (name, permission) ->
            status.put(name, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
        }
        // Sends, for example, {"camera":true,"contacts":false,"location":true}. Location reflects
        // ACCESS_FINE_LOCATION only.
        evaluateJS("window.onPermissions($status)")
    }

    /**
     * Tells the user something with one button.
     */
    fun showMessage(activity: Activity, title: String, message: String, button: String) {
        // runOnUiThread lets callers on any thread use this, and the button has no listener, so it
        // only closes the dialog.
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, null).show()
        }
    }

    const val EXTRA_REQUEST_CODE = "requestCode"

    /**
     * The keys become the JSON field names in reportPermissions, so adding an entry adds a field.
     */
    private val PERMISSIONS = mapOf(
        "camera" to Manifest.permission.CAMERA,
        "contacts" to Manifest.permission.READ_CONTACTS,
        "location" to Manifest.permission.ACCESS_FINE_LOCATION,
    )
}
