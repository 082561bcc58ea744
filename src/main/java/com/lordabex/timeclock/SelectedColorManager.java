package com.lordabex.timeclock;

/**
 * The three colours of the stored colour theme (colorTheme), as colour resource ids. The scan
 * screen and the forms each have their own set (res/values/theme_colors.xml says where each
 * colour goes): the scan screen's clock bar is light enough for black text on theme 0, the
 * forms' colours are darker, under white text. An unknown theme gets the default, 3.
 */
public class SelectedColorManager {
    private static final int DEFAULT_THEME = 3;

    // Per theme: color1, color2, color3.
    private static final int[][] SCAN_COLORS = {
            {R.color.theme0_scan_color1, R.color.theme0_scan_color2, R.color.theme0_scan_color3},
            {R.color.theme1_scan_color1, R.color.theme1_scan_color2, R.color.theme1_scan_color3},
            {R.color.theme2_scan_color1, R.color.theme2_scan_color2, R.color.theme2_scan_color3},
            {R.color.theme3_scan_color1, R.color.theme3_scan_color2, R.color.theme3_scan_color3},
    };

    private static final int[][] FORM_COLORS = {
            {R.color.theme0_form_color1, R.color.theme0_form_color2, R.color.theme0_form_color3},
            {R.color.theme1_form_color1, R.color.theme1_form_color2, R.color.theme1_form_color3},
            {R.color.theme2_form_color1, R.color.theme2_form_color2, R.color.theme2_form_color3},
            {R.color.theme3_form_color1, R.color.theme3_form_color2, R.color.theme3_form_color3},
    };

    private final int[] colors;

    public SelectedColorManager(int colorTheme, boolean onScanScreen) {
        int[][] table = onScanScreen ? SCAN_COLORS : FORM_COLORS;
        if (colorTheme < 0 || colorTheme >= table.length) {
            colorTheme = DEFAULT_THEME;
        }
        colors = table[colorTheme];
    }

    public int getColor1() {
        return colors[0];
    }

    public int getColor2() {
        return colors[1];
    }

    public int getColor3() {
        return colors[2];
    }
}
