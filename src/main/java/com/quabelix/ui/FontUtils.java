/*
 * deriveFont with a float sets the size and with an int sets the style, so makeBold replaces any
 * italic with plain bold.
 */
package com.quabelix.ui;

import java.awt.Font;

import javax.swing.JComponent;

public final class FontUtils {

    private FontUtils() {
    }

    public static void makeSize(JComponent component, float size) {
        component.setFont(component.getFont().deriveFont(size));
    }

    public static void makeBold(JComponent component) {
        component.setFont(component.getFont().deriveFont(Font.BOLD));
    }
}
