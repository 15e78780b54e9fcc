/*
 * Speaks Discord's local RPC protocol over a named pipe on Windows or a Unix domain socket
 * elsewhere, framing each message as two little-endian 32-bit integers (opcode, then body length)
 * followed by UTF-8 JSON. connect tries endpoints discord-ipc-0 to discord-ipc-9, sends a
 * handshake and keeps the first connection that answers with a READY frame. command writes one
 * request tagged with a random nonce, then reads frames until the reply carrying that nonce,
 * answering pings on the way. Every read and write goes through the Transport built by open, and
 * nothing here synchronizes them.
 */
package fr.welrovan.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Client minimal du protocole Discord RPC. On parle directement aux sockets IPC.
 *
 * Trame : uint32le opcode, uint32le longueur, puis le JSON.
 */
final class DiscordIpc implements Closeable {

    /**
     * Wire opcodes: HANDSHAKE, FRAME and CLOSE are sent by this class, and PING is answered with
     * PONG.
     */
    private static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2, PING = 3, PONG = 4;
    /**
     * Largest accepted body, 1 << 20 = 1,048,576 bytes; read rejects a bigger length before
     * allocating, so a corrupt header cannot request a huge array.
     */
    private static final int MAX_FRAME = 1 << 20;

    private final Transport transport;

    /** Le client ID est refusé ou inconnu : inutile de réessayer tout de suite. */
    static final class InvalidClientException extends IOException {
        InvalidClientException(String message) { super(message); }
    }

    private DiscordIpc(Transport transport) {
        this.transport = transport;
    }

    /** Connexion au premier socket Discord qui répond et accepte le client ID. */
    static DiscordIpc connect(String clientId) throws IOException {
        // Thrown only if no endpoint could be opened at all; otherwise it is replaced by the last
        // handshake failure.
        IOException last = new IOException("Discord n'est pas ouvert");
        for (int i = 0; i < 10; i++) {
            Transport t;
            // An endpoint that cannot be opened is skipped without replacing last.
            try { t = open(i); } catch (IOException e) { continue; }

            DiscordIpc ipc = new DiscordIpc(t);
            try {
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", clientId);
                ipc.write(HANDSHAKE, handshake);

                Frame response = ipc.read();
                // CLOSE in answer to the handshake means the client id was refused; the reply's
                // message field, if present, becomes the exception text.
                if (response.op == CLOSE) {
                    throw new InvalidClientException(response.json.has("message")
                            ? response.json.get("message").getAsString() : "Refusé");
                }
                if (response.op != FRAME || !"READY".equals(str(response.json, "evt"))) {
                    throw new IOException("Réponse inattendue de Discord");
                }
                return ipc;
            } catch (IOException e) {
                // Each failed attempt closes its own connection; a refused client id ends the loop
                // at once, while other failures move on to the next index.
                ipc.close();
                if (e instanceof InvalidClientException) throw e;
                last = e;
            }
        }
        throw last;
    }

    /**
     * Envoie une commande et retourne la réponse. On fait au passage le minimum
     * utile sur les trames Discord : répondre aux ping, et ignorer le reste.
     */
    JsonObject command(String cmd, JsonObject args) throws IOException {
        // The nonce pairs the reply with this request; frames with another nonce or opcode are
        // read and dropped by the loop below.
        String nonce = UUID.randomUUID().toString();
        JsonObject request = new JsonObject();
        request.addProperty("cmd", cmd);
        request.add("args", args);
        request.addProperty("nonce", nonce);
        write(FRAME, request);

        while (true) {
            Frame frame = read();
            if (frame.op == PING) {
                // The ping body is echoed back unchanged as the PONG body.
                write(PONG, frame.json);
            } else if (frame.op == CLOSE) {
                throw new IOException("Discord a fermé la connexion");
            } else if (frame.op == FRAME && nonce.equals(str(frame.json, "nonce"))) {
                if ("ERROR".equals(str(frame.json, "evt"))) {
                    JsonObject data = frame.json.has("data") && frame.json.get("data").isJsonObject()
                            ? frame.json.getAsJsonObject("data") : new JsonObject();
                    // When data has no message, str returns null and the text becomes "Discord :
                    // null".
                    throw new IOException("Discord : " + str(data, "message"));
                }
                return frame.json;
            }
        }
    }

    @Override
    public void close() {
        // Both steps swallow their failures, so close never throws and can be used on a connection
        // whose handshake failed, as connect does.
        try { write(CLOSE, new JsonObject()); } catch (IOException | RuntimeException ignored) {}
        try { transport.close(); } catch (IOException ignored) {}
    }

    private static final class Frame {
        final int op;
        final JsonObject json;
        Frame(int op, JsonObject json) { this.op = op; this.json = json; }
    }

    private void write(int op, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        // Eight header bytes plus the body: a body of "{}" gives a 10-byte frame holding op, the
        // length 2, then the two characters.
        ByteBuffer buffer = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(op).putInt(body.length).put(body);
        transport.write(buffer.array());
    }

    private Frame read() throws IOException {
        byte[] header = new byte[8];
        transport.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int op = buffer.getInt();
        int length = buffer.getInt();
        // getInt reads signed, so an unsigned length above Integer.MAX_VALUE arrives here as a
        // negative number.
        if (length < 0 || length > MAX_FRAME) throw new IOException("Trame Discord invalide");
        byte[] body = new byte[length];
        transport.readFully(body);
        JsonObject json;
        try {
            // An empty body becomes an empty object; text that is not valid JSON or not an object
            // is caught below and also yields an empty object, so callers see the opcode with no
            // fields instead of an exception.
            json = length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) { json = new JsonObject(); }
        return new Frame(op, json);
    }

    private static String str(JsonObject o, String key) {
        // Returns null unless the key holds a primitive; numbers and booleans come back in string
        // form.
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : null;
    }

    /** Ouvre le `discord-ipc-N`, selon ce que crée Discord suivant son mode d'installation. */
    private static Transport open(int index) throws IOException {
        String name = "discord-ipc-" + index;
        // Windows is detected by "win" appearing anywhere in the lowercased os.name.
        boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
        if (windows) {
            // The Windows named pipe is opened as a read-write file.
            RandomAccessFile pipe = new RandomAccessFile("\\\\.\\pipe\\" + name, "rw");
            return new Transport() {
                @Override public void write(byte[] data) throws IOException { pipe.write(data); }
                @Override public void readFully(byte[] buffer) throws IOException { pipe.readFully(buffer); }
                @Override public void close() throws IOException { pipe.close(); }
            };
        }

        // The first directory whose socket file exists and accepts a connection wins; a socket
        // that refuses is closed and the next directory is tried.
        for (Path dir : unixDirs()) {
            Path socket = dir.resolve(name);
            if (!Files.exists(socket)) continue;
            SocketChannel ch = SocketChannel.open(java.net.StandardProtocolFamily.UNIX);
            try {
                ch.connect(UnixDomainSocketAddress.of(socket));
            } catch (IOException e) { ch.close(); continue; }
            return new Transport() {
                @Override public void write(byte[] data) throws IOException {
                    // A channel write may take only part of the buffer, so it is repeated until
                    // nothing remains.
                    ByteBuffer b = ByteBuffer.wrap(data);
                    while (b.hasRemaining()) ch.write(b);
                }
                @Override public void readFully(byte[] buffer) throws IOException {
                    ByteBuffer b = ByteBuffer.wrap(buffer);
                    while (b.hasRemaining()) {
                        // read returns -1 when the peer has closed; the EOFException stops the
                        // loop from spinning forever.
                        if (ch.read(b) < 0) throw new EOFException();
                    }
                }
                @Override public void close() throws IOException { ch.close(); }
            };
        }
        throw new IOException("Pas de Discord : " + name);
    }

    /**
     * Où chercher les sockets : le runtime dir et les répertoires temporaires,
     * leurs sous-répertoires des installations Flatpak et Snap, puis /tmp.
     */
    private static List<Path> unixDirs() {
        List<Path> dirs = new ArrayList<>();
        // Each variable that is set adds three directories: XDG_RUNTIME_DIR=/run/user/1000 yields
        // /run/user/1000, /run/user/1000/app/com.discordapp.Discord and
        // /run/user/1000/snap.discord.
        for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String value = System.getenv(env);
            if (value == null || value.isBlank()) continue;
            Path base = Path.of(value);
            dirs.add(base);
            dirs.add(base.resolve("app/com.discordapp.Discord"));
            dirs.add(base.resolve("snap.discord"));
        }
        dirs.add(Path.of("/tmp"));
        return dirs;
    }

    /**
     * write must send every byte, and readFully must fill the whole buffer or throw.
     */
    private interface Transport extends Closeable {
        void write(byte[] data) throws IOException;
        void readFully(byte[] buffer) throws IOException;
    }
}
