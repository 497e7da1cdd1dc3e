/*
 * Stand-in for the phone maker's native effect engine behind CameraFilterContextImpl, which is
 * not here. Robolectric instruments the SDK (robolectric.properties) and this shadow implements
 * its native methods by handing them to the framework filter processor's stand-in
 * (SemFilterBufferedProcessor), which inverts colours. Its engine version is a fixed 2.
 */
package nativeside;

import android.graphics.Bitmap;

import com.samsung.android.camera.effect.SemFilterBufferedProcessor;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterContextImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(CameraFilterContextImpl.class)
public class ShadowCameraFilterEngine {
    private final SemFilterBufferedProcessor engine = new SemFilterBufferedProcessor();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object owner) {
    }

    @Implementation
    protected boolean native_initialize() {
        engine.initialize();
        return true;
    }

    @Implementation
    protected boolean native_release() {
        engine.release();
        return true;
    }

    @Implementation
    protected boolean native_setEffect_internal(int id) {
        engine.setEffect(id);
        return true;
    }

    @Implementation
    protected boolean native_setEffect_external(String id) {
        engine.setEffect(id);
        return true;
    }

    @Implementation
    protected boolean native_setEffect_parameter(String parameter) {
        engine.setFilterParameter(parameter);
        return true;
    }

    @Implementation
    protected Object native_process_bitmap(Object data) {
        return engine.processImage((Bitmap) data);
    }

    @Implementation
    protected void native_process_file(String fileIn, String fileOut) {
        engine.processImage(fileIn, fileOut);
    }

    @Implementation
    protected ByteBuffer native_process_image(Object data, int size) {
        return engine.processImage((ByteBuffer) data, size);
    }

    @Implementation
    protected int native_getVersion() {
        return 2;
    }
}
