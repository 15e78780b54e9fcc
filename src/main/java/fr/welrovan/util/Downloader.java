/*
 * Downloads a list of files in parallel, skipping any whose current copy already passes the size
 * and SHA-1 checks. downloadAll filters the tasks through isValid, then hands each remaining one
 * to a fixed pool of eight threads running downloadOne. Progress is counted in a shared atomic
 * counter and reported through the listener from worker threads. Futures are awaited in submission
 * order, and the first failure found is rethrown as an IOException.
 */
package fr.welrovan.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Téléchargement parallèle de fichiers avec vérification SHA-1, reprise simple
 * (ignore les fichiers déjà valides) et nouvelles tentatives.
 */
public final class Downloader {

    /** Une cible de téléchargement. */
    public static final class Task {
        final String url;
        final Path dest;
        /**
         * A null sha1 skips the hash check in both isValid and downloadOne, and a negative size
         * skips the size check in isValid.
         */
        final String sha1;
        final long size;

        public Task(String url, Path dest, String sha1, long size) {
            this.url = url; this.dest = dest; this.sha1 = sha1; this.size = size;
        }
    }

    private static final int THREADS = 8;
    private static final int RETRIES = 3;

    private Downloader() {}

    /** Un fichier est considéré valide s'il existe, a la bonne taille et le bon SHA-1. */
    public static boolean isValid(Path p, String sha1, long expectedSize) throws IOException {
        if (!Files.isRegularFile(p)) return false;
        if (expectedSize >= 0 && Files.size(p) != expectedSize) return false;
        return sha1 == null || sha1.equalsIgnoreCase(Hashing.sha1(p));
    }

    /** Télécharge toutes les cibles invalides, en parallèle. */
    public static void downloadAll(List<Task> tasks, String stage, ProgressListener listener)
            throws IOException {
        listener.update(stage + " : vérification…", -1);
        List<Task> todo = new ArrayList<>();
        for (Task t : tasks) {
            if (!isValid(t.dest, t.sha1, t.size)) todo.add(t);
        }
        // When every file is already valid, no pool is created and the listener has only received
        // the indeterminate -1 update.
        if (todo.isEmpty()) return;

        final int total = todo.size();
        // Workers increment this counter in completion order, so with 4 tasks the listener sees
        // 1/4 (0.25), 2/4 (0.5), and so on.
        final AtomicInteger done = new AtomicInteger();
        listener.update(stage + " : 0/" + total, 0);

        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (Task t : todo) {
                futures.add(pool.submit(() -> {
                    downloadOne(t);
                    int n = done.incrementAndGet();
                    listener.update(stage + " : " + n + "/" + total, (double) n / total);
                    return null;
                }));
            }
            // A failing future ends this loop at once, and the finally block then cancels the
            // tasks still running.
            for (Future<Void> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    Throwable c = e.getCause();
                    if (c instanceof IOException) throw (IOException) c;
                    throw new IOException(c);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that callers further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrompu", e);
                }
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /** Télécharge une cible avec plusieurs tentatives. */
    public static void downloadOne(Task t) throws IOException {
        Files.createDirectories(t.dest.getParent());
        // A destination of a.jar is written first to a.jar.part, so dest only ever receives a file
        // whose hash has been checked.
        Path tmp = t.dest.resolveSibling(t.dest.getFileName() + ".part");
        IOException last = null;
        for (int attempt = 1; attempt <= RETRIES; attempt++) {
            try {
                Http.download(t.url, tmp);
                // A hash mismatch counts as a failed attempt, exactly like a network error.
                if (t.sha1 != null && !t.sha1.equalsIgnoreCase(Hashing.sha1(tmp))) {
                    throw new IOException("Fichier corrompu (SHA-1 invalide) : " + t.url);
                }
                Files.move(tmp, t.dest, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        // After three failed attempts, the partial file is deleted and the last error is rethrown.
        Files.deleteIfExists(tmp);
        throw last;
    }
}
