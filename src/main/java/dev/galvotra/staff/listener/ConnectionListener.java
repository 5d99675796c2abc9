package dev.galvotra.staff.listener;

import dev.galvotra.staff.alt.AltTracker;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.freeze.FreezeDisplay;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.staff.SpectatorService;
import dev.galvotra.staff.staff.StaffToggles;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Owns join/quit-driven behaviour: the join flow (freeze handling, spectator
 * return, alt tracking, banned-alt warning) and the quit flow (freeze and
 * spectator handling, forget any per-player display and toggle state).
 *
 * <p>Registered at {@link EventPriority#MONITOR}: it observes the outcome and
 * acts after the join/quit is otherwise settled, never cancelling it.
 */
public final class ConnectionListener implements Listener {
  private final FreezeService freezes;
  private final FreezeDisplay display;
  private final StaffToggles toggles;
  private final AltTracker alts;
  private final SpectatorService spectators;
  private final StaffConfig config;
  private final Messages messages;

  public ConnectionListener(
      FreezeService freezes,
      FreezeDisplay display,
      StaffToggles toggles,
      AltTracker alts,
      SpectatorService spectators,
      StaffConfig config,
      Messages messages) {
    this.freezes = freezes;
    this.display = display;
    this.toggles = toggles;
    this.alts = alts;
    this.spectators = spectators;
    this.config = config;
    this.messages = messages;
  }

  /**
   * MONITOR runs after every other join handler, and nothing here changes the event.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player joiner = event.getPlayer();
    // Freeze handling runs first, for every joiner, before the spectator return and alt steps.
    freezes.handleJoin(joiner);
    if (spectators.handleJoin(joiner)) {
      messages.send(joiner, "spectator.returned");
    }
    // The banned-alt warning is reached only when alt tracking is on. warnOnBannedAlt alone sends
    // nothing.
    if (config.trackAlts()) {
      alts.record(joiner);
      if (config.warnOnBannedAlt()) {
        warnAboutBannedAlts(joiner);
      }
    }
  }

  /**
   * Warns the online staff holding {@code sxstaff.alts} (and the console) if any
   * known alt of the joining player is currently banned.
   */
  private void warnAboutBannedAlts(Player joiner) {
    List<String> bannedNames = new ArrayList<>();
    for (AltTracker.Match match : alts.findAlts(joiner.getUniqueId())) {
      // Ban state is read through the offline player, so alts that are not online are still
      // checked.
      if (Bukkit.getOfflinePlayer(match.playerId()).isBanned()) {
        bannedNames.add(match.name());
      }
    }
    // With no banned alts, neither staff nor console hear anything.
    if (bannedNames.isEmpty()) {
      return;
    }
    // The joiner is online too, so a joiner holding sxstaff.alts receives the warning about
    // themselves.
    for (Player online : Bukkit.getOnlinePlayers()) {
      if (online.hasPermission("sxstaff.alts")) {
        messages.send(
            online,
            "alts.banned-alt-joined",
            Messages.of("player", joiner.getName()),
            Messages.of("alts", String.join(", ", bannedNames)));
      }
    }
    // The console always gets the same rendered message, even when no online staff hold the
    // permission.
    Bukkit.getConsoleSender().sendMessage(
        messages.render(
            "alts.banned-alt-joined",
            Messages.of("player", joiner.getName()),
            Messages.of("alts", String.join(", ", bannedNames))));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    // Freeze and spectator quit handling run before the per-player display and toggle state below
    // is dropped.
    freezes.handleQuit(event.getPlayer());
    spectators.handleQuit(event.getPlayer());
    // Drop any per-player freeze display state.
    display.forget(event.getPlayer().getUniqueId());
    // Session-only staff toggles reset when they log off.
    toggles.forget(event.getPlayer().getUniqueId());
  }
}
