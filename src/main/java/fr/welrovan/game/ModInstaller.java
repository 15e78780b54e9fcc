/*
 * Gathers the mod jars for one Minecraft version and loader into one folder. Each Modrinth project
 * is resolved to a version through the v2 API, and that version's primary file becomes a download
 * task. Site-hosted extras are added by URL. All tasks go to Downloader.downloadAll together.
 * After that, jars that this run did not name are deleted, so after a successful run the folder
 * holds exactly this set.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mods d'une version de Minecraft pour un chargeur : projets Modrinth (API v2) et jars
 * hébergés par le site, réunis dans un dossier propre à ce couple version/chargeur.
 */
public final class ModInstaller {

    private static final String MODRINTH = "https://api.modrinth.com/v2/project/";

    private ModInstaller() {}

    /** Mod hébergé sur le site (mods.custom du manifeste). */
    public record Extra(String url, String sha1, long size) {}

    /**
     * Télécharge les mods et retire du dossier les jars d'un ensemble précédent.
     *
     * @param projects slugs Modrinth, « slug@version » quand le manifeste fige la version
     * @return le dossier des mods, ex. gameDir/mods-cache/fabric-1.21.1
     */
    public static Path install(Path gameDir, String minecraftVersion, String loader, List<String> projects,
                               List<Extra> extras, ProgressListener progress) throws IOException {
        // One folder per loader and version pair, for example "fabric-1.21.1", so switching
        // versions never mixes their jars.
        Path dir = gameDir.resolve("mods-cache").resolve(loader + "-" + minecraftVersion);
        Files.createDirectories(dir);
        List<Downloader.Task> tasks = new ArrayList<>();
        Set<String> wanted = new HashSet<>();
        for (int i = 0; i < projects.size(); i++) {
            progress.update("Recherche des mods : " + (i + 1) + "/" + projects.size(), -1);
            JsonObject file = primaryFile(version(projects.get(i), minecraftVersion, loader));
            // Projet sans version pour ce chargeur et ce Minecraft : ignoré.
            if (file == null) continue;
            String name = file.get("filename").getAsString();
            wanted.add(name);
            // The file's sha1 from Modrinth's hashes object goes to the task along with its size,
            // or -1 when the size key is absent.
            tasks.add(new Downloader.Task(file.get("url").getAsString(), dir.resolve(name),
                    file.getAsJsonObject("hashes").get("sha1").getAsString(),
                    file.has("size") ? file.get("size").getAsLong() : -1));
        }
        for (Extra extra : extras) {
            // The file name is the URL's last path segment with any query or fragment removed, so
            // ".../rs-core.jar?v=2" gives "rs-core.jar".
            String name = extra.url().substring(extra.url().lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
            wanted.add(name);
            tasks.add(new Downloader.Task(extra.url(), dir.resolve(name), extra.sha1(), extra.size()));
        }
        // Downloads finish before the cleanup, so a download that throws leaves every old jar in
        // place.
        Downloader.downloadAll(tasks, "Mods", progress);

        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "*.jar")) {
            // Only files matching *.jar are removed; other files and subfolders stay.
            for (Path jar : jars) if (!wanted.contains(jar.getFileName().toString())) Files.delete(jar);
        }
        return dir;
    }

    /** "sodium@mc1.21.1-0.6.0" → {"sodium", "mc1.21.1-0.6.0"} ; sans « @ », pas de version figée. */
    static String[] pin(String project) {
        // The split is at the first "@", so "a@b@c" gives project "a" and version "b@c".
        int at = project.indexOf('@');
        return at < 0 ? new String[] { project, null }
                : new String[] { project.substring(0, at), project.substring(at + 1) };
    }

    /** La version figée, sinon la plus récente pour ce chargeur et ce Minecraft, ou null. */
    private static JsonObject version(String project, String minecraftVersion, String loader) throws IOException {
        String[] p = pin(project);
        String base = MODRINTH + encode(p[0]) + "/version";
        // A pinned version is fetched directly from ".../version/<pin>" with no loader or
        // game-version filter, so the pin is used as given.
        if (p[1] != null) return Http.getJson(base + "/" + encode(p[1]));
        JsonArray versions;
        try {
            // Both filters are JSON arrays, URL-encoded, such as loaders=["fabric"] and
            // game_versions=["1.21.1"].
            versions = JsonParser.parseString(Http.getString(base + "?loaders=" + encode("[\"" + loader + "\"]")
                    + "&game_versions=" + encode("[\"" + minecraftVersion + "\"]"))).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IOException("Réponse de Modrinth illisible pour " + p[0], e);
        }
        // Modrinth les liste de la plus récente à la plus ancienne.
        return versions.isEmpty() ? null : versions.get(0).getAsJsonObject();
    }

    /** Le fichier principal de la version, à défaut le premier. */
    private static JsonObject primaryFile(JsonObject version) {
        // A version with no files counts as no version at all, so install skips the project.
        if (version == null || !version.has("files") || version.getAsJsonArray("files").isEmpty()) return null;
        JsonArray files = version.getAsJsonArray("files");
        // The first file flagged primary wins; when no file is flagged, the first one listed is
        // taken.
        for (JsonElement f : files)
            if (f.getAsJsonObject().has("primary") && f.getAsJsonObject().get("primary").getAsBoolean())
                return f.getAsJsonObject();
        return files.get(0).getAsJsonObject();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
