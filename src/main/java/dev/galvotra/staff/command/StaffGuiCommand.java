/*
 * Handles /staff. With no words a player gets the toolbox menu from GuiManager. A first word of
 * stats prints the check total and a tally for each staff member from CheckLog, plus the open
 * report count from ReportService, and works from the console too. Any other first word gets the
 * usage line.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.gui.GuiManager;
import dev.galvotra.staff.history.CheckLog;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.util.Durations;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /staff} — opens the staff toolbox; {@code /staff stats [days]} sums up the team's checks over
 * the last days (seven unless given) and how many reports are still open.
 */
public final class StaffGuiCommand implements CommandExecutor, TabCompleter {

  /**
   * Same node string as ScreenShareCommand.PERMISSION, so one grant covers both commands.
   */
  public static final String PERMISSION = "sxstaff.use";

  private static final int DEFAULT_DAYS = 7;
  /**
   * 86,400,000 ms, typed long so days * DAY_MILLIS is computed in long arithmetic.
   */
  private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

  private final GuiManager gui;
  private final CheckLog history;
  private final ReportService reports;
  private final Messages messages;

  public StaffGuiCommand(GuiManager gui, CheckLog history, ReportService reports, Messages messages) {
    this.gui = gui;
    this.history = history;
    this.reports = reports;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    // Words are handled before the player check, so the console can read stats but can't open the
    // menu.
    if (args.length > 0) {
      if (args[0].equalsIgnoreCase("stats")) {
        stats(sender, args);
      } else {
        messages.send(sender, "generic.usage", Messages.of("usage", "/staff [stats [days]]"));
      }
      return true;
    }
    if (!(sender instanceof Player player)) {
      messages.send(sender, "generic.players-only");
      return true;
    }
    gui.openToolbox(player);
    return true;
  }

  private void stats(CommandSender sender, String[] args) {
    int days;
    try {
      // With no second word seven days are used; /staff stats 30 looks back thirty.
      days = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_DAYS;
    } catch (NumberFormatException bad) {
      // A non-number becomes zero so the check below gives it the invalid-days reply; args[1]
      // exists there because parsing only runs with two or more words.
      days = 0;
    }
    // Zero or fewer days would look back from the future and always find nothing, so such a
    // number is answered like a word.
    if (days < 1) {
      messages.send(sender, "stats.invalid-days", Messages.of("input", args[1]));
      return;
    }

    // With the default 7 days this is now minus 604,800,000 ms.
    long since = System.currentTimeMillis() - days * DAY_MILLIS;
    messages.send(sender, "stats.header",
        Messages.of("days", String.valueOf(days)),
        Messages.of("checks", String.valueOf(history.countSince(since))));
    // One line per staff tally, in the order the returned map yields them.
    for (CheckLog.StaffTally tally : history.tallySince(since).values()) {
      messages.sendPlain(sender, "stats.entry",
          Messages.of("staff", tally.staffName()),
          Messages.of("checks", String.valueOf(tally.checks())),
          Messages.of("failed", String.valueOf(tally.failed())),
          Messages.of("average", Durations.formatRemainingRounded(tally.averageDuration())));
    }
    messages.sendPlain(sender, "stats.open-reports",
        Messages.of("count", String.valueOf(reports.openReports().size())));
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Only the first word is completed, and only with stats when the typed prefix matches, e.g.
    // "st" or an empty word.
    if (!sender.hasPermission(PERMISSION) || args.length != 1
        || !"stats".startsWith(args[0].toLowerCase(Locale.ROOT))) {
      return List.of();
    }
    return List.of("stats");
  }
}
