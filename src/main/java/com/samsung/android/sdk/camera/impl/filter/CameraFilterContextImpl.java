/*
 * Applies a chosen filter effect to bitmaps, JPEG files and JPEG media images by handing the work
 * to native methods, which keep their own engine state. A caller must call initialize first: it
 * registers a weak reference to this object, starts the native engine and reads its version.
 * setFilter then chooses the effect and its parameter, and each processImage overload checks the
 * state and its input before filtering. For file and Image input, the engine version and the image
 * size decide whether the JPEG goes straight to native code or is decoded to a bitmap, filtered as
 * a bitmap and re-encoded. deinitialize releases the native side and forgets the current filter,
 * so the object can be initialized again.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.image.SCameraImage;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class CameraFilterContextImpl implements CameraFilterContext {
    private static final String TAG = "SEC_SDK/CameraFilterContextImpl";
    /**
     * Enforces the call order: it is true only between a completed initialize and the next
     * deinitialize, and every public method checks it before doing anything else.
     */
    private boolean initialized = false;
    /**
     * Holds the last filter whose effect reached the engine. It is null before the first setFilter
     * and after deinitialize, so the next setFilter sends the effect again.
     */
    private CameraFilterManagerImpl.FilterInfoImpl filterInfo = null;
    private String parameter = null;
    /**
     * Holds the engine version read in initialize. processImage treats 1 and 2 differently, and
     * any other value always takes the direct native path.
     */
    private int version = 1;
    private long mNativeContext;

    static {
        // Runs once when the class loads, before any instance can reach the other native methods.
        native_init();
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SCameraFilterContext is not initialized.");
        }
    }

    protected void checkNotInitialized() {
        if (initialized) {
            throw new IllegalStateException("SCameraFilterContext is already initialized.");
        }
    }

    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Initializes the Filter library
     */
    @Override
    public void initialize() {
        checkNotInitialized();
        // The weak reference lets native code call back to this object without keeping it alive.
        // Setup must run before native_initialize and the version query.
        native_setup(new WeakReference<>(this));
        native_initialize();
        version = native_getVersion();
        // The flag is set last, so if a native call throws, the context stays uninitialized and
        // initialize may be called again.
        setInitialized(true);
    }

    /**
     * Deinitializes the Filter library
     */
    @Override
    public void deinitialize() {
        checkInitialized();
        native_release();
        // Forgetting the filter means that, after the next initialize, setFilter sends the effect
        // in full rather than only the parameter.
        this.filterInfo = null;

        setInitialized(false);
    }

    /**
     * Set the selected mode to the filter engine
     *
     * @param info The information of selected mode
     * @param parameter The parameter string of filter
     */
    @Override
    public void setFilter(SCameraFilterInfo info, String parameter) {
        checkInitialized();
        Precondition.checkNotNull(info, "filterInfoImpl must not null");
        CameraFilterManagerImpl.FilterInfoImpl filterInfoImpl = (CameraFilterManagerImpl.FilterInfoImpl) info;

        // A filter with the same package name and name as the current one only updates the
        // parameter. The effect is sent again only when the filter changes, and the filter is
        // recorded once its effect is set, so a failed change is tried again in full.
        if (this.filterInfo != null && this.filterInfo.getPackageName().equals(filterInfoImpl.getPackageName())
                && this.filterInfo.getName().equals(filterInfoImpl.getName())) {
            SDKUtil.Log.v(TAG, "CameraFilterContextImpl Parameter(" + parameter + ")");
            this.parameter = parameter;
            if (this.parameter != null) {
                native_setEffect_parameter(this.parameter);
            }
            return;
        }

        // The identifier must hold at least 11 characters, or substring throws. The first eight
        // are the prefix, characters 8 to 10 are skipped, and the rest is the effect id. For
        // example, "internal___42" yields the int id 42.
        String identifier = filterInfoImpl.getFilterIdentifier();
        String internal = identifier.substring(0, 8);
        boolean isInternal = internal.equals("internal");
        identifier = identifier.substring(11);

        SDKUtil.Log.v(TAG, "CameraFilterContextImpl setEffect(" + identifier + ")");
        if (isInternal) {
            // Integer.valueOf throws NumberFormatException when the rest is not a decimal number;
            // filterInfo then keeps its old value.
            native_setEffect_internal(Integer.valueOf(identifier));
        } else {
            native_setEffect_external(identifier);
        }
        this.filterInfo = filterInfoImpl;

        SDKUtil.Log.v(TAG, "CameraFilterContextImpl Parameter(" + parameter + ")");
        // A null parameter is stored, but nothing is sent to the engine for it.
        this.parameter = parameter;
        if (this.parameter != null) {
            native_setEffect_parameter(this.parameter);
        }
    }

    /**
     * Applies the filter effect to the given bitmap.
     *
     * @param data The bitmap image has to be filtered
     * @return The bitmap image has the filter effect
     */
    @Override
    public Bitmap processImage(Bitmap data) {
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null.");
        // The limit on each side is 8192, so an 8192x8192 bitmap passes and one 8193 pixels wide
        // throws.
        if (data.getWidth() > 8192 || data.getHeight() > 8192) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            data.getWidth(), data.getHeight(), 8192, 8192));
        }

        // The native result is cast back to Bitmap, and null is passed through unchanged.
        return (Bitmap) native_process_bitmap(data);
    }

    /**
     * Applies the filter effect to the given jpeg file and save the filtered jpeg file to the
     * output file
     *
     * @param inputFileName The jpeg file path to be filtered
     * @param outputFileName The jpeg file path where filtered jpeg file will be saved
     */
    @Override
    public void processImage(String inputFileName, String outputFileName) {
        checkInitialized();
        Precondition.checkNotNull(inputFileName, "inputFileName must not null.");
        Precondition.checkNotNull(outputFileName, "outputFileName must not null.");

        // The input is only checked for existence. The output path is checked more strictly by
        // isValidOutputPath.
        if (!isExistingFile(inputFileName)) {
            throw new IllegalArgumentException("input file does not exist.");
        }
        if (!isValidOutputPath(outputFileName)) {
            throw new IllegalArgumentException("output file is invalid.");
        }

        boolean useBitmapPath = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions, without decoding pixels. A file that cannot be decoded
        // leaves outWidth and outHeight at -1, which the next check rejects.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFileName, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            // the size of file is invalid.
            throw new IllegalArgumentException(
                    String.format("Image with size (w=%d, h=%d) is not valid.",
                            options.outWidth, options.outHeight));
        }

        if (options.outWidth > 8192 || options.outHeight > 8192) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            options.outWidth, options.outHeight, 8192, 8192));
        }

        // Version 1 takes the bitmap path when either side is not a multiple of 16. For example,
        // 4032x3024 goes direct, but 4000x3000 does not, because 3000 % 16 is 8.
        if (version == 1) {
            if (options.outWidth % 16 != 0 || options.outHeight % 16 != 0) {
                useBitmapPath = true;
            }
        } else if (version == 2) {
            // Version 2 takes the bitmap path only for an even width with an odd height. For
            // example, 1920x1081 takes the bitmap path, while 1921x1081 goes direct.
            if (options.outWidth % 2 == 0 && options.outHeight % 2 != 0) {
                useBitmapPath = true;
            }
        }

        if (useBitmapPath) {
            // The bitmap path decodes the JPEG and filters the bitmap natively. Each bitmap is
            // recycled once the next stage has been built from it.
            SCameraImage image = new SCameraImage(inputFileName, SCameraImage.FORMAT_JPEG);
            Bitmap bitmap = image.getBitmap();
            image.release();

            if (bitmap == null) {
                // A null bitmap here, or a null filtered bitmap below, ends the call without an
                // exception and without writing the output file.
                return;
            }

            Bitmap rgbBitmap = (Bitmap) native_process_bitmap(bitmap);
            bitmap.recycle();

            if (rgbBitmap == null) {
                return;
            }

            SCameraImage filteredImage = new SCameraImage(rgbBitmap);
            rgbBitmap.recycle();
            // The filtered image is re-encoded at JPEG quality 98 to the output path.
            filteredImage.saveAsJpeg(outputFileName, 98);
            filteredImage.release();
        } else {
            // On the direct path, native code reads the input file and writes the output file
            // itself.
            native_process_file(inputFileName, outputFileName);
        }
    }

    /**
     * Null or empty names return false. Otherwise only existence is checked, so a directory path
     * also passes.
     */
    private boolean isExistingFile(String fileName) {
        if (fileName != null && fileName.length() >= 1) {
            File file = new File(fileName);

            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Requires a slash, a .jpg or .jpeg ending in any letter case, and an existing, writable
     * directory for everything before the last slash. For "/data/x/out.JPG", the directory checked
     * is "/data/x".
     */
    private boolean isValidOutputPath(String fileName) {
        if (fileName == null || fileName.length() < 1) {
            return false;
        }

        int i = fileName.lastIndexOf("/");
        if (i < 0) {
            return false;
        }


        if (!fileName.toLowerCase().endsWith(".jpeg") && !fileName.toLowerCase().endsWith(".jpg")) {

            return false;

        } else {
            String path = fileName.substring(0, i);
            File dir = new File(path);
            return dir.exists() && dir.isDirectory() && dir.canWrite();
        }
    }

    /**
     * Applies the filter effect to the given {@link android.media.Image}.
     * Note that the supported Image formats are/is {@link android.graphics.ImageFormat#JPEG}.
     *
     * @param data The image has to be filtered
     * @return The image has the filter effect
     */
    @Override
    public Image processImage(Image data) {
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null.");
        // Accepts only JPEG images with both sides at least 1. When both the format and the size
        // are wrong, the reason names the format, and the same message is logged before it is
        // thrown.
        if (data.getFormat() != ImageFormat.JPEG || data.getHeight() < 1 || data.getWidth() < 1) {
            String invalidReason;
            if (data.getFormat() != ImageFormat.JPEG) {
                invalidReason = "format is invalid.";
            } else {
                invalidReason = "size is not valid";
            }
            SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    data.getWidth(), data.getHeight(), data.getFormat(), invalidReason));

            throw new IllegalArgumentException(
                    String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    data.getWidth(), data.getHeight(), data.getFormat(), invalidReason));
        }

        if (data.getWidth() > 8192 || data.getHeight() > 8192) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            data.getWidth(), data.getHeight(), 8192, 8192));
        }

        boolean useBitmapPath = false;
        // A JPEG Image holds its compressed stream in a single plane. Rewinding to 0 makes
        // remaining() the full stream length on both paths.
        ByteBuffer buffer = data.getPlanes()[0].getBuffer();
        buffer.position(0);

        // Applies the same version and size rule as for files, using the Image's reported width
        // and height.
        if (version == 1) {
            if (data.getWidth() % 16 != 0 || data.getHeight() % 16 != 0) {
                useBitmapPath = true;
            }
        } else if (version == 2) {
            if (data.getWidth() % 2 == 0 && data.getHeight() % 2 != 0) {
                useBitmapPath = true;
            }
        }

        ByteBuffer filteredBuffer;
        if (useBitmapPath) {
            // Copying the stream into the array moves the source buffer's position to its limit.
            byte[] buf = new byte[buffer.remaining()];
            buffer.get(buf);

            SCameraImage sCameraImage = new SCameraImage(SCameraImage.FORMAT_JPEG, buf);
            Bitmap bitmap = sCameraImage.getBitmap();
            sCameraImage.release();

            if (bitmap == null) {
                return null;
            }

            Bitmap rgbBitmap = (Bitmap) native_process_bitmap(bitmap);
            bitmap.recycle();

            if (rgbBitmap == null) {
                return null;
            }

            SCameraImage filteredImage = new SCameraImage(rgbBitmap);
            rgbBitmap.recycle();
            byte[] tempBuffer = filteredImage.getJpegStream();
            filteredImage.release();

            if (tempBuffer == null) {
                return null;
            }

            // The re-encoded JPEG goes into a direct buffer rewound to 0, so the new Image reads
            // it from the start, with the original width and height.
            filteredBuffer = ByteBuffer.allocateDirect(tempBuffer.length);
            filteredBuffer.put(tempBuffer);
            filteredBuffer.position(0);

            return ProcessorImageUtil.createInstance(filteredBuffer, ImageFormat.JPEG,
                    data.getWidth(), data.getHeight(), true);
        } else {
            // Native code receives the buffer and its byte count and returns a new buffer; a null
            // buffer becomes a null Image.
            filteredBuffer = native_process_image(buffer, buffer.remaining());
            if (filteredBuffer != null) {
                return ProcessorImageUtil.createInstance(filteredBuffer, ImageFormat.JPEG,
                        data.getWidth(), data.getHeight());
            } else {
                return null;
            }
        }
    }

    private native boolean native_initialize();

    private native boolean native_release();

    private native boolean native_setEffect_internal(int id);

    private native boolean native_setEffect_external(String id);

    private native boolean native_setEffect_parameter(String parameter);

    private native Object native_process_bitmap(Object data);

    private native void native_process_file(String fileIn, String fileOut);

    private native ByteBuffer native_process_image(Object data, int size);

    private native int native_getVersion();

    private static final native void native_init();

    /**
     * Any IllegalStateException thrown here passes out of initialize, leaving initialized false.
     */
    private final native void native_setup(Object weakReference)
            throws IllegalStateException;

}
