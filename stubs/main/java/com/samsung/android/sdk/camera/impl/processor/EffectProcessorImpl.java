/*
 * Stand-in for the phone maker's platform fact of which effect processor version the device has.
 * The answer is a fixed value of this stand-in.
 */
package com.samsung.android.sdk.camera.impl.processor;

public final class EffectProcessorImpl {
    public static final int EFFECT_PROCESSOR_VERSION = 2;

    private EffectProcessorImpl() {
    }

    public static int getEffectProcessorVersion() {
        return EFFECT_PROCESSOR_VERSION;
    }
}
