/*
 * Exercises the site clients against the shared StandIns services: manifest fetch with its local
 * cache copy, sign-in with and without a second-factor code, session validate, refresh and
 * invalidate, the player head image, launcher tickets and the server status ping. Each test signs
 * in on its own instead of sharing an account, since the ticket test invalidates its session.
 */
package fr.welrovan.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welrovan.auth.Account;
import fr.welrovan.auth.AccountClient;
import fr.welrovan.config.LauncherConfig;
import fr.welrovan.config.ServerManifest;
import fr.welrovan.game.LauncherTicket;
import fr.welrovan.game.ServerPinger;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/** Jobs du site, contre les stand-ins : manifeste, comptes, tête, laissez-passer, ping. */
class SiteJobsTest {

    private static final LauncherConfig CONFIG = LauncherConfig.load();
    private static final AccountClient ACCOUNTS = new AccountClient(CONFIG.accountsUrl);

    @TempDir Path dir;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.shared();
    }

    @Test
    void manifestFetchedAndSavedForWhenSiteIsDown() throws Exception {
        Path cache = dir.resolve("launcher-manifest.json");
        // fetch both parses the manifest and writes it to the cache path, which is read back here
        // with accented names intact.
        ServerManifest m = ServerManifest.fetch(CONFIG.manifestUrl, cache);
        assertEquals(3, m.servers.size());
        assertEquals("Survie", m.servers.get(0).name);
        assertTrue(Files.readString(cache).contains("\"Île Féerique\""));
    }

    @Test
    void signInWithAndWithoutCodeThenValidateRefreshInvalidate() throws Exception {
        // An e-mail address is accepted as login and resolves to the username Alex; this account
        // needs no code.
        Account alex = ACCOUNTS.authenticate("alex@launcher.example", "creeper", "ct", null);
        assertEquals("Alex", alex.username);
        assertEquals("Identifiants incorrects.", assertThrows(AccountClient.AuthException.class,
                () -> ACCOUNTS.authenticate("Alex", "zombie", "ct", null)).getMessage());
        // Steve needs a code: both none and a wrong one give TwoFactorException, separate from the
        // AuthException for a bad password.
        assertThrows(AccountClient.TwoFactorException.class, () -> ACCOUNTS.authenticate("Steve", "diamant", "ct", null));
        assertThrows(AccountClient.TwoFactorException.class, () -> ACCOUNTS.authenticate("Steve", "diamant", "ct", "000000"));
        Account steve = ACCOUNTS.authenticate("Steve", "diamant", "ct", "246810");

        assertTrue(ACCOUNTS.validate(steve));
        // refresh returns a new Account and retires the old session, so validate turns false on
        // steve while the refreshed one is valid; after invalidate, refresh itself is refused with
        // AuthException.
        Account refreshed = ACCOUNTS.refresh(steve);
        assertFalse(ACCOUNTS.validate(steve));
        assertTrue(ACCOUNTS.validate(refreshed));
        ACCOUNTS.invalidate(refreshed);
        assertFalse(ACCOUNTS.validate(refreshed));
        assertThrows(AccountClient.AuthException.class, () -> ACCOUNTS.refresh(refreshed));

        byte[] head = ACCOUNTS.fetchHead(CONFIG.siteUrl, alex.uuid);
        // The head comes back as image bytes that ImageIO can decode, 64 pixels wide.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(head)).getWidth());
    }

    @Test
    void ticketRegisteredForValidSessionAndRefusedOtherwise() throws Exception {
        Account alex = ACCOUNTS.authenticate("Alex", "creeper", "ct", null);
        LauncherTicket.register(CONFIG.siteUrl, alex, "survie", "localhost", 25566);
        // A ticket is bound to one server: the same session and address for feerique is refused
        // with the site's message, and after invalidate even survie is refused as an invalid
        // session.
        assertEquals("ticket d'un autre serveur", assertThrows(LauncherTicket.RefusedException.class,
                () -> LauncherTicket.register(CONFIG.siteUrl, alex, "feerique", "localhost", 25566)).getMessage());
        ACCOUNTS.invalidate(alex);
        assertEquals("Session invalide", assertThrows(LauncherTicket.RefusedException.class,
                () -> LauncherTicket.register(CONFIG.siteUrl, alex, "survie", "localhost", 25566)).getMessage());
    }

    @Test
    void serverPingShowsStatusAndOfflineServer() {
        // Port 25567 answers with 20 max players and version 1.21.1; nothing answers on 25599,
        // which gives an offline Status rather than an exception.
        ServerPinger.Status s = ServerPinger.ping("localhost", 25567);
        assertTrue(s.online);
        assertEquals(20, s.maxPlayers);
        assertEquals("1.21.1", s.version);
        assertFalse(ServerPinger.ping("localhost", 25599).online);
    }
}
