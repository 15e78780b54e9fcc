package cpw.mods.bootstraplauncher;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

/**
 * Stand-in du lanceur de NeoForge (jar neoforge universal servi par le stand-in de
 * NeoForge) : lit {@code --fml.neoForgeVersion} et {@code --fml.modFolders}, liste les
 * mods, puis démarre le jeu.
 */
public final class BootstrapLauncher {

    public static void main(String[] args) throws Exception {
        String version = "?";
        List<String> mods = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--fml.neoForgeVersion")) version = args[i + 1];
            if (args[i].equals("--fml.modFolders"))
                for (String folder : args[i + 1].split(File.pathSeparator)) mods.addAll(KnotClient.jars(Path.of(folder)));
        }
        System.out.println("[main/INFO]: NeoForge " + version + " : Loading " + mods.size() + " mods: " + String.join(", ", mods));
        // Unlike NeoForge's BootstrapLauncher, which builds a module layer and hands over to
        // ModLauncher, this one only prints the mods and calls Minecraft's Main directly with
        // every argument.
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
