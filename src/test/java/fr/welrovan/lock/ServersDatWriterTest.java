/*
 * Writes a player's servers.dat as NBT by hand, then has ServersDatWriter.write merge the
 * launcher's entries into it and reads names back with nameOf. With the last argument true the
 * player's own entries are kept whole after the launcher's; with false they are dropped. A player
 * entry whose address is one of the launcher's addresses is removed either way, compared without
 * regard to case.
 */
package fr.welrovan.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServersDatWriterTest {

    /**
     * Launcher entries as name and address pairs.
     */
    private static final List<String[]> ENTRIES = List.<String[]>of(new String[] { "Survie", "play.example:25565" });
    /**
     * Addresses owned by the launcher; a player entry pointing at one is removed even though
     * ENTRIES has no entry for neo.example.
     */
    private static final List<String> MAINLINES = List.of("play.example:25565", "neo.example:25566");

    @TempDir Path dir;

    /** servers.dat du joueur : une entrée perso avec icône, une ancienne entrée du launcher. */
    @BeforeEach
    void playerFile() throws IOException {
        // Uncompressed big-endian NBT: tag id, then name, then payload; writeUTF gives the
        // two-byte length prefix NBT strings use.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(10); out.writeUTF("");
        // The root compound holds a list named servers of 2 elements of tag type 10, compounds.
        out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt(2);
        out.writeByte(8); out.writeUTF("name"); out.writeUTF("Perso");
        out.writeByte(8); out.writeUTF("ip"); out.writeUTF("mon.serveur");
        out.writeByte(8); out.writeUTF("icon"); out.writeUTF("ICONE-PERSO");
        out.writeByte(1); out.writeUTF("acceptTextures"); out.writeByte(1);
        // End tag of the first server, which carries an icon string and a byte flag the writer
        // must keep.
        out.writeByte(0);
        out.writeByte(8); out.writeUTF("name"); out.writeUTF("Vieille survie");
        out.writeByte(8); out.writeUTF("ip"); out.writeUTF("NEO.example:25566");
        out.writeByte(0);
        // Closes the root compound; the bytes are written as they are, without compression.
        out.writeByte(0);
        Files.write(dir.resolve("servers.dat"), buf.toByteArray());
    }

    @Test
    void soloKeepsPlayerEntriesWholeAfterLauncherOnes() throws IOException {
        ServersDatWriter.write(dir, ENTRIES, MAINLINES, true);
        String raw = new String(Files.readAllBytes(dir.resolve("servers.dat")), StandardCharsets.UTF_8);
        // Byte positions in the raw file show that launcher entries come first.
        assertTrue(raw.indexOf("Survie") < raw.indexOf("Perso"));
        assertTrue(raw.contains("ICONE-PERSO") && raw.contains("acceptTextures"));
        assertFalse(raw.contains("Vieille survie"));
        // nameOf ignores case and treats a missing port as 25565, so Play.Example finds
        // play.example:25565 and mon.serveur:25565 finds the entry stored as mon.serveur.
        assertEquals("Survie", ServersDatWriter.nameOf(dir, "Play.Example"));
        assertEquals("Perso", ServersDatWriter.nameOf(dir, "mon.serveur:25565"));
        // The launcher's second address has no entry, since the old player entry for it was
        // removed and none was added.
        assertNull(ServersDatWriter.nameOf(dir, "neo.example:25566"));
    }

    @Test
    void oneServerDropsPlayerEntries() throws IOException {
        // With false, only the launcher's entries remain.
        ServersDatWriter.write(dir, ENTRIES, MAINLINES, false);
        assertEquals("Survie", ServersDatWriter.nameOf(dir, "play.example"));
        assertNull(ServersDatWriter.nameOf(dir, "mon.serveur"));
    }

    @Test
    void noReadableFileGivesNoName() throws IOException {
        // Unparsable content and a folder without servers.dat both give null instead of an
        // exception.
        Files.writeString(dir.resolve("servers.dat"), "pas du NBT");
        assertNull(ServersDatWriter.nameOf(dir, "mon.serveur"));
        assertNull(ServersDatWriter.nameOf(dir.resolve("absent"), "mon.serveur"));
    }
}
