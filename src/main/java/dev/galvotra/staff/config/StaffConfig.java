package dev.galvotra.staff.config;

import dev.galvotra.staff.util.Durations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings of config.yml, read once per load into fields so a lookup costs nothing in the
 * chat, command and move handlers that ask on every event. A missing setting takes the default
 * config.yml ships with, except warn-escalation: without it warnings never lead to a ban.
 */
public final class StaffConfig {

    /**
     * Written in the syntax Durations reads, plus the word permanent.
     */
    private static final List<String> DEFAULT_MENU_LENGTHS = List.of("1h", "1d", "7d", "30d", "permanent");
    private static final List<String> DEFAULT_MUTED_COMMANDS = List.of("msg", "tell", "w", "r", "me", "mail");
    private static final List<String> DEFAULT_FROZEN_COMMANDS = List.of("msg", "tell", "r");
    /**
     * Commands of login plugins, whose arguments are passwords.
     */
    private static final List<String> DEFAULT_HIDDEN_COMMANDS = List.of("login", "register", "l", "reg", "changepassword");

    private final Logger logger;

    private String language;
    private String discordUrl;

    /**
     * Every duration below is in milliseconds.
     */
    private long checkDurationMillis;
    private boolean banOnTimeout;
    private String timeoutReason;
    private boolean banOnQuit;
    private long rejoinGraceMillis;
    private String quitReason;
    private boolean useBuiltInPunishments;
    private String banCommand;
    private boolean blindness;
    private boolean snapshotInventory;
    private Set<String> allowedWhileFrozen;
    private boolean showTitle;
    private boolean showBossBar;
    private boolean showSidebar;
    /**
     * 0 keeps finished checks forever.
     */
    private long historyKeep;

    private int activityLines;
    private Set<String> hiddenFromSpy;

    private boolean announceStaffJoin;
    private boolean vanishAutoOnJoin;
    private boolean vanishSilentJoinQuit;
    private boolean vanishNoPickup;
    private boolean vanishNoMobTarget;

    private long reportCooldown;
    private long reportKeepClosed;

    private boolean trackAlts;
    private boolean warnOnBannedAlt;

    private boolean punishmentsEnabled;
    private boolean punishBroadcast;
    private String defaultBanReason;
    private String defaultKickReason;
    private String defaultMuteReason;
    private String defaultWarnReason;
    private Set<String> mutedCommands;
    private long warnExpiry;
    /**
     * Warning count to ban millis, with 0 for permanent. The map is immutable after load.
     */
    private Map<Integer, Long> escalations;
    private List<String> menuLengths;

    private boolean webhookEnabled;
    private String webhookUrl;
    private String webhookMentionCheck;
    private String webhookMentionReport;
    private boolean webhookOnFreeze;
    private boolean webhookOnRelease;
    private boolean webhookOnPunish;
    private boolean webhookOnQuit;
    private boolean webhookOnReport;
    private boolean dashboardEnabled;
    private long dashboardInterval;

    public StaffConfig(Logger logger) {
        this.logger = logger;
    }

    /** Reads every setting; called at enable and again by reload. */
    public void load(FileConfiguration config) {
        language = config.getString("language", "en");
        discordUrl = config.getString("discord-url", "");

        // 10 * 60,000 = 600,000 ms, ten minutes.
        checkDurationMillis = time(config, "screenshare.duration", 10 * 60_000L);
        banOnTimeout = config.getBoolean("screenshare.ban-on-timeout", false);
        timeoutReason = config.getString("screenshare.timeout-reason", "Screenshare check timed out");
        banOnQuit = config.getBoolean("screenshare.ban-on-quit", true);
        // 5 * 60,000 = 300,000 ms, five minutes.
        rejoinGraceMillis = time(config, "screenshare.rejoin-grace", 5 * 60_000L);
        quitReason = config.getString("screenshare.quit-reason", "Logged out during a screenshare check");
        useBuiltInPunishments = config.getBoolean("screenshare.use-built-in-punishments", true);
        banCommand = config.getString("screenshare.ban-command", "minecraft:ban %player% %reason%");
        blindness = config.getBoolean("screenshare.blindness", false);
        snapshotInventory = config.getBoolean("screenshare.snapshot-inventory", true);
        allowedWhileFrozen = names(config, "screenshare.allowed-commands", DEFAULT_FROZEN_COMMANDS);
        showTitle = config.getBoolean("screenshare.display.title", true);
        showBossBar = config.getBoolean("screenshare.display.boss-bar", true);
        showSidebar = config.getBoolean("screenshare.display.sidebar", true);
        // 90 * 86,400,000 = 7,776,000,000 ms. This is beyond the int range, so the L suffix is
        // needed.
        historyKeep = time(config, "screenshare.history-keep", 90 * 86_400_000L);

        activityLines = config.getInt("activity.lines", 50);
        hiddenFromSpy = names(config, "activity.hidden-commands", DEFAULT_HIDDEN_COMMANDS);

        announceStaffJoin = config.getBoolean("vanish-mode.announce-staff-join", true);
        vanishAutoOnJoin = config.getBoolean("vanish-mode.auto-on-join", false);
        vanishSilentJoinQuit = config.getBoolean("vanish-mode.silent-join-quit", true);
        vanishNoPickup = config.getBoolean("vanish-mode.no-pickup", true);
        vanishNoMobTarget = config.getBoolean("vanish-mode.no-mob-target", true);

        // 60,000 ms, one minute.
        reportCooldown = time(config, "reports.cooldown", 60_000L);
        // 7 * 86,400,000 = 604,800,000 ms.
        reportKeepClosed = time(config, "reports.keep-closed", 7 * 86_400_000L);

        trackAlts = config.getBoolean("alt-accounts.track", true);
        warnOnBannedAlt = config.getBoolean("alt-accounts.warn-on-banned-alt", true);

        punishmentsEnabled = config.getBoolean("punishments.enabled", true);
        punishBroadcast = config.getBoolean("punishments.broadcast", true);
        defaultBanReason = config.getString("punishments.default-reasons.ban", "Breaking the server rules");
        defaultKickReason = config.getString("punishments.default-reasons.kick", "Kicked by staff");
        defaultMuteReason = config.getString("punishments.default-reasons.mute", "Breaking the chat rules");
        defaultWarnReason = config.getString("punishments.default-reasons.warn", "Breaking the server rules");
        mutedCommands = names(config, "punishments.muted-commands", DEFAULT_MUTED_COMMANDS);
        // 30 * 86,400,000 = 2,592,000,000 ms, beyond the int range, hence the L.
        warnExpiry = time(config, "punishments.warn-expiry", 30 * 86_400_000L);
        // Without the section the map is empty, so escalationFor answers -1 for every count and no
        // ban ever follows.
        escalations = escalations(config.getConfigurationSection("punishments.warn-escalation"));
        // isSet tells an explicit empty list, which offers no lengths, apart from a missing key,
        // which gets the defaults.
        menuLengths = config.isSet("punishments.menu-lengths")
                ? List.copyOf(config.getStringList("punishments.menu-lengths")) : DEFAULT_MENU_LENGTHS;

        webhookEnabled = config.getBoolean("discord.enabled", false);
        webhookUrl = config.getString("discord.webhook-url", "");
        webhookMentionCheck = config.getString("discord.mention-check", "");
        webhookMentionReport = config.getString("discord.mention-report", "");
        webhookOnFreeze = config.getBoolean("discord.notify.freeze", true);
        webhookOnRelease = config.getBoolean("discord.notify.release", true);
        webhookOnPunish = config.getBoolean("discord.notify.punish", true);
        webhookOnQuit = config.getBoolean("discord.notify.quit", true);
        webhookOnReport = config.getBoolean("discord.notify.report", true);
        dashboardEnabled = config.getBoolean("discord.dashboard.enabled", false);
        dashboardInterval = time(config, "discord.dashboard.interval", 60_000L);
    }

    /**
     * A time such as {@code 10m}; {@code 0} is allowed and means "off" or "forever" to the setting
     * that reads it. Anything else that is not a time is reported and the default used.
     */
    private long time(FileConfiguration config, String path, long fallback) {
        String text = config.getString(path);
        if (text == null) {
            return fallback;
        }
        // Only a bare 0 is taken as zero, since a parse result of 0 or below is treated as
        // unreadable just below.
        if (text.trim().equals("0")) {
            return 0L;
        }
        long millis = Durations.parseMillis(text);
        if (millis <= 0L) {
            logger.warning("config.yml: " + path + " is not a time (" + text + "); using "
                    + Durations.formatRemaining(fallback));
            return fallback;
        }
        return millis;
    }

    /** Command names lower-cased, since callers look up a name already lower-cased and stripped of its namespace. */
    private static Set<String> names(FileConfiguration config, String path, List<String> fallback) {
        Set<String> names = new HashSet<>();
        // isSet lets an explicit empty list mean no commands instead of the defaults.
        for (String name : config.isSet(path) ? config.getStringList(path) : fallback) {
            // For example " MSG " becomes "msg".
            names.add(name.trim().toLowerCase(Locale.ROOT));
        }
        // Duplicates differing only in case or spaces collapse into one entry. The result is
        // immutable.
        return Set.copyOf(names);
    }

    /** Warning count to ban length: {@code permanent} gives 0; a bad line is reported and skipped. */
    private Map<Integer, Long> escalations(ConfigurationSection section) {
        Map<Integer, Long> byCount = new HashMap<>();
        if (section == null) {
            return byCount;
        }
        for (String key : section.getKeys(false)) {
            // A nested section or a non-text value reads as empty here. It then fails to parse and
            // is skipped.
            String length = section.getString(key, "").trim();
            boolean permanent = length.equalsIgnoreCase("permanent");
            // Permanent is stored as 0, the value escalationFor documents as permanent.
            long millis = permanent ? 0L : Durations.parseMillis(length);
            int count;
            try {
                count = Integer.parseInt(key.trim());
            } catch (NumberFormatException notCount) {
                // A key that is not a number becomes 0, so the one check below reports it.
                count = 0;
            }
            if (count < 1 || (!permanent && millis <= 0L)) {
                logger.warning("config.yml: punishments.warn-escalation." + key + ": " + length
                        + " is not a warning count with a time or permanent; skipped");
                continue;
            }
            // Keys such as 3 and 03 name the same count; the one read later wins.
            byCount.put(count, millis);
        }
        return Map.copyOf(byCount);
    }

    public String language() {
        return language;
    }

    /** The invite frozen players are sent to for the screenshare call; empty when none. */
    public String discordUrl() {
        return discordUrl;
    }

    /** How long a check runs before it times out; 0 for no limit. */
    public long checkDurationMillis() {
        return checkDurationMillis;
    }

    public boolean banOnTimeout() {
        return banOnTimeout;
    }

    public String timeoutReason() {
        return timeoutReason;
    }

    public boolean banOnQuit() {
        return banOnQuit;
    }

    public long rejoinGraceMillis() {
        return rejoinGraceMillis;
    }

    public String quitReason() {
        return quitReason;
    }

    public boolean useBuiltInPunishments() {
        return useBuiltInPunishments;
    }

    /** Console command run for a failed check when built-in punishments are off; {@code %player%} and {@code %reason%} are filled in. */
    public String banCommand() {
        return banCommand;
    }

    public boolean blindness() {
        return blindness;
    }

    public boolean snapshotInventory() {
        return snapshotInventory;
    }

    /** Whether a frozen player may still run this command (lower-cased, namespace stripped). */
    public boolean isAllowedWhileFrozen(String command) {
        // The set comes from Set.copyOf, whose contains throws on null, so callers must pass a
        // name. The same holds for the other command lookups.
        return allowedWhileFrozen.contains(command);
    }

    public boolean showTitle() {
        return showTitle;
    }

    public boolean showBossBar() {
        return showBossBar;
    }

    public boolean showSidebar() {
        return showSidebar;
    }

    /** How long finished checks are kept; 0 keeps them forever. */
    public long historyKeep() {
        return historyKeep;
    }

    public int activityLines() {
        return activityLines;
    }

    /** Whether command spy and the activity log skip this command, since it carries a password. */
    public boolean isHiddenFromSpy(String command) {
        return hiddenFromSpy.contains(command);
    }

    public boolean announceStaffJoin() {
        return announceStaffJoin;
    }

    public boolean vanishAutoOnJoin() {
        return vanishAutoOnJoin;
    }

    public boolean vanishSilentJoinQuit() {
        return vanishSilentJoinQuit;
    }

    public boolean vanishNoPickup() {
        return vanishNoPickup;
    }

    public boolean vanishNoMobTarget() {
        return vanishNoMobTarget;
    }

    /** Millis a player waits between two reports; 0 for none. */
    public long reportCooldown() {
        return reportCooldown;
    }

    /** How long closed reports are kept; 0 keeps them forever. */
    public long reportKeepClosed() {
        return reportKeepClosed;
    }

    public boolean trackAlts() {
        return trackAlts;
    }

    public boolean warnOnBannedAlt() {
        return warnOnBannedAlt;
    }

    public boolean punishmentsEnabled() {
        return punishmentsEnabled;
    }

    public boolean punishBroadcast() {
        return punishBroadcast;
    }

    public String defaultBanReason() {
        return defaultBanReason;
    }

    public String defaultKickReason() {
        return defaultKickReason;
    }

    public String defaultMuteReason() {
        return defaultMuteReason;
    }

    public String defaultWarnReason() {
        return defaultWarnReason;
    }

    /** Whether a muted player is kept from running this command (lower-cased, namespace stripped). */
    public boolean isCommandMuted(String command) {
        return mutedCommands.contains(command);
    }

    /** How long a warning counts towards escalation; 0 counts every warning ever given. */
    public long warnExpiry() {
        return warnExpiry;
    }

    /** Millis of the ban that many warnings earn: 0 is permanent, negative is none. */
    public long escalationFor(int warnings) {
        // Only exact counts match. With entries for 3 and 5 warnings, 4 warnings gives -1 and no
        // ban.
        return escalations.getOrDefault(warnings, -1L);
    }

    /** The lengths the punishment menu offers, as the operator wrote them. */
    public List<String> menuLengths() {
        // Immutable in both cases: List.copyOf or List.of.
        return menuLengths;
    }

    public boolean webhookEnabled() {
        return webhookEnabled;
    }

    public String webhookUrl() {
        return webhookUrl;
    }

    /** Mention put in check messages so a role is pinged; may be empty. */
    public String webhookMentionCheck() {
        return webhookMentionCheck;
    }

    /** Mention put in report messages so a role is pinged; may be empty. */
    public String webhookMentionReport() {
        return webhookMentionReport;
    }

    public boolean webhookOnFreeze() {
        return webhookOnFreeze;
    }

    public boolean webhookOnRelease() {
        return webhookOnRelease;
    }

    public boolean webhookOnPunish() {
        return webhookOnPunish;
    }

    public boolean webhookOnQuit() {
        return webhookOnQuit;
    }

    public boolean webhookOnReport() {
        return webhookOnReport;
    }

    public boolean dashboardEnabled() {
        return dashboardEnabled;
    }

    /** Millis between two dashboard updates. */
    public long dashboardInterval() {
        return dashboardInterval;
    }
}
