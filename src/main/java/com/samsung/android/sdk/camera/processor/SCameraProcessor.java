/*
 * Holds the state every camera processor shares: the context, the supported sizes and two flags,
 * initialized and closed. Subclasses implement initialize, deinitialize and performClose, set the
 * initialized flag through setInitialized, and can guard their methods with
 * throwIfProcessorIsClosed, checkInitialized and checkNotInitialized. close runs deinitialize
 * first while the flag is still set, then performClose. The key constants name parameters, and the
 * list keys share names with the engine's keys so that the engine's values can be read through
 * them.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

/**
 * A camera processor's life cycle (initialize, deinitialize, close) and the keys all processors
 * share.
 */
public abstract class SCameraProcessor {
    /**
     * Keys compare by name only, so each of these reaches the same value as any engine key with
     * the same name.
     */
    public static final SCameraProcessorParameter.Key<Size> STREAM_SIZE = new SCameraProcessorParameter.Key<>("stream-size");
    public static final SCameraProcessorParameter.Key<Size[]> STREAM_SIZE_LIST = new SCameraProcessorParameter.Key<>("stream-size-list");
    public static final SCameraProcessorParameter.Key<Size> STILL_SIZE = new SCameraProcessorParameter.Key<>("still-size");
    public static final SCameraProcessorParameter.Key<Size[]> STILL_SIZE_LIST = new SCameraProcessorParameter.Key<>("still-size-list");
    public static final SCameraProcessorParameter.Key<Integer> STILL_INPUT_FORMAT = new SCameraProcessorParameter.Key<>("still-input-format");
    public static final SCameraProcessorParameter.Key<int[]> STILL_INPUT_FORMAT_LIST = new SCameraProcessorParameter.Key<>("still-input-format-list");
    public static final SCameraProcessorParameter.Key<Integer> STILL_OUTPUT_FORMAT = new SCameraProcessorParameter.Key<>("still-output-format");
    public static final SCameraProcessorParameter.Key<int[]> STILL_OUTPUT_FORMAT_LIST = new SCameraProcessorParameter.Key<>("still-output-format-list");
    public static final SCameraProcessorParameter.Key<Integer> STREAM_FORMAT = new SCameraProcessorParameter.Key<>("stream-format");
    public static final SCameraProcessorParameter.Key<Integer> CAMERA_ID = new SCameraProcessorParameter.Key<>("camera-id");
    public static final SCameraProcessorParameter.Key<Integer> JPEG_ORIENTATION = new SCameraProcessorParameter.Key<>("jpeg-orientation");

    protected final Context mContext;
    /**
     * Stored as given, not copied.
     */
    protected final Size[] mSupportedSizes;
    private boolean initialized = false;
    /**
     * Once set, close returns at once; nothing in this class clears it.
     */
    private boolean closed = false;

    protected SCameraProcessor(Context context, Size[] supportedSizes) {
        mContext = context;
        mSupportedSizes = supportedSizes;
    }

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract SCameraProcessorParameter getParameters();

    public abstract void setParameters(SCameraProcessorParameter parameters);

    protected abstract void performClose();

    /**
     * Deinitializes the processor if needed and frees it; it can't be used after.
     */
    public synchronized void close() {
        // A second close does nothing, so close can be called from several cleanup paths.
        if (closed) {
            return;
        }
        // deinitialize runs only while the flag is still set; clearing the flag is up to the
        // subclass.
        if (initialized) {
            deinitialize();
        }
        performClose();
        // The flag is set only after performClose, so if performClose throws, the processor is not
        // marked closed and close can run again.
        closed = true;
    }

    protected void throwIfProcessorIsClosed() {
        if (closed) {
            throw new IllegalStateException("Processor is closed.");
        }
    }

    protected void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Processor is not initialized.");
        }
    }

    protected void checkNotInitialized() {
        if (initialized) {
            throw new IllegalStateException("Processor is already initialized.");
        }
    }

    /**
     * Subclasses own this flag; close and the check methods only read it.
     */
    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * The handler that callbacks run on: the given one, or one on the calling thread's looper.
     */
    protected Handler checkHandler(Handler handler, Object callback) {
        // A given handler is used even when the callback is null.
        if (handler != null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        // With no looper and no callback there is nothing to post, so null is returned; a callback
        // with no looper has nowhere to run, so it throws.
        if (looper == null) {
            if (callback == null) {
                return null;
            }
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        }
        // Posting to the caller's looper runs callbacks on the thread that registered them.
        return new Handler(looper);
    }
}
