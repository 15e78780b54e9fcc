package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.bootstraplauncher.BootstrapLauncher;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.installer.SimpleInstaller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-ins des chargeurs de mods : Fabric (meta.fabricmc.net et son maven), NeoForge
 * (maven.neoforged.net : métadonnées et installeur) et OptiFine (page de téléchargement
 * d'optifine.net, installeurs, LaunchWrapper sur libraries.minecraft.net).
 */
final class Loaders {

    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";
    private static final String NEOFORGE = "https://maven.neoforged.net/releases/net/neoforged/neoforge/";
    /** Versions NeoForge publiées, dans l'ordre du maven. */
    private static final List<String> NEOFORGE_VERSIONS = List.of("20.4.237", "21.1.60", "21.1.77");
    /** Éditions OptiFine par Minecraft : stable puis préversion. */
    private static final String[][] OPTIFINE = {
            { "1.21.1", "HD_U_J1", "HD_U_J2_pre1" }, { "1.20.1", "HD_U_I6", null }, { "1.12.2", "HD_U_G5", null } };

    private final Web web;

    Loaders(Web web, List<String> minecraftVersions) throws IOException {
        this.web = web;
        for (String mc : minecraftVersions) fabric(mc);
        neoForge();
        optiFine();
    }

    /** Chargeurs de ce Minecraft (aucun avant 1.14), le plus récent d'abord, et leurs profils. */
    private void fabric(String mc) throws IOException {
        JsonArray loaders = new JsonArray();
        boolean supported = !mc.startsWith("1.") || Integer.parseInt(mc.split("\\.")[1]) >= 14;
        // Fabric meta lists every loader release, with separator, build and maven fields plus
        // intermediary and launcherMeta entries. This one gives only these two fixed versions,
        // each with just version and stable, newest first.
        if (supported) for (String[] l : new String[][] { { "0.17.0-beta.1", "false" }, { "0.16.9", "true" } }) {
            JsonObject loader = new JsonObject();
            loader.addProperty("version", l[0]);
            loader.addProperty("stable", Boolean.parseBoolean(l[1]));
            JsonObject entry = new JsonObject();
            entry.add("loader", loader);
            loaders.add(entry);

            // Real Fabric profiles also list ASM and Mixin; here there are only the loader jar,
            // which holds nothing but KnotClient, intermediary and a brigadier jar, each with the
            // sha1 and size of the bytes served.
            JsonArray libs = new JsonArray();
            libs.add(mavenLib(FABRIC_MAVEN, "net.fabricmc:fabric-loader:" + l[0],
                    Web.jar("net/fabricmc/loader/impl/launch/knot/KnotClient.class", Web.classBytes(KnotClient.class))));
            libs.add(mavenLib(FABRIC_MAVEN, "net.fabricmc:intermediary:" + mc, Web.jar("mappings/mappings.tiny", "intermediary " + mc)));
            // Remplace la brigadier 1.3.10 de Mojang sur le classpath.
            libs.add(mavenLib(FABRIC_MAVEN, "com.mojang:brigadier:1.3.11", Web.jar("com/mojang/brigadier/VERSION", "1.3.11")));
            JsonObject profile = new JsonObject();
            profile.addProperty("id", "fabric-loader-" + l[0] + "-" + mc);
            profile.addProperty("inheritsFrom", mc);
            profile.addProperty("type", "release");
            profile.addProperty("mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient");
            profile.add("arguments", JsonParser.parseString(
                    "{\"game\":[],\"jvm\":[\"-DFabricMcEmu= net.minecraft.client.main.Main \"]}"));
            profile.add("libraries", libs);
            web.put("https://meta.fabricmc.net/v2/versions/loader/" + mc + "/" + l[0] + "/profile/json", bytes(profile));
        }
        web.put("https://meta.fabricmc.net/v2/versions/loader/" + mc, bytes(loaders));
    }

    /** Librairie au format des profils Fabric : nom Maven, dépôt, sha1 et taille. */
    private JsonObject mavenLib(String repo, String name, byte[] jar) {
        JsonObject lib = new JsonObject();
        lib.addProperty("name", name);
        lib.addProperty("url", repo);
        JsonObject d = web.download(repo + path(name), jar);
        lib.add("sha1", d.get("sha1"));
        lib.add("size", d.get("size"));
        return lib;
    }

    /** "g.h:a:v[:c]" → "g/h/a/v/a-v[-c].jar". */
    static String path(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /** Métadonnées du maven, et pour chaque version un installeur qui porte son profil client. */
    private void neoForge() throws IOException {
        StringBuilder xml = new StringBuilder("<metadata><groupId>net.neoforged</groupId><artifactId>neoforge</artifactId>"
                + "<versioning><versions>");
        for (String v : NEOFORGE_VERSIONS) {
            xml.append("<version>").append(v).append("</version>");
            String mc = "1." + v.substring(0, v.lastIndexOf('.')).replace(".0", "");
            String id = "neoforge-" + v;
            String universal = "net/neoforged/neoforge/" + v + "/neoforge-" + v + "-universal.jar";
            String client = "net/neoforged/neoforge/" + v + "/neoforge-" + v + "-client.jar";
            JsonObject artifact = web.download(NEOFORGE.replace("net/neoforged/neoforge/", "") + universal, Web.jar(
                    "cpw/mods/bootstraplauncher/BootstrapLauncher.class", Web.classBytes(BootstrapLauncher.class),
                    "net/fabricmc/loader/impl/launch/knot/KnotClient.class", Web.classBytes(KnotClient.class)));
            artifact.addProperty("path", universal);
            JsonObject produced = new JsonObject();
            produced.addProperty("path", client);
            produced.addProperty("url", "");
            JsonArray libs = new JsonArray();
            for (JsonObject a : new JsonObject[] { artifact, produced }) {
                JsonObject downloads = new JsonObject();
                downloads.add("artifact", a);
                JsonObject lib = new JsonObject();
                lib.addProperty("name", "net.neoforged:neoforge:" + v + (a == artifact ? ":universal" : ":client"));
                lib.add("downloads", downloads);
                libs.add(lib);
            }
            // NeoForge's real profile lists many more libraries and module-path JVM arguments;
            // this one has only the universal and client jars and the game arguments below.
            JsonObject profile = new JsonObject();
            profile.addProperty("id", id);
            profile.addProperty("inheritsFrom", mc);
            profile.addProperty("type", "release");
            profile.addProperty("mainClass", "cpw.mods.bootstraplauncher.BootstrapLauncher");
            profile.add("arguments", JsonParser.parseString("{\"game\":[\"--fml.neoForgeVersion\",\"" + v
                    + "\",\"--fml.mcVersion\",\"" + mc + "\",\"--launchTarget\",\"forgeclient\"],"
                    + "\"jvm\":[\"-DlibraryDirectory=${library_directory}\"]}"));
            profile.add("libraries", libs);
            // The real installer jar carries processors and library data; this one holds only
            // SimpleInstaller, the ready profile, the client jar and the id.txt and
            // client-path.txt files it reads.
            web.put(NEOFORGE + v + "/neoforge-" + v + "-installer.jar", Web.jar(
                    "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: net.minecraftforge.installer.SimpleInstaller\n",
                    "net/minecraftforge/installer/SimpleInstaller.class", Web.classBytes(SimpleInstaller.class),
                    "id.txt", id, "client-path.txt", client, "version.json", profile.toString(),
                    "data/client.jar", Web.jar("neoforge/client.txt", "client NeoForge " + v)));
        }
        web.put(NEOFORGE + "maven-metadata.xml", xml.append("</versions></versioning></metadata>").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Page des téléchargements comme celle d'optifine.net, pages adloadx et installeurs. */
    private void optiFine() throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>OptiFine Downloads</h1>");
        for (String[] o : OPTIFINE) {
            html.append("<h2>Minecraft ").append(o[0]).append("</h2><table class='downloadTable'>");
            for (int i = 1; i < o.length; i++) {
                if (o[i] == null) continue;
                String file = (i == 2 ? "preview_" : "") + "OptiFine_" + o[0] + "_" + o[i] + ".jar";
                html.append("<tr class='downloadLine'><td class='colFile'>OptiFine ").append(o[i].replace('_', ' '))
                        .append("</td><td class='colDownload'><a href=\"https://optifine.net/adloadx?f=").append(file)
                        .append("&amp;x=").append(Web.sha1(file.getBytes(StandardCharsets.UTF_8)), 0, 8)
                        .append("\">Download</a></td><td class='colMirror'><a href=\"https://optifine.net/adloadx?f=")
                        .append(file).append("\">(Mirror)</a></td></tr>");
                // The jar served for each edition holds only Installer and edition.txt, not
                // OptiFine's classes.
                web.put("https://optifine.net/downloadx/" + file, Web.jar(
                        "optifine/Installer.class", Web.classBytes(optifine.Installer.class),
                        "optifine/edition.txt", o[0] + "_" + o[i]));
            }
            html.append("</table>");
        }
        web.put("https://optifine.net/downloads", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        web.route("optifine.net", (method, path, query, body) -> {
            if (!path.equals("/adloadx") || query == null || !query.startsWith("f=")) return null;
            String file = query.substring(2).replaceFirst("&.*", "");
            return new Web.Reply(200, "text/html", ("<html><body><a href=\"https://optifine.net/downloadx/" + file
                    + "\">Download</a></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        // This launchwrapper jar holds only Launch, with no LaunchClassLoader or tweaker support.
        web.put(Mojang.LIBRARIES + "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                Web.jar("net/minecraft/launchwrapper/Launch.class", Web.classBytes(Launch.class)));
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
