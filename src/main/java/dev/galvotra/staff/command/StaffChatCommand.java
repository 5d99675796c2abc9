package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.staff.StaffChatService;
import dev.galvotra.staff.staff.StaffToggles;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /sc [message…]} — with a message, says it in staff chat (the console may too); without one,
 * toggles whether the player's ordinary chat goes to staff chat instead of the public channel.
 */
public final class StaffChatCommand implements CommandExecutor {

  private final StaffChatService staffChat;
  private final StaffToggles toggles;
  private final Messages messages;

  public StaffChatCommand(StaffChatService staffChat, StaffToggles toggles, Messages messages) {
    this.staffChat = staffChat;
    this.toggles = toggles;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(StaffChatService.PERMISSION_CHAT)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    // A message is handled before the player check, which is what lets the console speak in staff
    // chat.
    if (args.length > 0) {
      // Words are joined with single spaces, so runs of spaces typed between words are not kept.
      staffChat.sendChat(sender, String.join(" ", args));
      return true;
    }
    // Only a player can have the toggle, because it redirects their own chat.
    if (!(sender instanceof Player player)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    // toggle returns the new state, true when ordinary chat now goes to staff chat.
    boolean on = toggles.toggle(player.getUniqueId(), StaffToggles.Mode.STAFF_CHAT);
    messages.send(player, on ? "staffchat.enabled" : "staffchat.disabled");
    return true;
  }
}
