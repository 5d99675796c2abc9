package dev.galvotra.staff.punish;

import dev.galvotra.staff.platform.PlatformScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Bans, mutes, kicks and warns, kept in a YAML file of their own.
 *
 * <p>Reads and writes are guarded by one monitor, and every change is flushed off the main thread.
 */
public final class PunishmentStore {

    /**
     * Used by save, which runs off the main thread, so a failed write is logged instead of thrown.
     */
    private final Logger logger;
    private final PlatformScheduler scheduler;
    private final File file;
    /**
     * Compound steps such as id assignment, scans and snapshots also lock on this list, so
     * iteration never overlaps a change.
     */
    private final List<Punishment> punishments = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read and written only while holding the list lock, except in load.
     */
    private long nextId = 1L;

    public PunishmentStore(Logger logger, PlatformScheduler scheduler, File file) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.file = file;
    }

    public void load() {
        // load resets everything and does not take the lock, so it must run before any other
        // thread uses the store.
        punishments.clear();
        nextId = 1L;
        if (!file.exists()) {
            return;   // a fresh install keeps no punishment history
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Read before the early return below, so the stored id floor survives even with no records.
        this.nextId = Math.max(1L, yaml.getLong("next-id", 1L));
        ConfigurationSection root = yaml.getConfigurationSection("punishments");
        if (root == null) {
            return;
        }

        long highest = 0L;
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                PunishmentType type = PunishmentType.parse(entry.getString("type"));
                if (type == null) {
                    continue;
                }
                Punishment punishment = new Punishment(
                        Long.parseLong(key),
                        type,
                        UUID.fromString(entry.getString("player-id", "")),
                        entry.getString("player-name", "unknown"),
                        entry.getString("staff-name", "unknown"),
                        entry.getString("reason", ""),
                        entry.getLong("created-at"),
                        entry.getLong("expires-at"),
                        entry.getLong("revoked-at"),
                        entry.getString("revoked-by", ""));
                punishments.add(punishment);
                highest = Math.max(highest, punishment.id());
            } catch (IllegalArgumentException unreadable) {
                // One bad row should not take the file with it.
                logger.log(Level.WARNING, "Skipping an unreadable punishment: " + key, unreadable);
            }
        }
        // Records are ordered by creation time, not by id. The order of the file's keys is not
        // relied on.
        punishments.sort((a, b) -> Long.compare(a.createdAt(), b.createdAt()));
        // Keep the floor above every id on disk, so ids are never handed out twice.
        nextId = Math.max(nextId, highest + 1L);
    }

    /** Records a punishment under the next id and persists it. */
    public Punishment add(PunishmentType type, UUID playerId, String playerName, String staffName,
                          String reason, long createdAt, long expiresAt) {
        Punishment punishment;
        synchronized (punishments) {
            // The id is taken and the record added under one lock, so two concurrent adds never
            // share an id.
            punishment = new Punishment(nextId++, type, playerId, playerName, staffName, reason, createdAt,
                    expiresAt, 0L, "");
            punishments.add(punishment);
        }
        // Every change queues a whole-file rewrite. Each rewrite snapshots the latest state, so a
        // later save also covers earlier changes.
        scheduler.async(this::save);
        return punishment;
    }

    /** Marks the punishment with the given id as lifted.  History is never removed. */
    public void revoke(long id, String by, long when) {
        synchronized (punishments) {
            for (int i = 0; i < punishments.size(); i++) {
                Punishment punishment = punishments.get(i);
                if (punishment.id() == id) {
                    // Records are immutable, so the slot is replaced with the revoked copy. An
                    // unknown id changes nothing but still saves.
                    punishments.set(i, punishment.revoked(by, when));
                    break;
                }
            }
        }
        scheduler.async(this::save);
    }

    public Punishment active(UUID playerId, PunishmentType type, long now) {
        synchronized (punishments) {
            Punishment best = null;
            for (Punishment punishment : punishments) {
                if (punishment.type() != type || !punishment.playerId().equals(playerId)) {
                    continue;
                }
                // The newest active record wins, and a tie in creation time goes to the later one
                // in list order.
                if (punishment.isActive(now) && (best == null || punishment.createdAt() >= best.createdAt())) {
                    best = punishment;
                }
            }
            return best;
        }
    }

    public List<Punishment> forPlayer(UUID playerId) {
        synchronized (punishments) {
            List<Punishment> found = new ArrayList<>();
            for (Punishment punishment : punishments) {
                if (punishment.playerId().equals(playerId)) {
                    found.add(punishment);
                }
            }
            return found;
        }
    }

    public List<Punishment> allActive(PunishmentType type, long now) {
        synchronized (punishments) {
            List<Punishment> found = new ArrayList<>();
            for (Punishment punishment : punishments) {
                if (punishment.type() == type && punishment.isActive(now)) {
                    found.add(punishment);
                }
            }
            // Newest first, which is the reverse of the store's own order.
            found.sort((a, b) -> Long.compare(b.createdAt(), a.createdAt()));
            return found;
        }
    }

    /**
     * Unrevoked punishments of the given type recorded at or after {@code since}.  Older ones are
     * ignored rather than deleted, so history survives.
     */
    public int countSince(UUID playerId, PunishmentType type, long since) {
        synchronized (punishments) {
            int count = 0;
            for (Punishment punishment : punishments) {
                if (punishment.type() == type && punishment.playerId().equals(playerId)
                        && !punishment.isRevoked() && punishment.createdAt() >= since) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Synchronized, so queued saves write one at a time, each no older than the one before. */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<Punishment> snapshot;
        synchronized (punishments) {
            // Written first so an empty list still leaves the floor on disk.
            yaml.set("next-id", nextId);
            // The copy is taken under the lock, so the slow YAML building and disk write happen
            // without blocking other threads.
            snapshot = List.copyOf(punishments);
        }
        for (Punishment punishment : snapshot) {
            String path = "punishments." + punishment.id() + ".";
            yaml.set(path + "type", punishment.type().name());
            yaml.set(path + "player-id", punishment.playerId().toString());
            yaml.set(path + "player-name", punishment.playerName());
            yaml.set(path + "staff-name", punishment.staffName());
            yaml.set(path + "reason", punishment.reason());
            yaml.set(path + "created-at", punishment.createdAt());
            yaml.set(path + "expires-at", punishment.expiresAt());
            yaml.set(path + "revoked-at", punishment.revokedAt());
            yaml.set(path + "revoked-by", punishment.revokedBy());
        }
        try {
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not write " + file.getName()
                    + "; punishments made since the last save may be lost on restart", ex);
        }
    }
}
