package com.altarix;

import android.graphics.Color;

public class ColorFuncs {
    public static int ContrastColor(int colorIntensity) {

        int d = 0;

        // Counting the perceptive luminance - human eye favors green color...
        double a = 1 - (0.299 * Color.red(colorIntensity) + 0.587 * Color.green(colorIntensity) + 0.114 * Color.blue(colorIntensity)) / 255;

        if (a < 0.5)
            d = 0; // bright colors - black font
        else
            d = 255; // dark colors - white font

        int lightness = d;
        return Color.rgb(lightness, lightness, lightness);
    }

}
