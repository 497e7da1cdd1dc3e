package com.samsung.android.sdk.camera;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImplTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera effect SDK's example: it offers the filters it is given (filters, comma separated) as
 * the maker's filter provider would, lists them, creates one (filter), sets its intensity
 * (intensity) and filters a small picture, printing each result. Robolectric hosts the Android
 * classes. Run it with:
 * mvn -B test -Dtest=FilterExample [-Dfilters=Brightness,Contrast] [-Dfilter=Brightness] [-Dintensity=40]
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExample {
    private static final String PROVIDER = CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER;

    /** The maker's filter provider, as the test stands it in, with the rows the example is given. */
    public static class GivenFilters extends CameraFilterManagerImplTest.FilterProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "filename", "filter_type", "package_name"});
            for (String name : System.getProperty("filters", "Brightness,Contrast").split(",")) {
                cursor.addRow(new Object[]{name.trim(), PROVIDER + "/" + name.trim().toLowerCase() + ".flt", "SINGLE", PROVIDER});
            }
            return cursor;
        }
    }

    @Test
    public void run() {
        Robolectric.setupContentProvider(GivenFilters.class, PROVIDER);
        CameraFilterManagerImpl manager = new CameraFilterManagerImpl(RuntimeEnvironment.getApplication());

        System.out.println("== filters");
        for (SCameraFilterInfo info : manager.getAvailableFilters()) {
            System.out.println("  " + info.getName() + " (" + info.getPackageName() + ", type " + info.getType() + ")");
        }

        String name = System.getProperty("filter", "Brightness");
        SCameraFilter filter = manager.createFilter(PROVIDER, name);
        if (filter == null) {
            System.out.println("== no filter named " + name);
            return;
        }
        System.out.println("== created " + filter.getInfo().getName() + ", parameters " + filter.getAvailableParameters());
        if (filter.getAvailableParameters().contains("intensity")) {
            filter.setParameter("intensity", Integer.getInteger("intensity", 40));
        }
        System.out.println("== parameters set: " + filter.getParameters());

        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(10, 200, 30));
        Bitmap result = filter.processImage(picture);
        System.out.printf("== processed %dx%d picture: pixel #%06x became #%06x%n", result.getWidth(), result.getHeight(),
                picture.getPixel(0, 0) & 0xffffff, result.getPixel(0, 0) & 0xffffff);
    }
}
