package dev.galvotra.staff.report;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.discord.DiscordWebhook;
import dev.galvotra.staff.discord.WebhookMessage;
import dev.galvotra.staff.history.ActivityLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stores player reports, alerts staff as they are filed, and keeps the queue
 * across restarts.
 *
 * <p>Every filed report can also be sent to the staff Discord channel, together
 * with the reported player's recent lines from {@link ActivityLog}.
 */
public final class ReportService {

    /** Required to file a report. */
    public static final String PERMISSION_REPORT = "sxstaff.report";
    /** Required to read and close reports. */
    public static final String PERMISSION_MANAGE = "sxstaff.reports";

    private final Plugin plugin;
    private final StaffConfig config;
    private final Messages messages;
    private final ReportStore store;
    private final DiscordWebhook webhook;
    private final ActivityLog activity;

    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;

    /** When each player last filed a report, for the cooldown. */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();

    public ReportService(Plugin plugin, StaffConfig config, Messages messages, ReportStore store,
                         DiscordWebhook webhook, ActivityLog activity) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.store = store;
        this.webhook = webhook;
        this.activity = activity;
    }

    /** Load the stored queue, without closed reports that have expired. */
    public void restore() {
        ReportStore.Loaded loaded = store.load(System.currentTimeMillis(), config.reportKeepClosed());
        synchronized (reports) {
            reports.clear();
            reports.addAll(loaded.reports());
            // Taking the larger of the stored counter and the highest loaded ID plus one keeps new
            // reports from reusing an ID, for example stored 3 with report 7 loaded gives 8.
            nextId = Math.max(loaded.nextId(), highestId() + 1);
        }
        // Read outside the lock; openReports takes the lock itself and returns its own list.
        long open = openReports().size();
        if (open > 0) {
            plugin.getLogger().info(open + " report(s) are still open");
        }
    }

    /** Reports that still need attention. */
    public List<Report> openReports() {
        synchronized (reports) {
            // The filtered list is built inside the lock so it never sees a report added or
            // replaced halfway.
            return reports.stream().filter(Report::isOpen).toList();
        }
    }

    /** Every report, open and closed. */
    public List<Report> allReports() {
        synchronized (reports) {
            return List.copyOf(reports);
        }
    }

    public Optional<Report> byId(int id) {
        synchronized (reports) {
            return reports.stream().filter(r -> r.id() == id).findFirst();
        }
    }

    /** Milliseconds until the player may file again, or zero if they may now. */
    public long cooldownRemaining(UUID playerId) {
        long cooldown = config.reportCooldown();
        if (cooldown <= 0) {
            return 0L;
        }
        Long last = lastReport.get(playerId);
        if (last == null) {
            return 0L;
        }
        // The remaining time for a 60000 ms cooldown filed 45000 ms ago is 15000; it never drops
        // below zero.
        return Math.max(0L, cooldown - (System.currentTimeMillis() - last));
    }

    /** File a report: records and stores it, then alerts staff. */
    public Report file(Player reporter, Player reported, String reason) {
        long now = System.currentTimeMillis();
        Location at = reported.getLocation();
        Report report;
        synchronized (reports) {
            // ID assignment, adding and saving happen under one lock, so two reports filed at once
            // get distinct IDs and the saved file includes both.
            report = new Report(nextId++, reporter.getUniqueId(), reporter.getName(),
                    reported.getUniqueId(), reported.getName(), reason,
                    at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                    now, null, 0L);
            reports.add(report);
            persist();
        }
        // The cooldown clock starts only after the report is stored.
        lastReport.put(reporter.getUniqueId(), now);

        // Alerts and the webhook run outside the lock so slow sends do not hold up other callers
        // of the queue.
        notifyStaff(report);
        if (config.webhookOnReport()) {
            webhook.send(WebhookMessage.of("New report", 0xF59E0B)
                    .description(recentLines(report.reportedId()))
                    .field("Reported", report.reportedName(), true)
                    .field("By", report.reporterName(), true)
                    .field("Reason", report.reason(), false)
                    .field("Location", report.location(), false)
                    .field("Jump to it", "`/reports tp " + report.id() + "`", true)
                    .field("Close it", "`/reports close " + report.id() + "`", true)
                    .mention(config.webhookMentionReport())
                    .footer("Report #" + report.id()));
        }
        return report;
    }

    /** The last lines from the player a report is about, as a code block, or empty if there are none. */
    private String recentLines(UUID reportedId) {
        // At most the last four entries are included.
        List<ActivityLog.Entry> lines = activity.recent(reportedId, 4);
        if (lines.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder("Last lines from them:\n```\n");
        for (var line : lines) {
            // Commands are marked with a leading "> " so they stand apart from chat lines.
            text.append(line.command() ? "> " : "").append(line.text()).append('\n');
        }
        text.append("```");
        return text.toString();
    }

    /** Close an open report. Returns true if it existed and was open. */
    public boolean close(int id, String staffName) {
        // Only an open report can be closed; a second close on the same ID returns false and keeps
        // the first closer and time.
        synchronized (reports) {
            for (int i = 0; i < reports.size(); i++) {
                Report report = reports.get(i);
                if (report.id() == id && report.isOpen()) {
                    // The entry is replaced in place because Report is immutable.
                    reports.set(i, report.close(staffName, System.currentTimeMillis()));
                    persist();
                    return true;
                }
            }
            return false;
        }
    }

    private void notifyStaff(Report report) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.hasPermission(PERMISSION_MANAGE)) {
                continue;
            }
            messages.send(online, "report.staff-alert",
                    Messages.of("id", String.valueOf(report.id())),
                    Messages.of("reported", report.reportedName()),
                    Messages.of("reporter", report.reporterName()),
                    Messages.of("reason", report.reason()),
                    Messages.of("location", report.location()));
        }
        // The console gets the same alert, so a report is seen even with no staff online.
        Bukkit.getConsoleSender().sendMessage(messages.render("report.staff-alert",
                Messages.of("id", String.valueOf(report.id())),
                Messages.of("reported", report.reportedName()),
                Messages.of("reporter", report.reporterName()),
                Messages.of("reason", report.reason()),
                Messages.of("location", report.location())));
    }

    /**
     * Callers must hold the reports lock.
     */
    private int highestId() {
        int highest = 0;
        for (Report report : reports) {
            highest = Math.max(highest, report.id());
        }
        return highest;
    }

    /** Saves the whole queue. */
    private void persist() {
        store.save(reports, nextId);
    }

    /** Saves the queue one last time. */
    public void shutdown() {
        synchronized (reports) {
            persist();
        }
    }
}
