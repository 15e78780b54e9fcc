/*
 * Launch identity taken from Account without the client token; the package-private constructor
 * keeps creation inside the auth package. uuidNoDashes removes every hyphen, so "ab-cd" becomes
 * "abcd".
 */
package fr.welrovan.auth;

/** Identité remise au jeu au lancement. */
public final class Session {

    public final String username;
    public final String uuid;
    public final String accessToken;
    /** Compte d'un serveur d'authentification de type Yggdrasil. */
    public final String userType = "mojang";

    Session(String username, String uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    /** "0f4b…-…" → "0f4b…" : le format attendu par ${auth_uuid}. */
    public String uuidNoDashes() {
        return uuid.replace("-", "");
    }
}
