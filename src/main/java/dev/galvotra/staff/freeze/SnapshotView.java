package dev.galvotra.staff.freeze;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The holder of an inventory opened from a snapshot; InvseeListener tells such views apart by it
 * and keeps them read-only.
 */
public final class SnapshotView implements InventoryHolder {

   /** Set by InventorySnapshot right after the inventory is created, as the holder comes first. */
   Inventory inventory;

   @Override
   public Inventory getInventory() {
      return this.inventory;
   }
}
