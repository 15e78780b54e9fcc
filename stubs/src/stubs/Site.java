package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in du site launcher.example : manifeste bâti depuis stubs/data, fichiers,
 * mise à jour du launcher, avatars, comptes (protocole de type Yggdrasil) et
 * laissez-passer des serveurs réservés au launcher.
 */
final class Site implements Web.Route {

    static final String HOST = "launcher.example";
    static final String URL = "https://" + HOST;

    private record Session(JsonObject user, String clientToken) {}

    /** Ticket délivré : joueur et serveur. */
    private record Ticket(String user, String server) {}

    private final Web web;
    private final JsonArray users;
    final JsonObject manifest;
    private volatile byte[] launcherJar;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Site(Web web, Path data, Path launcherJar) throws IOException {
        this.web = web;
        this.users = JsonParser.parseString(Files.readString(data.resolve("users.json"))).getAsJsonArray();
        launcherJar(launcherJar);
        manifest = JsonParser.parseString(Files.readString(data.resolve("site.json"))).getAsJsonObject();
        fillFiles(manifest.getAsJsonArray("files"), data);
        for (JsonElement s : manifest.getAsJsonArray("servers")) {
            JsonObject server = s.getAsJsonObject();
            if (server.has("files")) fillFiles(server.getAsJsonArray("files"), data);
        }
        for (JsonElement c : manifest.getAsJsonObject("mods").getAsJsonArray("custom")) {
            JsonObject mod = c.getAsJsonObject();
            String name = mod.get("name").getAsString();
            // Each custom mod jar is built here with only a fabric.mod.json that names the mod as
            // its id at version 1.0. Unlike a real Fabric mod, it holds no classes. The sha1 and
            // size put into the manifest come from these generated bytes.
            byte[] jar = Web.jar("fabric.mod.json", "{\"schemaVersion\":1,\"id\":\"" + name + "\",\"version\":\"1.0\"}");
            JsonObject d = web.download(URL + "/files/mods/" + name + ".jar", jar);
            mod.addProperty("url", "/files/mods/" + name + ".jar");
            mod.add("sha1", d.get("sha1"));
            mod.add("size", d.get("size"));
        }
        web.route(HOST, this);
    }

    /** Jar proposé en mise à jour ; null : aucun (404). */
    void launcherJar(Path jar) throws IOException {
        byte[] data = jar == null ? null : Files.readAllBytes(jar);
        if (data != null) web.put(URL + "/api/launcher/download", data);
        launcherJar = data;
    }

    /** Chaque entrée {path, source} reçoit l'url, le sha1 et la taille du fichier source. */
    private void fillFiles(JsonArray files, Path data) throws IOException {
        for (JsonElement e : files) {
            JsonObject f = e.getAsJsonObject();
            String source = f.get("source").getAsString();
            JsonObject d = web.download(URL + "/files/" + source, Files.readAllBytes(data.resolve("files").resolve(source)));
            for (String k : new String[] { "url", "sha1", "size" }) f.add(k, d.get(k));
        }
    }

    @Override
    public Web.Reply handle(String method, String path, String query, byte[] body) throws IOException {
        if (path.equals("/api/launcher/manifest")) return Web.Reply.json(200, manifest);
        if (path.equals("/api/launcher/latest")) return latest();
        if (path.startsWith("/api/avatar/")) {
            int size = query != null && query.matches(".*size=\\d+.*") ? Integer.parseInt(query.replaceAll(".*size=(\\d+).*", "$1")) : 64;
            return new Web.Reply(200, "image/png", Web.png(path.substring("/api/avatar/".length()), Math.min(size, 512)));
        }
        if (path.startsWith("/img/") && path.endsWith(".png"))
            return new Web.Reply(200, "image/png", Web.png(path, 128));
        if (!method.equals("POST")) return null;
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "BadRequest", "Requête illisible");
        }
        return switch (path) {
            case "/api/auth/authenticate" -> authenticate(req);
            case "/api/auth/validate" -> session(req) != null ? new Web.Reply(204, "text/plain", new byte[0])
                    : error(403, "ForbiddenOperationException", "Session invalide");
            case "/api/auth/refresh" -> refresh(req);
            case "/api/auth/invalidate" -> {
                if (session(req) != null) sessions.remove(req.get("accessToken").getAsString());
                yield new Web.Reply(204, "text/plain", new byte[0]);
            }
            case "/api/launcher/ticket" -> ticket(req);
            default -> null;
        };
    }

    private Web.Reply latest() throws IOException {
        byte[] launcherJar = this.launcherJar;
        if (launcherJar == null) return Web.Reply.json(404, "{\"error\":\"aucune version\"}");
        JsonObject o = new JsonObject();
        o.addProperty("version", jarVersion(launcherJar));
        o.addProperty("sha1", Web.sha1(launcherJar));
        o.addProperty("size", launcherJar.length);
        o.addProperty("url", "/api/launcher/download");
        return Web.Reply.json(200, o);
    }

    /** launcher.version lu dans le jar servi. */
    private static String jarVersion(byte[] launcherJar) throws IOException {
        Properties p = new Properties();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(launcherJar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals("launcher.properties")) p.load(zip);
        }
        return p.getProperty("launcher.version", "0");
    }

    private Web.Reply authenticate(JsonObject req) {
        String login = str(req, "username");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (!login.equalsIgnoreCase(str(u, "username")) && !login.equalsIgnoreCase(str(u, "email"))) continue;
            if (!str(u, "password").equals(str(req, "password")))
                return error(403, "ForbiddenOperationException", "Identifiants incorrects.");
            if (u.has("code") && !str(u, "code").equals(str(req, "code")))
                return error(401, "TwoFactorRequired", req.has("code") ? "Code incorrect." : "Code de double authentification requis.");
            return granted(u, str(req, "clientToken"));
        }
        return error(403, "ForbiddenOperationException", "Identifiants incorrects.");
    }

    private Web.Reply refresh(JsonObject req) {
        Session s = session(req);
        if (s == null) return error(403, "ForbiddenOperationException", "Session expirée.");
        sessions.remove(req.get("accessToken").getAsString());
        return granted(s.user, s.clientToken);
    }

    /** Nouvelle session : jeton d'accès tiré au hasard. */
    private Web.Reply granted(JsonObject user, String clientToken) {
        String token = token();
        sessions.put(token, new Session(user, clientToken));
        JsonObject profile = new JsonObject();
        profile.addProperty("id", str(user, "uuid").replace("-", ""));
        profile.addProperty("name", str(user, "username"));
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", token);
        o.addProperty("clientToken", clientToken);
        o.add("selectedProfile", profile);
        return Web.Reply.json(200, o);
    }

    private Web.Reply ticket(JsonObject req) {
        Session s = session(req);
        if (s == null) return error(403, "Session invalide", "Session invalide");
        String ticket = token();
        tickets.put(ticket, new Ticket(str(s.user, "username"), str(req, "server")));
        JsonObject o = new JsonObject();
        o.addProperty("ticket", ticket);
        return Web.Reply.json(200, o);
    }

    /**
     * Vérifie un ticket remis au serveur {@code serverId} : le joueur qui le tient s'il vaut,
     * sinon IllegalArgumentException avec la raison, ex. « ticket inconnu ».
     */
    String checkTicket(String ticket, String serverId) {
        Ticket t = tickets.remove(ticket);
        if (t == null) throw new IllegalArgumentException("ticket inconnu");
        if (!t.server.equals(serverId)) throw new IllegalArgumentException("ticket d'un autre serveur");
        return t.user;
    }

    private Session session(JsonObject req) {
        Session s = sessions.get(str(req, "accessToken"));
        return s != null && s.clientToken.equals(str(req, "clientToken")) ? s : null;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Web.Reply error(int status, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("errorMessage", message);
        return Web.Reply.json(status, o);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
