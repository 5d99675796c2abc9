package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.report.Report;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.util.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /reports} — the open report queue in chat, for staff away from the menu or reading Discord.
 *
 * <p>Sub-commands:
 * <ul>
 *   <li>{@code /reports} — list the open reports</li>
 *   <li>{@code /reports tp <id>} — go to where a report was filed</li>
 *   <li>{@code /reports close <id>} — take a report off the queue</li>
 * </ul>
 * The Discord report message names the last two, so their syntax must stay as it is.
 */
public final class ReportsCommand implements CommandExecutor, TabCompleter {

  /**
   * The syntax in this usage line is named in the Discord report message, so the two must stay in
   * step.
   */
  private static final String USAGE = "/reports [tp|close <id>]";

  private final ReportService reports;
  private final Messages messages;

  public ReportsCommand(ReportService reports, Messages messages) {
    this.reports = reports;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(ReportService.PERMISSION_MANAGE)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (args.length == 0) {
      list(sender);
      return true;
    }

    // The first word is matched without regard to case, so "TP" and "tp" both work.
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "tp" -> {
        // Only tp needs a player, because it moves the sender; close works from the console too.
        if (!(sender instanceof Player viewer)) {
          messages.send(sender, "generic.players-only");
          return true;
        }
        Integer id = idFrom(sender, args, "tp");
        if (id != null) {
          teleport(viewer, id);
        }
      }
      case "close" -> {
        Integer id = idFrom(sender, args, "close");
        if (id != null) {
          // False from close means no open report has that id, and the reply is the same as for an
          // unknown id.
          messages.send(sender, reports.close(id, sender.getName()) ? "report.closed" : "report.not-found",
              Messages.of("id", String.valueOf(id)));
        }
      }
      default -> messages.send(sender, "generic.usage", Messages.of("usage", USAGE));
    }
    return true;
  }

  /** The report id in the second word, or null when it is missing or not a number (already answered). */
  private Integer idFrom(CommandSender sender, String[] args, String sub) {
    if (args.length < 2) {
      messages.send(sender, "generic.usage", Messages.of("usage", "/reports " + sub + " <id>"));
      return null;
    }
    try {
      // A leading "#" is dropped, so "#12" and "12" both parse to 12.
      return Integer.parseInt(args[1].replace("#", "").trim());
    } catch (NumberFormatException bad) {
      messages.send(sender, "report.invalid-id", Messages.of("input", args[1]));
      return null;
    }
  }

  private void list(CommandSender sender) {
    List<Report> open = reports.openReports();
    if (open.isEmpty()) {
      messages.send(sender, "report.list-none");
      return;
    }
    // One timestamp is used for the whole list, so every entry's age is measured from the same
    // instant.
    long now = System.currentTimeMillis();
    messages.send(sender, "report.list-header", Messages.of("count", String.valueOf(open.size())));
    for (Report report : open) {
      messages.sendPlain(sender, "report.list-entry",
          Messages.of("id", String.valueOf(report.id())),
          Messages.of("reported", report.reportedName()),
          Messages.of("reporter", report.reporterName()),
          Messages.of("reason", report.reason()),
          Messages.of("location", report.location()),
          Messages.of("age", Durations.formatRemainingRounded(now - report.createdAt())));
    }
  }

  /** Moves the viewer to where the report was filed, as the reports menu does on a left click. */
  private void teleport(Player viewer, int id) {
    Report report = reports.byId(id).orElse(null);
    if (report == null) {
      messages.send(viewer, "report.not-found", Messages.of("id", String.valueOf(id)));
      return;
    }
    // The report stores a world name, and that world may no longer be loaded when staff arrive.
    World world = Bukkit.getWorld(report.world());
    if (world == null) {
      messages.send(viewer, "report.world-gone", Messages.of("world", report.world()));
      return;
    }
    // The middle of the block rather than its corner.
    PlatformScheduler.teleport(viewer, new Location(world, report.x() + 0.5, report.y(), report.z() + 0.5));
    messages.send(viewer, "report.teleported",
        Messages.of("id", String.valueOf(id)), Messages.of("player", report.reportedName()));
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    // Only the sub-command word is completed, because report ids are not suggested.
    if (!sender.hasPermission(ReportService.PERMISSION_MANAGE) || args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    for (String sub : List.of("tp", "close")) {
      if (sub.startsWith(prefix)) {
        matches.add(sub);
      }
    }
    return matches;
  }
}
