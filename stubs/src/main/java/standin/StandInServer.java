// Stand-in for a Minecraft server (Bukkit/Paper): it loads one plugin, keeps one world, its players
// and its ban list, runs the plugin's commands, events and tasks, and prints what reaches anyone.
// `java -jar stand-in-server.jar <plugin.jar>` starts it in the current folder and reads console
// lines (see Console) from standard input; tests start it in-process with start(folder).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final Pattern COLOUR = Pattern.compile("§.");

    private final File folder;
    private final World world = new World("world");
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Everyone who ever joined, id to name, and the ids on the server's own ban list; both kept in stand-in.yml. */
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final List<String> output = new CopyOnWriteArrayList<>();
    final EventBus events = new EventBus();
    final Scheduler scheduler = new Scheduler();
    private final Console console = new Console(this);
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : strip(message).split("\n", -1)) {
                print("[console] " + line);
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always true, unlike a server's console, which counts as an operator and so lacks any
            // node whose default is false.
            return true;
        }
    };
    private JavaPlugin plugin;
    private volatile boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stand-in-server.jar <plugin.jar>");
            System.exit(2);
        }
        StandInServer server = start(new File("."), new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                // Trailing spaces stay: for tab, one starts a new, empty argument.
                server.run(line.stripLeading());
            }
        }
        server.stop();
    }

    /** Starts a server in the folder with the plugin found on the class path, as the tests run it. */
    public static StandInServer start(File folder) {
        return start(folder, StandInServer.class.getClassLoader());
    }

    /** Starts a server in the folder with the plugin in that jar. */
    public static StandInServer start(File folder, File pluginJar) throws IOException {
        URL jar = pluginJar.toURI().toURL();
        return start(folder, new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
    }

    private static StandInServer start(File folder, ClassLoader loader) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.load(loader);
        return server;
    }

    /** Runs one console line (see Console) and returns what it printed. */
    public List<String> run(String line) {
        int from = output.size();
        console.run(line);
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** Everything printed since the start. */
    public List<String> output() {
        return new ArrayList<>(output);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** The player with this name, online or last seen this run, or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Disables the plugin, saves, and stops the threads. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.onMain(() -> {
            for (StandInPlayer player : online) {
                disconnect(player, null);
            }
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getName(), ex);
            }
        });
        events.clear();
        scheduler.shutdown();
        saveState();
        Bukkit.setServer(null);
    }

    // ------------------------------------------------------------------ loading

    private void load(ClassLoader loader) {
        loadState();
        // bStats is off here from the start, so no run sends anything off this machine.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            YamlConfiguration off = new YamlConfiguration();
            off.set("enabled", false);
            save(off, bStats);
        }
        InputStream pluginYml = loader.getResourceAsStream("plugin.yml");
        if (pluginYml == null) {
            throw new IllegalStateException("No plugin.yml found");
        }
        // Read as plain YAML: permission nodes hold dots, which a configuration would take for paths.
        Map<String, Object> description = new Yaml().load(new InputStreamReader(pluginYml, StandardCharsets.UTF_8));
        String name = (String) description.get("name");
        String main = (String) description.get("main");
        for (Map.Entry<String, Map<String, Object>> command : entries(description, "commands")) {
            Object aliases = command.getValue().getOrDefault("aliases", List.of());
            commands.put(command.getKey(), new PluginCommand(command.getKey(),
                    aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(aliases)),
                    String.valueOf(command.getValue().getOrDefault("usage", ""))));
        }
        for (Map.Entry<String, Map<String, Object>> node : entries(description, "permissions")) {
            // Only top-level nodes are recorded; children listed under a node are not, so holding
            // a parent grants nothing more, unlike Bukkit.
            permissionDefaults.put(node.getKey(), String.valueOf(node.getValue().getOrDefault("default", "op")));
        }
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) {
                    return;
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + record.getMessage());
                // Only the exception's own line is printed, unlike a server log, which shows the
                // full stack trace.
                if (record.getThrown() != null) {
                    print("[" + name + "] " + record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            plugin = loader.loadClass(main).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot load " + name, ex);
        }
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(description.get("version"))),
                new File(folder, "plugins/" + name), loader, logger, commands);
        scheduler.onMain(() -> {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError ex) {
                // As on a server: a plugin that fails to enable is logged and disabled again.
                logger.log(Level.SEVERE, "Error occurred while enabling " + name, ex);
                ex.printStackTrace();
                plugin.setEnabled(false);
            }
        });
    }

    /** The entries of a map in plugin.yml, such as its commands; an entry with nothing under it gives an empty map. */
    @SuppressWarnings("unchecked")
    private static List<Map.Entry<String, Map<String, Object>>> entries(Map<String, Object> yaml, String key) {
        Map<String, Object> section = (Map<String, Object>) yaml.getOrDefault(key, Map.of());
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        section.forEach((name, value) -> out.add(Map.entry(name,
                value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of())));
        return out;
    }

    private void loadState() {
        File file = new File(folder, "stand-in.yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration state = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection known = state.getConfigurationSection("seen");
        for (String id : known == null ? Set.<String>of() : known.getKeys(false)) {
            seen.put(UUID.fromString(id), known.getString(id));
        }
        for (String id : state.getStringList("banned")) {
            banned.add(UUID.fromString(id));
        }
    }

    void saveState() {
        YamlConfiguration state = new YamlConfiguration();
        seen.forEach((id, name) -> state.set("seen." + id, name));
        state.set("banned", banned.stream().map(UUID::toString).toList());
        save(state, new File(folder, "stand-in.yml"));
    }

    private static void save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // ------------------------------------------------------------------ players

    /** Offline mode: a player's id follows from the name alone, so it is the same on every start. */
    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player object for a name, made on first sight and kept for later joins. */
    StandInPlayer connect(String name) {
        StandInPlayer player = players.computeIfAbsent(idOf(name),
                id -> new StandInPlayer(this, id, name, world.getSpawnLocation()));
        player.playedBefore = seen.containsKey(player.getUniqueId());
        seen.put(player.getUniqueId(), name);
        saveState();
        player.online = true;
        online.add(player);
        return player;
    }

    /** Takes a player off the server after the quit event, as a quit or a kick does. */
    void disconnect(StandInPlayer player, String quitMessage) {
        PlayerQuitEvent quit = events.call(new PlayerQuitEvent(player, quitMessage));
        online.remove(player);
        player.online = false;
        // The open view is dropped without an InventoryCloseEvent, which a server fires when a
        // player with an open inventory leaves.
        player.view = null;
        player.hidden.clear();
        player.title = "";
        player.subtitle = "";
        player.scoreboard = null;
        if (quit.getQuitMessage() != null) {
            broadcastMessage(quit.getQuitMessage());
        }
    }

    void kick(StandInPlayer player, String screen) {
        if (!player.isOnline()) {
            return;
        }
        print("[" + player.getName() + " was kicked]");
        for (String line : strip(screen).split("\n", -1)) {
            print("  " + line);
        }
        // No PlayerKickEvent is fired, so a plugin can neither cancel the kick nor change its
        // message, and the quit message is always this fixed text.
        disconnect(player, player.getName() + " left the game");
    }

    /** A plugin command by its name or one of its aliases. */
    PluginCommand command(String label) {
        for (PluginCommand command : commands.values()) {
            if (command.getName().equals(label) || command.getAliases().contains(label)) {
                return command;
            }
        }
        return null;
    }

    boolean permissionDefault(String node, boolean op) {
        String rule = permissionDefaults.getOrDefault(node, "op");
        return switch (rule.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings are read; others such as notop or !op fall to the op rule,
            // whereas Bukkit reads them as not op.
            case "not op" -> !op;
            default -> op;
        };
    }

    boolean isBanned(UUID id) {
        return banned.contains(id);
    }

    void ban(UUID id) {
        banned.add(id);
        saveState();
    }

    // ------------------------------------------------------------------ what Bukkit's statics reach

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // A copy taken now, unlike Bukkit, whose collection is a live view of who is online.
        return List.copyOf(online);
    }

    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player live = getPlayerExact(name);
        return live != null ? live : offline(idOf(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player live = getPlayer(id);
        return live != null ? live : offline(id, seen.get(id));
    }

    private OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean isBanned() {
                return banned.contains(id);
            }

            @Override
            public boolean hasPlayedBefore() {
                return seen.containsKey(id);
            }
        };
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return console.dispatch(sender, commandLine);
    }

    public int broadcastMessage(String message) {
        for (String line : strip(message).split("\n", -1)) {
            print("[broadcast] " + line);
        }
        // Every online player gets the message, unlike Bukkit, which sends it only to holders of
        // bukkit.broadcast.user.
        for (StandInPlayer player : online) {
            player.deliverQuietly(message);
        }
        return online.size();
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public World getWorld(String name) {
        // Only the one world named world exists here.
        return world.getName().equals(name) ? world : null;
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // The style is ignored, unlike Bukkit, which keeps it on the bar.
        BossBar bar = new BossBar(title, color);
        bossBars.add(bar);
        return bar;
    }

    List<BossBar> bossBars() {
        return bossBars;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    World world() {
        return world;
    }

    // ------------------------------------------------------------------ output

    static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
