/*
 * Checks Rules.allowed on rule lists: a null list allows, and with an allow-all rule followed by
 * an OS-specific disallow, only the current system is refused, so the last rule that matches
 * decides.
 */
package fr.welrovan.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import fr.welrovan.util.OS;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void noRulesAllowAndLastMatchingRuleDecides() {
        assertTrue(Rules.allowed(null, Map.of()));
        // Picks a name that is never the current OS, so the disallow rule cannot match and the
        // earlier allow stands.
        String other = OS.CURRENT == OS.LINUX ? "osx" : "linux";
        assertTrue(Rules.allowed(rules(other), Map.of()));
        assertFalse(Rules.allowed(rules(OS.CURRENT.mojangName), Map.of()));
    }

    /** Tout permis, puis interdit sur le système {@code os}. */
    private static JsonArray rules(String os) {
        return JsonParser.parseString("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + os + "\"}}]")
                .getAsJsonArray();
    }
}
