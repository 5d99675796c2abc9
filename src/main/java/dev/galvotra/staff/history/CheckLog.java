/*
 * Keeps finished freeze checks in a synchronized in-memory list and mirrors it to a YAML file,
 * with each record under "checks.<id>" and a "next-id" counter. load rebuilds the list from the
 * file, skipping unreadable entries and those past the retention window, and rewrites the file if
 * any aged out. record appends under the list's lock and queues save on the scheduler's async
 * path. The lookups and tallies read the list under that same lock, and save snapshots it under
 * the lock but writes the file outside it.
 */
package dev.galvotra.staff.history;

import dev.galvotra.staff.freeze.FrozenPlayer;
import dev.galvotra.staff.platform.PlatformScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The staff team's record of who has been checked before, and what came of it.
 *
 * <p>Stored in a YAML file, with entries dropped on load once they pass the
 * retention window.</p>
 */
public final class CheckLog {

    private final Logger logger;
    private final PlatformScheduler scheduler;
    private final File file;

    /**
     * load sorts by end time and record appends at the tail, so the list reads oldest to newest
     * when callers pass the current time as now; the newest-first lookups rely on that order.
     */
    private final List<CheckRecord> records = Collections.synchronizedList(new ArrayList<>());
    /**
     * The next id to hand out; record and save read it under the records lock.
     */
    private int nextId = 1;

    public CheckLog(Logger logger, PlatformScheduler scheduler, File file) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.file = file;
    }

    /** Loads the records worth keeping and drops the ones that have aged out. */
    public void load(long now, long keepMillis) {
        // Clearing first makes a second load replace the records rather than merge them.
        records.clear();
        nextId = 1;
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The stored counter is floored at 1 and later raised past the highest loaded id, so a
        // missing or stale next-id cannot reuse an id.
        nextId = Math.max(1, yaml.getInt("next-id", 1));

        ConfigurationSection root = yaml.getConfigurationSection("checks");
        if (root == null) {
            return;
        }
        int dropped = 0;
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                // save writes a null staff id (console) as an empty string, so an empty value maps
                // back to null here.
                String staffId = entry.getString("staff-id", "");
                // Integer.parseInt, UUID.fromString and CheckOutcome.valueOf all throw
                // IllegalArgumentException on bad input (NumberFormatException is a subclass), so
                // a malformed key, player id or outcome skips only this entry; a missing player-id
                // defaults to the empty string and fails the same way.
                CheckRecord record = new CheckRecord(
                        Integer.parseInt(key),
                        UUID.fromString(entry.getString("player-id", "")),
                        entry.getString("player-name", "unknown"),
                        staffId.isEmpty() ? null : UUID.fromString(staffId),
                        entry.getString("staff-name", "console"),
                        entry.getString("reason", ""),
                        CheckOutcome.valueOf(entry.getString("outcome", "PASSED")),
                        entry.getString("detail", ""),
                        entry.getLong("started-at"),
                        entry.getLong("ended-at"));
                // For example, with keepMillis of seven days, a check that ended exactly seven
                // days before now is dropped, while a keepMillis of 0 keeps everything.
                if (record.isExpired(now, keepMillis)) {
                    dropped++;
                    continue;
                }
                records.add(record);
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Skipping an unreadable check log entry: " + key, ex);
            }
        }
        // Sections keyed by id need not come back in time order, so sorting restores the
        // oldest-first order the lookups reverse.
        records.sort((a, b) -> Long.compare(a.endedAt(), b.endedAt()));
        nextId = Math.max(nextId, highestId() + 1);
        // The file is rewritten only when something aged out, and this save runs on the calling
        // thread rather than through the scheduler.
        if (dropped > 0) {
            save();
            logger.info("Dropped " + dropped + " check log entries that aged out");
        }
    }

    /** Records how a freeze turned out. Safe to call from any thread. */
    public void record(FrozenPlayer check, CheckOutcome outcome, String detail, long now) {
        CheckRecord entry;
        synchronized (records) {
            // Taking the id and appending the entry in one locked step gives concurrent callers
            // distinct ids and keeps list order matching id order.
            entry = new CheckRecord(
                    nextId++,
                    check.playerId(),
                    check.playerName(),
                    check.staffId(),
                    check.staffName(),
                    check.reason(),
                    outcome,
                    detail == null ? "" : detail,
                    check.frozenAt(),
                    now);
            records.add(entry);
        }
        // save takes its own snapshot, so the write includes this entry or a later state.
        scheduler.async(this::save);
    }

    /** Every record for one player, most recent first. */
    public List<CheckRecord> forPlayer(UUID playerId) {
        List<CheckRecord> found;
        synchronized (records) {
            found = new ArrayList<>();
            for (CheckRecord record : records) {
                if (record.playerId().equals(playerId)) {
                    found.add(record);
                }
            }
            // Reversing the oldest-first matches gives newest first; the returned list is a fresh
            // copy the caller may change.
            Collections.reverse(found);
        }
        return found;
    }

    /** Every record for a player name, most recent first. */
    public List<CheckRecord> forPlayerName(String name) {
        List<CheckRecord> found;
        synchronized (records) {
            found = new ArrayList<>();
            for (CheckRecord record : records) {
                // Matches the name stored when the check ended, ignoring case, so a player who
                // later changed names is found only under the recorded name.
                if (record.playerName().equalsIgnoreCase(name)) {
                    found.add(record);
                }
            }
            Collections.reverse(found);
        }
        return found;
    }

    /** Tallies the checks each staff member has run since a cutoff, biggest first. */
    public Map<String, StaffTally> tallySince(long since) {
        Map<String, StaffTally> byStaff = new LinkedHashMap<>();
        synchronized (records) {
            for (CheckRecord record : records) {
                // The cutoff is inclusive: a record ending exactly at since counts, the same as in
                // countSince.
                if (record.endedAt() < since) {
                    continue;
                }
                // Staff are grouped by lower-cased name so differing case counts as one person,
                // and each tally keeps the spelling from the first record seen.
                byStaff.computeIfAbsent(record.staffName().toLowerCase(Locale.ROOT), ignored -> new StaffTally(record.staffName())).add(record);
            }
        }
        List<StaffTally> sorted = new ArrayList<>(byStaff.values());
        // Sorts by check count, highest first; List.sort is stable, so ties keep first-seen order.
        sorted.sort((a, b) -> Integer.compare(b.checks(), a.checks()));

        // The result is keyed by the display name, not the lower-cased grouping key, and iterates
        // in the sorted order.
        Map<String, StaffTally> ordered = new LinkedHashMap<>();
        for (StaffTally tally : sorted) {
            ordered.put(tally.staffName(), tally);
        }
        return ordered;
    }

    /** How many checks ended since a cutoff. */
    public int countSince(long since) {
        int total = 0;
        synchronized (records) {
            for (CheckRecord record : records) {
                if (record.endedAt() >= since) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Returns 0 for an empty list, so the next id after load is still at least 1.
     */
    private int highestId() {
        int highest = 0;
        for (CheckRecord record : records) {
            highest = Math.max(highest, record.id());
        }
        return highest;
    }

    /** Synchronized, so queued saves write one at a time, each no older than the one before. */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<CheckRecord> snapshot;
        // The counter and the snapshot are taken under one lock, so the written next-id is never
        // behind the ids written.
        synchronized (records) {
            yaml.set("next-id", nextId);
            snapshot = List.copyOf(records);
        }
        // Each record becomes a section under checks.<id>, and a null staff id is written as an
        // empty string, which load reads back as null.
        for (CheckRecord record : snapshot) {
            String path = "checks." + record.id();
            yaml.set(path + ".player-id", record.playerId().toString());
            yaml.set(path + ".player-name", record.playerName());
            yaml.set(path + ".staff-id", record.staffId() == null ? "" : record.staffId().toString());
            yaml.set(path + ".staff-name", record.staffName());
            yaml.set(path + ".reason", record.reason());
            yaml.set(path + ".outcome", record.outcome().name());
            yaml.set(path + ".detail", record.detail());
            yaml.set(path + ".started-at", record.startedAt());
            yaml.set(path + ".ended-at", record.endedAt());
        }
        try {
            // Creates the data folder on first save; an IOException is logged and the in-memory
            // records are left as they are.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save the check log", ex);
        }
    }

    /** A rolled-up check count for one staff member. */
    public static final class StaffTally {

        private final String staffName;
        private int checks;
        private int failed;
        private long totalDuration;

        StaffTally(String staffName) {
            this.staffName = staffName;
        }

        void add(CheckRecord record) {
            this.checks++;
            if (record.punished()) {
                this.failed++;
            }
            // duration is floored at 0, so a check that ended before it started adds nothing.
            this.totalDuration += record.duration();
        }

        public String staffName() {
            return staffName;
        }

        public int checks() {
            return checks;
        }

        public int failed() {
            return failed;
        }

        /** The average check length in milliseconds, or 0 for none. */
        public long averageDuration() {
            // Uses integer division: three checks totalling 10000 ms average 3333 ms.
            return checks == 0 ? 0L : totalDuration / checks;
        }
    }
}
