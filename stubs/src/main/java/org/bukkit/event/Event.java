// Stand-in for the Bukkit API: the base of every event the plugin listens to.
package org.bukkit.event;

public abstract class Event {
}
