// Stand-in for me.dm7.barcodescanner.core.CameraPreview of the scanner library fork the app was
// written against (no registry serves it). Only the callback interface is used: it tells the
// screen how big the camera preview window is.
package me.dm7.barcodescanner.core;

public class CameraPreview {

    public interface OnPreviewWindowChangedCallback {
        void onChanged(int width, int height);
    }
}
