/*
 * Drives one effect processor through its whole lifecycle under Robolectric. It registers a fake
 * back camera, reads the default parameters, and checks which values setParameters refuses; it
 * then initializes, streams to a preview surface, processes JPEG stills and snap captures, and
 * tears down. Results come back through an EventCallback posted to the main looper and collect in
 * results, and awaitResult waits on them by pumping that looper. The shadowed native engine is
 * read by reflection, so the test can assert on the mode, effect and parameter strings the
 * processor pushed into it. The calls must follow this order: parameters before initialize, output
 * surface before startStreamProcessing, and streaming before requestProcess.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.processor.SCameraEffectProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nativeside.EffectEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EffectProcessorImpl28Test {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Appended to on the main looper by the event callback; awaitResult indexes into it by
     * position, so entries are never removed.
     */
    private final List<Image> results = new ArrayList<>();

    /**
     * Records the count before waiting and returns the entry at that old index, which is the first
     * result that arrived after the call. For example, with one result already held, before is 1
     * and results.get(1) is returned. If nothing arrives before awaitEvent gives up, get throws
     * IndexOutOfBoundsException.
     */
    private Image awaitResult() throws InterruptedException {
        int before = results.size();
        HdrProcessorImplTest.awaitEvent(() -> results.size() > before);
        return results.get(before);
    }

    /**
     * Compresses a blank bitmap of the given size at quality 90. The same width and height are
     * also passed to createInstance as the image's declared size, which is what the size checks
     * below compare.
     */
    private static Image jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return ProcessorImageUtil.createInstance(ByteBuffer.wrap(out.toByteArray()), ImageFormat.JPEG, width, height);
    }

    /** A face sticker, as the sticker provider lists an installed, preloaded one. */
    private SCameraFilter sticker() {
        // Constructor arguments are positional. The package name and the "Bunny" title reappear
        // later in the engine's effect string "com.vendor.stickers,Bunny,sticker".
        Object info = ReflectionHelpers.callConstructor(CameraFilterManagerImpl.FilterInfoImpl.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(String.class, "com.vendor.stickers"),
                ClassParameter.from(String.class, "Bunny"), ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, ""), ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "TypeD"));
        return ReflectionHelpers.callConstructor(CameraFilterManagerImpl.FilterImpl.class,
                ClassParameter.from(com.samsung.android.sdk.camera.impl.filter.CameraFilterContext.class, null),
                ClassParameter.from(CameraFilterManagerImpl.FilterInfoImpl.class, info));
    }

    @Test
    public void parametersStreamAndCapturesThroughTheEventCallback() throws Exception {
        // Registers camera "0" as back-facing so the processor finds a camera at initialize; the
        // engine's cameraMode is later expected to be 0 for it.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);

        EffectProcessorImpl28 processor = new EffectProcessorImpl28(context, new Size[]{new Size(2560, 1440), new Size(64, 48)});
        SCameraProcessorParameter parameters = processor.getParameters();
        // Only 64x48 of the two constructor sizes is offered as a stream size; 2560x1440 is left
        // out of the list.
        assertArrayEquals(new Size[]{new Size(64, 48)}, parameters.get(SCameraProcessor.STREAM_SIZE_LIST));
        assertArrayEquals(new int[]{15, 24, 30}, parameters.get(SCameraEffectProcessor.FRAME_RATE_LIST));
        assertEquals(CameraFilterManagerImpl.NO_EFFECT_FILTER, parameters.get(SCameraEffectProcessor.FILTER_EFFECT));
        parameters.set(SCameraProcessor.STREAM_SIZE, new Size(64, 48));
        parameters.set(SCameraProcessor.STILL_SIZE, new Size(64, 48));
        parameters.set(SCameraEffectProcessor.FRAME_RATE, 24);
        parameters.set(SCameraProcessor.JPEG_ORIENTATION, 45);
        // An orientation of 45 is refused here, while 90 passes once the other values are valid.
        assertThrows(IllegalArgumentException.class, () -> processor.setParameters(parameters));
        parameters.set(SCameraProcessor.JPEG_ORIENTATION, 90);
        parameters.set(SCameraEffectProcessor.FRAME_RATE, 20);
        // 20 is not in the offered frame rates 15, 24 and 30, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> processor.setParameters(parameters));
        parameters.set(SCameraEffectProcessor.FRAME_RATE, 24);
        parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.NV21);
        // NV21 still input is refused with a RuntimeException; the JPEG set just after is
        // accepted.
        assertThrows(RuntimeException.class, () -> processor.setParameters(parameters));
        parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.JPEG);
        processor.setParameters(parameters);

        processor.initialize();
        // The effectProcessor field holds the engine object, and Shadow.extract exposes the state
        // its shadow recorded.
        EffectEngine.Processor engine = Shadow.extract(ReflectionHelpers.getField(processor, "effectProcessor"));
        assertEquals("back camera", 0, engine.cameraMode);
        SCameraProcessorParameter resized = processor.getParameters();
        resized.set(SCameraProcessor.STILL_SIZE, new Size(2560, 1440));
        // Once initialized, the still size can no longer be changed to 2560x1440.
        assertThrows(RuntimeException.class, () -> processor.setParameters(resized));
        processor.setEventCallback(new SCameraEffectProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image result) {
                results.add(result);
            }

            @Override
            public void onError(int code) {
                // Throwing here turns any error event into a test failure, because the callback
                // runs on the looper the test pumps.
                throw new AssertionError("error " + code);
            }
        }, new Handler(Looper.getMainLooper()));
        // No output surface is set yet, so starting the stream fails with a NullPointerException.
        assertThrows(NullPointerException.class, processor::startStreamProcessing);
        Surface preview = new Surface(new SurfaceTexture(5));
        // Sizes the preview to the 64x48 stream size in PRIVATE format, as the camera pipeline
        // would.
        NativeUtil.configureSurface(preview, 64, 48, ImageFormat.PRIVATE, true);
        processor.setOutputSurface(preview);
        // A still request is refused while streaming has not started.
        assertThrows(RuntimeException.class, () -> processor.requestProcess(jpeg(64, 48)));

        processor.startStreamProcessing();
        assertTrue(engine.running);
        assertEquals(400, engine.effect);
        // The orientation and frame rate set earlier reach the engine as the strings
        // "exif,orientation=90" and "processor,fps=24".
        assertTrue(engine.processorParameters.containsAll(List.of("exif,orientation=90", "processor,fps=24")));
        processor.requestProcess(jpeg(64, 48));
        Image processed = awaitResult();
        assertEquals(ImageFormat.JPEG, processed.getFormat());
        assertEquals(64, processed.getWidth());
        // A 32x24 JPEG does not match the 64x48 still size and is refused.
        assertThrows(IllegalArgumentException.class, () -> processor.requestProcess(jpeg(32, 24)));
        // With the default filter, snap capture is unsupported.
        assertThrows(UnsupportedOperationException.class, processor::requestSnapCapture);

        SCameraProcessorParameter withSticker = processor.getParameters();
        withSticker.set(SCameraEffectProcessor.FILTER_EFFECT, sticker());
        // Changing the filter while streaming updates the engine's effect string at once and adds
        // the "avatar,FACE" parameter.
        processor.setParameters(withSticker);
        assertEquals("com.vendor.stickers,Bunny,sticker", engine.effect);
        assertTrue(engine.processorParameters.contains("avatar,FACE"));
        // With the sticker filter, the two capture paths swap: snap capture now yields a result,
        // and requestProcess throws UnsupportedOperationException.
        processor.requestSnapCapture();
        assertEquals(48, awaitResult().getHeight());
        assertThrows(UnsupportedOperationException.class, () -> processor.requestProcess(jpeg(64, 48)));

        processor.stopStreamProcessing();
        assertFalse(engine.running);
        // A second stop throws, because streaming is no longer running.
        assertThrows(IllegalStateException.class, processor::stopStreamProcessing);
        processor.deinitialize();
        assertFalse(engine.initialized);
        processor.close();
    }
}
