/*
 * Turns /ss into the screenshare check workflow. onCommand checks the base permission, lowercases
 * the first word and routes it to a sub-command; any word that is not a sub-command is taken as a
 * player to freeze. Starting, releasing and failing a check go through FreezeService, while
 * history, log and snapshot read CheckLog, ActivityLog and InventorySnapshot and print through
 * Messages. Running checks are found by name among the active checks, whereas the record
 * sub-commands resolve a name to a UUID whether the player is online or not. Tab completion
 * follows the same routing.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.SxStaff;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.discord.DiscordWebhook;
import dev.galvotra.staff.discord.WebhookMessage;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.freeze.FrozenPlayer;
import dev.galvotra.staff.freeze.InventorySnapshot;
import dev.galvotra.staff.history.ActivityLog;
import dev.galvotra.staff.history.CheckLog;
import dev.galvotra.staff.history.CheckRecord;
import dev.galvotra.staff.util.Durations;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /ss} — the screenshare check: freezing a player, ending the check either way, and the records
 * staff read around it.
 *
 * <p>Sub-commands:
 * <ul>
 *   <li>{@code /ss <player> [reason]} — freeze an online player</li>
 *   <li>{@code /ss release <player>} / {@code /ss fail <player> [reason]} — end a check</li>
 *   <li>{@code /ss list} — the checks running now</li>
 *   <li>{@code /ss history <player>}, {@code /ss log <player>}, {@code /ss snapshot <player>} — past
 *   checks, recent chat and commands, the inventory taken at the freeze</li>
 *   <li>{@code /ss reload}, {@code /ss webhook} — admin only</li>
 * </ul>
 *
 * <p>The actions menu runs {@code ss log} and {@code ss history} through this command.
 */
public final class ScreenShareCommand implements CommandExecutor, TabCompleter {

  /**
   * Checked on the sender before every sub-command and before any tab completion.
   */
  public static final String PERMISSION = "sxstaff.use";
  /**
   * Needed on top of PERMISSION for reload and webhook, and it also decides whether those two
   * words are suggested.
   */
  public static final String PERMISSION_ADMIN = "sxstaff.admin";
  /**
   * Checked on the target, not the sender: a player holding it can't be frozen.
   */
  public static final String PERMISSION_EXEMPT = "sxstaff.exempt";

  /**
   * Only feeds tab completion; the real dispatch is the switch in onCommand, so the two lists have
   * to change together.
   */
  private static final List<String> SUBCOMMANDS =
      List.of("release", "fail", "list", "history", "log", "snapshot");
  private static final List<String> ADMIN_SUBCOMMANDS = List.of("reload", "webhook");
  /** The sub-commands whose second word is a player. */
  private static final List<String> TAKES_PLAYER = List.of("release", "fail", "history", "log", "snapshot");

  /**
   * Check start times for history, in the server's default zone; a DateTimeFormatter is immutable,
   * so one static instance serves every call.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm").withZone(ZoneId.systemDefault());
  /**
   * Time of day only, for activity lines, in the same default zone.
   */
  private static final DateTimeFormatter CLOCK =
      DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

  /**
   * Used only for reloadEverything behind /ss reload.
   */
  private final SxStaff plugin;
  private final FreezeService freezes;
  private final StaffConfig config;
  private final Messages messages;
  private final InventorySnapshot snapshots;
  private final CheckLog history;
  private final ActivityLog activity;
  private final DiscordWebhook webhook;

  public ScreenShareCommand(SxStaff plugin, FreezeService freezes, StaffConfig config, Messages messages,
      InventorySnapshot snapshots, CheckLog history, ActivityLog activity, DiscordWebhook webhook) {
    this.plugin = plugin;
    this.freezes = freezes;
    this.config = config;
    this.messages = messages;
    this.snapshots = snapshots;
    this.history = history;
    this.activity = activity;
    this.webhook = webhook;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // The base permission gates every branch, including reload and webhook, which then also
    // require PERMISSION_ADMIN.
    if (!sender.hasPermission(PERMISSION)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (args.length == 0) {
      messages.send(sender, "check.usage");
      return true;
    }

    // Lowercased once so sub-commands match in any case, while the untouched args go on so player
    // names keep their spelling.
    String sub = args[0].toLowerCase(Locale.ROOT);
    switch (sub) {
      case "list" -> list(sender);
      case "reload" -> {
        if (admin(sender)) {
          plugin.reloadEverything(sender);
        }
      }
      case "webhook" -> {
        if (admin(sender)) {
          testWebhook(sender);
        }
      }
      // Sub-command words are matched before the default branch, so they take precedence over a
      // player whose name is the same word.
      case "release", "fail", "history", "log", "snapshot" -> {
        // Each of these needs a player as the second word; only fail shows an optional reason in
        // its usage text.
        if (args.length < 2) {
          String usage = sub.equals("fail") ? "/ss fail <player> [reason]" : "/ss " + sub + " <player>";
          messages.send(sender, "generic.usage", Messages.of("usage", usage));
        } else {
          onPlayer(sender, sub, args);
        }
      }
      // Any other first word is the name of the player to freeze.
      default -> freeze(sender, args);
    }
    return true;
  }

  /**
   * Reached only with two or more words and one of the five player sub-commands, so args[1] exists
   * and the default branch can only be snapshot.
   */
  private void onPlayer(CommandSender sender, String sub, String[] args) {
    switch (sub) {
      case "release" -> release(sender, args[1]);
      case "fail" -> fail(sender, args);
      case "history" -> history(sender, args[1]);
      case "log" -> log(sender, args[1]);
      default -> snapshot(sender, args[1]);
    }
  }

  // --- Starting and ending a check -------------------------------------------------------------

  private void freeze(CommandSender sender, String[] args) {
    // Freezing needs the target online, unlike the record sub-commands, which go through resolve.
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      messages.send(sender, "generic.player-not-found", Messages.of("player", args[0]));
      return;
    }
    // The console has no UUID, so this guard only applies when a player runs the command.
    if (sender instanceof Player staff && staff.getUniqueId().equals(target.getUniqueId())) {
      messages.send(sender, "check.self");
      return;
    }
    if (target.hasPermission(PERMISSION_EXEMPT)) {
      messages.send(sender, "check.exempt", Messages.of("player", target.getName()));
      return;
    }

    // Words after the name form the reason, e.g. /ss Steve fly hacks gives "fly hacks"; with no
    // more words the configured default reason is used.
    String reason = reasonFrom(args, 1);
    // False means a check is already running; its staff member is named so the two don't clash.
    if (!freezes.freeze(target, sender, reason)) {
      // If no running check turns up here, the staff name in the reply falls back to "unknown".
      FrozenPlayer existing = freezes.check(target.getUniqueId()).orElse(null);
      messages.send(sender, "check.already-frozen",
          Messages.of("player", target.getName()),
          Messages.of("staff", existing == null ? "unknown" : existing.staffName()));
      return;
    }
    messages.send(sender, "check.started-staff",
        Messages.of("player", target.getName()), Messages.of("reason", reason));
  }

  private void release(CommandSender sender, String name) {
    FrozenPlayer check = frozenByName(name);
    // No active check under that name and a false from release get the same not-frozen reply,
    // which echoes the name as typed.
    if (check == null || !freezes.release(check.playerId())) {
      messages.send(sender, "check.not-frozen", Messages.of("player", name));
      return;
    }
    // The stored name is echoed, so the player's own spelling shows even if staff typed it in
    // another case.
    messages.send(sender, "check.released-staff", Messages.of("player", check.playerName()));
  }

  private void fail(CommandSender sender, String[] args) {
    FrozenPlayer check = frozenByName(args[1]);
    // Reason words start after the player name: /ss fail Steve x-ray gives "x-ray", while /ss fail
    // Steve alone gives the default reason.
    String reason = reasonFrom(args, 2);
    if (check == null || !freezes.punish(check.playerId(), reason)) {
      messages.send(sender, "check.not-frozen", Messages.of("player", args[1]));
      return;
    }
    messages.send(sender, "check.failed-staff",
        Messages.of("player", check.playerName()), Messages.of("reason", reason));
  }

  /**
   * The running check on a player named {@code name}. Looked up among the checks themselves, so a
   * player who logged out during the check can still be released or failed.
   */
  private FrozenPlayer frozenByName(String name) {
    // A linear, case-insensitive scan; the first active check whose name matches is returned.
    for (FrozenPlayer check : freezes.active()) {
      if (check.playerName().equalsIgnoreCase(name)) {
        return check;
      }
    }
    return null;
  }

  private void list(CommandSender sender) {
    Collection<FrozenPlayer> active = freezes.active();
    if (active.isEmpty()) {
      messages.send(sender, "check.list-none");
      return;
    }
    // Read once so every entry's remaining time is measured against the same instant.
    long now = System.currentTimeMillis();
    messages.send(sender, "check.list-header", Messages.of("count", String.valueOf(active.size())));
    for (FrozenPlayer check : active) {
      // A check without a deadline shows the no-limit text instead of a remaining time.
      messages.sendPlain(sender, "check.list-entry",
          Messages.of("player", check.playerName()),
          Messages.of("staff", check.staffName()),
          check.hasDeadline()
              ? Messages.of("time", Durations.formatRemaining(check.remaining(now)))
              : messages.fragment("time", "check.no-limit"));
    }
  }

  // --- Records ---------------------------------------------------------------------------------

  private void history(CommandSender sender, String name) {
    // Looked up by name, so records are found for offline players too.
    List<CheckRecord> records = history.forPlayerName(name);
    if (records.isEmpty()) {
      messages.send(sender, "history.none", Messages.of("player", name));
      return;
    }
    // forPlayerName gives the newest first; the stored name keeps the player's own spelling.
    messages.send(sender, "history.header",
        Messages.of("player", records.get(0).playerName()),
        Messages.of("count", String.valueOf(records.size())));
    for (CheckRecord record : records) {
      // The outcome is printed through its own message key, and a blank reason is replaced by the
      // no-reason text.
      messages.sendPlain(sender, "history.entry",
          messages.fragment("outcome", record.outcome().messageKey()),
          Messages.of("staff", record.staffName()),
          Messages.of("when", WHEN.format(Instant.ofEpochMilli(record.startedAt()))),
          Messages.of("duration", Durations.formatRemainingRounded(record.duration())),
          record.reason().isBlank()
              ? messages.fragment("reason", "check.no-reason")
              : Messages.of("reason", record.reason()));
      // The detail is what ended the check, such as the reason a failed player was banned for.
      if (!record.detail().isBlank()) {
        messages.sendPlain(sender, "history.entry-detail", Messages.of("detail", record.detail()));
      }
    }
  }

  private void log(CommandSender sender, String name) {
    // Works for offline players as well, because resolve falls back to the offline player's UUID.
    Target target = resolve(name);
    // config.activityLines() caps how many recent entries are requested.
    List<ActivityLog.Entry> lines = activity.recent(target.id(), config.activityLines());
    if (lines.isEmpty()) {
      messages.send(sender, "activity.none", Messages.of("player", target.name()));
      return;
    }
    messages.send(sender, "activity.header",
        Messages.of("player", target.name()), Messages.of("count", String.valueOf(lines.size())));
    for (ActivityLog.Entry line : lines) {
      // The entry's command flag picks the template: command lines and chat lines are printed
      // differently.
      messages.sendPlain(sender, line.command() ? "activity.command" : "activity.chat",
          Messages.of("when", CLOCK.format(Instant.ofEpochMilli(line.at()))),
          Messages.of("text", line.text()));
    }
  }

  private void snapshot(CommandSender sender, String name) {
    // Only a player can be shown an inventory view, so the console stops here.
    if (!(sender instanceof Player viewer)) {
      messages.send(sender, "generic.players-only");
      return;
    }
    Target target = resolve(name);
    // Null means no snapshot file for that UUID; a file that exists but can't be read is answered
    // separately below.
    File file = snapshots.find(target.id());
    if (file == null) {
      messages.send(viewer, "snapshot.none", Messages.of("player", target.name()));
      return;
    }
    // open returning null is the unreadable case, handled next.
    Inventory view = snapshots.open(file,
        messages.render("snapshot.title", Messages.of("player", target.name())));
    if (view == null) {
      messages.send(viewer, "snapshot.unreadable", Messages.of("player", target.name()));
      return;
    }
    viewer.openInventory(view);
    messages.send(viewer, "snapshot.opened", Messages.of("player", target.name()));
  }

  /** A named player, online or not — the log and the snapshots outlive the session. */
  private record Target(UUID id, String name) { }

  private Target resolve(String name) {
    // An online player gives the exact UUID and name; otherwise the typed name is kept and the
    // UUID comes from Bukkit's offline player lookup.
    Player online = Bukkit.getPlayerExact(name);
    if (online != null) {
      return new Target(online.getUniqueId(), online.getName());
    }
    return new Target(Bukkit.getOfflinePlayer(name).getUniqueId(), name);
  }

  // --- Admin -----------------------------------------------------------------------------------

  private boolean admin(CommandSender sender) {
    // Sends the no-permission reply itself, so callers only need to test the result.
    if (sender.hasPermission(PERMISSION_ADMIN)) {
      return true;
    }
    messages.send(sender, "generic.no-permission");
    return false;
  }

  private void testWebhook(CommandSender sender) {
    // Nothing is sent while the webhook is disabled.
    if (!webhook.isEnabled()) {
      messages.send(sender, "admin.webhook-off");
      return;
    }
    webhook.send(WebhookMessage.of("Webhook test", 0x5865F2)
        .field("Sent by", sender.getName(), true)
        .footer("SxStaff"));
    // Delivery happens on the webhook thread, so a failure can only show up in the console.
    messages.send(sender, "admin.webhook-sent");
  }

  private String reasonFrom(String[] args, int from) {
    // A length equal to from means no reason words were given, e.g. /ss Steve has length 1 with
    // from 1.
    if (args.length <= from) {
      return messages.raw("check.default-reason");
    }
    return String.join(" ", Arrays.copyOfRange(args, from, args.length));
  }

  // --- Tab completion --------------------------------------------------------------------------

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Without the base permission nothing is suggested at all.
    if (!sender.hasPermission(PERMISSION)) {
      return List.of();
    }
    List<String> suggestions = new ArrayList<>();
    // First word: the sub-commands, the admin ones only for admins, and below them online names,
    // since any other word freezes a player.
    if (args.length == 1) {
      suggestions.addAll(SUBCOMMANDS);
      if (sender.hasPermission(PERMISSION_ADMIN)) {
        suggestions.addAll(ADMIN_SUBCOMMANDS);
      }
    } else if (args.length != 2 || !TAKES_PLAYER.contains(args[0].toLowerCase(Locale.ROOT))) {
      return List.of();
    }
    // Reached for the first word and for the second word of a player sub-command, and both take
    // online names.
    for (Player online : Bukkit.getOnlinePlayers()) {
      suggestions.add(online.getName());
    }
    String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
    // Case-insensitive prefix filter over all suggestions, e.g. "re" keeps release and reload plus
    // any player whose name starts with re.
    suggestions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix));
    return suggestions;
  }
}
