// Stand-in for the Bukkit API: the lines a player wrote on a sign.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class SignChangeEvent extends BlockEvent {

    private final String[] lines;

    public SignChangeEvent(Player player, Block block, String[] lines) {
        super(player, block);
        this.lines = lines;
    }

    public String[] getLines() {
        return lines;
    }
}
