/*
 * Answers only the two per-project version routes of Modrinth API v2, with version objects limited
 * to id, project_id, version_number, loaders, game_versions and files, without the name,
 * version_type, dependencies or date_published fields the real API returns.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in de Modrinth : API v2 (versions d'un projet filtrées par chargeur et Minecraft,
 * version par numéro ou id) et hôte des fichiers cdn.modrinth.com. Les jars des projets de
 * stubs/data/modrinth.json sont faits au démarrage ; empreintes et tailles en découlent.
 */
final class Modrinth implements Web.Route {

    /** Versions de chaque projet, la plus récente d'abord. */
    private final Map<String, List<JsonObject>> versions = new java.util.HashMap<>();

    Modrinth(Web web, Path data) throws IOException {
        JsonObject conf = JsonParser.parseString(Files.readString(data.resolve("modrinth.json"))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> p : conf.getAsJsonObject("projects").entrySet()) {
            String slug = p.getKey();
            String projectId = Web.sha1(slug.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
            List<JsonObject> list = new ArrayList<>();
            for (String patch : new String[] { "0.6.0", "0.5.0" })
                for (JsonElement loader : p.getValue().getAsJsonArray())
                    for (JsonElement mc : conf.getAsJsonArray("minecraft")) {
                        String l = loader.getAsString();
                        String number = "mc" + mc.getAsString() + "-" + patch + (l.equals("fabric") ? "" : "-" + l);
                        String id = Web.sha1((slug + number).getBytes(StandardCharsets.UTF_8)).substring(0, 8);
                        String filename = slug + "-" + number + ".jar";
                        byte[] jar = l.equals("fabric")
                                ? Web.jar("fabric.mod.json", "{\"schemaVersion\":1,\"id\":\"" + slug + "\",\"version\":\"" + number + "\"}")
                                : Web.jar("META-INF/neoforge.mods.toml", "[[mods]]\nmodId=\"" + slug + "\"\nversion=\"" + number + "\"\n");
                        JsonObject file = web.download("https://cdn.modrinth.com/data/" + projectId + "/versions/" + id + "/" + filename, jar);
                        JsonObject hashes = new JsonObject();
                        // Only sha1 is listed, while real Modrinth file hashes hold both sha1 and
                        // sha512.
                        hashes.add("sha1", file.remove("sha1"));
                        file.add("hashes", hashes);
                        file.addProperty("filename", filename);
                        file.addProperty("primary", true);
                        JsonArray files = new JsonArray();
                        files.add(file);
                        JsonObject v = new JsonObject();
                        v.addProperty("id", id);
                        v.addProperty("project_id", projectId);
                        v.addProperty("version_number", number);
                        v.add("loaders", JsonParser.parseString("[\"" + l + "\"]"));
                        v.add("game_versions", JsonParser.parseString("[\"" + mc.getAsString() + "\"]"));
                        v.add("files", files);
                        list.add(v);
                    }
            versions.put(slug, list);
        }
        web.route("api.modrinth.com", this);
    }

    @Override
    public Web.Reply handle(String method, String path, String query, byte[] body) {
        String[] p = path.split("/"); // "", "v2", "project", slug, "version"[, idOrNumber]
        if (p.length < 5 || !p[1].equals("v2") || !p[2].equals("project") || !p[4].equals("version")) return null;
        // Versions are looked up by slug only, so a request naming the project id gets the 404,
        // whereas the real API accepts either slug or id.
        List<JsonObject> list = versions.get(URLDecoder.decode(p[3], StandardCharsets.UTF_8));
        if (list == null) return Web.Reply.json(404, "{\"error\":\"not_found\",\"description\":\"projet inconnu\"}");
        if (p.length > 5) {
            String wanted = URLDecoder.decode(p[5], StandardCharsets.UTF_8);
            for (JsonObject v : list)
                if (v.get("id").getAsString().equals(wanted) || v.get("version_number").getAsString().equals(wanted))
                    return Web.Reply.json(200, v);
            return Web.Reply.json(404, "{\"error\":\"not_found\",\"description\":\"version inconnue\"}");
        }
        JsonArray loaders = param(query, "loaders"), games = param(query, "game_versions");
        JsonArray out = new JsonArray();
        for (JsonObject v : list)
            if (matches(v.getAsJsonArray("loaders"), loaders) && matches(v.getAsJsonArray("game_versions"), games)) out.add(v);
        return Web.Reply.json(200, out);
    }

    /** Paramètre de requête en tableau JSON, ex. loaders=["fabric"] ; absent : null. */
    private static JsonArray param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "="))
                return JsonParser.parseString(URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8)).getAsJsonArray();
        return null;
    }

    /** Sans filtre tout passe ; sinon une valeur au moins doit être demandée. */
    private static boolean matches(JsonArray values, JsonArray filter) {
        if (filter == null) return true;
        for (JsonElement v : values) if (filter.contains(v)) return true;
        return false;
    }
}
