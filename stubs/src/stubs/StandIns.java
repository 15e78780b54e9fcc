package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Le programme des stand-ins : serveur HTTPS de tous les hôtes, serveurs de jeu, Discord.
 * {@code stubs/run COMMANDE} le démarre, lance la commande et l'arrête ; les tests le
 * démarrent en mémoire par {@link #shared()}. Certificat et trust store sont faits au
 * premier démarrage dans stubs/work (jamais commités).
 *
 * <p>Usage : {@code StandIns [--launcher-jar JAR]}.
 */
public final class StandIns {

    static final String PASSWORD = "changeit";
    private static StandIns shared;

    final Site site;
    final Discord discord;

    private StandIns(Path root, Path launcherJar) throws Exception {
        Path work = root.resolve("work");
        tls(root);
        Web web = new Web(work.resolve("server.p12"), PASSWORD, 443);
        site = new Site(web, root.resolve("data"), launcherJar);
        new Mojang(web, work);
        new GameServers(site);
        new Loaders(web, List.of("1.21.1", "1.20.1", "1.12.2"));
        new Modrinth(web, root.resolve("data"));
        discord = new Discord(site.manifest.getAsJsonObject("discord").get("applicationId").getAsString());
    }

    /** Dernière activité reçue par le stand-in de Discord, ou null. */
    public com.google.gson.JsonObject lastDiscordActivity() {
        List<com.google.gson.JsonObject> all = discord.activities;
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Stand-ins partagés par les tests (dossier stubs/ du projet). */
    public static synchronized StandIns shared() throws Exception {
        if (shared == null) shared = new StandIns(Path.of("stubs"), null);
        return shared;
    }

    /** Jar que le site propose en mise à jour ; null : aucun. */
    public void serveLauncher(Path jar) throws IOException {
        site.launcherJar(jar);
    }

    /** Certificat des hôtes de stubs/hosts et trust store qui l'accepte, faits une fois. */
    public static void tls(Path root) throws IOException, InterruptedException {
        Path work = root.resolve("work");
        Path trust = work.resolve("truststore.p12");
        if (Files.isRegularFile(trust)) return;
        Files.createDirectories(work);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(root.resolve("hosts"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s+");
            for (int i = 1; i < f.length; i++) san.append(",dns:").append(f[i]);
        }
        Path server = work.resolve("server.p12"), cert = work.resolve("stub.cer");
        Files.deleteIfExists(server);
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=RS Launcher stand-ins", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", server.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", server.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        Path tmp = work.resolve("truststore.tmp");
        Files.deleteIfExists(tmp);
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", PASSWORD);
        Files.move(tmp, trust);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool : " + out);
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of("stubs");
        Path jar = null;
        for (int i = 0; i < args.length; i++) if (args[i].equals("--launcher-jar")) jar = Path.of(args[++i]);
        new StandIns(root, jar);
        System.out.println("Stand-ins prêts.");
        Files.writeString(root.resolve("work").resolve("ready"), "");
        Thread.currentThread().join();
    }
}
