package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in des serveurs de jeu : un par serveur du manifeste (sur localhost) et un sur
 * 127.0.0.2 qu'aucun manifeste ne liste. Server List Ping avec le vrai nombre de joueurs
 * connectés ; login « rsl.TICKET » vérifié auprès du site puis déconnecté avec RSL-OK ou
 * RSL-ERR:raison ; tout autre login reste connecté comme joueur jusqu'au départ du client,
 * sauf sur un serveur launcherOnly, qui ne laisse entrer que les joueurs dont il a accepté
 * le laissez-passer et déconnecte les autres avec la raison.
 */
final class GameServers {

    static final String UNLISTED = "127.0.0.2";

    private final Site site;

    GameServers(Site site) throws IOException {
        this.site = site;
        for (JsonElement e : site.manifest.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            boolean launcherOnly = s.has("launcherOnly") && s.get("launcherOnly").getAsBoolean();
            listen(InetAddress.getLoopbackAddress(), s.get("port").getAsInt(), s.get("id").getAsString(),
                    s.get("name").getAsString(), s.get("version").getAsString(), launcherOnly);
        }
        listen(InetAddress.getByName(UNLISTED), 25565, "inconnu", "Serveur hors launcher", "1.21.1", false);
    }

    private void listen(InetAddress address, int port, String id, String name, String version,
                        boolean launcherOnly) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, address);
        AtomicInteger players = new AtomicInteger();
        // Joueurs dont le laissez-passer a été accepté ; null : serveur ouvert à tous.
        Set<String> passes = launcherOnly ? ConcurrentHashMap.newKeySet() : null;
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client, id, name, version, players, passes));
                } catch (IOException e) {
                    return; // arrêt
                }
            }
        });
    }

    private void serve(Socket client, String id, String name, String version, AtomicInteger players,
                       Set<String> passes) {
        try (client) {
            client.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            DataInputStream hs = packet(in);
            readVarInt(hs); // id du handshake
            int protocol = readVarInt(hs);
            String address = readString(hs);
            hs.readUnsignedShort();
            int next = readVarInt(hs);
            if (next == 1) {
                // A vanilla server then answers a Ping Request with a Pong; here the connection
                // closes right after the status, so a client measuring latency gets no reply.
                packet(in); // Status Request
                JsonObject status = new JsonObject();
                JsonObject v = new JsonObject();
                v.addProperty("name", version);
                // The status always reports protocol 767 whatever the version name, where a
                // vanilla server reports its own.
                v.addProperty("protocol", 767);
                JsonObject p = new JsonObject();
                p.addProperty("max", 20);
                p.addProperty("online", players.get());
                JsonObject description = new JsonObject();
                description.addProperty("text", name);
                status.add("version", v);
                status.add("players", p);
                status.add("description", description);
                send(out, 0, string(status.toString()));
                return;
            }
            DataInputStream login = packet(in);
            readVarInt(login);
            String player = readString(login);
            // A vanilla server does not act on the handshake address; here an address starting
            // with rsl. turns the login into a ticket check on the site. The result comes back as
            // a disconnect reason, and on a launcherOnly server the ticket holder's name is added
            // to passes.
            if (address.startsWith("rsl.")) {
                try {
                    String holder = site.checkTicket(address.substring(4), id);
                    if (passes != null) passes.add(holder);
                    disconnect(out, "RSL-OK");
                } catch (IllegalArgumentException refused) {
                    disconnect(out, "RSL-ERR:" + refused.getMessage());
                }
                return;
            }
            if (passes != null && !passes.contains(player)) {
                System.out.println("[" + name + "] " + player + " refusé : aucun laissez-passer");
                disconnect(out, "Serveur réservé au launcher : aucun laissez-passer pour " + player + ".");
                return;
            }
            // Login Success : UUID reçu, nom, aucune propriété, erreurs non strictes.
            ByteArrayOutputStream success = new ByteArrayOutputStream();
            DataOutputStream ok = new DataOutputStream(success);
            ok.write(login.readNBytes(16));
            ok.write(string(player));
            writeVarInt(ok, 0);
            ok.writeBoolean(false);
            send(out, 2, success.toByteArray());
            // Joueur connecté jusqu'à ce qu'il parte.
            players.incrementAndGet();
            System.out.println("[" + name + "] " + player + " a rejoint la partie (protocole " + protocol + ")");
            client.setSoTimeout(0);
            try {
                while (in.read() >= 0) { /* le client parle, on écoute */ }
            } finally {
                players.decrementAndGet();
                System.out.println("[" + name + "] " + player + " a quitté la partie");
            }
        } catch (IOException ignored) {
            // client parti
        }
    }

    /** Déconnexion pendant le login (paquet 0x00) avec un texte JSON. */
    private static void disconnect(DataOutputStream out, String reason) throws IOException {
        JsonObject text = new JsonObject();
        text.addProperty("text", reason);
        send(out, 0, string(text.toString()));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-game-server");
        t.setDaemon(true);
        t.start();
    }

    private static DataInputStream packet(DataInputStream in) throws IOException {
        byte[] data = new byte[readVarInt(in)];
        in.readFully(data);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void send(DataOutputStream out, int id, byte[] data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(buf);
        writeVarInt(p, id);
        p.write(data);
        writeVarInt(out, buf.size());
        out.write(buf.toByteArray());
        out.flush();
    }

    private static byte[] string(String s) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.write(b);
        return buf.toByteArray();
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[readVarInt(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = in.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt trop long");
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
