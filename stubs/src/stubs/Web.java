package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in HTTPS de tous les hôtes du code (site, Mojang, Fabric, Modrinth, NeoForge,
 * OptiFine) : un seul serveur sur 127.0.0.1:443, routé par l'en-tête Host. Les fichiers
 * servis sont fabriqués au démarrage ; leurs empreintes sont calculées sur leurs octets.
 */
final class Web {

    /** Réponse dynamique d'un hôte, ou null pour laisser servir les fichiers. */
    interface Route {
        Reply handle(String method, String path, String query, byte[] body) throws IOException;
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    Web(Path keystore, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    void route(String host, Route route) {
        routes.put(host, route);
    }

    /** Sert {@code data} à l'adresse {@code url} (https://hôte/chemin) et la renvoie. */
    String put(String url, byte[] data) {
        files.put(url, data);
        return url;
    }

    /** Objet de téléchargement Mojang : {url, sha1, size}. */
    JsonObject download(String url, byte[] data) {
        JsonObject o = new JsonObject();
        o.addProperty("url", put(url, data));
        o.addProperty("sha1", sha1(data));
        o.addProperty("size", data.length);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply = null;
            Route route = routes.get(host);
            if (route != null) reply = route.handle(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body);
            if (reply == null) {
                byte[] data = files.get("https://" + host + path);
                // A path with neither a route reply nor a stored file gets a 404 with a small JSON
                // body. Every stored file is sent as application/octet-stream whatever it holds,
                // so a JSON file served this way lacks the application/json type a real host would
                // send.
                reply = data != null ? new Reply(200, "application/octet-stream", data)
                        : Reply.json(404, "{\"error\":\"introuvable\"}");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.status() == 204) {
                ex.sendResponseHeaders(204, -1);
                return;
            }
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // --- Fabrication des fichiers servis ---

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Jar en mémoire : chemins et contenus alternés, ex. jar("a.txt", bytes). */
    static byte[] jar(Object... entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(buf)) {
            for (int i = 0; i < entries.length; i += 2) {
                JarEntry e = new JarEntry((String) entries[i]);
                e.setTime(0); // mêmes octets à chaque démarrage
                out.putNextEntry(e);
                Object v = entries[i + 1];
                out.write(v instanceof byte[] b ? b : v.toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    /** Octets d'une classe de ce programme, pour l'embarquer dans un jar servi. */
    static byte[] classBytes(Class<?> c) throws IOException {
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /** Image 8×8 dont les couleurs viennent du texte, agrandie à {@code size} pixels. */
    static byte[] png(String seed, int size) throws IOException {
        byte[] h = HexFormat.of().parseHex(sha1(seed.getBytes(StandardCharsets.UTF_8)));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int cell = Math.max(1, size / 8);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
                int b = h[(y * 8 + x) % h.length] & 0xff;
                Color c = new Color((h[0] & 0xff) ^ b, (h[1] & 0xff) ^ (b >> 1), (h[2] & 0xff) ^ (b << 1) & 0xff);
                for (int py = y * cell; py < Math.min(size, (y + 1) * cell); py++)
                    for (int px = x * cell; px < Math.min(size, (x + 1) * cell); px++) img.setRGB(px, py, c.getRGB());
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
