/*
 * Makes letter avatars by painting a filled circle with centred white text onto a new square
 * bitmap, and wraps bitmaps as drawables for views.
 */
package com.pridalia.dps.mobile.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object BitmapUtils {

    fun createDrawable(resources: Resources, bitmap: Bitmap): Drawable = BitmapDrawable(resources, bitmap)

    /**
     * A circle with the letter in its middle, sized to fit the text.
     */
    fun createLetterBitmap(textSize: Float, letter: String): Bitmap? {
        // An empty string yields no bitmap rather than a blank circle.
        if (letter.isEmpty()) return null
        // The side is twice the text size: 24f gives a 48-pixel square and a circle of radius 24
        // centred at (24, 24).
        val size = (textSize * 2).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x15, 0x65, 0xC0) }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize
            textAlign = Paint.Align.CENTER
        }
        // The whole string is upper-cased and drawn, not just one character. Ascent is negative,
        // so subtracting half of descent plus ascent centres the glyphs vertically.
        canvas.drawText(letter.uppercase(), size / 2f, size / 2f - (text.descent() + text.ascent()) / 2, text)
        return bitmap
    }
}
