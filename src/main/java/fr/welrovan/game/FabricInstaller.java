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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges a Fabric loader profile into an already installed vanilla version. All members are
 * static.
 */
public final class FabricInstaller
{
  private FabricInstaller()
  {
  }

  private static final String META = "https://meta.fabricmc.net/v2/versions/loader/";

  /** Installe Fabric par-dessus la version vanilla et retourne la version fusionnée, ou null. */
  public static InstalledVersion apply(final InstalledVersion base, final Path gameDir, final ProgressListener progress) throws IOException
  {
    progress.update("Installation de Fabric…", -1);
    // A null profile means neither the meta service nor the local cache gave one. The caller then
    // gets null and nothing is downloaded.
    final var profile = loadProfile(gameDir, base.id);
    if (profile == null)
      return null;

    final var newTasks = new ArrayList<Downloader.Task>();
    final var newLibPaths = new ArrayList<Path>();
    final var replacedKeys = new HashSet<String>(); // pour dédupliquer contre les librairies vanilla
    for (final JsonElement el : profile.getAsJsonArray("libraries"))
    {
      final JsonObject lib = el.getAsJsonObject();
      final String rel = VersionInstaller.mavenPath(lib.get("name").getAsString());
      // Libraries without their own url come from the Fabric maven. The slash test prevents a
      // doubled or missing separator between repo and path.
      final String repo = lib.has("url") ? lib.get("url").getAsString() : "https://maven.fabricmc.net/";
      final String url = repo.endsWith("/") ? repo + rel : repo + "/" + rel;
      final Path dest = base.librariesDir.resolve(rel);
      // A missing sha1 is passed as null and a missing size as -1.
      newTasks.add(new Downloader.Task(url, dest, lib.has("sha1") ? lib.get("sha1").getAsString() : null, lib.has("size") ? lib.get("size").getAsLong() : -1));
      newLibPaths.add(dest);
      replacedKeys.add(artifactKey(rel));
    }
    // Every Fabric library is downloaded before the classpath is built, so a failed download
    // throws and no merged version is returned.
    Downloader.downloadAll(newTasks, "Fabric", progress);
    return merge(base, profile, newLibPaths, replacedKeys);
  }

  /**
   * Fusionne le profil d'un chargeur (Fabric, NeoForge) dans la version vanilla : ses
   * librairies en tête du classpath, sa mainClass et ses arguments.
   */
  static InstalledVersion merge(final InstalledVersion base, final JsonObject profile, final List<Path> newLibPaths,
                                final Set<String> replacedKeys)
  {
    // classpath : on remplace les librairies vanilla de même artefact (ex. ASM 9.6 -> 9.7)
    // par celles de Fabric.
    final var classpath = new ArrayList<Path>(newLibPaths);
    // Fabric paths stay first. Only vanilla entries under librariesDir are compared by artifact
    // key; anything outside it is kept.
    for (final Path p : base.classpath)
    {
      if (p.startsWith(base.librariesDir))
      {
        // Backslashes are normalised so the key matches the forward-slash Maven path on Windows.
        final String key = artifactKey(base.librariesDir.relativize(p).toString().replace('\\', '/'));
        if (replacedKeys.contains(key))
          continue; // remplacée
      }
      classpath.add(p);
    }

    // JSON fusionné : mainClass Fabric + arguments jvm/game (dont Fabric en ajoute au besoin)
    final JsonObject merged = base.json.deepCopy();
    // mainClass is always replaced. Arguments are merged only when both JSONs use "arguments", so
    // a minecraftArguments version only gets the new main class.
    merged.addProperty("mainClass", profile.get("mainClass").getAsString());
    if (profile.has("arguments") && merged.has("arguments"))
    {
      final JsonObject args = merged.getAsJsonObject("arguments");
      final JsonObject fArgs = profile.getAsJsonObject("arguments");
      for (final String kind : new String[]{"jvm", "game"})
      {
        if (fArgs.has(kind))
        {
          if (!args.has(kind))
            args.add(kind, new JsonArray());
          // Fabric entries are appended after the vanilla entries of the same kind.
          args.getAsJsonArray(kind).addAll(fArgs.getAsJsonArray(kind));
        }
      }
    }

    // Natives, assets and java are reused unchanged from the vanilla version.
    return new InstalledVersion(base.id, merged, classpath, base.nativesDir, base.librariesDir, base.assetsDir, base.assetIndexId, base.java);
  }

  /** "net/minecraft/asm/9.6/asm-9.6.jar" -> "net/minecraft/asm" (clé d'artefact, sans version). */
  static String artifactKey(final String relPath)
  {
    // Drops the last two segments (version directory and file name), e.g. "a/b/1.0/b-1.0.jar" ->
    // "a/b". A path with fewer than three segments is its own key.
    final String[] parts = relPath.split("/");
    return parts.length < 3 ? relPath : String.join("/", Arrays.copyOf(parts, parts.length - 2));
  }

  /**
   * Picks a loader for the game version, fetches its profile and caches the raw body. Any IO or
   * parse failure falls back to the cache, or null when there is none.
   */
  static JsonObject loadProfile(final Path gameDir, final String mcVersion)
  {
    final Path cached = gameDir.resolve("versions").resolve("fabric-" + mcVersion).resolve("profile.json");
    try
    {
      final JsonArray loaders = JsonParser.parseString(Http.getString(META + mcVersion)).getAsJsonArray();
      // No loader for this game version: returns null without consulting the cache.
      if (loaders.isEmpty())
        return null;
      // premier loader stable, sinon le premier de la liste
      String loader = null;
      for (final JsonElement e : loaders)
      {
        final JsonObject l = e.getAsJsonObject().getAsJsonObject("loader");
        if (l.has("stable") && l.get("stable").getAsBoolean())
        {
          loader = l.get("version").getAsString();
          break;
        }
      }
      if (loader == null)
        loader = loaders.get(0).getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();

      final String body = Http.getString(META + mcVersion + "/" + loader + "/profile/json");
      final JsonObject profile = JsonParser.parseString(body).getAsJsonObject();
      // The cache is written only after the body parsed as an object, so a malformed response
      // never replaces a cached profile.
      Files.createDirectories(cached.getParent());
      Files.writeString(cached, body, StandardCharsets.UTF_8);
      return profile;
    }
    catch (final IOException | RuntimeException e)
    {
      // hors-ligne : on utilise le dernier profil Fabric mis en cache
      try
      {
        return Files.isRegularFile(cached) ? JsonParser.parseString(Files.readString(cached, StandardCharsets.UTF_8)).getAsJsonObject() : null;
      }
      catch (final IOException | RuntimeException ignored)
      {
        return null;
      }
    }
  }
}
