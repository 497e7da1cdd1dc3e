/*
 * Keeps the activity and one lazily created instance in static fields. The instance's two native
 * methods tell the native side whether the camera permission was granted or denied.
 */
package org.cocos2dx.beldabex;

/**
 * Hands the answer to AppActivity.requestCameraPermission to the native side.
 */
public class CameraManager {

    protected static AppActivity appActivity = null;

    protected static CameraManager instance = null;

    public static void setActivity(AppActivity activity) {
        appActivity = activity;
    }

    public static CameraManager getInstance() {
        if (instance == null)
            instance = new CameraManager();

        return instance;
    }

    protected native void permissionGranted();

    protected native void permissionDenied();
}
