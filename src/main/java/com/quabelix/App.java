/*
 * Starts the desktop program. main turns a "--pro" argument into the App's edition, builds the
 * Model on that App and asks the license manager to show its agreement. Only when that call
 * returns true is the main window built, on the Swing event thread. App also holds fixed facts
 * such as the name and start time, and a root pane that other code uses to hold client properties.
 */
package com.quabelix;

import com.quabelix.io.LicenseManager;
import com.quabelix.model.Model;
import com.quabelix.ui.MainFrame;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The desktop program: shows the license agreement, then the main window.
 *
 */
public final class App {
    private final long startUpTime = System.currentTimeMillis();
    private final boolean pro;
    private final JRootPane rootPane = new JRootPane();
    private JFrame mainFrame;

    public App(boolean pro) {
        this.pro = pro;
    }

    public static void main(String[] args) throws Exception {
        // Only an argument exactly equal to "--pro" selects the pro edition; its position does not
        // matter.
        App app = new App(Arrays.asList(args).contains("--pro"));
        Model model = new Model(app);
        if (LicenseManager.getLicenseManager(model).showLicense(app.isPro())) {
            // invokeAndWait makes main return only once the window exists, and getMainFrame stays
            // null when the agreement is not accepted.
            SwingUtilities.invokeAndWait(() -> app.mainFrame = new MainFrame(model));
        }
    }

    public final String getName() {
        return "Quabelix";
    }

    public final long getStartUpTime() {
        return startUpTime;
    }

    public final boolean isPro() {
        return pro;
    }

    public final JRootPane getRootPane() {
        return rootPane;
    }

    public final JFrame getMainFrame() {
        return mainFrame;
    }

    public final boolean isApplet() {
        return false;
    }

    public final boolean isFromStore() {
        return false;
    }
}
