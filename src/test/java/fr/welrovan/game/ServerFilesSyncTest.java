/*
 * Syncs the manifest's common and per-server files into a temporary game folder with
 * ServerFilesSync.sync, after seeding one stale file inside config/rs and one directly in config/.
 * It then checks that the listed files appear, that the stale file under config/rs is removed and
 * that the file outside it is kept. A file path that climbs out of the folder must make sync throw
 * IOException and write nothing beside the folder.
 */
package fr.welrovan.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welrovan.config.LauncherConfig;
import fr.welrovan.config.ServerManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Fichiers du manifeste du site stand-in posés sous le dossier du jeu. */
class ServerFilesSyncTest {

    @TempDir Path dir;

    @Test
    void commonAndServerFilesLandAndStaleManagedFilesGo() throws Exception {
        StandIns.shared();
        ServerManifest m = ServerManifest.fetch(LauncherConfig.load().manifestUrl, dir.resolve("launcher-manifest.json"));
        // stale sits under config/rs, which these asserts treat as managed; outside can be written
        // only because createDirectories for stale has already made config/.
        Path stale = dir.resolve("config/rs/ancien.txt"), outside = dir.resolve("config/autre.txt");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "retiré du manifeste");
        Files.writeString(outside, "hors des dossiers gérés");

        ServerFilesSync.sync(dir, m, m.servers.get(0), (s, f) -> {});
        assertTrue(Files.isRegularFile(dir.resolve("config/rs/bienvenue.txt")));
        assertTrue(Files.isRegularFile(dir.resolve("config/rs/survie.txt")));
        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(outside));

        // The fetched manifest is changed in place, so its first file entry now resolves to a
        // sibling of the game folder.
        m.files.get(0).path = "../evasion.txt";
        assertThrows(IOException.class, () -> ServerFilesSync.sync(dir, m, null, (s, f) -> {}));
        assertFalse(Files.exists(dir.resolveSibling("evasion.txt")));
    }
}
