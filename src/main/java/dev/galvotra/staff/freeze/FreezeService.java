/*
 * Runs the lifecycle of a screenshare check: freezing, release, punishment, quitting and
 * rejoining, and a periodic tick that expires checks or redraws them. Active checks live in the
 * frozen map keyed by player UUID. Each change to that map is followed by persist, which writes
 * the whole map through FreezeStore so that restore can rebuild it at startup. Work on a player
 * goes to the scheduler's per-player task through onPlayerThread and is dropped if the player is
 * offline. Restrictions store the player's location and original speeds in anchors and
 * savedSpeeds, and clearRestrictions undoes them. Outcomes go to CheckLog, the webhook, and either
 * built-in bans or a console command.
 */
package dev.galvotra.staff.freeze;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.discord.DiscordWebhook;
import dev.galvotra.staff.discord.WebhookMessage;
import dev.galvotra.staff.history.CheckLog;
import dev.galvotra.staff.history.CheckOutcome;
import dev.galvotra.staff.history.NoteBook;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.punish.PunishmentService;
import dev.galvotra.staff.util.Durations;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class FreezeService {

   private final Plugin plugin;
   private final StaffConfig config;
   private final Messages messages;
   private final PlatformScheduler scheduler;
   private final FreezeStore store;
   private final FreezeDisplay display;
   private final DiscordWebhook webhook;
   private final InventorySnapshot snapshots;
   private final CheckLog history;
   private final NoteBook notes;
   private final PunishmentService punishments;
   /**
    * Holds at most one check per player. release and punish both begin by removing the entry, so
    * whichever call removes it first acts, and any other call returns false.
    */
   private final Map<UUID, FrozenPlayer> frozen = new ConcurrentHashMap<>();
   /**
    * The location captured each time restrictions are applied, exposed through anchorFor.
    */
   private final Map<UUID, Location> anchors = new ConcurrentHashMap<>();
   /**
    * Stores walk and fly speed as {walk, fly}; putIfAbsent keeps the original values if
    * restrictions are applied again before being cleared, so the zeroed speeds never overwrite
    * them.
    */
   private final Map<UUID, float[]> savedSpeeds = new ConcurrentHashMap<>();

   public FreezeService(
      Plugin plugin,
      StaffConfig config,
      Messages messages,
      PlatformScheduler scheduler,
      FreezeStore store,
      FreezeDisplay display,
      DiscordWebhook webhook,
      InventorySnapshot snapshots,
      CheckLog history,
      NoteBook notes,
      PunishmentService punishments
   ) {
      this.plugin = plugin;
      this.config = config;
      this.messages = messages;
      this.scheduler = scheduler;
      this.store = store;
      this.display = display;
      this.webhook = webhook;
      this.snapshots = snapshots;
      this.history = history;
      this.notes = notes;
      this.punishments = punishments;
   }

   /**
    * Only refills the map; restrictions and display are applied later, when handleJoin runs for
    * each returning player.
    */
   public void restore() {
      for (FrozenPlayer check : this.store.load()) {
         this.frozen.put(check.playerId(), check);
      }

      if (!this.frozen.isEmpty()) {
         this.plugin.getLogger().info("Restored " + this.frozen.size() + " screenshare check(s) from disk");
      }
   }

   public boolean isFrozen(UUID playerId) {
      return this.frozen.containsKey(playerId);
   }

   public Optional<FrozenPlayer> check(UUID playerId) {
      return Optional.ofNullable(this.frozen.get(playerId));
   }

   public Collection<FrozenPlayer> active() {
      // Returns a copy, so callers neither see nor cause later changes to the live map.
      return List.copyOf(this.frozen.values());
   }

   public boolean freeze(Player target, CommandSender staff, String reason) {
      if (this.frozen.containsKey(target.getUniqueId())) {
         return false;
      } else {
         long now = System.currentTimeMillis();
         // A configured duration of 0 yields deadline 0, meaning no limit. Example: duration
         // 300000 and now 1000 give deadline 301000.
         long deadline = this.config.checkDurationMillis() == 0L ? 0L : now + this.config.checkDurationMillis();
         // A console sender has no UUID, so staffId is null; FreezeStore saves that as an empty
         // string.
         UUID staffId = staff instanceof Player player ? player.getUniqueId() : null;
         FrozenPlayer check = new FrozenPlayer(target.getUniqueId(), target.getName(), staffId, staff.getName(), reason, now, deadline, 0L);
         // putIfAbsent, so of two staff freezing the same player at once only the first check stands.
         if (this.frozen.putIfAbsent(target.getUniqueId(), check) != null) {
            return false;
         }
         this.persist();
         // The inventory snapshot is taken before restrictions and the display are applied, all in
         // the target's own scheduled task.
         onPlayerThread(target.getUniqueId(), player -> {
            if (this.config.snapshotInventory()) {
               this.snapshots.capture(player, reason, staff.getName());
            }

            applyRestrictions(player);
            this.display.show(player, check);
            this.messages
               .send(
                  player,
                  "check.started",
                  Messages.of("staff", staff.getName()),
                  Messages.of("reason", reason),
                  Messages.of("discord", this.config.discordUrl())
               );
            this.display.sendDiscordLink(player, this.config.discordUrl());
         });
         int written = this.notes.countFor(target.getUniqueId());
         int previous = this.history.forPlayer(target.getUniqueId()).size();
         // Staff are told about earlier notes or checks only when at least one of them exists.
         if (written > 0 || previous > 0) {
            this.messages
               .send(
                  staff,
                  "check.prior-record",
                  Messages.of("player", target.getName()),
                  Messages.of("notes", String.valueOf(written)),
                  Messages.of("checks", String.valueOf(previous))
               );
         }

         if (this.config.webhookOnFreeze()) {
            this.webhook
               .send(
                  WebhookMessage.of("Screenshare started", 0x22D3EE)
                     .field("Player", target.getName(), true)
                     .field("Staff", staff.getName(), true)
                     .field("Reason", reason, false)
                     .mention(this.config.webhookMentionCheck())
                     .footer("SxStaff")
               );
         }

         return true;
      }
   }

   public boolean release(UUID playerId) {
      return this.release(playerId, CheckOutcome.PASSED);
   }

   /**
    * The PASSED message is also sent when a timeout ends in release, because every outcome shares
    * this path.
    */
   private boolean release(UUID playerId, CheckOutcome outcome) {
      FrozenPlayer check = this.frozen.remove(playerId);
      if (check == null) {
         return false;
      } else {
         this.persist();
         this.history.record(check, outcome, "", System.currentTimeMillis());
         onPlayerThread(playerId, player -> {
            clearRestrictions(player);
            this.display.clear(player);
            this.messages.send(player, "check.passed");
         });
         if (this.config.webhookOnRelease()) {
            this.webhook
               .send(
                  WebhookMessage.of("Screenshare passed", 0x34D399)
                     .field("Player", check.playerName(), true)
                     .field("Staff", check.staffName(), true)
                     .footer("SxStaff")
               );
         }

         return true;
      }
   }

   public boolean punish(UUID playerId, String reason) {
      return this.punish(playerId, reason, CheckOutcome.FAILED);
   }

   /**
    * When the player is online, clearing the restrictions and running the punishment share one
    * scheduled task for that player; otherwise the punishment runs at once on the calling thread.
    */
   private boolean punish(UUID playerId, String reason, CheckOutcome outcome) {
      FrozenPlayer check = this.frozen.remove(playerId);
      if (check == null) {
         return false;
      } else {
         this.persist();
         this.history.record(check, outcome, reason, System.currentTimeMillis());
         if (this.config.webhookOnPunish()) {
            this.webhook
               .send(
                  WebhookMessage.of("Screenshare failed", 0xEF4444)
                     .field("Player", check.playerName(), true)
                     .field("Staff", check.staffName(), true)
                     .field("Reason", reason, false)
                     .footer("SxStaff")
               );
         }

         Player player = Bukkit.getPlayer(playerId);
         if (player != null && player.isOnline()) {
            this.scheduler.forPlayer(player, () -> {
               // The player may leave before the task runs; the visuals are then skipped, but the
               // punishment still runs.
               if (player.isOnline()) {
                  clearRestrictions(player);
                  this.display.clear(player);
               }
   
               runPunishment(check.playerName(), reason);
            });
            return true;
         } else {
            runPunishment(check.playerName(), reason);
            return true;
         }
      }
   }

   /**
    * Uses the online player's UUID when the exact name matches, and otherwise resolves it through
    * the offline-player lookup by name.
    */
   private void banWithThisPlugin(String playerName, String reason) {
      Player online = Bukkit.getPlayerExact(playerName);
      UUID playerId = online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(playerName).getUniqueId();
      this.punishments.ban("SxStaff", playerId, playerName, reason, 0L);
      this.plugin.getLogger().info("Screenshare punishment for " + playerName + ": banned (" + reason + ")");
   }

   /**
    * Online status is checked both before scheduling and when the task runs; in either case an
    * offline player means the action is dropped silently.
    */
   private void onPlayerThread(UUID playerId, Consumer<Player> action) {
      Player player = Bukkit.getPlayer(playerId);
      if (player != null && player.isOnline()) {
         this.scheduler.forPlayer(player, () -> {
            if (player.isOnline()) {
               action.accept(player);
            }
         });
      }
   }

   /**
    * With a command template, %player% and %reason% are replaced and the result runs as the
    * console on the global scheduler. Example: "ban %player% %reason%" with Steve and Cheating
    * becomes "ban Steve Cheating". With a blank template only a warning is logged, and the check
    * has already been removed by then.
    */
   private void runPunishment(String playerName, String reason) {
      if (this.config.useBuiltInPunishments()) {
         this.banWithThisPlugin(playerName, reason);
      } else {
         String template = this.config.banCommand();
         if (template != null && !template.isBlank()) {
            String command = template.replace("%player%", playerName).replace("%reason%", reason);
            this.scheduler.global(() -> {
               try {
                  Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                  this.plugin.getLogger().info("Screenshare punishment for " + playerName + ": " + command);
               } catch (RuntimeException ex) {
                  this.plugin.getLogger().log(Level.SEVERE, "The punishment command failed: " + command, ex);
               }
            });
         } else {
            this.plugin.getLogger().warning("No punishment command configured; " + playerName + " was released instead of punished");
         }
      }
   }

   /**
    * The check stays in the map, stamped with the time the player went offline. The restrictions
    * are cleared right away on the calling thread, not through the scheduler.
    */
   public void handleQuit(Player player) {
      FrozenPlayer check = this.frozen.get(player.getUniqueId());
      if (check != null) {
         this.frozen.put(player.getUniqueId(), check.markOffline(System.currentTimeMillis()));
         this.persist();
         clearRestrictions(player);
         if (this.config.banOnQuit()) {
            this.notifyStaff("check.quit-warning", check.playerName(), check.staffName());
         }

         if (this.config.webhookOnQuit()) {
            this.webhook
               .send(
                  WebhookMessage.of("Left during a screenshare", 0xF59E0B)
                     .field("Player", check.playerName(), true)
                     .field("Staff", check.staffName(), true)
                     .description(
                        this.config.banOnQuit()
                           ? "They have " + Durations.formatRemaining(this.config.rejoinGraceMillis()) + " to come back."
                           : "Rejoining will resume the check."
                     )
                     .mention(this.config.webhookMentionCheck())
                     .footer("SxStaff")
               );
         }
      }
   }

   /**
    * resumeAfterOffline pushes the deadline back by the time spent away. Staff are notified about
    * every resumed check, whatever banOnQuit is set to.
    */
   public void handleJoin(Player player) {
      FrozenPlayer check = this.frozen.get(player.getUniqueId());
      if (check != null) {
         FrozenPlayer resumed = check.resumeAfterOffline(System.currentTimeMillis());
         this.frozen.put(player.getUniqueId(), resumed);
         this.persist();
         onPlayerThread(player.getUniqueId(), held -> {
            applyRestrictions(held);
            this.display.show(held, resumed);
            this.messages
               .send(held, "check.resumed", Messages.of("staff", resumed.staffName()), Messages.of("discord", this.config.discordUrl()));
            this.display.sendDiscordLink(held, this.config.discordUrl());
         });
         this.notifyStaff("check.rejoined", resumed.playerName(), resumed.staffName());
      }
   }

   /**
    * Loops over a copy of the checks because punish and release remove entries during the loop. An
    * offline check is punished only when banOnQuit is on and the grace period has passed;
    * otherwise it waits. An expired online check is either punished or released with TIMED_OUT.
    */
   public void tick() {
      if (!this.frozen.isEmpty()) {
         long now = System.currentTimeMillis();

         for (FrozenPlayer check : List.copyOf(this.frozen.values())) {
            if (check.isOffline()) {
               if (this.config.banOnQuit() && check.hasAbandoned(now, this.config.rejoinGraceMillis())) {
                  this.punish(check.playerId(), this.config.quitReason(), CheckOutcome.LOGGED_OUT);
               }
            } else if (check.isExpired(now)) {
               if (this.config.banOnTimeout()) {
                  this.punish(check.playerId(), this.config.timeoutReason(), CheckOutcome.TIMED_OUT);
               } else {
                  this.release(check.playerId(), CheckOutcome.TIMED_OUT);
               }
            } else {
               // Draws the check read at the start of this tick only while it is still the
               // player's check: a release that ran in between has already cleared the display.
               onPlayerThread(check.playerId(), player -> {
                  // == compares identity, so a check that handleQuit or handleJoin replaced after
                  // this tick read it is also skipped.
                  if (this.frozen.get(check.playerId()) == check) {
                     this.display.update(player, check);
                  }
               });
            }
         }
      }
   }

   /**
    * Effects use a duration of -1 and are created with their particle and icon flags off.
    * Blindness is added only when the config asks for it.
    */
   private void applyRestrictions(Player player) {
      player.setInvulnerable(true);
      player.setFallDistance(0.0F);
      if (player.isInsideVehicle()) {
         player.leaveVehicle();
      }

      // The anchor is captured again on every application, so after a rejoin it is the spot where
      // the player logged back in.
      this.anchors.put(player.getUniqueId(), player.getLocation().clone());
      this.savedSpeeds.putIfAbsent(player.getUniqueId(), new float[]{player.getWalkSpeed(), player.getFlySpeed()});
      player.setWalkSpeed(0.0F);
      player.setFlySpeed(0.0F);
      player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, -1, 255, false, false, false));
      player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, -1, 128, false, false, false));
      if (this.config.blindness()) {
         player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false, false));
      }
   }

   /**
    * When no speeds were saved, the vanilla defaults of 0.2 for walking and 0.1 for flying are
    * used. Blindness is removed even if it was never applied.
    */
   private void clearRestrictions(Player player) {
      player.setInvulnerable(false);
      player.setFallDistance(0.0F);
      float[] speeds = this.savedSpeeds.remove(player.getUniqueId());
      player.setWalkSpeed(speeds != null ? speeds[0] : 0.2F);
      player.setFlySpeed(speeds != null ? speeds[1] : 0.1F);
      this.anchors.remove(player.getUniqueId());
      player.removePotionEffect(PotionEffectType.SLOWNESS);
      player.removePotionEffect(PotionEffectType.JUMP_BOOST);
      player.removePotionEffect(PotionEffectType.BLINDNESS);
   }

   public Location anchorFor(UUID playerId) {
      return this.anchors.get(playerId);
   }

   /**
    * Only online players with the sxstaff.use permission receive the message.
    */
   private void notifyStaff(String key, String playerName, String staffName) {
      for (Player online : Bukkit.getOnlinePlayers()) {
         if (online.hasPermission("sxstaff.use")) {
            this.messages.send(online, key, Messages.of("player", playerName), Messages.of("staff", staffName));
         }
      }
   }

   /**
    * Writes the full current set each time, so checks that have ended disappear from the file.
    */
   private void persist() {
      this.store.save(this.frozen.values());
   }

   /**
    * Clears the visuals for online frozen players but keeps their checks and saves them, so
    * restore brings them back on the next start.
    */
   public void shutdown() {
      for (FrozenPlayer check : this.frozen.values()) {
         Player player = Bukkit.getPlayer(check.playerId());
         if (player != null && player.isOnline()) {
            this.clearRestrictions(player);
            this.display.clear(player);
         }
      }

      this.persist();
   }
}
