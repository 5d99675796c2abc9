package dev.galvotra.staff.command;

import dev.galvotra.staff.alt.AltTracker;
import dev.galvotra.staff.config.Messages;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /alts <player>} — lists accounts that have shared a connection with the target.
 *
 * <p>The matching itself lives in {@link AltTracker}. Naming the alts of a player that is offline works
 * too.
 */
public final class AltsCommand implements CommandExecutor, TabCompleter {

  public static final String PERMISSION = "sxstaff.alts";

  /**
   * Times are rendered in the server's default time zone, not the viewer's, and the pattern
   * carries no year.
   */
  private static final DateTimeFormatter SEEN =
      DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault());

  private final AltTracker alts;
  private final Messages messages;

  public AltsCommand(AltTracker alts, Messages messages) {
    this.alts = alts;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (args.length < 1) {
      messages.send(sender, "alts.usage");
      return true;
    }

    // Prefer the online player and fall back to the tracker's record for someone who is offline.
    Player online = Bukkit.getPlayerExact(args[0]);
    // A null here means the name is neither online nor known to the tracker, so the sender gets
    // the never-seen reply.
    UUID targetId = online != null ? online.getUniqueId() : alts.findByName(args[0]);
    if (targetId == null) {
      messages.send(sender, "alts.never-seen", Messages.of("player", args[0]));
      return true;
    }

    // The name is passed exactly as typed, so the header repeats the sender's spelling rather than
    // the online player's.
    report(sender, alts, messages, targetId, args[0]);
    return true;
  }

  /**
   * Reports the alt accounts of {@code id} to {@code sender} (already resolved to a UUID and name).
   */
  public static void report(CommandSender sender, AltTracker alts, Messages messages, UUID id, String name) {
    // With no matches only the none reply goes out; the header, entries and caveat are sent only
    // when at least one match exists.
    List<AltTracker.Match> matches = alts.findAlts(id);
    if (matches.isEmpty()) {
      messages.send(sender, "alts.none", Messages.of("player", name));
      return;
    }

    messages.send(sender, "alts.header",
        Messages.of("player", name),
        Messages.of("count", String.valueOf(matches.size())));
    for (AltTracker.Match match : matches) {
      // Ban status is read from the server's own ban list, once per listed match.
      boolean banned = Bukkit.getOfflinePlayer(match.playerId()).isBanned();
      messages.sendPlain(sender, "alts.entry",
          Messages.of("player", match.name()),
          Messages.of("seen", SEEN.format(Instant.ofEpochMilli(match.lastSeen()))),
          Messages.of("shared", String.valueOf(match.sharedConnections())),
          messages.fragment("status", banned ? "alts.status-banned" : "alts.status-clean"));
    }
    messages.send(sender, "alts.caveat");
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Nothing is suggested without the permission or beyond the first argument.
    if (!sender.hasPermission(PERMISSION) || args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    // Only online players are suggested.
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Both sides are lower-cased with Locale.ROOT so the prefix match does not change with the
      // server's locale.
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
        matches.add(player.getName());
      }
    }
    return matches;
  }
}
