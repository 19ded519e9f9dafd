package com.quabelix.ui.components;

import com.quabelix.io.LogManager;

import java.awt.Desktop;
import java.net.URI;

public final class DesktopUtils {

    private DesktopUtils() {
    }

    /**
     * Open the address in the browser, or log it where no browser can be opened.
     */
    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            LogManager.logError(e);
        }
        LogManager.logInfo("Open " + url + " in a browser");
    }
}
