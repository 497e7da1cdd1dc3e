package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;

/**
 * The engine that applies one filter at a time to images.
 */
public interface CameraFilterContext {
    void initialize();

    void deinitialize();

    void setFilter(SCameraFilterInfo info, String parameter);

    Bitmap processImage(Bitmap data);

    void processImage(String inputFileName, String outputFileName);

    Image processImage(Image data);
}
