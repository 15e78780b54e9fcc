package fr.welrovan.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.welrovan.util.OS;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates Mojang's {@code rules} arrays (used to filter libraries, arguments, etc.).
 * Rules describe which OS, which architecture, or which feature a piece of the
 * manifest applies to.
 */
final class Rules {

    private Rules() {
    }

    /**
     * @param features capabilities the launcher actually enables
     * @return true if there are no rules or the last matching rule allows; false otherwise
     */
    static boolean allowed(JsonArray rules, Map<String, Boolean> features) {
        if (rules == null) return true;
        // A non-null array with no matching rule yields false, while a null array yields true.
        boolean allowed = false;
        for (JsonElement e : rules) {
            JsonObject rule = e.getAsJsonObject();
            if (!matches(rule, features)) continue;
            // The last matching rule decides
            allowed = "allow".equals(rule.get("action").getAsString());
        }
        return allowed;
    }

    private static boolean matches(JsonObject rule, Map<String, Boolean> features) {
        if (rule.has("os")) {
            JsonObject os = rule.getAsJsonObject("os");
            if (os.has("name") && !os.get("name").getAsString().equals(OS.CURRENT.mojangName)) {
                return false;
            }
            if (os.has("arch")) {
                String arch = os.get("arch").getAsString();
                // x86 rules apply only on 32-bit systems.
                if (arch.equals("x86") && OS.IS_64) return false;
                // An "arm64"-conditioned rule only applies on ARM64 systems
                if (arch.equals("arm64") && !OS.ARM64) {
                    return false;
                }
            }
            if (os.has("version")) {
                String version = System.getProperty("os.version");
                // The rule's version is a regex searched anywhere in os.version, not a full match.
                if (!Pattern.compile(os.get("version").getAsString()).matcher(version).find()) {
                    return false;
                }
            }
        }
        if (rule.has("features")) {
            for (var f : rule.getAsJsonObject("features").entrySet()) {
                boolean want = f.getValue().getAsBoolean();
                // A feature missing from the map counts as false, so a rule wanting false for it
                // matches.
                boolean have = features.getOrDefault(f.getKey(), Boolean.FALSE);
                if (want != have) return false;
            }
        }
        return true;
    }
}
