/*
 * Sends one text message to a Discord webhook as a JSON body with a single content field, waits
 * for the answer, and logs any non-2xx status or exception instead of throwing it.
 */
package dev.pritaria.hooks;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Posts a plain message to a Discord webhook. Failures are logged, never thrown, so a broken webhook
 * cannot break the caller.
 */
public final class DiscordWebhook {

    /**
     * The same ten seconds bounds both the TCP connect and the request itself.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String url;
    private final Logger logger;

    public DiscordWebhook(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    /** Blocks until Discord answers, so it must run off the main thread. */
    public void sendBlocking(String content) {
        // Gson escapes the text, so quotes or newlines in the message cannot break the JSON body.
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        try {
            // URI.create throws on a malformed URL; the generic catch below logs it.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps the hundreds digit, so any 2xx such as 204 counts as success,
            // while 404 gives 4 and is logged with the body.
            if (response.statusCode() / 100 != 2) {
                logger.warning("Discord webhook answered HTTP " + response.statusCode() + ": " + response.body());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag the blocking send cleared, so the calling thread can
            // still see it.
            Thread.currentThread().interrupt();
            logger.warning("Discord webhook post was interrupted.");
        } catch (Exception e) {
            logger.warning("Failed to post to the Discord webhook: " + e.getMessage());
        }
    }
}
