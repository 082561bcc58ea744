package com.lordabex.roundedstatusavatar;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * The paints AvatarBitmapBuilder draws with. Each call returns a new Paint, so callers may change
 * theirs freely.
 */
public class PaintHelper {

    static final int AVATAR_BACKGROUND_COLOR = Color.rgb(0x90, 0xA4, 0xAE);
    static final int BORDER_COLOR = Color.WHITE;
    // 60 % black: what it covers keeps 40 % of its brightness.
    static final int DIMMED_COLOR = Color.argb(0x99, 0, 0, 0);

    public static Paint getAvatarBackgroundPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AVATAR_BACKGROUND_COLOR);
        return paint;
    }

    /**
     * Centred horizontally on the x it is drawn at; the caller centres it vertically.
     */
    public static Paint getInitialTextPaint(float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    /**
     * Paints with the loaded photo from the canvas origin. The photo is expected at the avatar's
     * size (RoundedAvatarView crops and scales it to fill the square first); past its edges the
     * edge pixels repeat.
     */
    public static Paint getLoadedAvatarBitmapPaint(Bitmap loadedAvatar) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(loadedAvatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        return paint;
    }

    public static Paint getBorderPaint(float borderWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(BORDER_COLOR);
        return paint;
    }

    /**
     * Semi-transparent black laid only over what is already drawn (SRC_ATOP), so the corners
     * outside the circle stay transparent.
     */
    public static Paint getDimmedViewPaint() {
        Paint paint = new Paint();
        paint.setColor(DIMMED_COLOR);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        return paint;
    }

    /**
     * Clears what it is drawn over, down to full transparency.
     */
    public static Paint getEraserPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return paint;
    }
}
