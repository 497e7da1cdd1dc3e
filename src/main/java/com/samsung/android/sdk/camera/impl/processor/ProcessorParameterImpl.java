/*
 * Backs a processor's public parameter object with its own NativeProcessorParameters copy, reading
 * and writing by key name.
 */
package com.samsung.android.sdk.camera.impl.processor;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

/**
 * A processor's parameters over a copy of its engine's values.
 */
public class ProcessorParameterImpl extends SCameraProcessorParameter {
    private final NativeProcessorParameters nativeParameters;
    private final Class<?> processorClass;

    public ProcessorParameterImpl(Class<?> processorClass) {
        this(new NativeProcessorParameters(), processorClass);
    }

    public ProcessorParameterImpl(NativeProcessorParameters nativeParameters, Class<?> processorClass) {
        // Because of the copy, changes made through this object don't alter the map it was built
        // from; values such as arrays are still shared.
        this.nativeParameters = new NativeProcessorParameters(nativeParameters);
        this.processorClass = processorClass;
    }

    @Override
    public <T> T get(Key<T> key) {
        return nativeParameters.get(key);
    }

    @Override
    public <T> void set(Key<T> key, T value) {
        nativeParameters.set(key, value);
    }

    /**
     * Returns the inner store itself, not a copy, so changes made through it show in get.
     */
    public NativeProcessorParameters getNativeParameter() {
        return nativeParameters;
    }

    @Override
    public String toString() {
        // Prints the processor's simple class name followed by the map, such as
        // SCameraGifProcessor{gif-frame-duration=100}.
        return processorClass.getSimpleName() + nativeParameters.values();
    }
}
