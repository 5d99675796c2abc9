package dev.galvotra.staff.staff;

import dev.galvotra.staff.platform.PlatformScheduler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Puts a moderator into spectator mode and later back into the game mode and
 * location they started from.
 *
 * <p>The origin is written to disk on every change, so it survives a
 * disconnect and a restart: a moderator still recorded as spectating is put
 * back when they next join. The origin game mode is stored, not computed: a
 * moderator spectating from adventure mode must not come back in creative.
 */
public final class SpectatorService {

    /** Required to use it. */
    public static final String PERMISSION = "sxstaff.spec";

    private final Plugin plugin;
    private final File file;

    /**
     * Where each spectator came from and what mode they were in.
     *
     * <p>Persisted on every change; rebuilt from disk on startup.
     */
    private final Map<UUID, Origin> origins = new ConcurrentHashMap<>();

    /** The view to put back. */
    private record Origin(GameMode mode, Location where) {}

    public SpectatorService(Plugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Load persisted state.
     *
     * <p>Moderators recorded as spectating are not touched here; they are put
     * back on their next join by {@link #handleJoin(Player)}.
     */
    public void restore() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("watching");
        if (root == null) {
            return;
        }
        for (String raw : root.getKeys(false)) {
            try {
                UUID id = UUID.fromString(raw);
                Location where = root.getLocation(raw + ".location");
                GameMode mode = readMode(root.getString(raw + ".mode"));
                // When no worlds are loaded the entry is dropped rather than kept with a null
                // location.
                if (where == null && !Bukkit.getWorlds().isEmpty()) {
                    // No readable location; fall back to the main world spawn
                    // rather than a null location.
                    where = Bukkit.getWorlds().get(0).getSpawnLocation();
                }
                // Entries without a usable location are skipped, so handleJoin does nothing for
                // that moderator.
                if (where != null) {
                    origins.put(id, new Origin(mode, where));
                }
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().log(Level.FINE,
                        "Skipping an unreadable spectator entry: " + raw, ex);
            }
        }
        if (!origins.isEmpty()) {
            plugin.getLogger().info(origins.size()
                    + " moderator(s) were spectating; they will be put back where they started"
                    + " when they next join");
        }
    }

    /**
     * A missing or unknown mode name falls back to survival.
     */
    private static GameMode readMode(String raw) {
        if (raw == null) {
            return GameMode.SURVIVAL;
        }
        try {
            return GameMode.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            return GameMode.SURVIVAL;
        }
    }

    public boolean isSpectating(UUID playerId) {
        return origins.containsKey(playerId);
    }

    /** Toggle. Returns true if they are now spectating. */
    public boolean toggle(Player player) {
        // The persisted record, not the current game mode, decides whether this is an enter or a
        // leave.
        if (isSpectating(player.getUniqueId())) {
            leave(player);
            return false;
        }
        enter(player);
        return true;
    }

    public void enter(Player player) {
        // Entering twice would overwrite the origin with the spectator view, so a second call is
        // ignored.
        if (isSpectating(player.getUniqueId())) {
            return;
        }
        // The origin is saved to disk before the mode changes, so a crash right after still leaves
        // a record to restore.
        origins.put(player.getUniqueId(), new Origin(player.getGameMode(), player.getLocation()));
        persist();
        player.setGameMode(GameMode.SPECTATOR);
    }

    public void leave(Player player) {
        // The record is removed and saved even when there was none, which keeps the file in step
        // with memory.
        Origin origin = origins.remove(player.getUniqueId());
        persist();
        if (origin == null) {
            return;
        }
        // Mode is restored before teleporting back to where they started.
        player.setGameMode(origin.mode());
        PlatformScheduler.teleport(player, origin.where());
    }

    /**
     * Put back a moderator who was spectating when they last disconnected.
     *
     * <p>Call from the join handler. Returns true if state was restored.
     */
    public boolean handleJoin(Player player) {
        if (!isSpectating(player.getUniqueId())) {
            return false;
        }
        // Leaving here restores both the mode and the location, then clears the record.
        leave(player);
        return true;
    }

    /** Called on disconnect: restores the original game mode. */
    public void handleQuit(Player player) {
        // Only the game mode is reset on quit; the record is kept for the next join.
        Origin origin = origins.get(player.getUniqueId());
        if (origin == null) {
            return;
        }
        // The record stays, so the location is restored on the next join.
        player.setGameMode(origin.mode());
    }

    /** Restores the original game mode of every spectator online. */
    public void shutdown() {
        // The records are left alone so restarts still put these moderators back on join.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isSpectating(player.getUniqueId())) {
                Origin origin = origins.get(player.getUniqueId());
                if (origin != null) {
                    player.setGameMode(origin.mode());
                }
            }
        }
        // The records stay on disk, so they are put back on their next join.
    }

    private void persist() {
        YamlConfiguration yaml = new YamlConfiguration();
        // The whole map is rewritten each time, so the file holds exactly the current spectators.
        for (Map.Entry<UUID, Origin> entry : origins.entrySet()) {
            String path = "watching." + entry.getKey();
            yaml.set(path + ".mode", entry.getValue().mode().name());
            yaml.set(path + ".location", entry.getValue().where());
        }
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not save who is spectating. A moderator who disconnects now may have to"
                            + " be put back by hand.", ex);
        }
    }
}
