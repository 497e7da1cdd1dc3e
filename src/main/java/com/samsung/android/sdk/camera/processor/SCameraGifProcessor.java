/*
 * Declares a processor that turns a list of bitmaps into GIF bytes, which reach
 * EventCallback.onProcessCompleted on the chosen handler; error codes go to onError.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Makes an animated GIF from still frames.
 */
public abstract class SCameraGifProcessor extends SCameraProcessor {
    /**
     * The display time of each frame, set through the parameters under this name.
     */
    public static final SCameraProcessorParameter.Key<Integer> GIF_FRAME_DURATION = new SCameraProcessorParameter.Key<>("gif-frame-duration");

    protected SCameraGifProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract void requestMultiProcess(List<Bitmap> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public abstract static class EventCallback {
        public abstract void onProcessCompleted(byte[] gif);

        public abstract void onError(int code);
    }
}
