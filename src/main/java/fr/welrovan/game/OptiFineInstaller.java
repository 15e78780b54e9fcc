package fr.welrovan.game;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.util.Downloader;
import fr.welrovan.util.Http;
import fr.welrovan.util.OS;
import fr.welrovan.util.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Installation automatique d'OptiFine pour une version de base.
 *
 * <p>Ordre de recherche :</p>
 * <ol>
 *   <li>OptiFine déjà installé dans le dossier du jeu : on fusionne son profil</li>
 *   <li>Profil présent dans l'install officielle : on en copie le profil et les librairies</li>
 *   <li>Installeur dans le cache {@code versions/.optifine} ou dans Téléchargements : exécution auto</li>
 *   <li>Sinon : la page de téléchargement s'ouvre et l'on attend l'installeur</li>
 * </ol>
 *
 * <p>Le profil installé est fusionné dans une copie du json de la version de base :
 * la version de base n'est pas modifiée.</p>
 *
 * <p>Le catalogue {@code optifine.net/downloads} n'est lu qu'à la demande, quand il faut
 * réellement télécharger, et mis en cache un jour.</p>
 */
public final class OptiFineInstaller {

    /**
     * Base address of the site; catalog() appends "downloads" to read the version catalogue.
     */
    private static final String SITE = "https://optifine.net/";
    private static final String MOJANG_LIBRARIES = "https://libraries.minecraft.net/";
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, so the cached catalogue stays fresh for one day.
     */
    private static final long FRESH_MS = 24 * 3600_000L;
    /**
     * 180,000 ms is three minutes to fetch the installer. With a 2 s poll that is about 90 scans.
     */
    private static final long WAIT_MS = 180_000;

    private OptiFineInstaller() {
    }

    /**
     * Garantit qu'OptiFine est installé puis retourne la version fusionnée, ou
     * {@code null} dans deux cas :
     * <ul>
     *   <li>aucun installeur trouvé et {@code openDownloadPage} est {@code null} ;</li>
     *   <li>aucune entrée OptiFine dans le catalogue : rien à ouvrir.</li>
     * </ul>
     */
    public static InstalledVersion apply(InstalledVersion base, Path gameDir, ProgressListener listener,
                                         Consumer<String> openDownloadPage) throws IOException {
        String mc = base.id;
        Path installed = installed(base, gameDir);
        // The import only counts if a rescan then finds a profile that meets newestProfile's
        // checks, so the lookup runs a second time.
        if (installed == null && importOfficial(base, gameDir)) {
            installed = installed(base, gameDir);
        }

        // Installeur trouvé localement : on le lance tout seul. Sinon on ouvre la page de
        // téléchargement et l'on attend que l'utilisateur l'y récupère.
        if (installed == null) {
            Path jar = findJar(gameDir, mc);
            if (jar == null) {
                if (openDownloadPage == null) return null;        // pas d'installation auto demandée
                // A null page means the catalogue has no entry for this version, or there is no
                // catalogue at all (offline and uncached).
                String page = downloadPage(gameDir, mc);
                if (page == null) return null;
                openDownloadPage.accept(page);
                // This throws after WAIT_MS or on interrupt, so runInstaller is only reached with
                // a jar in hand.
                jar = waitForJar(gameDir, mc, listener);
            }
            runInstaller(base, gameDir, jar, listener);
            // The same checks as before apply. A profile the installer writes that fails them
            // still ends in the exception below.
            installed = installed(base, gameDir);
            if (installed == null) {
                throw new IOException("Profil OptiFine introuvable après installation");
            }
        }

        JsonObject profile = JsonParser.parseString(
                Files.readString(installed, StandardCharsets.UTF_8)).getAsJsonObject();

        // Récupère depuis libraries.minecraft.net les librairies qui manquent.
        var missing = new ArrayList<Downloader.Task>();
        // Only optifine and launchwrapper entries are listed (see libraries). Other profile
        // libraries are neither fetched nor added to the classpath.
        for (Path lib : libraries(profile, base.librariesDir)) {
            if (Files.isRegularFile(lib)) continue;
            String rel = base.librariesDir.relativize(lib).toString().replace('\\', '/');
            // rel uses '/' even on Windows, so it can be appended to the repository URL and tested
            // against this prefix.
            if (rel.startsWith("optifine/")) {
                // Les jars optifine ne se téléchargent pas depuis le dépôt Mojang
                throw new IOException("Librairie OptiFine manquante : " + lib.getFileName());
            }
            missing.add(new Downloader.Task(MOJANG_LIBRARIES + rel, lib, null, -1));
        }
        Downloader.downloadAll(missing, "OptiFine", listener);

        // The OptiFine libraries come first, so they are searched before the base classpath.
        var classpath = new ArrayList<>(libraries(profile, base.librariesDir));
        classpath.addAll(base.classpath);

        // Fusion : mainClass et tweaker d'OptiFine sur une copie du json de base.
        JsonObject merged = base.json.deepCopy();
        // newestProfile only keeps profiles that have mainClass, so this get() has a value.
        merged.addProperty("mainClass", profile.get("mainClass").getAsString());
        String tweaker = tweakClass(profile);
        // The old single-string form gets the tweaker appended. The newer form gets "--tweakClass"
        // and the class as two separate array elements.
        if (merged.has("minecraftArguments")) {
            merged.addProperty("minecraftArguments",
                    merged.get("minecraftArguments").getAsString() + " --tweakClass " + tweaker);
        } else {
            if (!merged.has("arguments")) merged.add("arguments", new JsonObject());
            JsonObject args = merged.getAsJsonObject("arguments");
            if (!args.has("game")) args.add("game", new JsonArray());
            args.getAsJsonArray("game").add("--tweakClass");
            args.getAsJsonArray("game").add(tweaker);
        }
        // The id stays base.id; only the json and the classpath differ from base.
        return new InstalledVersion(base.id, merged, classpath, base.nativesDir,
                base.librariesDir, base.assetsDir, base.assetIndexId, base.java);
    }

    // ---- Détection du profil installé -----------------------------------------------

    /** @return le json de l'OptiFine installé pour cette version de Minecraft, s'il existe. */
    private static Path installed(InstalledVersion base, Path gameDir) {
        return newestProfile(gameDir.resolve("versions"), base.id, base.librariesDir);
    }

    private static Path newestProfile(Path versionsDir, String mc, Path librariesDir) {
        Path best = null;
        long bestTime = 0;
        // The glob is "<mc>-OptiFine_*". A missing versions directory throws here and the method
        // returns null.
        try (var dirs = Files.newDirectoryStream(versionsDir, mc + "-OptiFine_*")) {
            for (Path dir : dirs) {
                // Expected layout: versions/<name>/<name>.json.
                Path json = dir.resolve(dir.getFileName() + ".json");
                if (!Files.isRegularFile(json)) continue;
                try {
                    JsonObject p = JsonParser.parseString(
                            Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
                    // A profile that inherits from another version is skipped. One with no
                    // inheritsFrom is accepted.
                    if (p.has("inheritsFrom") && !mc.equals(p.get("inheritsFrom").getAsString())) continue;
                    if (!p.has("mainClass")) continue;
                    // Un profil retenu doit avoir au moins un jar optifine, et tous présents
                    boolean jarsPresent = false;
                    for (Path lib : libraries(p, librariesDir)) {
                        // Only jars under libraries/optifine are required; launchwrapper may be
                        // absent.
                        if (!lib.startsWith(librariesDir.resolve("optifine"))) continue;
                        if (!Files.isRegularFile(lib)) {
                            jarsPresent = false;
                            break;
                        }
                        jarsPresent = true;
                    }
                    long t = Files.getLastModifiedTime(json).toMillis();
                    // The newest json by modification time wins. With equal times the last one
                    // listed wins, and listing order is unspecified.
                    if (jarsPresent && t >= bestTime) { best = json; bestTime = t; }
                } catch (IOException | RuntimeException ignored) {
                    // Profil illisible : on cherche un autre candidat
                }
            }
        } catch (IOException ignored) {
        }
        return best;
    }

    /** Chemins Maven (groupId/artifactId/version) des librairies optifine et launchwrapper. */
    private static List<Path> libraries(JsonObject profile, Path librariesDir) {
        var out = new ArrayList<Path>();
        // This throws if "libraries" is absent; newestProfile catches that and drops the
        // candidate.
        for (JsonElement e : profile.getAsJsonArray("libraries")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            String[] p = name.split(":");
            if (p.length < 3) continue;
            boolean ours = p[0].equals("optifine") || (p[0].equals("net.minecraft") && p[1].equals("launchwrapper"));
            if (!ours) continue;
            // "a.b:c:1.0" becomes a/b/c/1.0/c-1.0.jar. A fourth part (classifier) is ignored.
            out.add(librariesDir.resolve(p[0].replace('.', '/') + "/" + p[1] + "/" + p[2]
                    + "/" + p[1] + "-" + p[2] + ".jar"));
        }
        return out;
    }

    /** Tweaker déclaré par le profil, {@code optifine.OptiFineTweaker} par défaut. */
    private static String tweakClass(JsonObject profile) {
        var args = new ArrayList<String>();
        if (profile.has("minecraftArguments")) {
            // Both argument forms are gathered, the string form first. The first --tweakClass
            // found decides.
            args.addAll(List.of(profile.get("minecraftArguments").getAsString().split("\\s+")));
        }
        if (profile.has("arguments") && profile.getAsJsonObject("arguments").has("game")) {
            for (JsonElement e : profile.getAsJsonObject("arguments").getAsJsonArray("game")) {
                if (e.isJsonPrimitive()) args.add(e.getAsString());
            }
        }
        int i = args.indexOf("--tweakClass");
        // A trailing --tweakClass with no value falls back to the default.
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : "optifine.OptiFineTweaker";
    }

    // ---- Copie depuis une install officielle ----------------------------------------

    /**
     * Copie les librairies OptiFine d'une install officielle vers le
     * dossier de l'instance, puis enregistre le profil pour {@link #installed}.
     */
    private static boolean importOfficial(InstalledVersion base, Path gameDir) {
        Path src = officialDir();
        // Skipped when the instance is the official directory itself, so files are never copied
        // onto themselves.
        if (src == null || src.normalize().equals(gameDir.normalize())) return false;
        Path profileJson = newestProfile(src.resolve("versions"), base.id, src.resolve("libraries"));
        if (profileJson == null) return false;
        try {
            JsonObject profile = JsonParser.parseString(
                    Files.readString(profileJson, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Path lib : libraries(profile, src.resolve("libraries"))) {
                // Missing source jars are skipped. newestProfile already required every optifine
                // jar, so only launchwrapper can be missing here.
                if (!Files.isRegularFile(lib)) continue;
                // The sub-path under libraries is kept, e.g. optifine/X/v/X-v.jar.
                Path dest = base.librariesDir.resolve(src.resolve("libraries").relativize(lib).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(lib, dest, StandardCopyOption.REPLACE_EXISTING);
            }
            // Keeping the directory name keeps the <name>/<name>.json layout, which the glob and
            // installed() rely on.
            Path versionDir = gameDir.resolve("versions").resolve(profileJson.getParent().getFileName().toString());
            Files.createDirectories(versionDir);
            Files.copy(profileJson, versionDir.resolve(profileJson.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            // Any failure, including one after a partial copy, reports false. apply then goes on
            // to the installer path.
            return false;
        }
    }

    private static Path officialDir() {
        Path p = switch (OS.CURRENT) {
            // Without APPDATA there is no Windows location to check.
            case WINDOWS -> System.getenv("APPDATA") != null
                    ? Path.of(System.getenv("APPDATA"), ".minecraft") : null;
            case OSX -> Path.of(System.getProperty("user.home"), "Library", "Application Support", "minecraft");
            default -> Path.of(System.getProperty("user.home"), ".minecraft");
        };
        return p != null && Files.isDirectory(p) ? p : null;
    }

    // ---- Récupération de l'installeur -----------------------------------------------

    /**
     * Cherche l'installeur dans le cache {@code versions/.optifine} puis dans Téléchargements ;
     * un installeur trouvé hors du cache y est recopié.
     */
    private static Path findJar(Path gameDir, String mc) {
        // mc is quoted because its dots are regex metacharacters. The optional " (n)" accepts
        // browser duplicates such as "… (1).jar".
        var pattern = Pattern.compile("(preview_)?OptiFine_" + Pattern.quote(mc) + "_HD_[A-Za-z0-9_]+( \\(\\d+\\))?\\.jar");
        var dirs = new ArrayList<Path>();
        dirs.add(gameDir.resolve("versions").resolve(".optifine"));
        dirs.addAll(downloadDirs());
        for (Path dir : dirs) {
            Path best = null;
            long bestTime = 0;
            try (var stream = Files.newDirectoryStream(dir, "*.jar")) {
                for (Path jar : stream) {
                    // A matching name is not enough; the jar must also contain the installer
                    // class.
                    if (!pattern.matcher(jar.getFileName().toString()).matches() || !isOptiFine(jar)) continue;
                    long t = Files.getLastModifiedTime(jar).toMillis();
                    if (t >= bestTime) { best = jar; bestTime = t; }
                }
            } catch (IOException ignored) {
            }
            if (best == null) continue;
            // The cache directory is first in the list, so a hit there is returned as is.
            if (dir.equals(dirs.get(0))) return best;
            try {
                // The " (n)" suffix is dropped in the cached copy: "X (2).jar" becomes "X.jar".
                Path local = dirs.get(0).resolve(
                        best.getFileName().toString().replaceFirst(" \\(\\d+\\)\\.jar$", ".jar"));
                Files.createDirectories(local.getParent());
                Files.copy(best, local, StandardCopyOption.REPLACE_EXISTING);
                return local;
            } catch (IOException ignored) {
                // If caching fails, the installer runs from where it was found.
                return best;
            }
        }
        return null;
    }

    /** Attend que l'utilisateur ait téléchargé l'installeur depuis la page ouverte. */
    private static Path waitForJar(Path gameDir, String mc, ProgressListener listener) throws IOException {
        listener.update("Télécharge OptiFine " + mc + " sur la page ouverte : il s'installera tout seul…", -1);
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // Each pass rescans the cache and every download directory.
        while (System.currentTimeMillis() < deadline) {
            Path jar = findJar(gameDir, mc);
            if (jar != null) return jar;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, then the loop ends in the same exception as a
                // timeout.
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new IOException("OptiFine n'a pas été téléchargé");
    }

    /** Téléchargements : emplacement réel sous Windows (le dossier peut être déplacé). */
    private static List<Path> downloadDirs() {
        // The set keeps the registry path first and drops the home Downloads path when both are
        // the same.
        var dirs = new LinkedHashSet<Path>();
        if (OS.CURRENT == OS.WINDOWS) {
            String real = registryDownloads();
            if (real != null) dirs.add(Path.of(real));
        }
        dirs.add(Path.of(System.getProperty("user.home"), "Downloads"));
        return new ArrayList<>(dirs);
    }

    private static String registryDownloads() {
        try {
            var p = new ProcessBuilder("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders",
                    "/v", "{374DE290-123F-4565-9164-39C4925E467B}")
                    .redirectErrorStream(true).start();
            String value = null;
            try (var out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    // The last matching line wins. The data is taken as the rest of the line after
                    // the type.
                    var m = Pattern.compile("REG_(?:EXPAND_)?SZ\\s+(.+)$").matcher(line.trim());
                    if (m.find()) value = m.group(1).trim();
                }
            }
            if (value == null) return null;
            // Values may contain %NAME% references, e.g. %USERPROFILE%\Downloads. Unknown names
            // are kept verbatim.
            var env = Pattern.compile("%([^%]+)%").matcher(value);
            var sb = new StringBuilder();
            while (env.find()) {
                String v = System.getenv(env.group(1));
                // quoteReplacement is needed because Windows paths contain backslashes, which
                // appendReplacement treats specially.
                env.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : env.group()));
            }
            env.appendTail(sb);
            return sb.toString();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Un vrai installeur contient optifine/Installer.class. */
    private static boolean isOptiFine(Path jar) {
        if (!Files.isRegularFile(jar)) return false;
        try (var zip = new ZipFile(jar.toFile())) {
            return zip.getEntry("optifine/Installer.class") != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Exécution ------------------------------------------------------------------

    /** Exécute {@code Installer.doInstall} dans un classloader jetable. */
    private static void runInstaller(InstalledVersion base, Path gameDir, Path jar, ProgressListener listener)
            throws IOException {
        listener.update("Installation d'OptiFine…", -1);
        // The installer only runs when versions/<id>/<id>.jar exists under gameDir.
        Path baseVersionJar = gameDir.resolve("versions").resolve(base.id).resolve(base.id + ".jar");
        if (!Files.isRegularFile(baseVersionJar)) {
            throw new IOException("Jeu vanilla introuvable : " + baseVersionJar);
        }
        Path launcherProfiles = gameDir.resolve("launcher_profiles.json");
        if (!Files.exists(launcherProfiles)) {
            // A minimal file is written only when none exists; an existing one is left untouched.
            Files.writeString(launcherProfiles, "{\"profiles\":{}}", StandardCharsets.UTF_8);
        }
        try (var loader = new URLClassLoader(new URL[]{jar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> installer = loader.loadClass("optifine.Installer");
            installer.getMethod("doInstall", File.class).invoke(null, gameDir.toFile());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure inside doInstall arrives wrapped by invoke; getCause unwraps it.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IOException("Installation d'OptiFine impossible : " + cause, cause);
        }
    }

    // ---- Catalogue des pages de téléchargement --------------------------------------

    /** URL de la page de téléchargement pour cette version de Minecraft, ou {@code null}. */
    public static String downloadPage(Path gameDir, String mc) {
        Catalog catalog = catalog(gameDir);
        // This may hit the network when the cache is stale or unreadable.
        return catalog == null ? null : catalog.pages.get(mc);
    }

    private static final class Catalog {
        long time;
        /**
         * Gson maps these field names directly to the keys of the cache file.
         */
        Map<String, String> pages = new LinkedHashMap<>();
    }

    private static Catalog catalog(Path gameDir) {
        Path file = gameDir.resolve("cache").resolve("optifine.json");
        Catalog cached = null;
        try {
            cached = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Catalog.class);
        } catch (IOException | RuntimeException ignored) {
        }
        // A stale cache, or one without pages (e.g. "{}"), is refetched.
        if (cached != null && cached.pages != null && System.currentTimeMillis() - cached.time < FRESH_MS) {
            return cached;
        }
        try {
            Catalog fresh = parse(Http.getString(SITE + "downloads"));
            // An empty parse keeps the previous cache, even a stale one, and leaves the file
            // unchanged.
            if (fresh.pages.isEmpty()) return cached;
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(fresh), StandardCharsets.UTF_8);
            return fresh;
        } catch (IOException | RuntimeException e) {
            return cached;    // hors ligne : le cache suffit
        }
    }

    /**
     * Extrait, pour chaque section {@code <h2>Minecraft x.y.z</h2>} de la page, le lien
     * « Download » de la première version stable, à défaut celui de la première preview.
     */
    static Catalog parse(String html) {
        var out = new Catalog();
        out.time = System.currentTimeMillis();
        Matcher h2 = SECTION.matcher(html);
        var starts = new ArrayList<Integer>();
        var versions = new ArrayList<String>();
        while (h2.find()) {
            // Each section runs from the end of its heading to the end of the next heading. The
            // extra heading text holds no download rows.
            starts.add(h2.end());
            versions.add(h2.group(1));
        }
        for (int i = 0; i < versions.size(); i++) {
            String mc = versions.get(i);
            String section = html.substring(starts.get(i),
                    i + 1 < starts.size() ? starts.get(i + 1) : html.length());
            String good = null;
            String preview = null;
            Matcher a = ROW.matcher(section);
            while (a.find()) {
                String file = a.group(2);
                // The href comes from HTML, so "&amp;" is decoded back to "&".
                String url = a.group(1).replace("&amp;", "&");
                // The trailing '_' keeps "1.2" from taking rows of "1.20".
                if (!file.startsWith("OptiFine_" + mc + "_") && !file.startsWith("preview_OptiFine_" + mc + "_")) continue;
                if (file.startsWith("preview_")) { if (preview == null) preview = url; }
                else if (good == null) good = url;
            }
            String url = good != null ? good : preview;
            // If a version heading appears twice, the first section with a link wins.
            if (url != null) out.pages.putIfAbsent(mc, url);
        }
        return out;
    }

    private static final Pattern SECTION = Pattern.compile("<h2>Minecraft ([0-9.]+)</h2>");
    /**
     * Each Download href is paired lazily with the nearest following file name. DOTALL lets the
     * match span line breaks.
     */
    private static final Pattern ROW = Pattern.compile(
            "colDownload'><a href=\"([^\"]+)\">Download</a>.*?adloadx\\?f=((?:preview_)?OptiFine_[A-Za-z0-9._]+\\.jar)",
            Pattern.DOTALL);
}
