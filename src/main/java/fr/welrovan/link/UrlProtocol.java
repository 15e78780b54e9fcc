/*
 * On Windows only, registers the rslauncher scheme under the current user's classes so that
 * opening such a link starts this launcher with the link as its argument. register builds the
 * command and icon from the packaged executable, or else from javaw and the jar. It writes the
 * keys through the native Registry when one loads, or else imports a generated .reg file with the
 * reg tool. Both paths skip the write when the stored command already matches, and failures are
 * only printed.
 */
package fr.welrovan.link;

import fr.welrovan.util.OS;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Cree l'association utilisateur du protocole {@code rslauncher}. Elle ne contient jamais un secret: Windows ne fait que
 * relancer cet executable avec un lien {@code rslauncher://...}.
 */
public final class UrlProtocol {
    static final String KEY = "Software\\Classes\\rslauncher";
    private static final String COMMAND_KEY = KEY + "\\shell\\open\\command";

    private UrlProtocol() {}

    public static void register(Path dataDir) {
        if (OS.CURRENT != OS.WINDOWS) return;
        String[] target = target();
        if (target == null) return;
        String command = target[0];
        String icon = target[1];

        try {
            Registry registry = nativeRegistry();
            if (registry != null) {
                // get returns null on any read error, and null never equals command, so the keys
                // are then rewritten.
                if (command.equals(registry.get(COMMAND_KEY))) return;
                registry.set(KEY, null, "URL:RS Launcher");
                registry.set(KEY, "URL Protocol", "");
                registry.set(KEY + "\\DefaultIcon", null, icon);
                registry.set(COMMAND_KEY, null, command);
            } else {
                importRegFile(dataDir, command, icon);
            }
        } catch (Throwable e) {
            System.err.println("Liens rslauncher:// non associés : " + e);
        }
    }

    private static String[] target() {
        String app = System.getProperty("jpackage.app-path");
        if (app != null && Files.isRegularFile(Path.of(app))) {
            // Element 0 is the open command, where %1 receives the link; element 1 is the icon
            // path with icon index 0.
            return new String[] { "\"" + app + "\" \"%1\"", "\"" + app + "\",0" };
        }

        String base = System.getProperty("rslauncher.base");
        // The rslauncher.base property overrides the detected jar. With no jar, or no javaw.exe,
        // no association is made.
        Path jar = base != null ? Path.of(base) : runningJar();
        if (jar == null) return null;
        Path javaw = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        if (!Files.isRegularFile(javaw)) return null;
        return new String[] { "\"" + javaw + "\" -jar \"" + jar.toAbsolutePath() + "\" \"%1\"", "\"" + javaw + "\",0" };
    }

    private static Path runningJar() {
        try {
            Path path = Path.of(UrlProtocol.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) && path.toString().toLowerCase(Locale.ROOT).endsWith(".jar") ? path : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Registry nativeRegistry() {
        // WinRegistry is loaded by name only on Java 22 or later, so older runtimes never link it.
        // Any failure to load it falls back to the .reg import.
        if (Runtime.version().feature() < 22) return null;
        try {
            return (Registry) Class.forName("fr.welrovan.link.WinRegistry").getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    private static void importRegFile(Path dataDir, String command, String icon) throws Exception {
        Path marker = dataDir.resolve("cache").resolve("rslauncher-url.txt");
        // The marker holds the last command imported successfully, so an unchanged command skips
        // the reg call.
        if (Files.isRegularFile(marker) && command.equals(Files.readString(marker, StandardCharsets.UTF_8))) return;

        Files.createDirectories(marker.getParent());
        String text = "Windows Registry Editor Version 5.00\r\n\r\n"
                + "[HKEY_CURRENT_USER\\" + KEY + "]\r\n@=\"URL:RS Launcher\"\r\n\"URL Protocol\"=\"\"\r\n\r\n"
                + "[HKEY_CURRENT_USER\\" + KEY + "\\DefaultIcon]\r\n@=\"" + escape(icon) + "\"\r\n\r\n"
                + "[HKEY_CURRENT_USER\\" + COMMAND_KEY + "]\r\n@=\"" + escape(command) + "\"\r\n";
        Path reg = dataDir.resolve("cache").resolve("rslauncher-url.reg");
        // The text is written as UTF-16LE with a leading byte order mark.
        Files.write(reg, ("\ufeff" + text).getBytes(StandardCharsets.UTF_16LE));
        try {
            Process process = new ProcessBuilder("reg", "import", reg.toString()).redirectErrorStream(true).start();
            // Draining the output keeps reg from blocking on a full pipe. The marker is written
            // only when reg exits with 0 within 15 seconds, so a failed or slow import is retried
            // on the next run.
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0) Files.writeString(marker, command, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(reg);
        }
    }

    private static String escape(String value) {
        // Escapes backslashes and quotes for .reg string syntax; for example, C:\App\a.exe becomes
        // C:\\App\\a.exe.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public interface Registry {
        String get(String key);
        void set(String key, String name, String value) throws Exception;
    }
}
