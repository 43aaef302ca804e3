/*
 * Queries the project's version list over HTTP off the server thread. It takes the first
 * version_number found in the response and compares it with the plugin's own version. The outcome
 * is logged and kept in volatile fields, so other threads, such as join handlers, can read it
 * later.
 */
package nl.solnoria.internal.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.solnoria.Boardy;

public class UpdateChecker {
    private final Boardy plugin;
    /**
     * Stays "Unknown" until a check succeeds and finds a version.
     */
    private volatile String latestVersion = "Unknown";
    /**
     * Volatile, so the worker thread's write becomes visible to the server thread.
     */
    private volatile boolean updateAvailable = false;
    
    public UpdateChecker(Boardy plugin) {
        this.plugin = plugin;
    }
    
    public void checkForUpdates() {
        // runAsync uses the common pool, so the blocking request does not stall the server.
        CompletableFuture.runAsync(() -> {
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://api.modrinth.com/v2/project/boardy/version"))
                    .header("User-Agent", "Boardy-Plugin/1.0 (plugin-author)")
                    .build();
                
                HttpResponse<String> response = client.send(request, 
                    HttpResponse.BodyHandlers.ofString());
                
                // Any other status leaves both fields unchanged, with no log line.
                if (response.statusCode() == 200) {
                    String body = response.body();
                    // The pattern requires no whitespace around the colon, and only its first
                    // match is used.
                    Pattern pattern = Pattern.compile("\"version_number\":\"([^\"]+)\"");
                    Matcher matcher = pattern.matcher(body);
                    
                    if (matcher.find()) {
                        latestVersion = matcher.group(1);
                        String currentVersion = plugin.getDescription().getVersion();
                        // Any case-insensitive difference counts as an update; versions are not
                        // ordered. For example, "1.2" against "1.3" gives true, and "1.2" against
                        // "1.2" gives false.
                        updateAvailable = !currentVersion.equalsIgnoreCase(latestVersion);
                        
                        if (updateAvailable) {
                            plugin.getLogger().warning("A new update is available for Boardy: " + 
                                latestVersion + " (Current version: " + currentVersion + ")");
                            plugin.getLogger().warning("Download it at: https://modrinth.com/plugin/boardy");
                        } else {
                            plugin.getLogger().info("Boardy is up to date! (Version: " + currentVersion + ")");
                        }
                    }
                }
            } catch (Exception e) {
                // Network and parse failures land here, and the previous field values stay in
                // place.
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }
    
    public String getLatestVersion() {
        return latestVersion;
    }
    
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }
}
