/*
 * The SDK hides its own strings behind these lookups. This build decodes nothing: each call gives
 * back its String argument unchanged.
 */
package com.pridalia.dps.mobile.sdk

object StringTable {
    fun decode(id: Int, text: String): String = text
    fun decrypt(text: String, id: Int): String = text
    fun lookup(id: Int, text: String): String = text
}

object StringDecoder {
    fun decode(id: Int, text: String): String = text
    fun decode(text: String, id: Int): String = text
}

object TextDecoder {
    fun decode(id: Int, text: String): String = text
}

object StringResolver {
    fun resolve(text: String, id: Int): String = text
    fun decode(text: String, id: Int): String = text
}
