package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for Discord's webhook endpoint, since Discord cannot be reached here. It is not
 * Discord: it only answers the two calls SxStaff makes, on 127.0.0.1.
 *
 * <ul>
 *   <li>{@code POST /api/webhooks/<id>/<token>}: 204, or 200 with {@code {"id":"<new id>",...}}
 *       under {@code ?wait=true};</li>
 *   <li>{@code PATCH /api/webhooks/<id>/<token>/messages/<message id>}: 200, or 404 for an id it
 *       does not have.</li>
 * </ul>
 *
 * <p>It keeps each message's latest body and prints every body it receives. Run it with
 * {@code java -cp stubs/target/stand-in-server.jar standin.DiscordStandIn 8089} and point the
 * webhook at {@code http://127.0.0.1:8089/api/webhooks/1/token}; tests start it in-process.
 */
public final class DiscordStandIn {

    /**
     * Any webhook id and token are accepted here; Discord rejects ones it does not know.
     */
    private static final Pattern POST = Pattern.compile("/api/webhooks/([^/]+)/[^/]+/?");
    private static final Pattern PATCH = Pattern.compile("/api/webhooks/([^/]+)/[^/]+/messages/([^/]+)");

    /** One call received: the message id it created or named (null if the path matched nothing). */
    public record Request(String method, String messageId, int status, String body) {}

    private final HttpServer server;
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    private DiscordStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    public static DiscordStandIn start(int port) throws IOException {
        DiscordStandIn standIn = new DiscordStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Discord stand-in: " + standIn.webhookUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A webhook URL on this stand-in, for the webhook setting in config.yml. */
    public String webhookUrl() {
        return "http://127.0.0.1:" + port() + "/api/webhooks/1/token";
    }

    /** Every call so far, in order of arrival. */
    public List<Request> received() {
        return List.copyOf(received);
    }

    /** Message id to latest body; live, so a test can remove one to play a message deleted in Discord. */
    public Map<String, String> messages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher post = POST.matcher(path);
        Matcher patch = PATCH.matcher(path);

        String messageId = null;
        int status = 404;
        String answer = null;
        if (method.equals("POST") && post.matches()) {
            messageId = String.valueOf(nextId.getAndIncrement());
            messages.put(messageId, body);
            // Only a query of exactly wait=true counts; with any other parameter added this
            // answers 204, unlike Discord.
            if ("wait=true".equals(query)) {
                status = 200;
                answer = message(messageId, post.group(1));
            } else {
                status = 204;
            }
        } else if (method.equals("PATCH") && patch.matches()) {
            messageId = patch.group(2);
            // replace only touches an id it already has, so an unknown id stays unknown.
            if (messages.replace(messageId, body) != null) {
                status = 200;
                answer = message(messageId, patch.group(1));
            }
        }
        if (status == 404) {
            answer = "{\"message\":\"Unknown Message\",\"code\":10008}";
        }

        received.add(new Request(method, messageId, status, body));
        System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " -> " + status);
        System.out.println(body);

        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * The stored message as Discord would answer with it, cut down to ids. The author's id comes
     * first because Discord does not promise an order of keys, so a client must take the outer id.
     */
    private static String message(String messageId, String webhookId) {
        return "{\"author\":{\"id\":\"" + webhookId + "\"},\"webhook_id\":\"" + webhookId
                + "\",\"id\":\"" + messageId + "\"}";
    }
}
