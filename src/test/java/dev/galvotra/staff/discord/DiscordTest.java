/*
 * Starts a local Discord webhook receiver and points the plugin at it by editing config.yml. It
 * checks the embeds sent for a freeze and for a report, and that the dashboard message is posted
 * once and then edited, even across a restart. Waits poll the receiver's list of requests,
 * optionally from an index on, so a request sent before the restart cannot satisfy a later wait.
 */
package dev.galvotra.staff.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.galvotra.staff.ServerTest;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.DiscordStandIn;
import standin.DiscordStandIn.Request;

/** Webhook notifications and the dashboard, delivered to the Discord stand-in. */
class DiscordTest extends ServerTest {

    private DiscordStandIn discord;

    /**
     * Shuts the receiver down after every test, alongside the server's own shutdown.
     */
    @AfterEach
    void stopDiscord() {
        discord.stop();
    }

    @Test
    void freezeAndReportArriveAndTheDashboardIsEditedAcrossARestart() throws Exception {
        // Port 0 lets the receiver take any free port; webhookUrl then carries the port it got.
        discord = DiscordStandIn.start(0);
        // Each pair replaces a text of the bundled config: it turns notifications and the
        // dashboard on, sets the webhook URL and shortens the dashboard interval from 1m to 1s so
        // an edit arrives within the polling window.
        start("# Send notifications.\n  enabled: false", "enabled: true",
                "webhook-url: \"\"", "webhook-url: \"" + discord.webhookUrl() + "\"",
                "# Keep the status message.\n    enabled: false", "enabled: true", "interval: 1m", "interval: 1s");
        run("join Alex op", "join Bob", "join Carl", "Alex: /ss Bob cheating", "Carl: /report Alex flying around");

        String freeze = await(r -> r.body().contains("Screenshare started"), 0).body();
        assertTrue(freeze.contains("{\"name\":\"Player\",\"value\":\"Bob\""), freeze);
        assertTrue(freeze.contains("{\"name\":\"Staff\",\"value\":\"Alex\""), freeze);
        assertTrue(freeze.contains("{\"name\":\"Reason\",\"value\":\"cheating\""), freeze);
        String report = await(r -> r.body().contains("New report"), 0).body();
        assertTrue(report.contains("{\"name\":\"Reported\",\"value\":\"Alex\""), report);
        assertTrue(report.contains("{\"name\":\"By\",\"value\":\"Carl\""), report);
        assertTrue(report.contains("{\"name\":\"Reason\",\"value\":\"flying around\""), report);

        // The dashboard is created by a POST, and its message id is what later edits must target.
        String id = await(r -> r.method().equals("POST") && r.body().contains("Staff dashboard"), 0).messageId();
        await(r -> r.method().equals("PATCH") && r.messageId().equals(id), 0);
        // The receiver keeps each message's latest content, and the dashboard there counts Bob's
        // running check.
        assertTrue(discord.messages().get(id).contains("Active checks (1)"));

        restart();
        // Only requests after this index count, so the PATCH awaited next must come from the
        // restarted server.
        int from = discord.received().size();
        await(r -> r.method().equals("PATCH") && r.messageId().equals(id), from);
        // Across both runs the dashboard was created only once, so the restarted plugin must have
        // kept the message id and edited that message.
        assertEquals(1, discord.received().stream()
                .filter(r -> r.method().equals("POST") && r.body().contains("Staff dashboard")).count());
    }

    /** Deliveries are asynchronous, so the stand-in is polled for a few seconds. */
    private Request await(Predicate<Request> match, int from) throws InterruptedException {
        // 100 polls 50 ms apart wait about five seconds in all.
        for (int i = 0; i < 100; i++) {
            List<Request> got = discord.received();
            // Math.min keeps the sublist's start within the list as it stands now.
            for (Request request : got.subList(Math.min(from, got.size()), got.size())) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the compiler.
        return fail("nothing matching among " + discord.received());
    }
}
