package dev.pritaria.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Asks the GitHub releases API for a repository's latest release. The API's base address is the
 * system property {@value #API_BASE_PROPERTY}, so a run can point it at this machine.
 */
public final class UpdateChecker {

    public static final String API_BASE_PROPERTY = "pritaria.github-api";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String githubRepo;
    private final String currentVersion;
    private final Logger logger;

    public UpdateChecker(String githubRepo, String currentVersion, Logger logger) {
        this.githubRepo = githubRepo;
        this.currentVersion = currentVersion;
        this.logger = logger;
    }

    /**
     * Returns the latest release's version when it is newer than the running one, otherwise null.
     * A failure is logged and also gives null.
     */
    public String checkForNewerVersionBlocking() {
        String base = System.getProperty(API_BASE_PROPERTY, "https://api.github.com");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/repos/" + githubRepo + "/releases/latest"))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/vnd.github+json")
                    .GET()
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                logger.warning("Update check failed: HTTP " + response.statusCode());
                return null;
            }
            JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonElement tag = release.get("tag_name");
            if (tag == null || tag.isJsonNull()) {
                logger.warning("Update check failed: the release has no tag_name.");
                return null;
            }
            String latest = stripV(tag.getAsString());
            return compare(latest, stripV(currentVersion)) > 0 ? latest : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            logger.warning("Update check failed: " + e);
            return null;
        }
    }

    private static String stripV(String version) {
        return version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compare(String a, String b) {
        String[] left = a.split("[.-]");
        String[] right = b.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            int result = l.matches("\\d+") && r.matches("\\d+")
                    ? Long.compare(Long.parseLong(l), Long.parseLong(r))
                    : l.compareTo(r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
