package dev.galvotra.staff.staff;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Hides staff from players without the permission to see them.
 *
 * <p>State is persisted, so vanish survives a restart.
 */
public final class VanishService {

    /** Required to go vanished. */
    public static final String PERMISSION_VANISH = "sxstaff.vanish";
    /** Required to see vanished players. */
    public static final String PERMISSION_SEE = "sxstaff.vanish.see";

    private final Plugin plugin;
    private final StaffConfig config;
    private final Messages messages;
    private final File file;

    /**
     * Holds only player IDs, so vanish state applies to players who are offline too.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishService(Plugin plugin, StaffConfig config, Messages messages, File file) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.file = file;
    }

    /** Load persisted state. */
    public void restore() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Entries that are not UUIDs are skipped so one bad line does not lose the rest.
        for (String raw : yaml.getStringList("vanished")) {
            try {
                vanished.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().log(Level.FINE, "Skipping an unreadable vanish entry: " + raw, ex);
            }
        }
    }

    public boolean isVanished(UUID playerId) {
        return vanished.contains(playerId);
    }

    public Set<UUID> vanished() {
        return Set.copyOf(vanished);
    }

    /** Toggle vanish. Returns true if the player is now vanished. */
    public boolean toggle(Player player) {
        boolean nowHidden = !vanished.contains(player.getUniqueId());
        setVanished(player, nowHidden);
        return nowHidden;
    }

    /** Set vanish explicitly. */
    public void setVanished(Player player, boolean hidden) {
        if (hidden) {
            vanished.add(player.getUniqueId());
        } else {
            vanished.remove(player.getUniqueId());
        }
        // State is saved before visibility changes, so a restart keeps the newest choice.
        persist();
        applyVisibility(player);

        // Vanished staff can be kept from picking up items, if configured.
        if (hidden && config.vanishNoPickup()) {
            player.setCanPickupItems(false);
        } else {
            player.setCanPickupItems(true);
        }
    }

    /** Apply visibility of one player to every other online player. */
    public void applyVisibility(Player subject) {
        boolean hidden = isVanished(subject.getUniqueId());
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // A player is never hidden from themselves.
            if (viewer.getUniqueId().equals(subject.getUniqueId())) {
                continue;
            }
            updatePair(viewer, subject, hidden);
        }
    }

    /** Apply visibility of every other online player to one viewer. */
    public void applyAllTo(Player viewer) {
        // Meant for a viewer who just joined, so they do not see vanished players they lack
        // permission for.
        for (Player subject : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(subject.getUniqueId())) {
                continue;
            }
            updatePair(viewer, subject, isVanished(subject.getUniqueId()));
        }
    }

    private void updatePair(Player viewer, Player subject, boolean subjectHidden) {
        // Holders of the see permission are shown vanished players; everyone else has them hidden.
        if (subjectHidden && !viewer.hasPermission(PERMISSION_SEE)) {
            viewer.hidePlayer(plugin, subject);
        } else {
            viewer.showPlayer(plugin, subject);
        }
    }

    /** Tell the rest of staff that someone vanished or came back. */
    public void announceToStaff(Player player, String key) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Only those who can see vanished players are told, and never the player themselves.
            if (!online.hasPermission(PERMISSION_SEE)) {
                continue;
            }
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            messages.send(online, key, Messages.of("player", player.getName()));
        }
    }

    private void persist() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> ids = new ArrayList<>(vanished.size());
        for (UUID id : vanished) {
            ids.add(id.toString());
        }
        yaml.set("vanished", ids);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save vanish state", ex);
        }
    }

    /** Make everyone visible to everyone again; the saved vanish state is kept. */
    public void shutdown() {
        // Every player is shown to every other player, but the vanished set and its file are left
        // as is, so restore applies vanish again on the next start.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (Player subject : Bukkit.getOnlinePlayers()) {
                if (!viewer.getUniqueId().equals(subject.getUniqueId())) {
                    viewer.showPlayer(plugin, subject);
                }
            }
        }
    }
}
