/*
 * Holds process-wide mutable session values; evaluateJS must be assigned before it is read.
 */
package com.pridalia.dps.mobile.sdk

class SessionState  {
    companion object {
        lateinit var evaluateJS: (String) -> Unit
        var lastResult = ""
            private set
        var maxWidth = 0
        var maxHeight = 0
        var sessionTimeout: Long = 0L
    }
}
