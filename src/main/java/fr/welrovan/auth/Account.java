/*
 * Immutable holder for a logged-in account's profile name, profile UUID and two tokens.
 * AccountClient builds it from site replies, AccountStore saves it as JSON, and toSession drops
 * the client token.
 */
package fr.welrovan.auth;

/** Compte du site connecté : profil et jetons de session. */
public final class Account {

    public final String username;
    /** UUID du profil, tel que le site le donne. */
    public final String uuid;
    public final String accessToken;
    public final String clientToken;

    public Account(String username, String uuid, String accessToken, String clientToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.clientToken = clientToken;
    }

    /** Session passée au jeu. */
    public Session toSession() {
        return new Session(username, uuid, accessToken);
    }
}
