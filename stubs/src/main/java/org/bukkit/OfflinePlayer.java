// Stand-in for the Bukkit API: an account the server knows of, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean isBanned();

    boolean hasPlayedBefore();
}
