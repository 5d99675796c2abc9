package dev.galvotra.staff.punish;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.discord.DiscordWebhook;
import dev.galvotra.staff.discord.WebhookMessage;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.util.Durations;
import dev.galvotra.staff.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The whole punishment system in one place, so a ban, a warn and an escalation are each handled by
 * exactly one path and get the same screen, broadcast and webhook as a result.
 */
public final class PunishmentService {

    public static final String PERMISSION_BAN = "sxstaff.ban";

    public static final String PERMISSION_UNBAN = "sxstaff.unban";

    public static final String PERMISSION_KICK = "sxstaff.kick";

    public static final String PERMISSION_MUTE = "sxstaff.mute";

    public static final String PERMISSION_UNMUTE = "sxstaff.unmute";

    public static final String PERMISSION_WARN = "sxstaff.warn";

    public static final String PERMISSION_VIEW = "sxstaff.punishments";

    /** Held by anyone who may not be punished. */
    public static final String PERMISSION_EXEMPT = "sxstaff.punish.exempt";

    private final StaffConfig config;
    private final Messages messages;
    private final PlatformScheduler scheduler;
    private final PunishmentStore store;
    private final DiscordWebhook webhook;

    public PunishmentService(StaffConfig config, Messages messages, PlatformScheduler scheduler,
                             PunishmentStore store, DiscordWebhook webhook) {
        this.config = config;
        this.messages = messages;
        this.scheduler = scheduler;
        this.store = store;
        this.webhook = webhook;
    }

    public boolean isEnabled() {
        return config.punishmentsEnabled();
    }

    // ------------------------------------------------------------------ ban / unban

    /** Bans the player and kicks them now if they are on. A duration of {@code 0} is permanent. */
    public Punishment ban(String staffName, UUID playerId, String playerName, String reason, long durationMillis) {
        long now = System.currentTimeMillis();
        Punishment ban = store.add(PunishmentType.BAN, playerId, playerName, staffName,
                reason, now, durationMillis <= 0L ? 0L : now + durationMillis);
        // The record is stored before the kick, so the screen can show the assigned id.
        kickIfOnline(playerId, screenFor(ban));
        announce(ban, "punish.broadcast-ban");
        notifyDiscord(ban, "Player banned", 0xEF4444);
        return ban;
    }

    /** Lifts the active ban, or returns null if there is none to lift. */
    public Punishment unban(String staffName, UUID playerId) {
        Punishment active = activeBan(playerId);
        if (active == null) {
            return null;
        }
        // The returned punishment is the copy from before the revocation, so its revokedAt is
        // still unset.
        store.revoke(active.id(), staffName, System.currentTimeMillis());
        notifyDiscord(active, "Ban lifted by " + staffName, 0x34D399);
        return active;
    }

    // ------------------------------------------------------------------ kick

    public Punishment kick(String staffName, Player target, String reason) {
        long now = System.currentTimeMillis();
        Punishment kick = store.add(PunishmentType.KICK, target.getUniqueId(), target.getName(), staffName,
                reason, now, now);
        // Only the target object's UUID is used here, so a target that is offline is recorded but
        // not kicked.
        kickIfOnline(target.getUniqueId(), screenFor(kick));
        announce(kick, "punish.broadcast-kick");
        notifyDiscord(kick, "Player kicked", 0xF59E0B);
        return kick;
    }

    // ------------------------------------------------------------------ mute / unmute

    /** Mutes the player and tells them if they are on. A duration of {@code 0} is permanent. */
    public Punishment mute(String staffName, UUID playerId, String playerName, String reason, long durationMillis) {
        long now = System.currentTimeMillis();
        Punishment mute = store.add(PunishmentType.MUTE, playerId, playerName, staffName,
                reason, now, durationMillis <= 0L ? 0L : now + durationMillis);

        Player target = Bukkit.getPlayer(playerId);
        if (target != null) {
            messages.send(target, "punish.muted-target",
                    Messages.of("reason", mute.reason()),
                    Messages.of("time", lengthOf(mute)),
                    Messages.of("staff", staffName));
        }
        announce(mute, "punish.broadcast-mute");
        notifyDiscord(mute, "Player muted", 0xF59E0B);
        return mute;
    }

    public Punishment unmute(String staffName, UUID playerId) {
        Punishment mute = activeMute(playerId);
        if (mute == null) {
            return null;
        }
        store.revoke(mute.id(), staffName, System.currentTimeMillis());

        Player target = Bukkit.getPlayer(playerId);
        if (target != null) {
            messages.send(target, "punish.unmuted-target");
        }
        notifyDiscord(mute, "Mute lifted by " + staffName, 0x34D399);
        return mute;
    }

    // ------------------------------------------------------------------ warn

    /**
     * Warns the player, then escalates to a ban if the configured escalation for their warning count
     * asks for one.
     *
     * @return the warning, the count it makes, and the ban it triggered if any
     */
    public Warning warn(String staffName, UUID playerId, String playerName, String reason) {
        long now = System.currentTimeMillis();
        Punishment warn = store.add(PunishmentType.WARN, playerId, playerName, staffName,
                reason, now, now);

        Player target = Bukkit.getPlayer(playerId);
        if (target != null) {
            messages.send(target, "punish.warned-target",
                    Messages.of("reason", reason),
                    Messages.of("staff", staffName));
        }
        announce(warn, "punish.broadcast-warn");
        notifyDiscord(warn, "Player warned", 0xF59E0B);

        // The count includes the warning just added, so the first warning gives 1.
        int count = warningsOf(playerId);
        long escalation = config.escalationFor(count);
        // A negative value means no escalation for this count. Otherwise the value becomes a ban
        // duration, where 0 means permanent.
        if (escalation < 0L) {
            return new Warning(warn, count, null);
        }

        String escalationReason = messages.render("punish.escalation-reason",
                Messages.of("count", String.valueOf(count)),
                Messages.of("reason", reason));
        // Legacy colour codes are stripped so the stored reason is plain text. This ban goes
        // through the normal ban path, so it also kicks, broadcasts and notifies the webhook.
        Punishment ban = ban(staffName, playerId, playerName, Text.stripLegacy(escalationReason), escalation);
        return new Warning(warn, count, ban);
    }

    /** How many unrevoked, unexpired warnings the player currently holds.  Never touches the player. */
    public int warningsOf(UUID playerId) {
        // A non-positive expiry counts every warning ever given. Otherwise only warnings at or
        // after now minus the expiry are counted.
        long since = config.warnExpiry() <= 0L ? 0L : System.currentTimeMillis() - config.warnExpiry();
        return store.countSince(playerId, PunishmentType.WARN, since);
    }

    /**
     * The outcome of one warning: the warning itself, how many it makes, and the escalation it
     * triggered - {@code null} when it earned its holder nothing beyond the warning.
     */
    public record Warning(Punishment warning, int standing, Punishment ban) {}

    // ------------------------------------------------------------------ lookups

    public Punishment activeBan(UUID playerId) {
        return store.active(playerId, PunishmentType.BAN, System.currentTimeMillis());
    }

    public Punishment activeMute(UUID playerId) {
        return store.active(playerId, PunishmentType.MUTE, System.currentTimeMillis());
    }

    public List<Punishment> historyFor(UUID playerId) {
        return store.forPlayer(playerId);
    }

    public List<Punishment> activeBans() {
        return store.allActive(PunishmentType.BAN, System.currentTimeMillis());
    }

    public List<Punishment> activeMutes() {
        return store.allActive(PunishmentType.MUTE, System.currentTimeMillis());
    }

    /** The preset durations the menu offers, as the operator wrote them. */
    public List<String> menuLengths() {
        return config.menuLengths();
    }

    /** True when the player is online and holds the exempt permission, checked live. */
    public boolean isExempt(UUID playerId) {
        Player target = Bukkit.getPlayer(playerId);
        // An offline player is never exempt, because permissions can only be checked on an online
        // player.
        return target != null && target.hasPermission(PERMISSION_EXEMPT);
    }

    // ------------------------------------------------------------------ rendering

    /** The disconnect screen for a punishment, built from the kick or ban screen lines. */
    public String screenFor(Punishment punishment) {
        // Every type other than KICK uses the ban screen lines.
        String key = punishment.type() == PunishmentType.KICK ? "punish.kick-screen" : "punish.ban-screen";
        List<String> lines = new ArrayList<>();
        for (String line : messages.rawList(key)) {
            lines.add(Text.render(line,
                    Messages.of("reason", punishment.reason()),
                    Messages.of("staff", punishment.staffName()),
                    Messages.of("time", lengthOf(punishment)),
                    Messages.of("id", String.valueOf(punishment.id())),
                    Messages.of("appeal", config.discordUrl())));
        }
        return String.join("\n", lines);
    }

    /** Permanent, or the full length of a timed punishment.  Used in broadcasts. */
    public String totalOf(Punishment punishment) {
        return punishment.isPermanent()
                ? messages.raw("punish.permanent")
                : Durations.formatRemaining(Math.max(0L, punishment.expiresAt() - punishment.createdAt()));
    }

    /** Permanent, or how much is left, rounded for a human to read. */
    public String lengthOf(Punishment punishment) {
        if (punishment.isPermanent()) {
            return messages.raw("punish.permanent");
        }
        return Durations.formatRemainingRounded(punishment.remaining(System.currentTimeMillis()));
    }

    // ------------------------------------------------------------------ side effects

    private void kickIfOnline(UUID playerId, String screen) {
        Player online = Bukkit.getPlayer(playerId);
        // The check is repeated inside the task, because the player may leave before their region
        // runs it.
        if (online == null || !online.isOnline()) {
            return;
        }
        scheduler.forPlayer(online, () -> {
            if (online.isOnline()) {
                online.kickPlayer(screen);
            }
        });
    }

    private void announce(Punishment punishment, String key) {
        if (!config.punishBroadcast()) {
            return;
        }
        String message = messages.render(key,
                Messages.of("player", punishment.playerName()),
                Messages.of("staff", punishment.staffName()),
                Messages.of("reason", punishment.reason()),
                Messages.of("time", totalOf(punishment)));
        // A blank template turns this broadcast off without a separate setting.
        if (!message.isBlank()) {
            scheduler.global(() -> Bukkit.broadcastMessage(message));
        }
    }

    private void notifyDiscord(Punishment punishment, String title, int colour) {
        if (!config.webhookOnPunish() || !webhook.isEnabled()) {
            return;
        }
        webhook.send(WebhookMessage.of(title, colour)
                .field("Player", punishment.playerName(), true)
                .field("Staff", punishment.staffName(), true)
                .field("Length", lengthOf(punishment), true)
                .field("Reason", punishment.reason(), false)
                .footer("SxStaff #" + punishment.id()));
    }

    public void save() {
        store.save();
    }
}
