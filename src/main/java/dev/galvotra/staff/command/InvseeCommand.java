/*
 * Opens another online player's live inventory or ender chest in front of the viewing player, with
 * one class serving both commands and a constructor flag choosing the variant. A command passes
 * checks in a fixed order: view permission, then that the sender is a player, then that an
 * argument was given, then an exact online name, and finally that the target is not the viewer.
 * Tab completion offers online names that match the typed prefix and leaves out the sender.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /invsee} and {@code /ecsee} — view (and, with a permission, edit) another player's inventory.
 *
 * <p>{@code /invsee} opens the player's inventory; {@code /ecsee} shows their ender chest.
 */
public final class InvseeCommand implements CommandExecutor, TabCompleter {

  public static final String PERMISSION_VIEW = "sxstaff.invsee";
  public static final String PERMISSION_EDIT = "sxstaff.invsee.edit";

  private final Messages messages;
  /**
   * Fixed for each instance: true makes this the ender-chest variant, which changes both the
   * inventory opened and the usage key.
   */
  private final boolean enderChest;

  public InvseeCommand(Messages messages, boolean enderChest) {
    this.messages = messages;
    this.enderChest = enderChest;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION_VIEW)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    // The permission is checked first, so console without the permission sees no-permission rather
    // than players-only; a non-player has no inventory view to open.
    if (!(sender instanceof Player viewer)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    if (args.length < 1) {
      messages.send(sender, enderChest ? "invsee.ecsee-usage" : "invsee.usage");
      return true;
    }

    // This is an exact-name lookup, so a partial name such as "Ste" finds nobody, and offline
    // players are never reached.
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      messages.send(sender, "generic.player-not-found", Messages.of("player", args[0]));
      return true;
    }
    // UUIDs are compared rather than names, so case differences in the typed name cannot slip past
    // this check.
    if (target.getUniqueId().equals(viewer.getUniqueId())) {
      messages.send(sender, "invsee.not-yourself");
      return true;
    }

    // The live inventory itself is opened, not a copy.
    Inventory shown = enderChest ? target.getEnderChest() : target.getInventory();
    viewer.openInventory(shown);

    // This is read only after the inventory is open, and here it selects which confirmation key is
    // sent.
    boolean editable = viewer.hasPermission(PERMISSION_EDIT);
    messages.send(viewer, editable ? "invsee.opened-editable" : "invsee.opened",
        Messages.of("player", target.getName()));
    return true;
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION_VIEW) || args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    for (Player player : Bukkit.getOnlinePlayers()) {
      // The sender's own name is skipped, matching the not-yourself refusal in onCommand.
      if (sender instanceof Player viewer && player.getUniqueId().equals(viewer.getUniqueId())) {
        continue;
      }
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
        matches.add(player.getName());
      }
    }
    return matches;
  }
}
