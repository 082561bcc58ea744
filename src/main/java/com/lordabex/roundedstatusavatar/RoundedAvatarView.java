package com.lordabex.roundedstatusavatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lordabex.roundedstatusavatar.avatar.AvatarBitmapBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a user's round avatar: the name's initial at once, then the photo from its URL when that
 * arrives, with the border and, for a status, the indicator hole (dimmed when out and
 * transparentIfOut).
 */
public class RoundedAvatarView extends AppCompatImageView {

    // Used until the view has been laid out.
    static final int FALLBACK_SIZE = 256;

    // One fetch at a time, off the main thread: Glide's get() blocks.
    private static final ExecutorService photoLoader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "avatar-photo");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean transparentIfOut = false;
    // Counts setData calls, so a photo that arrives after a newer call is dropped.
    private int dataVersion = 0;

    public RoundedAvatarView(Context context) {
        super(context);
    }

    public RoundedAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTransparentIfOut(boolean transparentIfOut) {
        this.transparentIfOut = transparentIfOut;
    }

    /**
     * Call on the main thread. A null name or status counts as empty; a null imageUrl keeps the
     * initial.
     */
    public void setData(String name, String status, String imageUrl, Context context) {
        final String safeName = name == null ? "" : name;
        final String safeStatus = status == null ? "" : status;
        final int size = getAvatarSize();
        final boolean dimIfOut = transparentIfOut;
        final int version = ++dataVersion;

        setImageBitmap(new AvatarBitmapBuilder(size, dimIfOut).build(null, safeName, safeStatus));

        if (imageUrl == null)
            return;

        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        photoLoader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap photo = AvatarBitmapBuilder.getAvatarBitmapFromURL(appContext, imageUrl, size, size);
                if (photo == null)
                    return;
                final Bitmap squarePhoto = fitToSquare(photo, size);
                final Bitmap avatar = new AvatarBitmapBuilder(size, dimIfOut).build(squarePhoto, safeName, safeStatus);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (version == dataVersion)
                            setImageBitmap(avatar);
                    }
                });
            }
        });
    }

    /**
     * The smaller side of the laid-out view, else its layout size, else FALLBACK_SIZE.
     */
    int getAvatarSize() {
        int size = Math.min(getWidth(), getHeight());
        if (size > 0)
            return size;
        if (getLayoutParams() != null) {
            size = Math.min(getLayoutParams().width, getLayoutParams().height);
            if (size > 0)
                return size;
        }
        return FALLBACK_SIZE;
    }

    /**
     * Crops the photo's centre to a square and scales it to size, so it fills the circle. A
     * hardware bitmap is copied first: the avatar is drawn on a software canvas.
     */
    private static Bitmap fitToSquare(Bitmap photo, int size) {
        if (photo.getConfig() == Bitmap.Config.HARDWARE)
            photo = photo.copy(Bitmap.Config.ARGB_8888, false);
        return ThumbnailUtils.extractThumbnail(photo, size, size);
    }
}
