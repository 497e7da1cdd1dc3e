/*
 * Describes one filter by package name, name and numeric type code, and keeps a Context for
 * subclasses, which also supply its thumbnail. Equality and hashing use only the name, type and
 * package name. Two descriptions of the same filter therefore match as keys in hash collections
 * even when their contexts differ.
 */
package com.samsung.android.sdk.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class SCameraFilterInfo {
    protected Context mContext;
    /**
     * Type codes; the constructor stores whatever int it is given without checking it against
     * these values.
     */
    public static final int  FILTER_TYPE_NONE                        = 0;
    public static final int  FILTER_TYPE_EFFECT                      = 1;
    public static final int  FILTER_TYPE_FACE_AR                      = 2;
    public static final int  FILTER_TYPE_AR_EMOJI                      = 3;

    private String packageName=null;
    private String name=null;
    private int type=FILTER_TYPE_NONE;
    /**
     * Get the package name
     * 
     * @return the package name
     */
    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Get the plugin name
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get the filter type
     * 
     * @return the type of filter
     */
    public int getType() {
        return this.type;
    }

    protected SCameraFilterInfo(Context context,String packageName, String name, int type) {
        this.mContext = context;
        this.packageName = packageName;
        this.name = name;
        this.type = type;
    }

    public abstract Bitmap getThumbnailImage();

    @Override
    public int hashCode() {
        // A null name or package name counts as zero. With both null and type 0 the result goes 1,
        // then 31, then 961 after adding the type, then 29791.
        final int prime = 31;
        int result = 1;

        if (null != this.name)
            result = prime * result + this.name.hashCode();
        else
            result = prime * result ;

        result = prime * result + this.type;

        if (null != this.packageName)
            result = prime * result + this.packageName.hashCode();
        else
            result = prime * result ;
            
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj)
            return false;

        // Uses instanceof rather than a class comparison, so objects of different subclasses with
        // the same three fields compare equal.
        if (!(obj instanceof SCameraFilterInfo))
            return false;

        SCameraFilterInfo other = (SCameraFilterInfo) obj;
        // Two null names count as equal, which matches hashCode treating null as zero; the same
        // rule applies to the package name below.
        if (this.name == null) {
            if (other.name != null)
                return false;
        } else if (!this.name.equals(other.name))
            return false;

        if (this.type != other.type)
            return false;     
        if (this.packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!this.packageName.equals(other.packageName))
            return false;
        return true;
    }

}
