/*
 * Builds a fixed JSON configuration for a skin-loading mod and writes it under the given mods
 * directory. The two-argument write delegates to the three-argument one with the fallback off, so
 * both produce the same settings. Only two things depend on input: the root URL of the first
 * source, and whether a second source using the official API follows it. The target directory is
 * created before the file is written, and an existing file is replaced.
 */
package fr.welrovan.game;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Génère le fichier de configuration de CustomSkinLoader. */
public final class SkinLoaderConfig {

    private SkinLoaderConfig() {}

    /**
     * Écrit {@code CustomSkinLoader/CustomSkinLoader.json} pointant vers
     * {@code root} comme source de skins unique, avec la cape et les skins
     * transparents activés.
     */
    public static void write(Path modsDir, String root) throws IOException {
        // Delegates with includeMojang false, so the load list holds only the custom source.
        write(modsDir, root, false);
    }

    /**
     * @param includeMojang si vrai, ajoute la source officielle Mojang en
     *     secours après {@code root}.
     */
    public static void write(Path modsDir, String root, boolean includeMojang) throws IOException {
        JsonObject source = new JsonObject();
        source.addProperty("name", "Skin Server");
        source.addProperty("type", "CustomSkinAPI");
        // Forces a trailing slash so paths can be appended directly, e.g. root "a/skins" becomes
        // "a/skins/", while "a/skins/" is kept as is.
        source.addProperty("root", root.endsWith("/") ? root : root + "/");

        JsonArray loadlist = new JsonArray();
        // The custom source is added first and the optional official source is appended after it,
        // giving the fallback order described in the javadoc.
        loadlist.add(source);
        if (includeMojang) {
            JsonObject mojang = new JsonObject();
            mojang.addProperty("name", "Mojang");
            mojang.addProperty("type", "MojangAPI");
            mojang.addProperty("apiRoot", "https://api.mojang.com/");
            mojang.addProperty("sessionRoot", "https://sessionserver.mojang.com/");
            loadlist.add(mojang);
        }

        JsonObject config = new JsonObject();
        config.addProperty("version", "15.0.1");
        config.addProperty("buildNumber", 0);
        config.add("loadlist", loadlist);
        config.addProperty("enableTransparentSkin", true);
        config.addProperty("forceLoadAllTextures", true);
        config.addProperty("enableCape", true);
        config.addProperty("threadPoolSize", 8);
        config.addProperty("enableLogStdOut", false);
        config.addProperty("cacheExpiry", 30);
        config.addProperty("forceUpdateSkull", false);
        config.addProperty("enableLocalProfileCache", false);
        config.addProperty("enableCacheAutoClean", false);
        config.addProperty("forceDisableCache", false);

        Path configDir = modsDir.resolve("CustomSkinLoader");
        // The directory is created first because writeString fails when the parent is missing;
        // createDirectories does nothing if it already exists.
        Files.createDirectories(configDir);
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(config);
        // Default writeString options create or truncate, so any previous configuration is
        // overwritten.
        Files.writeString(configDir.resolve("CustomSkinLoader.json"), json, StandardCharsets.UTF_8);
    }
}
