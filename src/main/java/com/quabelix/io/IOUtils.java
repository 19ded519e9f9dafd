/*
 * Finds two folders: the one containing the running code, and a per-user data folder that is
 * created when first asked for.
 */
package com.quabelix.io;

import com.quabelix.App;
import com.quabelix.model.Model;

import java.io.File;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * @return the folder holding the running jar, or the classes folder
     */
    public static File getAppDirectory() {
        try {
            // Takes the parent of the code source location; any failure falls back to the working
            // directory.
            return new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            LogManager.logError(e);
            return new File(System.getProperty("user.dir"));
        }
    }

    public static File getDataDirectory(Model model) {
        // A program named "Abc" gets the folder ".abc" under user.home. A failed mkdirs is only
        // logged, and the path is still returned.
        File directory = new File(System.getProperty("user.home"), "." + model.getName().toLowerCase());
        if (!directory.exists() && !directory.mkdirs()) {
            LogManager.logInfo(directory + " could not be created");
        }
        return directory;
    }
}
