/*
 * Keeps three files in the game directory: the remembered account as Gson JSON, the cached head
 * image, and a persistent client token. Every write goes through write, which stages the data in a
 * ".tmp" sibling and then moves it over the target. load and loadHead never throw; they return
 * null instead. clear removes the account and the head but keeps the client token, so later logins
 * reuse it.
 */
package fr.welrovan.auth;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Compte retenu (« Rester connecté »), sa tête et le jeton client, dans le dossier du jeu. */
public final class AccountStore {

    private final Path account;
    private final Path head;
    private final Path token;

    public AccountStore(Path gameDir) {
        this.account = gameDir.resolve("account.json");
        this.head = gameDir.resolve("head.png");
        this.token = gameDir.resolve("client-token");
    }

    /** Compte retenu, ou null s'il n'y en a pas ou s'il est illisible. */
    public Account load() {
        try {
            Account a = new Gson().fromJson(Files.readString(account, StandardCharsets.UTF_8), Account.class);
            // An Account without an access token or UUID, or a file that holds JSON null, counts
            // as absent. Callers then fall back to a fresh login.
            return a != null && a.accessToken != null && a.uuid != null ? a : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void save(Account acc) throws IOException {
        write(account, new Gson().toJson(acc).getBytes(StandardCharsets.UTF_8));
    }

    /** Oublie le compte et sa tête. */
    public void clear() {
        try {
            Files.deleteIfExists(account);
            Files.deleteIfExists(head);
        } catch (IOException ignored) {
            // un fichier resté sera écrasé à la prochaine connexion
        }
    }

    public BufferedImage loadHead() {
        try {
            return Files.isRegularFile(head) ? ImageIO.read(head.toFile()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void saveHead(byte[] png) throws IOException {
        write(head, png);
    }

    /** Jeton client : tiré une fois, puis le même à chaque connexion. */
    public String clientToken() throws IOException {
        if (Files.isRegularFile(token)) {
            String t = Files.readString(token, StandardCharsets.UTF_8).trim();
            if (!t.isEmpty()) return t;
        }
        // A random UUID with its hyphens removed gives 32 hex characters. It is written once and
        // reused on later launches. A file that is empty or holds only whitespace is treated as
        // missing and replaced.
        String t = UUID.randomUUID().toString().replace("-", "");
        write(token, t.getBytes(StandardCharsets.UTF_8));
        return t;
    }

    private static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        // Writing to "<name>.tmp" and then renaming it means a failure during the write leaves the
        // previous file in place instead of a truncated one.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
