/*
 * Picks an rslauncher link out of program arguments and reads the server id from join links.
 */
package fr.welrovan.link;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lecture des liens {@code rslauncher://} envoyes par le navigateur.
 */
public final class SiteLink {
    public static final String SCHEME = "rslauncher";

    private static final Pattern JOIN = Pattern.compile(
            "^rslauncher:/*(?:jouer|rejoindre|join|play)/([a-z0-9][a-z0-9_-]{0,39})/?(?:[?#].*)?$",
            Pattern.CASE_INSENSITIVE);

    private SiteLink() {}

    /**
     * Returns the first argument, trimmed, that starts with "rslauncher:" in any case and is at
     * most 300 characters before trimming; otherwise returns null.
     */
    public static String find(String[] args) {
        if (args == null) return null;
        for (String value : args) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(SCHEME + ":") && value.length() <= 300) {
                return value.trim();
            }
        }
        return null;
    }

    public static String serverId(String link) {
        if (link == null) return null;
        Matcher matcher = JOIN.matcher(link.trim());
        return matcher.matches() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
    }
}
