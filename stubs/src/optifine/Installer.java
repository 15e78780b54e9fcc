package optifine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in de l'installeur d'OptiFine (servi par le stand-in d'optifine.net) :
 * {@code doInstall(dossier)} écrit le profil OptiFine de sa version et sa librairie.
 */
public final class Installer {

    public static void doInstall(File dir) throws Exception {
        String edition; // ex. "1.21.1_HD_U_J1"
        try (InputStream in = Installer.class.getResourceAsStream("/optifine/edition.txt")) {
            edition = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        String mc = edition.substring(0, edition.indexOf("_HD"));
        Path root = dir.toPath();
        if (!Files.isRegularFile(root.resolve("versions").resolve(mc).resolve(mc + ".jar")))
            throw new IOException("Minecraft " + mc + " n'est pas installé");
        Path lib = root.resolve("libraries/optifine/OptiFine/" + edition + "/OptiFine-" + edition + ".jar");
        Files.createDirectories(lib.getParent());
        // OptiFine's installer builds its library from the vanilla jar; this one only checks that
        // the vanilla jar exists and copies its own jar as the library.
        Files.copy(Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), lib,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String id = mc + "-OptiFine" + edition.substring(mc.length());
        Path json = root.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"net.minecraft.launchwrapper.Launch\",\"libraries\":[{\"name\":\"optifine:OptiFine:"
                + edition + "\"},{\"name\":\"net.minecraft:launchwrapper:1.12\"}],"
                + "\"arguments\":{\"game\":[\"--tweakClass\",\"optifine.OptiFineTweaker\"]}}");
    }
}
