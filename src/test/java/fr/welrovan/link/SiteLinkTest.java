/*
 * Checks that SiteLink accepts the jouer, rejoindre, join and play forms of the rslauncher link,
 * with or without //, a trailing slash or a query, all giving the lower-case id survie, while a ..
 * segment, an unknown verb or a non-rslauncher argument give null.
 */
package fr.welrovan.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SiteLinkTest {

    @Test
    void joinLinkFormsGiveServerIdAndMalformedOnesNothing() {
        for (String link : new String[] { "rslauncher://jouer/survie", "rslauncher://rejoindre/Survie/",
                "rslauncher://join/survie?source=site", "rslauncher:play/survie" })
            assertEquals("survie", SiteLink.serverId(SiteLink.find(new String[] { "--x", link })), link);
        assertNull(SiteLink.serverId("rslauncher://rejoindre/../survie"));
        assertNull(SiteLink.serverId("rslauncher://ouvrir/survie"));
        assertNull(SiteLink.find(new String[] { "https://launcher.example/rejoindre/survie" }));
    }
}
