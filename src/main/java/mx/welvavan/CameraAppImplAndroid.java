/*
 * Serves native requests for a camera snapshot or a gallery image by starting the matching
 * activity and returning the bytes through a native callback. setAppActivity must be called first,
 * and the activity must forward its results to onResult. takePicture and choosePicture store their
 * CallbackGuard in one shared field that onResult reads. A second request therefore replaces the
 * first guard, and a result still pending from the first request is answered with the newer guard.
 */
package mx.welvavan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;

public class CameraAppImplAndroid {

    private static CameraAppImplAndroid instance = null;
    /**
     * Static and shared by every instance; all intent, permission and content reads go through it.
     */
    private static Activity activity = null;
    /**
     * Guard of the latest request, read by onResult when a result arrives.
     */
    private CallbackGuard mCallbackGuard = null;

    public static synchronized void setAppActivity(Activity activity) {
        CameraAppImplAndroid.activity = activity;
    }

    /**
     * Created on the first call under the class lock.
     */
    public static CameraAppImplAndroid getInstance() {
        synchronized (CameraAppImplAndroid.class) {
            try {
                if (instance == null) {
                    instance = new CameraAppImplAndroid();
                }
                return instance;
            } catch (Exception e) {
                return null;
            }
        }
    }


    /**
     * The request codes TAKE_PICTURE (capture) and PICK_IMAGE (picker) must match those used by
     * startImageCaptureIntent and choosePicture. The activity must forward its results here. A
     * cancelled request, or a picture that can't be read, is answered with an empty buffer, so the
     * native side always hears back.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppActivity.TAKE_PICTURE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                take_picture_callback(mCallbackGuard, new byte[0], 0);
                return;
            }
            // Without an output URI, the camera app returns only a small bitmap under the "data"
            // extra. It is re-encoded as JPEG at quality 75 before being sent.
            Bitmap picture = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            byte[] bitmapData = stream.toByteArray();
            take_picture_callback(mCallbackGuard, bitmapData, bitmapData.length);
        }
        if (requestCode == AppActivity.PICK_IMAGE) {
            byte[] bitmapData = new byte[0];
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The chosen item is a content URI. Its bytes are sent raw, in whatever image
                // format the file has, with no re-encoding.
                try (InputStream in = CameraAppImplAndroid.activity.getContentResolver().openInputStream(data.getData())) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] chunk = new byte[1024];
                    // Copies in 1024-byte chunks until end of stream; for example, a 2500-byte
                    // image takes reads of 1024, 1024 and 452.
                    while ((nRead = in.read(chunk, 0, chunk.length)) != -1) {
                        buffer.write(chunk, 0, nRead);
                    }

                    buffer.flush();
                    bitmapData = buffer.toByteArray();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            choose_picture_callback(mCallbackGuard, bitmapData, bitmapData.length);
        }
    }

    /**
     * When permission is missing, this method only requests it with PERMISSION_REQUEST_TAKE_PHOTO.
     * Starting the capture after the user grants it is left to the permission result handler.
     */
    public void takePicture(final CallbackGuard callbackGuard) {
        try {
            mCallbackGuard = callbackGuard;
            if (ContextCompat.checkSelfPermission(CameraAppImplAndroid.activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startImageCaptureIntent();
            } else {
                ActivityCompat.requestPermissions(CameraAppImplAndroid.activity, new String[]{Manifest.permission.CAMERA},
                        AppActivity.PERMISSION_REQUEST_TAKE_PHOTO);
            }
        } catch (Exception e) {
            // No activity or no camera app: answered as no picture.
            take_picture_callback(callbackGuard, new byte[0], 0);
        }
    }

    /**
     * Uses the guard takePicture stored; the result arrives later in onResult under TAKE_PICTURE.
     */
    public void startImageCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        CameraAppImplAndroid.activity.startActivityForResult(intent, AppActivity.TAKE_PICTURE);
    }

    public void choosePicture(final CallbackGuard callbackGuard) {
        try {
            mCallbackGuard = callbackGuard;
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser lets the user pick any app offering image content, and the result comes
            // back to onResult under PICK_IMAGE.
            CameraAppImplAndroid.activity.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), AppActivity.PICK_IMAGE);
        } catch (Exception e) {
            choose_picture_callback(callbackGuard, new byte[0], 0);
        }
    }


    protected native void take_picture_callback(CallbackGuard callbackGuard,byte[] pictureBuffer, long size);

    protected native void choose_picture_callback(CallbackGuard callbackGuard,byte[] pictureBuffer, long size);
}
