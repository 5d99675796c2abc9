// Stand-in for the Bukkit API: named objectives, each scoring text entries.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class Scoreboard {

    private final Map<String, Objective> objectives = new ConcurrentHashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /**
     * The criteria argument is ignored, unlike Bukkit, where it sets the objective's criteria.
     */
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** The objective shown in a display slot, or null. */
    public Objective getObjective(DisplaySlot slot) {
        // Several objectives can hold the same slot here, and the first one met in the map's order
        // wins; in Bukkit a slot shows at most one objective.
        for (Objective objective : objectives.values()) {
            if (objective.getDisplaySlot() == slot) {
                return objective;
            }
        }
        return null;
    }

    public Set<String> getEntries() {
        Set<String> entries = new TreeSet<>();
        for (Objective objective : objectives.values()) {
            entries.addAll(objective.scores().keySet());
        }
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) {
            objective.scores().remove(entry);
        }
    }
}
