/*
 * Player preferences, stored as pretty-printed JSON by Gson. load never fails: a missing,
 * unreadable or null file gives the defaults. load also records the file path, so save writes back
 * to the same place.
 */
package fr.welrovan.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Réglages du joueur, gardés dans {@code settings.json} du dossier du jeu. */
public final class UserSettings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int ramMb = 4096;
    /** "sodium", "optifine" ou "none". */
    public String graphics = "sodium";
    public boolean discordPresence = true;
    /** Version solo choisie ; vide = la version recommandée du manifeste. */
    public String version = "";

    /**
     * transient, so Gson neither writes the path into the JSON nor reads it back. Only load sets
     * it, so save needs an instance that came from load.
     */
    private transient Path file;

    /** Fichier absent ou illisible : réglages par défaut. */
    public static UserSettings load(Path gameDir) {
        Path file = gameDir.resolve("settings.json");
        UserSettings s = null;
        try {
            s = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), UserSettings.class);
        } catch (IOException | RuntimeException ignored) {
        }
        if (s == null) s = new UserSettings();
        s.file = file;
        return s;
    }

    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
    }
}
