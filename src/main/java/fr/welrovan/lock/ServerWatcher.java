/*
 * Watches the game's log file on a background daemon thread for as long as the game process runs,
 * and reports each server join to the callback. The thread reads the file in chunks and rebuilds
 * whole lines, then sends each line to handle(). A "Connecting to" line produces a Joined whose
 * host is resolved to an IP. A line announcing the integrated server produces null. When the game
 * has exited and the file has been read to its end, the thread stops. Only the watcher thread
 * calls the callback, so the consumer must be able to run on that thread.
 */
package fr.welrovan.lock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suit le journal du jeu tant qu'il tourne : « Connecting to HOST, PORT » signale le
 * serveur rejoint, « Starting integrated minecraft server » une partie solo (null).
 */
public final class ServerWatcher {

    /** Serveur rejoint : l'adresse comme tapée (":port" hors 25565), l'IP de l'hôte, le port. */
    public record Joined(String address, String ip, int port) {}

    /**
     * find() rather than matches() is used, so a log prefix before the text is allowed; for "...
     * Connecting to play.example.com, 25566", group 1 is "play.example.com" and group 2 is
     * "25566".
     */
    private static final Pattern CONNECTING = Pattern.compile("Connecting to (\\S+), (\\d+)");
    private static final String SOLO = "Starting integrated minecraft server";

    /**
     * Polled by follow() to decide whether an empty read means "wait for more" or "finished".
     */
    private final Process game;
    private final Path logFile;
    /**
     * Receives a Joined for a server, or null for a solo game, once per matching log line; a
     * session that joins several times calls it several times.
     */
    private final Consumer<Joined> onJoin;

    public ServerWatcher(Process game, Path logFile, Consumer<Joined> onJoin) {
        this.game = game;
        this.logFile = logFile;
        this.onJoin = onJoin;
    }

    /**
     * The thread is a daemon, so a launcher that is quitting is not held open by a game that is
     * still running.
     */
    public void start() {
        Thread t = new Thread(this::follow, "game-log");
        t.setDaemon(true);
        t.start();
    }

    private void follow() {
        // Bytes are collected rather than chars, so a multi-byte UTF-8 character split across two
        // reads is decoded whole once its line ends.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(logFile)) {
            while (true) {
                // Liveness is sampled before the read. The watcher stops only after a read that
                // started once the game was already dead returned nothing, so output written just
                // before exit is not lost.
                boolean alive = game.isAlive();
                // At the current end of a file that is still growing, read returns -1 rather than
                // blocking; a later read picks up what the game appends in the meantime.
                int n = in.read(buf);
                if (n > 0) {
                    // Découpe aux fins de ligne ; un morceau de ligne attend la suite.
                    for (int i = 0; i < n; i++) {
                        if (buf[i] == '\n') {
                            // A trailing '\r' from CRLF endings stays in the line; the pattern's
                            // \d+ and the contains() check both ignore it.
                            handle(line.toString(StandardCharsets.UTF_8));
                            line.reset();
                        } else line.write(buf[i]);
                    }
                } else if (!alive) {
                    // Jeu terminé et journal lu jusqu'au bout.
                    if (line.size() > 0) handle(line.toString(StandardCharsets.UTF_8));
                    // The watcher ends for good; it is not restarted for a later game.
                    return;
                } else Thread.sleep(200);
            }
        } catch (IOException | InterruptedException ignored) {
            // journal illisible : pas de suivi
        }
    }

    /**
     * Runs on the watcher thread, and so does the name lookup below, which can block for a while
     * before the callback fires.
     */
    private void handle(String line) {
        Matcher m = CONNECTING.matcher(line);
        if (m.find()) {
            String host = m.group(1);
            int port = Integer.parseInt(m.group(2));
            String ip = "";
            try {
                // For a numeric host, this returns the same text; for a name, it goes through the
                // system resolver.
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (IOException ignored) {
                // hôte inconnu : pas d'IP
            }
            // The address keeps the host as logged and adds ":port" only when the port is not
            // 25565, e.g. host "play.example", port 25566 gives "play.example:25566", while port
            // 25565 gives "play.example".
            onJoin.accept(new Joined(port == 25565 ? host : host + ":" + port, ip, port));
        } else if (line.contains(SOLO)) {
            onJoin.accept(null);
        }
    }
}
