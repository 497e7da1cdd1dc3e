/*
 * Declares a haze-removal processor with two paths: a stream from its input surface to an output
 * surface, started and stopped by the stream methods, and single images through requestProcess.
 * Both report results and error codes to EventCallback.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

/**
 * Removes haze from a preview stream and from stills.
 */
public abstract class SCameraHazeRemoveProcessor extends SCameraProcessor {

    /**
     * Only passes the context and the supported sizes on to the shared base.
     */
    protected SCameraHazeRemoveProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract Surface getInputSurface();

    public abstract void setOutputSurface(Surface surface);

    public abstract void startStreamProcessing();

    public abstract void stopStreamProcessing();

    public abstract void requestProcess(Image data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public abstract static class EventCallback {
        public abstract void onProcessCompleted(Image result);

        public abstract void onError(int code);
    }
}
