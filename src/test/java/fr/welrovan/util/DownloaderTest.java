/*
 * Tests Downloader against the manifest URL from LauncherConfig. A download whose SHA-1 does not
 * match must throw and leave nothing behind. A target whose SHA-1 and size already match must be
 * left untouched by downloadAll.
 */
package fr.welrovan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.welrovan.config.LauncherConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

class DownloaderTest {

    @TempDir Path dir;

    @Test
    void wrongSha1IsAnErrorAndValidTargetIsNotFetchedAgain() throws Exception {
        StandIns.shared();
        Path dest = dir.resolve("manifeste.json");
        String url = LauncherConfig.load().manifestUrl;
        // The wrong expected SHA-1 must fail the single download, and the next assertion requires
        // that neither the target nor its .part file is left behind.
        assertThrows(IOException.class, () -> Downloader.downloadOne(new Downloader.Task(url, dest, "0".repeat(40), -1)));
        assertFalse(Files.exists(dest) || Files.exists(dir.resolve("manifeste.json.part")));

        // Une cible déjà valide n'est pas redemandée : son adresse n'existe pas.
        Files.writeString(dest, "déjà là");
        // The task is given the existing file's own SHA-1 and size, so downloadAll must keep it as
        // is, and the content check below proves no fetch replaced it.
        Downloader.downloadAll(List.of(new Downloader.Task(url + "/absent", dest, Hashing.sha1(dest), Files.size(dest))),
                "Test", (s, f) -> {});
        assertEquals("déjà là", Files.readString(dest));
    }
}
