/*
 * Shows a one-button dialog whose icon marks success or failure.
 */
package com.pridalia.dps.mobile.sdk

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Shows the outcome of a task in a dialog, from any thread.
 */
object AlertDialogHelper {
    fun show(context: Context, title: String, message: String, success: Boolean, cancelable: Boolean, button: String) {
        // Posting to the main looper lets show be called from any thread, and it returns before
        // the dialog appears.
        Handler(Looper.getMainLooper()).post {
            // The builder needs a context that can show windows, such as an activity, and the
            // button has no listener, so it only closes the dialog.
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(if (success) android.R.drawable.ic_dialog_info else android.R.drawable.ic_dialog_alert)
                .setCancelable(cancelable)
                .setPositiveButton(button, null)
                .show()
        }
    }
}
