/*
 * Returns a new colour with the same red, green and blue and the given alpha, which must lie from
 * 0 to 255.
 */
package com.quabelix.ui;

import java.awt.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    public static Color withTransparency(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
