/*
 * Puts plain text on the system clipboard from the UI thread and then tells native code it
 * succeeded, passing back the caller's guard. The callback fires only after setPrimaryClip
 * returns.
 */
package mx.welvavan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;

public final class DeviceClipboardImplAndroid {

    /**
     * The clip's user-visible description; the copied text itself is the data argument.
     */
    private static final String LABEL = "mmx";

    public static DeviceClipboardImplAndroid getInstance() {
        try {
            return new DeviceClipboardImplAndroid();
        } catch (Exception ex) {
            return null;
        }
    }

    public void copyToClipboard(final CallbackGuard callback, final String data) {
        try {
            // The context must be an Activity so the work can be posted with runOnUiThread;
            // otherwise a ClassCastException is swallowed and no callback is sent.
            Context context = AppActivity.getAppActivityContext();

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(LABEL, data));

                    // Runs on the UI thread. An exception inside run() is not covered by the outer
                    // try, because that try has already finished by the time this runs.
                    DeviceClipboardImplAndroid.this.copy_to_clipboard_callback(callback, true);
                }
            });
        } catch (Exception ex) {

        }
    }

    native void copy_to_clipboard_callback(CallbackGuard callback, boolean success);
}
