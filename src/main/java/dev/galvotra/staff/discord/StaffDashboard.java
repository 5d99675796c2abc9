package dev.galvotra.staff.discord;

import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.freeze.FrozenPlayer;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.report.Report;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.staff.VanishService;
import dev.galvotra.staff.util.Durations;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One live status message in the staff Discord channel: active checks, open reports and vanished
 * staff, edited in place every interval instead of posting a new message each time.
 *
 * <p>The message id is kept in dashboard.yml with the webhook URL it was posted through, so a
 * restart edits the same message and another URL (another channel) starts a new one.
 */
public final class StaffDashboard {

    private static final int COLOUR = 0x5865F2;
    /** Discord refuses a field value over 1024 characters, so the lists are cut short. */
    private static final int MAX_CHECKS = 10;
    /**
     * Only the five newest open reports are listed.
     */
    private static final int NEWEST_REPORTS = 5;
    /**
     * A 100-character reason becomes its first 77 characters plus "...", 80 in all.
     */
    private static final int MAX_REASON = 80;

    private final Logger logger;
    private final DiscordWebhook webhook;
    private final PlatformScheduler scheduler;
    private final FreezeService freezes;
    private final ReportService reports;
    private final VanishService vanish;
    private final File file;

    /** The webhook the message belongs to, and its id, or null before one is posted. */
    private String url;
    private String messageId;

    public StaffDashboard(Logger logger, DiscordWebhook webhook, PlatformScheduler scheduler,
                          FreezeService freezes, ReportService reports, VanishService vanish, File file) {
        this.logger = logger;
        this.webhook = webhook;
        this.scheduler = scheduler;
        this.freezes = freezes;
        this.reports = reports;
        this.vanish = vanish;
        this.file = file;
    }

    /** Picks up the message posted before a restart, if it was posted through this webhook. */
    public void load(String webhookUrl) {
        // Trimmed as DiscordWebhook.configure trims it, so the same URL compares equal.
        url = webhookUrl.trim();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A missing or different URL leaves messageId null, so the first update posts a new
        // message.
        if (url.equals(yaml.getString("webhook-url"))) {
            messageId = yaml.getString("message-id");
        }
    }

    public void start(long intervalMillis) {
        // Runs off the main thread, since edit and postForId wait for Discord.
        scheduler.repeatAsync(this::update, intervalMillis);
    }

    /**
     * Synchronized because an async repeat can start again while a slow update is still waiting on
     * Discord, and two first updates would post two messages.
     */
    private synchronized void update() {
        // A reload may have turned Discord off since the start.
        if (!webhook.isEnabled()) {
            return;
        }
        // Taken once, so every remaining time in one message is measured from the same moment.
        WebhookMessage message = build(System.currentTimeMillis());
        if (messageId != null) {
            if (webhook.edit(url, messageId, message)) {
                return;
            }
            logger.info("The Discord dashboard message was deleted; posting a new one");
            // Cleared before posting, so a failed post leaves no stale id and the next update
            // posts again.
            messageId = null;
        }
        // When the post fails the id stays unset, so the next update tries again.
        String id = webhook.postForId(url, message);
        if (id != null) {
            messageId = id;
            // Saved only when a new id arrives; edits keep the same id.
            save();
        }
    }

    private WebhookMessage build(long now) {
        Collection<FrozenPlayer> checks = freezes.active();
        StringBuilder checkLines = new StringBuilder();
        int shown = 0;
        for (FrozenPlayer check : checks) {
            // With 13 checks, 10 lines are listed, then "and 3 more". With exactly 10 the loop
            // ends before the extra line.
            if (shown++ == MAX_CHECKS) {
                checkLines.append("and ").append(checks.size() - MAX_CHECKS).append(" more\n");
                break;
            }
            checkLines.append(check.playerName()).append(" by ").append(check.staffName()).append(" - ")
                    .append(check.hasDeadline() ? Durations.formatRemaining(check.remaining(now)) + " left" : "no limit")
                    .append(check.isOffline() ? " (offline)" : "").append('\n');
        }

        // Open reports come in the order they were filed, so the newest are at the end.
        List<Report> open = reports.openReports();
        StringBuilder reportLines = new StringBuilder();
        // With 8 open reports this visits indices 7 down to 3, newest first.
        for (int i = open.size() - 1; i >= Math.max(0, open.size() - NEWEST_REPORTS); i--) {
            Report report = open.get(i);
            reportLines.append('#').append(report.id()).append(' ').append(report.reportedName())
                    .append(": ").append(shorten(report.reason()))
                    .append(" (by ").append(report.reporterName()).append(")\n");
        }

        return WebhookMessage.of("Staff dashboard", COLOUR)
                .field("Active checks (" + checks.size() + ")", orNone(checkLines), false)
                .field("Open reports (" + open.size() + ")", orNone(reportLines), false)
                .field("Vanished staff", String.valueOf(vanish.vanished().size()), true)
                .footer("SxStaff - last updated");
    }

    private static String orNone(StringBuilder lines) {
        return lines.length() == 0 ? "None" : lines.toString();
    }

    private static String shorten(String reason) {
        return reason.length() <= MAX_REASON ? reason : reason.substring(0, MAX_REASON - 3) + "...";
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("webhook-url", url);
        // Stored beside the URL, so load reuses the id only for the same webhook.
        yaml.set("message-id", messageId);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // The result is ignored; a directory that could not be made surfaces as the save's
                // IOException.
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            // Only a restart loses the id; this run keeps editing the message it has.
            logger.log(Level.WARNING, "Could not save dashboard.yml", ex);
        }
    }
}
