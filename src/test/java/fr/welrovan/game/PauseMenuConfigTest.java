/*
 * Tests the JVM arguments that PauseMenuConfig.jvmArgs builds for the pause menu mod: one site
 * property and one servers property. Each server there is "host:port|theme|name|slug" and servers
 * are joined by ";". Names are URL-encoded so that "|" and ";" inside them cannot break the
 * fields.
 */
package fr.welrovan.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.welrovan.config.ServerManifest;

import java.util.List;

import org.junit.jupiter.api.Test;

class PauseMenuConfigTest {

    @Test
    void serversHandedToPauseMenuModWithEncodedNames() {
        ServerManifest.Server feerique = server("Île Féerique", "localhost", 25567, "feerique");
        ServerManifest.Server other = server("A|B;C", "play.example", 25565, "");
        // Spaces become "+", non-ASCII letters become percent-encoded UTF-8 bytes, and "|" and ";"
        // become %7C and %3B; an empty theme leaves an empty field.
        assertEquals(List.of("-Drsmenu.site=https://launcher.example",
                        "-Drsmenu.servers=localhost:25567|feerique|%C3%8Ele+F%C3%A9erique|ile-feerique;"
                                + "play.example:25565||A%7CB%3BC|a-b-c"),
                PauseMenuConfig.jvmArgs("https://launcher.example", List.of(feerique, other)));
    }

    /**
     * Sets only the fields that jvmArgs reads for this test; the others keep their defaults.
     */
    private static ServerManifest.Server server(String name, String host, int port, String theme) {
        ServerManifest.Server s = new ServerManifest.Server();
        s.name = name;
        s.host = host;
        s.port = port;
        s.theme = theme;
        return s;
    }
}
