/*
 * Reads QR codes in two ways. scanQRCode asks for the camera permission and opens ScanQRActivity,
 * whose text comes back through scanLauncher. selectQRCodeFromPhotos lets the user pick an image
 * and hands it to QrScanTask on a background thread. Camera results reach window.onQRCode as
 * {"success":…,"text":…}.
 */
package com.pridalia.dps.mobile.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import com.pridalia.dps.mobile.sdk.activity.ScanQRActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Reads a QR code for the page, from the camera or from a picture the user picks.
 */
class QRCodeBridge(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : QRCodeInterface {

    private val scanLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringExtra(StringTable.lookup(2, ""))
        // success is true only with RESULT_OK and a text extra; a cancelled scan gives
        // {"success":false,"text":""}.
        val json = JSONObject().put("success", result.resultCode == Activity.RESULT_OK && text != null).put("text", text ?: "")
        evaluateJS("window.onQRCode($json)")
    }

    private val cameraPermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scanLauncher.launch(Intent(fragment.requireContext(), ScanQRActivity::class.java))
        } else {
            // A denied permission sends the same failure shape, so the page handles both cases
            // alike.
            evaluateJS("window.onQRCode(${JSONObject().put("success", false).put("text", "")})")
        }
    }

    private val pickLauncher = fragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled pick sends nothing. All tasks share one single-thread executor, so
            // picked images are decoded one at a time, in order.
            executor.execute(QrScanTask(uri, fragment, evaluateJS, System.currentTimeMillis().toString()))
        }
    }

    override fun scanQRCode() {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    override fun selectQRCodeFromPhotos() {
        pickLauncher.launch("image/*")
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}
