/*
 * Computes SHA-1 digests as lowercase hex, either for a file read in 64 KiB chunks or for a byte
 * array already in memory, each call using a new MessageDigest.
 */
package fr.welrovan.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Empreintes SHA-1 en hexadécimal minuscule (ex. « da39a3ee… » pour un contenu vide). */
public final class Hashing {

    private Hashing() {}

    /**
     * The file is streamed, so its size does not bound memory use; an empty file gives the digest
     * of no bytes.
     */
    public static String sha1(Path file) throws IOException {
        MessageDigest digest = sha1();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Digests the whole array in one call; gives the same hex as sha1(Path) for a file with the
     * same bytes.
     */
    public static String sha1Hex(byte[] data) {
        return HexFormat.of().formatHex(sha1().digest(data));
    }

    /**
     * A new instance on each call, because a MessageDigest keeps state and must not be shared
     * between threads.
     */
    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // fourni par tout JDK
        }
    }
}
