package dev.galvotra.staff.freeze;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Copies of a player's inventory taken when they are frozen, one YAML file per player under the
 * snapshots folder. A new capture overwrites the older one, as only the newest counts.
 */
public final class InventorySnapshot {

   private static final int VIEW_SIZE = 54;

   private final Logger logger;
   private final File folder;

   public InventorySnapshot(Logger logger, File folder) {
      this.logger = logger;
      this.folder = folder;
   }

   /** Runs on the player's thread, since it reads their live inventory. */
   public void capture(Player player, String reason, String staffName) {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.set("name", player.getName());
      yaml.set("reason", reason);
      yaml.set("staff", staffName);
      yaml.set("taken-at", System.currentTimeMillis());
      // Storage (hotbar first), then armour and off-hand, in the player inventory's own slot
      // order; empty slots stay in the list as nulls so every item keeps its index.
      yaml.set("items", Arrays.asList(player.getInventory().getContents()));

      try {
         this.folder.mkdirs();
         yaml.save(fileFor(player.getUniqueId()));
      } catch (IOException ex) {
         this.logger.log(Level.WARNING, "Could not save the inventory snapshot of " + player.getName(), ex);
      }
   }

   public File find(UUID playerId) {
      File file = fileFor(playerId);
      return file.isFile() ? file : null;
   }

   /**
    * A chest-sized copy laid out by the player inventory's slot numbers: hotbar in the first row,
    * storage in the next three, armour and off-hand from slot 36.
    */
   public Inventory open(File file, String title) {
      YamlConfiguration yaml = new YamlConfiguration();
      try {
         yaml.load(file);
      } catch (IOException | InvalidConfigurationException ex) {
         this.logger.log(Level.WARNING, "Could not read the inventory snapshot " + file.getName(), ex);
         return null;
      }

      SnapshotView holder = new SnapshotView();
      Inventory view = Bukkit.createInventory(holder, VIEW_SIZE, title);
      holder.inventory = view;
      List<?> items = yaml.getList("items", List.of());
      for (int slot = 0; slot < items.size() && slot < VIEW_SIZE; slot++) {
         if (items.get(slot) instanceof ItemStack item) {
            view.setItem(slot, item);
         }
      }
      return view;
   }

   private File fileFor(UUID playerId) {
      return new File(this.folder, playerId + ".yml");
   }
}
