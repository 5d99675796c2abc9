/*
 * Checks /note through the scripted server from ServerTest. It then writes a notes.yml by hand and
 * loads it straight into a NoteBook. That load shows which entries survive and which next-id is
 * saved back.
 */
package dev.galvotra.staff.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvotra.staff.ServerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /note add, list and delete, and how NoteBook reads its file. */
class NoteTest extends ServerTest {

    @Test
    void notesAreAddedListedAndDeleted() throws Exception {
        start();
        List<String> out = run("join Alex op", "join Bob", "Alex: /note Bob uses a macro client",
                "Alex: /note Bob second", "Alex: /note delete 1", "Alex: /note Bob");
        assertSaid(out, "[Alex] [SxStaff] Note #1 added for Bob.");
        assertSaid(out, "[Alex] [SxStaff] Note #1 deleted.");
        // Deleting #1 leaves only the second note, so the count reads 1 and the first note's text
        // must not appear anywhere.
        assertSaid(out, "[Alex] [SxStaff] Notes on Bob (1):");
        assertSaid(out, "Alex: second");
        assertNotSaid(out, "macro");
    }

    @Test
    void loadSkipsUnreadableNotesAndKeepsNewIdsAboveFloorAndLoaded() throws Exception {
        // Note 9 is unreadable, so it must neither stop the load nor raise the next id.
        assertEquals(4, nextIdAfterLoad(2));
        // With a floor of 20 the stored value beats 3 + 1. With 2, the loaded id 3 lifts it to 4,
        // and ignoring note 9 keeps it from reaching 10.
        assertEquals(20, nextIdAfterLoad(20));
    }

    private int nextIdAfterLoad(int storedNextId) throws Exception {
        UUID bob = UUID.randomUUID();
        File file = folder.resolve("notes.yml").toFile();
        // There are three rows: '3' is whole, 'x' has a key that is not a number, and '9' has a
        // player-id that is not a UUID.
        Files.writeString(file.toPath(), "next-id: " + storedNextId + "\nnotes:\n  '3': {player-id: " + bob
                + ", text: kept}\n  x: {player-id: " + bob + "}\n  '9': {player-id: nope}\n");
        NoteBook notes = new NoteBook(Logger.getAnonymousLogger(), null, file);
        notes.load();
        assertEquals(List.of(3), notes.forPlayer(bob).stream().map(Note::id).toList());
        // Saving writes next-id back, so reading the file afterwards shows the value the load
        // settled on.
        notes.save();
        return YamlConfiguration.loadConfiguration(file).getInt("next-id");
    }
}
