package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import com.samsung.android.camera.effect.SemFilterBufferedProcessor;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Same contract as CameraFilterContextImpl, but every call goes to SemFilterBufferedProcessor.
 * There is no version check and no fallback through bitmaps for any image size.
 */
public final class CameraFilterContextImpl28 implements CameraFilterContext {
    private static final String TAG = "SEC_SDK/CameraFilterContextImpl28";
    private boolean initialized = false;
    private SemFilterBufferedProcessor processor = null;
    private CameraFilterManagerImpl.FilterInfoImpl filterInfo = null;
    private String parameter = null;

    public CameraFilterContextImpl28() {
        // One processor per context, created here and reused across every initialize/deinitialize
        // cycle.
        processor = new SemFilterBufferedProcessor();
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
        processor.initialize();

        // Set only after processor.initialize returns, so a throw leaves the context uninitialized
        // and initialize can be called again.
        setInitialized(true);
    }

    /**
     * Deinitializes the Filter library
     */
    @Override
    public void deinitialize() {
        checkInitialized();
        processor.release();
        // Clearing the filter makes the next setFilter after re-initialization send the effect
        // again, not only the parameter.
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
        // Only FilterInfoImpl is accepted; any other SCameraFilterInfo throws ClassCastException.
        CameraFilterManagerImpl.FilterInfoImpl filterInfoImpl = (CameraFilterManagerImpl.FilterInfoImpl) info;

        // A filter with the same package name and name as the current one only updates the
        // parameter. The effect is sent again only when the filter changes, and the filter is
        // recorded once its effect is set, so a failed change is tried again in full.
        if (this.filterInfo != null && this.filterInfo.getPackageName().equals(filterInfoImpl.getPackageName())
                && this.filterInfo.getName().equals(filterInfoImpl.getName())) {
            SDKUtil.Log.v(TAG, "CameraFilterContextImpl Parameter(" + parameter + ")");
            this.parameter = parameter;
            // A null parameter is stored but not sent, so the processor keeps the parameter it
            // last received.
            if (this.parameter != null) {
                processor.setFilterParameter(this.parameter);
            }
            return;
        }

        // The identifier needs at least 11 characters: the first 8 are compared to "internal" and
        // the first 11 are dropped. A shorter one throws StringIndexOutOfBoundsException. For
        // internal filters the remainder must be a decimal int, or Integer.valueOf throws
        // NumberFormatException.
        String identifier = filterInfoImpl.getFilterIdentifier();
        String internal = identifier.substring(0, 8);
        boolean isInternal = internal.equals("internal");
        identifier = identifier.substring(11);

        SDKUtil.Log.v(TAG, "CameraFilterContextImpl setEffect(" + identifier + ")");
        if (isInternal) {
            processor.setEffect(Integer.valueOf(identifier));
        } else {
            processor.setEffect(identifier);
        }
        this.filterInfo = filterInfoImpl;
        SDKUtil.Log.v(TAG, "CameraFilterContextImpl Parameter(" + parameter + ")");
        this.parameter = parameter;
        if (this.parameter != null) {
            processor.setFilterParameter(this.parameter);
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
        // Each side is limited to 8192 pixels, with no lower bound checked here.
        if (data.getWidth() > 8192 || data.getHeight() > 8192) {
            throw new IllegalArgumentException(
                    String.format("Image resolution(w=%d, h=%d) is is greater than the %dx%d",
                            data.getWidth(), data.getHeight(), 8192, 8192));
        }

        return (Bitmap) processor.processImage(data);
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

        if (!isExistingFile(inputFileName)) {
            throw new IllegalArgumentException("input file does not exist.");
        }
        if (!isValidOutputPath(outputFileName)) {
            throw new IllegalArgumentException("output file is invalid.");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated. If the file cannot be
        // decoded, outWidth and outHeight are -1 and the file is rejected below.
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

        // Every file that passes the checks goes straight to the processor, whatever its
        // dimensions.
        processor.processImage(inputFileName, outputFileName);
    }

    private boolean isExistingFile(String fileName) {
        if (fileName != null && fileName.length() >= 1) {
            File file = new File(fileName);

            return file.exists();
        } else {
            return false;
        }
    }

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

        ByteBuffer buffer = data.getPlanes()[0].getBuffer();
        // Rewinding makes the whole JPEG stream be read even if part of it was consumed earlier.
        // This also moves the position of the Image's own buffer.
        buffer.position(0);

        // A null result from the processor is returned as null rather than thrown.
        ByteBuffer filteredBuffer = processor.processImage(buffer, buffer.remaining());
        if (filteredBuffer != null) {
            // The result keeps the input's width and height.
            return ProcessorImageUtil.createInstance(filteredBuffer, ImageFormat.JPEG,
                    data.getWidth(), data.getHeight());
        } else {
            return null;
        }
    }
}
