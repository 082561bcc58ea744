// Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView of the scanner library fork the app
// was written against (no registry serves it; the served 1.9.8 lacks globalCamera,
// lastCameraPreviewScan and the preview window callback). Only the members ScanActivity calls.
// The camera is the device: under Robolectric its camera shadow delivers the preview frames.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.CameraPreview;

/**
 * Opens a camera, takes its preview frames one at a time (one-shot callback) and decodes the
 * barcodes in them. A frame without a barcode re-arms the callback; a frame with one goes to the
 * ResultHandler on the main thread, and the screen re-arms the camera when it is done with it.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    // Public because the screen re-arms the one-shot callback on it and clears it when paused.
    public Camera globalCamera;
    // SystemClock.uptimeMillis() of the last preview frame; the screen restarts a silent camera.
    public long lastCameraPreviewScan;

    private final SurfaceView previewSurface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<BarcodeFormat> formats = new ArrayList<>();
    private ResultHandler resultHandler;
    private CameraPreview.OnPreviewWindowChangedCallback previewWindowChangedCallback;
    private boolean autoFocus = true;
    private boolean flash = false;
    private boolean shouldScaleToFill = true;

    public ZXingScannerView(Context context) {
        super(context);
        previewSurface = new SurfaceView(context);
        addView(previewSurface);
        setFormats(formats);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setOnPreviewWindowChangedCallback(CameraPreview.OnPreviewWindowChangedCallback callback) {
        this.previewWindowChangedCallback = callback;
    }

    /**
     * An empty list decodes every format zxing knows.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (!this.formats.isEmpty())
            hints.put(DecodeHintType.POSSIBLE_FORMATS, this.formats);
        reader.setHints(hints);
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        applyCameraParameters();
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
        applyCameraParameters();
    }

    /**
     * False keeps the preview's aspect ratio inside the view; true stretches it over the view.
     */
    public void setShouldScaleToFill(boolean shouldScaleToFill) {
        this.shouldScaleToFill = shouldScaleToFill;
        reportPreviewWindow();
    }

    /**
     * -1 opens the default camera, like Camera.open(). A camera that can't be opened leaves
     * globalCamera null, so no frames arrive.
     */
    public void startCamera(int cameraId) {
        stopCamera();
        try {
            globalCamera = cameraId == -1 ? Camera.open() : Camera.open(cameraId);
            globalCamera.setPreviewDisplay(previewSurface.getHolder());
        } catch (Exception e) {
            Log.e("ZXingScannerView", "camera " + cameraId + " could not be opened", e);
            globalCamera = null;
            return;
        }
        applyCameraParameters();
        globalCamera.startPreview();
        globalCamera.setOneShotPreviewCallback(this);
        reportPreviewWindow();
    }

    public void stopCamera() {
        if (globalCamera == null)
            return;
        globalCamera.setOneShotPreviewCallback(null);
        globalCamera.stopPreview();
        globalCamera.release();
        globalCamera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lastCameraPreviewScan = SystemClock.uptimeMillis();
        if (data == null || camera == null)
            return;

        Camera.Size size = camera.getParameters().getPreviewSize();
        final Result result = decode(data, size.width, size.height);
        if (result == null) {
            // Nothing readable in this frame: ask for the next one.
            camera.setOneShotPreviewCallback(this);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultHandler != null)
                    resultHandler.handleResult(result);
            }
        });
    }

    /**
     * The frame's first width * height bytes (NV21's Y plane) are the luminance zxing reads.
     */
    private Result decode(byte[] data, int width, int height) {
        if (data.length < width * height)
            return null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void applyCameraParameters() {
        if (globalCamera == null)
            return;
        Camera.Parameters parameters = globalCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED;
        if (focusModes != null && focusModes.contains(focusMode))
            parameters.setFocusMode(focusMode);
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(flashMode))
            parameters.setFlashMode(flashMode);
        globalCamera.setParameters(parameters);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reportPreviewWindow();
    }

    /**
     * The preview window is the preview size fitted into this view (the preview size itself until
     * the view is laid out).
     */
    private void reportPreviewWindow() {
        if (globalCamera == null || previewWindowChangedCallback == null)
            return;
        Camera.Size size = globalCamera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        if (getWidth() > 0 && getHeight() > 0) {
            if (shouldScaleToFill) {
                width = getWidth();
                height = getHeight();
            } else {
                float scale = Math.min(getWidth() / (float) size.width, getHeight() / (float) size.height);
                width = Math.round(size.width * scale);
                height = Math.round(size.height * scale);
            }
        }
        previewWindowChangedCallback.onChanged(width, height);
    }
}
