/*
 * Installs vanilla 1.21.1 once into a shared temporary game folder, then layers Fabric, OptiFine
 * or NeoForge over that base version, launches the game and asserts on the lines it writes to
 * launcher_game_output.log. All tests share the static manifest, the Alex account and the base
 * InstalledVersion set up in installVanilla, so that method must run before any test, and every
 * test installs into the same folder. The Fabric server test also registers a launcher ticket and
 * runs ConnectionGuard on the game process to see a connection to an unlisted host cut.
 */
package fr.welrovan.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welrovan.auth.Account;
import fr.welrovan.auth.AccountClient;
import fr.welrovan.config.LauncherConfig;
import fr.welrovan.config.ServerManifest;
import fr.welrovan.game.FabricInstaller;
import fr.welrovan.game.GameLauncher;
import fr.welrovan.game.InstalledVersion;
import fr.welrovan.game.LauncherTicket;
import fr.welrovan.game.ModInstaller;
import fr.welrovan.game.NeoForgeInstaller;
import fr.welrovan.game.OptiFineInstaller;
import fr.welrovan.game.SkinLoaderConfig;
import fr.welrovan.game.VersionInstaller;
import fr.welrovan.lock.ConnectionGuard;
import fr.welrovan.util.Http;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Parties avec Fabric, OptiFine et NeoForge, jointes comme LauncherFrame.installMods les joint. */
class LoaderJobsTest {

    private static final LauncherConfig CONFIG = LauncherConfig.load();
    private static final AccountClient ACCOUNTS = new AccountClient(CONFIG.accountsUrl);
    private static ServerManifest manifest;
    private static Account alex;

    /**
     * Static so it lasts for the whole class and matches the static setup; loaders and mods
     * installed by one test stay there for the next.
     */
    @TempDir static Path gameDir;
    /**
     * Vanilla 1.21.1 installed once; each test builds its loader version from it instead of
     * reinstalling.
     */
    private static InstalledVersion base;

    @BeforeAll
    static void installVanilla() throws Exception {
        StandIns.shared();
        manifest = ServerManifest.fetch(CONFIG.manifestUrl, gameDir.resolve("launcher-manifest.json"));
        // Signed in without a code; this account plays every launch made through play.
        alex = ACCOUNTS.authenticate("Alex", "creeper", "ct", null);
        base = new VersionInstaller(gameDir).install("1.21.1", (s, f) -> {});
    }

    /**
     * Launches the version with 512 and the extra JVM and game arguments, waits up to 60 seconds
     * for the process to end, then returns the whole game log; a null host gives a solo game.
     */
    private static String play(InstalledVersion v, String host, int port, List<String> jvm, List<String> game) throws Exception {
        Process p = GameLauncher.launch(v, alex.toSession(), gameDir, host, port, 512, jvm, game);
        // Fails instead of hanging if the game does not exit, and makes sure the log is only read
        // once the process is done.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return Files.readString(gameDir.resolve("launcher_game_output.log"));
    }

    @Test
    void soloWithFabricAndModsWritesSkinConfig() throws Exception {
        InstalledVersion fabric = FabricInstaller.apply(base, gameDir, (s, f) -> {});
        ServerManifest.CustomMod custom = manifest.mods.custom.get(0);
        // Three mods from the loader catalogue, one pinned with an @ version, plus the manifest's
        // first custom mod given by URL resolved against the site, SHA-1 and size; the returned
        // folder reaches Fabric through -Dfabric.addMods.
        Path mods = ModInstaller.install(gameDir, "1.21.1", "fabric",
                List.of("customskinloader", "sodium@mc1.21.1-0.5.0", "iris"),
                List.of(new ModInstaller.Extra(ServerManifest.Server.resolve(custom.url, CONFIG.siteUrl), custom.sha1, custom.size)),
                (s, f) -> {});
        SkinLoaderConfig.write(gameDir, CONFIG.siteUrl + "/csl/");
        List<String> jvm = new ArrayList<>(List.of("-Dfabric.addMods=" + mods));
        String log = play(fabric, null, 25565, jvm, List.of());
        // Four jars are expected, the three named mods plus rs-pause-menu.jar, listed in
        // alphabetical order of file name.
        assertTrue(log.contains("Loading 4 mods: customskinloader-mc1.21.1-0.6.0.jar, iris-mc1.21.1-0.6.0.jar, "
                + "rs-pause-menu.jar, sodium-mc1.21.1-0.5.0.jar"), log);
        // SkinLoaderConfig.write must have put the skin URL into
        // CustomSkinLoader/CustomSkinLoader.json under the game folder.
        assertTrue(Files.readString(gameDir.resolve("CustomSkinLoader/CustomSkinLoader.json")).contains("launcher.example/csl/"));
    }

    @Test
    void fabricServerRefusedWithoutPassJoinedWithOneAndGuardCutsUnlistedServer() throws Exception {
        InstalledVersion fabric = FabricInstaller.apply(base, gameDir, (s, f) -> {});
        // Survie est réservé au launcher : Steve n'a pas de laissez-passer.
        Account steve = ACCOUNTS.authenticate("Steve", "diamant", "ct", "246810");
        // No extra arguments here; the game must exit within 8 seconds because the server
        // disconnects a player with no pass.
        assertTrue(GameLauncher.launch(fabric, steve.toSession(), gameDir, "localhost", 25566, 512).waitFor(8, TimeUnit.SECONDS));
        String log = Files.readString(gameDir.resolve("launcher_game_output.log"));
        assertTrue(log.contains("Disconnected: ") && log.contains("aucun laissez-passer pour Steve"), log);

        // Registering a ticket for Alex on survie at localhost:25566 is what lets this second
        // launch connect.
        LauncherTicket.register(CONFIG.siteUrl, alex, "survie", "localhost", 25566);
        Files.writeString(gameDir.resolve("rs-steps.txt"), "wait 1\njoin 127.0.0.2:25565\nwait 10\n");
        try {
            Process p = GameLauncher.launch(fabric, alex.toSession(), gameDir, "localhost", 25566, 512);
            AtomicReference<String> cut = new AtomicReference<>();
            // The guard checks the game's connections against manifest.allowedHostList() and
            // reports the reason for a cut through cut::set.
            new ConnectionGuard(p, manifest.allowedHostList(), cut::set).start();
            assertTrue(p.waitFor(8, TimeUnit.SECONDS));
            // The reported reason names the unlisted host, while the log still shows the allowed
            // connection made before it.
            assertTrue(cut.get().contains("127.0.0.2"), cut.get());
            assertTrue(Files.readString(gameDir.resolve("launcher_game_output.log")).contains("Connecté à localhost, 25566"));
        } finally {
            Files.delete(gameDir.resolve("rs-steps.txt"));
        }
    }

    @Test
    void optiFineInstalledFromInstallerInCacheFolder() throws Exception {
        // downloadPage must point at the download page for this exact jar; the test then fetches
        // the jar itself into versions/.optifine, the folder apply installs from.
        String page = OptiFineInstaller.downloadPage(gameDir, "1.21.1");
        assertTrue(page.startsWith("https://optifine.net/adloadx?f=OptiFine_1.21.1_HD_U_J1.jar"), page);
        Http.download("https://optifine.net/downloadx/OptiFine_1.21.1_HD_U_J1.jar",
                gameDir.resolve("versions/.optifine/OptiFine_1.21.1_HD_U_J1.jar"));
        InstalledVersion optiFine = OptiFineInstaller.apply(base, gameDir, (s, f) -> {}, null);
        String log = play(optiFine, null, 25565, List.of(), List.of());
        assertTrue(log.contains("Loading tweak class name optifine.OptiFineTweaker"), log);
        assertTrue(log.contains("Starting integrated minecraft server version 1.21.1"), log);
    }

    @Test
    void neoForgeServerInstalledAndLaunchedWithItsMods() throws Exception {
        ServerManifest.Server feerique = manifest.servers.get(1);
        // The loader version comes from the second manifest server, whose mod list feeds
        // ModInstaller with no extras.
        InstalledVersion neo = NeoForgeInstaller.apply(base, gameDir, feerique.loaderVersion, (s, f) -> {});
        Path mods = ModInstaller.install(gameDir, "1.21.1", "neoforge", feerique.mods, List.of(), (s, f) -> {});
        List<String> game = new ArrayList<>();
        // addMods receives the game argument list, which is then passed to play, so anything it
        // adds reaches the launch; the game connects to the server's own host and port.
        String log = play(NeoForgeInstaller.addMods(neo, mods, game), feerique.host, feerique.port, new ArrayList<>(), game);
        assertTrue(log.contains("NeoForge 21.1.77 : Loading 2 mods: jei-mc1.21.1-0.6.0-neoforge.jar, "
                + "waystones-mc1.21.1-0.6.0-neoforge.jar"), log);
        assertTrue(log.contains("Connecting to localhost, 25567"), log);
    }
}
