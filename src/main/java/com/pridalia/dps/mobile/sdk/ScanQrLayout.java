/*
 * Holds the QR scan screen's views: inflate builds the layout without a parent, and the
 * constructor looks up the scanner view, the torch and camera-switch buttons and the cancel button
 * once, so the screen can wire them without further searches.
 */
package com.pridalia.dps.mobile.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The views of the QR scan screen (layout scan_qr).
 */
public final class ScanQrLayout {
    private final View root;
    public final DecoratedBarcodeView barcodeScanner;
    public final ImageButton btnTorch;
    public final ImageButton rotateCamera;
    public final Button btnCancel;

    private ScanQrLayout(View root) {
        this.root = root;
        barcodeScanner = root.findViewById(R.id.barcode_scanner);
        btnTorch = root.findViewById(R.id.btn_torch);
        rotateCamera = root.findViewById(R.id.rotate_camera);
        btnCancel = root.findViewById(R.id.btn_cancel);
    }

    /**
     * With no parent, the root's own layout attributes are not applied until it is set as content.
     */
    public static ScanQrLayout inflate(LayoutInflater inflater) {
        return new ScanQrLayout(inflater.inflate(R.layout.scan_qr, null, false));
    }

    public View getRoot() {
        return root;
    }
}
