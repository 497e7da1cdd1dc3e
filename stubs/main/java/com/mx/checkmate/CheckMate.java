/*
 * Stand-in for the CheckMate SDK (com.mx.checkmate), which no package registry serves. It only
 * keeps the activity that the app hands it.
 */
package com.mx.checkmate;

import android.app.Activity;

public final class CheckMate {
    private static Activity activity;

    private CheckMate() {
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
