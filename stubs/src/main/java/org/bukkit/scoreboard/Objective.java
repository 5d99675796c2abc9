// Stand-in for the Bukkit API: one column of scores, shown in a display slot.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Objective {

    private final String displayName;
    private final Map<String, Integer> scores = new ConcurrentHashMap<>();
    private volatile DisplaySlot slot;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        // Unlike Bukkit, other objectives keep this slot too.
        this.slot = slot;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /** Entry to score, for the board and the stand-in's screen. */
    public Map<String, Integer> scores() {
        return scores;
    }
}
