/*
 * Keeps the report queue in one YAML file. load rebuilds Report records from the reports section,
 * which is keyed by ID, and drops closed reports past the keep time as well as entries that fail
 * to parse. save overwrites the file with the whole queue plus the next free ID. ReportService
 * calls load from restore, and calls save from file, close and shutdown while it holds its lock on
 * the list, so every change replaces the file wholesale.
 */
package dev.galvotra.staff.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads and writes the report queue as a YAML file. */
public final class ReportStore {

    private final Logger logger;
    private final File file;

    public ReportStore(Logger logger, File file) {
        this.logger = logger;
        this.file = file;
    }

    /** Reports read from disk, open and closed, plus the next free ID. */
    public record Loaded(List<Report> reports, int nextId) {}

    /** Read the queue, dropping closed reports older than {@code keepClosedMillis}. */
    public Loaded load(long now, long keepClosedMillis) {
        List<Report> reports = new ArrayList<>();
        int nextId = 1;
        if (!file.exists()) {
            return new Loaded(reports, nextId);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A stored next-id of zero or below becomes 1, and ReportService.restore raises it further
        // past the highest loaded ID.
        nextId = Math.max(1, yaml.getInt("next-id", 1));

        ConfigurationSection root = yaml.getConfigurationSection("reports");
        if (root == null) {
            return new Loaded(reports, nextId);
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                // The ID comes from the section key, so key "12" gives report 12. A non-numeric
                // key or a missing or malformed UUID throws an IllegalArgumentException subtype,
                // which skips only this entry. A missing closed-at reads as zero, so the report
                // counts as open.
                Report report = new Report(
                        Integer.parseInt(key),
                        UUID.fromString(entry.getString("reporter-id", "")),
                        entry.getString("reporter-name", "unknown"),
                        UUID.fromString(entry.getString("reported-id", "")),
                        entry.getString("reported-name", "unknown"),
                        entry.getString("reason", ""),
                        entry.getString("world", ""),
                        entry.getInt("x"),
                        entry.getInt("y"),
                        entry.getInt("z"),
                        entry.getLong("created-at"),
                        entry.getString("closed-by", null),
                        entry.getLong("closed-at"));
                // With a seven-day keep time, a report closed eight days ago is dropped here. A
                // keep time of zero or less keeps every closed report.
                if (!report.isExpired(now, keepClosedMillis)) {
                    reports.add(report);
                }
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Skipping an unreadable report: " + key, ex);
            }
        }
        // Sorting puts the list in creation order, oldest first, whatever order the keys have in
        // the file.
        reports.sort((a, b) -> Long.compare(a.createdAt(), b.createdAt()));
        return new Loaded(reports, nextId);
    }

    /** Write the queue out. */
    public void save(Iterable<Report> reports, int nextId) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-id", nextId);
        for (Report report : reports) {
            String path = "reports." + report.id();
            yaml.set(path + ".reporter-id", report.reporterId().toString());
            yaml.set(path + ".reporter-name", report.reporterName());
            yaml.set(path + ".reported-id", report.reportedId().toString());
            yaml.set(path + ".reported-name", report.reportedName());
            yaml.set(path + ".reason", report.reason());
            yaml.set(path + ".world", report.world());
            yaml.set(path + ".x", report.x());
            yaml.set(path + ".y", report.y());
            yaml.set(path + ".z", report.z());
            yaml.set(path + ".created-at", report.createdAt());
            // Open reports get no closed fields, and load reads the missing closed-at as zero,
            // which keeps them open.
            if (!report.isOpen()) {
                yaml.set(path + ".closed-by", report.closedBy());
                yaml.set(path + ".closed-at", report.closedAt());
            }
        }
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // A failed write is only logged. The caller is not told, and the in-memory queue stays
            // as it was.
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save reports", ex);
        }
    }
}
