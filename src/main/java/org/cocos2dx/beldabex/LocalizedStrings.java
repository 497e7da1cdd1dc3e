/*
 * Maps a fixed set of ten string keys to the string resources of the same names, using a static
 * Context. setContext must be called before localize, because every listed key reads _context.
 */
package org.cocos2dx.beldabex;

import android.content.Context;


@SuppressWarnings("unused")
public final class LocalizedStrings {
    /**
     * Held statically. Until setContext runs, localize throws NullPointerException for any listed
     * key.
     */
    public static Context _context;

    public static void setContext(Context context) {
        _context = context;
    }

    /**
     * Resolves the string through the context's resources, so it follows the context's current
     * locale configuration.
     */
    public static String localize(String key) {
        String result;

        // Switching on a null key throws NullPointerException. Matching is exact and
        // case-sensitive.
        switch(key) {
            case "branchLocatorLongLabel":
                result = _context.getString(R.string.branchLocatorLongLabel);
                break;
            case "app_center_diagnostics_key":
                result = _context.getString(R.string.app_center_diagnostics_key);
                break;
            case "fingerprint_failure_message":
                result = _context.getString(R.string.fingerprint_failure_message);
                break;
            case "notification_channel_description":
                result = _context.getString(R.string.notification_channel_description);
                break;
            case "fingerprint_dialog_prompt":
                result = _context.getString(R.string.fingerprint_dialog_prompt);
                break;
            case "branchLocatorShortLabel":
                result = _context.getString(R.string.branchLocatorShortLabel);
                break;
            case "fingerprint_dialog_confirm":
                result = _context.getString(R.string.fingerprint_dialog_confirm);
                break;
            case "notification_channel_name":
                result = _context.getString(R.string.notification_channel_name);
                break;
            case "branchLocatorDisabledLabel":
                result = _context.getString(R.string.branchLocatorDisabledLabel);
                break;
            case "fingerprint_dialog_negative":
                result = _context.getString(R.string.fingerprint_dialog_negative);
                break;
                // Any key not listed above, including one that differs only in case, throws
                // IllegalArgumentException naming that key.
                default:
                    throw new IllegalArgumentException(String.format("Invalid key `%s\'", key));
        }

        return result;
    }
}
