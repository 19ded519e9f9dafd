/*
 * Holds the program's settings and its resource texts. The constructor first loads the texts from
 * a properties file named after the program, then the settings from a .ini file in the user data
 * folder. A failure in either load is logged and leaves that store empty. Settings change in
 * memory only, until saveSettings writes them back to the same file.
 */
package com.quabelix.model;

import com.quabelix.App;
import com.quabelix.io.IOUtils;
import com.quabelix.io.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program's settings, saved in the data directory, and its texts.
 *
 */
public final class Model {
    private final App app;
    private final VectorProperties settings = new VectorProperties();
    private final Properties resources = new Properties();

    public Model(App app) {
        this.app = app;
        String resourceFile = "/com/quabelix/resources/" + app.getName() + ".properties";
        try (InputStream in = App.class.getResourceAsStream(resourceFile)) {
            // A missing resource makes the stream null and the reader constructor throws. The
            // catch then leaves resources empty, so getRscString returns each key as its own text.
            resources.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogManager.logError(e);
        }
        File settingFile = getDefaultSettingFile();
        if (settingFile.exists()) {
            try {
                settings.load(settingFile);
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
    }

    public final App getApp() {
        return app;
    }

    public final String getName() {
        return app.getName();
    }

    public final File getDefaultSettingFile() {
        // Each call goes through getDataDirectory, which creates the folder if needed, so saving
        // works even before the folder exists.
        return new File(IOUtils.getDataDirectory(this), getName() + ".ini");
    }

    public final void saveSettings() {
        try {
            settings.store(getDefaultSettingFile());
        } catch (IOException e) {
            LogManager.logError(e);
        }
    }

    public final String getParam(String name) {
        return settings.getParam(name);
    }

    public final void setParam(String name, String value) {
        settings.setParam(name, value);
    }

    public final boolean getBoolParam(String name) {
        return Boolean.parseBoolean(getParam(name));
    }

    public final int getIntParam(String name, int defaultValue) {
        try {
            // getParam gives "" for unset names, so an unset or non-numeric value such as "" or
            // "abc" returns defaultValue, while " 7 " gives 7.
            return Integer.parseInt(getParam(name).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public final String getRscString(String key) {
        return resources.getProperty(key, key);
    }

    public final boolean getRscBoolean(String key, boolean defaultValue) {
        String value = resources.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
