/*
 * Installs a game version into a shared game directory in a fixed sequence. It fetches the version
 * descriptor, falling back to a cached copy, then downloads the client JAR. It then downloads
 * rule-filtered libraries and platform native archives and unpacks the natives. Next it downloads
 * the asset index and each distinct asset object, and finally installs the Java runtime the
 * descriptor names. Each download group goes through Downloader.downloadAll with its own label and
 * the caller's listener. The result bundles the descriptor, the ordered library files with the
 * client JAR last, and the directories a launch needs.
 */
package fr.welrovan.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.util.Downloader;
import fr.welrovan.util.Http;
import fr.welrovan.util.OS;
import fr.welrovan.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Télécharge et prépare une version de Minecraft (JAR client, librairies, natives, ressources). */
public final class VersionInstaller {

    /**
     * Package-visible because VersionCatalog reads the same manifest for its release list.
     */
    static final String VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Asset objects are fetched from here as "<first two hash chars>/<hash>".
     */
    private static final String RESOURCES_URL = "https://resources.download.minecraft.net/";

    /**
     * Root for the versions, libraries, assets and runtime subdirectories.
     */
    private final Path gameDir;

    public VersionInstaller(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Throws IOException when any download group fails, or when the descriptor is unavailable both
     * online and in cache.
     */
    public InstalledVersion install(String mcVersion, ProgressListener listener) throws IOException {
        JsonObject versionJson = loadVersionJson(mcVersion, listener);
        Path versionDir = gameDir.resolve("versions").resolve(mcVersion);
        Path libDir = gameDir.resolve("libraries");
        Path nativesDir = versionDir.resolve("natives");

        // --- JAR client ---
        JsonObject clientDl = versionJson.getAsJsonObject("downloads").getAsJsonObject("client");
        Path clientJar = versionDir.resolve(mcVersion + ".jar");
        Downloader.downloadAll(List.of(task(clientDl, clientJar)), "Minecraft " + mcVersion, listener);

        // --- librairies ---
        List<Downloader.Task> libTasks = new ArrayList<>();
        // Insertion-ordered set: it keeps descriptor order for the returned list and drops a path
        // listed twice.
        Set<Path> libFiles = new LinkedHashSet<>();
        List<Path> nativeJars = new ArrayList<>();
        for (JsonElement el : versionJson.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            // Libraries whose rules reject the current context are skipped; an empty map is passed
            // as the feature set.
            if (!Rules.allowed(lib.getAsJsonArray("rules"), Collections.emptyMap())) continue;
            JsonObject downloads = lib.getAsJsonObject("downloads");
            // A library with downloads but no artifact gets no main JAR here, yet can still yield
            // a native archive below.
            if (downloads != null && downloads.has("artifact")) {
                JsonObject artifact = downloads.getAsJsonObject("artifact");
                Path dest = libDir.resolve(artifact.get("path").getAsString());
                libTasks.add(task(artifact, dest));
                libFiles.add(dest);
            } else if (downloads == null && lib.has("name")) {
                // Librairie sans "downloads" : coordonnées Maven, dépôt dans "url" sinon celui de Minecraft.
                String path = mavenPath(lib.get("name").getAsString());
                String base = lib.has("url") ? lib.get("url").getAsString() : "https://libraries.minecraft.net/";
                // Appends a missing slash so base + path forms a valid URL.
                if (!base.endsWith("/")) base += "/";
                Path dest = libDir.resolve(path);
                // Size is unknown for Maven-style entries and is passed as -1; the checksum is
                // null when sha1 is absent.
                libTasks.add(new Downloader.Task(base + path, dest,
                        lib.has("sha1") ? lib.get("sha1").getAsString() : null, -1));
                libFiles.add(dest);
            }
            // Natives : archive portant un "classifiers" par OS.
            if (lib.has("natives") && downloads != null && downloads.has("classifiers")) {
                JsonElement key = lib.getAsJsonObject("natives").get(OS.CURRENT.mojangName);
                // No key for the current OS means this library has no native for the platform.
                if (key != null) {
                    // Fills the placeholder with the JVM bitness, e.g. "natives-x-${arch}" becomes
                    // "natives-x-64" on a 64-bit JVM.
                    String classifier = key.getAsString().replace("${arch}", OS.IS_64 ? "64" : "32");
                    JsonObject cls = downloads.getAsJsonObject("classifiers").getAsJsonObject(classifier);
                    if (cls != null) {
                        Path dest = libDir.resolve(cls.get("path").getAsString());
                        libTasks.add(task(cls, dest));
                        // Kept apart from libFiles: these archives are unpacked, not returned as
                        // library files.
                        nativeJars.add(dest);
                    }
                }
            }
        }
        Downloader.downloadAll(libTasks, "Librairies", listener);
        // Runs only after the whole library group has downloaded, because extraction opens the
        // archives from disk.
        extractNatives(nativeJars, nativesDir);
        // Added after the libraries so it ends up last in the ordered list.
        libFiles.add(clientJar); // le JAR client rejoint la liste des librairies

        // --- ressources (sons, traductions, etc.) ---
        JsonObject assetIndexRef = versionJson.getAsJsonObject("assetIndex");
        String assetIndexId = assetIndexRef.get("id").getAsString();
        Path assetsDir = gameDir.resolve("assets");
        // The index file is named by the index id, not the version id, so versions with the same
        // index id share one file.
        Path indexFile = assetsDir.resolve("indexes").resolve(assetIndexId + ".json");
        Downloader.downloadAll(List.of(task(assetIndexRef, indexFile)), "Index des ressources", listener);
        // Parsed from the file just downloaded; "objects" maps each resource name to a hash and a
        // size.
        JsonObject objects = JsonParser.parseString(Files.readString(indexFile, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("objects");
        List<Downloader.Task> assetTasks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : objects.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            // Several names can share a hash; the set keeps one task per hash so each object file
            // is fetched once.
            if (!seen.add(hash)) continue;
            // Objects are sharded by the first two hash characters, e.g. hash "ab12…" is stored at
            // objects/ab/ab12….
            String sub = hash.substring(0, 2) + "/" + hash;
            assetTasks.add(new Downloader.Task(RESOURCES_URL + sub,
                    assetsDir.resolve("objects").resolve(sub), hash, o.get("size").getAsLong()));
        }
        Downloader.downloadAll(assetTasks, "Ressources", listener);

        // --- environnement Java requis par la version ---
        String component = versionJson.has("javaVersion")
                ? versionJson.getAsJsonObject("javaVersion").get("component").getAsString() : "jre-legacy";
        // Descriptors without javaVersion fall back to the "jre-legacy" component; the runtime
        // goes under gameDir/runtime.
        Path javaDir = JavaRuntimeInstaller.install(gameDir.resolve("runtime"), component, listener);

        return new InstalledVersion(mcVersion, versionJson, new ArrayList<>(libFiles),
                nativesDir, libDir, assetsDir, assetIndexId, javaDir);
    }

    /** JSON de version : téléchargé depuis le manifeste, sinon celui du cache si présent. */
    private JsonObject loadVersionJson(String mcVersion, ProgressListener listener) throws IOException {
        // This path is also the download target, so a successful fetch refreshes the cached
        // descriptor.
        Path jsonFile = gameDir.resolve("versions").resolve(mcVersion).resolve(mcVersion + ".json");
        listener.update("Récupération de la version " + mcVersion + "…", -1);
        try {
            JsonObject manifest = Http.getJson(VERSION_MANIFEST);
            JsonObject entry = null;
            // Linear scan by exact id; the first match wins.
            for (JsonElement el : manifest.getAsJsonArray("versions")) {
                if (el.getAsJsonObject().get("id").getAsString().equals(mcVersion)) {
                    entry = el.getAsJsonObject();
                    break;
                }
            }
            // Thrown inside the try, so an id missing from the manifest still loads if a cached
            // descriptor exists.
            if (entry == null) throw new IOException("Version Minecraft inconnue : " + mcVersion);
            Downloader.downloadAll(List.of(new Downloader.Task(entry.get("url").getAsString(), jsonFile,
                    entry.get("sha1").getAsString(), -1)), "Version", listener);
        } catch (IOException e) {
            // Any IOException, from the network or an unknown id, is dropped when a local
            // descriptor exists; otherwise it propagates.
            if (!Files.isRegularFile(jsonFile)) throw e; // ni manifeste ni copie locale
            // Mode hors-ligne : la version déjà en cache est utilisée telle quelle.
        }
        // Reached both online and offline, so the descriptor is always read from the file.
        return JsonParser.parseString(Files.readString(jsonFile, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Builds a task from an entry that has a url; sha1 and size are optional and default to null
     * and -1.
     */
    private static Downloader.Task task(JsonObject download, Path dest) {
        return new Downloader.Task(download.get("url").getAsString(), dest,
                download.has("sha1") ? download.get("sha1").getAsString() : null,
                download.has("size") ? download.get("size").getAsLong() : -1);
    }

    /** "group:artifact:version[:classifier]" → chemin relatif dans le dépôt Maven. */
    static String mavenPath(String name) {
        String[] p = name.split(":");
        // Example: "g.h:art:1.0:nat" gives "g/h/art/1.0/art-1.0-nat.jar", and without a fourth
        // part the classifier suffix is dropped.
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    private static void extractNatives(List<Path> jars, Path nativesDir) throws IOException {
        // With no native archives, the natives directory is not created.
        if (jars.isEmpty()) return;
        Files.createDirectories(nativesDir);
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Directory entries are skipped because parents are created on demand below;
                    // META-INF entries are not copied.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF")) continue;
                    // Normalizing before the prefix check skips names that climb out of
                    // nativesDir, e.g. "../x.dll".
                    Path target = nativesDir.resolve(entry.getName()).normalize();
                    if (!target.startsWith(nativesDir)) continue; // zip slip
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        // Existing files are replaced, so when archives hold the same entry name,
                        // the one extracted last wins.
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
