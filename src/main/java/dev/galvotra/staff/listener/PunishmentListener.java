package dev.galvotra.staff.listener;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.punish.Punishment;
import dev.galvotra.staff.punish.PunishmentService;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Enforces the two player-facing consequences of a punishment:
 * <ul>
 *   <li><strong>Bans</strong> at {@link AsyncPlayerPreLoginEvent}, refusing the
 *       login with the ban's screen.</li>
 *   <li><strong>Mutes</strong> by cancelling the player's chat and any command the
 *       config marks as muted while they hold an active mute.</li>
 * </ul>
 */
public final class PunishmentListener implements Listener {
  private final PunishmentService punishments;
  private final StaffConfig config;
  private final Messages messages;

  public PunishmentListener(PunishmentService punishments, StaffConfig config, Messages messages) {
    this.punishments = punishments;
    this.config = config;
    this.messages = messages;
  }

  /** Screens a login against an active ban before it reaches the server. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    if (!punishments.isEnabled()) {
      return;
    }
    // At HIGH, refusals made by earlier handlers are already visible, and such a login keeps its
    // original result and screen.
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return; // already refused elsewhere
    }
    // Pre-login events are fired off the main thread, so this ban lookup runs asynchronously.
    Punishment ban = punishments.activeBan(event.getUniqueId());
    if (ban == null) {
      return;
    }
    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, punishments.screenFor(ban));
  }

  /** Silences an actively-muted player's chat. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onChat(AsyncPlayerChatEvent event) {
    // LOW with ignoreCancelled runs early and skips chat already cancelled. The event is usually
    // asynchronous, so activeMute may run off the main thread.
    if (!punishments.isEnabled()) {
      return;
    }
    Punishment mute = punishments.activeMute(event.getPlayer().getUniqueId());
    if (mute == null) {
      return;
    }
    event.setCancelled(true);
    tell(event.getPlayer(), mute);
  }

  /** Blocks an actively-muted player's commands. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    if (!punishments.isEnabled()) {
      return;
    }
    // The leading slash is dropped and only the first word is kept, lower-cased. "/Essentials:MSG
    // bob hi" gives "essentials:msg", then "msg" below. A bare "/" gives an empty name, which is
    // passed on as is.
    String command = event.getMessage().substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
    // Strip any plugin:-namespace so plugin:cmd and a bare vanilla cmd resolve the same.
    int colon = command.indexOf(':');
    if (colon >= 0) {
      command = command.substring(colon + 1);
    }
    // Only commands the config marks as muted are blocked.
    if (!config.isCommandMuted(command)) {
      return;
    }
    // The config check runs first, so commands that are not marked as muted never reach the mute
    // lookup.
    Punishment mute = punishments.activeMute(event.getPlayer().getUniqueId());
    if (mute == null) {
      return;
    }
    event.setCancelled(true);
    tell(event.getPlayer(), mute);
  }

  /**
   * All three placeholders are filled from the active mute, and chat and commands send the same
   * message.
   */
  private void tell(Player player, Punishment mute) {
    messages.send(
        player,
        "punish.muted-target",
        Messages.of("reason", mute.reason()),
        Messages.of("time", punishments.lengthOf(mute)),
        Messages.of("staff", mute.staffName()));
  }
}
