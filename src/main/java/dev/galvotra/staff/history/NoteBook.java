/*
 * Keeps staff notes in a synchronized in-memory list mirrored to a YAML file, with each note under
 * "notes.<id>" and a "next-id" counter. load rebuilds the list from the file. add and remove
 * change the list under its lock and queue save on the scheduler's async path, while the lookups
 * read it under the same lock. save snapshots the list and counter under the lock and writes the
 * file outside it.
 */
package dev.galvotra.staff.history;

import dev.galvotra.staff.platform.PlatformScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps staff notes on players, stored in a YAML file.
 */
public final class NoteBook {

    private final Logger logger;
    private final PlatformScheduler scheduler;
    private final File file;

    /**
     * Oldest first, because load sorts by written time and add appends with the current time.
     */
    private final List<Note> notes = Collections.synchronizedList(new ArrayList<>());
    private int nextId = 1;

    public NoteBook(Logger logger, PlatformScheduler scheduler, File file) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.file = file;
    }

    /**
     * Replaces rather than merges; entries with a non-numeric key or a bad player id are logged
     * and skipped, and the file is not written back.
     */
    public void load() {
        notes.clear();
        nextId = 1;
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        nextId = Math.max(1, yaml.getInt("next-id", 1));

        ConfigurationSection root = yaml.getConfigurationSection("notes");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                notes.add(new Note(
                        Integer.parseInt(key),
                        UUID.fromString(entry.getString("player-id", "")),
                        entry.getString("player-name", "unknown"),
                        entry.getString("staff-name", "unknown"),
                        entry.getString("text", ""),
                        entry.getLong("written-at")));
            } catch (IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Skipping an unreadable note: " + key, ex);
            }
        }
        notes.sort((a, b) -> Long.compare(a.writtenAt(), b.writtenAt()));
        int highest = 0;
        for (Note note : notes) {
            highest = Math.max(highest, note.id());
        }
        // Raising the counter past the highest loaded id means a missing or stale next-id cannot
        // reuse an id, and with no notes it stays at least 1.
        nextId = Math.max(nextId, highest + 1);
    }

    /** Files a note on a player and returns the saved record. */
    public Note add(UUID playerId, String playerName, String staffName, String text) {
        Note note;
        synchronized (notes) {
            // Taking the id and appending the note in one locked step gives concurrent adds
            // distinct ids.
            note = new Note(nextId++, playerId, playerName, staffName, text, System.currentTimeMillis());
            notes.add(note);
        }
        scheduler.async(this::save);
        return note;
    }

    /** Removes the note with the given id, returning whether one was found. */
    public boolean remove(int id) {
        boolean removed;
        synchronized (notes) {
            // removeIf drops every note with this id; when none match, no save is queued and the
            // file is left alone.
            removed = notes.removeIf(note -> note.id() == id);
        }
        if (removed) {
            scheduler.async(this::save);
        }
        return removed;
    }

    /** Every note on a player, oldest first. */
    public List<Note> forPlayer(UUID playerId) {
        List<Note> found;
        synchronized (notes) {
            // A fresh copy the caller may change, in list order, so oldest first.
            found = new ArrayList<>();
            for (Note note : notes) {
                if (note.playerId().equals(playerId)) {
                    found.add(note);
                }
            }
        }
        return found;
    }

    public int countFor(UUID playerId) {
        synchronized (notes) {
            // Counts the matching notes without copying them, under the same lock as forPlayer.
            int count = 0;
            for (Note note : notes) {
                if (note.playerId().equals(playerId)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** Synchronized, so queued saves write one at a time, each no older than the one before. */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<Note> snapshot;
        synchronized (notes) {
            // The counter and the snapshot are taken under one lock, so the written next-id is
            // never behind the ids written.
            yaml.set("next-id", nextId);
            snapshot = List.copyOf(notes);
        }
        for (Note note : snapshot) {
            String path = "notes." + note.id();
            yaml.set(path + ".player-id", note.playerId().toString());
            yaml.set(path + ".player-name", note.playerName());
            yaml.set(path + ".staff-name", note.staffName());
            yaml.set(path + ".text", note.text());
            yaml.set(path + ".written-at", note.writtenAt());
        }
        try {
            // Creates the data folder on first save; an IOException is logged and the in-memory
            // notes are left as they are.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save staff notes", ex);
        }
    }
}
