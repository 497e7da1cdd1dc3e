package com.pridalia.dps.mobile.sdk

import android.content.Context

class PrefsStore {
    companion object {

        // Method to retrieve a preference value by its key from the shared preferences
        fun getPref(context: Context, key: String): String {
            return context.getSharedPreferences(TextDecoder.decode(3, ""),
                Context.MODE_PRIVATE
            ).getString(key, "")!!
        }

        // Method to save a preference value using a given key in the shared preferences
        fun putPref(context: Context, key: String, value: String) {
            val editor = context.getSharedPreferences(TextDecoder.decode(6, ""), Context.MODE_PRIVATE)
                .edit()
            editor.putString(key, value)
            editor.apply()
            editor.commit()
        }
    }

}
