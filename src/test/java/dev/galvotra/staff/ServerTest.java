package dev.galvotra.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs SxStaff as a server runs it: the stand-in server started in a fresh folder with the plugin
 * from the class path, driven by console lines.
 */
public abstract class ServerTest {

    @TempDir
    protected Path folder;
    protected StandInServer server;

    /** Starts the server; each pair of edits replaces a text of the bundled config.yml first. */
    protected void start(String... configEdits) throws IOException {
        // With no edits, no config.yml is written before the server starts.
        if (configEdits.length > 0) {
            String config;
            try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Edits come in pairs of search text then replacement; an odd count runs past the end
            // of the array.
            for (int i = 0; i < configEdits.length; i += 2) {
                // An edit that no longer matches fails here, rather than the test quietly running
                // on the defaults.
                assertTrue(config.contains(configEdits[i]), "config.yml has no " + configEdits[i]);
                // String.replace changes every occurrence, so a search text has to be unique,
                // which is why callers include the comment line before a key.
                config = config.replace(configEdits[i], configEdits[i + 1]);
            }
            Path file = dataFile("config.yml").toPath();
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.start(folder.toFile());
    }

    protected void restart() {
        // The folder is kept, so everything the plugin saved is loaded again by the new server.
        server.stop();
        server = StandInServer.start(folder.toFile());
    }

    @AfterEach
    void stopServer() {
        // Null when start was never reached or threw.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines in order and returns everything they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    protected File dataFile(String name) {
        return folder.resolve("plugins/SxStaff/" + name).toFile();
    }

    protected static void assertSaid(List<String> out, String text) {
        // Matches part of a line, not the whole line.
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), "no line with '" + text + "' in " + out);
    }

    protected static void assertNotSaid(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(line -> line.contains(text)), "a line with '" + text + "' in " + out);
    }
}
