/*
 * Runs the single-instance hand-off: SiteLink.find picks the launcher link out of the arguments,
 * forward fails while nothing listens, then succeeds once listen runs on the same folder and the
 * listener's callback receives the link. Both sides meet through the launcher.port file in that
 * folder, so forward fails once that file no longer matches the listener.
 */
package fr.welrovan.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lien du site passé à un second démarrage, remis au launcher déjà ouvert (comme Main les joint). */
class SiteLinkJobTest {

    @TempDir Path dir;

    @Test
    void linkForwardedToRunningLauncher() throws Exception {
        String link = SiteLink.find(new String[] { "--x", "rslauncher://rejoindre/Survie/" });
        assertFalse(SingleInstance.forward(dir, link)); // aucun launcher ouvert
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        SingleInstance.listen(dir, received::add);
        assertTrue(SingleInstance.forward(dir, link));
        // serverId lowercases Survie and drops the trailing slash of the received link.
        assertEquals("survie", SiteLink.serverId(received.poll(5, TimeUnit.SECONDS)));

        // Replacing the word after the first space in launcher.port with faux is enough for
        // forward to return false.
        Files.writeString(dir.resolve("launcher.port"), Files.readString(dir.resolve("launcher.port")).replaceFirst(" \\w+", " faux"));
        assertFalse(SingleInstance.forward(dir, link));
    }
}
