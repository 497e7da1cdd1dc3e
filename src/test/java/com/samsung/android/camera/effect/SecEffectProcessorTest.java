/*
 * Exercises SecEffectProcessor and SecEffectThumbnailProcessor under Robolectric, where each
 * object's engine is the shadow returned by Shadow.extract. The shadow's fields and lists record
 * what the processor handed on. The four tests cover the processor's lifecycle and setters,
 * picture delivery to a listener on a chosen looper, touch and pinch handling of the selected
 * object, and thumbnail drawing from preview frames. Each test builds its own processor,
 * initializes it and gives it an output surface before using it.
 */
package com.samsung.android.camera.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.NativeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nativeside.EffectEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SecEffectProcessorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shadow.extract returns the shadow Robolectric attached to the processor. Its fields hold
     * what the processor passed to its engine, so the tests assert on them rather than on the
     * processor.
     */
    private static EffectEngine.Processor engine(SecEffectProcessor processor) {
        return Shadow.extract(processor);
    }

    private static Surface surface(int width, int height) throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The window system sizes a preview surface; here the surface utilities are told the size.
        NativeUtil.configureSurface(surface, width, height, ImageFormat.PRIVATE, true);
        return surface;
    }

    @Test
    public void lifecycleEffectsParametersAndSurfaces() throws Exception {
        Looper main = Looper.getMainLooper();
        android.content.res.AssetManager assets = context.getAssets();
        // Constructors that take no effect type give type 0. Those that take no AssetManager use
        // the context's own assets object.
        assertEquals(0, engine(new SecEffectProcessor(context)).effectType);
        assertEquals(SecEffectProcessor.TYPE_EFFECT_FOOD, engine(new SecEffectProcessor(context, SecEffectProcessor.TYPE_EFFECT_FOOD)).effectType);
        assertEquals(SecEffectProcessor.TYPE_EFFECT_GIF, engine(new SecEffectProcessor(context, SecEffectProcessor.TYPE_EFFECT_GIF, main)).effectType);
        assertSame(assets, engine(new SecEffectProcessor(context, main)).effectAssets);
        assertSame(assets, engine(new SecEffectProcessor(context, main, assets)).effectAssets);
        SecEffectProcessor processor = new SecEffectProcessor(context, SecEffectProcessor.TYPE_EFFECT_OUT_FOCUS, SecEffectProcessor.TYPE_TRANSFORM_ROT_90, main);
        EffectEngine.Processor engine = engine(processor);
        // Constructing with TYPE_TRANSFORM_ROT_90 already sends one processor parameter,
        // transform=4, before initialize. Later processor parameters are appended after it.
        assertEquals(List.of("processor,transform=4"), engine.processorParameters);

        processor.initialize();
        assertTrue(engine.initialized);
        processor.setCameraMode(1);
        SurfaceTexture input = new SurfaceTexture(3);
        // The input SurfaceTexture is passed on as is and later found on the engine by identity.
        processor.setInputSurface(input);
        Surface output = surface(640, 480);
        processor.setOutputSurface(output, SecEffectProcessor.TYPE_SURFACE_PORTRAIT);
        processor.setEffect(SecEffectProcessor.TYPE_EFFECT_CUSTOM_COLOR);
        // An effect chosen before startProcessing is not handed to the engine yet, so it is set
        // again after the start.
        assertNull("effects wait for processing to start", engine.effect);

        // startProcessing returns true only when processing was not already running.
        assertTrue(processor.startProcessing());
        assertFalse(processor.startProcessing());
        processor.setEffect(SecEffectProcessor.TYPE_EFFECT_CUSTOM_COLOR);
        assertEquals(SecEffectProcessor.TYPE_EFFECT_CUSTOM_COLOR, engine.effect);
        processor.setEffect("com.vendor.filters,vintage.flt");
        assertEquals("com.vendor.filters,vintage.flt", engine.effect);
        // A null effect name is ignored and the last one stays applied.
        processor.setEffect((String) null);
        assertEquals("com.vendor.filters,vintage.flt", engine.effect);
        processor.setEffect("sticker,bunny,2", assets);
        assertEquals("sticker,bunny,2", engine.effect);
        processor.setEffectParameter("intensity=40");
        byte[] faces = {1, 2, 3};
        processor.setEffectParameter(SecEffectProcessor.TYPE_PARM_FACE, faces);
        processor.setEffectParameter(SecEffectProcessor.TYPE_PARM_DEPTH_MAP, "depth", 8, 6);
        processor.setProcessorParameter("processor,fps=30");
        Surface recording = surface(640, 480);
        processor.setRecordingSurface(recording);
        processor.setSaveAsFlipped(1);
        // Settings made while running reach the engine. The face bytes arrive as the same array,
        // the depth map by its name, and the new processor parameter at index 1, behind the
        // construction-time one.
        assertEquals("intensity=40", engine.effectParameter);
        assertSame(faces, engine.effectParameters.get(SecEffectProcessor.TYPE_PARM_FACE));
        assertEquals("depth", engine.effectParameters.get(SecEffectProcessor.TYPE_PARM_DEPTH_MAP));
        assertEquals("processor,fps=30", engine.processorParameters.get(1));
        assertEquals(1, engine.cameraMode);
        assertSame(input, engine.inputSurface);
        assertSame(output, engine.outputSurface);
        assertEquals(SecEffectProcessor.TYPE_SURFACE_PORTRAIT, engine.outputSurfaceType);
        assertSame(recording, engine.recordingSurface);
        assertEquals(1, engine.saveAsFlipped);

        // stopProcessing is true only for a running processor. release also stops a processor
        // restarted just before, and leaves the engine uninitialized.
        assertTrue(processor.stopProcessing());
        assertFalse(engine.running);
        assertFalse(processor.stopProcessing());
        processor.startProcessing();
        processor.release();
        assertFalse(engine.running);
        assertFalse(engine.initialized);
    }

    /** What reached the listener, and on which thread. */
    private static final class Pictures implements SecEffectProcessor.EffectProcessorListener {
        /**
         * Each entry holds the capture type, the JPEG bytes, the format and which overload
         * delivered them ("buffer" or "array"). threads holds the delivering thread at the same
         * index.
         */
        final List<Object[]> taken = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        /**
         * Counted down by each record and replaced by next, so each next waits for a delivery
         * after the previous next.
         */
        CountDownLatch arrived = new CountDownLatch(1);

        @Override
        public void onInfo(int infoType) {
        }

        @Override
        public void onPictureTaken(int captureType, ByteBuffer jpeg, int format) {
            // Copies the buffer's remaining bytes, advancing its position, so both overloads
            // record a byte array.
            byte[] bytes = new byte[jpeg.remaining()];
            jpeg.get(bytes);
            record(captureType, bytes, format, "buffer");
        }

        @Override
        public void onPictureTaken(int captureType, byte[] jpeg, int format) {
            record(captureType, jpeg, format, "array");
        }

        private synchronized void record(int captureType, byte[] jpeg, int format, String kind) {
            taken.add(new Object[]{captureType, jpeg, format, kind});
            threads.add(Thread.currentThread());
            arrived.countDown();
        }

        /**
         * Waits up to five seconds and fails the test if nothing arrived, then arms a new latch
         * and returns the newest entry.
         */
        Object[] next() throws InterruptedException {
            assertTrue("a picture arrived", arrived.await(5, TimeUnit.SECONDS));
            arrived = new CountDownLatch(1);
            return taken.get(taken.size() - 1);
        }
    }

    @Test
    public void capturesReachTheListenerOnTheChosenLooper() throws Exception {
        // A HandlerThread of its own, so the thread the listener ran on can be compared with it by
        // identity.
        HandlerThread events = new HandlerThread("effect events");
        events.start();
        SecEffectProcessor processor = new SecEffectProcessor(context, events.getLooper());
        Pictures pictures = new Pictures();
        processor.setEffectProcessorListener(pictures);
        processor.initialize();
        processor.setOutputSurface(surface(64, 48));
        processor.startProcessing();

        // The requested HEIF format comes back as the reported format, with capture type PICTURE.
        processor.takepicture(SecEffectProcessor.TYPE_IMG_FORMAT_HEIF);
        Object[] snap = pictures.next();
        assertEquals(EffectEngine.PICTURE, snap[0]);
        assertEquals(SecEffectProcessor.TYPE_IMG_FORMAT_HEIF, snap[2]);
        byte[] jpeg = (byte[]) snap[1];
        // The decoded picture is 64 pixels wide, the width given to the output surface.
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertSame(events, pictures.threads.get(0));

        // The ByteBuffer overload of takepicture is answered through the ByteBuffer callback.
        processor.takepicture(ByteBuffer.wrap(jpeg), SecEffectProcessor.TYPE_IMG_FORMAT_JPEG);
        assertEquals("buffer", pictures.next()[3]);
        processor.takepicture(jpeg);
        Object[] fromArray = pictures.next();
        assertEquals("array", fromArray[3]);
        // takepicture(byte[]) has no format argument, so the JPEG format stored by the previous
        // call is reported.
        assertEquals("the last stored format", SecEffectProcessor.TYPE_IMG_FORMAT_JPEG, fromArray[2]);
        processor.takepicture();
        assertEquals(EffectEngine.PICTURE, pictures.next()[0]);
        processor.snapshot();
        assertEquals(EffectEngine.SNAPSHOT, pictures.next()[0]);
        // Index 4 is the fifth delivery, the snapshot, so the first and last deliveries both came
        // on the events thread.
        assertSame(events, pictures.threads.get(4));

        processor.release();
        // The looper is ended only after release.
        events.quitSafely();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A one-pointer event at (x, y), with down and event time both now and no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Two finger pointers at y 400, placed symmetrically about x 400 and span apart. Span 200 puts
     * them at 300 and 500; span 0 puts both at 400.
     */
    private static MotionEvent pinch(int action, float span) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 400 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Uses pointer count 2 with the arrays above, precision 1, and zero for meta, button,
        // device, edge, source and flag values.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchSelectsMovesAndScalesTheArObject() throws Exception {
        SecEffectProcessor processor = new SecEffectProcessor(context);
        EffectEngine.Processor engine = engine(processor);
        processor.initialize();
        processor.setOutputSurface(surface(400, 400));
        // setMotionEvent returns false until initializeMotionEngine has run.
        assertFalse("no gestures before the motion engine starts", processor.setMotionEvent(touch(MotionEvent.ACTION_DOWN, 420, 430)));
        processor.initializeMotionEngine();
        // An 800-pixel-wide screen over a 400-unit preview, drawn 20 and 30 pixels in.
        processor.setTouchMargin(20, 30, 800, 1600);

        // The down at (420, 430) maps to preview (200, 200): (420 − 20) × 400 / 800 and (430 − 30)
        // × 400 / 800. It selects the object and sends motion code 4.
        processor.setMotionEvent(touch(MotionEvent.ACTION_DOWN, 420, 430));
        assertTrue(processor.isObjectSelected());
        assertEquals(List.of(4), engine.motions);
        // (430, 430) maps to (205, 200), only 5 units from the down point.
        assertFalse("under 10 preview units is no drag", processor.setMotionEvent(touch(MotionEvent.ACTION_MOVE, 430, 430)));
        // (432, 446) maps to (206, 208), 6 and 8 units away: a distance of exactly 10. That counts
        // as a drag, sends codes 1 and 2, and puts the object at that point.
        assertTrue(processor.setMotionEvent(touch(MotionEvent.ACTION_MOVE, 432, 446)));
        assertEquals(List.of(4, 1, 2), engine.motions);
        assertEquals(206, engine.objectX, 0.01);
        assertEquals(208, engine.objectY, 0.01);
        // The up is not reported as handled but still sends code 3.
        assertFalse(processor.setMotionEvent(touch(MotionEvent.ACTION_UP, 432, 446)));
        assertEquals(List.of(4, 1, 2, 3), engine.motions);

        // (60, 50) maps to (20, 10), away from the object, so the down sends code 5 and clears the
        // selection.
        processor.setMotionEvent(touch(MotionEvent.ACTION_DOWN, 60, 50));
        assertEquals(5, (int) engine.motions.get(engine.motions.size() - 1));
        assertFalse(engine.selected);

        engine.motions.clear();
        processor.setMotionEvent(pinch(MotionEvent.ACTION_DOWN, 0));
        // The second finger goes down with its index shifted into the action, at span 200. The
        // moves widen the span in steps of 20 up to 400, twice the starting span.
        processor.setMotionEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        for (int span = 220; span <= 400; span += 20) {
            processor.setMotionEvent(pinch(MotionEvent.ACTION_MOVE, span));
        }
        processor.setMotionEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        // Runs what is queued on the main looper, so anything the gesture handling posted there
        // has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a pinch selects, begins and ends scaling", List.of(4, 6, 7), engine.motions.subList(engine.motions.size() - 3, engine.motions.size()));
        assertTrue("the object grew with the pinch", engine.scale > 1.5f);
        processor.release();
    }

    @Test
    public void thumbnailsFromPreviewData() {
        // Before initExternalEffect, draw and setPreviewData do nothing on the engine.
        SecEffectThumbnailProcessor thumbnails = new SecEffectThumbnailProcessor();
        EffectEngine.Thumbnails engine = Shadow.extract(thumbnails);
        thumbnails.draw(new float[16], new float[16], new float[16], 1f);
        // 64 × 48 × 3 / 2 = 4608 bytes, 1.5 bytes per pixel.
        thumbnails.setPreviewData(64, 48, new byte[64 * 48 * 3 / 2]);
        assertEquals("nothing runs before the external effect", 0, engine.draws + engine.bindings);

        thumbnails.initExternalEffect(3, SecEffectThumbnailProcessor.STRING_SMART_FILTER, "smart.xml");
        thumbnails.initialize(SecEffectThumbnailProcessor.TYPE_ROUND_RECTANGLE);
        assertTrue(thumbnails.isInitialized());
        assertEquals(SecEffectThumbnailProcessor.STRING_SMART_FILTER, engine.library);
        assertEquals(SecEffectThumbnailProcessor.TYPE_ROUND_RECTANGLE, engine.drawFunction);
        byte[] frame = new byte[64 * 48 * 3 / 2];
        // The same 64 × 48 frame sent twice binds once. The 32 × 24 frame then binds again and
        // becomes the frame size.
        thumbnails.setPreviewData(64, 48, frame);
        thumbnails.setPreviewData(64, 48, frame);
        assertEquals("one binding per frame size", 1, engine.bindings);
        thumbnails.setPreviewData(32, 24, new byte[32 * 24 * 3 / 2]);
        assertEquals(2, engine.bindings);
        assertEquals(new android.util.Size(32, 24), engine.frameSize);
        thumbnails.setEffect(7);
        byte[] parameter = {9};
        thumbnails.setEffectParameter(1, parameter);
        // draw applies the effect and parameters set since the last draw, and passes its alpha on.
        thumbnails.draw(new float[16], new float[16], new float[16], 0.5f);
        assertEquals(7, engine.effect);
        assertArrayEquals(parameter, engine.effectParameters.get(1));
        assertEquals(1, engine.draws);
        assertEquals(0.5f, engine.alpha, 0f);

        // After release the processor reports itself uninitialized and draw is ignored, so draws
        // stays 1.
        thumbnails.release();
        assertFalse(thumbnails.isInitialized());
        thumbnails.draw(new float[16], new float[16], new float[16], 1f);
        assertEquals(1, engine.draws);

        thumbnails.initExternalEffect(3, SecEffectThumbnailProcessor.STRING_SMART_FILTER, "smart.xml");
        thumbnails.setPreviewData(32, 24, new byte[32 * 24 * 3 / 2]);
        // Re-preparing the external effect and sending a frame of the size already bound binds
        // again, so release drops the bound frame size.
        assertEquals("the new texture is bound after a release", 3, engine.bindings);
    }
}
