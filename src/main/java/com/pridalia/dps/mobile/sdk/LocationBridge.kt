/*
 * Lets web page script ask for the device's position and get back one latitude/longitude fix.
 * getLocation stores the LocationManager and starts a permission request. Its callback either
 * checks GPS through the settings launchers or opens location settings first, and each path ends
 * in checkLocationPermission. That method registers for GPS updates on the main looper.
 * onLocationChanged stops updates after the first fix and hands the JSON to the page after a
 * delay.
 */
package com.pridalia.dps.mobile.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject

class LocationBridge(
    private val fragment: BridgeFragment,
    private val evaluateJS: (String) -> Unit,
) : LocationInterface, LocationListener {

    /**
     * Stays null until getLocation runs, so every launcher callback and onLocationChanged depends
     * on getLocation having been called first.
     */
    private var locationManager: LocationManager? = null

    private fun checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(
                fragment.requireContext(),
                StringTable.decrypt("", 961)
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.checkSelfPermission(
                fragment.requireContext(),
                StringTable.decrypt("", 62)
            )
        }
        // Zero interval and distance ask for the earliest fix. If permission is missing, the
        // SecurityException is swallowed, no updates start and the page receives nothing.
        try { locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper()) } catch (e: SecurityException) { }
    }

    /**
     * Launchers are registered while the bridge is constructed, as the Activity Result API
     * requires them to be registered before the fragment is created.
     */
    private val settingsLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (locationManager!!.isProviderEnabled(StringDecoder.decode(49, ""))) {
            checkLocationPermission()
        }
    }

    private val permissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (IntentLauncher.isLocationEnabled(fragment.requireContext())) {
            fragment.setThreshold(
                StringDecoder.decode(195, "")
            )
            if (IntentLauncher.ensureGpsEnabled(locationManager!!,
                    fragment,
                    settingsLauncher
                )
            ) {
                checkLocationPermission()
            }
        } else {
            // gpsSettingsLauncher is declared below, but this lambda runs only after construction,
            // so it is initialised by then.
            IntentLauncher.openLocationSettings(
                fragment,
                107,
                gpsSettingsLauncher
            )
        }
    }

    private val gpsSettingsLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (IntentLauncher.isLocationEnabled(fragment.requireContext())) {
            if (IntentLauncher.ensureGpsEnabled(locationManager!!, fragment, settingsLauncher)
            ) {
                checkLocationPermission()
            }
        }
    }

    @JavascriptInterface
    override fun getLocation() {
        locationManager = fragment.requireContext().getSystemService(LocationManager::class.java)
        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    companion object {
        private fun sendLocationToPage(bridge: LocationBridge, location: JSONObject) {
            // Skips delivery when the fragment's view is gone.
            if (bridge.fragment.view != null) {
                try {
                    bridge.evaluateJS(StringDecoder.decode(94, "") + location + StringDecoder.decode(8, ""))
                } catch (e: Exception){

                }
            }
        }
    }

    override fun onLocationChanged(loc: Location) {
        val location = JSONObject()
        location.put(StringTable.decrypt("", 885), loc.latitude)
        location.put(StringTable.decrypt("", 32), loc.longitude)

        // Removing the listener here makes each getLocation call yield at most one fix.
        locationManager!!.removeUpdates(this@LocationBridge)
        // The fix reaches the page 1000 ms later, on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            sendLocationToPage(this@LocationBridge, location)
        }, 1000)
    }
}
