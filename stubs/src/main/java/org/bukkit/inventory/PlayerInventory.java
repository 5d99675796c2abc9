// Stand-in for the Bukkit API: a player's 36 storage slots, then four armour slots and the off-hand.
package org.bukkit.inventory;

public final class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder owner, String title) {
        super(owner, 41, title);
    }
}
