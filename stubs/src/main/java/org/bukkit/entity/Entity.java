// Stand-in for the Bukkit API: anything in a world; the plugin only tells players apart from it.
package org.bukkit.entity;

public interface Entity {
}
