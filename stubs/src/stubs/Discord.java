package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in de Discord : le socket IPC {@code discord-ipc-0} (sous $XDG_RUNTIME_DIR, sinon
 * $TMPDIR, $TMP, $TEMP ou /tmp). Handshake accepté pour l'application du manifeste
 * seulement, READY, puis SET_ACTIVITY répondu, gardé et affiché.
 */
final class Discord {

    private static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2;

    private final String applicationId;
    /** Activités reçues, la dernière en fin de liste. */
    final List<JsonObject> activities = new CopyOnWriteArrayList<>();

    Discord(String applicationId) throws IOException {
        this.applicationId = applicationId;
        String dir = "/tmp";
        for (String env : new String[] { "XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP" }) {
            String v = System.getenv(env);
            if (v != null && !v.isBlank()) { dir = v; break; }
        }
        Path socket = Path.of(dir, "discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread t = new Thread(() -> {
            while (server.isOpen()) {
                try {
                    SocketChannel client = server.accept();
                    Thread c = new Thread(() -> serve(client), "stub-discord-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-discord");
        t.setDaemon(true);
        t.start();
    }

    private void serve(SocketChannel ch) {
        try (ch) {
            JsonObject hello = read(ch, HANDSHAKE);
            if (hello == null || !applicationId.equals(str(hello, "client_id"))) {
                write(ch, CLOSE, JsonParser.parseString("{\"code\":4000,\"message\":\"Invalid Client ID\"}").getAsJsonObject());
                return;
            }
            // READY carries only a username here, without the user id and config fields Discord
            // sends.
            write(ch, FRAME, JsonParser.parseString("{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,"
                    + "\"user\":{\"username\":\"stand-in\"}}}").getAsJsonObject());
            while (true) {
                ByteBuffer header = readFully(ch, 8);
                int op = header.getInt();
                JsonObject json = body(ch, header.getInt());
                // Discord answers PING frames (opcode 3) with PONG; here every opcode other than
                // CLOSE is parsed as a command and answered below.
                if (op == CLOSE) return;
                JsonObject reply = new JsonObject();
                reply.add("cmd", json.get("cmd"));
                reply.add("nonce", json.get("nonce"));
                if ("SET_ACTIVITY".equals(str(json, "cmd"))) {
                    JsonObject activity = json.getAsJsonObject("args").get("activity").isJsonObject()
                            ? json.getAsJsonObject("args").getAsJsonObject("activity") : new JsonObject();
                    activities.add(activity);
                    System.out.println("Discord : activité " + activity);
                    reply.add("data", activity);
                } else {
                    // Every command other than SET_ACTIVITY, including ones Discord accepts such
                    // as SUBSCRIBE, gets this ERROR reply.
                    reply.addProperty("evt", "ERROR");
                    reply.add("data", JsonParser.parseString("{\"code\":4000,\"message\":\"commande inconnue\"}"));
                }
                write(ch, FRAME, reply);
            }
        } catch (IOException | RuntimeException ignored) {
            // client parti
        }
    }

    /** Trame attendue de l'opcode {@code op}, sinon null. */
    private static JsonObject read(SocketChannel ch, int op) throws IOException {
        ByteBuffer header = readFully(ch, 8);
        int got = header.getInt();
        JsonObject json = body(ch, header.getInt());
        return got == op ? json : null;
    }

    private static JsonObject body(SocketChannel ch, int length) throws IOException {
        if (length < 0 || length > 1 << 20) throw new IOException("trame invalide");
        ByteBuffer b = readFully(ch, length);
        return JsonParser.parseString(new String(b.array(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static ByteBuffer readFully(SocketChannel ch, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) if (ch.read(b) < 0) throw new EOFException();
        return b.flip();
    }

    private static void write(SocketChannel ch, int op, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(body.length).put(body).flip();
        while (b.hasRemaining()) ch.write(b);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
