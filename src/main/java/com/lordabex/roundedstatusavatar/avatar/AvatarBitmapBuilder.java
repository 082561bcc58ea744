/*
 * Draws a circular avatar onto one square ARGB bitmap that each builder owns, painting layers in a
 * fixed order on the same canvas. The layers are the background circle, the uppercased first
 * letter of the name, the loaded image over it, a ring border, and, when a status is given, an
 * optional dim layer plus a cleared circle near the lower-right corner. Calling build again paints
 * over what is already there and returns the same bitmap. The static fetch helper loads an image
 * through Glide's submit().get(), which blocks the calling thread, and turns a null URL or any
 * exception into null.
 */
package com.lordabex.roundedstatusavatar.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.lordabex.roundedstatusavatar.PaintHelper;

/**
 * Builds a square, circular avatar bitmap from its different components.
 */
public class AvatarBitmapBuilder {

    /**
     * size is both width and height; centerPoint is size / 2 in integer division, so size 101
     * gives a center and radius of 50.
     */
    int size;
    int centerPoint;

    /**
     * When true, a status of "out" dims the whole bitmap before the status cut-out is made.
     */
    boolean isTransparentIfOut;

    Bitmap mainBitmap;
    Canvas bitmapCanvas;

    public AvatarBitmapBuilder(int size, boolean isTransparentIfOut) {
        this.size = size;
        this.centerPoint = size / 2;

        // ARGB_8888 keeps an alpha channel, so pixels outside the drawn circle stay transparent.
        this.mainBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        this.bitmapCanvas = new Canvas(mainBitmap);

        this.isTransparentIfOut = isTransparentIfOut;
    }

    /**
     * The result may be null, which build treats as no image and leaves the initial visible.
     */
    public static Bitmap getAvatarBitmapFromURL(Context context, String avatarURL, int width, int height) {
        if (avatarURL == null) {
            return null;
        }

        try {
            //Fetch bitmap from server
            return Glide.with(context)
                    .asBitmap()
                    .load(avatarURL)
                    .submit(width, height)
                    .get();
        } catch (Exception e) {
            return null;
        }
    }

    private void drawCanvasCircle() {
        bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getAvatarBackgroundPaint());
    }

    private void drawCanvasNameInitial(String name) {
        // An empty name draws no initial, leaving the plain background circle.
        if (name.isEmpty()) {
            return;
        }

        Paint textPaint = PaintHelper.getInitialTextPaint(AvatarCalculationHelper.calculateTextSize(size));

        //Center the text vertically using the font's ascent and descent
        float draw_y = centerPoint - (textPaint.descent() + textPaint.ascent()) / 2;

        // Only one character is drawn, centered horizontally around centerPoint; for example, with
        // center 50, ascent -30 and descent 8, the baseline is 50 - (-22) / 2 = 61.
        bitmapCanvas.drawText(name.toUpperCase().charAt(0) + "", centerPoint, draw_y, textPaint);
    }

    private void drawCanvasAvatarBitmap(Bitmap loadedAvatar) {
        if (loadedAvatar == null) {
            return;
        }

        // Fills the same full circle as the background, so an image covers the initial drawn
        // before it.
        bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getLoadedAvatarBitmapPaint(loadedAvatar));
    }

    private void drawCanvasBorder() {
        float borderWidth = AvatarCalculationHelper.calculateBorderWidth(size);

        //Inset by half the stroke width so the border stays inside the bitmap
        float coordinateOffset = borderWidth / 2;

        // With size 100 and a border width of 4, the radius is 48, so the stroke spans radii 46 to
        // 50.
        bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint - coordinateOffset, PaintHelper.getBorderPaint(borderWidth));
    }

    private void drawCanvasTransparency() {
        bitmapCanvas.drawPaint(PaintHelper.getDimmedViewPaint());
    }

    private void eraseCanvasCircleForStatusIndicator() {
        float dist = AvatarCalculationHelper.calculateTransparentCircleOffset(size);
        float radius = AvatarCalculationHelper.calculateTransparentCircleRadius(size);

        // The circle is centered dist pixels in from the bottom-right corner, cleared so an
        // indicator drawn elsewhere can show through.
        bitmapCanvas.drawCircle(size - dist, size - dist, radius, PaintHelper.getEraserPaint());
    }


    /**
     * The order matters because later layers cover earlier ones. status must not be null; an empty
     * status skips both dimming and the cut-out, and "out" matches case-insensitively.
     */
    public Bitmap build(Bitmap avatarBitmap, String name, String status) {
        drawCanvasCircle();

        drawCanvasNameInitial(name);
        drawCanvasAvatarBitmap(avatarBitmap);

        drawCanvasBorder();

        if (!status.isEmpty()) {
            if (isTransparentIfOut && status.equalsIgnoreCase("out")) {
                drawCanvasTransparency();
            }

            eraseCanvasCircleForStatusIndicator();
        }

        return mainBitmap;
    }
}
