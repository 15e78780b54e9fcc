/*
 * load reads launcher.properties from the classpath root, and each setting becomes a trimmed final
 * field with a built-in default. A missing resource is not an error: every field takes its
 * default, so siteUrl and manifestUrl are empty. URL settings lose one trailing slash, so callers
 * can append paths that start with "/".
 */
package fr.welrovan.config;

import fr.welrovan.util.OS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/** Réglages fixes du launcher, lus dans {@code /launcher.properties} à la racine du jar. */
public final class LauncherConfig {

    public final String launcherName;
    public final String launcherVersion;
    /** Dossier du jeu : celui du Bootstrap, ex. ~/.rslauncher sous Linux. */
    public final Path gameDir;
    public final String siteUrl;
    public final String accountsUrl;
    /** Vide : build sans site, aucun manifeste à télécharger. */
    public final String manifestUrl;
    public final boolean updateEnabled;
    /** Version recommandée quand aucun manifeste n'est disponible. */
    public final String minecraftVersion;

    private LauncherConfig(Properties p) {
        launcherName = p.getProperty("launcher.name", "RS Launcher").trim();
        launcherVersion = p.getProperty("launcher.version", "1.0.0").trim();
        gameDir = OS.appDataDir().resolve(p.getProperty("launcher.dir", ".rslauncher").trim());
        siteUrl = stripSlash(p.getProperty("site.url", ""));
        // The default uses siteUrl, which is assigned just above, so the order of these
        // assignments matters. With no site.url the default is just "/api/auth".
        accountsUrl = stripSlash(p.getProperty("accounts.url", siteUrl + "/api/auth"));
        manifestUrl = p.getProperty("manifest.url", "").trim();
        // parseBoolean treats anything other than a case-insensitive "true" as false, so a
        // misspelt value turns updates off.
        updateEnabled = Boolean.parseBoolean(p.getProperty("update.enabled", "true").trim());
        minecraftVersion = p.getProperty("minecraft.version", "1.21.1").trim();
    }

    public static LauncherConfig load() {
        Properties p = new Properties();
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher.properties")) {
            // The resource is read as UTF-8 rather than the ISO-8859-1 that
            // Properties.load(InputStream) assumes, so accented values load correctly.
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new LauncherConfig(p);
    }

    /** "https://site/" → "https://site" : les chemins s'ajoutent avec leur « / ». */
    private static String stripSlash(String url) {
        String u = url.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }
}
