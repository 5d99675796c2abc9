// Stand-in for the Bukkit API: a world is a name and a spawn point.
package org.bukkit;

public final class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed for every world here, unlike Bukkit, where each world keeps its own spawn.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }
}
