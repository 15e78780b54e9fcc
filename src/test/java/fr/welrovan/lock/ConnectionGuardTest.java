/*
 * Starts a bash process that holds a TCP connection to a local listener, runs ConnectionGuard on
 * it with localhost as the only allowed host, and checks that the process is still alive after 2
 * seconds and that no cut was reported.
 */
package fr.welrovan.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ConnectionGuardTest {

    /** Un « jeu » qui ouvre une connexion TCP puis reste en vie. */
    private static Process connectTo(ServerSocket server) throws Exception {
        // bash opens descriptor 3 on /dev/tcp to the listener, then execs sleep, which keeps that
        // socket open in the same process for 20 seconds.
        Process p = new ProcessBuilder("bash", "-c", "exec 3<>/dev/tcp/" + server.getInetAddress().getHostAddress()
                + "/" + server.getLocalPort() + " && exec sleep 20").start();
        // accept returns once the connection exists, so the guard only starts after there is a
        // connection to inspect.
        server.accept();
        return p;
    }

    @Test
    void connectionToAllowedHostIsLeft() throws Exception {
        try (ServerSocket allowed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Process game = connectTo(allowed);
            AtomicReference<String> cut = new AtomicReference<>();
            new ConnectionGuard(game, List.of("localhost"), cut::set).start();
            assertFalse(game.waitFor(2, TimeUnit.SECONDS));
            assertNull(cut.get());
            game.destroy();
        }
    }
}
