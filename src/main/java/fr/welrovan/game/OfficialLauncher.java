/*
 * Installs a server's game setup into the official Minecraft launcher's data folder and can start
 * that launcher. prepare is the entry point. It writes a version JSON under versions/ that
 * inherits from the server's game version, optionally carrying Fabric's main class, libraries and
 * arguments. It then syncs server files and mods into a per-server instance folder, seeds options
 * and the server list, and upserts a custom profile in one or both launcher profile files. Version
 * and profile JSON go through write, which replaces the target via a temporary sibling file.
 * running and open do not depend on prepare: running scans live processes, and open launches the
 * installed edition for the current operating system.
 */
package fr.welrovan.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.config.ServerManifest;
import fr.welrovan.lock.ServersDatWriter;
import fr.welrovan.util.Http;
import fr.welrovan.util.OS;
import fr.welrovan.util.ProgressListener;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/** Mise en place de la version RS+ dans le launcher Minecraft officiel et ouverture de ce launcher. */
public final class OfficialLauncher {
    /**
     * Package family name of the Store edition. open looks for its folder under
     * LOCALAPPDATA\Packages and starts it through the apps folder. running matches only its first
     * 22 characters inside a process command path.
     */
    private static final String STORE_PACKAGE = "Microsoft.4297127D64EC6_8wekyb3d8bbwe";
    /**
     * G1 settings appended after the -Xmx flag in each profile's javaArgs. javaArgs is compared as
     * a whole string, so editing this constant makes every existing profile count as changed on
     * the next prepare.
     */
    private static final String JAVA_ARGS = "-XX:+UnlockExperimentalVMOptions -XX:+UseG1GC -XX:G1NewSizePercent=20 -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M";
    /**
     * Name of the list file kept inside the instance mods folder, one jar name per line. It
     * records the jars this class copied there, so later runs delete only those.
     */
    private static final String MODS_LIST = ".rslauncher-mods";

    private OfficialLauncher() {}

    // Lisible et sans échappement HTML.
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Thrown by open when no installed launcher is found. Being an IOException, it travels through
     * the same throws clause as process start failures.
     */
    public static final class NotInstalledException extends IOException {
        NotInstalledException() { super("Launcher Minecraft officiel introuvable"); }
    }

    /** Résultat d'une préparation : si le profil a changé et si la version utilise Fabric. */
    public record Prepared(boolean profileChanged, boolean modded) {}

    /** Dossier .minecraft officiel (surchargeable par la propriété rslauncher.officialDir). */
    public static Path gameDir() {
        // The system property wins over the OS default. On macOS the folder has no leading dot;
        // elsewhere it is .minecraft under the app data dir.
        String over = System.getProperty("rslauncher.officialDir");
        if (over != null) return Paths.get(over);
        return OS.appDataDir().resolve(OS.CURRENT == OS.OSX ? "minecraft" : ".minecraft");
    }

    /** Dossier du serveur : sous-dossier de l'instance dans .minecraft/rslauncher/. */
    public static Path instanceDir(ServerManifest.Server s) {
        // The server id is used as a path segment, so two servers with the same id share one
        // instance folder.
        return gameDir().resolve("rslauncher").resolve(s.id);
    }

    /** Prépare la version, les fichiers et le profil du serveur pour le launcher officiel.
     *  {@code modsSource} = dossier téléchargé dont les .jar sont copiés dans le dossier mods de l'instance. */
    public static Prepared prepare(ServerManifest manifest, ServerManifest.Server s, String baseUrl,
                                   Path libDir, Path modsSource, int memoryMb, ProgressListener progress) throws IOException {
        Path mc = gameDir();
        Path gameDir = instanceDir(s);
        Files.createDirectories(gameDir);
        // Joins server id and game version: id survie with version 1.20.1 gives
        // rslauncher-survie-1.20.1. A version bump therefore creates a new versions folder rather
        // than rewriting the old one.
        String versionId = "rslauncher-" + s.id + "-" + s.version;

        progress.update("Version " + s.name + " pour le jeu officiel…", -1);
        // The Fabric profile is loaded only when a mods source is given. With a null source,
        // fabric stays null and version reports unmodded. mods then receives null, so every
        // previously copied jar is removed.
        JsonObject fabric = modsSource == null ? null : FabricInstaller.loadProfile(libDir, s.version);
        boolean modded = version(mc, versionId, s, manifest, baseUrl, fabric);
        ServerFilesSync.sync(gameDir, manifest, s, progress);
        mods(gameDir.resolve("mods"), modded ? modsSource : null);
        SkinLoaderConfig.write(gameDir, baseUrl + "/csl/", true);
        Path options = gameDir.resolve("options.txt");
        Path optionsOfficiel = mc.resolve("options.txt");
        // The copy happens only while the instance has no options file, so later per-instance
        // changes are never overwritten.
        if (!Files.exists(options) && Files.isRegularFile(optionsOfficiel))
            Files.copy(optionsOfficiel, options); // pré-remplit cette instance avec les réglages de l'officiel
        // Hands ServersDatWriter a single name/address pair for this server and the same address
        // as the only entry of the second list.
        ServersDatWriter.write(gameDir, List.<String[]>of(new String[]{s.name, s.address()}), List.of(s.address()), true);
        // Profil écrit dans le fichier du Microsoft Store s'il existe, et dans le fichier classique s'il existe
        // ou si aucun des deux n'existe.
        Path classique = mc.resolve("launcher_profiles.json");
        Path store = mc.resolve("launcher_profiles_microsoft_store.json");
        boolean profileChanged = false;
        // The |= keeps profileChanged true if either file's profile changed. If only the store
        // file exists, only it is written. If neither exists, the classic file is created.
        if (Files.exists(store)) profileChanged |= profile(store, s, baseUrl, versionId, gameDir, memoryMb);
        if (Files.exists(classique) || !Files.exists(store)) {
            profileChanged |= profile(classique, s, baseUrl, versionId, gameDir, memoryMb);
        }

        return new Prepared(profileChanged, modded);
    }

    /** Écrit le JSON de version (hérité de la version du serveur) ; vrai si la version utilise Fabric. */
    private static boolean version(Path mc, String versionId, ServerManifest.Server s, ServerManifest m,
                                   String baseUrl, JsonObject fabric) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", versionId);
        json.addProperty("inheritsFrom", s.version);
        json.addProperty("type", "release");
        // Fallback timestamp used when no Fabric profile supplies one. Being constant, it keeps
        // the generated JSON identical between runs, so the content comparison below can skip the
        // rewrite.
        String fixedTime = "2026-01-01T00:00:00+00:00";
        String releaseTime = fabric != null && fabric.has("releaseTime")
                ? fabric.get("releaseTime").getAsString() : fixedTime;
        // time falls back to releaseTime, which itself falls back to the fixed value.
        json.addProperty("time", fabric != null && fabric.has("time") ? fabric.get("time").getAsString() : releaseTime);
        json.addProperty("releaseTime", releaseTime);
        JsonArray jvm = new JsonArray();
        JsonArray game = new JsonArray();
        if (fabric != null) {
            // Requires the Fabric profile to carry mainClass and a libraries array. Without Fabric
            // no mainClass is set here and libraries is an empty array.
            json.addProperty("mainClass", fabric.get("mainClass").getAsString());
            // deepCopy keeps the generated JSON from sharing library elements with the loaded
            // Fabric profile.
            json.add("libraries", fabric.getAsJsonArray("libraries").deepCopy());
            if (fabric.has("arguments")) {
                JsonObject args = fabric.getAsJsonObject("arguments");
                if (args.has("jvm")) jvm.addAll(args.getAsJsonArray("jvm"));
                if (args.has("game")) game.addAll(args.getAsJsonArray("game"));
            }
        } else json.add("libraries", new JsonArray());
        // Pause menu JVM arguments go after Fabric's own. They are built from the base URL and the
        // manifest's full server list, not just this server.
        for (String arg : PauseMenuConfig.jvmArgs(baseUrl, m.servers)) jvm.add(arg);
        // Quick-play arguments come last, so the game connects straight to this server's
        // host:port.
        game.add("--quickPlayMultiplayer");
        game.add(s.host + ":" + s.port);
        JsonObject args = new JsonObject();
        args.add("game", game);
        args.add("jvm", jvm);
        json.add("arguments", args);
        Path dir = mc.resolve("versions").resolve(versionId);
        Files.createDirectories(dir);
        Path file = dir.resolve(versionId + ".json");
        String content = GSON.toJson(json);
        // The file is rewritten only when its text differs, so an unchanged version keeps its file
        // untouched. The return value does not depend on this.
        boolean changed = !Files.isRegularFile(file)
                || !content.equals(Files.readString(file, StandardCharsets.UTF_8));
        if (changed) write(file, content);
        Path jar = dir.resolve(versionId + ".jar"); // fichier vide
        // Created once and never rewritten, so the folder always holds a jar named after the
        // version next to its JSON.
        if (!Files.exists(jar)) Files.createFile(jar);
        return fabric != null;
    }

    /** Copie les mods téléchargés dans le dossier mods de l'instance et supprime ceux qui ont été retirés. */
    private static void mods(Path dir, Path source) throws IOException {
        Files.createDirectories(dir);
        Path listFile = dir.resolve(MODS_LIST);
        // Names copied on earlier runs; blank lines are ignored at deletion. The LinkedHashSet
        // keeps file order and drops duplicates.
        Set<String> old = new LinkedHashSet<>(Files.exists(listFile)
                ? Files.readAllLines(listFile, StandardCharsets.UTF_8) : List.of());
        Set<String> current = new LinkedHashSet<>();
        if (source != null) try (DirectoryStream<Path> mods = Files.newDirectoryStream(source, "*.jar")) {
            for (Path mod : mods) {
                String name = mod.getFileName().toString();
                Path target = dir.resolve(name);
                // A copy happens when the target is missing or its byte length differs; equal
                // lengths count as up to date.
                if (!Files.exists(target) || Files.size(target) != Files.size(mod))
                    Files.copy(mod, target, StandardCopyOption.REPLACE_EXISTING);
                current.add(name);
            }
        }
        // Only jars recorded earlier that have left the source are deleted. Jars added by hand are
        // never in the list and stay. Example: old {a.jar, b.jar} with source {a.jar} deletes
        // b.jar.
        for (String name : old)
            if (!name.isBlank() && !current.contains(name)) Files.deleteIfExists(dir.resolve(name));
        // The list is rewritten every run, empty when source is null, so the next run starts from
        // exactly what was copied now.
        Files.write(listFile, current, StandardCharsets.UTF_8);
    }

    /**
     * Upserts the profile keyed rslauncher-<id> in one profile file. Returns true when the profile
     * was new or any of name, version, gameDir or javaArgs differed.
     */
    private static boolean profile(Path file, ServerManifest.Server s, String baseUrl,
                                   String versionId, Path gameDir, int memoryMb) throws IOException {
        // An existing file must hold a JSON object; otherwise parsing or getAsJsonObject throws
        // before anything is written.
        JsonObject root = Files.exists(file)
                ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();

        // A missing or non-object profiles entry is replaced by an empty object, and other
        // top-level keys are kept.
        if (!root.has("profiles") || !root.get("profiles").isJsonObject())
            root.add("profiles", new JsonObject());
        // Fichier neuf : metadonnees minimales.
        if (!root.has("version")) root.addProperty("version", 3);
        JsonObject profiles = root.getAsJsonObject("profiles");
        String key = "rslauncher-" + s.id;
        // Reuses an existing profile object, so fields this method does not set stay as they were.
        JsonObject profile = profiles.has(key) && profiles.get(key).isJsonObject()
                ? profiles.getAsJsonObject(key) : new JsonObject();

        // JVM du profil : memoire max (au moins 2048 Mo) + reglages G1.
        String javaArgs = "-Xmx" + Math.max(2048, memoryMb) + "M " + JAVA_ARGS;
        // Computed before the fields are overwritten below. created and lastUsed are excluded, so
        // a refresh of those alone is not a change.
        boolean changed = !profiles.has(key)
                || !versionId.equals(str(profile, "lastVersionId"))
                || !s.name.equals(str(profile, "name"))
                || !gameDir.toString().equals(str(profile, "gameDir"))
                || !javaArgs.equals(str(profile, "javaArgs"));
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        profile.addProperty("name", s.name);
        profile.addProperty("type", "custom");
        profile.addProperty("lastVersionId", versionId);
        profile.addProperty("gameDir", gameDir.toString());
        profile.addProperty("javaArgs", javaArgs);
        // created is set only on first creation. lastUsed is set on every call, so the file is
        // rewritten on every prepare even when nothing else changed.
        if (!profile.has("created"))
            profile.addProperty("created", now);
        profile.addProperty("lastUsed", now);
        if (!profile.has("icon") || changed)
            profile.addProperty("icon", icon(s, baseUrl)); // recalculé seulement s'il manque ou si le profil change
        profiles.add(key, profile);

        // Backs up the previous content before replacing it, overwriting any earlier backup, so
        // only the last state before this run is kept.
        if (Files.exists(file)) {
            Path backup = file.resolveSibling(file.getFileName() + ".rslauncher.bak");
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        }
        write(file, GSON.toJson(root));
        return changed;
    }

    private static void write(Path dest, String content) throws IOException {
        // Writes beside the target and then moves it over, replacing any existing destination.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String str(JsonObject o, String key) {
        // Returns null for missing, JSON null, object or array values, which makes the equals
        // checks in profile count them as different.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /** Favicon du serveur redimensionnée en data URI PNG, sinon une icône intégrée selon le thème. */
    private static String icon(ServerManifest.Server s, String baseUrl) {
        // A null URL skips the download and goes straight to the built-in icon.
        String url = ServerManifest.Server.resolve(s.discordImage, baseUrl);
        if (url != null) {
            try (InputStream in = Http.openStream(url).body()) {
                BufferedImage src = ImageIO.read(in);
                if (src != null) {
                    // Scales any source to 128×128 ARGB with bicubic interpolation, without
                    // keeping the aspect ratio.
                    BufferedImage out = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = out.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.drawImage(src, 0, 0, 128, 128, null);
                    g.dispose();
                    var baos = new ByteArrayOutputStream();
                    ImageIO.write(out, "png", baos);
                    return "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
                }
            } catch (IOException | RuntimeException ignored) { }
        }
        // Theme mining maps to Diamond_Ore and feerique to Enchanting_Table. Anything else,
        // including null, maps to Grass.
        return "mining".equals(s.theme) ? "Diamond_Ore" : "feerique".equals(s.theme) ? "Enchanting_Table" : "Grass";
    }

    /** Vrai si le Launcher Minecraft officiel est lancé, reconnu au nom ou à la ligne de commande du processus. */
    public static boolean running() {
        // Processes whose command is not visible yield false through orElse. The file name is
        // lower-cased with Locale.ROOT so matching does not depend on the system locale.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().command().map(cmd -> {
            String nom = Paths.get(cmd).getFileName().toString().toLowerCase(Locale.ROOT);
            // Édition Store : reconnue par le chemin d'installation, hors processus Java.
            if (cmd.contains(STORE_PACKAGE.substring(0, 22)) && !nom.startsWith("java")) return true;
            return nom.equals("minecraftlauncher.exe") || nom.equals("minecraft launcher")
                    || nom.equals("minecraft-launcher");
        }).orElse(false));
    }

    /** Ouvre le launcher Minecraft officiel. */
    public static void open() throws IOException {
        switch (OS.CURRENT) {
            case WINDOWS -> {
                String local = System.getenv("LOCALAPPDATA");
                // The Store edition is checked first and wins over any classic install.
                if (local != null && Files.isDirectory(Paths.get(local, "Packages", STORE_PACKAGE))) {
                    // Store : ouverture par l'AUMID du paquet.
                    new ProcessBuilder("explorer.exe", "shell:AppsFolder\\" + STORE_PACKAGE + "!Minecraft").start();
                    return;
                }
                // Tries each base directory in order, skipping unset environment variables, with
                // two relative paths each. The first existing executable is started.
                for (String base : new String[]{System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles"),
                        local == null ? null : local + "\\Programs"}) {
                    if (base == null) continue;
                    for (String rel : new String[]{"Minecraft Launcher\\MinecraftLauncher.exe",
                            "Minecraft\\MinecraftLauncher.exe"}) {
                        Path exe = Paths.get(base, rel);
                        if (Files.isRegularFile(exe)) {
                            new ProcessBuilder(exe.toString()).start();
                            return;
                        }
                    }
                }
                throw new NotInstalledException();
            }
            case OSX -> {
                // Only the standard Applications folder is checked before open -a is used.
                if (!Files.isDirectory(Paths.get("/Applications/Minecraft.app"))) throw new NotInstalledException();
                new ProcessBuilder("open", "-a", "Minecraft").start();
            }
            default -> {
                // On other systems the launcher command is looked up by name. Any IOException from
                // starting it is reported as NotInstalledException.
                try { new ProcessBuilder("minecraft-launcher").start(); }
                catch (IOException e) { throw new NotInstalledException(); }
            }
        }
    }
}
