/*
 * Keeps staff notes about players in a NoteBook keyed by account UUID. onCommand checks the base
 * permission and then routes the call. A first word of delete or remove, in any case, goes to
 * deletion, which needs a second permission. A lone name lists that player's notes, and a name
 * followed by more words stores those words as a new note. Names resolve to UUIDs whether or not
 * the player is online. Tab completion offers the delete keyword to those who may use it, plus
 * online names.
 */
package dev.galvotra.staff.command;

import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.history.Note;
import dev.galvotra.staff.history.NoteBook;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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
 * {@code /note} — the private record a staff member keeps about a player.
 *
 * <p>Sub-commands:
 * <ul>
 *   <li>{@code /note <player> <text…>} — add a note</li>
 *   <li>{@code /note <player>} — read a player's notes</li>
 *   <li>{@code /note delete <id>} — remove a note</li>
 * </ul>
 */
public final class NoteCommand implements CommandExecutor, TabCompleter {

  public static final String PERMISSION = "sxstaff.note";
  public static final String PERMISSION_DELETE = "sxstaff.note.delete";

  /**
   * Shows the date only, with no time of day, in the server's default zone.
   */
  private static final DateTimeFormatter WHEN =
      DateTimeFormatter.ofPattern("MMM d, yyyy").withZone(ZoneId.systemDefault());

  private final NoteBook notes;
  private final Messages messages;

  public NoteCommand(NoteBook notes, Messages messages) {
    this.notes = notes;
    this.messages = messages;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (args.length == 0) {
      messages.send(sender, "note.usage");
      return true;
    }

    // The keyword test runs before the single-argument branch, so "/note delete" alone reaches
    // delete and gets its usage message instead of listing a player called delete.
    if (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remove")) {
      return delete(sender, args);
    }
    if (args.length == 1) {
      return list(sender, args[0]);
    }
    return write(sender, args);
  }

  /** The UUID of a named player, online or not — a note is about the account, not the session. */
  private UUID resolve(String name) {
    // Online players come first; otherwise Bukkit's offline-player record for the typed name
    // supplies the UUID.
    Player online = Bukkit.getPlayerExact(name);
    return online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
  }

  private boolean write(CommandSender sender, String[] args) {
    // The text is everything after the player, so it may contain spaces without quoting.
    String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
    if (text.isEmpty()) {
      messages.send(sender, "note.usage");
      return true;
    }
    // The name is stored as typed along with the sender's name, and the returned id is echoed so
    // staff can pass it to delete later.
    Note note = notes.add(resolve(args[0]), args[0], sender.getName(), text);
    messages.send(sender, "note.added",
        Messages.of("player", args[0]), Messages.of("id", String.valueOf(note.id())));
    return true;
  }

  private boolean list(CommandSender sender, String name) {
    // Notes are listed in the order forPlayer returns them, each with the id that delete expects.
    List<Note> forPlayer = notes.forPlayer(resolve(name));
    if (forPlayer.isEmpty()) {
      messages.send(sender, "note.none", Messages.of("player", name));
      return true;
    }

    messages.send(sender, "note.header",
        Messages.of("player", name), Messages.of("count", String.valueOf(forPlayer.size())));
    for (Note note : forPlayer) {
      messages.sendPlain(sender, "note.entry",
          Messages.of("id", String.valueOf(note.id())),
          Messages.of("staff", note.staffName()),
          Messages.of("text", note.text()),
          Messages.of("when", WHEN.format(Instant.ofEpochMilli(note.writtenAt()))));
    }
    return true;
  }

  private boolean delete(CommandSender sender, String[] args) {
    if (!sender.hasPermission(PERMISSION_DELETE)) {
      messages.send(sender, "generic.no-permission");
      return true;
    }
    if (args.length < 2) {
      messages.send(sender, "note.delete-usage");
      return true;
    }
    int id;
    try {
      // Every '#' is removed before parsing, so "#12" and "12" both give 12. Non-numeric input
      // such as "abc" reports invalid-id with the raw argument.
      id = Integer.parseInt(args[1].replace("#", "").trim());
    } catch (NumberFormatException bad) {
      messages.send(sender, "note.invalid-id", Messages.of("input", args[1]));
      return true;
    }

    // A false from remove means no note had that id, and it is reported as not found.
    messages.send(sender,
        notes.remove(id) ? "note.deleted" : "note.not-found",
        Messages.of("id", String.valueOf(id)));
    return true;
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String label, String[] args) {
    if (!sender.hasPermission(PERMISSION) || args.length != 1) {
      return List.of();
    }
    String prefix = args[0].toLowerCase(Locale.ROOT);
    List<String> suggestions = new ArrayList<>();
    // The keyword is offered only with the delete permission. The removeIf below filters the
    // keyword and the names alike by case-insensitive prefix.
    if (sender.hasPermission(PERMISSION_DELETE)) {
      suggestions.add("delete");
    }
    for (Player online : Bukkit.getOnlinePlayers()) {
      suggestions.add(online.getName());
    }
    suggestions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix));
    return suggestions;
  }
}
