/*
 * Stand-in for the phone maker's native HDR, low-light and haze engines, which are not here. It
 * keeps the parameters it is given, with defaults of its own (NV21 stills in and out, the largest
 * supported size), takes NV21 frames and stills, and answers a complete set of stills with an
 * image event (64) of the same size made by a plain operation: the stills' average, with its
 * luma inverted for haze removal. A still of the wrong size gets an error event (1). Stream
 * frames are processed in place by the same operation.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter.Key;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stills collect until their count reaches expectedStills, which starts as the upper end of the
 * count range (3 for ".hdr", 10 for ".lls", otherwise 1) and is replaced by CMD_INPUT_COUNT, which
 * also drops the stills held so far. Each output byte is the integer mean of that byte across the
 * stills. Events go through the handler given to initialize, or run on the caller's thread without
 * one, and are dropped when no callback is set. Stream frames need at least width*height bytes and
 * only that many bytes from the buffer's position are inverted.
 */
public class NativeProcessor {
    public static final int MSG_ERROR = 1;
    public static final int MSG_STREAM = 16;
    public static final int MSG_STILL = 64;
    public static final int CMD_INPUT_COUNT = 1000;
    public static final int ERROR_INVALID_INPUT = 5001;

    private static final Key<Size> STILL_SIZE = new Key<>("still-size");
    private static final Key<Size> STREAM_SIZE = new Key<>("stream-size");
    private static final Key<Integer> STILL_INPUT_FORMAT = new Key<>("still-input-format");
    private static final Key<Integer> STILL_OUTPUT_FORMAT = new Key<>("still-output-format");
    private static final Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE = new Key<>("multi-input-count-range");

    private final String name;
    private NativeProcessorParameters parameters;
    private NativeEventCallback callback;
    private Handler handler;
    private final List<ByteBuffer> stills = new ArrayList<>();
    private int expectedStills;

    public abstract static class NativeEventCallback {
        public abstract void onEvent(int msg, int arg1, int arg2, ByteBuffer byteBuffer);
    }

    public NativeProcessor(String name, NativeProcessorParameters initial) {
        this.name = name;
        parameters = new NativeProcessorParameters(initial);
        int[] nv21 = {ImageFormat.NV21};
        parameters.set(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST, nv21);
        parameters.set(NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST, nv21);
        parameters.set(STILL_INPUT_FORMAT, ImageFormat.NV21);
        parameters.set(STILL_OUTPUT_FORMAT, ImageFormat.NV21);
        Size[] stillSizes = parameters.get(NativeProcessorParameters.STILL_SIZE_LIST);
        if (stillSizes != null && stillSizes.length > 0) {
            parameters.set(STILL_SIZE, largest(stillSizes));
        }
        Size[] streamSizes = parameters.get(NativeProcessorParameters.STREAM_SIZE_LIST);
        if (streamSizes != null && streamSizes.length > 0) {
            parameters.set(STREAM_SIZE, largest(streamSizes));
        }
        parameters.set(MULTI_INPUT_COUNT_RANGE, name.endsWith(".hdr") ? new Range<>(3, 3)
                : name.endsWith(".lls") ? new Range<>(2, 10) : new Range<>(1, 1));
        expectedStills = parameters.get(MULTI_INPUT_COUNT_RANGE).getUpper();
    }

    private static Size largest(Size[] sizes) {
        Size best = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    public NativeProcessorParameters getParameters() {
        return new NativeProcessorParameters(parameters);
    }

    /**
     * Takes the values given; a still size it doesn't support is refused.
     */
    public void setParameters(NativeProcessorParameters update) {
        Size still = update.get(STILL_SIZE);
        Size[] supported = parameters.get(NativeProcessorParameters.STILL_SIZE_LIST);
        if (still != null && supported != null && !java.util.Arrays.asList(supported).contains(still)) {
            throw new IllegalArgumentException("unsupported still size " + still);
        }
        parameters.values().putAll(update.values());
    }

    public void setNativeEventCallback(NativeEventCallback callback) {
        this.callback = callback;
    }

    public void initialize(Handler handler) {
        this.handler = handler;
        stills.clear();
    }

    public void deinitialize() {
        handler = null;
        stills.clear();
    }

    public void close() {
        callback = null;
    }

    /**
     * CMD_INPUT_COUNT sets how many stills make one request.
     */
    public void sendCommand(int command, int arg1, int arg2) {
        if (command == CMD_INPUT_COUNT) {
            expectedStills = arg1;
            stills.clear();
        }
    }

    public synchronized void sendToNative(int msg, ByteBuffer data) {
        if (msg == MSG_STREAM) {
            Size size = parameters.get(STREAM_SIZE);
            if (size != null && data.remaining() >= size.getWidth() * size.getHeight()) {
                invertLuma(data, size.getWidth() * size.getHeight());
            }
            return;
        }
        if (msg != MSG_STILL) {
            return;
        }
        Size size = parameters.get(STILL_SIZE);
        // An NV21 still is a full luma plane plus half as many interleaved chroma bytes, so a 4x2
        // still is 4*2*3/2 = 12 bytes, and any other length is rejected.
        int frameSize = size.getWidth() * size.getHeight() * 3 / 2;
        if (data.remaining() != frameSize) {
            stills.clear();
            post(MSG_ERROR, ERROR_INVALID_INPUT, data.remaining(), null);
            return;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(frameSize);
        copy.put(data.duplicate());
        copy.flip();
        stills.add(copy);
        if (stills.size() < expectedStills) {
            return;
        }
        ByteBuffer result = ByteBuffer.allocateDirect(frameSize);
        for (int i = 0; i < frameSize; i++) {
            int sum = 0;
            for (ByteBuffer still : stills) {
                sum += still.get(i) & 0xff;
            }
            result.put(i, (byte) (sum / stills.size()));
        }
        stills.clear();
        if (name.endsWith(".haze")) {
            invertLuma(result, size.getWidth() * size.getHeight());
        }
        post(MSG_STILL, size.getWidth(), size.getHeight(), result);
    }

    private static void invertLuma(ByteBuffer buffer, int lumaSize) {
        int start = buffer.position();
        for (int i = 0; i < lumaSize; i++) {
            buffer.put(start + i, (byte) (255 - (buffer.get(start + i) & 0xff)));
        }
    }

    private void post(int msg, int arg1, int arg2, ByteBuffer data) {
        final NativeEventCallback target = callback;
        if (target == null) {
            return;
        }
        Runnable event = () -> target.onEvent(msg, arg1, arg2, data);
        if (handler != null) {
            handler.post(event);
        } else {
            event.run();
        }
    }

    public static boolean checkCoreBaseLoaded() {
        return true;
    }
}
