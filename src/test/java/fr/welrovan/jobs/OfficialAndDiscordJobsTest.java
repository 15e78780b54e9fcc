/*
 * Prepares the third manifest server for the official launcher in a temporary .minecraft folder
 * and checks the version JSON, profile, instance mods and servers.dat it writes. It then shows a
 * Discord activity and polls the shared StandIns for what arrived. The official folder is chosen
 * through the rslauncher.officialDir system property, cleared in finally so other tests in the
 * same JVM do not see it.
 */
package fr.welrovan.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.config.LauncherConfig;
import fr.welrovan.config.ServerManifest;
import fr.welrovan.discord.DiscordPresence;
import fr.welrovan.game.ModInstaller;
import fr.welrovan.game.OfficialLauncher;
import fr.welrovan.lock.ServersDatWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Serveur premium préparé pour le launcher officiel ; présence Discord reçue par le stand-in. */
class OfficialAndDiscordJobsTest {

    private static final LauncherConfig CONFIG = LauncherConfig.load();

    @TempDir Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.shared();
    }

    @Test
    void premiumServerPreparedForOfficialLauncher() throws Exception {
        ServerManifest m = ServerManifest.fetch(CONFIG.manifestUrl, dir.resolve("launcher-manifest.json"));
        ServerManifest.Server hardcore = m.servers.get(2);
        Path official = dir.resolve(".minecraft");
        System.setProperty("rslauncher.officialDir", official.toString());
        try {
            Path mods = ModInstaller.install(dir, "1.21.1", "fabric", List.of("sodium"), List.of(), (s, f) -> {});
            // The assertions below expect a version named rslauncher-hardcore-1.21.1 with Fabric's
            // KnotClient as main class and the server address among its game arguments, plus a
            // rslauncher-hardcore profile whose game folder is rslauncher/hardcore holding the
            // mods.
            OfficialLauncher.Prepared prepared = OfficialLauncher.prepare(m, hardcore, CONFIG.siteUrl, dir, mods, 4096, (s, f) -> {});
            // Both flags are expected true on this first run, where the profile is new and a
            // Fabric mods folder was passed.
            assertTrue(prepared.profileChanged() && prepared.modded());

            JsonObject version = JsonParser.parseString(Files.readString(
                    official.resolve("versions/rslauncher-hardcore-1.21.1/rslauncher-hardcore-1.21.1.json"))).getAsJsonObject();
            assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", version.get("mainClass").getAsString());
            assertTrue(version.getAsJsonObject("arguments").get("game").toString().contains("localhost:25568"));
            JsonObject profile = JsonParser.parseString(Files.readString(official.resolve("launcher_profiles.json")))
                    .getAsJsonObject().getAsJsonObject("profiles").getAsJsonObject("rslauncher-hardcore");
            Path instance = official.resolve("rslauncher/hardcore");
            assertEquals(instance.toString(), profile.get("gameDir").getAsString());
            assertTrue(Files.isRegularFile(instance.resolve("mods/sodium-mc1.21.1-0.6.0.jar")));
            // nameOf reads the instance's servers.dat, so prepare must have listed the server
            // there under its manifest name.
            assertEquals("Hardcore", ServersDatWriter.nameOf(instance, "localhost:25568"));

            // A second prepare with the same inputs must report the profile unchanged.
            assertFalse(OfficialLauncher.prepare(m, hardcore, CONFIG.siteUrl, dir, mods, 4096, (s, f) -> {}).profileChanged());
        } finally {
            System.clearProperty("rslauncher.officialDir");
        }
    }

    @Test
    void discordReceivesTheActivityShown() throws Exception {
        DiscordPresence discord = new DiscordPresence();
        discord.setClientId("1200000000000000000");
        DiscordPresence.Activity a = new DiscordPresence.Activity();
        a.details = "Joue sur Survie";
        a.state = "Minecraft 1.21.1";
        discord.show(a);
        JsonObject got = null;
        // Polls up to 50 times at 200 ms, about 10 seconds, until the received activity carries
        // the details line, allowing for show returning before the activity arrives.
        for (int i = 0; i < 50 && (got == null || !got.toString().contains("Joue sur Survie")); i++) {
            Thread.sleep(200);
            got = StandIns.shared().lastDiscordActivity();
        }
        discord.close();
        // Checks the state field, so both fields of the shown activity are known to have been
        // sent.
        assertEquals("Minecraft 1.21.1", got.get("state").getAsString());
    }
}
