package net.minecraft.client.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in du jeu Minecraft (jar client servi par le stand-in de Mojang). Écrit des
 * lignes comme celles du jeu, rejoint le serveur reçu ou démarre un monde solo, suit
 * les étapes de rs-steps.txt dans son dossier (join HÔTE:PORT, solo, wait SECONDES,
 * quit), puis s'arrête après un moment ; refusé au login par un serveur, il écrit la
 * raison et s'arrête aussitôt.
 */
public final class Main {

    private static Socket server;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) if (args[i].startsWith("--")) opts.put(args[i].substring(2), args[i + 1]);
        String user = opts.getOrDefault("username", "Player");
        String version = opts.getOrDefault("version", "?");
        log("Render thread", "Setting user: " + user);
        log("Render thread", "Minecraft " + version + ", dossier " + opts.get("gameDir"));

        if (opts.containsKey("quickPlayMultiplayer")) join(opts.get("quickPlayMultiplayer"), user);
        else if (opts.containsKey("server")) join(opts.get("server") + ":" + opts.getOrDefault("port", "25565"), user);
        else solo(version);

        // The game has no steps file and runs until closed; here rs-steps.txt in gameDir drives
        // further joins, solo starts and waits, defaulting to a two-second wait, and quit() then
        // exits the process.
        Path steps = Path.of(opts.getOrDefault("gameDir", ".")).resolve("rs-steps.txt");
        List<String> lines = Files.isRegularFile(steps) ? Files.readAllLines(steps) : List.of("wait 2");
        for (String line : lines) {
            String[] step = line.trim().split("\\s+", 2);
            if (step[0].equals("quit")) break;
            switch (step[0]) {
                case "join" -> join(step[1], user);
                case "solo" -> solo(version);
                case "wait" -> Thread.sleep((long) (Double.parseDouble(step[1]) * 1000));
                default -> { }
            }
        }
        quit();
    }

    /** Quitte la partie puis le jeu. */
    private static void quit() throws IOException {
        leave();
        log("Render thread", "Stopping!");
        System.exit(0);
    }

    private static void solo(String version) throws IOException {
        leave();
        // No integrated server or world is started here, unlike the game; only the log line is
        // printed.
        log("Server thread", "Starting integrated minecraft server version " + version);
    }

    /** Se connecte comme joueur : handshake puis Login Start, connexion gardée ouverte. */
    private static void join(String address, String user) throws IOException {
        leave();
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 25565;
        log("Render thread", "Connecting to " + host + ", " + port);
        try {
            server = new Socket();
            server.connect(new InetSocketAddress(host, port), 5000);
            DataOutputStream out = new DataOutputStream(server.getOutputStream());
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(hs);
            varInt(h, 0);
            // The handshake always sends 767 whatever --version says, where the game sends its own
            // protocol number.
            varInt(h, 767);
            string(h, host);
            h.writeShort(port);
            varInt(h, 2);
            frame(out, hs.toByteArray());
            ByteArrayOutputStream ls = new ByteArrayOutputStream();
            DataOutputStream l = new DataOutputStream(ls);
            varInt(l, 0);
            string(l, user);
            // The --uuid option is ignored: Login Start always carries the offline UUID derived
            // from the name, where the game sends the account's UUID.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + user).getBytes(StandardCharsets.UTF_8));
            l.writeLong(id.getMostSignificantBits());
            l.writeLong(id.getLeastSignificantBits());
            frame(out, ls.toByteArray());
            DataInputStream in = new DataInputStream(server.getInputStream());
            byte[] reply = new byte[varInt(in)];
            in.readFully(reply);
            DataInputStream packet = new DataInputStream(new ByteArrayInputStream(reply));
            // None of the game's encryption, compression or Login Success handling happens here: a
            // first reply with packet id 0 ends the process, and any other reply counts as joined.
            if (varInt(packet) == 0) { // Disconnect : le serveur refuse le joueur
                byte[] reason = new byte[varInt(packet)];
                packet.readFully(reason);
                log("Render thread", "Disconnected: " + new String(reason, StandardCharsets.UTF_8));
                quit();
            }
            log("Render thread", "Connecté à " + host + ", " + port);
        } catch (IOException e) {
            log("Render thread", "Couldn't connect to server: " + e);
            leave();
        }
    }

    private static void leave() throws IOException {
        if (server != null) server.close();
        server = null;
    }

    private static void log(String thread, String text) {
        System.out.println("[" + java.time.LocalTime.now().withNano(0) + "] [" + thread + "/INFO]: " + text);
        System.out.flush();
    }

    private static void frame(DataOutputStream out, byte[] data) throws IOException {
        varInt(out, data.length);
        out.write(data);
        out.flush();
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varInt(out, b.length);
        out.write(b);
    }

    private static int varInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = in.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt trop long");
    }

    private static void varInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
