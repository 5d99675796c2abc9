package dev.galvotra.staff.config;

import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.MiniMessage;
import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.galvotra.staff.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.staff.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every line a player or the console sees, read from {@code lang/<language>.yml} in the data
 * folder as MiniMessage templates with {@code <name>} placeholders. Keys the operator's file lacks
 * come from the bundled English file, so an old language file keeps working after an update.
 */
public final class Messages {

    private static final String FALLBACK_LANGUAGE = "en";

    private final JavaPlugin plugin;
    /** Swapped whole by load, since chat and login events render from other threads meanwhile. */
    private volatile YamlConfiguration chosen = new YamlConfiguration();
    private volatile YamlConfiguration english = new YamlConfiguration();

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads the chosen language, writing the bundled copy out first so the operator can edit it. */
    public void load(String language) {
        String name = language;
        // English is used only when the data folder has no such file and the jar bundles none. A
        // language file the operator added on their own is read as it stands.
        if (!new File(plugin.getDataFolder(), path(name)).exists() && !isBundled(path(name))) {
            plugin.getLogger().warning("No language file " + path(name) + "; using " + FALLBACK_LANGUAGE);
            name = FALLBACK_LANGUAGE;
        }
        File file = new File(plugin.getDataFolder(), path(name));
        if (!file.exists()) {
            // Written only when absent, with replace set to false, so an operator's edits are
            // never overwritten.
            plugin.saveResource(path(name), false);
        }
        YamlConfiguration bundled;
        // Fallbacks are read from the jar, not the data folder. Keys deleted from an edited en.yml
        // therefore still resolve to the shipped text.
        try (InputStream in = plugin.getResource(path(FALLBACK_LANGUAGE));
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException ex) {
            // Thrown before either field is replaced, so the messages loaded before stay in use.
            throw new UncheckedIOException("Could not read the bundled " + path(FALLBACK_LANGUAGE), ex);
        }
        // Both files are read before either field is assigned, so readers never see a half-read
        // configuration.
        chosen = YamlConfiguration.loadConfiguration(file);
        english = bundled;
    }

    /** Inserts {@code value} as plain text, so names and reasons typed by players never become tags. */
    public static TagResolver of(String name, String value) {
        return Placeholder.unparsed(name, value);
    }

    /** Inserts the template of another key, styled on its own so its colours stop where it ends. */
    public TagResolver fragment(String name, String key) {
        // The fragment gets no resolvers, so a placeholder inside its own template is left
        // unfilled.
        return Placeholder.component(name, MiniMessage.miniMessage().deserialize(raw(key)));
    }

    /** The template unrendered; list entries joined by line breaks; the key itself when it is missing. */
    public String raw(String key) {
        Object value = lookup(key);
        if (value instanceof List) {
            return String.join("\n", rawList(key));
        }
        // A missing key shows up in chat as the key itself, not as a blank line.
        return value == null ? key : String.valueOf(value);
    }

    /** The templates of a list key; a plain key gives one line; the key itself when it is missing. */
    public List<String> rawList(String key) {
        Object value = lookup(key);
        if (!(value instanceof List<?> lines)) {
            return List.of(value == null ? key : String.valueOf(value));
        }
        List<String> out = new ArrayList<>(lines.size());
        for (Object line : lines) {
            out.add(String.valueOf(line));
        }
        return out;
    }

    /** The template rendered to a legacy string. */
    public String render(String key, TagResolver... resolvers) {
        return Text.render(raw(key), resolvers);
    }

    /** Sends the message with the prefix in front of each line. */
    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        // The prefix is rendered without the message's resolvers, so placeholders in it stay
        // unfilled.
        deliver(sender, Text.render(raw("prefix")), key, resolvers);
    }

    /** Sends the message without the prefix, for lines that follow a header. */
    public void sendPlain(CommandSender sender, String key, TagResolver... resolvers) {
        deliver(sender, "", key, resolvers);
    }

    private void deliver(CommandSender sender, String prefix, String key, TagResolver... resolvers) {
        for (String line : rawList(key)) {
            // An emptied template is how an operator silences a message.
            if (!line.isEmpty()) {
                sender.sendMessage(prefix + Text.render(line, resolvers));
            }
        }
    }

    private Object lookup(String key) {
        Object value = chosen.get(key);
        // The chosen language wins. The bundled English is consulted only for a key the chosen
        // file lacks.
        return value != null ? value : english.get(key);
    }

    private boolean isBundled(String path) {
        try (InputStream in = plugin.getResource(path)) {
            // getResource gives null when the jar holds no file at that path.
            return in != null;
        } catch (IOException ex) {
            return false;
        }
    }

    private static String path(String language) {
        return "lang/" + language + ".yml";
    }
}
