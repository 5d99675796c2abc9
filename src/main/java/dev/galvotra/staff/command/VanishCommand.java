package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.staff.VanishService;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /vanish} — hides the staff member from players who may not see vanished staff, or shows them
 * again. The rest of staff is told either way, so nobody mistakes a vanished colleague for gone.
 */
public final class VanishCommand implements CommandExecutor, TabCompleter {

  private final VanishService vanish;
  private final Messages messages;

  public VanishCommand(VanishService vanish, Messages messages) {
    this.vanish = vanish;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Permission comes first, so a sender lacking it is refused before the player check. The
    // console normally holds every permission and so reaches the players-only line.
    if (!sender.hasPermission(VanishService.PERMISSION_VANISH)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (!(sender instanceof Player player)) {
      messages.send(sender, "generic.players-only");
      return true;
    }

    // Returns the new state: true when the player is now hidden.
    boolean hidden = vanish.toggle(player);
    messages.send(player, hidden ? "vanish.enabled" : "vanish.disabled");
    // Runs after the toggle, so the staff line names the state the player is now in.
    vanish.announceToStaff(player, hidden ? "vanish.staff-vanished" : "vanish.staff-reappeared");
    return true;
  }

  /** Takes no arguments; an empty list keeps the server from suggesting player names. */
  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    return List.of();
  }
}
