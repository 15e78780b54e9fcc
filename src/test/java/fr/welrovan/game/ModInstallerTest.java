/*
 * Tests ModInstaller: splitting "slug@version" pins, and the removal of jars left by an earlier
 * install when install runs again on the same folder with no mods.
 */
package fr.welrovan.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModInstallerTest {

    @TempDir Path dir;

    @Test
    void pinReadFromSlugAtVersion() {
        // The text is split at "@"; without "@", the version is null.
        assertArrayEquals(new String[] { "sodium", "mc1.21.1-0.6.0" }, ModInstaller.pin("sodium@mc1.21.1-0.6.0"));
        assertArrayEquals(new String[] { "iris", null }, ModInstaller.pin("iris"));
    }

    @Test
    void jarsOfAnEarlierSetAreRemoved() throws IOException {
        // Empty mod and file lists still create the mods folder and return it.
        Path folder = ModInstaller.install(dir, "1.21.1", "fabric", List.of(), List.of(), (s, f) -> {});
        Files.writeString(folder.resolve("ancien-mod.jar"), "x");
        Files.writeString(folder.resolve("notes.txt"), "x");
        // The second install must delete the stray .jar but keep notes.txt, which is not a jar.
        ModInstaller.install(dir, "1.21.1", "fabric", List.of(), List.of(), (s, f) -> {});
        assertFalse(Files.exists(folder.resolve("ancien-mod.jar")));
        assertTrue(Files.exists(folder.resolve("notes.txt")));
    }
}
