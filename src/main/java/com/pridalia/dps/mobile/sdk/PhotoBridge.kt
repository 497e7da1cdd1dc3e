/*
 * Gets a picture for the page from the camera preview or the gallery, scales it within the page's
 * bounds, compresses it to JPEG and sends it as Base64 to window.onPhoto. The bounds and the
 * callback pass through SessionState between the call and the launcher's result, so a result uses
 * whatever SessionState holds when it arrives.
 */
package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import java.io.ByteArrayOutputStream

/**
 * Takes or picks a picture for the page, scaled to fit the bounds the page asked for.
 */
class PhotoBridge(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : PhotoInterface {

    /**
     * TakePicturePreview returns a small preview bitmap, not a full-size photo. Cancelling gives
     * null, and nothing is sent.
     */
    private val cameraLauncher = fragment.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { send(it) }
    }

    private val galleryLauncher = fragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // A picked file that cannot be opened or decoded sends nothing, and the page gets no
            // callback.
            fragment.requireContext().contentResolver.openInputStream(it)?.use { stream ->
                BitmapFactory.decodeStream(stream)?.let { bitmap -> send(bitmap) }
            }
        }
    }

    override fun takePhoto(maxWidth: Int, maxHeight: Int) {
        remember(maxWidth, maxHeight)
        cameraLauncher.launch(null)
    }

    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
        remember(maxWidth, maxHeight)
        galleryLauncher.launch("image/*")
    }

    /**
     * This must run before the launch, because send reads these fields later. SessionState is
     * shared, so a second request made before the first returns replaces the bounds for both.
     */
    private fun remember(maxWidth: Int, maxHeight: Int) {
        SessionState.maxWidth = maxWidth
        SessionState.maxHeight = maxHeight
        SessionState.evaluateJS = evaluateJS
    }

    private fun send(bitmap: Bitmap) {
        val out = ByteArrayOutputStream()
        scale(bitmap, SessionState.maxWidth, SessionState.maxHeight).compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP keeps line breaks out of the Base64 text, which goes inside a single-quoted
        // script string that a newline would break.
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        SessionState.evaluateJS("window.onPhoto('$base64')")
    }

    companion object {
        /**
         * Shrinks the picture to fit maxWidth x maxHeight, keeping its proportions; a bound of 0 or
         * less sets no limit, and a picture that fits stays as it is.
         */
        fun scale(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            val widthRatio = if (maxWidth > 0) maxWidth.toFloat() / bitmap.width else 1f
            val heightRatio = if (maxHeight > 0) maxHeight.toFloat() / bitmap.height else 1f
            val ratio = minOf(widthRatio, heightRatio)
            // Example: a 4000x3000 picture with bounds 1000x1000 gives ratios 0.25 and 0.33, so
            // 0.25 is used and the result is 1000x750. With both bounds 0 the ratio is 1, and the
            // original is returned.
            if (ratio >= 1f) return bitmap
            // maxOf(1, …) stops a very thin picture from scaling to a side of zero, which
            // createScaledBitmap rejects.
            val width = maxOf(1, (bitmap.width * ratio).toInt())
            val height = maxOf(1, (bitmap.height * ratio).toInt())
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
}
