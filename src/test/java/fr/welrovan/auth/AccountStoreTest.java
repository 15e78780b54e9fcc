/*
 * Tests AccountStore against a temporary folder: an account and its head image must survive a new
 * instance on the same folder and be gone after clear(), while the client token is created once
 * and stays the same across instances and clear().
 */
package fr.welrovan.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountStoreTest {

    @TempDir Path dir;

    @Test
    void accountKeptThenClearedWithItsHead() throws IOException {
        // A fresh folder holds no account, so load() returns null.
        AccountStore store = new AccountStore(dir);
        assertNull(store.load());
        store.save(new Account("Alex", "0f4b-99", "at", "ct"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 8×8 PNG is enough for saveHead and loadHead to round-trip.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        store.saveHead(png.toByteArray());

        // A new instance on the same folder proves the data came from disk, not from memory.
        AccountStore reopened = new AccountStore(dir);
        assertEquals("Alex", reopened.load().username);
        // The session UUID is the stored one with dashes removed: "0f4b-99" gives "0f4b99".
        assertEquals("0f4b99", reopened.load().toSession().uuidNoDashes());
        assertNotNull(reopened.loadHead());

        // clear() must remove both the account and the head image.
        reopened.clear();
        assertNull(reopened.load());
        assertNull(reopened.loadHead());
    }

    @Test
    void clientTokenMadeOnceThenKept() throws IOException {
        String token = new AccountStore(dir).clientToken();
        new AccountStore(dir).clear();
        assertEquals(token, new AccountStore(dir).clientToken());
    }
}
