/*
 * Lists releases with VersionCatalog, then installs vanilla 1.21.1 into a temporary folder, signs
 * Alex in and launches a solo game, checking the exit code, the log and the unpacked natives.
 */
package fr.welrovan.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welrovan.auth.Account;
import fr.welrovan.auth.AccountClient;
import fr.welrovan.config.LauncherConfig;
import fr.welrovan.game.GameLauncher;
import fr.welrovan.game.InstalledVersion;
import fr.welrovan.game.VersionCatalog;
import fr.welrovan.game.VersionInstaller;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Liste des versions, puis installation et partie solo vanilla, contre les stand-ins. */
class SoloJobTest {

    @TempDir Path gameDir;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.shared();
    }

    @Test
    void versionListStopsAtOldestAndSkipsSnapshots() throws Exception {
        // The second argument is the oldest release to list: the list runs newest first, stops at
        // it and leaves snapshots out.
        assertEquals(List.of("1.21.1", "1.20.1"), VersionCatalog.releases(gameDir, "1.20.1", List.of()));
        // With 1.12.2 as oldest the list reaches further back, and a null third argument gives the
        // same filtering as an empty list.
        assertEquals(List.of("1.21.1", "1.20.1", "1.12.2"), VersionCatalog.releases(gameDir, "1.12.2", null));
    }

    @Test
    void vanillaSoloInstalledAndLaunched() throws Exception {
        LauncherConfig config = LauncherConfig.load();
        Account alex = new AccountClient(config.accountsUrl).authenticate("Alex", "creeper", "ct", null);
        InstalledVersion v = new VersionInstaller(gameDir).install("1.21.1", (stage, f) -> {});
        assertTrue(VersionCatalog.isInstalled(gameDir, "1.21.1"));

        // A null host means no server to join, so the log shows the integrated server starting;
        // the game must exit on its own within 60 seconds with code 0.
        Process game = GameLauncher.launch(v, alex.toSession(), gameDir, null, 25565, 512);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
        String log = Files.readString(gameDir.resolve("launcher_game_output.log"));
        assertTrue(log.contains("Setting user: Alex"), log);
        assertTrue(log.contains("Starting integrated minecraft server version 1.21.1"), log);
        // Natives are unpacked under versions/1.21.1/natives; the .so file name makes this check
        // specific to Linux.
        assertTrue(Files.isRegularFile(gameDir.resolve("versions/1.21.1/natives/liblwjgl.so")));
    }
}
