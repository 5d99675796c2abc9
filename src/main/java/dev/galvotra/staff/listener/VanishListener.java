/*
 * Applies vanish state when players join and quit, and stops vanished players from picking up
 * items or being targeted by mobs. Each behaviour is gated by its own config switch. VanishService
 * holds who is vanished, and join runs at LOWEST so the join message can be cleared before later
 * listeners see it.
 */
package dev.galvotra.staff.listener;

import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.staff.VanishService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class VanishListener implements Listener {
  private final VanishService vanish;
  private final StaffConfig config;

  public VanishListener(VanishService vanish, StaffConfig config) {
    this.vanish = vanish;
    this.config = config;
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // Re-enter vanish on join for a player still marked vanished (or auto-vanish
    // when configured), but only if they hold the vanish permission.
    boolean mayVanish = player.hasPermission("sxstaff.vanish");
    // Two cases show the logic. A player marked vanished who lost the permission gives hidden true
    // and mayVanish false, so their state is cleared. A staff member not marked vanished, with
    // auto-vanish on, gives hidden true and is vanished.
    boolean hidden = vanish.isVanished(player.getUniqueId())
        || (mayVanish && config.vanishAutoOnJoin());
    if (hidden) {
      if (!mayVanish) {
        // A vanished-but-not-staff uuid is stale (perm revoked while away): clear state.
        vanish.setVanished(player, false);
        hidden = false;
      } else {
        if (config.vanishSilentJoinQuit()) {
          event.setJoinMessage(null);
        }
        vanish.setVanished(player, true);
        vanish.announceToStaff(player, "vanish.staff-joined");
      }
    }
    // This runs after the stale case resets hidden, so a cleared player who still holds
    // sxstaff.use gets the online announcement instead of the vanish one.
    if (!hidden && config.announceStaffJoin() && player.hasPermission("sxstaff.use")) {
      vanish.announceToStaff(player, "vanish.staff-online");
    }
    // This runs for every joiner, whichever branch above was taken.
    vanish.applyAllTo(player);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void onQuit(PlayerQuitEvent event) {
    // The quit message is dropped only for players still vanished at quit, and only when silent
    // join/quit is enabled.
    if (vanish.isVanished(event.getPlayer().getUniqueId()) && config.vanishSilentJoinQuit()) {
      event.setQuitMessage(null);
    }
  }

  /**
   * ignoreCancelled skips pickups that an earlier listener already refused.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent event) {
    if (!config.vanishNoPickup()) {
      return;
    }
    if (event.getEntity() instanceof Player player
        && vanish.isVanished(player.getUniqueId())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTarget(EntityTargetLivingEntityEvent event) {
    if (!config.vanishNoMobTarget()) {
      return;
    }
    if (event.getTarget() instanceof Player player
        && vanish.isVanished(player.getUniqueId())) {
      event.setCancelled(true);
      // Cancelling alone still leaves the target set on the event, so it is also set to null.
      event.setTarget(null);
    }
  }
}
