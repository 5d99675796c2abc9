/*
 * Serves all punishment commands through one executor that dispatches on the registered command
 * name. Each action follows the same pipeline. allowed checks a per-action permission, and resolve
 * turns a typed name into a Target. refuses blocks self-punishment and exempt players. For ban and
 * mute, lengthFrom reads an optional or required duration, and reasonFrom joins the remaining
 * words or falls back to a configured default. The result goes to PunishmentService, and the
 * sender is told the outcome through Messages. Each helper that fails has already messaged the
 * sender, so callers just return on null or false. The class holds no mutable state of its own.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.alt.AltTracker;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.punish.Punishment;
import dev.galvotra.staff.punish.PunishmentService;
import dev.galvotra.staff.punish.PunishmentType;
import dev.galvotra.staff.util.Durations;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Every punishment command in one place: {@code /ban}, {@code /tempban}, {@code /unban}, {@code /kick},
 * {@code /mute}, {@code /tempmute}, {@code /unmute}, {@code /warn}, {@code /banlist} and
 * {@code /punishments}.
 *
 * <p>Sharing one executor keeps the parsing — durations, reasons, the exemption rules — in one place.
 */
public final class PunishCommand implements CommandExecutor, TabCompleter {

  /**
   * Shown in the history view, formatted with the server's default zone.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(ZoneId.systemDefault());

  private final PunishmentService punishments;
  private final StaffConfig config;
  private final Messages messages;
  private final AltTracker alts;

  public PunishCommand(PunishmentService punishments, StaffConfig config, Messages messages, AltTracker alts) {
    this.punishments = punishments;
    this.config = config;
    this.messages = messages;
    this.alts = alts;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // When punishments are disabled, every punishment command gives the same answer.
    if (!punishments.isEnabled()) {
      messages.send(sender, "punish.disabled");
      return true;
    }

    // Dispatch uses the registered command name, not the typed label, so an alias routes like its
    // base command. The label only appears in the fallback usage text.
    switch (command.getName().toLowerCase(Locale.ROOT)) {
      case "ban" -> ban(sender, args, false);
      case "tempban" -> ban(sender, args, true);
      case "unban" -> unban(sender, args);
      case "kick" -> kick(sender, args);
      case "mute" -> mute(sender, args, false);
      case "tempmute" -> mute(sender, args, true);
      case "unmute" -> unmute(sender, args);
      case "warn" -> warn(sender, args);
      case "banlist" -> banlist(sender);
      case "punishments" -> history(sender, args);
      default -> messages.send(sender, "generic.usage", Messages.of("usage", "/" + label));
    }
    return true;
  }

  // --- Ban ------------------------------------------------------------------------------------

  private void ban(CommandSender sender, String[] args, boolean temporary) {
    // Ban and tempban share this one permission node.
    if (!allowed(sender, "sxstaff.ban")) {
      return;
    }
    String usage = temporary ? "/tempban <player> <time> [reason]" : "/ban <player> [reason]";
    // A tempban needs at least a name and a time; a ban needs only a name.
    if (args.length < (temporary ? 2 : 1)) {
      messages.send(sender, "generic.usage", Messages.of("usage", usage));
      return;
    }

    Target target = resolve(sender, args[0]);
    // resolve and refuses each report their own failure, so nothing more is sent here.
    if (target == null || refuses(sender, target)) {
      return;
    }

    // The duration is optional for a permanent ban; without one the reason starts at the second word.
    Length length = lengthFrom(sender, args, temporary);
    if (length == null) {
      return; // Already answered.
    }

    // For "/ban Steve 1d griefing" the reason starts at index 2 and is "griefing". For "/ban Steve
    // griefing" it starts at index 1 and is also "griefing". For "/ban Steve" the configured
    // default is used.
    String reason = reasonFrom(args, length.reasonFrom(), config.defaultBanReason());

    // length.millis is 0 whenever no duration was read. The confirmation text takes its time
    // wording from the service's totalOf for the stored punishment.
    Punishment punishment = punishments.ban(nameOf(sender), target.id(), target.name(), reason, length.millis());
    messages.send(sender, "punish.banned-staff",
        Messages.of("player", target.name()),
        Messages.of("time", punishments.totalOf(punishment)),
        Messages.of("reason", reason),
        Messages.of("id", String.valueOf(punishment.id())));
  }

  private void unban(CommandSender sender, String[] args) {
    if (!allowed(sender, "sxstaff.unban")) {
      return;
    }
    if (args.length < 1) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/unban <player>"));
      return;
    }
    Target target = resolve(sender, args[0]);
    if (target == null) {
      return;
    }
    // Unlike ban, no self or exemption check applies here. A null result is reported as the player
    // not being banned.
    Punishment lifted = punishments.unban(nameOf(sender), target.id());
    if (lifted == null) {
      messages.send(sender, "punish.not-banned", Messages.of("player", target.name()));
      return;
    }
    messages.send(sender, "punish.unbanned-staff", Messages.of("player", target.name()));
  }

  // --- Kick -----------------------------------------------------------------------------------

  private void kick(CommandSender sender, String[] args) {
    if (!allowed(sender, "sxstaff.kick")) {
      return;
    }
    if (args.length < 1) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/kick <player> [reason]"));
      return;
    }

    // A kick can only reach someone who is here.
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      messages.send(sender, "generic.player-not-found", Messages.of("player", args[0]));
      return;
    }
    // The online player is wrapped in a Target so the same self and exemption rules apply as for
    // the other actions.
    if (refuses(sender, new Target(target.getUniqueId(), target.getName()))) {
      return;
    }

    // A kick takes no duration, so the reason always starts at the second word.
    String reason = reasonFrom(args, 1, config.defaultKickReason());
    punishments.kick(nameOf(sender), target, reason);
    messages.send(sender, "punish.kicked-staff",
        Messages.of("player", target.getName()),
        Messages.of("reason", reason));
  }

  // --- Mute -----------------------------------------------------------------------------------

  private void mute(CommandSender sender, String[] args, boolean temporary) {
    if (!allowed(sender, "sxstaff.mute")) {
      return;
    }
    String usage = temporary ? "/tempmute <player> <time> [reason]" : "/mute <player> [reason]";
    if (args.length < (temporary ? 2 : 1)) {
      messages.send(sender, "generic.usage", Messages.of("usage", usage));
      return;
    }

    Target target = resolve(sender, args[0]);
    if (target == null || refuses(sender, target)) {
      return;
    }

    // Mute reads its duration the same way ban does, so "/mute Steve spam" is permanent with the
    // reason "spam".
    Length length = lengthFrom(sender, args, temporary);
    if (length == null) {
      return;
    }

    String reason = reasonFrom(args, length.reasonFrom(), config.defaultMuteReason());

    Punishment punishment = punishments.mute(nameOf(sender), target.id(), target.name(), reason, length.millis());
    messages.send(sender, "punish.muted-staff",
        Messages.of("player", target.name()),
        Messages.of("time", punishments.totalOf(punishment)),
        Messages.of("reason", reason));
  }

  private void unmute(CommandSender sender, String[] args) {
    if (!allowed(sender, "sxstaff.unmute")) {
      return;
    }
    if (args.length < 1) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/unmute <player>"));
      return;
    }
    Target target = resolve(sender, args[0]);
    if (target == null) {
      return;
    }
    // A null result from the service is reported as the player not being muted.
    if (punishments.unmute(nameOf(sender), target.id()) == null) {
      messages.send(sender, "punish.not-muted", Messages.of("player", target.name()));
      return;
    }
    messages.send(sender, "punish.unmuted-staff", Messages.of("player", target.name()));
  }

  // --- Warn -----------------------------------------------------------------------------------

  private void warn(CommandSender sender, String[] args) {
    if (!allowed(sender, "sxstaff.warn")) {
      return;
    }
    if (args.length < 1) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/warn <player> [reason]"));
      return;
    }
    Target target = resolve(sender, args[0]);
    if (target == null || refuses(sender, target)) {
      return;
    }

    String reason = reasonFrom(args, 1, config.defaultWarnReason());
    // The result carries the standing warning count and, when the service escalated, the ban it
    // issued.
    PunishmentService.Warning result = punishments.warn(nameOf(sender), target.id(), target.name(), reason);

    messages.send(sender, "punish.warned-staff",
        Messages.of("player", target.name()),
        Messages.of("reason", reason),
        Messages.of("count", String.valueOf(result.standing())));

    // The follow-up names the ban that the warning led to.
    if (result.ban() != null) {
      // The time shown here comes from the escalation ban, not from the warning.
      messages.send(sender, "punish.warn-escalated",
          Messages.of("player", target.name()),
          Messages.of("count", String.valueOf(result.standing())),
          Messages.of("time", punishments.totalOf(result.ban())));
    }
  }

  // --- Views ----------------------------------------------------------------------------------

  private void banlist(CommandSender sender) {
    if (!allowed(sender, "sxstaff.punishments")) {
      return;
    }
    // Each listed entry shows the remaining length that lengthOf gives, alongside its id, player,
    // staff and reason.
    List<Punishment> active = punishments.activeBans();
    if (active.isEmpty()) {
      messages.send(sender, "punish.banlist-none");
      return;
    }
    messages.send(sender, "punish.banlist-header", Messages.of("count", String.valueOf(active.size())));
    for (Punishment ban : active) {
      messages.sendPlain(sender, "punish.banlist-entry",
          Messages.of("id", String.valueOf(ban.id())),
          Messages.of("player", ban.playerName()),
          Messages.of("staff", ban.staffName()),
          Messages.of("time", punishments.lengthOf(ban)),
          Messages.of("reason", ban.reason()));
    }
  }

  private void history(CommandSender sender, String[] args) {
    if (!allowed(sender, "sxstaff.punishments")) {
      return;
    }
    if (args.length < 1) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/punishments <player>"));
      return;
    }
    Target target = resolve(sender, args[0]);
    if (target == null) {
      return;
    }

    // The standing warning count is read separately after the entries, and it is shown only when
    // above zero.
    List<Punishment> history = punishments.historyFor(target.id());
    if (history.isEmpty()) {
      messages.send(sender, "punish.history-none", Messages.of("player", target.name()));
      return;
    }

    messages.send(sender, "punish.history-header",
        Messages.of("player", target.name()),
        Messages.of("count", String.valueOf(history.size())));
    for (Punishment entry : history) {
      messages.sendPlain(sender, "punish.history-entry",
          Messages.of("id", String.valueOf(entry.id())),
          messages.fragment("type", entry.type().messageKey()),
          Messages.of("staff", entry.staffName()),
          Messages.of("when", WHEN.format(Instant.ofEpochMilli(entry.createdAt()))),
          Messages.of("length", lengthWords(entry)),
          Messages.of("reason", entry.reason()));
    }

    int standing = punishments.warningsOf(target.id());
    if (standing > 0) {
      messages.send(sender, "punish.history-warnings", Messages.of("count", String.valueOf(standing)));
    }
  }

  /**
   * The order of checks matters. Kicks and warnings are instant whatever their stored state. A
   * lifted punishment reads as lifted even if its time had not run out. Only then is it active
   * (length from the service) or served.
   */
  private String lengthWords(Punishment punishment) {
    if (punishment.type() == PunishmentType.KICK || punishment.type() == PunishmentType.WARN) {
      return messages.raw("punish.length-instant");
    }
    if (punishment.isRevoked()) {
      return messages.raw("punish.length-lifted");
    }
    return punishment.isActive(System.currentTimeMillis())
        ? punishments.lengthOf(punishment)
        : messages.raw("punish.length-served");
  }

  // --- Parsing helpers ------------------------------------------------------------------------

  /**
   * The outcome of reading a duration: the milliseconds it spans, and where the reason begins.
   */
  private record Length(long millis, int reasonFrom) { }

  /**
   * Reads a duration argument, if there is one. A temporary punishment requires it; a permanent one is
   * happy to find none there and simply treat the second word as the start of the reason.
   *
   * @return the parsed length with the index at which the reason begins, or {@code null} when it was an
   *     error (already reported to the sender)
   */
  private Length lengthFrom(CommandSender sender, String[] args, boolean required) {
    // Fewer than two args means no duration word exists. A temporary command fails with an empty
    // time in the message, while a permanent one reads the reason from index 1.
    if (args.length < 2) {
      if (required) {
        messages.send(sender, "punish.bad-duration", Messages.of("time", ""));
        return null;
      }
      return new Length(0L, 1);
    }

    // Only a positive result counts as a duration, and the reason then starts at index 2. For
    // example, "7d" in "/tempmute Steve 7d spam" gives a reason of "spam".
    long millis = Durations.parseMillis(args[1]);
    if (millis > 0L) {
      return new Length(millis, 2);
    }

    // Not a duration — for a permanent punishment the word belongs to the reason.
    if (required) {
      messages.send(sender, "punish.bad-duration", Messages.of("time", args[1]));
      return null;
    }
    // For a permanent command, a word that gives no positive duration is kept as the first word of
    // the reason.
    return new Length(0L, 1);
  }

  /**
   * Sends no-permission itself, so callers only need to return on false.
   */
  private boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    messages.send(sender, "generic.no-permission");
    return false;
  }

  /**
   * Whether the target must not be punished — the staff member themself, or an exempt player. Either
   * case is reported to the sender.
   */
  private boolean refuses(CommandSender sender, Target target) {
    // Console can never match a player's UUID, so console only faces the exemption check.
    if (sender instanceof Player player && player.getUniqueId().equals(target.id())) {
      messages.send(sender, "punish.self");
      return true;
    }
    if (punishments.isExempt(target.id())) {
      messages.send(sender, "punish.exempt", Messages.of("player", target.name()));
      return true;
    }
    return false;
  }

  /**
   * Resolves a name to a player, preferring an online player, then names the alt tracker has seen, then
   * the server's record of players who have joined before.
   */
  private Target resolve(CommandSender sender, String name) {
    // Online players win and keep their exact name casing. A tracker hit keeps the name as typed,
    // and the server record is used last.
    Player online = Bukkit.getPlayerExact(name);
    if (online != null) {
      return new Target(online.getUniqueId(), online.getName());
    }

    UUID known = alts.findByName(name);
    if (known != null) {
      return new Target(known, name);
    }

    OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
    if (offline.hasPlayedBefore()) {
      // The stored name can be null in the offline record, so the typed name stands in for it.
      return new Target(offline.getUniqueId(), offline.getName() == null ? name : offline.getName());
    }

    // Reached only when no source knows the name; null tells callers the sender has already been
    // told.
    messages.send(sender, "punish.never-seen", Messages.of("player", name));
    return null;
  }

  /**
   * For args [Steve, 1d, x, ray] with from = 2 the result is "x ray". For [Steve, 1d] with from =
   * 2 the fallback is returned.
   */
  private static String reasonFrom(String[] args, int from, String fallback) {
    if (args.length <= from) {
      return fallback;
    }
    return String.join(" ", Arrays.copyOfRange(args, from, args.length));
  }

  private static String nameOf(CommandSender sender) {
    // Any non-player sender, such as console or a command block, is recorded as "Console".
    return sender instanceof Player player ? player.getName() : "Console";
  }

  /** A player identity, resolved — online or not. */
  private record Target(UUID id, String name) { }

  // --- Tab completion -------------------------------------------------------------------------

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    List<String> out = new ArrayList<>();
    String name = command.getName().toLowerCase(Locale.ROOT);

    // Banlist takes no arguments, so it gets no name suggestions. Every other command completes
    // its first word from online players only.
    if (args.length == 1 && !name.equals("banlist")) {
      // Only online players are suggested.
      String prefix = args[0].toLowerCase(Locale.ROOT);
      for (Player player : Bukkit.getOnlinePlayers()) {
        if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
          out.add(player.getName());
        }
      }
      return out;
    }

    // Permanent ban and mute also accept an optional duration, so they get the same presets as
    // their temp forms.
    if (args.length == 2 && (name.equals("tempban") || name.equals("tempmute")
        || name.equals("ban") || name.equals("mute"))) {
      for (String candidate : List.of("10m", "1h", "6h", "12h", "1d", "3d", "7d", "30d")) {
        // Only the typed text is lowercased here, since the preset candidates are already
        // lowercase.
        if (candidate.startsWith(args[1].toLowerCase(Locale.ROOT))) {
          out.add(candidate);
        }
      }
    }
    return out;
  }
}
