/*
 * Tests that UserSettings loaded from an empty folder start at the defaults, and that values
 * changed and saved come back from a new load of the same folder.
 */
package fr.welrovan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSettingsTest {

    @TempDir Path dir;

    @Test
    void settingsKeptAcrossSaveAndLoad() throws IOException {
        UserSettings fresh = UserSettings.load(dir);
        // Defaults: 4096 MB of RAM and the "sodium" graphics choice.
        assertEquals(4096, fresh.ramMb);
        assertEquals("sodium", fresh.graphics);
        fresh.ramMb = 8192;
        fresh.graphics = "optifine";
        fresh.discordPresence = false;
        fresh.version = "1.20.1";
        // The second load reads the file written by save(), so each changed field must be
        // persisted.
        fresh.save();

        UserSettings again = UserSettings.load(dir);
        assertEquals(8192, again.ramMb);
        assertEquals("optifine", again.graphics);
        assertFalse(again.discordPresence);
        assertEquals("1.20.1", again.version);
    }
}
