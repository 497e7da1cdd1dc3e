/*
 * Tests the HDR processor merging three NV21 stills into one image, and holds helpers the other
 * processor tests import. still builds synthetic NV21 frames, awaitEvent pumps the main looper
 * until a condition holds, and clearCallbackOnceEventPosted checks that an event already queued
 * survives clearing the callback. Each processor posts its events to a Handler on the main looper,
 * so the tests only see results while they run that looper.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HdrProcessorImplTest {

    static Image still(int width, int height, int luma) {
        // NV21 needs width*height luma bytes plus half as many chroma bytes. For 32x24 that is 768
        // luma bytes and 384 chroma bytes, 1152 in all.
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * 3 / 2);
        for (int i = 0; i < data.capacity(); i++) {
            // Luma bytes take the given value and chroma bytes take 128.
            data.put(i, (byte) (i < width * height ? luma : 128));
        }
        return ProcessorImageUtil.createInstance(data, ImageFormat.NV21, width, height);
    }

    /** Runs the main looper, where the processors hand their events, until arrived holds or two seconds pass. */
    static void awaitEvent(BooleanSupplier arrived) throws InterruptedException {
        // Each round sleeps so processor threads can work, then runs 20 ms of posted main-looper
        // messages. When time runs out it returns silently, so callers must check the outcome
        // themselves.
        for (int i = 0; i < 100 && !arrived.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Makes a request, waits until the processor has posted its event to the main looper, clears
     * the callback, then runs the looper: the posted event must still arrive.
     */
    static void clearCallbackOnceEventPosted(Runnable request, Runnable clearCallback) throws InterruptedException {
        request.run();
        // Polls until the main looper is no longer idle, meaning the processor has queued its
        // event, for up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        clearCallback.run();
        // Runs the queued event only after the callback was cleared.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stillsInImageEventOut() throws Exception {
        HdrProcessorImpl hdr = new HdrProcessorImpl(RuntimeEnvironment.getApplication(), new Size[]{new Size(32, 24), new Size(16, 12)});
        hdr.initialize();
        final List<Image> results = new ArrayList<>();
        hdr.setEventCallback(new SCameraHdrProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image result) {
                results.add(result);
            }

            @Override
            public void onError(int code) {
                throw new AssertionError("error " + code);
            }
        }, new Handler(Looper.getMainLooper()));

        List<Image> stills = List.of(still(32, 24, 30), still(32, 24, 60), still(32, 24, 90));
        // Two stills are refused, as are three stills of mixed sizes below.
        assertThrows(IllegalArgumentException.class, () -> hdr.requestMultiProcess(stills.subList(0, 2)));
        assertThrows(IllegalArgumentException.class,
                () -> hdr.requestMultiProcess(List.of(still(32, 24, 1), still(16, 12, 1), still(32, 24, 1))));

        hdr.requestMultiProcess(stills);
        awaitEvent(() -> !results.isEmpty());
        Image merged = results.get(0);
        assertEquals(32, merged.getWidth());
        assertEquals(24, merged.getHeight());
        assertEquals(ImageFormat.NV21, merged.getFormat());
        // Luma byte 5 of the merged image is 60, the middle value of the three inputs 30, 60 and
        // 90.
        assertEquals(60, merged.getPlanes()[0].getBuffer().get(5) & 0xff);

        clearCallbackOnceEventPosted(() -> hdr.requestMultiProcess(stills), () -> hdr.setEventCallback(null, null));
        assertEquals("an event posted before the callback was cleared still arrives", 2, results.size());
        hdr.deinitialize();
        hdr.close();
        // After close the processor cannot be initialized again.
        assertThrows(IllegalStateException.class, hdr::initialize);
    }
}
