package fr.welrovan.game;

import fr.welrovan.config.ServerManifest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

/**
 * Encodes the server list as JVM system properties for the in-game pause-menu mod.
 *
 * Encoding: servers joined by ';', each as "host:port|theme|name|slug", names and
 * slugs URL-encoded (UTF-8).
 */
public final class PauseMenuConfig {

    private PauseMenuConfig() {
    }

    /**
     * Example: "a.b", port 25565, theme "dark", name "My Server" gives
     * "a.b:25565|dark|My+Server|<slug>". Encoding turns '|' and ';' in names into %7C and %3B.
     */
    public static List<String> jvmArgs(String site, List<ServerManifest.Server> servers) {
        var list = new StringJoiner(";");
        for (ServerManifest.Server s : servers) {
            list.add(s.host + ":" + s.port + "|" + s.theme + "|" + encode(s.name) + "|" + encode(s.slug()));
        }
        return List.of(
                "-Drsmenu.site=" + site,
                "-Drsmenu.servers=" + list);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
