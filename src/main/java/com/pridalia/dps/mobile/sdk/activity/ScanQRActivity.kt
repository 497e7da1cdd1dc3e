/*
 * Shows a full-screen scanner that reads only QR codes and returns the first decoded text to the
 * caller. onCreate inflates the layout, fits the cancel and rotate buttons to the system bars,
 * sets up the decoder and asks for a single decode. barcodeCallback then passes the text to
 * finishWithResult, which sets the result and closes the screen. The rotate button pauses the
 * scanner, edits the launching intent's extras and rebuilds the scanner from them. onPause and
 * onResume stop and restart the scanner, and torchOn holds the torch state that toggleTorch flips.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.ScanQrLayout
import com.pridalia.dps.mobile.sdk.StringResolver
import com.pridalia.dps.mobile.sdk.StringTable

class ScanQRActivity() : AppCompatActivity() {

    /**
     * Stays null until onCreate; getBinding throws if it is read earlier.
     */
    @JvmField
    var binding: ScanQrLayout? = null
    /**
     * Only onCreate and toggleTorch set this, so it assumes the torch starts off and is never read
     * back from the camera.
     */
    @JvmField
    var torchOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= ScanQrLayout.inflate(layoutInflater)
        setContentView(binding!!.getRoot())
        // Edge-to-edge is turned on only when the class named by this table entry loads; otherwise
        // the window keeps its default layout.
        if (isClassAvailable(StringTable.lookup(31, "")))
            enableEdgeToEdge()

        // Margins follow the system-bar insets, plus 5 extra at the bottom; a bottom inset of 48
        // gives a bottom margin of 53.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.btn_cancel)
        ) { v: View, insets: WindowInsetsCompat ->
            (v.layoutParams as ViewGroup.MarginLayoutParams).let { layoutParams ->
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                    layoutParams.leftMargin =
                        it.left
                    layoutParams.bottomMargin =
                        it.bottom + 5
                    layoutParams.rightMargin =
                        it.right
                    layoutParams.topMargin =
                        it.top
                    v.layoutParams = layoutParams
                }
            }
            // Returning CONSUMED stops these insets from being passed on to the view's children.
            WindowInsetsCompat.CONSUMED
        }

        // Only the right margin changes here, to the inset plus 10; the other margins keep their
        // layout values.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.rotate_camera)
        ) { v: View, insets: WindowInsetsCompat ->
            (v.layoutParams as ViewGroup.MarginLayoutParams).let { layoutParams ->
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                    layoutParams.rightMargin =
                        it.right + 10
                    v.layoutParams = layoutParams
                }
            }
            WindowInsetsCompat.CONSUMED
        }

        torchOn = false
        // Restricting the decoder to QR_CODE means other barcode formats are not reported.
        val formats = listOf(BarcodeFormat.QR_CODE)
        binding!!.barcodeScanner.getBarcodeView().setDecoderFactory(DefaultDecoderFactory(formats))
        // Scanner settings come from the launching intent, which the rotate handler later edits
        // and reapplies.
        binding!!.barcodeScanner.initializeFromIntent(intent)
        binding!!.barcodeScanner.setStatusText("")
        // decodeSingle reports at most one result, and the activity finishes on it, so it is never
        // re-armed.
        binding!!.barcodeScanner.decodeSingle(barcodeCallback)


        if (!hasFlashFeature())
            binding!!.btnTorch.visibility = View.GONE

        binding!!.btnTorch.setOnClickListener { view: View ->
            onTorchClicked(this, view)
        }

        binding!!.rotateCamera.setOnClickListener { view: View ->
            onRotateCameraClicked(this, view)
        }

       binding!!.btnCancel.setOnClickListener { view: View ->
            onCancelClicked(this, view)
        }

    }

    private fun onTorchClicked(activity: ScanQRActivity, view: View) {
        activity.toggleTorch()
    }

    /**
     * Spins the icon 180 degrees about its centre over 500 ms, then pauses the scanner, changes
     * the intent extras and rebuilds the scanner before resuming it.
     */
    private fun onRotateCameraClicked(activity: ScanQRActivity, view: View) {

        val rotateAnimation = RotateAnimation(
            0f,
            180f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnimation.duration = 500 // Duration in milliseconds
        rotateAnimation.interpolator = LinearInterpolator()
        activity.getBinding().rotateCamera.startAnimation(rotateAnimation)

        activity.getBinding().barcodeScanner.pause()

        // A missing extra gives -1, so the else branch runs for -1 and 0 and puts 1 under its key.
        val cameraId =
            activity.intent.getIntExtra(StringResolver.resolve("", 1003), -1)
        if (cameraId > 0) {
            activity.intent.putExtra(StringResolver.resolve("", 6), -1)
        } else {
            activity.intent.putExtra(StringResolver.resolve("", -48), 1)
        }
        activity.getBinding().barcodeScanner.initializeFromIntent(activity.intent)
        activity.getBinding().barcodeScanner.resume()
    }
    private fun onCancelClicked(activity: ScanQRActivity, view: View) {
        activity.finish()
    }

    /**
     * Throws the same exception type a Kotlin lateinit would if called before onCreate.
     */
    fun getBinding(): ScanQrLayout {
        if (binding == null) {
            throw UninitializedPropertyAccessException(
                "lateinit property " + StringResolver.resolve("", -67) + " has not been initialized"
            )
        }
        return binding!!
    }
    @JvmField
    val barcodeCallback =
        object : BarcodeCallback {
            // Passes the decoded text back with RESULT_OK.
            override fun barcodeResult(result: BarcodeResult) {
                val contact: String = result.getText()
                finishWithResult(RESULT_OK, contact)
            }

            // Result-point hints are ignored.
            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }
        }


    fun finishWithResult(resultCode: Int, contact: String) {
        val intent = Intent()
        // Empty text leaves the intent without the extra, but the result code is still set.
        if (contact.length > 0)
            intent.putExtra(StringTable.lookup(2, ""), contact)
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Only ClassNotFoundException is caught; other errors from loading or initializing the class
     * propagate.
     */
    fun isClassAvailable(className: String): Boolean {
        var doesClassExist = true
        try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            doesClassExist = false
        }
        return doesClassExist
    }

    fun hasFlashFeature(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(StringTable.lookup(147, ""))
    }

    /**
     * The flag is flipped before the scanner call, so it follows button presses rather than the
     * camera's actual state.
     */
    fun toggleTorch() {
        if (torchOn) {
            torchOn = false
            getBinding().barcodeScanner.setTorchOff()
        } else {
            torchOn = true
            getBinding().barcodeScanner.setTorchOn()
        }
    }

    /**
     * Pausing releases the scanner while the activity is not in the foreground; onResume starts it
     * again.
     */
    override fun onPause() {
        super.onPause()
        getBinding().barcodeScanner.pause()
    }

    override fun onResume() {
        super.onResume()
        getBinding().barcodeScanner.resume()
    }

    companion object
}
