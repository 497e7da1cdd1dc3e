/*
 * Tests CameraFilterManagerImpl and CameraFilterContextImpl28 against FilterProvider. Robolectric
 * registers it under the manager's provider authority before each test, so each query returns the
 * same four rows. The tests check how rows become filter infos and identifiers, and how filters
 * are created and their parameters validated. They also check that filters applied to a Bitmap, a
 * JPEG file or a JPEG Image invert each colour channel. Native graphics mode gives bitmaps real
 * pixels, so compressing and decoding JPEG data act on actual pixel values.
 */
package com.samsung.android.sdk.camera.impl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFilterManagerImplTest {
    /**
     * The authority the manager queries, also used by FilterExample.
     */
    static final String PROVIDER = CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER;

    /**
     * The maker's filter provider, with rows of the test's own.
     */
    public static class FilterProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the uri and selection arguments. Each query returns these four rows in this
            // order, with name, filename, filter type and package columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "filename", "filter_type", "package_name"});
            cursor.addRow(new Object[]{"Brightness", PROVIDER + "/brightness.flt", "SINGLE", PROVIDER});
            cursor.addRow(new Object[]{"Vintage", "com.vendor.filters/vintage.flt", "SINGLE", "com.vendor.filters"});
            cursor.addRow(new Object[]{"Dual", "com.vendor.filters/dual.flt", "MULTI", "com.vendor.filters"});
            // The listing test shows the manager leaves this row out.
            cursor.addRow(new Object[]{"Unnamed filter", "x/y", "SINGLE", "x"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private CameraFilterManagerImpl manager;

    /**
     * The provider is registered before the manager is created, and both are new for each test.
     */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FilterProvider.class, PROVIDER);
        manager = new CameraFilterManagerImpl(RuntimeEnvironment.getApplication());
    }

    private static List<String> names(List<SCameraFilterInfo> infos) {
        List<String> names = new ArrayList<>();
        for (SCameraFilterInfo info : infos) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void listFiltersAllByPackageByType() {
        List<SCameraFilterInfo> all = manager.getAvailableFilters();
        // The manager puts a No Effect entry first, which no row supplies, then the named rows in
        // provider order.
        assertEquals(List.of("No Effect", "Brightness", "Vintage", "Dual"), names(all));
        assertEquals(List.of("Vintage", "Dual"), names(manager.getAvailableFilters("com.vendor.filters")));
        // FILTER_TYPE_NONE selects only the MULTI row, not No Effect. FILTER_TYPE_EFFECT with a
        // package selects that package's SINGLE rows.
        assertEquals(List.of("Dual"), names(manager.getAvailableFilters(SCameraFilterInfo.FILTER_TYPE_NONE)));
        assertEquals(List.of("Vintage"), names(manager.getAvailableFilters("com.vendor.filters", SCameraFilterInfo.FILTER_TYPE_EFFECT)));

        CameraFilterManagerImpl.FilterInfoImpl vintage = (CameraFilterManagerImpl.FilterInfoImpl) all.get(2);
        assertEquals("com.vendor.filters", vintage.getPackageName());
        assertEquals(SCameraFilterInfo.FILTER_TYPE_EFFECT, vintage.getType());
        assertEquals("external://com.vendor.filters,vintage.flt", vintage.getFilterIdentifier());
        assertEquals("internal://400", ((CameraFilterManagerImpl.FilterInfoImpl) all.get(0)).getFilterIdentifier());
        // The rows carry no thumbnail, so the info has none.
        assertNull(vintage.getThumbnailImage());
        // A null package is not taken to mean all packages; it throws.
        assertThrows(NullPointerException.class, () -> manager.getAvailableFilters((String) null));

        // Preloaded stickers of two packages may share a thumbnail id and features.
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The two infos share every argument except package and name, so equals has to compare
        // those too.
        assertNotEquals(new CameraFilterManagerImpl.FilterInfoImpl(app, "com.stickers.a", "hearts", 2, 5, "sound", true, "TypeD"),
                new CameraFilterManagerImpl.FilterInfoImpl(app, "com.stickers.b", "stars", 2, 5, "sound", true, "TypeD"));
    }

    @Test
    public void createFilterAndSetParameters() {
        SCameraFilter brightness = manager.createFilter(PROVIDER, "Brightness");
        // Brightness offers one parameter, intensity, starting at 0. getParameters renders set
        // values as name=value.
        assertEquals(List.of("intensity"), brightness.getAvailableParameters());
        assertEquals(0, brightness.getParameter("intensity"));
        brightness.setParameter("intensity", 40);
        assertEquals("intensity=40", brightness.getParameters());

        // Rejected here: an intensity of 101, a float for intensity, and an unknown name on set or
        // get. A null value throws NullPointerException instead.
        assertThrows(IllegalArgumentException.class, () -> brightness.setParameter("intensity", 101));
        assertThrows(IllegalArgumentException.class, () -> brightness.setParameter("intensity", 1.5f));
        assertThrows(IllegalArgumentException.class, () -> brightness.setParameter("contrast", 1));
        assertThrows(IllegalArgumentException.class, () -> brightness.getParameter("contrast"));
        assertThrows(NullPointerException.class, () -> brightness.setParameter("intensity", null));

        // The clone's parameters are its own. Setting -20 on the copy, which also shows negative
        // intensities are accepted, leaves the original at 40.
        CameraFilterManagerImpl.FilterImpl copy = ((CameraFilterManagerImpl.FilterImpl) brightness).clone();
        copy.setParameter("intensity", -20);
        assertEquals(40, brightness.getParameter("intensity"));
        assertEquals(-20, copy.getParameter("intensity"));

        // A filter can also be created from a listed info. An unknown name gives null rather than
        // an exception.
        SCameraFilter byInfo = manager.createFilter(manager.getAvailableFilters("com.vendor.filters").get(0));
        assertEquals("Vintage", byInfo.getInfo().getName());
        assertNull(manager.createFilter(PROVIDER, "Missing"));
    }

    @Test
    public void applyFilterToBitmap() {
        SCameraFilter vintage = manager.createFilter("com.vendor.filters", "Vintage");
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(10, 200, 30));
        Bitmap result = vintage.processImage(picture);
        assertEquals(4, result.getWidth());
        assertEquals(3, result.getHeight());
        // Each channel becomes 255 minus itself, so (10, 200, 30) turns into (245, 55, 225), at
        // the same size.
        assertEquals(Color.rgb(245, 55, 225), result.getPixel(1, 1));
        // A bitmap 8193 pixels wide is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> vintage.processImage(Bitmap.createBitmap(8193, 1, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Encodes a solid green picture as JPEG at quality 100, the input for the file and Image
     * tests.
     */
    private static byte[] greenJpeg(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(10, 200, 30));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The filter stand-in inverts colours; JPEG keeps them within a few levels. */
    private static void assertInverted(Bitmap filtered, int width, int height) {
        assertEquals(width, filtered.getWidth());
        assertEquals(height, filtered.getHeight());
        // Only the centre pixel is checked, with a tolerance of 6 per channel.
        int pixel = filtered.getPixel(width / 2, height / 2);
        assertEquals(245, Color.red(pixel), 6);
        assertEquals(55, Color.green(pixel), 6);
        assertEquals(225, Color.blue(pixel), 6);
    }

    private static Bitmap decode(android.media.Image image) {
        // A JPEG Image keeps its compressed bytes in plane 0, so they are decoded as a whole file.
        java.nio.ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void applyFilterToJpegFileAndJpegImage() throws Exception {
        SCameraFilter vintage = manager.createFilter("com.vendor.filters", "Vintage");
        java.io.File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Both an even and an odd height are run. The same in and out files are overwritten on
        // each pass.
        for (int[] size : new int[][]{{64, 48}, {64, 47}}) {
            java.io.File in = new java.io.File(dir, "in.jpg");
            java.nio.file.Files.write(in.toPath(), greenJpeg(size[0], size[1]));
            java.io.File out = new java.io.File(dir, "out.jpg");
            vintage.processImage(in.getPath(), out.getPath());
            assertInverted(android.graphics.BitmapFactory.decodeFile(out.getPath()), size[0], size[1]);
        }
        String input = new java.io.File(dir, "in.jpg").getPath();
        // A missing input, a .png output, a relative output path and an output in a missing
        // directory each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> vintage.processImage(dir + "/missing.jpg", dir + "/o.jpg"));
        assertThrows(IllegalArgumentException.class, () -> vintage.processImage(input, dir + "/o.png"));
        assertThrows(IllegalArgumentException.class, () -> vintage.processImage(input, "o.jpg"));
        assertThrows(IllegalArgumentException.class, () -> vintage.processImage(input, dir + "/no-dir/o.jpg"));

        for (int[] size : new int[][]{{64, 48}, {64, 47}}) {
            android.media.Image jpeg = com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil.createInstance(
                    java.nio.ByteBuffer.wrap(greenJpeg(size[0], size[1])), android.graphics.ImageFormat.JPEG, size[0], size[1]);
            // A JPEG Image in gives a JPEG Image out, filtered the same way.
            android.media.Image filtered = vintage.processImage(jpeg);
            assertEquals(android.graphics.ImageFormat.JPEG, filtered.getFormat());
            assertInverted(decode(filtered), size[0], size[1]);
        }
        android.media.Image nv21 = com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil.createInstance(
                java.nio.ByteBuffer.allocate(64 * 48 * 3 / 2), android.graphics.ImageFormat.NV21, 64, 48);
        // An NV21 Image of 64 × 48 × 3 / 2 bytes is still rejected.
        assertThrows(IllegalArgumentException.class, () -> vintage.processImage(nv21));
    }

    @Test
    public void frameworkContextAppliesTheSameFilters() throws Exception {
        CameraFilterContextImpl28 context = new CameraFilterContextImpl28();
        SCameraFilterInfo vintage = manager.getAvailableFilters("com.vendor.filters").get(0);
        // setFilter before initialize, and a second initialize, both throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> context.setFilter(vintage, null));
        context.initialize();
        assertThrows(IllegalStateException.class, context::initialize);
        context.setFilter(vintage, "strength=3");
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(10, 200, 30));
        // Through the context the same inversion appears, here at pixel (2, 1). The file and Image
        // paths below behave as with the manager's filter.
        assertEquals(Color.rgb(245, 55, 225), context.processImage(picture).getPixel(2, 1));

        java.io.File dir = RuntimeEnvironment.getApplication().getCacheDir();
        java.io.File in = new java.io.File(dir, "in28.jpg");
        java.nio.file.Files.write(in.toPath(), greenJpeg(32, 24));
        context.processImage(in.getPath(), dir + "/out28.jpg");
        assertInverted(android.graphics.BitmapFactory.decodeFile(dir + "/out28.jpg"), 32, 24);
        android.media.Image jpeg = com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil.createInstance(
                java.nio.ByteBuffer.wrap(greenJpeg(32, 24)), android.graphics.ImageFormat.JPEG, 32, 24);
        assertInverted(decode(context.processImage(jpeg)), 32, 24);
        // A height of 8193 is rejected here, as a width of 8193 is by the filter.
        assertThrows(IllegalArgumentException.class, () -> context.processImage(Bitmap.createBitmap(1, 8193, Bitmap.Config.ARGB_8888)));

        context.deinitialize();
        // After deinitialize the context refuses to process.
        assertThrows(IllegalStateException.class, () -> context.processImage(picture));
    }
}
