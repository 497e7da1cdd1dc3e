/*
 * Declares a processor that takes several images in one requestMultiProcess call and reports one
 * Image, or an error code, through EventCallback.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import java.util.List;

/**
 * Merges differently exposed stills into one HDR picture.
 */
public abstract class SCameraHdrProcessor extends SCameraProcessor {
    /**
     * The range of image counts one requestMultiProcess call may carry, read from the parameters
     * under this name.
     */
    public static final SCameraProcessorParameter.Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE = new SCameraProcessorParameter.Key<>("multi-input-count-range");

    protected SCameraHdrProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public abstract static class EventCallback {
        public abstract void onProcessCompleted(Image result);

        public abstract void onError(int code);
    }
}
