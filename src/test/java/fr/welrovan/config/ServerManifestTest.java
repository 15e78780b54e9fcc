/*
 * Tests ServerManifest.fetch falling back to its saved copy when the site cannot be reached, and
 * the defaults filled in for missing keys. It also checks address and slug formatting, the
 * allowed-host list, filtering of news entries that are not objects, failure when no saved copy
 * exists, and the resolution of relative and absolute image URLs.
 */
package fr.welrovan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerManifestTest {

    /** Adresse fermée : le site ne répond pas. */
    private static final String DOWN = "http://127.0.0.1:9/api/launcher/manifest";

    @TempDir Path dir;

    @Test
    void siteDownReadsSavedCopyWithDefaultsForMissingKeys() throws IOException {
        Path cache = dir.resolve("launcher-manifest.json");
        Files.writeString(cache, "{\"minecraftVersion\":\"1.21.1\",\"allowedHosts\":[\"cdn.example\"],"
                + "\"servers\":[{\"id\":\"neo\",\"name\":\"Île Féerique !\",\"host\":\"play.example\",\"port\":25566},"
                + "{\"id\":\"main\",\"name\":\"Survie\",\"host\":\"play.example\"}],"
                + "\"news\":[{\"title\":\"Salut\"},3]}");
        ServerManifest m = ServerManifest.fetch(DOWN, cache);

        assertEquals("1.21.1", m.minecraftVersion);
        ServerManifest.Server neo = m.servers.get(0), main = m.servers.get(1);
        // A missing port defaults to 25565.
        assertEquals(25565, main.port);
        assertEquals("", main.tagline);
        assertTrue(main.mods.isEmpty() && main.files.isEmpty() && !main.premium && !main.launcherOnly);
        assertTrue(m.mods.pins.isEmpty() && m.managedDirs.isEmpty());
        assertEquals("", m.discord.applicationId);
        assertNull(m.season);

        // The default port is left out of the address; neo's 25566 is kept.
        assertEquals("play.example", main.address());
        assertEquals("play.example:25566", neo.address());
        // The accent is removed, the text lowercased, the trailing " !" dropped and the space
        // turned into a dash.
        assertEquals("ile-feerique", neo.slug());
        // Server hosts are added after the listed hosts, and play.example appears once although
        // two servers use it.
        assertEquals(List.of("cdn.example", "play.example"), m.allowedHostList());
        // The bare number 3 in news is dropped, leaving only the object.
        assertEquals(1, m.newsItems().size());
        assertNull(m.newsItems().get(0).url);
    }

    @Test
    void siteDownWithoutSavedCopyThrows() {
        // No reachable site and no saved copy: fetch must fail rather than return an empty
        // manifest.
        assertThrows(IOException.class, () -> ServerManifest.fetch(DOWN, dir.resolve("none.json")));
    }

    @Test
    void resolveKeepsAbsoluteAndPrefixesSitePaths() {
        // Null and blank values both resolve to null.
        assertNull(ServerManifest.Server.resolve(null, "https://site"));
        assertNull(ServerManifest.Server.resolve("  ", "https://site"));
        // A path starting with "/" is joined to the site base; a full URL is kept as it is.
        assertEquals("https://site/img/a.png", ServerManifest.Server.resolve("/img/a.png", "https://site"));
        assertEquals("https://cdn/a.png", ServerManifest.Server.resolve("https://cdn/a.png", "https://site"));
    }
}
