/*
 * Builds the lists of camera filters a caller can choose from and creates filter objects for them.
 * Each getAvailableFilters or createFilter call rebuilds its list from scratch. getFilters first
 * adds a fixed "No Effect" entry, then effect filters from an XML file on the system partition and
 * from the filter content provider. Face AR and avatar stickers from the sticker provider are
 * added only when face alignment is supported and the effect processor version is at least 2.
 * loadStickerPackages must run before addFaceAREffects, which keeps only rows whose package is in
 * the map it fills, and both hold the same lock. Duplicates are dropped through
 * FilterInfoImpl.equals and indexOf, findFilter picks the filter class by type, and every filter
 * it creates shares the manager's one filterContext.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;
import android.os.UserHandle;
import android.util.Range;
import android.util.Xml;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.processor.EffectProcessorImpl;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_AR_EMOJI;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_EFFECT;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_FACE_AR;
import static com.samsung.android.sdk.camera.filter.SCameraFilterInfo.FILTER_TYPE_NONE;

public class CameraFilterManagerImpl extends SCameraFilterManager {
    private static final String TAG = "SEC_SDK/CameraFilterManagerImpl";
    /**
     * Set once in the static block with a null Context and a null filter context, unlike the "No
     * Effect" filter that findFilter builds with this manager's context.
     */
    public static FilterImpl NO_EFFECT_FILTER;
    public static final String PACKAGE_FILTER_PROVIDER = "com.samsung.android.provider.filterprovider";
    /**
     * Queried by addFilterEffects for the provider's effect filters.
     */
    private static final Uri filtersUri = Uri.parse("content://com.samsung.android.provider.filterprovider/filters/include_deleted");
    private static final Uri stickerUri = Uri.parse("content://com.samsung.android.provider.stickerprovider");
    /**
     * The column order fixes the indices addFilterEffects reads: 0 name, 1 filename, 2 filter
     * type, 3 package name.
     */
    private static final String[] filterColumns = new String[]{"name", "filename", "filter_type", "package_name"};
    private CameraFilterContext filterContext = null;
    /**
     * Keyed by package name. A LinkedHashMap keeps the "main_order" sort of the query.
     * loadStickerPackages clears and refills it, and addFaceAREffects and addAvatarEffects read
     * it, all under lock.
     */
    private LinkedHashMap<String, StickerPackage> stickerPackages = new LinkedHashMap<>();
    /**
     * Guards stickerPackages, so a reload can't clear the map while a sticker query is reading it.
     */
    private final Object lock = new Object();

    /**
     * A usable filter built from a FilterInfoImpl. Its parameter definitions depend on the info's
     * package, name, type and sticker features.
     */
    public static class FilterImpl extends SCameraFilter implements Cloneable {
        FilterImpl(CameraFilterContext filterContext, FilterInfoImpl filterInfo) {
            super(filterInfo);
            this.mFilterContext = filterContext;
            this.initParameters(filterInfo);
        }

        /**
         * Adds parameter definitions first, then sets each one to its default. The order matters,
         * because the loop at the end walks only what was added above it.
         */
        private void initParameters(FilterInfoImpl filterInfo) {
            // Only filters from the filter provider package get the adjustment parameters.
            // "Beauty" ranges over 0 to 4, the other named filters over -100 to 100, and
            // "Highlights and Shadows" gets two parameters.
            if (filterInfo.getPackageName().equals(PACKAGE_FILTER_PROVIDER)) {
                if (filterInfo.getName().equals("Beauty")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(0, 4), 0));
                } else if (filterInfo.getName().equals("Brightness")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(-100, 100), 0));
                } else if (filterInfo.getName().equals("Contrast")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(-100, 100), 0));
                } else if (filterInfo.getName().equals("Saturate")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(-100, 100), 0));
                } else if (filterInfo.getName().equals("Temperature")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(-100, 100), 0));
                } else if (filterInfo.getName().equals("Tint Control")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range(-100, 100), 0));
                } else if (filterInfo.getName().equals("Highlights and Shadows")) {
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("highlight", new Range(-100, 100), 0));
                    this.mFilterParameterInfoList.add(new FilterParameterInfo("shadow", new Range(-100, 100), 0));
                }
            }
            // The sound parameter needs both the FACE_AR type and "sound" somewhere in the sticker
            // features. Infos built with the identifier constructor have empty features, so they
            // never get it.
            if (filterInfo.getType() == FILTER_TYPE_FACE_AR && filterInfo.isSoundFaceARSticker()) {
                this.mFilterParameterInfoList.add(new FilterParameterInfo("sound", new Range(0, 1), 0));
            }
            // Only AR emoji entries whose features contain "head_only_tracking_mode" get the
            // 0-to-1 tracking_mode parameter.
            if (filterInfo.getType() == FILTER_TYPE_AR_EMOJI && filterInfo.isHeadOnlyTrackingSupported()) {
                this.mFilterParameterInfoList.add(new FilterParameterInfo("tracking_mode", new Range(0, 1), 0));
            }
            if (this.mFilterParameterInfoList.size() > 0) {
                for (FilterParameterInfo param : this.mFilterParameterInfoList) {
                    // Every default added in this method is 0, so a new filter starts with each of
                    // its parameters at 0.
                    this.setParameter(param.mParameterName, param.mParameterDefault);
                }
            }
        }

        @Override
        public FilterImpl clone() {
            // super.clone copies fields shallowly. The parameter map and definition list are
            // cloned so that setting a parameter on the copy leaves the original unchanged. The
            // entries inside them stay shared, because Hashtable.clone and ArrayList.clone are
            // shallow.
            try {
                FilterImpl filter = (FilterImpl) super.clone();
                filter.mFilterParameterMap = (Hashtable) this.mFilterParameterMap.clone();
                filter.mFilterParameterInfoList = (ArrayList) this.mFilterParameterInfoList.clone();
                return filter;
            } catch (CloneNotSupportedException e) {
                // Treated as unreachable, since the class implements Cloneable.
                throw new AssertionError();
            }
        }
    }

    /**
     * findFilter returns this class for FACE_AR and AR_EMOJI infos. All three processImage
     * overloads throw, so these filters can't be applied to an Image, a Bitmap or a file through
     * this class.
     */
    public static class SnapCaptureFilterImpl extends FilterImpl {
        SnapCaptureFilterImpl(CameraFilterContext filterContext, FilterInfoImpl filterInfo) {
            super(filterContext, filterInfo);
        }

        @Override
        public synchronized Image processImage(Image image) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }

        @Override
        public synchronized Bitmap processImage(Bitmap image) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }

        @Override
        public synchronized void processImage(String srcFilePath, String dstFilePath) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }
    }

    public static class FilterInfoImpl extends SCameraFilterInfo {
        /**
         * -1 means no resource thumbnail. getThumbnailImage then falls back to thumbnailBytes.
         */
        private int thumbnailResId;
        private byte[] thumbnailBytes;
        private String filterIdentifier;
        /**
         * Taken from the sticker provider's face type column. The is...() checks below are
         * substring tests on it.
         */
        private String stickerFeatures;
        private boolean preloaded;
        /**
         * "TypeD" for face AR stickers, "TypeD2" for avatar stickers and empty for effect filters.
         * hasAvatarComponent uses it as a folder in the overlay path.
         */
        private String stickerType;

        /**
         * Used for downloaded stickers, whose thumbnail arrives as bytes. The identifier is left
         * empty.
         */
        FilterInfoImpl(Context context, String packageName, String name, int filterType, byte[] thumbnailBytes, String stickerFeatures, boolean isPreloaded, String stickerType) {
            super(context, packageName, name, filterType);
            this.filterIdentifier = "";
            this.thumbnailResId = -1;
            this.thumbnailBytes = thumbnailBytes;
            this.stickerFeatures = stickerFeatures;
            this.preloaded = isPreloaded;
            this.stickerType = stickerType;
        }

        /**
         * Used for preloaded stickers, whose thumbnail is a resource in their own package.
         */
        FilterInfoImpl(Context context, String packageName, String name, int filterType, int thumbnailId, String stickerFeatures, boolean isPreloaded, String stickerType) {
            super(context, packageName, name, filterType);
            this.thumbnailBytes = null;
            this.filterIdentifier = "";
            this.thumbnailResId = thumbnailId;
            this.stickerFeatures = stickerFeatures;
            this.preloaded = isPreloaded;
            this.stickerType = stickerType;
        }

        /**
         * Used for effect filters. They count as preloaded, and their empty feature string makes
         * every sticker feature check false.
         */
        FilterInfoImpl(Context context, String packageName, String name, int filterType, String filterIdentifier) {
            super(context, packageName, name, filterType);
            this.thumbnailBytes = null;
            this.thumbnailResId = -1;
            this.stickerFeatures = "";
            this.preloaded = true;
            this.stickerType = "";
            this.filterIdentifier = filterIdentifier;
        }

        public String getFilterIdentifier() {
            return this.filterIdentifier;
        }

        public boolean isSoundFaceARSticker() {
            // A plain substring match. A feature string of "3D,sound", for example, makes both
            // this and is3DARSticker return true.
            return this.stickerFeatures.contains("sound");
        }

        public boolean is3DARSticker() {
            return this.stickerFeatures.contains("3D");
        }

        public boolean isAvatarSticker() {
            return this.stickerFeatures.contains("avatar");
        }

        public boolean isHeadOnlyTrackingSupported() {
            return this.stickerFeatures.contains("head_only_tracking_mode");
        }

        public boolean isPreloaded() {
            return this.preloaded;
        }

        public String getStickerType() {
            return this.stickerType;
        }

        @Override
        public Bitmap getThumbnailImage() {
            // Infos built without a Context, like the one behind NO_EFFECT_FILTER, have no
            // thumbnail.
            if (this.mContext == null) {
                return null;
            }
            // A resource id wins over bytes. It is decoded from the owning package's resources, so
            // an uninstalled package gives null through NameNotFoundException.
            if (this.thumbnailResId != -1) {
                try {
                    return BitmapFactory.decodeResource(this.mContext.getPackageManager().getResourcesForApplication(this.getPackageName()), this.thumbnailResId);
                } catch (PackageManager.NameNotFoundException e) {
                    SDKUtil.Log.e(TAG, "Failed to obtain resources for " + this.getPackageName());
                    return null;
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + this.getPackageName());
                    return null;
                }
            } else if (this.thumbnailBytes != null) {
                try {
                    return BitmapFactory.decodeByteArray(this.thumbnailBytes, 0, this.thumbnailBytes.length);
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + this.getPackageName());
                    return null;
                }
            }
            // Effect filters reach this, since they have neither a resource id nor bytes.
            return null;
         }

        /**
         * Kept consistent with equals: it hashes the same fields. 1231 and 1237 are the values
         * Boolean.hashCode gives for true and false.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            // Objects.hash accepts null package names and names, matching the Objects.equals
            // checks in equals.
            int result = Objects.hash(getPackageName(), getName());
            result = (prime * result) + ((this.filterIdentifier == null) ? 0 : this.filterIdentifier.hashCode());
            result = (prime * result) + (this.preloaded ? 1231 : 1237);
            result = (prime * result) + ((this.stickerFeatures == null) ? 0 : this.stickerFeatures.hashCode());
            result = (prime * result) + ((this.stickerType == null) ? 0 : this.stickerType.hashCode());
            // Arrays.hashCode gives 0 for null and hashes by content, matching Arrays.equals
            // below.
            result = (prime * result) + Arrays.hashCode(thumbnailBytes);
            result = (prime * result) + this.thumbnailResId;
            return result;
        }

        /**
         * Equality and the hash use the package name, the name and the fields declared in this
         * class, never the type. Two entries of the same package and name with the same
         * identifier, features, preloaded flag, sticker type and thumbnail therefore match, and the
         * list.indexOf checks drop the later one.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof FilterInfoImpl)) {
                return false;
            }
            FilterInfoImpl other = (FilterInfoImpl) obj;
            // Compared with Objects.equals, so two infos with null names can still match.
            if (!Objects.equals(getPackageName(), other.getPackageName()) || !Objects.equals(getName(), other.getName())) {
                return false;
            }
            if (this.filterIdentifier == null) {
                if (other.filterIdentifier != null) {
                    return false;
                }
            } else if (!this.filterIdentifier.equals(other.filterIdentifier)) {
                return false;
            }
            if (this.preloaded != other.preloaded) {
                return false;
            }
            if (this.stickerFeatures == null) {
                if (other.stickerFeatures != null) {
                    return false;
                }
            } else if (!this.stickerFeatures.equals(other.stickerFeatures)) {
                return false;
            }
            if (this.stickerType == null) {
                if (other.stickerType != null) {
                    return false;
                }
            } else if (!this.stickerType.equals(other.stickerType)) {
                return false;
            }
            // Compares contents, and two null arrays count as equal.
            if (!Arrays.equals(thumbnailBytes, other.thumbnailBytes)) {
                return false;
            }
            if (this.thumbnailResId != other.thumbnailResId) {
                return false;
            }
            return true;
        }
    }

    /**
     * One row of the installed sticker package query. Preloaded packages use the resource-id
     * constructor and leave the byte fields null. Downloaded ones use the byte constructor and set
     * both ids to -1.
     */
    public static class StickerPackage {
        public final String mCategoryId;
        public final String mPackageName;
        public final boolean mIsPreloaded;
        public int mRepresentativeNormalResourceId;
        public int mRepresentativePressedResourceId;
        public byte[] mRepresentativeNormalResource;
        public byte[] mRepresentativePressedResource;
        public final String mContentName;
        public final String mCpName;

        public StickerPackage(String categoryId, String packageName, boolean isPreloaded, int representativeNormal, int representativePressed, String contentName, String cpName) {
            this.mRepresentativeNormalResource = null;
            this.mRepresentativePressedResource = null;
            this.mCategoryId = categoryId;
            this.mPackageName = packageName;
            this.mIsPreloaded = isPreloaded;
            this.mRepresentativeNormalResourceId = representativeNormal;
            this.mRepresentativePressedResourceId = representativePressed;
            this.mContentName = contentName;
            this.mCpName = cpName;
        }

        public StickerPackage(String categoryId, String packageName, boolean isPreloaded, byte[] representativeNormal, byte[] representativePressed, String contentName, String cpName) {
            this.mRepresentativeNormalResourceId = -1;
            this.mRepresentativePressedResourceId = -1;
            this.mCategoryId = categoryId;
            this.mPackageName = packageName;
            this.mIsPreloaded = isPreloaded;
            this.mRepresentativeNormalResource = representativeNormal;
            this.mRepresentativePressedResource = representativePressed;
            this.mContentName = contentName;
            this.mCpName = cpName;
        }
    }

    static {
        // Not added to any list. getFilters and findFilter build their own "No Effect" info with
        // the same package, name, type and identifier.
        NO_EFFECT_FILTER = new FilterImpl(null, new FilterInfoImpl(null, PACKAGE_FILTER_PROVIDER, "No Effect", FILTER_TYPE_EFFECT, "internal://400"));
    }

    public CameraFilterManagerImpl(Context context) {
        super(context);
        // Field initializers run before this body, so filterContext is still null here. Each
        // manager therefore creates and initializes its own context, which every filter it creates
        // shares.
        if (this.filterContext == null) {
            this.filterContext = new CameraFilterContextImpl();
            this.filterContext.initialize();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.filterContext != null) {
                this.filterContext.deinitialize();
            }
        } catch (IllegalStateException ie) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters() {
        return Collections.unmodifiableList(getFilters(null, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(getFilters(packageName, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(int filterType) {
        // The type is matched as its decimal string against String.valueOf(info.getType()) in
        // getFilters.
        return Collections.unmodifiableList(getFilters(null, String.valueOf(filterType)));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(getFilters(packageName, String.valueOf(filterType)));
    }

    @Override
    public SCameraFilter createFilter(SCameraFilterInfo filterInfo) {
        Precondition.checkNotNull(filterInfo, "filterInfo must not null");
        return findFilter(filterInfo.getPackageName(), filterInfo.getName());
    }

    @Override
    public SCameraFilter createFilter(String packageName, String filterName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        Precondition.checkNotNull(filterName, "filterName must not null");
        return findFilter(packageName, filterName);
    }

    /**
     * Maps a provider or XML type string to a numeric type string for Integer.parseInt. "SINGLE"
     * gives FILTER_TYPE_EFFECT, and null or anything else, for example "MULTI", gives
     * FILTER_TYPE_NONE.
     */
    private String toFilterType(String filterType) {
        String newFilterType = String.valueOf(FILTER_TYPE_NONE);
        if (filterType == null || !(filterType.equals("SINGLE"))) {
            return newFilterType;
        }
        return String.valueOf(FILTER_TYPE_EFFECT);
    }

    /**
     * Rebuilds stickerPackages from the sticker provider, sorted by "main_order". On a null cursor
     * or an exception the map keeps whatever was put so far, possibly nothing, and
     * addFaceAREffects then skips every row whose package is missing.
     */
    private void loadStickerPackages() {
        synchronized (this.lock) {
            this.stickerPackages.clear();
            try (Cursor c = this.mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_sticker_package"), null, null, null, "main_order")) {
                if (c == null) {
                    SDKUtil.Log.w(TAG, "return. cursor of package sticker info is null");
                    return;
                }
                while (c.moveToNext()) {
                    String pkgName = c.getString(0);
                    // Only the exact string "true" marks a package as preloaded.
                    boolean isPreloaded = c.getString(1).equals("true");
                    // The normal image is column 3 and the pressed one is column 2. The resource
                    // ids are in the same swapped order, normal in 5 and pressed in 4.
                    byte[] representativeNormal = c.getBlob(3);
                    byte[] representativePressed = c.getBlob(2);
                    int representativeNormalId = c.getInt(5);
                    int representativePressedId = c.getInt(4);
                    String contentName = c.getString(6);
                    String cpName = c.getString(7);
                    SDKUtil.Log.v(TAG, "pkgName = " + pkgName + "isPreloaded = " + isPreloaded + "contentName = " + contentName + "cpName = " + cpName);
                    // A preloaded package gets a category only if its name exactly matches one of
                    // the six listed packages. The first switch turns the name into an index, and
                    // the second turns the index into a category code.
                    if (isPreloaded) {
                        int i = -1;
                        switch(pkgName) {
                            case "com.samsung.android.app.camera.sticker.facear3d.preload":
                                i = 1;
                                break;
                            case "com.samsung.android.app.camera.sticker.facearframe.preload":
                                i = 3;
                                break;
                            case "com.samsung.android.app.camera.sticker.facearavatar.preload":
                                i = 0;
                                break;
                            case "com.samsung.android.app.camera.sticker.stamp.preload":
                                i = 4;
                                break;
                            case "com.samsung.android.app.camera.sticker.watermark.preload":
                                i = 5;
                                break;
                            case "com.samsung.android.app.camera.sticker.facear.preload":
                                i = 2;
                                break;
                        }
                        String categoryCode = "";
                        switch(i) {
                            case 0:
                                categoryCode = "STICKER_CATEGORY_AVATAR";
                                break;
                            case 1:
                                categoryCode = "STICKER_CATEGORY_FACE_AR_3D";
                                break;
                            case 2:
                                categoryCode = "STICKER_CATEGORY_FACE_AR";
                                break;
                            case 3:
                                categoryCode = "STICKER_CATEGORY_FRAME";
                                break;
                            case 4:
                                categoryCode = "STICKER_CATEGORY_STAMP";
                                break;
                            case 5:
                                categoryCode = "STICKER_CATEGORY_WATERMARK";
                                break;
                            default:
                                // Preloaded packages not listed above stay out of the map, so
                                // their face AR rows are later skipped.
                                continue;
                        }
                        this.stickerPackages.put(pkgName, new StickerPackage(categoryCode, pkgName, isPreloaded, representativeNormalId, representativePressedId, contentName, cpName));
                    } else {
                        // Every non-preloaded package is filed as a downloaded face AR package,
                        // with byte thumbnails instead of resource ids.
                        this.stickerPackages.put(pkgName, new StickerPackage("STICKER_CATEGORY_FACE_AR_DOWNLOAD", pkgName, isPreloaded, representativeNormal, representativePressed, contentName, cpName));
                    }
                }
            } catch (NullPointerException e) {
                SDKUtil.Log.w(TAG, "NullPointerException while processing sticker packages");
                e.printStackTrace();
            } catch (Exception e) {
                SDKUtil.Log.w(TAG, "processing sticker packages is cancelled");
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds effect filters in three steps: entries from the internal XML file, rows from the filter
     * provider, then removal of the first provider-package "Beauty" entry in the list.
     */
    private void addFilterEffects(ArrayList<SCameraFilterInfo> list) {
        try {
            // XML read or parse errors are only printed. The provider rows are still added.
            addInternalFilters(list);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SCameraFilterInfo tempFilterInfo = null;
        Cursor c = null;
        try {
            SDKUtil.Log.v(TAG, "processFitlerEffectList");
            c = this.mContext.getContentResolver().query(filtersUri, filterColumns, null, null, null);
            if (c == null) {
                // This early return also skips the "Beauty" removal at the end, so an XML "Beauty"
                // entry stays in the list when the provider query returns no cursor.
                return;
            }
            while (c.moveToNext()) {
                String name = c.getString(0);
                // Rows whose name, filename or type is a placeholder ("Unnamed filter", "Unknown
                // FilterType") or null are skipped.
                if (name != null && !name.equals("Unnamed filter")) {
                    String filename = c.getString(1);
                    if (filename != null && !filename.equals("Unnamed filter")) {
                        String type = c.getString(2);
                        if (type != null && !type.equals("Unknown FilterType")) {
                            String newType = toFilterType(type);
                            String packageName = c.getString(3);
                            if (!(packageName == null || packageName.isEmpty())) {
                                // The stored filename starts with the package name and one more
                                // character, and both are cut off. With package "a.b" and filename
                                // "a.b/x", fileName is "x".
                                String fileName = filename.substring(packageName.length() + 1);
                                FilterInfoImpl newInfo = new FilterInfoImpl(this.mContext, packageName, name, Integer.parseInt(newType), "external://" + packageName + "," + fileName);
                                if (list.indexOf(newInfo) == -1) {
                                    list.add(newInfo);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SDKUtil.Log.w(TAG, "Exception - processFitlerEffectList");
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Only the first matching "Beauty" entry is removed. If both the XML file and the provider
        // supplied one with different identifiers, the later one stays.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            SCameraFilterInfo filterInfo = (SCameraFilterInfo) it.next();
            if (filterInfo.getPackageName().equals(PACKAGE_FILTER_PROVIDER)) {
                if (filterInfo.getName().equals("Beauty")) {
                    tempFilterInfo = filterInfo;
                    break;
                }
            }
        }
        if (tempFilterInfo != null) {
            list.remove(tempFilterInfo);
        }
    }

    /**
     * Adds one entry per installed face AR sticker. Rows whose face type contains "expression" are
     * skipped, and so are rows whose package is not in stickerPackages. The cursor columns are 0
     * package, 1 sticker name, 2 thumbnail bytes, 3 thumbnail resource id and 4 face type.
     */
    private void addFaceAREffects(ArrayList<SCameraFilterInfo> list) {
        synchronized (this.lock) {
            Cursor c = null;
            try {
                SDKUtil.Log.v(TAG, "processFaceAREffectList");
                c = this.mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_face_ar"), null, null, null, null);
                if (c == null) {
                    SDKUtil.Log.w(TAG, "Cursor null");
                    return;
                }
                while (true) {
                    if (c.moveToNext()) {
                        String pkgName = c.getString(0);
                        String fileName = c.getString(1);
                        byte[] thumbnailBytes = c.getBlob(2);
                        int thumbResId = c.getInt(3);
                        String faceType = c.getString(4);
                        SDKUtil.Log.v(TAG, "Pgk: " + pkgName + " Name: " + fileName + " SceneType: " + faceType);
                        if (!faceType.contains("expression")) {
                            StickerPackage stickerPackage = this.stickerPackages.get(pkgName);
                            if (stickerPackage != null) {
                                FilterInfoImpl newInfo;
                                // The package's preloaded flag decides whether the thumbnail is
                                // the resource id or the blob.
                                if (stickerPackage.mIsPreloaded) {
                                    newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_FACE_AR, thumbResId, faceType, stickerPackage.mIsPreloaded, "TypeD");
                                    // The FACE_AR info is built first because hasAvatarComponent
                                    // needs its preloaded flag, package, name and sticker type to
                                    // find sticker.json. A match rebuilds it with the same fields
                                    // as AR_EMOJI.
                                    if (hasAvatarComponent(newInfo)) {
                                        newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_AR_EMOJI, thumbResId, faceType, stickerPackage.mIsPreloaded, "TypeD");
                                    }
                                } else {
                                    newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_FACE_AR, thumbnailBytes, faceType, stickerPackage.mIsPreloaded, "TypeD");
                                    if (hasAvatarComponent(newInfo)) {
                                        newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_AR_EMOJI, thumbnailBytes, faceType, stickerPackage.mIsPreloaded, "TypeD");
                                    }
                                }
                                // The type is not part of equals, so an AR_EMOJI entry equal in
                                // every other field to an earlier entry would also be dropped
                                // here.
                                if (list.indexOf(newInfo) == -1) {
                                    list.add(newInfo);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    // Avatar stickers are those whose sticker.json has a 3D avatar or character component.
    private boolean hasAvatarComponent(FilterInfoImpl filter) {
        String jsonStr = "";
        if (filter.isPreloaded()) {
            try {
                // A preloaded sticker's JSON is read from its own package's assets as
                // "<name>/sticker.json". Failing to reach those assets counts as no avatar.
                AssetManager am = this.mContext.getPackageManager().getResourcesForApplication(filter.getPackageName()).getAssets();
                String path = filter.getName() + "/sticker.json";
                try (InputStream inputStream = am.open(path)) {
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    jsonStr = new String(buffer, "UTF-8");
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Failed to get AssetManager for " + filter.getPackageName());
                e.printStackTrace();
                return false;
            }
        } else {
            // When the reflective call fails, user 0 is used.
            int userHandle = 0;
            try {
                userHandle = (Integer) UserHandle.class.getMethod("semGetMyUserId").invoke(null);
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "fail to get user handle");
            }
            // With user 0, sticker type "TypeD", package "p" and name "n", the path is
            // /data/overlays/sticker/0/TypeD/p/assets/n/sticker.json.
            String path = "/data/overlays/sticker/" + userHandle + "/" + filter.getStickerType() + "/" + filter.getPackageName() + "/assets/" + filter.getName() + "/sticker.json";
            File file = new File(path);
            if (file.exists()) {
                try (InputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[fis.available()];
                    fis.read(buffer);
                    jsonStr = new String(buffer, "UTF-8");
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + filter.getPackageName());
                    e.printStackTrace();
                    return false;
                }
            }
        }
        try {
            // Walks sequenceList[].scene[].component[].category and returns true at the first
            // "3D_avatar" or "3D_character". A missing key, a wrong JSON shape or unreadable text
            // is caught and gives false.
            JSONObject jsonObject = (JSONObject) new JSONTokener(jsonStr).nextValue();
            JSONArray sequenceJsonArray = jsonObject.getJSONArray("sequenceList");
            for (int i = 0; i < sequenceJsonArray.length(); i++) {
                JSONObject sequenceObj = sequenceJsonArray.getJSONObject(i);
                JSONArray sceneJsonArray = sequenceObj.getJSONArray("scene");
                for (int j = 0; j < sceneJsonArray.length(); j++) {
                    JSONObject sceneObj = sceneJsonArray.getJSONObject(j);
                    JSONArray componentJsonArray = sceneObj.getJSONArray("component");
                    for (int k = 0; k < componentJsonArray.length(); k++) {
                        JSONObject componentObj = componentJsonArray.getJSONObject(k);
                        String category = componentObj.getString("category");
                        if ("3D_avatar".equals(category) || "3D_character".equals(category)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SDKUtil.Log.e(TAG, "Exception while parsing JSON for " + filter.getPackageName());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds every row of the installed avatar query as an AR_EMOJI entry with sticker type
     * "TypeD2". Unlike face AR rows, a row does not need its package in stickerPackages. The
     * columns match addFaceAREffects.
     */
    private void addAvatarEffects(ArrayList<SCameraFilterInfo> list) {
        synchronized (this.lock) {
            Cursor c = null;
            try {
                SDKUtil.Log.v(TAG, "processAvatarEffectList");
                c = this.mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_avatar"), null, null, null, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        String pkgName = c.getString(0);
                        String fileName = c.getString(1);
                        byte[] thumbnailBytes = c.getBlob(2);
                        int thumbResId = c.getInt(3);
                        String faceType = c.getString(4);
                        SDKUtil.Log.v(TAG, "Pgk: " + pkgName + " Name: " + fileName + " SceneType: " + faceType);
                        FilterInfoImpl newInfo = null;
                        // Only when the preloaded avatar package is registered are packages whose
                        // names contain ".preload" treated as preloaded with resource thumbnails.
                        // Otherwise every row gets byte thumbnails and preloaded false.
                        StickerPackage avatarStickerPackage = this.stickerPackages.get("com.samsung.android.app.camera.sticker.facearavatar.preload");
                        if (avatarStickerPackage != null) {
                            if (pkgName.contains(".preload")) {
                                newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_AR_EMOJI, thumbResId, faceType, true, "TypeD2");
                            } else {
                                newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_AR_EMOJI, thumbnailBytes, faceType, false, "TypeD2");
                            }
                        } else {
                            newInfo = new FilterInfoImpl(this.mContext, pkgName, fileName, FILTER_TYPE_AR_EMOJI, thumbnailBytes, faceType, false, "TypeD2");
                        }
                        if (list.indexOf(newInfo) == -1) {
                            list.add(newInfo);
                        }
                    }
                } else {
                    SDKUtil.Log.w(TAG, "Cursor null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the full list, then keeps entries whose package equals packageName and whose type
     * string equals filterType. A null argument matches any value.
     */
    private List<SCameraFilterInfo> getFilters(String packageName, String filterType) {
        ArrayList<SCameraFilterInfo> infos = new ArrayList<>();
        List<SCameraFilterInfo> filteredInfos = new ArrayList<>();
        // Put first so "No Effect" leads every unfiltered list. No other source adds an entry
        // equal to it.
        infos.add(new FilterInfoImpl(this.mContext, PACKAGE_FILTER_PROVIDER, "No Effect", FILTER_TYPE_EFFECT, "internal://400"));
        addFilterEffects(infos);
        // Sticker entries need face alignment support and effect processor version 2 or higher.
        // Otherwise the list holds only the effect filters.
        if (NativeUtil.isFaceAlignmentSupported(this.mContext) && EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            loadStickerPackages();
            addFaceAREffects(infos);
            addAvatarEffects(infos);
        }
        for (SCameraFilterInfo info : infos) {
            if (packageName == null || packageName.equals(info.getPackageName())) {
                if (filterType == null || filterType.equals(String.valueOf(info.getType()))) {
                    filteredInfos.add(info);
                }
            }
        }
        return filteredInfos;
    }

    /**
     * Rebuilds the same sources as getFilters except "No Effect" and returns a filter for the
     * first entry whose package and name match. It returns null when nothing matches.
     */
    private SCameraFilter findFilter(String packageName, String filterName) {
        if (packageName == null || filterName == null) {
            return null;
        }
        // "No Effect" is absent from the list built below, so it is handled here with the
        // manager's filter context.
        if (packageName.equals(PACKAGE_FILTER_PROVIDER) && filterName.equals("No Effect")) {
            FilterInfoImpl filterInfo = new FilterInfoImpl(this.mContext, PACKAGE_FILTER_PROVIDER, "No Effect", FILTER_TYPE_EFFECT, "internal://400");
            return new FilterImpl(this.filterContext, filterInfo);
        }
        ArrayList<SCameraFilterInfo> infos = new ArrayList<>();
        addFilterEffects(infos);
        if (NativeUtil.isFaceAlignmentSupported(this.mContext) && EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            loadStickerPackages();
            addFaceAREffects(infos);
            addAvatarEffects(infos);
        }
        for (SCameraFilterInfo info : infos) {
            if (info instanceof FilterInfoImpl) {
                FilterInfoImpl filterInfoImpl = (FilterInfoImpl) info;
                if (packageName.equals(filterInfoImpl.getPackageName()) && filterName.equals(filterInfoImpl.getName())) {
                    int filterType = filterInfoImpl.getType();
                    // NONE and EFFECT entries get a plain FilterImpl. FACE_AR and AR_EMOJI entries
                    // get the class whose processImage methods throw. Any other type falls
                    // through, and the search goes on to later entries.
                    if (filterType == FILTER_TYPE_NONE || filterType == FILTER_TYPE_EFFECT) {
                        return new FilterImpl(this.filterContext, filterInfoImpl);
                    }
                    if (filterType == FILTER_TYPE_FACE_AR || filterType == FILTER_TYPE_AR_EMOJI) {
                        return new SnapCaptureFilterImpl(this.filterContext, filterInfoImpl);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the internal filter XML into a string, then adds each <filter> child of the root that
     * parses to an EFFECT-type info not already in the list. Parse errors reach addFilterEffects,
     * and entries added before the error stay.
     */
    private void addInternalFilters(ArrayList<SCameraFilterInfo> list) throws XmlPullParserException, IOException {
        String filterXML = "";
        BufferedReader reader = null;
        StringBuilder sb;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/system/cameradata/preloadfilters/internal_filter.xml"), "UTF-8"));
            sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append("\n");
            }
            reader.close();
            filterXML = sb.toString();
        } catch (IOException e) {
            if (reader != null) {
                reader.close();
            }
            e.printStackTrace();
        }
        if (filterXML.equals("")) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(filterXML));
        // Moves past the prolog and whitespace to the first tag, which require then checks.
        parser.nextTag();
        // The root must be <internal_filter> (START_TAG), or this throws. Children are fully
        // consumed by parseFilter or skipElement, so the first END_TAG seen here closes the
        // root.
        parser.require(XmlPullParser.START_TAG, null, "internal_filter");
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("filter")) {
                    FilterInfoImpl filter = parseFilter(parser);
                    // Entries are kept only if parseFilter returned one, its type is EFFECT (the
                    // XML type "SINGLE") and it isn't already in the list.
                    if (!(filter == null || !String.valueOf(FILTER_TYPE_EFFECT).equals(String.valueOf(filter.getType())) || list.indexOf(filter) != -1)) {
                        list.add(filter);
                    }
                } else {
                    skipElement(parser);
                }
            }
        }
    }

    /**
     * Reads the package, name, type and identifier children of one <filter> element and skips any
     * other child. At the filter's END_TAG it builds the info.
     */
    private FilterInfoImpl parseFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        String packageName = null;
        String name = null;
        String type = null;
        String identifier = null;
        parser.require(XmlPullParser.START_TAG, null, "filter");
        while (true) {
            int event = parser.next();
            if (event != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String rawName = parser.getName();
                    if (rawName.equals("package")) {
                        packageName = readText(parser, "package");
                    } else if (rawName.equals("name")) {
                        name = readText(parser, "name");
                    } else if (rawName.equals("type")) {
                        type = readText(parser, "type");
                    } else if (rawName.equals("identifier")) {
                        identifier = readText(parser, "identifier");
                    } else {
                        skipElement(parser);
                    }
                }
            } else {
                // A filter without a name gives null. "Beauty" also gives null when the native
                // core base is not loaded, so it can't be offered without it.
                if (name == null || (!NativeProcessor.checkCoreBaseLoaded() && name.equals("Beauty"))) {
                    return null;
                }
                return new FilterInfoImpl(this.mContext, packageName, name, Integer.parseInt(toFilterType(type)), "internal://" + identifier);
            }
        }
    }

    /**
     * Returns "" for an element with no text. Otherwise it reads the TEXT event and requires
     * the matching END_TAG.
     */
    private String readText(XmlPullParser parser, String element) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, element);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves to the closing tag. Any child element after the text leaves the parser on a
            // START_TAG, and the require below throws.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, element);
        return result;
    }

    /**
     * Consumes the current element and everything inside it by counting depth. It must start on a
     * START_TAG. For <a><b/></a>, depth goes 1, 2 at <b>, 1 at </b> and 0 at </a>, leaving the
     * parser on </a>.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch(parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
