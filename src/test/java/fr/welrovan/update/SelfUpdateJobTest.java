/*
 * Builds launcher jars from target/classes plus Gson's classes with a chosen launcher.version, has
 * the shared StandIns serve one as the newest release, and drives SelfUpdater and the real startup
 * against it. SelfUpdater's constructor is reached through reflection with a config, two jar paths
 * and the running version. noUpdate clears the served jar after each test so one test's offer
 * cannot reach the next.
 */
package fr.welrovan.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import fr.welrovan.config.LauncherConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Mise à jour du launcher contre le site stand-in : vérification, préparation, décision au démarrage. */
class SelfUpdateJobTest {

    @TempDir Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.shared();
    }

    @AfterEach
    void noUpdate() throws Exception {
        // null stops the site from offering any launcher jar.
        StandIns.shared().serveLauncher(null);
    }

    @Test
    void checkFindsNewerJarAndPrepareKeepsIt() throws Exception {
        Path old = launcherJar("1.0.0"), newer = launcherJar("1.1.0");
        StandIns.shared().serveLauncher(newer);
        String home = System.getProperty("user.home");
        // user.home is swapped for the temporary folder while the config is loaded and the update
        // prepared, and restored in finally for later tests.
        System.setProperty("user.home", dir.toString());
        try {
            LauncherConfig config = LauncherConfig.load();
            Constructor<SelfUpdater> ctor = SelfUpdater.class.getDeclaredConstructor(
                    LauncherConfig.class, Path.class, Path.class, String.class);
            ctor.setAccessible(true);
            // Both Path arguments get the old jar; a running version of 1.0.0 against the served
            // 1.1.0 makes checkForUpdate return a Release.
            SelfUpdater.Release release = ctor.newInstance(config, old, old, "1.0.0").checkForUpdate();
            assertEquals("1.1.0", release.version);
            ctor.newInstance(config, old, old, "1.0.0").prepare(release);
            // prepare keeps the new jar under launcher/, named with the first 12 characters of
            // release.sha1, and records its version in update.json beside it.
            assertTrue(Files.isRegularFile(config.gameDir.resolve("launcher/RSLauncher-" + release.sha1.substring(0, 12) + ".jar")));
            assertTrue(Files.readString(config.gameDir.resolve("launcher/update.json")).contains("1.1.0"));

            // Once the running version equals the offered one, checkForUpdate returns null.
            assertNull(ctor.newInstance(config, newer, newer, "1.1.0").checkForUpdate());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void startupHandsOffToNewerJarOnlyWhenSiteOffersOne() throws Exception {
        Path old = launcherJar("1.0.0");
        // Sans version proposée, le jar courant ouvre lui-même sa fenêtre.
        assertTrue(start(old).contains("at fr.welrovan.ui.LauncherFrame.<init>"));
        StandIns.shared().serveLauncher(launcherJar("1.1.0"));
        // The stack line now carries the class loader name rslauncher-update, showing the window
        // was opened by code loaded from the newer jar rather than the one started.
        assertTrue(start(old).contains("at rslauncher-update//fr.welrovan.ui.LauncherFrame.<init>"));
    }

    /** Lance le jar comme l'utilisateur (Bootstrap, sans écran) et rend sa sortie jusqu'à la fenêtre. */
    private String start(Path jar) throws Exception {
        // With java.awt.headless=true, creating the window fails, and the stack trace it prints
        // shows which code reached LauncherFrame; stderr is merged so that trace is read here.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + dir, "-jar", jar.toString())
                .redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
                // Stops reading at the frame's stack line; the process is then killed in finally,
                // since it may not exit on its own.
                if (line.contains("LauncherFrame.<init>")) break;
            }
        } finally {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        return out.toString();
    }

    /** Jar du launcher (classes construites, gson, launcher.properties à la version donnée). */
    private Path launcherJar(String version) throws IOException {
        Path jar = dir.resolve("RSLauncher-" + version + ".jar");
        // Relative path, so the test must run from the project root after the main classes are
        // built.
        Path classes = Path.of("target/classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            // The manifest entry comes first so that java -jar starts the jar at
            // fr.welrovan.Bootstrap.
            out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            out.write("Manifest-Version: 1.0\nMain-Class: fr.welrovan.Bootstrap\n".getBytes(StandardCharsets.UTF_8));
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                String name = classes.relativize(f).toString().replace('\\', '/');
                out.putNextEntry(new JarEntry(name));
                byte[] data = Files.readAllBytes(f);
                // Only launcher.properties is rewritten, so each jar reports the version it was
                // built for.
                if (name.equals("launcher.properties"))
                    data = new String(data, StandardCharsets.UTF_8).replaceFirst("launcher.version=.*", "launcher.version=" + version)
                            .getBytes(StandardCharsets.UTF_8);
                out.write(data);
            }
            // Gson's classes are copied out of the jar it was loaded from; its META-INF entries
            // are skipped because a second META-INF/MANIFEST.MF would make putNextEntry fail as a
            // duplicate.
            try (JarInputStream gson = new JarInputStream(Gson.class.getProtectionDomain().getCodeSource().getLocation().openStream())) {
                for (JarEntry e; (e = gson.getNextJarEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                    out.putNextEntry(new JarEntry(e.getName()));
                    // transferTo on a JarInputStream copies only the current entry, since reads
                    // end at that entry's end.
                    gson.transferTo((OutputStream) out);
                }
            }
        }
        return jar;
    }
}
