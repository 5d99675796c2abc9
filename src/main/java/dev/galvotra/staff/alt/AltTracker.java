package dev.galvotra.staff.alt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Remembers which accounts have connected from the same network.
 *
 * <p>Addresses are never written out. Each connection's address is hashed with a server salt created on first
 * run, and only the hashes are kept. Each player keeps only the most recent connections so the file stays small.
 */
public final class AltTracker {

    /** How many distinct connections are remembered per player. */
    private static final int MAX_HASHES_PER_PLAYER = 5;

    private final Logger logger;
    private final File file;

    private final Map<UUID, Known> players = new ConcurrentHashMap<>();
    private String salt = "";

    public AltTracker(Logger logger, File file) {
        this.logger = logger;
        this.file = file;
    }

    /** Loads the saved connection hashes and creates the salt on first run. */
    public void load() {
        // First run writes a fresh salt to disk straight away so later hashes stay comparable
        // across restarts.
        if (!file.exists()) {
            salt = newSalt();
            save();
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        salt = yaml.getString("salt", "");
        // A missing or blank salt is replaced, and hashes stored under the old salt will no longer
        // match new connections.
        if (salt.isBlank()) {
            salt = newSalt();
        }
        ConfigurationSection root = yaml.getConfigurationSection("players");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                // A key that is not a UUID throws IllegalArgumentException and only that entry is
                // skipped.
                players.put(UUID.fromString(key), new Known(
                        entry.getString("name", "unknown"),
                        new LinkedHashSet<>(entry.getStringList("hashes")),
                        entry.getLong("last-seen")));
            } catch (IllegalArgumentException ex) {
                logger.log(Level.FINE, "Skipping an unreadable alt entry: " + key, ex);
            }
        }
    }

    /** Records a connection: hashes the address and stores it against the player. */
    public void record(Player player) {
        String address = player.getAddress() == null
                ? null : player.getAddress().getAddress().getHostAddress();
        // Players without a resolvable address are not recorded at all.
        if (address == null) {
            return;
        }
        String hash = hash(address);
        long now = System.currentTimeMillis();
        // compute makes the read-modify-replace atomic per player; a fresh set is built rather
        // than mutating the old one.
        players.compute(player.getUniqueId(), (id, existing) -> {
            Set<String> hashes = existing == null ? new LinkedHashSet<>() : new LinkedHashSet<>(existing.hashes());
            // Removing first moves a repeat connection to the newest position instead of leaving
            // it where it was.
            hashes.remove(hash);
            hashes.add(hash);
            // LinkedHashSet keeps insertion order, so dropping the front drops the oldest connection.
            while (hashes.size() > MAX_HASHES_PER_PLAYER) {
                hashes.remove(hashes.iterator().next());
            }
            return new Known(player.getName(), hashes, now);
        });
        // Every connection rewrites the whole file synchronously on the calling thread.
        save();
    }

    /** Everyone who has shared a recorded network with the player (excluding the player themselves). */
    public List<Match> findAlts(UUID playerId) {
        Known subject = players.get(playerId);
        if (subject == null) {
            return List.of();
        }
        List<Match> matches = new ArrayList<>();
        for (Map.Entry<UUID, Known> entry : players.entrySet()) {
            if (entry.getKey().equals(playerId)) {
                continue;
            }
            int shared = 0;
            for (String hash : entry.getValue().hashes()) {
                // The count is the number of distinct recorded networks in common, at most five.
                if (subject.hashes().contains(hash)) {
                    shared++;
                }
            }
            if (shared > 0) {
                matches.add(new Match(entry.getKey(), entry.getValue().name(),
                        entry.getValue().lastSeen(), shared));
            }
        }
        // Most recently seen first.
        matches.sort((a, b) -> Long.compare(b.lastSeen(), a.lastSeen()));
        return matches;
    }

    /** Remembered name for a player, or null if none is recorded. */
    public String nameOf(UUID playerId) {
        Known known = players.get(playerId);
        return known == null ? null : known.name();
    }

    /** Finds a recorded player by name, case-insensitively. */
    public UUID findByName(String name) {
        for (Map.Entry<UUID, Known> entry : players.entrySet()) {
            // Returns the first match in map iteration order, which is unspecified if two records
            // share a name.
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String hash(String address) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is fed before the address, so the same address gives different hashes on
            // servers with different salts.
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hashed = digest.digest(address.getBytes(StandardCharsets.UTF_8));
            // Only the first 12 bytes of the digest are kept.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hashed, 12));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable on this Java installation", ex);
        }
    }

    private String newSalt() {
        // 24 random bytes encode to a 32-character Base64 string.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("salt", salt);
        for (Map.Entry<UUID, Known> entry : players.entrySet()) {
            String path = "players." + entry.getKey();
            yaml.set(path + ".name", entry.getValue().name());
            yaml.set(path + ".hashes", new ArrayList<>(entry.getValue().hashes()));
            yaml.set(path + ".last-seen", entry.getValue().lastSeen());
        }
        try {
            // Creates the data folder if missing, since this can run before anything else has
            // written there.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save connection history", ex);
        }
    }

    private record Known(String name, Set<String> hashes, long lastSeen) {
    }

    /** A player sharing a recorded network with a subject. */
    public record Match(UUID playerId, String name, long lastSeen, int sharedConnections) {
    }
}
