package fr.welrovan.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Détection du système d'exploitation et helpers de chemins spécifiques à chaque OS.
 */
public enum OS {
    WINDOWS("windows"),
    OSX("osx"),
    LINUX("linux");

    /** Nom utilisé par les fichiers JSON de Mojang. */
    public final String mojangName;

    OS(String mojangName) { this.mojangName = mojangName; }

    /**
     * Detected once, at class initialisation.
     */
    public static final OS CURRENT = detect();

    /** Architecture JVM (propriété os.arch en minuscules). */
    public static final String ARCH = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    /** vrai sur ARM 64 bits (Apple Silicon, etc.) */
    public static final boolean ARM64 = ARCH.equals("aarch64") || ARCH.equals("arm64");
    /** vrai si la JVM tourne en 64 bits */
    public static final boolean IS_64 = ARCH.contains("64");

    private static OS detect() {
        String n = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Checks are substring tests on the lowercased name. Any system matching neither is
        // treated as LINUX.
        if (n.contains("win")) return WINDOWS;
        if (n.contains("mac")) return OSX;
        return LINUX;
    }

    /** Dossier "données d'application" propre à chaque OS. */
    public static Path appDataDir() {
        String home = System.getProperty("user.home");
        return switch (CURRENT) {
            case WINDOWS -> {
                String appdata = System.getenv("APPDATA");
                // Falls back to the home directory when APPDATA is unset.
                yield appdata != null ? Paths.get(appdata) : Paths.get(home);
            }
            case OSX -> Paths.get(home, "Library", "Application Support");
            // LINUX uses the home directory directly.
            default -> Paths.get(home);
        };
    }

    /**
     * Identifiant de plate-forme utilisé par l'index Mojang des runtimes Java.
     * Distingue les variantes 32 bits, 64 bits et ARM 64.
     */
    public static String javaRuntimePlatform() {
        return switch (CURRENT) {
            // ARM64 is tested before IS_64 because "aarch64" also contains "64".
            case WINDOWS -> ARM64 ? "windows-arm64" : IS_64 ? "windows-x64" : "windows-x86";
            case OSX -> ARM64 ? "mac-os-arm64" : "mac-os";
            case LINUX -> IS_64 ? "linux" : "linux-i386";
        };
    }
}
