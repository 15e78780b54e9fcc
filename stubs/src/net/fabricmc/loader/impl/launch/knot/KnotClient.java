package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in du chargeur Fabric (jar fabric-loader servi par le stand-in de Fabric) :
 * liste les mods reçus par {@code -Dfabric.addMods}, puis démarre le jeu.
 */
public final class KnotClient {

    /**
     * Unlike Fabric's Knot, no transforming class loader is set up and the mods folder is never
     * scanned: only the jars named by fabric.addMods are counted, then Main is called directly.
     */
    public static void main(String[] args) throws Exception {
        List<String> mods = new ArrayList<>();
        for (String entry : System.getProperty("fabric.addMods", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) mods.addAll(jars(Path.of(entry)));
        }
        System.out.println("[main/INFO]: Loading " + mods.size() + " mods: " + String.join(", ", mods));
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Un dossier donne ses jars, triés ; un fichier se donne lui-même. */
    public static List<String> jars(Path p) throws IOException {
        if (!Files.isDirectory(p)) return List.of(p.getFileName().toString());
        try (Stream<Path> s = Files.list(p)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().toList();
        }
    }
}
