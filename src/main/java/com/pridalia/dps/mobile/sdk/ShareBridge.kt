/*
 * Sends the page's text or picture to other apps through the system chooser, or prints the picture
 * with PrintHelper; withUrl joins an optional URL to the text. Pictures arrive as Base64 and are
 * decoded first, and a shared picture is written to a file exposed through a FileProvider.
 */
package com.pridalia.dps.mobile.sdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import java.io.File

/**
 * Shares text or a picture from the page, or prints the picture.
 */
class ShareBridge(private val fragment: BridgeFragment) : ShareInterface {

    override fun shareText(text: String, url: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, withUrl(text, url))
        startChooser(send)
    }

    override fun sharePhoto(base64Image: String, text: String?, url: String?) {
        val context = fragment.requireContext()
        // The file name is fixed, so each share overwrites the previous picture.
        val file = File(context.getExternalFilesDir("tmp"), "shared_photo.jpg")
        file.outputStream().use { it.write(Base64.decode(base64Image, Base64.DEFAULT)) }
        // The authority must match a FileProvider declared as packageName plus ".provider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, withUrl(text ?: "", url))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startChooser(send)
    }

    override fun printPhoto(base64Image: String, text: String?, url: String?) {
        val bytes = Base64.decode(base64Image, Base64.DEFAULT)
        // Bytes that do not decode as an image end the call without any notice.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        fragment.requireActivity().runOnUiThread {
            PrintHelper(fragment.requireContext()).printBitmap(withUrl(text ?: "photo", url), bitmap)
        }
    }

    /**
     * ("Hi","u") gives "Hi u", ("","u") gives "u", and ("Hi",null) or ("Hi","") gives "Hi".
     */
    private fun withUrl(text: String, url: String?): String =
        if (url.isNullOrEmpty()) text else if (text.isEmpty()) url else "$text $url"

    private fun startChooser(send: Intent) {
        fragment.requireActivity().runOnUiThread {
            fragment.startActivity(Intent.createChooser(send, null))
        }
    }
}
