package dev.galvotra.staff.listener;

import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.history.ActivityLog;
import dev.galvotra.staff.staff.StaffChatService;
import dev.galvotra.staff.staff.StaffToggles;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Feeds what players say, run and write to the staff channels: staff chat for staff who toggled it
 * on, the activity log, command spy and sign spy.
 */
public final class StaffChatListener implements Listener {
  private final StaffChatService staffChat;
  private final StaffToggles toggles;
  private final StaffConfig config;
  private final ActivityLog activity;

  public StaffChatListener(
      StaffChatService staffChat, StaffToggles toggles, StaffConfig config, ActivityLog activity) {
    this.staffChat = staffChat;
    this.toggles = toggles;
    this.config = config;
    this.activity = activity;
  }

  /**
   * NORMAL with ignoreCancelled runs after PunishmentListener's mute check at LOW, so a muted
   * player's line is neither diverted to staff chat nor logged. The event is usually asynchronous;
   * the toggles and the activity log are safe from any thread.
   */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onChat(AsyncPlayerChatEvent event) {
    Player player = event.getPlayer();
    // Losing the permission sends the line to public chat again, even with the toggle still set.
    if (toggles.isOn(player.getUniqueId(), StaffToggles.Mode.STAFF_CHAT)
        && player.hasPermission(StaffChatService.PERMISSION_CHAT)) {
      event.setCancelled(true);
      staffChat.sendChat(player, event.getMessage());
      return;
    }
    activity.recordChat(player.getUniqueId(), event.getMessage());
  }

  /**
   * MONITOR with ignoreCancelled: only commands that go through (not muted, not refused to a
   * frozen player) are logged and relayed, and nothing here changes the event.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    // Commands that carry passwords are kept out of both the log and command spy.
    if (config.isHiddenFromSpy(FreezeListener.commandName(event.getMessage()))) {
      return;
    }
    Player player = event.getPlayer();
    activity.recordCommand(player.getUniqueId(), event.getMessage());
    staffChat.reportCommand(player, event.getMessage());
  }

  /** MONITOR with ignoreCancelled: only signs that are actually written are relayed. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSign(SignChangeEvent event) {
    List<String> written = new ArrayList<>();
    for (String line : event.getLines()) {
      if (!line.isBlank()) {
        written.add(line);
      }
    }
    // An empty sign says nothing worth relaying.
    if (written.isEmpty()) {
      return;
    }
    Block block = event.getBlock();
    staffChat.reportSign(
        event.getPlayer(),
        String.join(" | ", written),
        block.getWorld().getName() + " " + block.getX() + ", " + block.getY() + ", " + block.getZ());
  }
}
