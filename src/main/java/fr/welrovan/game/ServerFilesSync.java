/*
 * Downloads the shared manifest files plus the active server's files, then deletes from each
 * managed directory any regular file the manifest does not list. Every manifest path passes
 * through safeResolve, so the expected set holds absolute normalized paths that the later walk
 * compares against, and all downloads finish before any deletion.
 */
package fr.welrovan.game;

import fr.welrovan.config.ServerManifest;
import fr.welrovan.util.Downloader;
import fr.welrovan.util.ProgressListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Télécharge les fichiers du manifeste (communs, puis ceux du serveur actif) et,
 * dans les {@code managedDirs} déclarés, supprime les fichiers qui n'y figurent pas.
 */
public final class ServerFilesSync {

    private ServerFilesSync() {
    }

    public static void sync(Path instanceDir, ServerManifest site, ServerManifest.Server active,
                            ProgressListener listener) throws IOException {
        Path root = instanceDir.toAbsolutePath().normalize();

        var downloads = new ArrayList<Downloader.Task>();
        var expected = new HashSet<Path>();
        // A copy, so that adding the active server's entries leaves site.files unchanged.
        var entries = new ArrayList<>(site.files);
        if (active != null) {
            entries.addAll(active.files);
        }
        for (var entry : entries) {
            var file = safeResolve(root, entry.path);
            expected.add(file);
            downloads.add(new Downloader.Task(entry.url, file, entry.sha1, entry.size));
        }
        Downloader.downloadAll(downloads, "Fichiers du serveur", listener);

        for (String managed : site.managedDirs) {
            var dir = safeResolve(root, managed);
            if (!Files.isDirectory(dir)) continue;
            try (var stream = Files.walk(dir)) {
                // Walked files are normalized the same way as the expected set before comparing,
                // and only regular files are removed, so subdirectories remain even when emptied.
                var toDelete = stream.filter(Files::isRegularFile)
                        .filter(f -> !expected.contains(f.toAbsolutePath().normalize()))
                        .toList();
                for (var file : toDelete) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /** Résout un chemin du manifeste sous la racine, en refusant toute échappée. */
    private static Path safeResolve(Path root, String relative) throws IOException {
        var resolved = root.resolve(relative).normalize();
        // For example, "../x" normalizes outside root and is refused; "." resolves to root itself
        // and is refused too.
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new IOException("Chemin interdit dans le manifeste : " + relative);
        }
        return resolved;
    }
}
