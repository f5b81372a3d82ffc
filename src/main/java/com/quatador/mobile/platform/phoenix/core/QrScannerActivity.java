/*
 * Runs a portrait camera preview that feeds frames to a barcode detector and returns the first
 * scanned value to its caller. onCreate builds the detector before the camera source that uses it.
 * It then registers a surface callback that starts the camera once the surface exists and the
 * camera permission is held. If the permission is missing, a request goes out with code 123, and
 * the result handler starts the camera on a grant or shows a dialog and finishes on a denial. The
 * detection callback ends the activity with RESULT_OK and a "barcode" extra. onDestroy releases
 * the camera and the detector.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import vision.BarcodeProcessor;
import vision.CameraSource;
import barcode.Barcode;
import barcode.BarcodeDetector;

import java.io.IOException;

public class QrScannerActivity extends BaseActivity {

    ImageView closeButton;

    /**
     * Created in onCreate and used both by cameraSource and by the processor attached in
     * startScanning. It is released in onDestroy after the camera.
     */
    BarcodeDetector barcodeDetector;

    private ConstraintLayout instructionsLayout;

    private SurfaceView scanSurfaceView;

    /**
     * Started from the surface callback or from the permission result, stopped when the surface is
     * destroyed, and released in onDestroy.
     */
    CameraSource cameraSource;

    private void onCloseClicked(View view) {
        finish();
    }

    private void onInfoClicked(View view) {
        openInfoScreen();
    }

    private boolean shouldShowInstructions() {
        return AuthUtils.AppLockPrefs.getPhoenixBoolean(this, "show_qr_instruction_flow", true);
    }

    /**
     * The listener finishes the activity on the first detection whose value differs from the
     * stringIdE text. Frames with no barcode produce exactly that text, so they are ignored and
     * scanning goes on.
     */
    BarcodeProcessor.ProcessorListener<Barcode> createBarcodeCallback() {
        return new BarcodeProcessor.ProcessorListener<Barcode>() {

            @Override
            public void receiveDetections(BarcodeProcessor.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                String barcode = extractBarcodeValue(barcodes);
                // Because stringIdE doubles as the "nothing found" marker, a real code whose raw
                // value equals that text would be ignored.
                if (!barcode.equals(getResources().getString(StringResourceIds.stringIdE))) {
                    Intent intent = new Intent();
                    intent.putExtra("barcode", barcode);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void release() {

            }
        };
    }

    /**
     * The surface callback starts the camera only when the permission is already held. If it is
     * not, onRequestPermissionsResult starts the camera later on the same holder.
     */
    SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (ContextCompat.checkSelfPermission(QrScannerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        cameraSource.start(surfaceHolder);
                    } catch (IOException e) {
                        DialogHelper.showTitledMessageAndFinish(QrScannerActivity.this, getString(StringResourceIds.stringIdP0), getString(StringResourceIds.stringIdO0));
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        };
    }

    /**
     * Returns the raw value of the barcode at index 0, or the stringIdE text when the array is
     * empty or that slot is null. For example, an empty detection gives the marker text, and one
     * decoded code gives its raw value.
     */
    String extractBarcodeValue(final SparseArray<Barcode> barcodes) {
        String barcodeValue = getResources().getString(StringResourceIds.stringIdE);
        if (barcodes.size() > 0) {
            // valueAt(0) takes the entry with the lowest key. When several codes appear in one
            // frame, only that one is used.
            final Barcode barcode = barcodes.valueAt(0);
            if (barcode != null) {
                barcodeValue = barcode.rawValue;
            }
        }
        return barcodeValue;
    }

    boolean isDetectorReady() {
        return barcodeDetector.isOperational();
    }

    /**
     * When the detector isn't operational, a dialog is shown that finishes the activity. The
     * processor is still attached afterwards, because there is no return.
     */
    void startScanning() {
        if (!isDetectorReady()) {
            DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.stringIdP0),
                    getString(StringResourceIds.stringIdO0));

        }

        barcodeDetector.setProcessor(createBarcodeCallback());
    }

    /**
     * The request code 123 here must match the code checked in onRequestPermissionsResult.
     */
    void requestCameraPermission() {
        ActivityCompat.requestPermissions(QrScannerActivity.this, new String[]{Manifest.permission.CAMERA},
                123);
        Telemetry.getInstance().logEvent("phnx_qr_camera_permission_shown", null);
    }

    void openInfoScreen() {
        Intent intent = new Intent(QrScannerActivity.this, QRScanInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutIds.activityQrScanner);
        instructionsLayout = findViewById(ViewIds.instructionsLayoutId);
        TextView instructionTextView = findViewById(ViewIds.instructionsTextId);
        scanSurfaceView = findViewById(ViewIds.scanSurfaceId);
        closeButton = findViewById(ViewIds.closeButtonId);
        closeButton.setOnClickListener(this::onCloseClicked);
        // This keeps the preview surface drawn above the window content so the camera image stays
        // visible.
        scanSurfaceView.setZOrderMediaOverlay(true);
        barcodeDetector = new BarcodeDetector.BarcodeDetectorBuilder(this).setBarcodeFormats(256).build();
        // The camera source wraps barcodeDetector, so the detector has to be built first, as it is
        // on the line above.
        cameraSource = new CameraSource.CameraSourceBuilder(this, barcodeDetector).setFacing(0).setRequestedFps(24f).setAutoFocusEnabled(true).setRequestedPreviewSize(1920, 1024).build();
        SurfaceHolder.Callback surfaceCallback = createSurfaceCallback();
        scanSurfaceView.getHolder().addCallback(surfaceCallback);
        // This runs after the surface callback is registered, so a grant later on can start the
        // camera on a surface that already exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
        instructionTextView.setOnClickListener(this::onInfoClicked);
        // Scanning is set up even while the permission request is pending. Frames only arrive once
        // the camera starts.
        startScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera permission is checked again directly instead of reading grantResults.
        if (requestCode == 123) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                try {
                    cameraSource.start(scanSurfaceView.getHolder());
                } catch (IOException e) {
                    Telemetry.getInstance().logEvent("phnx_qr_camera_permission_denied", null);
                    DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.stringIdP0), getString(StringResourceIds.stringIdO0));
                }
                startScanning();
            } else {
                // A denial still returns RESULT_OK, but with no "barcode" extra. Callers have to
                // check whether the extra is there, not only the result code.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                Telemetry.getInstance().logEvent("phnx_qr_camera_permission_denied", null);
                DialogHelper.showTitledMessageAndFinish(this, getString(StringResourceIds.stringIdH0), getString(StringResourceIds.stringIdG0));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference defaults to true, so the instructions show until something stores false.
        if (shouldShowInstructions()) {
            instructionsLayout.setVisibility(View.VISIBLE);
            instructionsLayout.requestLayout();
        } else {
            // INVISIBLE keeps the instructions' space in the layout, unlike GONE.
            instructionsLayout.setVisibility(View.INVISIBLE);
            instructionsLayout.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera source is released before the detector it feeds.
        cameraSource.release();
        barcodeDetector.release();
    }
}
