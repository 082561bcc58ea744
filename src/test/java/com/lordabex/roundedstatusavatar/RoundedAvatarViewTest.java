/*
 * Renders RoundedAvatarView off-screen with native graphics and checks single pixels of the bitmap
 * it shows. Each view is laid out at 100x100. The points read are (50,10), inside the circle near
 * its top; (50,1) on the border; (2,2), outside the circle; and (80,80), where a status cuts its
 * hole. The photo test serves a PNG from a local HttpServer and runs the main looper until the
 * fetched image is drawn.
 */
package com.lordabex.roundedstatusavatar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

// The avatar as ScanActivity shows it (setData with the status answer's user).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedAvatarViewTest {
    /**
     * Width and height of every avatar; the pixel points above assume this size.
     */
    static final int SIZE = 100;
    Context context = RuntimeEnvironment.getApplication();

    RoundedAvatarView avatar(boolean transparentIfOut) {
        // layout runs before setData, so the bitmap is built at SIZE, as the width assertion
        // checks.
        RoundedAvatarView view = new RoundedAvatarView(context);
        view.layout(0, 0, SIZE, SIZE);
        view.setTransparentIfOut(transparentIfOut);
        return view;
    }

    static Bitmap shown(RoundedAvatarView view) {
        // Fails with a ClassCastException if the view shows anything other than a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void initialOnlyWithoutStatus() {
        RoundedAvatarView view = avatar(false);
        // An empty status draws no status hole.
        view.setData("ada", "", null, context);
        Bitmap b = shown(view);
        assertEquals(SIZE, b.getWidth());
        assertEquals(PaintHelper.AVATAR_BACKGROUND_COLOR, b.getPixel(SIZE / 2, 10));
        // The OR sets alpha to opaque, so only the colour is compared; edge pixels of the border
        // may be partly transparent.
        assertEquals(Color.WHITE, b.getPixel(SIZE / 2, 1) | 0xFF000000); // border
        assertEquals(0, Color.alpha(b.getPixel(2, 2))); // outside the circle
        // Counts pure-white pixels in the central 40x40 square (1600 pixels); more than 50 means a
        // glyph was drawn over the fill.
        int white = 0;
        for (int x = 30; x < 70; x++)
            for (int y = 30; y < 70; y++)
                if (b.getPixel(x, y) == Color.WHITE) white++;
        assertTrue("the initial is drawn", white > 50);
        assertEquals("no hole without a status", PaintHelper.AVATAR_BACKGROUND_COLOR, b.getPixel(80, 80));
    }

    @Test
    public void statusCutsTheHoleAndOutIsDimmedOnlyWhenAsked() {
        RoundedAvatarView view = avatar(true);
        view.setData("Ada", "in", null, context);
        int inPixel = shown(view).getPixel(SIZE / 2, 10);
        assertEquals(0, Color.alpha(shown(view).getPixel(80, 80)));

        // "OUT" in capitals still counts as out, and with transparentIfOut the fill is darker in
        // both red and blue.
        view.setData("Ada", "OUT", null, context);
        int outPixel = shown(view).getPixel(SIZE / 2, 10);
        assertTrue(Color.red(outPixel) < Color.red(inPixel) && Color.blue(outPixel) < Color.blue(inPixel));
        assertEquals(0, Color.alpha(shown(view).getPixel(80, 80)));
        assertEquals(0, Color.alpha(shown(view).getPixel(2, 2)));

        // Without transparentIfOut, an out status looks the same as in at the sample point.
        RoundedAvatarView scanScreen = avatar(false);
        scanScreen.setData("Ada", "out", null, context);
        assertEquals(inPixel, shown(scanScreen).getPixel(SIZE / 2, 10));
    }

    @Test
    public void photoFromUrlReplacesTheInitial() throws Exception {
        // A 40x60 photo, not square, still covers both the centre and the top sample point once
        // drawn.
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) { out.write(png.toByteArray()); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ada.png";
            RoundedAvatarView view = avatar(false);
            view.setData("Ada", "in", url, context);
            // Right after setData the plain fill is shown, because the photo is still being
            // fetched.
            assertEquals(PaintHelper.AVATAR_BACKGROUND_COLOR, shown(view).getPixel(SIZE / 2, 10));
            // Polls for up to ten seconds; each round idles the main looper so a posted result can
            // be applied.
            long end = System.currentTimeMillis() + 10000;
            while (shown(view).getPixel(SIZE / 2, 10) != Color.RED && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Bitmap b = shown(view);
            assertEquals(Color.RED, b.getPixel(SIZE / 2, SIZE / 2));
            assertEquals(Color.RED, b.getPixel(SIZE / 2, 10));
            // The status hole is cut over the photo too.
            assertEquals(0, Color.alpha(b.getPixel(80, 80)));

            // a newer setData wins over a fetch still on its way
            view.setData("Bo", "in", url, context);
            view.setData("Cy", "in", null, context);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PaintHelper.AVATAR_BACKGROUND_COLOR, shown(view).getPixel(SIZE / 2, 10));
        } finally {
            server.stop(0);
        }
    }
}
