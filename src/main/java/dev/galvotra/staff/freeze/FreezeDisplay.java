/*
 * Draws a frozen player's on-screen check state: a title, a boss bar and a sidebar, each switched
 * on or off by config. show and update share one path, which computes the remaining-time text once
 * and passes it to each enabled drawer. Boss bars and scoreboards are created the first time they
 * are needed, one per player UUID, and kept in concurrent maps so repeated updates reuse them.
 * clear tears everything down for a player who is still connected and puts back the main
 * scoreboard, while forget only drops the cached entries by id.
 */
package dev.galvotra.staff.freeze;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.util.ClickableChat;
import dev.galvotra.staff.util.Durations;
import dev.galvotra.staff.util.Text;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public final class FreezeDisplay {

   private final StaffConfig config;
   private final Messages messages;

   /**
    * One boss bar per player UUID, created on first draw and removed again by clear or forget.
    */
   private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
   /**
    * A separate scoreboard per frozen player, so the sidebar lines never land on the server's main
    * scoreboard.
    */
   private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();

   public FreezeDisplay(StaffConfig config, Messages messages) {
      this.config = config;
      this.messages = messages;
   }

   /**
    * The first draw takes the same path as every later redraw, because the drawers create the bar
    * and board themselves when they are missing.
    */
   public void show(Player player, FrozenPlayer check) {
      update(player, check);
   }

   public void update(Player player, FrozenPlayer check) {
      long now = System.currentTimeMillis();
      // Without a deadline, remaining() would be Long.MAX_VALUE, so the configured no-limit text
      // is shown instead of a formatted duration.
      String remaining = check.hasDeadline() ? Durations.formatRemaining(check.remaining(now)) : this.messages.raw("check.no-limit");
      if (this.config.showTitle()) {
         this.drawTitle(player, remaining);
      }

      if (this.config.showBossBar()) {
         this.drawBossBar(player, check, remaining, now);
      }

      if (this.config.showSidebar()) {
         this.drawSidebar(player, check, remaining);
      }
   }

   private void drawTitle(Player player, String remaining) {
      String title = Text.render(this.messages.raw("display.title"));
      String subtitle = Text.render(this.messages.raw("display.subtitle"), Messages.of("time", remaining), Messages.of("discord", this.config.discordUrl()));
      // No fade in or out and a 60-tick stay, so the title only remains on screen while update
      // keeps being called.
      player.sendTitle(title, subtitle, 0, 60, 0);
   }

   private void drawBossBar(Player player, FrozenPlayer check, String remaining, long now) {
      // The player is added only when the bar is first created; later calls change only its title,
      // progress and colour.
      BossBar bar = this.bars.computeIfAbsent(player.getUniqueId(), id -> {
         BossBar created = Bukkit.createBossBar("", BarColor.RED, BarStyle.SOLID);
         created.addPlayer(player);
         return created;
      });
      bar.setTitle(Text.render(this.messages.raw("display.boss-bar"), Messages.of("time", remaining), Messages.of("staff", check.staffName())));
      if (check.hasDeadline()) {
         // total is at least 1, which guards the division. Example: frozenAt 0, deadline 600000
         // and now 480000 give 120000 / 600000 = 0.2, so the bar is red; at 0.5 it would be
         // yellow. The clamp keeps the value within the 0 to 1 range the bar accepts.
         long total = Math.max(1L, check.deadline() - check.frozenAt());
         double left = Math.max(0.0, Math.min(1.0, (double)check.remaining(now) / total));
         bar.setProgress(left);
         bar.setColor(left < 0.25 ? BarColor.RED : BarColor.YELLOW);
      } else {
         bar.setProgress(1.0);
         bar.setColor(BarColor.RED);
      }

      bar.setVisible(true);
   }

   private void drawSidebar(Player player, FrozenPlayer check, String remaining) {
      Scoreboard board = this.boards.computeIfAbsent(player.getUniqueId(), id -> Bukkit.getScoreboardManager().getNewScoreboard());
      // The objective and its title are registered only once per board, so a cached board keeps
      // the sidebar title it was first given.
      Objective objective = board.getObjective("sxss");
      if (objective == null) {
         objective = board.registerNewObjective("sxss", "dummy", Text.render(this.messages.raw("display.sidebar-title")));
         objective.setDisplaySlot(DisplaySlot.SIDEBAR);
      }

      // Every entry is wiped before the lines are redrawn, so text from the previous draw, such as
      // an older time, does not linger.
      for (String entry : board.getEntries()) {
         board.resetScores(entry);
      }

      List<String> template = this.messages.rawList("display.sidebar-lines");
      // Scores count down from the template size, which puts the first template line at the top.
      // For example, 4 lines get 4, 3, 2, 1.
      int score = template.size();

      for (String line : template) {
         String rendered = Text.render(
            line,
            Messages.of("staff", check.staffName()),
            Messages.of("reason", check.reason().isBlank() ? this.messages.raw("check.no-reason") : check.reason()),
            Messages.of("time", remaining),
            Messages.of("discord", this.config.discordUrl())
         );
         if (rendered.isBlank()) {
            // Scoreboard entries must be unique, so blank lines get a distinct number of spaces
            rendered = " ".repeat(Math.max(1, score));
         }

         objective.getScore(rendered).setScore(score--);
      }

      player.setScoreboard(board);
   }

   /**
    * Does nothing when the URL is null or blank.
    */
   public void sendDiscordLink(Player player, String url) {
      if (url != null && !url.isBlank()) {
         ClickableChat.send(player, "", ClickableChat.Button.link(Text.render(this.messages.raw("display.link")), url, url));
      }
   }

   /**
    * The scoreboard is reset to the main one only if this class had given the player a board. The
    * empty title with a 1-tick stay replaces any title still showing.
    */
   public void clear(Player player) {
      UUID id = player.getUniqueId();
      BossBar bar = this.bars.remove(id);
      if (bar != null) {
         bar.removeAll();
         bar.setVisible(false);
      }

      if (this.boards.remove(id) != null && Bukkit.getScoreboardManager() != null) {
         player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
      }

      player.sendTitle("", "", 0, 1, 0);
   }

   /**
    * Unlike clear, this needs only the id: it detaches the bar's viewers and drops the cached
    * board, but it does not touch the player's scoreboard or title.
    */
   public void forget(UUID playerId) {
      BossBar bar = this.bars.remove(playerId);
      if (bar != null) {
         bar.removeAll();
      }

      this.boards.remove(playerId);
   }
}
