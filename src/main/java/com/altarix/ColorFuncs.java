package com.altarix;

import android.graphics.Color;

public class ColorFuncs {
    public static int ContrastColor(int color) {

        int lightness = 0;

        // Counting the perceptive luminance - human eye favors green color...
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

        if (darkness < 0.5)
            lightness = 0; // bright colors - black font
        else
            lightness = 255; // dark colors - white font

        return Color.rgb(lightness, lightness, lightness);
    }

}
