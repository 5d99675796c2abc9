package dev.galvotra.staff.discord;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends messages to the staff Discord channel through a webhook URL.
 *
 * <p>Notifications are posted on the executor it is given, so a slow or unreachable Discord never
 * holds up the server thread that raised them, and a failure is only logged.
 */
public final class DiscordWebhook {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Matches "id", a colon and a quoted value, starting at the opening quote. The value stops at
     * a quote or a backslash.
     */
    private static final Pattern ID_VALUE = Pattern.compile("\"id\"\\s*:\\s*\"([^\"\\\\]+)\"");

    private final Logger logger;
    private final ExecutorService executor;
    /**
     * TIMEOUT bounds both connecting and, per request, the whole exchange.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /** Written by reload on the main thread, read by whichever thread sends. */
    private volatile String url = "";
    private volatile boolean enabled;

    public DiscordWebhook(Logger logger, ExecutorService executor) {
        this.logger = logger;
        this.executor = executor;
    }

    /** Applies the settings; without a URL there is nowhere to send, so the webhook stays off. */
    public void configure(String url, boolean enabled) {
        this.url = url == null ? "" : url.trim();
        // A URL of only spaces trims to empty and keeps the webhook off.
        this.enabled = enabled && !this.url.isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Posts the message in the background; does nothing while the webhook is off. */
    public void send(WebhookMessage message) {
        if (!enabled) {
            return;
        }
        // URL and body are fixed now, so a reload before the request runs cannot mix settings.
        String target = url;
        String json = message.toJson();
        try {
            // The response is ignored here; request has already logged any failure.
            executor.execute(() -> request("POST", target, json));
        } catch (RejectedExecutionException ex) {
            // The executor is shut down at disable; a notification raised after that is dropped.
            logger.fine("Dropped a Discord notification raised during shutdown");
        }
    }

    /**
     * Posts the message and waits for Discord to store it, on the calling thread. Returns the new
     * message's id, or null when the post failed.
     */
    String postForId(String target, WebhookMessage message) {
        // Without wait=true Discord answers with no body, so there would be no id to read.
        HttpResponse<String> response = request("POST", target + "?wait=true", message.toJson());
        // Any 2xx status counts, e.g. 200.
        return response != null && response.statusCode() / 100 == 2 ? topLevelId(response.body()) : null;
    }

    /**
     * Replaces a message posted earlier, on the calling thread. Returns false only when Discord
     * answers 404, meaning the message is gone; any other failure counts as edited, so an outage
     * does not lead to a second message.
     */
    boolean edit(String target, String messageId, WebhookMessage message) {
        HttpResponse<String> response = request("PATCH", target + "/messages/" + messageId, message.toJson());
        // Null means no answer came at all, which also counts as edited.
        return response == null || response.statusCode() != 404;
    }

    /** Discord's answer, or null when none came; a failure or a non-2xx answer is logged. */
    private HttpResponse<String> request(String method, String target, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(target))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    // Discord asks every client of its API to name itself here.
                    .header("User-Agent", "SxStaff")
                    .method(method, HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-2xx answer is still returned, so callers can read its code, as edit does for
            // 404.
            if (response.statusCode() / 100 != 2) {
                logger.warning("Discord answered " + response.statusCode() + " to a webhook " + method
                        + ": " + response.body());
            }
            return response;
        } catch (IOException | RuntimeException ex) {
            // RuntimeException covers a malformed URL in config.yml. Only the message is logged,
            // since an unreachable Discord would otherwise print a stack trace per notification.
            logger.warning("Could not reach the Discord webhook: " + ex);
            return null;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the executor or caller still sees it.
            Thread.currentThread().interrupt();
            logger.log(Level.FINE, "Interrupted while talking to Discord", ex);
            return null;
        }
    }

    /**
     * The "id" of the outermost JSON object, or null. Discord's message also holds nested objects
     * with ids of their own (the author), and the order of keys is not promised.
     */
    private static String topLevelId(String json) {
        // Brackets inside strings are skipped, so only real nesting changes the depth.
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // Skips the escaped character, so \" does not end the string.
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == '"') {
                // At depth 1 a string outside another string opens a key or value of the outermost
                // object. A value "id" fails the match, since a comma or brace follows it rather
                // than a colon.
                if (depth == 1) {
                    Matcher match = ID_VALUE.matcher(json).region(i, json.length());
                    if (match.lookingAt()) {
                        return match.group(1);
                    }
                }
                // Matched or not, the quote opens a string whose contents must be skipped.
                inString = true;
            }
        }
        // Reached when the outermost object has no id, or the text is not an object.
        return null;
    }
}
