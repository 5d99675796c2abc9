package dev.galvotra.staff.listener;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.freeze.FrozenPlayer;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Holds a frozen player in place for the length of their check: walking off, commands other than
 * the configured few, breaking and placing blocks, dropping items and hitting entities are
 * refused, each with a message naming the check's staff and the Discord link. Chat stays open so
 * the player can talk to staff.
 *
 * <p>Every handler runs at {@link EventPriority#HIGH} and skips cancelled events: it sees what
 * earlier handlers decided, and an action already refused elsewhere (a muted command, say) is not
 * refused and announced a second time.
 */
public final class FreezeListener implements Listener {
  private final FreezeService freezes;
  private final StaffConfig config;
  private final Messages messages;

  public FreezeListener(FreezeService freezes, StaffConfig config, Messages messages) {
    this.freezes = freezes;
    this.config = config;
    this.messages = messages;
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onMove(PlayerMoveEvent event) {
    Location from = event.getFrom();
    Location to = event.getTo();
    // Moves inside the same block (looking around, jitter) are let through, and they are most
    // moves, so the freeze lookup only runs once the block changes.
    if (from.getBlockX() == to.getBlockX()
        && from.getBlockY() == to.getBlockY()
        && from.getBlockZ() == to.getBlockZ()) {
      return;
    }
    Player player = event.getPlayer();
    FrozenPlayer check = freezes.check(player.getUniqueId()).orElse(null);
    if (check == null) {
      return;
    }
    // The anchor is set once the freeze is applied on the player's thread; a move before that
    // falls back to where the player came from.
    Location anchor = freezes.anchorFor(player.getUniqueId());
    Location back = (anchor != null ? anchor : from).clone();
    // The new yaw and pitch are kept, so the player can still look around.
    back.setYaw(to.getYaw());
    back.setPitch(to.getPitch());
    event.setTo(back);
    tell(player, check, "check.blocked-move");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    if (config.isAllowedWhileFrozen(commandName(event.getMessage()))) {
      return;
    }
    refuse(event, event.getPlayer(), "check.blocked-command");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    refuse(event, event.getPlayer(), "check.blocked-break");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    refuse(event, event.getPlayer(), "check.blocked-place");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDrop(PlayerDropItemEvent event) {
    refuse(event, event.getPlayer(), "check.blocked-drop");
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHit(EntityDamageByEntityEvent event) {
    if (event.getDamager() instanceof Player player) {
      refuse(event, player, "check.blocked-hit");
    }
  }

  /**
   * The command's name as PunishmentListener.onCommand reads it, so the mute, freeze and spy
   * lists in the config all match the same names: first word without the slash, lower-cased,
   * any plugin namespace dropped ("/Essentials:MSG bob hi" gives "msg").
   */
  static String commandName(String message) {
    String command = message.substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
    int colon = command.indexOf(':');
    return colon >= 0 ? command.substring(colon + 1) : command;
  }

  /** Cancels the action and tells the player why, if they are frozen. */
  private void refuse(Cancellable event, Player player, String key) {
    FrozenPlayer check = freezes.check(player.getUniqueId()).orElse(null);
    if (check == null) {
      return;
    }
    event.setCancelled(true);
    tell(player, check, key);
  }

  private void tell(Player player, FrozenPlayer check, String key) {
    messages.send(
        player,
        key,
        Messages.of("staff", check.staffName()),
        Messages.of("discord", config.discordUrl()));
  }
}
