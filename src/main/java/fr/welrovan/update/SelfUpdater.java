/*
 * Decides at launch whether to run a newer launcher jar, and during a session checks for,
 * pre-downloads and restarts into updates. startup builds an instance whose base and running jar
 * are the same file. It asks the server for the latest release, then either reuses a verified
 * download recorded in update.json or fetches a new one. It purges the other RSLauncher-* files
 * and loads fr.welrovan.Main from the chosen jar in a fresh class loader. The handed-off jar sees
 * HANDOFF and skips this path, and forApp uses BASE so that restart reruns the original jar.
 */
package fr.welrovan.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.config.LauncherConfig;
import fr.welrovan.util.Hashing;
import fr.welrovan.util.Http;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.DoubleConsumer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

/**
 * Auto-mise à jour du launcher lui-même.
 *
 * <p>Les jars téléchargés sont validés par empreinte SHA-1 et doivent contenir un
 * {@code launcher.properties} ; sinon ils sont supprimés.
 *
 * <p><b>Démarrage.</b> {@link #startup(String[])} s'exécute avant toute UI : il interroge
 * le serveur et, si une version valide plus récente est disponible (ou déjà téléchargée),
 * exécute le jar mis à jour dans le <i>même</i> processus via un {@link URLClassLoader}
 * dont le parent est le class loader plateforme. Ce basculement se repère par la propriété
 * {@link #HANDOFF} : le jar mis à jour saute alors la vérification (évite une boucle
 * infinie).
 */
public final class SelfUpdater {

    /** Propriété système posée lors du basculement vers le jar téléchargé. */
    public static final String HANDOFF = "rslauncher.handoff";

    /** Propriété système contenant le chemin du jar de base lors du basculement. */
    public static final String BASE = "rslauncher.base";

    /** Réponse de {@code /api/launcher/latest}. */
    public static final class Release {
        /**
         * version is "0" when the server omits it, sha1 is 40 lowercase hex digits, and size is -1
         * when unknown.
         */
        public final String version;
        public final String sha1;
        public final long size;
        public final String url;

        Release(String version, String sha1, long size, String url) {
            this.version = version;
            this.sha1 = sha1;
            this.size = size;
            this.url = url;
        }
    }

    // ------------------------------------------------------------------------
    // Point d'entrée — avant toute UI
    // ------------------------------------------------------------------------

    /**
     * Vérifie s'il y a une mise à jour et, le cas échéant, la télécharge et démarre
     * la version mise à jour.
     *
     * @return {@code true} si la mise à jour a repris la main (le processus doit
     *     s'arrêter), {@code false} pour poursuivre dans le jar courant.
     */
    public static boolean startup(String[] args) {
        if (System.getProperty(HANDOFF) != null) {
            // Nous sommes déjà l'artefact mis à jour : ne rien re-vérifier (évite une
            // boucle infinie).
            return false;
        }
        // Null when running from a class directory, which disables updating.
        Path running = runningJar();
        LauncherConfig config;
        // A configuration that fails to load skips the update instead of stopping startup.
        try {
            config = LauncherConfig.load();
        } catch (RuntimeException e) {
            return false;
        }
        if (running == null || !config.updateEnabled
                || Boolean.getBoolean("rslauncher.noupdate")) {
            return false;
        }

        // Base and running are both the jar just launched, so baseSha1 and baseVersion describe
        // this process's own jar.
        SelfUpdater u = new SelfUpdater(config, running, running, config.launcherVersion);
        UpdateSplash splash = null;
        try {
            Release latest = u.fetchLatest();
            Cached cached = u.readCached();
            Path target; // jar vers lequel basculer, sinon null

            // The first match wins. With no server answer, a cached jar at least as new as this
            // one is used. A server jar with the same hash, or an older one, keeps the current
            // jar. A cache matching the server hash is reused. Otherwise the release is downloaded
            // while the splash shows progress.
            if (latest == null) {
                // Serveur injoignable : on reprend ce qui est déjà téléchargé.
                target = (cached != null && compare(cached.version, u.baseVersion) >= 0)
                        ? u.dir.resolve(cached.file) : null;
            } else if (latest.sha1.equalsIgnoreCase(u.baseSha1())
                    || compare(latest.version, u.baseVersion) < 0) {
                target = null; // déjà à jour (ou version du serveur plus ancienne)
            } else if (cached != null && latest.sha1.equalsIgnoreCase(cached.sha1)) {
                target = u.dir.resolve(cached.file); // téléchargé par une session précédente
            } else {
                // open returns null if the window cannot be shown, so the progress callback checks
                // for it; the final copy s lets the lambda capture it.
                splash = UpdateSplash.open(latest.version);
                UpdateSplash s = splash;
                try {
                    target = u.download(latest, p -> {
                        if (s != null) s.setProgress(p);
                    });
                } catch (IOException e) {
                    // Téléchargement échoué : repli sur une version déjà téléchargée.
                    target = (cached != null && compare(cached.version, u.baseVersion) >= 0)
                            ? u.dir.resolve(cached.file) : null;
                }
            }

            // With target null this also deletes update.json, so no cache survives a refused or
            // failed update. With a target, every other RSLauncher-* file is removed, stale .part
            // files included.
            u.cleanup(target); // purge des anciens téléchargements
            if (target == null) return false;
            // Runs the updated Main.main on this thread and returns only when it returns; startup
            // then reports true so the caller stops.
            handoff(target, running, args);
            return true;
        } catch (Throwable t) {
            // HANDOFF may already be set if handoff failed part way; clearing it keeps later code
            // in this jar from acting like the updated artifact.
            System.clearProperty(HANDOFF);
            System.err.println("Mise à jour ignorée : " + t);
            return false;
        } finally {
            // The splash is closed on the event thread, after any handed-off main has returned.
            if (splash != null) {
                UpdateSplash s = splash;
                SwingUtilities.invokeLater(s::close);
            }
        }
    }

    /**
     * Lance le jar mis à jour dans ce processus (invoque {@code Main.main} via un
     * {@link URLClassLoader} dont le parent est le class loader plateforme).
     */
    private static void handoff(Path jar, Path base, String[] args) throws Exception {
        // Set before the updated classes load, so their startup sees HANDOFF and returns false,
        // and their forApp reads BASE.
        System.setProperty(HANDOFF, jar.toString());
        System.setProperty(BASE, base.toString());
        // The parent is the platform loader rather than this jar's loader, so fr.welrovan classes
        // resolve from the downloaded jar instead of the running one.
        URLClassLoader loader = new URLClassLoader("rslauncher-update",
                new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        // The event dispatch thread gets the same context loader, so code the updated jar runs
        // there finds its resources in that jar.
        EventQueue.invokeLater(() -> Thread.currentThread().setContextClassLoader(loader));
        Class<?> app = Class.forName("fr.welrovan.Main", true, loader);
        // Wrapping in Object[] makes invoke pass args as the single String[] parameter rather than
        // spreading its elements.
        app.getMethod("main", String[].class).invoke(null, new Object[]{args});
    }

    // ------------------------------------------------------------------------
    // Instance — vérification et téléchargement en cours d'exécution
    // ------------------------------------------------------------------------

    private final LauncherConfig config;
    /**
     * Holds downloaded jars, their .part files and update.json, under gameDir/launcher.
     */
    private final Path dir;
    private final Path running;
    private final String runningVersion;
    private final Path base;
    private final String baseVersion;
    /**
     * Computed lazily; volatile so a hash computed on one thread is seen on others, at worst
     * hashing twice.
     */
    private volatile String runningSha1;
    private volatile String baseSha1;

    private SelfUpdater(LauncherConfig config, Path running, Path base, String baseVersion) {
        this.config = config;
        this.dir = config.gameDir.resolve("launcher");
        this.running = running;
        this.runningVersion = config.launcherVersion;
        this.base = base;
        this.baseVersion = baseVersion;
    }

    /**
     * Construit un vérificateur en cours d'exécution. Résout le jar en cours d'exécution
     * et le jar de base (propriété {@link #BASE}, sinon le jar courant) avec sa version.
     * Renvoie {@code null} hors d'un jar, si la mise à jour est désactivée dans la
     * configuration ou via {@code rslauncher.noupdate}.
     */
    public static SelfUpdater forApp(LauncherConfig config) {
        Path running = runningJar();
        if (running == null || !config.updateEnabled
                || Boolean.getBoolean("rslauncher.noupdate")) return null;
        // Set only after a handoff: running is then the downloaded jar, and base is the original
        // one that restart launches.
        String handoff = System.getProperty(BASE);
        Path base = (handoff != null ? Path.of(handoff) : running);
        // The version is read from the base jar's launcher.properties; if that fails, the
        // configured version is used.
        String baseVer = base.equals(running) ? config.launcherVersion : jarVersion(base);
        return new SelfUpdater(config, running, base,
                baseVer != null ? baseVer : config.launcherVersion);
    }

    public String currentVersion() { return runningVersion; }

    /** Version disponible différente du jar courant et non plus ancienne, ou {@code null}. */
    public Release checkForUpdate() {
        // Unlike startup, this compares against the running jar, so after a handoff the downloaded
        // jar's own hash and version decide.
        Release latest = fetchLatest();
        if (latest == null) return null;
        try { if (latest.sha1.equalsIgnoreCase(runningSha1())) return null; }
        catch (IOException e) { return null; }
        // Equal versions with a different hash still count as an update: against 1.4.0, a latest
        // of 1.4.0 is returned and 1.3.9 gives null.
        return compare(latest.version, runningVersion) >= 0 ? latest : null;
    }

    /** Télécharge+valide {@code r} (sans redémarrer) afin que le prochain démarrage la prenne. */
    public void prepare(Release r) throws IOException {
        Cached cached = readCached();
        // Skips the download when update.json already points to a verified file with this hash.
        if (cached != null && r.sha1.equalsIgnoreCase(cached.sha1)) return;
        download(r, p -> {});
    }

    /** Lance un nouveau processus du launcher depuis l'exécutable ou le jar de base. */
    public void restart() throws IOException {
        List<String> cmd = new ArrayList<>();
        // Under a jpackage launcher, this property names the native executable to rerun.
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath == null) {
            // Otherwise the process command is inspected. If its file name does not start with
            // java, it is rerun as is; a java or javaw command falls through to the explicit
            // class-path form.
            String javaCmd = ProcessHandle.current().info().command().orElse("");
            String exe = Path.of(javaCmd.isEmpty() ? "java" : javaCmd)
                    .getFileName().toString().toLowerCase(Locale.ROOT);
            if (!javaCmd.isEmpty() && !exe.startsWith("java")) appPath = javaCmd;
        }
        if (appPath != null) {
            cmd.add(appPath);
        } else {
            // javaw.exe is used on Windows so the new process opens no console. -cp on base starts
            // the original jar, which then does its own startup check and handoff.
            boolean win = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
            cmd.add(Path.of(System.getProperty("java.home"), "bin",
                    win ? "javaw.exe" : "java").toString());
            cmd.add("-Dfile.encoding=UTF-8");
            cmd.add("-cp");
            cmd.add(base.toString());
            cmd.add("fr.welrovan.Main");
        }
        // The new process is started and not waited for; stopping the current one is left to the
        // caller.
        new ProcessBuilder(cmd).start();
    }

    // ------------------------------------------------------------------------
    // Mécanismes internes
    // ------------------------------------------------------------------------

    private static final class Cached { String version; String sha1; String file; }

    private Release fetchLatest() {
        try {
            // Any parse error, missing sha1 or url, or network failure ends in null, which startup
            // treats as the server being unreachable.
            JsonObject m = JsonParser.parseString(Http.getStringQuick(
                    config.siteUrl + "/api/launcher/latest")).getAsJsonObject();
            String sha1 = m.get("sha1").getAsString();
            String url = m.get("url").getAsString();
            // A relative url such as /x.jar is joined to siteUrl.
            if (url.startsWith("/")) url = config.siteUrl + url;
            String version = m.has("version") && !m.get("version").isJsonNull()
                    ? m.get("version").getAsString() : "0";
            long size = m.has("size") ? m.get("size").getAsLong() : -1;
            // Only a 40-hex-digit hash with an https URL, or a URL under siteUrl, is accepted;
            // anything else yields null.
            if (!sha1.matches("[0-9a-fA-F]{40}")
                    || !(url.startsWith("https://") || url.startsWith(config.siteUrl + "/"))) {
                return null;
            }
            return new Release(version, sha1.toLowerCase(Locale.ROOT), size, url);
        } catch (Exception e) {
            return null;
        }
    }

    private Path download(Release r, DoubleConsumer progress) throws IOException {
        Files.createDirectories(dir);
        // Named after the first 12 hex digits of the hash, so the same release always maps to the
        // same file and cleanup's RSLauncher-* pattern matches it.
        String file = "RSLauncher-" + r.sha1.substring(0, 12) + ".jar";
        // Written to a .part file first, so a partial download is never taken for a finished jar.
        Path tmp = dir.resolve(file + ".part");
        Path target = dir.resolve(file);

        HttpResponse<InputStream> resp = Http.openStream(r.url);
        // The server's size wins, then Content-Length; with neither, no progress is reported until
        // the final 1.
        long total = r.size > 0 ? r.size
                : resp.headers().firstValueAsLong("Content-Length").orElse(-1L);
        try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[32_768];
            long read = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                read += n;
                // For example, 1,000,000 bytes read of 4,000,000 reports 0.25; min keeps a longer
                // body from going past 1.
                if (total > 0) progress.accept(Math.min(1.0, read / (double) total));
            }
        }

        // The hash and launcher.properties checks come before the move, so target only ever holds
        // a file matching r.sha1.
        String got = Hashing.sha1(tmp);
        if (!got.equalsIgnoreCase(r.sha1)) {
            Files.deleteIfExists(tmp);
            throw new IOException("Mise à jour corrompue (empreinte différente)");
        }
        String ver = jarVersion(tmp);
        if (ver == null) {
            Files.deleteIfExists(tmp);
            throw new IOException("Mise à jour invalide");
        }
        // update.json is written only after the move, so it never names a file that is not yet in
        // place.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);

        Cached c = new Cached();
        c.version = ver;
        c.sha1 = got.toLowerCase(Locale.ROOT);
        c.file = file;
        Files.writeString(dir.resolve("update.json"), new Gson().toJson(c), StandardCharsets.UTF_8);
        progress.accept(1);
        return target;
    }

    /**
     * Returns the record only if update.json parses, names a bare file with no path separator, and
     * that file still hashes to the recorded value; any failure gives null.
     */
    private Cached readCached() {
        try {
            Cached c = new Gson().fromJson(Files.readString(dir.resolve("update.json"),
                    StandardCharsets.UTF_8), Cached.class);
            if (c == null || c.file == null || c.sha1 == null || c.file.contains("/") || c.file.contains("\\")) return null;
            Path f = dir.resolve(c.file);
            return Files.isRegularFile(f) && Hashing.sha1(f).equalsIgnoreCase(c.sha1) ? c : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void cleanup(Path keep) {
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "RSLauncher-*")) {
            for (Path p : s) {
                if (keep == null || !p.getFileName().equals(keep.getFileName())) {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) { }
                }
            }
        } catch (IOException ignored) { }
        if (keep == null) {
            try { Files.deleteIfExists(dir.resolve("update.json")); } catch (IOException ignored) { }
        }
    }

    /**
     * Hashed at most once per instance; in startup, base is the running jar.
     */
    private String baseSha1() throws IOException {
        if (baseSha1 == null) baseSha1 = Hashing.sha1(base);
        return baseSha1;
    }

    private String runningSha1() throws IOException {
        if (runningSha1 == null) runningSha1 = Hashing.sha1(running);
        return runningSha1;
    }

    /** Le jar en cours d'exécution, ou {@code null} si on est dans un répertoire de classes. */
    private static Path runningJar() {
        try {
            Path p = Path.of(SelfUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // Only a regular file ending in .jar counts; a classes directory or an unusable code
            // source gives null.
            return Files.isRegularFile(p) && p.toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                    ? p : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Version de {@code launcher.properties} dans un jar, ou {@code null}. */
    static String jarVersion(Path jar) {
        try (JarFile jf = new JarFile(jar.toFile())) {
            ZipEntry e = jf.getEntry("launcher.properties");
            if (e == null) return null;
            Properties p = new Properties();
            try (InputStream in = jf.getInputStream(e)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            // A jar with the file but no launcher.version key reports 1.0.0; a jar without the
            // file gives null, and download rejects it.
            return p.getProperty("launcher.version", "1.0.0").trim();
        } catch (IOException ex) {
            return null;
        }
    }

    /** Compare deux versions segment numérique par segment numérique. */
    static int compare(String a, String b) {
        // Splits on dots, hyphens and plus signs and compares the parts as integers, padding the
        // shorter one with zeros. 1.10 vs 1.9 is positive, 2.0 vs 2 is 0, and null counts as 0.
        String[] x = (a == null ? "0" : a).split("[.\\-+]");
        String[] y = (b == null ? "0" : b).split("[.\\-+]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? num(x[i]) : 0;
            int yi = i < y.length ? num(y[i]) : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    private static int num(String s) {
        // Keeps only the leading digits: 3rc1 gives 3, while beta or a number too big for int
        // gives 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
