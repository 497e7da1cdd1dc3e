package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

import org.json.JSONObject

internal class QrScanTask(
    private var imageUri: Uri,
    private var fragment: BridgeFragment,
    private var callback: (String) -> Unit,
    private var startTime: String
) : Runnable {

    // Runs the scan when the task is executed
    override fun run() {
        scanImage()
    }

    // Decodes the image from the given URI and attempts to detect a QR code in it
    fun scanImage() {
        try {
            // Retrieve the bitmap, using ImageDecoder for Android 9 (API 28) and above
            val bitmap: Bitmap? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(fragment.context?.contentResolver, imageUri)
            } else {
                val source = fragment.context?.let {
                    ImageDecoder.createSource(it.contentResolver,imageUri)
                }
                source?.let {
                    ImageDecoder.decodeBitmap(it)
                        .copy(Bitmap.Config.RGBA_F16, true)
                }
            }

            // A missing bitmap is treated as a failure
            bitmap!!.let { bm ->
                // Extract image pixel data as an IntArray for processing
                val intArray = IntArray(bm.width * bm.height)
                bm.getPixels(intArray, 0, bm.width, 0, 0, bm.width, bm.height)

                // Create the luminance source for binary bitmap processing
                val source = RGBLuminanceSource(bm.width, bm.height, intArray)
                val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
                val reader = MultiFormatReader()

                // Decode the binary bitmap to extract QR code content
                val result = reader.decode(binaryBitmap)

                // QR code found - Prepare success response JSON
                val jsonResult = JSONObject()
                jsonResult.put(TextDecoder.decode(6, ""), TextDecoder.decode(118, ""))
                jsonResult.put(TextDecoder.decode(6, ""), result.text)

                // Post result
                postResult(jsonResult)
                IntentLauncher.reportPermissions(fragment, callback)
                AlertDialogHelper.show(fragment.requireContext(), startTime,TextDecoder.decode(144, ""),true, true,TextDecoder.decode(95, ""))
            }
        } catch (e : Exception) {
            if (fragment.view != null) {
                // QR code not found or an exception occurred
                val jsonResult = JSONObject()
                jsonResult.put(TextDecoder.decode(54, ""), TextDecoder.decode(30, ""))
                jsonResult.put(TextDecoder.decode(25, ""), "")

                // Post failure result
                postResult(jsonResult)
                IntentLauncher.reportPermissions(fragment, callback)
                AlertDialogHelper.show(fragment.requireContext(), startTime,TextDecoder.decode(93, ""),false, true,TextDecoder.decode(45, ""))
            }
        }
    }

    fun postResult(result: JSONObject) {
        Handler(Looper.getMainLooper()).postDelayed({
            this@QrScanTask.reportResult(result)
        }, 1000)
    }

    private fun reportResult(result: JSONObject){
        if (fragment.view != null){
            try {
                callback("${StringDecoder.decode("", 4)}$result${StringDecoder.decode("", 527)}")
            }catch (e:Exception){

            }
        }
    }
}
