/*
 * Stores parameter values in a map keyed by key name, so any Key with the same name reads and
 * writes the same entry.
 */
package com.samsung.android.sdk.camera.impl.internal;

import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter.Key;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameter values a processor's engine holds, by key name, so that a processor's key and the
 * engine's key of the same name meet.
 */
public class NativeProcessorParameters {
    /**
     * These names equal those of the public list keys in SCameraProcessor and
     * SCameraEffectProcessor, so values stored here can be read through those keys.
     */
    public static final Key<android.util.Size[]> STILL_SIZE_LIST = new Key<>("still-size-list");
    public static final Key<android.util.Size[]> STREAM_SIZE_LIST = new Key<>("stream-size-list");
    public static final Key<int[]> STILL_INPUT_FORMAT_LIST = new Key<>("still-input-format-list");
    public static final Key<int[]> STILL_OUTPUT_FORMAT_LIST = new Key<>("still-output-format-list");
    public static final Key<int[]> FRAME_RATE_LIST = new Key<>("frame-rate-list");
    public static final Key<String[]> AVAILABLE_KEY_LIST = new Key<>("available-key-list");

    /**
     * Insertion order is kept, so printing the map lists parameters in the order they were first
     * set.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public NativeProcessorParameters() {
    }

    public NativeProcessorParameters(NativeProcessorParameters other) {
        // Copies the entries, not the values: arrays and other objects stay shared with the
        // source.
        values.putAll(other.values);
    }

    public <T> void set(Key<T> key, T value) {
        values.put(key.getName(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Unchecked: a value stored under the same name by a key of another type fails only when
        // the caller uses it.
        return (T) values.get(key.getName());
    }

    public Map<String, Object> values() {
        // Returns the live map, so changes to it change these parameters.
        return values;
    }
}
