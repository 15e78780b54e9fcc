/*
 * Sends JSON over HTTP POST to the account endpoints under baseUrl. Every call goes through post,
 * which uses the shared Http.CLIENT with a 15-second timeout. authenticate and refresh turn a 200
 * reply into a new Account through account. validate maps 204 or 200 to true and 403 to false, and
 * invalidate accepts any 2xx status. Any other reply goes through error, which reads the JSON
 * error and errorMessage fields to pick TwoFactorException, AuthException or a plain IOException.
 * Callers can catch those subclasses to ask for a code or for new credentials.
 */
package fr.welrovan.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.util.Http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Comptes du site, protocole de type Yggdrasil : authenticate, validate, refresh, invalidate.
 * Ex. POST {accounts}/validate répond 204 si la session vaut encore, 403 sinon.
 */
public final class AccountClient {

    /** Le compte demande son code de double authentification (absent ou faux). */
    public static final class TwoFactorException extends IOException {
        TwoFactorException(String message) { super(message); }
    }

    /** Identifiants ou session refusés par le site. */
    public static final class AuthException extends IOException {
        AuthException(String message) { super(message); }
    }

    /**
     * Paths such as "/validate" are appended directly, so a trailing slash here would give a
     * double slash.
     */
    private final String baseUrl;

    public AccountClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Connexion ; {@code code} est le code à 6 chiffres, ou null au premier essai. */
    public Account authenticate(String username, String password, String clientToken, String code) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("clientToken", clientToken);
        body.addProperty("requestUser", true);
        // A null or blank code leaves the field out, so the first attempt sends no code. If the
        // site then answers with error "TwoFactorRequired", error turns that into
        // TwoFactorException.
        if (code != null && !code.isBlank()) body.addProperty("code", code.trim());
        return account(post("/authenticate", body));
    }

    /** Vrai si la session vaut encore, faux si le site la refuse. */
    public boolean validate(Account acc) throws IOException {
        HttpResponse<String> res = post("/validate", tokens(acc));
        // A status other than 204, 200 or 403, for example 500, is neither valid nor refused, so
        // it becomes an exception instead of false.
        if (res.statusCode() == 204 || res.statusCode() == 200) return true;
        if (res.statusCode() == 403) return false;
        throw error(res);
    }

    /** Nouveau jeton d'accès ; AuthException si la session ne peut plus être prolongée. */
    public Account refresh(Account acc) throws IOException {
        JsonObject body = tokens(acc);
        // The reply is read by account just as authenticate's is: it must be a 200 carrying
        // selectedProfile, accessToken and clientToken. The caller gets a new Account, and the one
        // passed in is left unchanged.
        body.addProperty("requestUser", true);
        return account(post("/refresh", body));
    }

    public void invalidate(Account acc) throws IOException {
        HttpResponse<String> res = post("/invalidate", tokens(acc));
        // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, and 403 / 100 = 4
        // throws.
        if (res.statusCode() / 100 != 2) throw error(res);
    }

    /** Tête du joueur en PNG. */
    public byte[] fetchHead(String siteUrl, String uuid) throws IOException {
        // The UUID is appended to the path as it is. The whole PNG is read into memory, and
        // try-with-resources closes the stream.
        try (InputStream in = Http.openStream(siteUrl + "/api/avatar/" + uuid + "?size=64").body()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject tokens(Account acc) {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", acc.accessToken);
        body.addProperty("clientToken", acc.clientToken);
        return body;
    }

    private static Account account(HttpResponse<String> res) throws IOException {
        // Only exactly 200 is accepted here, so a 204 or any other 2xx also goes to error.
        if (res.statusCode() != 200) throw error(res);
        try {
            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
            JsonObject profile = json.getAsJsonObject("selectedProfile");
            // A missing field or a non-object value makes Gson or the null lookup throw a
            // RuntimeException. It is caught below and rethrown as an IOException, so callers
            // handle a single failure type.
            return new Account(profile.get("name").getAsString(), profile.get("id").getAsString(),
                    json.get("accessToken").getAsString(), json.get("clientToken").getAsString());
        } catch (RuntimeException e) {
            throw new IOException("Réponse du site illisible", e);
        }
    }

    /** 401 TwoFactorRequired, 403 refus (message du site), le reste : erreur réseau. */
    private static IOException error(HttpResponse<String> res) {
        // These defaults hold when the body is not JSON or lacks the fields. error stays empty,
        // and the message only names the status, for example "Erreur du site (HTTP 502)".
        String error = "";
        String message = "Erreur du site (HTTP " + res.statusCode() + ")";
        try {
            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
            if (json.has("error")) error = json.get("error").getAsString();
            if (json.has("errorMessage")) message = json.get("errorMessage").getAsString();
        } catch (RuntimeException ignored) {
        }
        // The TwoFactorRequired test comes first, so it wins whatever the status. After it, 401
        // and 403 mean refusal, and every other status, such as 500, is a generic IOException.
        if ("TwoFactorRequired".equals(error)) return new TwoFactorException(message);
        if (res.statusCode() == 401 || res.statusCode() == 403) return new AuthException(message);
        return new IOException(message);
    }

    private HttpResponse<String> post(String path, JsonObject body) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("User-Agent", "RSLauncher/1.0")
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        try {
            // The body is decoded as a String whatever the status, and each caller inspects the
            // status itself.
            return Http.CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is wrapped, so code higher up
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrompu", e);
        }
    }
}
