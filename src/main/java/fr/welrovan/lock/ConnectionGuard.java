/*
 * Enforces a host allow-list on the running game process. start resolves every allowed host name
 * to its addresses once and takes a first snapshot of the game's TCP peers. A daemon thread then
 * checks each snapshot against those addresses every 250 ms. Peers are read per OS: /proc tables
 * on Linux, netstat on Windows, lsof on macOS. The first peer outside the set makes the thread
 * call onCut with a message and kill the game. The thread also stops once the game has exited.
 */
package fr.welrovan.lock;

import fr.welrovan.util.OS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coupe-circuit : surveille les connexions TCP sortantes du jeu jusqu'à sa fin. Une
 * connexion vers une adresse qui n'est pas celle d'un hôte autorisé ferme le jeu.
 * La boucle locale n'a pas d'exception : seules passent les adresses des hôtes autorisés.
 */
public final class ConnectionGuard {

    private static final long POLL_MS = 250;
    private static final Pattern SOCKET = Pattern.compile("socket:\\[(\\d+)]");

    private final Process game;
    private final List<String> allowedHosts;
    private final Consumer<String> onCut;
    /**
     * Filled in start before the watcher thread begins; after that the thread only reads it.
     */
    private final Set<InetAddress> allowed = new HashSet<>();

    public ConnectionGuard(Process game, List<String> allowedHosts, Consumer<String> onCut) {
        this.game = game;
        this.allowedHosts = allowedHosts;
        this.onCut = onCut;
    }

    /** Résout les hôtes autorisés puis lance la surveillance ; IOException si les connexions sont illisibles. */
    public void start() throws IOException {
        // Names are resolved only here, so a host whose DNS records change during the game keeps
        // its old addresses.
        for (String host : allowedHosts) {
            try {
                for (InetAddress a : InetAddress.getAllByName(host)) allowed.add(a);
            } catch (UnknownHostException ignored) {
                // hôte introuvable : il n'autorise aucune adresse
            }
        }
        // The first read runs on the caller's thread, so unreadable connections surface as an
        // IOException from start, not later inside the thread.
        List<InetAddress> first = remotes();
        Thread t = new Thread(() -> watch(first), "connection-guard");
        // A daemon thread, so the watcher never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void watch(List<InetAddress> first) {
        List<InetAddress> current = first;
        while (true) {
            // The check runs before the sleep, so the first snapshot is judged straight away.
            for (InetAddress a : current) {
                if (!allowed.contains(a)) {
                    onCut.accept("Connexion interdite vers " + a.getHostAddress()
                            + " : Minecraft a été fermé.\nSeuls les serveurs du launcher sont autorisés.");
                    game.destroyForcibly();
                    return;
                }
            }
            try {
                Thread.sleep(POLL_MS);
                // Liveness is checked after the sleep and before the next read, so a game that
                // exits normally ends the loop without a read of its vanished process.
                if (!game.isAlive()) return;
                // If this read throws while the game is still alive, current keeps the previous
                // snapshot, which is checked again on the next pass.
                current = remotes();
            } catch (InterruptedException | IOException e) {
                // processus disparu entre deux lectures : plus rien à surveiller
                if (!game.isAlive()) return;
            }
        }
    }

    /** Adresses distantes des connexions TCP établies ou en cours d'ouverture du jeu. */
    private List<InetAddress> remotes() throws IOException {
        return switch (OS.CURRENT) {
            case LINUX -> linux(game.pid());
            case WINDOWS -> windows(game.pid());
            case OSX -> mac(game.pid());
        };
    }

    private static List<InetAddress> linux(long pid) throws IOException {
        Set<String> inodes = new HashSet<>();
        // Collects the socket inodes of the game's open descriptors; each descriptor link reads
        // like "socket:[12345]".
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc", String.valueOf(pid), "fd"))) {
            for (Path fd : fds) {
                try {
                    Matcher m = SOCKET.matcher(Files.readSymbolicLink(fd).toString());
                    if (m.matches()) inodes.add(m.group(1));
                } catch (IOException ignored) {
                    // descripteur fermé pendant la lecture
                }
            }
        }
        List<InetAddress> out = new ArrayList<>();
        // These tables list every connection in the process's network namespace, so only rows
        // whose inode belongs to the game are kept.
        for (String table : new String[] { "tcp", "tcp6" }) {
            Path file = Paths.get("/proc", String.valueOf(pid), "net", table);
            if (!Files.isReadable(file)) continue;
            List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
            // subList skips the header row, and Math.min keeps an empty file from throwing.
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                // sl local rem st ... inode : ex. "0: 0100007F:1F90 0200007F:63DD 01 ... 41234"
                String[] f = line.trim().split("\\s+");
                if (f.length < 10 || !inodes.contains(f[9])) continue;
                // 01 ESTABLISHED, 02 SYN_SENT
                if (!f[3].equals("01") && !f[3].equals("02")) continue;
                // Field 2 is the remote address and port in hex; only the part before the colon is
                // decoded.
                out.add(procAddress(f[2].substring(0, f[2].indexOf(':'))));
            }
        }
        return out;
    }

    /** Adresse de /proc/net/tcp : des mots de 32 bits en hexadécimal, chacun petit-boutiste. */
    static InetAddress procAddress(String hex) throws UnknownHostException {
        // Each 8-digit word is read byte by byte in reverse: "0100007F" gives bytes 7F 00 00 01,
        // which is 127.0.0.1. Eight hex digits give 4 bytes, and thirty-two give the 16 bytes of
        // an IPv6 address.
        byte[] bytes = new byte[hex.length() / 2];
        for (int word = 0; word < bytes.length / 4; word++)
            for (int i = 0; i < 4; i++)
                bytes[word * 4 + i] = (byte) Integer.parseInt(hex.substring(word * 8 + (3 - i) * 2, word * 8 + (3 - i) * 2 + 2), 16);
        // Une adresse IPv4 vue en IPv6 (::ffff:a.b.c.d) revient en IPv4.
        return InetAddress.getByAddress(bytes);
    }

    private static List<InetAddress> windows(long pid) throws IOException {
        // "  TCP    192.168.1.2:50000    203.0.113.5:25565    ESTABLISHED    1234"
        List<InetAddress> out = new ArrayList<>();
        for (String line : run("netstat", "-ano", "-p", "TCP")) {
            String[] f = line.trim().split("\\s+");
            // The columns are protocol, local, remote, state and PID. Comparing the PID as text
            // keeps other processes' rows out.
            if (f.length < 5 || !f[0].equals("TCP") || !f[4].equals(String.valueOf(pid))) continue;
            if (!f[3].equals("ESTABLISHED") && !f[3].equals("SYN_SENT")) continue;
            out.add(InetAddress.getByName(host(f[2])));
        }
        return out;
    }

    private static List<InetAddress> mac(long pid) throws IOException {
        // "n127.0.0.1:50000->203.0.113.5:25565"
        List<InetAddress> out = new ArrayList<>();
        for (String line : run("lsof", "-nP", "-a", "-p", String.valueOf(pid), "-iTCP",
                "-sTCP:ESTABLISHED,SYN_SENT", "-Fn")) {
            int arrow = line.indexOf("->");
            // With -Fn every name line starts with "n". Only lines containing "->" are
            // connections, and the text after the arrow is the remote endpoint.
            if (line.startsWith("n") && arrow > 0) out.add(InetAddress.getByName(host(line.substring(arrow + 2))));
        }
        return out;
    }

    /** "203.0.113.5:25565" → "203.0.113.5", "[::1]:25565" → "::1". */
    private static String host(String endpoint) {
        // The cut is at the last colon, so IPv6 colons survive: "[::1]:25565" gives "[::1]", and
        // the brackets are then removed to leave "::1".
        String h = endpoint.substring(0, endpoint.lastIndexOf(':'));
        return h.startsWith("[") ? h.substring(1, h.length() - 1) : h;
    }

    private static List<String> run(String... cmd) throws IOException {
        // stderr is merged into stdout and read to the end. The exit status is not checked, so the
        // caller gets whatever lines the tool printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) lines.add(line);
        }
        return lines;
    }
}
