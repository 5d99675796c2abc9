package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.staff.SpectatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /spec [player]} — spectator mode for watching a player unseen.
 *
 * <p>Without a name it toggles spectator mode; leaving puts the staff member back in the game mode and
 * place they started from. With a name it enters spectator mode if needed and moves to that player.
 */
public final class SpecCommand implements CommandExecutor, TabCompleter {

  private final SpectatorService spectators;
  private final FreezeService freezes;
  private final Messages messages;

  public SpecCommand(SpectatorService spectators, FreezeService freezes, Messages messages) {
    this.spectators = spectators;
    this.freezes = freezes;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(SpectatorService.PERMISSION)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (!(sender instanceof Player player)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    // Spectator mode would free a player under a check.
    if (freezes.isFrozen(player.getUniqueId())) {
      messages.send(player, "spectator.frozen");
      return true;
    }

    if (args.length == 0) {
      // True means the player is now in spectator mode.
      boolean watching = spectators.toggle(player);
      messages.send(player, watching ? "spectator.enabled" : "spectator.disabled");
      return true;
    }

    // Only an online player can be watched, because the teleport needs their current location.
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      messages.send(player, "generic.player-not-found", Messages.of("player", args[0]));
      return true;
    }
    // Entered before the teleport, so the origin saved is where the staff member stood, not where
    // the target is.
    spectators.enter(player);
    // The target's location is taken once, so the staff member arrives where the target stood and
    // does not follow them afterwards.
    PlatformScheduler.teleport(player, target.getLocation());
    messages.send(player, "spectator.watching", Messages.of("player", target.getName()));
    return true;
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(SpectatorService.PERMISSION) || args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    // The sender's own name is offered too; with their own name they enter spectator mode and move
    // to where they already stand.
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
        matches.add(player.getName());
      }
    }
    return matches;
  }
}
