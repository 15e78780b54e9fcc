/*
 * Serves the Mojang files with fewer fields than the real ones, as noted at each place below.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in des serveurs de Mojang : liste des versions (dont une à l'ancien format
 * minecraftArguments), JSON de version, jeu stand-in comme jar client, librairies avec
 * natives, index de ressources, et runtime Java fait avec jlink depuis ce JDK.
 */
final class Mojang {

    static final String META = "https://piston-meta.mojang.com";
    static final String LIBRARIES = "https://libraries.minecraft.net/";
    static final String RUNTIMES = "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    private final Web web;
    /** Jar du jeu stand-in, servi comme jar client de chaque version. */
    final byte[] client;

    Mojang(Web web, Path work) throws IOException, InterruptedException {
        this.web = web;
        client = Web.jar("net/minecraft/client/main/Main.class", Web.classBytes(net.minecraft.client.main.Main.class));
        JsonObject assetIndex = assets();
        JsonArray libraries = libraries();
        JsonArray versions = new JsonArray();
        versions.add(entry(version("24w33a", "snapshot", assetIndex, libraries, true, true)));
        versions.add(entry(version("1.21.1", "release", assetIndex, libraries, true, true)));
        versions.add(entry(version("1.20.1", "release", assetIndex, libraries, true, false)));
        versions.add(entry(version("1.12.2", "release", assetIndex, libraries, false, false)));
        JsonObject list = new JsonObject();
        list.add("versions", versions);
        // The real version_manifest_v2.json also has a "latest" object naming the newest release
        // and snapshot; this list has only "versions".
        web.put(META + "/mc/game/version_manifest_v2.json", list.toString().getBytes(StandardCharsets.UTF_8));
        runtimes(work);
    }

    /** Entrée de la liste des versions : id, type, url et sha1 du JSON. */
    private JsonObject entry(JsonObject version) {
        String id = version.get("id").getAsString();
        byte[] json = version.toString().getBytes(StandardCharsets.UTF_8);
        JsonObject d = web.download(META + "/v1/packages/" + Web.sha1(json) + "/" + id + ".json", json);
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.add("type", version.get("type"));
        e.add("url", d.get("url"));
        e.add("sha1", d.get("sha1"));
        // Every entry gets the same fixed releaseTime and no "time" or "complianceLevel" field,
        // unlike the real manifest, where each version has its own.
        e.addProperty("releaseTime", "2024-08-08T12:00:00+00:00");
        return e;
    }

    /** JSON de version ; {@code modern} : arguments (sinon minecraftArguments et jre-legacy). */
    private JsonObject version(String id, String type, JsonObject assetIndex, JsonArray libraries,
                               boolean modern, boolean quickPlay) {
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("type", type);
        v.addProperty("mainClass", "net.minecraft.client.main.Main");
        v.add("assetIndex", assetIndex);
        v.add("assets", assetIndex.get("id"));
        v.add("libraries", libraries);
        JsonObject downloads = new JsonObject();
        downloads.add("client", web.download(META.replace("meta", "data") + "/v1/objects/" + Web.sha1(client) + "/client.jar", client));
        v.add("downloads", downloads);
        String game = "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} "
                + "--assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} "
                + "--accessToken ${auth_access_token} --userType ${user_type}";
        // Legacy versions get no javaVersion here, while real 1.12.2 names the jre-legacy
        // component.
        if (!modern) {
            v.addProperty("minecraftArguments", game);
            return v;
        }
        JsonArray gameArgs = new JsonArray();
        for (String a : game.split(" ")) gameArgs.add(a);
        if (quickPlay) gameArgs.add(JsonParser.parseString("{\"rules\":[{\"action\":\"allow\",\"features\":"
                + "{\"is_quick_play_multiplayer\":true}}],\"value\":[\"--quickPlayMultiplayer\",\"${quickPlayMultiplayer}\"]}"));
        JsonArray jvm = JsonParser.parseString("[{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],"
                + "\"value\":[\"-XstartOnFirstThread\"]},\"-Djava.library.path=${natives_directory}\","
                + "\"-Dminecraft.launcher.brand=${launcher_name}\",\"-cp\",\"${classpath}\"]").getAsJsonArray();
        JsonObject args = new JsonObject();
        args.add("game", gameArgs);
        args.add("jvm", jvm);
        v.add("arguments", args);
        // Every modern version gets java-runtime-delta 21 here, including 1.20.1, which in the
        // real data uses java-runtime-gamma 17.
        v.add("javaVersion", JsonParser.parseString("{\"component\":\"java-runtime-delta\",\"majorVersion\":21}"));
        return v;
    }

    /** Une librairie simple, une à natives par système, une réservée à Windows. */
    private JsonArray libraries() throws IOException {
        JsonArray libs = new JsonArray();
        libs.add(library("com.mojang:brigadier:1.3.10", Web.jar("com/mojang/brigadier/VERSION", "1.3.10"), null));
        JsonObject lwjgl = library("org.lwjgl:lwjgl:3.3.3", Web.jar("org/lwjgl/VERSION", "3.3.3"), null);
        JsonObject classifiers = new JsonObject();
        JsonObject natives = new JsonObject();
        for (String[] os : new String[][] { { "linux", "liblwjgl.so" }, { "windows", "lwjgl.dll" }, { "osx", "liblwjgl.dylib" } }) {
            String path = "org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-" + os[0] + ".jar";
            JsonObject d = web.download(LIBRARIES + path, Web.jar(os[1], "natif " + os[0], "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"));
            d.addProperty("path", path);
            classifiers.add("natives-" + os[0], d);
            natives.addProperty(os[0], "natives-" + os[0]);
        }
        lwjgl.getAsJsonObject("downloads").add("classifiers", classifiers);
        lwjgl.add("natives", natives);
        libs.add(lwjgl);
        libs.add(library("com.mojang:wintools:1.0", Web.jar("wintools.txt", "Windows"),
                JsonParser.parseString("[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}]").getAsJsonArray()));
        return libs;
    }

    private JsonObject library(String name, byte[] jar, JsonArray rules) {
        String path = Loaders.path(name);
        JsonObject artifact = web.download(LIBRARIES + path, jar);
        artifact.addProperty("path", path);
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", artifact);
        JsonObject lib = new JsonObject();
        lib.addProperty("name", name);
        lib.add("downloads", downloads);
        if (rules != null) lib.add("rules", rules);
        return lib;
    }

    /** Index "17" de quelques objets, servis sous leur empreinte. */
    private JsonObject assets() throws IOException {
        JsonObject objects = new JsonObject();
        Object[] files = { "minecraft/lang/fr_fr.json", "{\"menu.singleplayer\":\"Solo\"}",
                "minecraft/sounds/ambient/cave1.ogg", "son de grotte",
                "icons/icon_16x16.png", Web.png("icone", 16) };
        for (int i = 0; i < files.length; i += 2) {
            byte[] data = files[i + 1] instanceof byte[] b ? b : ((String) files[i + 1]).getBytes(StandardCharsets.UTF_8);
            String hash = Web.sha1(data);
            web.put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash);
            o.addProperty("size", data.length);
            objects.add((String) files[i], o);
        }
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        JsonObject ref = web.download(META + "/v1/packages/assets/17.json", index.toString().getBytes(StandardCharsets.UTF_8));
        // All versions share this index "17", whereas real versions each name their own, such as
        // "1.12" for 1.12.2.
        ref.addProperty("id", "17");
        return ref;
    }

    /** Runtime java.base fait par jlink (une fois, dans work/), servi pour chaque composant. */
    private void runtimes(Path work) throws IOException, InterruptedException {
        Path runtime = work.resolve("runtime-" + Runtime.version().feature());
        if (!Files.isRegularFile(runtime.resolve("release"))) {
            Path tmp = work.resolve("runtime.tmp");
            if (Files.exists(tmp)) try (Stream<Path> s = Files.walk(tmp)) {
                for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
            }
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jlink").toString(),
                    "--add-modules", "java.base", "--strip-debug", "--no-header-files", "--no-man-pages",
                    "--compress", "zip-6", "--output", tmp.toString()).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("jlink a échoué");
            Files.move(tmp, runtime);
        }
        JsonObject files = new JsonObject();
        try (Stream<Path> s = Files.walk(runtime)) {
            for (Path f : s.skip(1).toList()) {
                String rel = runtime.relativize(f).toString().replace('\\', '/');
                JsonObject e = new JsonObject();
                if (Files.isDirectory(f)) e.addProperty("type", "directory");
                else {
                    byte[] data = Files.readAllBytes(f);
                    JsonObject raw = web.download(META.replace("meta", "data") + "/v1/objects/" + Web.sha1(data) + "/" + f.getFileName(), data);
                    JsonObject downloads = new JsonObject();
                    // Only a raw download is given, while real runtime manifests often also offer
                    // an lzma one.
                    downloads.add("raw", raw);
                    e.addProperty("type", "file");
                    e.addProperty("executable", Files.isExecutable(f));
                    e.add("downloads", downloads);
                }
                files.add(rel, e);
            }
        }
        JsonObject manifest = new JsonObject();
        manifest.add("files", files);
        byte[] m = manifest.toString().getBytes(StandardCharsets.UTF_8);
        String url = web.put(META + "/v1/packages/" + Web.sha1(m) + "/manifest.json", m);
        // The build's manifest has only a url, without the sha1 and size the real all.json gives,
        // and version has no "released" field.
        JsonObject build = JsonParser.parseString("{\"manifest\":{\"url\":\"" + url + "\"},\"version\":{\"name\":\""
                + Runtime.version() + "\"}}").getAsJsonObject();
        JsonObject platform = new JsonObject();
        for (String component : List.of("jre-legacy", "java-runtime-delta")) {
            JsonArray builds = new JsonArray();
            builds.add(build);
            platform.add(component, builds);
        }
        JsonObject all = new JsonObject();
        // Every platform key gets the same build, made for the machine running this code, while
        // real all.json lists a separate runtime for each platform.
        for (String key : List.of("linux", "linux-i386", "linux-arm64", "mac-os", "mac-os-arm64", "windows-x64", "windows-x86", "windows-arm64"))
            all.add(key, platform);
        web.put(RUNTIMES, all.toString().getBytes(StandardCharsets.UTF_8));
    }
}
