// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockPlaceEvent extends BlockEvent {

    public BlockPlaceEvent(Player player, Block block) {
        super(player, block);
    }
}
