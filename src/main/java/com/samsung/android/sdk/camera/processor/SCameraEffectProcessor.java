/*
 * Declares a processor that applies a filter to frames. Camera frames arrive on the input surface
 * and go to the output and recording surfaces while stream processing runs. Single images go
 * through requestProcess, and EventCallback receives finished images and error codes on the given
 * handler.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.filter.SCameraFilter;

/**
 * Applies a camera filter to a preview stream and to captured pictures.
 */
public abstract class SCameraEffectProcessor extends SCameraProcessor {
    /**
     * The filter is set as a parameter under this key name, like the processor's other settings.
     */
    public static final SCameraProcessorParameter.Key<SCameraFilter> FILTER_EFFECT = new SCameraProcessorParameter.Key<>("filter-effect");
    public static final SCameraProcessorParameter.Key<Integer> FRAME_RATE = new SCameraProcessorParameter.Key<>("frame-rate");
    /**
     * It has the same name as the engine's frame-rate-list, so reading this key returns the rates
     * the engine stored.
     */
    public static final SCameraProcessorParameter.Key<int[]> FRAME_RATE_LIST = new SCameraProcessorParameter.Key<>("frame-rate-list");

    protected SCameraEffectProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract Surface getInputSurface();

    public abstract void setOutputSurface(Surface surface);

    public abstract void setRecordingSurface(Surface surface);

    public abstract void startStreamProcessing();

    public abstract void stopStreamProcessing();

    public abstract void requestProcess(Image data);

    public abstract void requestSnapCapture();

    public abstract void setEventCallback(EventCallback callback, android.os.Handler handler);

    public abstract static class EventCallback {
        public abstract void onProcessCompleted(Image result);

        public abstract void onError(int code);
    }
}
