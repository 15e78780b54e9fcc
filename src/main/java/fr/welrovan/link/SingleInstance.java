/*
 * Lets a later launch hand a site link to the instance already running. listen opens a loopback
 * server on a free port and publishes its port and a random token in launcher.port. forward reads
 * that file, connects, sends the token and the link, and succeeds only when it gets OK back. The
 * shutdown hook removes the file only while it still holds this instance's token.
 */
package fr.welrovan.link;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.function.Consumer;

public final class SingleInstance {
    private static final String FILE = "launcher.port";

    private SingleInstance() {}

    /**
     * Returns false on any failure, such as a missing or malformed file, a refused connection, a
     * timeout, or a wrong token, where the listener closes without replying and readLine yields
     * null.
     */
    public static boolean forward(Path dataDir, String link) {
        try {
            String[] check = Files.readString(dataDir.resolve(FILE), StandardCharsets.UTF_8).trim().split("\\s+");
            if (check.length != 2) return false;
            int port = Integer.parseInt(check[0]);

            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500);
                socket.setSoTimeout(4000);
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                // Line breaks become spaces so the link stays on one line, because the listener
                // reads exactly two lines: token, then link.
                out.write(check[1] + "\n" + link.replaceAll("[\\r\\n]", " ") + "\n");
                out.flush();
                return "OK".equals(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static void listen(Path dataDir, Consumer<String> onLink) {
        ServerSocket server;
        try {
            // Port 0 picks any free port, bound to loopback only with a backlog of 8; on failure
            // nothing is published.
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return;
        }

        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        String token = HexFormat.of().formatHex(secret);
        Path file = dataDir.resolve(FILE);
        Path tmp = dataDir.resolve(FILE + ".tmp");

        try {
            Files.createDirectories(dataDir);
            // The file is written in full under a temporary name and then moved over any older
            // file, so forward does not read a half-written line. Example content: a port such as
            // 51234, a space, then the 32 hex characters of the 16 random bytes.
            Files.writeString(tmp, server.getLocalPort() + " " + token + "\n", StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            try { server.close(); } catch (IOException ignored) {}
            return;
        }

        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(4000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    String supplied = in.readLine();
                    String link = in.readLine();
                    // Bad requests get no reply, and leaving the try block closes the client
                    // either way. The 300 limit matches SiteLink.find.
                    if (supplied == null || link == null || link.length() > 300
                            || !MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
                        continue;
                    }
                    // OK is sent before the callback runs, so the forwarder gets its answer even
                    // if onLink throws. The callback runs on this thread, so the next connection
                    // waits for it.
                    Writer reply = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                    reply.write("OK\n");
                    reply.flush();
                    onLink.accept(link);
                } catch (IOException | RuntimeException ignored) {}
            }
        }, "site-links");
        thread.setDaemon(true);
        thread.start();

        // If another instance has since replaced the file with its own token, the file is left
        // alone.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (Files.readString(file, StandardCharsets.UTF_8).contains(token)) {
                    Files.deleteIfExists(file);
                }
            } catch (IOException ignored) {}
        }, "site-links-cleanup"));
    }
}
