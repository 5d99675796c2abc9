/*
 * Toggles one spy mode for the player who runs it. Mode, permission and message-key prefix are
 * fixed per instance, so one class serves several commands.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.staff.StaffToggles;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /cmdspy} and {@code /signspy} — one executor per spy mode, each built with its mode, its
 * permission and the prefix of its {@code .enabled}/{@code .disabled} messages.
 */
public final class SpyCommand implements CommandExecutor {

  private final StaffToggles toggles;
  private final Messages messages;
  private final StaffToggles.Mode mode;
  private final String permission;
  private final String keyPrefix;

  public SpyCommand(StaffToggles toggles, Messages messages, StaffToggles.Mode mode, String permission,
      String keyPrefix) {
    this.toggles = toggles;
    this.messages = messages;
    this.mode = mode;
    this.permission = permission;
    this.keyPrefix = keyPrefix;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Permission is checked before the player check, so a console without it gets the
    // no-permission reply.
    if (!sender.hasPermission(permission)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (!(sender instanceof Player player)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    // toggle returns the new state, which picks the message: a prefix p gives p.enabled or
    // p.disabled.
    boolean on = toggles.toggle(player.getUniqueId(), mode);
    messages.send(player, keyPrefix + (on ? ".enabled" : ".disabled"));
    return true;
  }
}
