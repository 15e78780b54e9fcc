package net.minecraftforge.installer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in de l'installeur de NeoForge (servi par le stand-in de NeoForge) :
 * {@code --installClient DOSSIER} écrit le profil client et la librairie qu'il produit,
 * tous deux embarqués dans son jar. Comme le vrai, il exige launcher_profiles.json.
 */
public final class SimpleInstaller {

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("--installClient")) {
            System.out.println("Usage : --installClient [dossier]");
            System.exit(1);
        }
        Path dir = Path.of(args.length > 1 ? args[1] : ".");
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))) {
            System.out.println("Aucun launcher_profiles.json dans " + dir);
            System.exit(1);
        }
        // Unlike the real installer, nothing is downloaded and no processor runs: the profile and
        // client jar are copied from resources packed in this jar.
        String id = text("/id.txt");
        Path profile = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(profile.getParent());
        Files.write(profile, bytes("/version.json"));
        Path client = dir.resolve("libraries").resolve(text("/client-path.txt"));
        Files.createDirectories(client.getParent());
        Files.write(client, bytes("/data/client.jar"));
        System.out.println("Successfully installed client profile " + id);
    }

    private static String text(String name) throws Exception {
        return new String(bytes(name), StandardCharsets.UTF_8).trim();
    }

    private static byte[] bytes(String name) throws Exception {
        try (InputStream in = SimpleInstaller.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
