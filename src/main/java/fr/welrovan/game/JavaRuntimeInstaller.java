/*
 * Installs a Java runtime. It reads the runtime index for the current platform and takes the first
 * listed version of the requested component. It then reads that version's file manifest, creates
 * the directories and downloads the files in one batch. Finally it marks the executable files and
 * returns the java binary path, failing if that file is absent.
 */
package fr.welrovan.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.welrovan.util.Downloader;
import fr.welrovan.util.Http;
import fr.welrovan.util.OS;
import fr.welrovan.util.ProgressListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Télécharge un runtime Java officiel (Mojang) depuis les serveurs Mojang. */
final class JavaRuntimeInstaller
{
  private JavaRuntimeInstaller()
  {
  }

  private static final String ALL_RUNTIMES = "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

  /** Télécharge le runtime demandé et retourne le chemin de l'exécutable java. */
  static Path install(final Path runtimesDir, final String component, final ProgressListener progress) throws IOException
  {
    progress.update("Préparation de Java…", -1);
    final JsonObject platforms = Http.getJson(ALL_RUNTIMES).getAsJsonObject(OS.javaRuntimePlatform());
    // A missing platform entry or component list both end in the IOException below.
    final JsonArray versions = platforms == null ? null : platforms.getAsJsonArray(component);
    if (versions == null || versions.isEmpty())
      throw new IOException("Aucun Java " + component + " disponible pour " + OS.javaRuntimePlatform());

    // Only the first version entry is used; no choice is made among several.
    final String manifestUrl = versions.get(0).getAsJsonObject().getAsJsonObject("manifest").get("url").getAsString();
    final JsonObject files = Http.getJson(manifestUrl).getAsJsonObject("files");

    final Path target = runtimesDir.resolve(component);
    final List<Downloader.Task> tasks = new ArrayList<>();
    final List<Path> executables = new ArrayList<>();

    for (final Map.Entry<String, JsonElement> e : files.entrySet())
    {
      final JsonObject entry = e.getValue().getAsJsonObject();
      // Manifest keys are relative paths, so each component gets its own folder under runtimesDir.
      final Path p = target.resolve(e.getKey());
      switch (entry.get("type").getAsString())
      {
        case "directory" -> Files.createDirectories(p);
        case "file" ->
        {
          final JsonObject raw = entry.getAsJsonObject("downloads").getAsJsonObject("raw");
          tasks.add(new Downloader.Task(raw.get("url").getAsString(), p, raw.get("sha1").getAsString(), raw.get("size").getAsLong()));
          if (entry.has("executable") && entry.get("executable").getAsBoolean())
            executables.add(p);
        }
        // Entries of any other type, such as links, are skipped.
        default ->
        {
        }
      }
    }

    Downloader.downloadAll(tasks, "Java", progress);
    // This must run after downloadAll because the files must exist first; the result of
    // setExecutable is ignored.
    for (final Path x : executables)
      x.toFile().setExecutable(true);

    final Path java = switch (OS.CURRENT)
    {
      case WINDOWS -> target.resolve("bin/javaw.exe");
      case OSX -> target.resolve("jre.bundle/Contents/Home/bin/java");
      default -> target.resolve("bin/java");
    };
    if (!Files.isRegularFile(java))
      throw new IOException("Java introuvable après installation : " + java);
    return java;
  }
}
