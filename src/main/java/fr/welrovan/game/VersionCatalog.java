package fr.welrovan.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.util.Http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Liste les versions de Minecraft jouables depuis le manifeste Mojang, avec cache hors-ligne. */
public final class VersionCatalog {

    private VersionCatalog() {}

    /**
     * Versions « release » de Minecraft dans l'ordre du manifeste, s'arrêtant à
     * {@code lastId} comprise. Si {@code cached} n'est pas vide, sa copie est
     * renvoyée telle quelle ; si le manifeste Mojang est injoignable, la copie
     * locale du manifeste est utilisée.
     */
    public static List<String> releases(Path gameDir, String lastId, List<String> cached) throws IOException {
        // A non-empty cached list skips the network entirely and is copied so the caller's list
        // stays apart; null or empty triggers a fetch.
        if (cached != null && !cached.isEmpty()) return new ArrayList<>(cached);
        Path cacheFile = gameDir.resolve("versions").resolve("version_manifest_v2.json");
        JsonObject manifest;
        try {
            String raw = Http.getString(VersionInstaller.VERSION_MANIFEST);
            manifest = JsonParser.parseString(raw).getAsJsonObject();
            Files.createDirectories(cacheFile.getParent());
            // The raw text is saved only after it parsed as a JSON object.
            Files.writeString(cacheFile, raw, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only an IOException falls back to the local copy; without one the network error is
            // rethrown.
            if (Files.isRegularFile(cacheFile)) {
                manifest = JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                throw e;
            }
        }
        List<String> out = new ArrayList<>();
        for (JsonElement el : manifest.getAsJsonArray("versions")) {
            JsonObject o = el.getAsJsonObject();
            if (!"release".equals(o.get("type").getAsString())) continue;
            String id = o.get("id").getAsString();
            out.add(id);
            // lastId is included before stopping; a null or unknown lastId yields every release.
            if (id.equals(lastId)) break;
        }
        return out;
    }

    /** Vrai si le {@code .jar} et le {@code .json} de la version existent localement. */
    public static boolean isInstalled(Path gameDir, String version) {
        Path dir = gameDir.resolve("versions").resolve(version);
        // Only the JAR and JSON are checked, not libraries, natives or assets.
        return Files.isRegularFile(dir.resolve(version + ".jar"))
                && Files.isRegularFile(dir.resolve(version + ".json"));
    }
}
