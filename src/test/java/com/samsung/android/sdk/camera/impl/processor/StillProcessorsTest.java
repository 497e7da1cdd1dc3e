/*
 * Exercises the GIF, low-light and haze-removal processors in the same pattern. Each test
 * initializes, registers a callback on the main looper that records into an Events holder, makes a
 * valid request and checks its result, checks the inputs that are refused, checks that an
 * already-posted event survives clearing the callback, then deinitializes and closes. The GIF
 * bytes are decoded with javax.imageio to verify the frame count, size, centre colour and delay.
 * The haze test also streams to an output surface and checks that the surface's reported format is
 * switched while attached and restored after deinitialize.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static com.samsung.android.sdk.camera.impl.processor.HdrProcessorImplTest.awaitEvent;
import static com.samsung.android.sdk.camera.impl.processor.HdrProcessorImplTest.clearCallbackOnceEventPosted;
import static com.samsung.android.sdk.camera.impl.processor.HdrProcessorImplTest.still;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraHazeRemoveProcessor;
import com.samsung.android.sdk.camera.processor.SCameraLowLightProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StillProcessorsTest {
    /**
     * Each processor is built with 32x24 and 16x12.
     */
    private static final Size[] SIZES = {new Size(32, 24), new Size(16, 12)};

    /** Results and errors of one processor, in the order they arrive on the main looper. */
    private static final class Events {
        final List<Object> results = new ArrayList<>();
        /**
         * Errors are recorded rather than thrown, so await ends on either outcome. Tests then read
         * results.get(0), which throws if only an error arrived.
         */
        final List<Integer> errors = new ArrayList<>();

        void await() throws InterruptedException {
            // Returns as soon as any result or error is present, so it only waits for the first
            // event. Later events are caught by clearCallbackOnceEventPosted.
            awaitEvent(() -> !results.isEmpty() || !errors.isEmpty());
        }
    }

    private static Bitmap frame(int color) {
        // Each frame is 16x12 ARGB_8888, which matches the still size set on the GIF processor
        // below.
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void animatedGifRoundTrip() throws Exception {
        GifProcessorImpl gif = new GifProcessorImpl(RuntimeEnvironment.getApplication(), SIZES);
        gif.initialize();
        SCameraProcessorParameter parameters = gif.getParameters();
        parameters.set(SCameraProcessor.STILL_SIZE, new Size(16, 12));
        // 250 ms per frame becomes a GIF delayTime of "25", because GIF counts delay in hundredths
        // of a second.
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 250);
        gif.setParameters(parameters);
        Events events = new Events();
        gif.setEventCallback(new SCameraGifProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(byte[] data) {
                events.results.add(data);
            }

            @Override
            public void onError(int code) {
                events.errors.add(code);
            }
        }, new Handler(Looper.getMainLooper()));

        int[] colors = {Color.RED, Color.BLUE, Color.WHITE};
        gif.requestMultiProcess(List.of(frame(colors[0]), frame(colors[1]), frame(colors[2])));
        events.await();
        byte[] data = (byte[]) events.results.get(0);
        assertEquals("GIF89a", new String(data, 0, 6, "US-ASCII"));
        // The GIF reader shipped with the JDK decodes the output independently of the processor.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        // Passing true makes the reader scan the whole stream to count frames: one per input
        // bitmap.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            java.awt.image.BufferedImage image = reader.read(i);
            assertEquals(16, image.getWidth());
            assertEquals(12, image.getHeight());
            // Compares the centre pixel at (8, 6) with the frame colour, masking off alpha, which
            // the GIF palette does not keep.
            assertEquals(colors[i] & 0xffffff, image.getRGB(8, 6) & 0xffffff);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            assertEquals("25", control.getAttribute("delayTime"));
        }

        // Refused inputs: a 32x24 bitmap against the 16x12 still size, a bitmap in RGB_565, and an
        // empty list.
        assertThrows(IllegalArgumentException.class, () -> gif.requestMultiProcess(List.of(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))));
        assertThrows(IllegalArgumentException.class, () -> gif.requestMultiProcess(List.of(Bitmap.createBitmap(16, 12, Bitmap.Config.RGB_565))));
        assertThrows(IllegalArgumentException.class, () -> gif.requestMultiProcess(List.of()));
        // A 5 ms frame duration is refused by setParameters.
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 5);
        assertThrows(IllegalArgumentException.class, () -> gif.setParameters(parameters));

        // A single frame is accepted, unlike the empty list above.
        clearCallbackOnceEventPosted(() -> gif.requestMultiProcess(List.of(frame(Color.RED))), () -> gif.setEventCallback(null, null));
        assertEquals("a result posted before the callback was cleared still arrives", 2, events.results.size());
        gif.deinitialize();
        gif.close();
    }

    @Test
    public void lowLightMergesStillsOfTheAllowedCount() throws Exception {
        LowLightProcessorImpl lowLight = new LowLightProcessorImpl(RuntimeEnvironment.getApplication(), SIZES);
        // The processor allows between 2 and 10 input stills.
        assertEquals(new android.util.Range<>(2, 10), lowLight.getParameters().get(SCameraLowLightProcessor.MULTI_INPUT_COUNT_RANGE));
        lowLight.initialize();
        Events events = new Events();
        lowLight.setEventCallback(new SCameraLowLightProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image result) {
                events.results.add(result);
            }

            @Override
            public void onError(int code) {
                events.errors.add(code);
            }
        }, new Handler(Looper.getMainLooper()));

        // One still is below the minimum count of 2.
        assertThrows(IllegalArgumentException.class, () -> lowLight.requestMultiProcess(List.of(still(32, 24, 10))));
        Image jpeg = com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil.createInstance(
                java.nio.ByteBuffer.allocateDirect(64), ImageFormat.JPEG, 32, 24);
        // An NV21 still mixed with a JPEG image is refused.
        assertThrows(IllegalArgumentException.class, () -> lowLight.requestMultiProcess(List.of(still(32, 24, 10), jpeg)));
        lowLight.requestMultiProcess(List.of(still(32, 24, 20), still(32, 24, 40)));
        events.await();
        Image merged = (Image) events.results.get(0);
        assertEquals(32, merged.getWidth());
        // Merging luma 20 and 40 gives 30 at byte 0, the mean of the two.
        assertEquals(30, merged.getPlanes()[0].getBuffer().get(0) & 0xff);

        clearCallbackOnceEventPosted(() -> lowLight.requestMultiProcess(List.of(still(32, 24, 20), still(32, 24, 40))), () -> lowLight.setEventCallback(null, null));
        assertEquals("an event posted before the callback was cleared still arrives", 2, events.results.size());
        lowLight.deinitialize();
        lowLight.close();
    }

    @Test
    public void hazeRemovalStillAndStreamWithOutputSurface() throws Exception {
        HazeRemoveProcessorImpl haze = new HazeRemoveProcessorImpl(RuntimeEnvironment.getApplication(), SIZES);
        haze.initialize();
        Events events = new Events();
        haze.setEventCallback(new SCameraHazeRemoveProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image result) {
                events.results.add(result);
            }

            @Override
            public void onError(int code) {
                events.errors.add(code);
            }
        }, new Handler(Looper.getMainLooper()));

        haze.requestProcess(still(32, 24, 50));
        events.await();
        Image clear = (Image) events.results.get(0);
        assertEquals(24, clear.getHeight());
        // A flat still of luma 50 comes back with 205 at luma byte 3.
        assertEquals(205, clear.getPlanes()[0].getBuffer().get(3) & 0xff);
        // 16x12 is refused, even though it is one of the constructor sizes, because it differs
        // from the 32x24 still size this processor uses.
        assertThrows(IllegalArgumentException.class, () -> haze.requestProcess(still(16, 12, 50)));
        clearCallbackOnceEventPosted(() -> haze.requestProcess(still(32, 24, 50)), () -> haze.setEventCallback(null, null));
        assertEquals("an event posted before the callback was cleared still arrives", 2, events.results.size());

        // Initialize creates the input surface the stream reads from.
        assertTrue(haze.getInputSurface().isValid());
        Surface wrongSize = new Surface(new SurfaceTexture(1));
        // An unconfigured surface is refused as an output.
        assertThrows(IllegalArgumentException.class, () -> haze.setOutputSurface(wrongSize));
        // No output surface has been accepted yet, so starting the stream fails with a
        // NullPointerException.
        assertThrows(NullPointerException.class, haze::startStreamProcessing);
        Surface preview = new Surface(new SurfaceTexture(2));
        // The camera pipeline sizes its preview surface to the stream.
        NativeUtil.configureSurface(preview, 32, 24, ImageFormat.PRIVATE, true);
        haze.setOutputSurface(preview);
        // While attached, the preview reports NV21 instead of the PRIVATE format it was configured
        // with.
        assertEquals(ImageFormat.NV21, NativeUtil.detectSurfaceType(preview));
        haze.startStreamProcessing();
        // Starting twice, or stopping twice, throws IllegalStateException.
        assertThrows(IllegalStateException.class, haze::startStreamProcessing);
        haze.stopStreamProcessing();
        assertThrows(IllegalStateException.class, haze::stopStreamProcessing);
        haze.deinitialize();
        assertEquals("the surface gets its own type back", ImageFormat.PRIVATE, NativeUtil.detectSurfaceType(preview));

        // After deinitialize the processor can be initialized again, but the output surface must
        // be set anew before streaming.
        haze.initialize();
        haze.setOutputSurface(preview);
        haze.startStreamProcessing();
        haze.stopStreamProcessing();
        haze.deinitialize();
        haze.close();
    }
}
