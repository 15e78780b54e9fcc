/*
 * Wraps one shared HttpClient for the launcher's GET requests. Every public method builds a
 * request with a per-call timeout through request(), then goes through send(). send() turns
 * interruption and any status other than 200 into an IOException. The helpers differ only in
 * timeout and in how the body is taken: as a String, as JSON, written to a file, or as a stream
 * the caller must close.
 */
package fr.welrovan.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Requêtes HTTP du launcher, avec les certificats de {@link TrustStores}.
 * Tout statut autre que 200 est une IOException qui nomme l'URL.
 */
public final class Http {

    /** Client partagé : redirections suivies (sauf https vers http). */
    public static final HttpClient CLIENT = HttpClient.newBuilder()
            .sslContext(TrustStores.sslContext())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * Static helpers only.
     */
    private Http() {}

    /**
     * 60-second timeout for the whole response, on top of the client's 15-second connect limit.
     */
    public static String getString(String url) throws IOException {
        return send(request(url, Duration.ofSeconds(60)), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Variante à délai court, pour la vérification de mise à jour avant l'interface. */
    public static String getStringQuick(String url) throws IOException {
        // Same as getString but gives up after 4 seconds, so a slow site delays start-up by at
        // most that.
        return send(request(url, Duration.ofSeconds(4)), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Both bad JSON and valid JSON that is not an object (getAsJsonObject throws) become an
     * IOException that names the URL.
     */
    public static JsonObject getJson(String url) throws IOException {
        try {
            return JsonParser.parseString(getString(url)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("JSON illisible : " + url, e);
        }
    }

    /** Enregistre le corps de la réponse dans {@code dest} (remplacé s'il existe). */
    public static void download(String url, Path dest) throws IOException {
        // A bare file name has no parent, hence the null check.
        if (dest.getParent() != null) Files.createDirectories(dest.getParent());
        send(request(url, Duration.ofMinutes(5)), HttpResponse.BodyHandlers.ofFile(dest));
    }

    /** Réponse dont le corps se lit en flux ; l'appelant ferme le flux. */
    public static HttpResponse<InputStream> openStream(String url) throws IOException {
        // For a non-200 status, the stream has already been closed by send() and the caller gets
        // an IOException instead.
        return send(request(url, Duration.ofMinutes(5)), HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * URI.create and the builder throw IllegalArgumentException for a malformed URL or an
     * unsupported scheme; turning it into IOException lets callers handle one exception type.
     */
    private static HttpRequest request(String url, Duration timeout) throws IOException {
        try {
            return HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "RSLauncher/1.0")
                    .timeout(timeout).GET().build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Adresse invalide : " + url, e);
        }
    }

    /**
     * Shared by all public methods, so the interruption handling and the status rule apply to
     * every request.
     */
    private static <T> HttpResponse<T> send(HttpRequest req, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpResponse<T> res;
        try {
            res = CLIENT.send(req, handler);
        } catch (InterruptedException e) {
            // Comme Downloader : le drapeau d'interruption est remis avant l'IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrompu", e);
        }
        // Only 200 is accepted; 204, 206 and other 2xx codes also fail here.
        if (res.statusCode() != 200) {
            // A streamed body is closed on rejection so its connection is released; String bodies
            // need no closing.
            if (res.body() instanceof InputStream in) in.close();
            throw new IOException("HTTP " + res.statusCode() + " sur " + req.uri());
        }
        return res;
    }
}
