package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.report.Report;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.util.Durations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /report <player> <reason…>} — a player asks staff to look at someone.
 *
 * <p>The report keeps where the reported player stood, so only someone online can be reported; a
 * cooldown from {@link ReportService} keeps one player from flooding the queue.
 */
public final class ReportCommand implements CommandExecutor, TabCompleter {

  private final ReportService reports;
  private final Messages messages;

  public ReportCommand(ReportService reports, Messages messages) {
    this.reports = reports;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // The permission is checked before the sender type, so a console without the permission is
    // told that and not "players only".
    if (!sender.hasPermission(ReportService.PERMISSION_REPORT)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (!(sender instanceof Player reporter)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    if (args.length == 0) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/report <player> <reason>"));
      return true;
    }

    // Only an exact name of an online player matches, because the report records where the
    // reported player stands.
    Player target = Bukkit.getPlayerExact(args[0]);
    if (target == null) {
      messages.send(reporter, "generic.player-not-found", Messages.of("player", args[0]));
      return true;
    }
    // Compared by UUID, so a name typed in different case still counts as the reporter.
    if (target.getUniqueId().equals(reporter.getUniqueId())) {
      messages.send(reporter, "report.self");
      return true;
    }
    // The reason is everything after the player, so it may contain spaces without quoting.
    String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
    // Empty when only a name was given, since copying from index 1 of a one-word array gives no
    // words, or when every word after the name is blank.
    if (reason.isEmpty()) {
      messages.send(reporter, "report.reason-required");
      return true;
    }
    // The cooldown is checked only after the other checks pass, so a mistyped command gets its own
    // error first.
    long wait = reports.cooldownRemaining(reporter.getUniqueId());
    if (wait > 0L) {
      messages.send(reporter, "report.cooldown", Messages.of("time", Durations.formatRemaining(wait)));
      return true;
    }

    // The id of the new report is shown to the reporter, and staff use that id with /reports tp
    // and /reports close.
    Report report = reports.file(reporter, target, reason);
    messages.send(reporter, "report.filed",
        Messages.of("id", String.valueOf(report.id())), Messages.of("player", target.getName()));
    return true;
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(ReportService.PERMISSION_REPORT) || args.length != 1) {
      return List.of();
    }
    // Locale.ROOT keeps the case folding the same whatever the server's default locale is.
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    for (Player player : Bukkit.getOnlinePlayers()) {
      // A player can't report themself, so their own name is not offered.
      if (sender instanceof Player reporter && player.getUniqueId().equals(reporter.getUniqueId())) {
        continue;
      }
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
        matches.add(player.getName());
      }
    }
    return matches;
  }
}
