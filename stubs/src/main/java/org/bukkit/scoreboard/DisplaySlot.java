// Stand-in for the Bukkit API.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    /**
     * Bukkit has more slots than this one.
     */
    SIDEBAR
}
