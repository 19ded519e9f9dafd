/*
 * Detects the operating system once, at class load, from the lower-cased os.name; when it is
 * unset, both flags are false.
 */
package com.quabelix.ui;

public final class UIUtils {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");
    public static final boolean IS_MAC_OS = OS_NAME.startsWith("mac");

    private UIUtils() {
    }
}
