/*
 * Feeds a game log to ServerWatcher in pieces while a sleep process plays the part of the game,
 * and checks it reports one Joined for the Connecting to line, then an empty report for the
 * integrated server start. Reports are wrapped in Optional because the watcher passes null for
 * solo and LinkedBlockingQueue rejects null elements.
 */
package fr.welrovan.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerWatcherTest {

    @TempDir Path dir;

    @Test
    void logWrittenLineByLineReportsJoinsAndSolo() throws Exception {
        Path log = dir.resolve("launcher_game_output.log");
        Files.createFile(log);
        // A live process for the watcher to follow for the whole test; it is destroyed at the end.
        Process game = new ProcessBuilder("sleep", "20").start();
        BlockingQueue<Optional<ServerWatcher.Joined>> joins = new LinkedBlockingQueue<>();
        new ServerWatcher(game, log, j -> joins.add(Optional.ofNullable(j))).start();
        try (OutputStream out = Files.newOutputStream(log)) {
            // The Connecting line is split across two writes, so the watcher must wait for the
            // newline before parsing it.
            out.write("[12:00:00] [Render thread/INFO]: Setting user: Alex\n[12:00:01] [Render thread/INFO]: Conn"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause lets the watcher meet the incomplete line before its end is written.
            Thread.sleep(500);
            out.write("ecting to localhost, 25566\n".getBytes(StandardCharsets.UTF_8));
            out.write("[Server thread/INFO]: Starting integrated minecraft server version 1.21.1\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(new ServerWatcher.Joined("localhost:25566", "127.0.0.1", 25566),
                joins.poll(5, TimeUnit.SECONDS).orElseThrow());
        // The integrated-server line must give a null report, wrapped as empty; a second Joined
        // here would fail.
        assertFalse(joins.poll(5, TimeUnit.SECONDS).isPresent());
        game.destroy();
    }
}
