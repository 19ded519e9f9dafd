/*
 * Posts one form-encoded usage report to the license server, and only when the SendAnonymousData
 * setting is true. The report holds the program name and version, system facts and the agreement
 * answer. The server address is read from a system property on every call, so changing the
 * property redirects later reports.
 */
package com.quabelix.io;

import com.quabelix.model.Model;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Connections to the license server.
 *
 */
public final class ConnectionManager {
    private final Model model;

    public ConnectionManager(Model model) {
        this.model = model;
    }

    /**
     * @return the license server address, set with the system property license.server
     */
    static String getServerAddress() {
        return System.getProperty("license.server", "https://www.license-server.example");
    }

    /**
     * Send anonymous usage data when the user agreed to it.
     * @param accepted - whether the license agreement was accepted
     */
    public final void sendAnonymousData(boolean accepted) {
        if (!model.getBoolParam("SendAnonymousData")) {
            return;
        }
        // TreeMap sorts the keys, so the body always follows alphabetical order and starts
        // "accepted=...&app=...".
        Map<String, String> data = new TreeMap<>();
        data.put("app", model.getName());
        data.put("version", model.getRscString("Application.Version"));
        data.put("os", System.getProperty("os.name"));
        data.put("java", System.getProperty("java.version"));
        data.put("locale", Locale.getDefault().toString());
        data.put("accepted", String.valueOf(accepted));
        // Only the values are URL-encoded; the keys are fixed plain words, and a space in a value
        // becomes '+'.
        String body = data.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            HttpRequest request = HttpRequest.newBuilder().uri(new URI(getServerAddress() + "/stats.php"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).version(HttpClient.Version.HTTP_1_1).build();
            // The call blocks until the reply arrives, and the reply's body and status are
            // ignored. Any failure, such as an unreachable server, is only logged and never
            // reaches the caller.
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            LogManager.logError(e);
        }
    }
}
