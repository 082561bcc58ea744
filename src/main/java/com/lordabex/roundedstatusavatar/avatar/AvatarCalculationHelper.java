package com.lordabex.roundedstatusavatar.avatar;

/**
 * Sizes of the avatar's parts as fixed proportions of the square bitmap's side. For example, a
 * 200 px avatar gets 90 px text, a 6 px border and a 24 px hole centred 30 px in from the right
 * and bottom edges, so the hole cuts across the circle's edge.
 */
public class AvatarCalculationHelper {

    static final float TEXT_SIZE_RATIO = 0.45f;
    static final float BORDER_WIDTH_RATIO = 0.03f;
    static final float HOLE_OFFSET_RATIO = 0.15f;
    static final float HOLE_RADIUS_RATIO = 0.12f;

    public static float calculateTextSize(int size) {
        return size * TEXT_SIZE_RATIO;
    }

    // At least one pixel, so small avatars still show a border.
    public static float calculateBorderWidth(int size) {
        return Math.max(1f, size * BORDER_WIDTH_RATIO);
    }

    public static float calculateTransparentCircleOffset(int size) {
        return size * HOLE_OFFSET_RATIO;
    }

    public static float calculateTransparentCircleRadius(int size) {
        return size * HOLE_RADIUS_RATIO;
    }
}
