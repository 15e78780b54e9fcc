/*
 * Checks the runtime download path end to end: javaMajor parsing for both version styles, then a
 * private downloadJava call made by reflection with user.home pointed at a temporary folder. The
 * runtime must land under .rslauncher/runtime/java-runtime-delta there, report Java 17 or later,
 * and be found afterwards by findJava. StandIns.shared() is called once before the tests. Versions
 * are read by running the java binary itself.
 */
package fr.welrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Java trop ancien : le Bootstrap télécharge java-runtime-delta (stand-in de Mojang) puis le trouve. */
class BootstrapTest {

    @TempDir Path home;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.shared();
    }

    @Test
    void javaRuntimeDownloadedIntoGameFolderThenFound() throws Exception {
        // Both numbering styles: "1.8" gives 8 from its second part, "17" gives 17 directly.
        assertEquals(8, Bootstrap.javaMajor("1.8"));
        assertEquals(17, Bootstrap.javaMajor("17"));

        String userHome = System.getProperty("user.home");
        // downloadJava and findJava are expected to derive the game folder from user.home, so
        // pointing it at the temp dir keeps the test away from the real one; finally restores it
        // even when an assertion fails.
        System.setProperty("user.home", home.toString());
        try {
            // Reflection with setAccessible, since downloadJava cannot be called directly from the
            // test; invoke(null) because it is static.
            Method download = Bootstrap.class.getDeclaredMethod("downloadJava");
            download.setAccessible(true);
            File java = (File) download.invoke(null);
            assertTrue(java.toPath().startsWith(home.resolve(".rslauncher/runtime/java-runtime-delta")), java.toString());
            assertTrue(Bootstrap.javaMajor(version(java)) >= 17);
            // findJava must now pick up the runtime just downloaded, not only whatever Java runs
            // the tests.
            assertTrue(Bootstrap.javaMajor(version(Bootstrap.findJava())) >= 17);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /** Version que {@code java -version} affiche, ex. « 25.0.1 ». */
    private static String version(File java) throws Exception {
        // java -version prints to stderr, so redirectErrorStream merges it into the stream read
        // below.
        Process p = new ProcessBuilder(java.getPath(), "-version").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Checked after reading all the output, so a full pipe cannot keep the child process from
        // ending; it must end within 30 seconds with code 0.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, out);
        Matcher m = Pattern.compile("version \"([^\"]+)\"").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }
}
