package com.lordabex.timeclock;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

/**
 * Shows a badge to the scan screen's camera. Usage, with a resumed ScanActivity:
 *   Badges.scan(activity, AESCrypt.encrypt(salt, userId));
 * The text becomes a QR code in one NV21 preview frame, which Robolectric's camera hands to the
 * scanner view's preview callback; the scanner decodes it and posts the result, and the main
 * looper is idled so ScanActivity.handleResult has run on return (its server calls have not
 * answered yet). The camera shadow keeps the one-shot callback set, so a scan while a result is
 * in progress also reaches handleResult, which ignores it.
 */
public class Badges {

    static void scan(ScanActivity activity, String text) {
        Camera camera = activity.mScannerView.globalCamera;
        if (camera == null)
            throw new IllegalStateException("the scan screen's camera is not running");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A white frame with the code in its middle: Y plane black/white, chroma plane neutral. zxing
     * misses about one drawn code in a hundred, so the first size and error-correction level that
     * it reads back is used.
     */
    static byte[] frame(String text, int width, int height) {
        for (ErrorCorrectionLevel level : ErrorCorrectionLevel.values()) {
            for (int part = 4; part <= 8; part++) {
                byte[] nv21 = new byte[width * height * 3 / 2];
                Arrays.fill(nv21, (byte) 255);
                Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
                try {
                    int side = Math.min(width, height) * 3 / part;
                    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                            Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, level));
                    int left = (width - code.getWidth()) / 2;
                    int top = (height - code.getHeight()) / 2;
                    for (int y = 0; y < code.getHeight(); y++)
                        for (int x = 0; x < code.getWidth(); x++)
                            if (code.get(x, y))
                                nv21[(top + y) * width + left + x] = 0;
                    LuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
                    if (text.equals(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()))
                        return nv21;
                } catch (Exception e) {
                    // not read back: try another size or level
                }
            }
        }
        throw new IllegalArgumentException("no readable QR code for " + text);
    }
}
