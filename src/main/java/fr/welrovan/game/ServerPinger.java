package fr.welrovan.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Implémentation du protocole de « Server List Ping » Minecraft : on se
 * connecte au port TCP, on envoie un handshake suivi d'une requête de statut,
 * puis on lit la réponse JSON contenant les joueurs en ligne, la version, etc.
 */
public final class ServerPinger {

    /**
     * Bounds the connect and then each blocking read separately, not the whole exchange, so a slow
     * server can take longer than 4 s in total.
     */
    private static final int TIMEOUT_MS = 4000;
    /** Numéro de protocole envoyé dans le handshake. */
    private static final int PROTOCOL = 767;

    private ServerPinger() {}

    /** Résultat d'un ping, ou {@link #OFFLINE} si le serveur ne répond pas. */
    public static final class Status {
        public final boolean online;
        public final int players;
        public final int maxPlayers;
        public final long pingMs;
        public final String version;

        Status(boolean online, int players, int maxPlayers, long pingMs, String version) {
            this.online = online;
            this.players = players;
            this.maxPlayers = maxPlayers;
            this.pingMs = pingMs;
            this.version = version;
        }

        /**
         * Shared instance returned on any failure; pingMs -1 and a null version mark that no reply
         * was read.
         */
        public static final Status OFFLINE = new Status(false, 0, 0, -1, null);
    }

    /** Interroge le serveur ; ne lève jamais d'exception, renvoie {@link Status#OFFLINE} en cas d'échec. */
    public static Status ping(String host, int port) {
        // Timing starts before connecting, so pingMs covers TCP connect, handshake and the full
        // JSON read, not a single round trip.
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // --- Handshake (packet id 0x00) ---
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream hdos = new DataOutputStream(hs);
            // The body is buffered first because the frame's VarInt length prefix must hold its
            // byte count.
            writeVarInt(hdos, 0x00);
            writeVarInt(hdos, PROTOCOL);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(hdos, hostBytes.length);
            hdos.write(hostBytes);
            // writeShort keeps the low 16 bits, so ports up to 65535 go out as unsigned
            // big-endian.
            hdos.writeShort(port);
            writeVarInt(hdos, 1); // prochain état : status
            writeVarInt(out, hs.size());
            out.write(hs.toByteArray());

            // --- Requête de statut (packet id 0x00, vide) ---
            out.writeByte(0x01); // longueur = 1
            out.writeByte(0x00); // id
            out.flush();

            // --- Réponse ---
            int packetLength = readVarInt(in); // longueur du paquet
            int packetId = readVarInt(in);
            if (packetId != 0x00) return Status.OFFLINE;
            int jsonLength = readVarInt(in);
            // Negative lengths can come from readVarInt when a fifth byte sets the sign bit; the
            // JSON cannot be longer than the packet holding it.
            if (jsonLength < 0 || jsonLength > packetLength) return Status.OFFLINE;
            byte[] json = in.readNBytes(jsonLength);
            // readNBytes returns fewer bytes if the stream ends early.
            if (json.length != jsonLength) return Status.OFFLINE;
            long pingMs = (System.nanoTime() - start) / 1_000_000;

            JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            // Missing fields give 0 players and a null version; the server still counts as online.
            JsonObject players = root.has("players") ? root.getAsJsonObject("players") : new JsonObject();
            int online = players.has("online") ? players.get("online").getAsInt() : 0;
            int max = players.has("max") ? players.get("max").getAsInt() : 0;
            String version = null;
            if (root.has("version") && root.get("version").isJsonObject()
                    && root.getAsJsonObject("version").has("name")) {
                version = root.getAsJsonObject("version").get("name").getAsString();
            }
            return new Status(true, online, max, pingMs, version);

        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers Gson parse and type errors and an out-of-range port,
            // keeping the never-throws contract.
            return Status.OFFLINE;
        }
    }

    /**
     * 7 bits per byte, low group first, high bit set while more follow: 300 becomes 0xAC 0x02. The
     * unsigned shift makes negative values end after five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int result = 0;
        // Five bytes carry 35 bits, enough for a 32-bit int; a longer sequence is rejected.
        for (int i = 0; i < 5; i++) {
            byte b = in.readByte();
            result |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return result;
        }
        throw new IOException("VarInt trop long");
    }
}
