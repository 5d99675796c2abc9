// Stand-in for a Minecraft server's console, and for what players do: each line is one action.
//   join <name> [perm,perm,…|op] [address]   quit <name>
//   <name>: <text>             chat, or a command when the text starts with /
//   /<command>                 a command run by the console
//   click <name> <slot> [right]   drag <name> <slot,…>   on the inventory the player has open
//   screen <name>              what the player sees
//   give <name> <material> [amount]   pickup <name> <material>   target <name>
//   move <name> <x> <y> <z>    break <name>   place <name>   drop <name>   hit <name> <other>
//   sign <name> <line>|<line>|…   wait <seconds>   stop
//   tab <name> <text>          what Tab suggests for the text the player typed, starting with /
package standin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

final class Console {

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    void run(String line) {
        String[] words = line.split(" ");
        try {
            switch (words[0]) {
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "stop" -> server.stop();
                // The login is screened off the main thread, as a server does.
                case "join" -> join(words);
                default -> server.scheduler.onMain(() -> act(line, words));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            server.print("[stand-in] cannot run '" + line + "': " + ex);
        }
        if (!words[0].equals("stop")) {
            server.scheduler.settle();
        }
    }

    private void act(String line, String[] words) {
        if (line.startsWith("/")) {
            dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            talk(online(line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        StandInPlayer player = online(words[1]);
        switch (words[0]) {
            case "quit" -> server.disconnect(player, player.getName() + " left the game");
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            case "drag" -> drag(player, words[2]);
            case "screen" -> screen(player);
            case "give" -> give(player, new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                    words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "pickup" -> pickup(player, Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "target" -> {
                EntityTargetLivingEntityEvent target = server.events.call(new EntityTargetLivingEntityEvent(player));
                say(target.isCancelled() || target.getTarget() == null
                        ? "the mob leaves " + player.getName() + " alone" : "a mob goes after " + player.getName());
            }
            case "move" -> move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
            case "break" -> say(server.events.call(new BlockBreakEvent(player, blockAt(player))).isCancelled()
                    ? player.getName() + "'s block break was undone" : player.getName() + " broke a block");
            case "place" -> say(server.events.call(new BlockPlaceEvent(player, blockAt(player))).isCancelled()
                    ? player.getName() + "'s block place was undone" : player.getName() + " placed a block");
            case "drop" -> drop(player);
            case "hit" -> {
                StandInPlayer other = online(words[2]);
                // The event is given only the hitter, and the player hit appears only in the
                // printed line; a server's event names both entities.
                say(server.events.call(new EntityDamageByEntityEvent(player)).isCancelled()
                        ? player.getName() + "'s hit was undone" : player.getName() + " hit " + other.getName());
            }
            case "sign" -> {
                // Every piece after the name becomes a line, empty ones kept by the -1 limit, so a
                // sign here can have any number of lines rather than a server's four.
                String[] lines = line.substring(line.indexOf(words[1]) + words[1].length() + 1).split("\\|", -1);
                say(server.events.call(new SignChangeEvent(player, blockAt(player), lines)).isCancelled()
                        ? player.getName() + "'s sign was undone" : player.getName() + " wrote a sign");
            }
            case "tab" -> complete(player, line.substring(words[0].length() + words[1].length() + 2));
            default -> say("unknown line: " + line);
        }
    }

    // ------------------------------------------------------------------ joining and talking

    private void join(String[] words) {
        String name = words[1];
        String grants = words.length > 2 ? words[2] : "";
        UUID id = StandInServer.idOf(name);
        // A name already online is turned away here, while a server lets the new login in and
        // kicks the older connection.
        if (server.getPlayer(id) != null) {
            say(name + " is already online");
            return;
        }
        AsyncPlayerPreLoginEvent login = server.events.call(new AsyncPlayerPreLoginEvent(id));
        String refusal = login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED ? login.getKickMessage()
                : server.isBanned(id) ? "You are banned from this server." : null;
        if (refusal != null) {
            server.print("[" + name + " could not join]");
            for (String line : StandInServer.strip(refusal).split("\n", -1)) {
                server.print("  " + line);
            }
            return;
        }
        server.scheduler.onMain(() -> {
            StandInPlayer player = server.connect(name);
            player.op = grants.equals("op");
            player.permissions = grants.equals("op") || grants.isEmpty() ? Set.of() : Set.of(grants.split(","));
            // Each player gets an address of their own unless the line shares one.
            player.address = words.length > 3 ? words[3] : "10.0." + (id.hashCode() >>> 8 & 255) + "." + (id.hashCode() & 255);
            player.canPickup = true;
            PlayerJoinEvent joined = server.events.call(new PlayerJoinEvent(player, name + " joined the game"));
            if (joined.getJoinMessage() != null) {
                server.broadcastMessage(joined.getJoinMessage());
            }
        });
    }

    private void talk(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            // Only the cancel flag is read and the original text is run, so a command changed by a
            // handler is ignored, unlike a server, which runs the event's message.
            if (!server.events.call(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text.substring(1));
            }
            return;
        }
        // This fires on the main thread, and only the cancel flag counts, so the original text
        // goes to every online player; a server fires player chat off the main thread and uses the
        // event's message, format and recipients.
        if (!server.events.call(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            String shown = "<" + player.getName() + "> " + text;
            server.print("[chat] " + shown);
            for (StandInPlayer listener : server.getOnlinePlayers()) {
                listener.deliverQuietly(shown);
            }
        }
    }

    /** Runs a command line; the console may name the server's own ban as minecraft:ban. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("minecraft:ban")) {
            // Undeclared nodes are op-only, as the server's own commands are.
            if (!sender.hasPermission("minecraft.command.ban")) {
                sender.sendMessage("You do not have permission to use this command.");
                return true;
            }
            UUID id = server.getOfflinePlayer(args[0]).getUniqueId();
            server.ban(id);
            StandInPlayer player = (StandInPlayer) server.getPlayer(id);
            if (player != null) {
                server.kick(player, "You are banned from this server.");
            }
            sender.sendMessage("Banned " + args[0]);
            return true;
        }
        // Any prefix before a colon is dropped whatever it names, so any prefix reaches the same
        // command; a server resolves a prefixed label only under its own prefix.
        PluginCommand command = server.command(label.substring(label.indexOf(':') + 1));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The command's declared permission is not tested, unlike a server, where
            // PluginCommand refuses a sender lacking it before the executor runs.
            if (!command.getExecutor().onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (RuntimeException ex) {
            server.plugin().getLogger().log(Level.SEVERE, "Unhandled exception executing /" + commandLine, ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Asks the command's completer; a command without one gets the names the player can see, as a
     * server does. A trailing space starts a new, empty argument.
     */
    private void complete(StandInPlayer player, String text) {
        String[] words = text.substring(1).split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = server.command(label.substring(label.indexOf(':') + 1));
        List<String> suggestions = List.of();
        // A bare label with no space after it gets nothing here; a server would suggest matching
        // command names.
        if (command != null && args.length > 0) {
            String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
            suggestions = command.getTabCompleter() != null
                    ? command.getTabCompleter().onTabComplete(player, command, label, args)
                    : server.getOnlinePlayers().stream()
                            .filter(other -> !player.hidden.contains(other.getUniqueId()))
                            .map(StandInPlayer::getName)
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                            .toList();
        }
        server.print("[tab " + player.getName() + "] " + String.join(", ", suggestions));
    }

    // ------------------------------------------------------------------ inventories

    /** A click the plugin lets through moves the item across, to the first free slot on the other side. */
    private void click(StandInPlayer player, int rawSlot, boolean right) {
        InventoryView view = requireView(player);
        if (server.events.call(new InventoryClickEvent(view, player, rawSlot, right)).isCancelled()) {
            say(player.getName() + "'s click was undone");
            return;
        }
        // Left and right clicks move the stack the same way here; on a server a plain click takes
        // the stack onto the cursor.
        Inventory top = view.getTopInventory();
        boolean inTop = rawSlot < top.getSize();
        Inventory from = inTop ? top : view.getBottomInventory();
        Inventory to = inTop ? view.getBottomInventory() : top;
        int slot = inTop ? rawSlot : rawSlot - top.getSize();
        ItemStack item = from.getItem(slot);
        int free = to.firstEmpty();
        if (item == null || free < 0 || from == to) {
            say(player.getName() + " clicked an empty slot");
            return;
        }
        from.setItem(slot, null);
        to.setItem(free, item);
        say(player.getName() + " moved " + item.getType());
    }

    /** A drag the plugin lets through spreads the player's first stack, one item a slot. */
    private void drag(StandInPlayer player, String slots) {
        InventoryView view = requireView(player);
        Set<Integer> rawSlots = new HashSet<>();
        for (String slot : slots.split(",")) {
            rawSlots.add(Integer.parseInt(slot));
        }
        if (server.events.call(new InventoryDragEvent(view, player, rawSlots)).isCancelled()) {
            say(player.getName() + "'s drag was undone");
            return;
        }
        Inventory own = player.getInventory();
        // Slot 0 of the player's own inventory stands in for the cursor; a server drags the item
        // on the cursor.
        int held = own.firstEmpty() == 0 ? -1 : 0;
        for (int rawSlot : rawSlots) {
            ItemStack stack = held < 0 ? null : own.getItem(held);
            // Raw slots in the bottom inventory are skipped, though a server's drag can fill them
            // too.
            if (stack == null || rawSlot >= view.getTopInventory().getSize()) {
                continue;
            }
            view.getTopInventory().setItem(rawSlot, new ItemStack(stack.getType()));
            stack.setAmount(stack.getAmount() - 1);
            if (stack.getAmount() == 0) {
                own.setItem(held, null);
            }
        }
        say(player.getName() + " dragged over " + slots);
    }

    private InventoryView requireView(StandInPlayer player) {
        if (player.view == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        return player.view;
    }

    private void give(StandInPlayer player, ItemStack item) {
        int free = player.getInventory().firstEmpty();
        if (free < 0) {
            say(player.getName() + "'s inventory is full");
            return;
        }
        player.getInventory().setItem(free, item);
        say(player.getName() + " got " + item.getAmount() + " " + item.getType());
    }

    private void pickup(StandInPlayer player, Material type) {
        if (!player.canPickup || server.events.call(new EntityPickupItemEvent(player)).isCancelled()) {
            say(player.getName() + " did not pick up " + type);
            return;
        }
        give(player, new ItemStack(type));
    }

    private void drop(StandInPlayer player) {
        Inventory own = player.getInventory();
        // Slot 0 plays the item in hand and the whole stack is dropped; a server's drop key throws
        // one item unless the whole stack is asked for.
        ItemStack held = own.getItem(0);
        if (held == null) {
            say(player.getName() + " holds nothing");
        } else if (server.events.call(new PlayerDropItemEvent(player)).isCancelled()) {
            say(player.getName() + "'s drop was undone");
        } else {
            own.setItem(0, null);
            say(player.getName() + " dropped " + held.getType());
        }
    }

    // ------------------------------------------------------------------ moving

    private void move(StandInPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent move = server.events.call(new PlayerMoveEvent(player, from, to));
        player.teleport(move.isCancelled() ? from : move.getTo());
        say(player.getName() + " is at " + player.getLocation());
    }

    private static Block blockAt(StandInPlayer player) {
        Location at = player.getLocation();
        return new Block(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
    }

    // ------------------------------------------------------------------ the screen

    private void screen(StandInPlayer player) {
        String who = "[screen " + player.getName() + "] ";
        InventoryView view = player.view;
        Inventory shown = view == null ? player.getInventory() : view.getTopInventory();
        server.print(who + (view == null ? "no inventory open; own inventory:" : "open: " + StandInServer.strip(shown.getTitle())));
        for (int slot = 0; slot < shown.getSize(); slot++) {
            ItemStack item = shown.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder text = new StringBuilder(who + "  " + slot + ": " + item.getType() + " x" + item.getAmount());
                if (meta.getDisplayName() != null) {
                    text.append(" \"").append(StandInServer.strip(meta.getDisplayName())).append('"');
                }
                for (String lore : meta.getLore()) {
                    text.append(" | ").append(StandInServer.strip(lore));
                }
                server.print(text.toString());
            }
        }
        if (!player.title.isEmpty() || !player.subtitle.isEmpty()) {
            server.print(who + "title: " + player.title + " / " + player.subtitle);
        }
        for (BossBar bar : server.bossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(player)) {
                server.print(who + "boss bar: " + StandInServer.strip(bar.getTitle()) + " ("
                        + Math.round(bar.getProgress() * 100) + "%, " + bar.getColor() + ")");
            }
        }
        Objective sidebar = player.scoreboard == null ? null : player.scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            server.print(who + "sidebar: " + StandInServer.strip(sidebar.getDisplayName()));
            sidebar.scores().entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .forEach(entry -> server.print(who + "  " + StandInServer.strip(entry.getKey())));
        }
        server.print(who + player.getGameMode() + " at " + player.getLocation() + ", walk speed " + player.walkSpeed
                + ", fly speed " + player.flySpeed + (player.invulnerable ? ", invulnerable" : "")
                + (player.canPickup ? "" : ", cannot pick up items"));
        if (!player.effects.isEmpty()) {
            server.print(who + "effects: " + player.effects.values().stream()
                    .map(effect -> effect.getType().getName() + " " + effect.getAmplifier()).sorted().toList());
        }
        if (!player.hidden.isEmpty()) {
            List<String> names = player.hidden.stream()
                    .map(id -> server.getOfflinePlayer(id).getName()).sorted().toList();
            server.print(who + "cannot see: " + names);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void say(String line) {
        server.print("[stand-in] " + line);
    }
}
