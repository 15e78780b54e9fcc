package net.minecraft.launchwrapper;

import java.util.Arrays;

/** Stand-in de LaunchWrapper (servi par le stand-in de Mojang pour OptiFine) : annonce le tweaker puis démarre le jeu. */
public final class Launch {

    public static void main(String[] args) throws Exception {
        int i = Arrays.asList(args).indexOf("--tweakClass");
        if (i >= 0 && i + 1 < args.length) System.out.println("[main/INFO]: Loading tweak class name " + args[i + 1]);
        // Unlike LaunchWrapper, no tweaker is loaded, and the arguments reach Main unchanged.
        Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
