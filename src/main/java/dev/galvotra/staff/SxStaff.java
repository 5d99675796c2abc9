/*
 * Entry point that builds every staff service in dependency order and keeps each one in a field.
 * onEnable detects the platform and scheduler, loads the config and messages, starts the webhook
 * executor, and loads the stores from the data folder. It then builds the services that take those
 * stores, then the GUI, commands and listeners, the optional dashboard, the repeating freeze tick
 * and metrics. reloadEverything reloads the same StaffConfig and Messages instances in place, so
 * services built in onEnable keep valid references. onDisable null-checks each field because
 * enabling may have stopped partway.
 */
package dev.galvotra.staff;

import dev.galvotra.staff.alt.AltTracker;
import dev.galvotra.staff.command.AltsCommand;
import dev.galvotra.staff.command.InvseeCommand;
import dev.galvotra.staff.command.NoteCommand;
import dev.galvotra.staff.command.PunishCommand;
import dev.galvotra.staff.command.ReportCommand;
import dev.galvotra.staff.command.ReportsCommand;
import dev.galvotra.staff.command.ScreenShareCommand;
import dev.galvotra.staff.command.SpecCommand;
import dev.galvotra.staff.command.SpyCommand;
import dev.galvotra.staff.command.StaffChatCommand;
import dev.galvotra.staff.command.StaffGuiCommand;
import dev.galvotra.staff.command.VanishCommand;
import dev.galvotra.staff.config.Messages;
import dev.galvotra.staff.config.StaffConfig;
import dev.galvotra.staff.discord.DiscordWebhook;
import dev.galvotra.staff.discord.StaffDashboard;
import dev.galvotra.staff.freeze.FreezeDisplay;
import dev.galvotra.staff.freeze.FreezeService;
import dev.galvotra.staff.freeze.FreezeStore;
import dev.galvotra.staff.freeze.InventorySnapshot;
import dev.galvotra.staff.gui.GuiManager;
import dev.galvotra.staff.history.ActivityLog;
import dev.galvotra.staff.history.CheckLog;
import dev.galvotra.staff.history.NoteBook;
import dev.galvotra.staff.libs.bstats.bukkit.Metrics;
import dev.galvotra.staff.libs.bstats.charts.SimplePie;
import dev.galvotra.staff.listener.ConnectionListener;
import dev.galvotra.staff.listener.FreezeListener;
import dev.galvotra.staff.listener.GuiListener;
import dev.galvotra.staff.listener.InvseeListener;
import dev.galvotra.staff.listener.PunishmentListener;
import dev.galvotra.staff.listener.StaffChatListener;
import dev.galvotra.staff.listener.VanishListener;
import dev.galvotra.staff.platform.PlatformScheduler;
import dev.galvotra.staff.platform.ServerPlatform;
import dev.galvotra.staff.punish.PunishmentService;
import dev.galvotra.staff.punish.PunishmentStore;
import dev.galvotra.staff.report.ReportService;
import dev.galvotra.staff.report.ReportStore;
import dev.galvotra.staff.staff.SpectatorService;
import dev.galvotra.staff.staff.StaffChatService;
import dev.galvotra.staff.staff.StaffToggles;
import dev.galvotra.staff.staff.VanishService;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/** Lifecycle and service wiring for SxStaff. */
public final class SxStaff extends JavaPlugin {

    /**
     * Passed to scheduler.repeatAsync as the repeat period for freezes::tick.
     */
    private static final long TICK_INTERVAL_MILLIS = 1000L;

    public static final String SUPPORT_URL = "https://support.example/invite";

    /** bStats service id. */
    private static final int BSTATS_ID = 0;

    /**
     * Stays null if startMetrics throws before the assignment, which is why onDisable checks it
     * before calling shutdown.
     */
    private Metrics metrics;

    private ServerPlatform platform;
    private PlatformScheduler scheduler;
    private StaffConfig config;
    private Messages messages;
    private FreezeService freezes;
    private StaffToggles toggles;
    private StaffChatService staffChat;
    private VanishService vanish;
    private SpectatorService spectators;
    private InventorySnapshot snapshots;
    private CheckLog history;
    private ActivityLog activity;
    private NoteBook notes;
    private ReportService reports;
    private AltTracker alts;
    private PunishmentService punishments;
    private GuiManager gui;
    private FreezeDisplay display;
    private DiscordWebhook webhook;
    private StaffDashboard dashboard;
    /**
     * Created and owned here, and shut down in onDisable after the services that were handed the
     * webhook.
     */
    private ExecutorService webhookExecutor;

    @Override
    public void onEnable() {
        // Detection comes first because PlatformScheduler needs the platform, and every store
        // built below is given that scheduler.
        platform = ServerPlatform.detect();
        scheduler = new PlatformScheduler(this, platform);
        getLogger().info("Detected " + platform.displayName()
                + (platform.isRegionised() ? " (regionised threading)" : ""));
        // Bukkit writes the bundled config.yml only when the data folder has none, so an existing
        // file is never overwritten before config.load reads it.
        saveDefaultConfig();

        config = new StaffConfig(getLogger());
        config.load(getConfig());
        messages = new Messages(this);
        // Messages must load after the config because the language code comes from
        // config.language().
        messages.load(config.language());

        // One dedicated daemon thread delivers the webhook requests.
        webhookExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SxStaff-Discord");
            thread.setDaemon(true);
            return thread;
        });
        webhook = new DiscordWebhook(getLogger(), webhookExecutor);
        // The webhook object is built and passed to later services even when configure leaves it
        // disabled, so they never receive null.
        webhook.configure(config.webhookUrl(), config.webhookEnabled());
        if (webhook.isEnabled()) {
            getLogger().info("Discord notifications are on");
        }

        display = new FreezeDisplay(config, messages);
        snapshots = new InventorySnapshot(getLogger(), new File(getDataFolder(), "snapshots"));
        activity = new ActivityLog(config.activityLines());

        history = new CheckLog(getLogger(), scheduler, new File(getDataFolder(), "history.yml"));
        // History receives the current time and the configured keep setting when it loads.
        history.load(System.currentTimeMillis(), config.historyKeep());
        notes = new NoteBook(getLogger(), scheduler, new File(getDataFolder(), "notes.yml"));
        notes.load();
        PunishmentStore punishmentStore = new PunishmentStore(
                getLogger(), scheduler, new File(getDataFolder(), "punishments.yml"));
        punishmentStore.load();
        // PunishmentService is built before FreezeService because FreezeService takes it as a
        // collaborator.
        punishments = new PunishmentService(config, messages, scheduler, punishmentStore, webhook);

        FreezeStore store = new FreezeStore(getLogger(), new File(getDataFolder(), "checks.yml"));
        freezes = new FreezeService(this, config, messages, scheduler, store, display, webhook,
                snapshots, history, notes, punishments);
        // restore runs only once FreezeService has all its collaborators, including display,
        // webhook, snapshots, history, notes and punishments.
        freezes.restore();

        toggles = new StaffToggles();
        staffChat = new StaffChatService(messages, toggles);
        vanish = new VanishService(this, config, messages, new File(getDataFolder(), "vanished.yml"));
        vanish.restore();
        spectators = new SpectatorService(this, new File(getDataFolder(), "spectators.yml"));
        spectators.restore();
        alts = new AltTracker(getLogger(), new File(getDataFolder(), "connections.yml"));
        alts.load();
        reports = new ReportService(this, config, messages,
                new ReportStore(getLogger(), new File(getDataFolder(), "reports.yml")), webhook, activity);
        reports.restore();
        // Built after every service it takes and before registerCommands, because StaffGuiCommand
        // needs this instance.
        gui = new GuiManager(
                scheduler, messages, freezes, vanish, toggles, reports, alts, snapshots, history, activity, notes, punishments);

        // Command executors capture the service fields when they are constructed, so commands must
        // be registered after every service above exists.
        registerCommands();
        getServer().getPluginManager().registerEvents(new FreezeListener(freezes, config, messages), this);
        getServer().getPluginManager().registerEvents(
                new ConnectionListener(freezes, display, toggles, alts, spectators, config, messages), this);
        getServer().getPluginManager().registerEvents(new StaffChatListener(staffChat, toggles, config, activity), this);
        getServer().getPluginManager().registerEvents(new VanishListener(vanish, config), this);
        getServer().getPluginManager().registerEvents(new PunishmentListener(punishments, config, messages), this);
        getServer().getPluginManager().registerEvents(new InvseeListener(messages), this);
        getServer().getPluginManager().registerEvents(new GuiListener(), this);

        // The dashboard is created only when both the dashboard setting and the webhook are on;
        // otherwise the field stays null. reloadEverything does not revisit this choice.
        if (config.dashboardEnabled() && webhook.isEnabled()) {
            dashboard = new StaffDashboard(getLogger(), webhook, scheduler, freezes, reports, vanish,
                    new File(getDataFolder(), "dashboard.yml"));
            dashboard.load(config.webhookUrl());
            dashboard.start(config.dashboardInterval());
        }

        // Scheduled only after restore, so the first tick sees the restored freezes.
        scheduler.repeatAsync(freezes::tick, TICK_INTERVAL_MILLIS);
        startMetrics();
        getLogger().info("SxStaff enabled");
        getLogger().info("Support, updates and bug reports: " + SUPPORT_URL);
    }

    /** Starts the bStats metrics service; any failure is logged at fine level and never blocks startup. */
    private void startMetrics() {
        try {
            // The chart suppliers are lambdas that read platform, config and webhook each time
            // they are called, so the reported language and webhook state follow later reloads.
            metrics = new Metrics(this, BSTATS_ID);
            metrics.addCustomChart(new SimplePie("server_platform", () -> platform.displayName()));
            metrics.addCustomChart(new SimplePie("language", () -> config.language()));
            metrics.addCustomChart(new SimplePie("discord_notifications", () -> webhook.isEnabled() ? "on" : "off"));
        } catch (Throwable ex) {
            // Metrics must never affect the server, however it fails.
            getLogger().log(Level.FINE, "bStats could not start; the plugin works as normal", ex);
        }
    }

    /**
     * Each name must be declared in plugin.yml. bind logs and skips a missing name, and the
     * remaining commands are still registered.
     */
    private void registerCommands() {
        ScreenShareCommand screenshare = new ScreenShareCommand(
                this, freezes, config, messages, snapshots, history, activity, webhook);
        // Each executor that is also passed as the completer handles both running and
        // tab-completing its command.
        bind("ss", screenshare, screenshare);

        VanishCommand vanishCommand = new VanishCommand(vanish, messages);
        bind("vanish", vanishCommand, vanishCommand);

        SpecCommand spec = new SpecCommand(spectators, freezes, messages);
        bind("spec", spec, spec);

        AltsCommand altsCommand = new AltsCommand(alts, messages);
        bind("alts", altsCommand, altsCommand);

        NoteCommand note = new NoteCommand(notes, messages);
        bind("note", note, note);

        ReportCommand report = new ReportCommand(reports, messages);
        bind("report", report, report);

        ReportsCommand reportsCommand = new ReportsCommand(reports, messages);
        bind("reports", reportsCommand, reportsCommand);

        // One InvseeCommand class serves both invsee and ecsee; the two instances differ only by
        // the boolean flag.
        InvseeCommand invsee = new InvseeCommand(messages, false);
        bind("invsee", invsee, invsee);

        InvseeCommand ecsee = new InvseeCommand(messages, true);
        bind("ecsee", ecsee, ecsee);

        StaffGuiCommand staffCommand = new StaffGuiCommand(gui, history, reports, messages);
        bind("staff", staffCommand, staffCommand);

        // One executor serves every punishment command name.
        PunishCommand punish = new PunishCommand(punishments, config, messages, alts);
        // All ten names share one PunishCommand instance, so any state held in that instance is
        // shared across these commands.
        for (String name : List.of("ban", "tempban", "unban", "kick", "mute", "tempmute", "unmute",
                "warn", "banlist", "punishments")) {
            bind(name, punish, punish);
        }

        // Passing null makes bind skip setTabCompleter, leaving these three commands without an
        // explicit completer.
        bind("sc", new StaffChatCommand(staffChat, toggles, messages), null);
        bind("cmdspy", new SpyCommand(toggles, messages, StaffToggles.Mode.COMMAND_SPY, "sxstaff.cmdspy", "cmdspy"), null);
        bind("signspy", new SpyCommand(toggles, messages, StaffToggles.Mode.SIGN_SPY, "sxstaff.signspy", "signspy"), null);
    }

    private void bind(String name, CommandExecutor executor,
                      TabCompleter completer) {
        // Bukkit's getCommand returns null for a name not declared in this plugin's plugin.yml.
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        if (completer != null) {
            command.setTabCompleter(completer);
        }
    }

    /** Reloads the configuration, language file and webhook settings from disk. */
    public void reloadEverything(CommandSender sender) {
        // reloadConfig re-reads config.yml into getConfig() before config.load parses it. Messages
        // and the webhook are refreshed next because both depend on the newly loaded values.
        try {
            reloadConfig();
            config.load(getConfig());
            messages.load(config.language());
            webhook.configure(config.webhookUrl(), config.webhookEnabled());
            // The success message and log line are reached only if every step above returned
            // without throwing.
            messages.send(sender, "admin.reloaded");
            getLogger().info("Configuration reloaded by " + sender.getName());
        } catch (RuntimeException ex) {
            // A RuntimeException from any step skips the remaining steps and the success message,
            // and the sender is told the reload failed.
            getLogger().log(Level.SEVERE, "Reload failed; the previous settings are still in effect", ex);
            messages.send(sender, "admin.reload-failed");
        }
    }

    @Override
    public void onDisable() {
        // Cancelling scheduled tasks first stops the repeating freeze tick and other scheduled
        // work from running while services shut down and save.
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        if (freezes != null) {
            freezes.shutdown();
        }
        if (reports != null) {
            reports.shutdown();
        }
        if (history != null) {
            // history, notes and punishments are saved explicitly here, since each was loaded in
            // onEnable from its own file.
            history.save();
        }
        if (notes != null) {
            notes.save();
        }
        if (punishments != null) {
            punishments.save();
        }
        if (vanish != null) {
            vanish.shutdown();
        }
        if (spectators != null) {
            spectators.shutdown();
        }
        if (webhookExecutor != null) {
            // shutdown stops the executor from accepting new tasks without waiting for queued
            // ones. The thread is a daemon, so it does not hold up exit.
            webhookExecutor.shutdown();
        }
        if (metrics != null) {
            // Shutting down metrics last keeps it independent of the staff services.
            metrics.shutdown();
        }
        getLogger().info("SxStaff disabled");
    }
}
