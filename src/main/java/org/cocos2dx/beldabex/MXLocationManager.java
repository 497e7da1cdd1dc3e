/*
 * Bridges Android location services to native callbacks, and setActivity must run first because
 * getLocation and gotoMapsApp use the stored activity and context. getLocation checks
 * fine-location permission, then whether the GPS or network provider is enabled, then reports
 * cached fixes and requests live updates. Each fix is written into AppActivity's static latitude
 * and longitude before locationFound is called. Each failure calls a specific native callback and
 * then locationFailed. requestPermission relays the outcome of AppActivity's permission request as
 * permissionGranted or permissionDenied.
 */
package org.cocos2dx.beldabex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import static org.cocos2dx.beldabex.AppActivity.latitude;
import static org.cocos2dx.beldabex.AppActivity.longitude;

import java.util.Locale;

public class MXLocationManager {

    /**
     * This is a pointer to an instance of AppActivity.
     */
    protected static AppActivity appActivity = null;

    /**
     * This is a pointer to an instance of this class.
     */
    protected static MXLocationManager instance = null;

    /**
     * This is a pointer we need for many Android SDK functions to get permissions
     * and such.
     */
    protected static Context appContext = null;

    /**
     * The listener of the last getLocation, replaced by the next one.
     */
    private LocationListener pendingListener = null;

    /**
     * Creates the instance lazily; returns null rather than throwing if construction fails.
     */
    public static MXLocationManager getInstance(){
        try {
            if (instance == null)
                instance = new MXLocationManager();
            return instance;
        }
        catch(Exception e) {
            return null;
        }
    }

    private static void setContext(Context context)
    {
        appContext = context;
    }

    public static void setActivity(AppActivity activity)
    {
        appActivity = activity;
        setContext(activity);
    }

    /**
     * These native methods have no Java body and are bound to native code at run time, so calling
     * them needs that library loaded.
     */
    protected native void permissionGranted();

    protected native void permissionDenied();

    protected native void locationFound(String latitude, String longitude);

    protected native void locationDenied();

    protected native void locationDisabled();

    protected native void locationFailed();

    public void requestPermission() {
        try {
            ((AppActivity)AppActivity.getContext()).requestLocationPermission(result-> {
                if (result) {
                    permissionGranted();
                } else {
                    permissionDenied();
                }
            });
        }
        catch(Exception e) {}
    }

    public void getLocation() {
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Only fine-location permission is checked; without it the caller gets
                // locationDenied followed by locationFailed.
                if (appActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationDenied();
                    locationFailed();
                } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationDisabled();
                    locationFailed();
                } else {
                    // The listener reports its first live fix, then removes itself from both
                    // providers, so each registration yields at most one live locationFound.
                    LocationListener locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            longitude = location.getLongitude();
                            latitude = location.getLatitude();
                            locationFound(Double.toString(latitude), Double.toString(longitude));
                            locationManager.removeUpdates(this);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };
                    // With cached fixes from both providers, locationFound fires twice, GPS first,
                    // and the network values are the ones left in latitude and longitude.
                    Location lastKnownLocationByGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnownLocationByGps != null) {
                        longitude = lastKnownLocationByGps.getLongitude();
                        latitude = lastKnownLocationByGps.getLatitude();
                        locationFound(Double.toString(latitude), Double.toString(longitude));
                    }

                    Location lastKnownLocationByNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (lastKnownLocationByNetwork != null) {
                        longitude = lastKnownLocationByNetwork.getLongitude();
                        latitude = lastKnownLocationByNetwork.getLatitude();
                        locationFound(Double.toString(latitude), Double.toString(longitude));
                    }
                    // At least 60000 ms and 10 m between updates; callbacks run on the main
                    // thread. A listener still waiting from an earlier call is replaced.
                    if (pendingListener != null) {
                        locationManager.removeUpdates(pendingListener);
                    }
                    pendingListener = locationListener;
                    // Registered on both providers, so whichever delivers first triggers the
                    // listener's single live report.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60, 10, locationListener, Looper.getMainLooper());
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60, 10, locationListener, Looper.getMainLooper());
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a missing context or activity, is logged and reported only
            // as locationFailed.
            Log.d("moneymobilex", "location services failed");
            locationFailed();
        }
    }


    /**
     * %f prints six decimals of the float widened to double, so 40.7128f appears as 40.712799 in
     * the destination.
     */
    public void gotoMapsApp(float latitude, float longitude) {
        try {
            // Locale.US keeps '.' as the decimal separator in the URL
            String uri = String.format(Locale.US, "https://maps.google.com/maps?daddr=%f,%f", latitude, longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Exceptions, such as no app handling the view intent, are swallowed without a
            // callback.
            appActivity.startActivity(intent);
        }
        catch(Exception e) {}
    }

    /**
     * Single-method interface taking the boolean outcome, so it can be supplied as a lambda.
     */
    public interface PermissionCallback {
        void finished(boolean result);
    }
}
