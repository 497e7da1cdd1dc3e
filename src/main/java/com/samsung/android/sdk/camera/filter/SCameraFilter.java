/*
 * Defines a configurable image filter. Subclasses fill a list of parameter descriptors, each with
 * a name, an integer range and a default, and may supply a processing context. Callers store
 * integer values through setParameter, which accepts only names in that list and values inside
 * their ranges. Each processImage overload turns the stored values into one key=value string and
 * hands it, with the filter's info, to the context. It then runs the context on a bitmap, a file
 * pair or an Image, and does nothing when there is no context.
 */
package com.samsung.android.sdk.camera.filter;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Range;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SCameraFilter {

    /**
     * Set once by the constructor and passed to the context on every processImage call.
     */
    private SCameraFilterInfo info = null;

    /**
     * Holds only values that passed setParameter's checks, so a described key that was never set
     * has no entry here.
     */
    protected Hashtable<String, Number> mFilterParameterMap = new Hashtable<String, Number>();

    /**
     * Both setParameter and getParameter scan this list in order and stop at the first matching
     * name; while it is empty every key is rejected.
     */
    protected ArrayList<FilterParameterInfo> mFilterParameterInfoList = new ArrayList<FilterParameterInfo>();

    /**
     * Starts as null; each processImage overload checks it, so nothing runs until a subclass
     * assigns a context.
     */
    protected CameraFilterContext mFilterContext = null;

    protected SCameraFilter(SCameraFilterInfo info) {
        this.info = info;
    }

    public SCameraFilterInfo getInfo() {
        return this.info;
    }

    public void setParameter(String key, Number value) {

        if (key == null) {
            throw new NullPointerException("key must not be null");
        }
        if (value == null) {

            throw new NullPointerException("value must not be null");
        }
        
        // Only Integer passes, so a Long such as 5L or a Double is rejected even though the
        // parameter type is Number.
        if (!(value instanceof Integer)) { 
            throw new IllegalArgumentException("invalid data type of value ");
        }
        if(this.mFilterParameterInfoList.size() > 0) {
            for (FilterParameterInfo paramInfo : mFilterParameterInfoList) {
                if (paramInfo.mParameterName.equals(key)) {
                    // Range.contains is inclusive: for a range of [0, 100], 0 and 100 are stored
                    // but 101 throws, and the previously stored value is kept.
                    if (!paramInfo.mParameterRange.contains((Integer)value))
                        throw new IllegalArgumentException("invalid range of value ");
                    this.mFilterParameterMap.put(key, value);
                    return;
                }
            }
        }

        // Reached when the descriptor list is empty or no descriptor has this name.
        throw new IllegalArgumentException("invalid key");
    }

    public List<String> getAvailableParameters() {
        List<String> paramNameList = new ArrayList<String>();
        for (FilterParameterInfo info : mFilterParameterInfoList) {
            paramNameList.add(info.mParameterName);
        }

        return Collections.unmodifiableList(paramNameList);
    }

    public Number getParameter(String key) {
        if (key == null) {
            throw new NullPointerException("key must not be null");
        }
        if (this.mFilterParameterInfoList.size() > 0) {
            for (FilterParameterInfo paramInfo : mFilterParameterInfoList) {
                if (paramInfo.mParameterName.equals(key)) {
                    // Returns null for a described key that was never set; the descriptor's
                    // default value is not substituted.
                    return mFilterParameterMap.get(key);
                }
            }
        }

        throw new IllegalArgumentException("invalid key");
    }

    /**
     * Builds a comma-separated "key=value" list of the set parameters,
     * or null when none are set.
     */
    public String getParameters() {
        if (mFilterParameterMap.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            // Hashtable iteration order is unspecified, so values a=1 and b=2 may come out as
            // "a=1,b=2" or "b=2,a=1". The hasNext lookahead writes a comma only between entries,
            // never after the last one.
            Iterator<Map.Entry<String, Number>> iter = mFilterParameterMap.entrySet().iterator();
            boolean hasNext = iter.hasNext();
            while (hasNext) {

                Map.Entry<String, Number> entry = iter.next();
                stringBuilder.append(entry.getKey());
                stringBuilder.append("=");
                stringBuilder.append(entry.getValue().toString());
                hasNext = iter.hasNext();
                if (hasNext)
                    stringBuilder.append(",");
            }
            return stringBuilder.toString();
        } else
            return null;
    }

    /**
     * Synchronized so that pushing this filter's settings and running the context happen as one
     * step. Another thread's call on the same filter cannot slip its own setFilter in between.
     */
    public synchronized Bitmap processImage(Bitmap bmp) {
        Bitmap bmpRet = null;
        if (null != mFilterContext) {
            // Parameters are re-read on every call, so values set since the last call take effect
            // here.
            mFilterContext.setFilter(this.info, this.getParameters());
            bmpRet = mFilterContext.processImage(bmp);
        }

        return bmpRet;
    }

    public synchronized void processImage(String inputImageFilePath, String outputImageFilePath) {
        if (null != mFilterContext) {
            mFilterContext.setFilter(this.info, this.getParameters());
            mFilterContext.processImage(inputImageFilePath, outputImageFilePath);
        }
    }

    public synchronized Image processImage(Image image) {
        Image processedImage = null;
        if (null != mFilterContext) {
            mFilterContext.setFilter(this.info, this.getParameters());
            processedImage = mFilterContext.processImage(image);
        }
        return processedImage;
    }

    @Override
    protected void finalize() throws Throwable {

        try {
            // Empties both collections before the superclass finalizer runs.
            mFilterParameterMap.clear();
            mFilterParameterInfoList.clear();

        } finally {
            super.finalize();
        }
    }

    /**
     * Describes one allowed parameter; setParameter checks incoming values against its name and
     * range.
     */
    public static class FilterParameterInfo {
        public final String  mParameterName;
        public final Range<Integer>  mParameterRange;
        public final Integer  mParameterDefault;

        public FilterParameterInfo(String name, Range<Integer> range, Integer defValue) {

            this.mParameterName = name;
            this.mParameterRange = range;
            this.mParameterDefault = defValue;
        }
    }

}
