/*
 * Turns a vanilla InstalledVersion into a NeoForge one in three steps. First it picks a NeoForge
 * version: the one given, or else the last one in the Maven metadata that matches this Minecraft
 * version. Then it runs the official installer, but only when its profile JSON is not yet under
 * versions/. Last, it downloads the profile's libraries into the vanilla libraries folder and
 * hands the profile and paths to FabricInstaller.merge. addMods is a separate later step that
 * passes the mods folder as --fml.modFolders.
 */
package fr.welrovan.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.util.Downloader;
import fr.welrovan.util.Http;
import fr.welrovan.util.ProgressListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installe NeoForge par-dessus une version vanilla : l'installeur officiel de NeoForge
 * écrit le profil client dans le dossier du jeu, puis ce profil est fusionné dans la
 * version vanilla comme le fait {@link FabricInstaller}.
 */
public final class NeoForgeInstaller {

    private static final String MAVEN = "https://maven.neoforged.net/releases/";
    private static final String ARTIFACT = MAVEN + "net/neoforged/neoforge/";
    private static final Pattern VERSION = Pattern.compile("<version>([^<]+)</version>");

    private NeoForgeInstaller() {}

    /**
     * @param loaderVersion version du manifeste ; vide : la plus récente pour ce Minecraft
     * @return la version fusionnée, ou null si NeoForge n'existe pas pour ce Minecraft
     */
    public static InstalledVersion apply(InstalledVersion base, Path gameDir, String loaderVersion,
                                         ProgressListener progress) throws IOException {
        progress.update("Installation de NeoForge…", -1);
        // A blank loaderVersion costs one metadata download, and base.id is read as the Minecraft
        // version, for example "1.21.1".
        String version = loaderVersion != null && !loaderVersion.isBlank() ? loaderVersion.trim()
                : latest(Http.getString(ARTIFACT + "maven-metadata.xml"), base.id);
        if (version == null) return null;

        String id = "neoforge-" + version;
        Path profileFile = gameDir.resolve("versions").resolve(id).resolve(id + ".json");
        // The installer runs only when "versions/neoforge-<v>/neoforge-<v>.json" is missing. Any
        // existing profile file at that path is taken as a finished install.
        if (!Files.isRegularFile(profileFile)) runInstaller(gameDir, version, progress);
        JsonObject profile = JsonParser.parseString(Files.readString(profileFile, StandardCharsets.UTF_8))
                .getAsJsonObject();

        List<Downloader.Task> tasks = new ArrayList<>();
        List<Path> libs = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (JsonElement el : profile.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            JsonObject artifact = lib.has("downloads") ? lib.getAsJsonObject("downloads").getAsJsonObject("artifact") : null;
            // A library without downloads.artifact gets a Maven-layout path built from its name
            // coordinates.
            String rel = artifact != null ? artifact.get("path").getAsString()
                    : VersionInstaller.mavenPath(lib.get("name").getAsString());
            Path dest = base.librariesDir.resolve(rel);
            String url = artifact != null ? artifact.get("url").getAsString()
                    : (lib.has("url") ? lib.get("url").getAsString() : MAVEN).replaceAll("/?$", "/") + rel;
            // Une URL vide désigne un jar produit par l'installeur lui-même.
            if (!url.isEmpty())
                tasks.add(new Downloader.Task(url, dest,
                        artifact != null && artifact.has("sha1") ? artifact.get("sha1").getAsString() : null,
                        artifact != null && artifact.has("size") ? artifact.get("size").getAsLong() : -1));
            libs.add(dest);
            keys.add(FabricInstaller.artifactKey(rel));
        }
        Downloader.downloadAll(tasks, "NeoForge", progress);
        return FabricInstaller.merge(base, profile, libs, keys);
    }

    /**
     * Donne le dossier des mods à NeoForge ({@code --fml.modFolders}) : dans les arguments
     * de la version, ou dans ceux du jeu pour une version à {@code minecraftArguments}.
     */
    public static InstalledVersion addMods(InstalledVersion loaded, Path modsFolder, List<String> gameArgs) {
        // A version with an arguments object gets the flag in a copy of its JSON. Older versions
        // that use minecraftArguments get it appended to the caller's gameArgs list, which is
        // changed in place.
        if (!loaded.json.has("arguments")) {
            gameArgs.add("--fml.modFolders");
            gameArgs.add(modsFolder.toString());
            return loaded;
        }
        // deepCopy leaves loaded.json untouched; the new InstalledVersion holds the copy and
        // reuses every other field.
        JsonObject json = loaded.json.deepCopy();
        JsonObject args = json.getAsJsonObject("arguments");
        if (!args.has("game")) args.add("game", new JsonArray());
        args.getAsJsonArray("game").add("--fml.modFolders");
        args.getAsJsonArray("game").add(modsFolder.toString());
        return new InstalledVersion(loaded.id, json, loaded.classpath, loaded.nativesDir, loaded.librariesDir,
                loaded.assetsDir, loaded.assetIndexId, loaded.java);
    }

    /** Dernière version listée pour ce Minecraft : 1.21.1 → « 21.1.x », 1.21 → « 21.0.x ». */
    static String latest(String metadata, String minecraft) {
        // Minecraft "1.A.B" maps to the NeoForge prefix "A.B.", with B taken as 0 when absent. A
        // version that does not start with "1" gives null.
        String[] p = minecraft.split("\\.");
        if (p.length < 2 || !p[0].equals("1")) return null;
        // The trailing dot stops "21.1." from matching 21.10.x versions.
        String prefix = p[1] + "." + (p.length > 2 ? p[2] : "0") + ".";
        String found = null;
        Matcher m = VERSION.matcher(metadata);
        while (m.find()) if (m.group(1).startsWith(prefix)) found = m.group(1);
        return found;
    }

    /** Lance l'installeur de NeoForge en mode client sur le dossier du jeu. */
    private static void runInstaller(Path gameDir, String version, ProgressListener progress) throws IOException {
        Path jar = gameDir.resolve("versions").resolve(".neoforge").resolve("neoforge-" + version + "-installer.jar");
        Downloader.downloadAll(List.of(new Downloader.Task(
                ARTIFACT + version + "/neoforge-" + version + "-installer.jar", jar, null, -1)), "NeoForge", progress);
        progress.update("Installation de NeoForge " + version + "…", -1);
        // L'installeur exige un launcher_profiles.json dans le dossier cible.
        Path profiles = gameDir.resolve("launcher_profiles.json");
        // The file is written only when absent, so an existing launcher_profiles.json is left as
        // it is.
        if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}", StandardCharsets.UTF_8);
        Path log = gameDir.resolve("neoforge-installer.log");
        // The installer runs on the java binary of the current JVM. Its output and errors go to a
        // single log file, which is overwritten on each run.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", jar.toString(), "--installClient", gameDir.toString())
                .directory(gameDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // waitFor blocks until the installer exits, and any non-zero exit code fails with the
            // log path in the message.
            if (p.waitFor() != 0) throw new IOException("Installation de NeoForge " + version + " impossible (voir " + log + ")");
        } catch (InterruptedException e) {
            // On interrupt the installer process is killed and the interrupt flag is restored
            // before the exception is thrown.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrompu", e);
        }
    }
}
