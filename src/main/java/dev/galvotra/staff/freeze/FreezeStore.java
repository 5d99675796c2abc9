/*
 * Saves active checks as YAML under a "checks" section, with one subsection per player UUID
 * holding that record's fields. save rebuilds the whole document from the checks it is given, so
 * the file mirrors the set passed in by the latest call. load returns an empty list when the file
 * or the section is missing. It skips entries whose key or staff id is not a valid UUID.
 */
package dev.galvotra.staff.freeze;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class FreezeStore {

   private final Logger logger;
   private final File file;

   public FreezeStore(Logger logger, File file) {
      this.logger = logger;
      this.file = file;
   }

   /**
    * Missing numeric fields are read as 0, which FrozenPlayer treats as no deadline and as online.
    */
   public List<FrozenPlayer> load() {
      List<FrozenPlayer> loaded = new ArrayList<>();
      if (!this.file.exists()) {
         return loaded;
      } else {
         YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
         ConfigurationSection root = yaml.getConfigurationSection("checks");
         if (root == null) {
            return loaded;
         } else {
            for (String key : root.getKeys(false)) {
               ConfigurationSection entry = root.getConfigurationSection(key);
               if (entry != null) {
                  try {
                     // The empty string that save writes for a console sender makes rawStaff blank
                     // here, and it becomes a null staffId.
                     String rawStaff = entry.getString("staff-id");
                     loaded.add(
                        new FrozenPlayer(
                           UUID.fromString(key),
                           entry.getString("player-name", "unknown"),
                           rawStaff != null && !rawStaff.isBlank() ? UUID.fromString(rawStaff) : null,
                           entry.getString("staff-name", "Console"),
                           entry.getString("reason", ""),
                           entry.getLong("frozen-at"),
                           entry.getLong("deadline"),
                           entry.getLong("offline-since")
                        )
                     );
                  } catch (IllegalArgumentException ex) {
                     // UUID.fromString throws IllegalArgumentException for a malformed key or
                     // staff id; only that entry is lost, and the rest still load.
                     this.logger.log(Level.WARNING, "Skipping an unreadable screenshare entry: " + key, ex);
                  }
               }
            }

            return loaded;
         }
      }
   }

   /**
    * An empty set of checks writes a document with no checks section, which load reads back as an
    * empty list.
    */
   public void save(Iterable<FrozenPlayer> checks) {
      YamlConfiguration yaml = new YamlConfiguration();

      for (FrozenPlayer check : checks) {
         String path = "checks." + check.playerId();
         yaml.set(path + ".player-name", check.playerName());
         yaml.set(path + ".staff-id", check.staffId() == null ? "" : check.staffId().toString());
         yaml.set(path + ".staff-name", check.staffName());
         yaml.set(path + ".reason", check.reason());
         yaml.set(path + ".frozen-at", check.frozenAt());
         yaml.set(path + ".deadline", check.deadline());
         yaml.set(path + ".offline-since", check.offlineSince());
      }

      try {
         // Creates any missing parent folders first; if that fails, yaml.save reports the
         // IOException caught below.
         File parent = this.file.getParentFile();
         if (parent != null) {
            parent.mkdirs();
         }

         yaml.save(this.file);
      } catch (IOException ex) {
         this.logger.log(Level.SEVERE, "Could not save active screenshare checks. A restart would release everyone currently frozen.", ex);
      }
   }
}
