/*
 * Gson-mapped model of the site manifest. The nested static classes mirror its JSON objects, and
 * fields start with defaults, so missing keys leave usable values. fetch downloads the text,
 * parses it, and only then caches the raw text; if the download, the parse or the cache write
 * fails, it parses the cached copy instead. fallback builds a manifest with no servers for builds
 * that have no site. news stays a raw JsonArray that newsItems converts later, so entries that are
 * not objects never fail the manifest parse.
 */
package fr.welrovan.config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import fr.welrovan.util.Http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manifeste du site : serveurs, versions, mods, fichiers et actualités.
 * Les clés sont les noms des champs ; une clé absente garde la valeur par défaut
 * (liste ou table vide, "" pour un texte, 25565 pour un port, false).
 */
public final class ServerManifest {

    private static final Gson GSON = new Gson();

    public List<Server> servers = new ArrayList<>();
    /** Version recommandée en solo. */
    public String minecraftVersion = "";
    /** Plus ancienne version proposée dans la liste. */
    public String minVersion = "";
    /** Liste imposée de versions ; vide = celles de Mojang. */
    public List<String> versions = new ArrayList<>();
    /** Parure saisonnière, ou null. */
    public Season season;
    public Discord discord = new Discord();
    public Mods mods = new Mods();
    /** Fichiers communs à toutes les parties. */
    public List<FileEntry> files = new ArrayList<>();
    /** Dossiers dont les fichiers hors manifeste sont supprimés (ex. "config/rs"). */
    public List<String> managedDirs = new ArrayList<>();
    public JsonArray news = new JsonArray();
    /** Hôtes que le jeu peut joindre en plus de ceux des serveurs. */
    public List<String> allowedHosts = new ArrayList<>();

    public static final class Server {
        public String id = "";
        public String name = "";
        public String tagline = "";
        public List<String> tags = new ArrayList<>();
        public String version = "";
        public String description = "";
        public String logo = "";
        public String theme = "";
        public String host = "";
        /**
         * 25565 is also the port that address() leaves out of the text.
         */
        public int port = 25565;
        public String discordImage = "";
        /** Serveur à compte Minecraft officiel : lancé par le launcher officiel. */
        public boolean premium;
        /** Serveur qui exige le laissez-passer du launcher. */
        public boolean launcherOnly;
        /** "fabric" ou "neoforge". */
        public String loader = "";
        public String loaderVersion = "";
        public List<String> mods = new ArrayList<>();
        public List<FileEntry> files = new ArrayList<>();

        /** null ou vide → null ; "/chemin" → site + chemin ; une URL absolue reste telle quelle. */
        public static String resolve(String url, String site) {
            if (url == null || url.isBlank()) return null;
            String u = url.trim();
            return u.startsWith("/") ? site + u : u;
        }

        /** Identifiant tiré du nom, ex. « Île Féerique ! » → "ile-feerique". */
        public String slug() {
            // NFD splits each accented letter into a base letter and a combining mark, and \p{M}
            // removes the marks, so "Île" becomes "Ile".
            String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            // Each run of characters other than a–z or 0–9 collapses to one hyphen, and a hyphen
            // at either end is trimmed: "ile feerique !" becomes "ile-feerique-" and then
            // "ile-feerique". A name with no Latin letters or digits gives an empty slug.
            return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        }

        /** Adresse comme le joueur la tape : l'hôte, plus ":port" hors 25565. */
        public String address() {
            // For example, host "play.example" with port 25566 gives "play.example:25566".
            return port == 25565 ? host : host + ":" + port;
        }
    }

    public static final class Season {
        public String id = "";
        public String logo = "";
        public String mark = "";
    }

    public static final class Discord {
        public String applicationId = "";
    }

    public static final class Mods {
        /** Projets Modrinth des skins (jamais sur NeoForge). */
        public List<String> skins = new ArrayList<>();
        /** Projets Modrinth d'optimisation (réglage « Sodium + Iris »). */
        public List<String> graphics = new ArrayList<>();
        /** Versions figées par chargeur : pins.fabric.sodium = "mc1.21.1-0.6.0". */
        public Map<String, Map<String, String>> pins = new LinkedHashMap<>();
        public List<CustomMod> custom = new ArrayList<>();
    }

    /** Mod hébergé sur le site ; sans chargeur, il compte pour Fabric. */
    public static final class CustomMod {
        public String minecraft;
        public String loader;
        public String url;
        public String sha1;
        public long size = -1;
    }

    /** Fichier à poser sous le dossier du jeu. */
    public static final class FileEntry {
        public String path;
        public String url;
        public String sha1;
        public long size = -1;
    }

    /** Actualité ; les champs absents restent null. */
    public static final class NewsItem {
        public String title;
        public String text;
        public String date;
        public String url;
    }

    /**
     * Télécharge le manifeste et en garde la copie ; site injoignable ou réponse
     * illisible : la dernière copie, sinon l'erreur.
     */
    public static ServerManifest fetch(String url, Path cacheFile) throws IOException {
        // Parsing happens before the cache is written, so a reply that downloads but does not
        // parse never replaces a cached copy that works.
        try {
            String raw = Http.getString(url);
            ServerManifest m = parse(raw);
            Files.createDirectories(cacheFile.getParent());
            Path tmp = cacheFile.resolveSibling(cacheFile.getFileName() + ".tmp");
            Files.writeString(tmp, raw, StandardCharsets.UTF_8);
            Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING);
            return m;
        } catch (IOException e) {
            // This branch covers network failures, parse failures (parse reports them as
            // IOException) and cache write failures. With no cache file, the original error is
            // rethrown; a corrupt cache raises its own parse error instead.
            if (!Files.isRegularFile(cacheFile)) throw e;
            return parse(Files.readString(cacheFile, StandardCharsets.UTF_8));
        }
    }

    /** Manifeste minimal sans site : aucun serveur, la version recommandée de la configuration. */
    public static ServerManifest fallback(LauncherConfig config, JsonArray news) {
        // The caller supplies news because there is no manifest to read it from.
        ServerManifest m = new ServerManifest();
        m.minecraftVersion = config.minecraftVersion;
        m.news = news;
        return m;
    }

    private static ServerManifest parse(String raw) throws IOException {
        try {
            // Gson returns null for empty input, which is turned into an error here. Syntax and
            // type mismatches arrive as RuntimeException and are wrapped below.
            ServerManifest m = GSON.fromJson(raw, ServerManifest.class);
            if (m == null) throw new IOException("Manifeste vide");
            return m;
        } catch (RuntimeException e) {
            throw new IOException("Manifeste illisible", e);
        }
    }

    /** Actualités lisibles ; les entrées qui ne sont pas des objets sont ignorées. */
    public List<NewsItem> newsItems() {
        List<NewsItem> items = new ArrayList<>();
        // Entries that are not objects, such as plain strings, are skipped. An object whose fields
        // have the wrong types still makes fromJson throw.
        for (JsonElement e : news) if (e.isJsonObject()) items.add(GSON.fromJson(e, NewsItem.class));
        return items;
    }

    /** Hôtes autorisés au jeu : ceux du manifeste puis ceux de chaque serveur. */
    public List<String> allowedHostList() {
        // Working on a copy leaves allowedHosts unchanged. Each server's host is added once, in
        // server order, but duplicates already in allowedHosts stay. A server with no host adds
        // the empty string.
        List<String> hosts = new ArrayList<>(allowedHosts);
        for (Server s : servers) if (!hosts.contains(s.host)) hosts.add(s.host);
        return hosts;
    }
}
