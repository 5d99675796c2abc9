// Stand-in for the Bukkit API: the plugin passes no flags.
package org.bukkit.boss;

public enum BarFlag {
}
