/*
 * Keeps settings in an insertion-ordered map and reads and writes them as UTF-8 key=value lines.
 * load adds to what is already there: a key set earlier keeps its place and takes the file's
 * value.
 */
package com.quabelix.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings kept as key=value lines, in the order they were set.
 *
 */
public class VectorProperties {
    private final Map<String, String> params = new LinkedHashMap<>();

    public final void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int separator = line.indexOf('=');
            // A line needs a non-empty key before its first '=' and must not start with '#'. For
            // example, "a = b=c" gives key "a" and value "b=c".
            if (separator > 0 && !line.startsWith("#")) {
                params.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
    }

    public final void store(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        params.forEach((name, value) -> lines.add(name + "=" + value));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public final String getParam(String name) {
        // Unset names give "" rather than null, and setParam stores null as "", so callers can use
        // string methods on the result.
        return params.getOrDefault(name, "");
    }

    public final void setParam(String name, String value) {
        params.put(name, value == null ? "" : value);
    }
}
