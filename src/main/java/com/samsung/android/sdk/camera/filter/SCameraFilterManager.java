/*
 * Abstract base for listing and creating camera filters. Subclasses supply the lists, optionally
 * narrowed by package name, by filter type or by both, and build a filter from a list entry or
 * from a package and filter name.
 */
package com.samsung.android.sdk.camera.filter;

import android.content.Context;

import java.util.List;

/**
 * Lists the camera filters on the device and creates them.
 */
public abstract class SCameraFilterManager {
    protected Context mContext;

    protected SCameraFilterManager(Context context) {
        mContext = context;
    }

    public abstract List<SCameraFilterInfo> getAvailableFilters();

    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName);

    public abstract List<SCameraFilterInfo> getAvailableFilters(int filterType);

    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType);

    public abstract SCameraFilter createFilter(SCameraFilterInfo filterInfo);

    public abstract SCameraFilter createFilter(String packageName, String filterName);
}
