/*
 * SDK-wide helpers; the nested Log passes each tag, message and throwable straight to
 * android.util.Log at the matching level.
 */
package com.samsung.android.sdk.camera.internal;

/**
 * Helpers shared by the SDK.
 */
public final class SDKUtil {
    private SDKUtil() {
    }

    /**
     * The SDK's logging, through android.util.Log.
     */
    public static final class Log {
        private Log() {
        }

        /**
         * Wrappers exist only for the verbose, warning and error levels; there are none for debug
         * or info.
         */
        public static void v(String tag, String message) {
            android.util.Log.v(tag, message);
        }

        public static void w(String tag, String message) {
            android.util.Log.w(tag, message);
        }

        public static void w(String tag, String message, Throwable throwable) {
            android.util.Log.w(tag, message, throwable);
        }

        public static void e(String tag, String message) {
            android.util.Log.e(tag, message);
        }

        public static void e(String tag, String message, Throwable throwable) {
            android.util.Log.e(tag, message, throwable);
        }
    }
}
