/*
 * Looks up class-path resources and reads a URL's whole content as UTF-8 text, closing the stream
 * afterwards.
 */
package com.quabelix.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class URLUtils {

    private URLUtils() {
    }

    /**
     * A path without a leading slash resolves against cls's package, and a missing resource gives
     * null.
     */
    public static URL getURLResource(String path, Class<?> cls) {
        return cls.getResource(path);
    }

    public static String readUrl(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
