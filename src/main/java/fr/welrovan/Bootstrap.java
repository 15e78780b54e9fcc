/*
 * Checks the running Java's major version and, when it is at least REQUIRED, calls the launcher's
 * main class in this same process through reflection. Otherwise it searches the launcher's runtime
 * folder, JAVA_HOME and the usual install folders, and picks the highest version whose release
 * file and executable both exist. If none qualifies, it reads a remote JSON index, downloads a
 * runtime into the runtime folder and shows a progress window meanwhile. It then starts this same
 * jar with that Java and the same arguments, and exits; any error ends in a dialog and exit code
 * 1.
 */
package fr.welrovan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Petit programme de lancement.
 *
 * Le launcher a besoin de Java 17 ou plus. Ce Bootstrap s'execute avec n'importe quel
 * "java" present sur la machine, cherche ou telecharge un Java assez recent si besoin,
 * puis relance le vrai launcher avec celui-la.
 */
public final class Bootstrap {

   /** Java minimum pour faire tourner le launcher. */
   private static final int REQUIRED = 17;

   /** Composant du manifest a telecharger si aucun Java assez recent n'est installe. */
   private static final String COMPONENT = "java-runtime-delta";

   /** Liste des versions de Java proposees par Mojang. */
   private static final String ALL_RUNTIMES =
         "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

   private Bootstrap() {
   }

   /**
    * Lower-cased with Locale.ROOT so the contains checks below do not depend on the machine's
    * default locale.
    */
   private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);
   /**
    * Both flags are computed once at class load; a system matching neither takes the Linux/Unix
    * branches everywhere below.
    */
   private static final boolean WINDOWS = OS_NAME.contains("win");
   private static final boolean MAC = OS_NAME.contains("mac");

   /** Point d'entree : on verifie la version de Java, puis on lance le launcher. */
   public static void main(final String[] args) {
      // java.specification.version is "1.8" on Java 8 and a bare number such as "17" later;
      // javaMajor turns these into 8 and 17.
      if (javaMajor(System.getProperty("java.specification.version")) >= REQUIRED) {
         startLauncher(args);
         return;
      }

      try {
         // The jar's own path comes from its code source; going through toURI decodes escaped
         // characters such as %20 in folder names.
         File jar = new File(Bootstrap.class.getProtectionDomain().getCodeSource()
               .getLocation().toURI());
         File java = findJava();
         if (java == null) {
            // downloadJava throws when it cannot produce an executable, and the catch below turns
            // that into the error dialog.
            java = downloadJava();
         }

         List<String> command = new ArrayList<>();
         command.add(java.getPath());
         command.add("-jar");
         command.add(jar.getPath());
         for (String arg : args) {
            command.add(arg);
         }
         // The child process is started and not waited on; this process then exits with code 0 and
         // leaves the launcher running alone.
         new ProcessBuilder(command).start();
         System.exit(0);
      } catch (Throwable error) {
         fail(error);
      }
   }

   /** Lance la classe principale du launcher, deja compatible avec cette version de Java. */
   private static void startLauncher(final String[] args) {
      try {
         // Main is looked up by name, so it and its dependencies are only loaded on this branch,
         // which is reached only on a recent enough Java.
         Class.forName("fr.welrovan.Main").getMethod("main", String[].class).invoke(null, (Object) args);
      } catch (Throwable error) {
         // Exceptions thrown inside the invoked main arrive wrapped by reflection; the cause is
         // unwrapped so the dialog shows the real error.
         fail(error.getCause() != null ? error.getCause() : error);
      }
   }

   /** Affiche l'erreur a l'utilisateur, puis stoppe le processus. */
   private static void fail(final Throwable error) {
      error.printStackTrace();
      // The dialog is modal and blocks until dismissed, so exit code 1 comes only after the user
      // has seen the message.
      JOptionPane.showMessageDialog(null,
            "RS Launcher n'a pas pu démarrer :\n" + error
                  + "\n\nInstalle Java 21 depuis https://adoptium.net puis relance RSLauncher.jar.",
            "RS Launcher",
            JOptionPane.ERROR_MESSAGE);
      System.exit(1);
   }

   /**
    * Version majeure de Java a partir d'une chaine comme "21.0.12" ou "1.8.0_422".
    * La classe ne depend pas du launcher, parce qu'elle s'execute aussi avec d'anciens Java.
    */
   static int javaMajor(final String version) {
      // Null and unparsable input give 0, which is below REQUIRED and so counts as too old.
      if (version == null) {
         return 0;
      }
      String v = version.trim();
      // Drops the legacy "1." prefix: "1.8.0_422" becomes "8.0_422" and yields 8, while "21.0.12"
      // yields 21 directly.
      if (v.startsWith("1.")) {
         v = v.substring(2);
      }
      int end = 0;
      while (end < v.length() && Character.isDigit(v.charAt(end))) {
         end++;
      }
      // No leading digit, as in "ea", means no major version.
      if (end == 0) {
         return 0;
      }
      try {
         return Integer.parseInt(v.substring(0, end));
      } catch (NumberFormatException ignored) {
         // A digit run too long for an int also lands here and yields 0.
         return 0;
      }
   }

   /** Dossier du launcher, nomme par "launcher.dir" dans launcher.properties. */
   private static File gameDir() {
      Properties props = new Properties();
      // The properties file is read from the classpath; if it is missing or unreadable, props
      // stays empty and the default folder name is used.
      InputStream in = Bootstrap.class.getResourceAsStream("/launcher.properties");
      try {
         if (in != null) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
         }
      } catch (IOException ignored) {
      } finally {
         close(in);
      }

      String root;
      // On Windows without APPDATA this falls to the last branch, because MAC is false there.
      if (WINDOWS && System.getenv("APPDATA") != null) {
         root = System.getenv("APPDATA");
      } else if (MAC) {
         root = System.getProperty("user.home") + "/Library/Application Support";
      } else {
         root = System.getProperty("user.home");
      }
      // For example a Linux home of /home/u with no property gives /home/u/.rslauncher.
      return new File(root, props.getProperty("launcher.dir", ".rslauncher"));
   }

   /** Chemin de l'executable "java" dans un dossier de Java (Mac et le reste). */
   private static File javaExe(final File home) {
      File bin;
      // This is the bundle layout that mac runtimes can use; any other home is expected to hold
      // bin directly.
      if (MAC && new File(home, "jre.bundle/Contents/Home").isDirectory()) {
         bin = new File(home, "jre.bundle/Contents/Home/bin");
      } else {
         bin = new File(home, "bin");
      }
      // On Windows javaw.exe is used, which starts Java without a console window.
      return new File(bin, WINDOWS ? "javaw.exe" : "java");
   }

   /** Version majeure de Java d'un dossier, lue dans son fichier "release". */
   private static int homeVersion(final File home) {
      File release = new File(home, "release");
      if (!release.isFile()) {
         // Falls back to the mac bundle layout when the home has no release file at its top.
         release = new File(home, "jre.bundle/Contents/Home/release");
      }
      if (!release.isFile()) {
         return 0;
      }

      BufferedReader in = null;
      try {
         in = new BufferedReader(new InputStreamReader(new FileInputStream(release), StandardCharsets.UTF_8));
         String line;
         while ((line = in.readLine()) != null) {
            if (line.startsWith("JAVA_VERSION=")) {
               // Only the first JAVA_VERSION line counts; for example JAVA_VERSION="17.0.9" loses
               // its quotes and yields 17.
               return javaMajor(line.substring("JAVA_VERSION=".length()).replace("\"", ""));
            }
         }
      } catch (IOException ignored) {
      } finally {
         close(in);
      }
      return 0;
   }

   /** Cherche sur la machine un Java assez recent, toutes les installations connues. */
   static File findJava() {
      // Candidate homes are added in order of preference: on equal versions the strict comparison
      // below keeps the first one, so the launcher's own runtimes win ties.
      List<File> homes = new ArrayList<>();

      // Java deja presents dans le dossier runtime du launcher.
      File[] runtimes = new File(gameDir(), "runtime").listFiles();
      if (runtimes != null) {
         for (File runtime : runtimes) {
            // The jre-legacy runtime is never considered.
            if (!runtime.getName().equals("jre-legacy")) {
               homes.add(runtime);
            }
         }
      }

      if (System.getenv("JAVA_HOME") != null) {
         homes.add(new File(System.getenv("JAVA_HOME")));
      }

      List<String> dirs = new ArrayList<>();
      if (WINDOWS) {
         // ProgramFiles and ProgramW6432 can name the same folder, which only adds duplicate
         // candidates that the selection below handles the same way.
         for (String program : new String[] {System.getenv("ProgramFiles"), System.getenv("ProgramW6432")}) {
            if (program != null) {
               for (String vendor : new String[] {"Eclipse Adoptium", "Java", "Microsoft", "Zulu",
                     "BellSoft", "Amazon Corretto", "Eclipse Foundation"}) {
                  dirs.add(program + File.separator + vendor);
               }
            }
         }
      } else if (MAC) {
         dirs.add("/Library/Java/JavaVirtualMachines");
      } else {
         dirs.add("/usr/lib/jvm");
      }

      for (String dir : dirs) {
         File[] entries = new File(dir).listFiles();
         if (entries == null) {
            continue;
         }
         for (File entry : entries) {
            homes.add(entry);
            // Every entry is tried both as a home and as a macOS JDK bundle; the variant that does
            // not exist simply reads as version 0.
            homes.add(new File(entry, "Contents/Home"));
         }
      }

      File best = null;
      int bestVersion = 0;
      for (File home : homes) {
         int version = homeVersion(home);
         File exe = javaExe(home);
         // A candidate needs both a recent enough release file and an existing executable; with
         // homes at 11, 17 and 21 the 21 is chosen, and with only 11 the method returns null.
         if (version >= REQUIRED && version > bestVersion && exe.isFile()) {
            best = exe;
            bestVersion = version;
         }
      }
      return best;
   }

   /** Telecharge Java (dans le dossier runtime du launcher) et renvoie son executable. */
   private static File downloadJava() throws Exception {
      // The range 0 to 1000 lets the bar advance in tenths of a percent.
      JProgressBar bar = new JProgressBar(0, 1000);
      JLabel label = new JLabel("Recherche de Java…");
      // The window is shown before any network access and disposed in the finally below, on
      // success or failure.
      JFrame frame = progressWindow(bar, label);

      try {
         // One TLS context is built and shared by the index, manifest and every file download.
         SSLContext tls = trustJavaAndWindows();
         JsonObject all = JsonParser.parseString(fetch(ALL_RUNTIMES, tls)).getAsJsonObject();
         JsonObject platformEntry = all.getAsJsonObject(platformKey());
         // An index without an entry for this platform or component is reported the same way as an
         // empty list.
         JsonArray versions = platformEntry == null ? null : platformEntry.getAsJsonArray(COMPONENT);
         if (versions == null || versions.size() == 0) {
            throw new IOException("Aucun Java disponible pour ce système.");
         }

         // Only the first listed version is used; its manifest's "files" object maps relative
         // paths to directory or file entries.
         JsonObject manifest = JsonParser.parseString(
               fetch(versions.get(0).getAsJsonObject().getAsJsonObject("manifest").get("url").getAsString(), tls))
               .getAsJsonObject().getAsJsonObject("files");

         // The runtime goes into the same runtime folder that findJava scans, so later starts find
         // it and skip the download.
         File home = new File(new File(gameDir(), "runtime"), COMPONENT);
         List<String[]> todo = new ArrayList<>();
         // Directories are created right away on this thread; files are queued as path, URL, SHA-1
         // and an "x" marker when executable, and entries of any other type are skipped.
         for (Map.Entry<String, JsonElement> entry : manifest.entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            String type = file.get("type").getAsString();
            if ("directory".equals(type)) {
               new File(home, entry.getKey()).mkdirs();
            } else if ("file".equals(type)) {
               JsonObject raw = file.getAsJsonObject("downloads").getAsJsonObject("raw");
               boolean executable = file.has("executable") && file.get("executable").getAsBoolean();
               todo.add(new String[] {entry.getKey(), raw.get("url").getAsString(),
                     raw.get("sha1").getAsString(), executable ? "x" : ""});
            }
         }

         AtomicInteger done = new AtomicInteger();
         // Eight worker threads download files in parallel.
         ExecutorService pool = Executors.newFixedThreadPool(8);
         List<Future<Void>> jobs = new ArrayList<>();
         for (final String[] task : todo) {
            jobs.add(pool.submit(new Callable<Void>() {
               public Void call() throws Exception {
                  File local = new File(home, task[0]);
                  // A file already on disk with a matching SHA-1 is kept, so a rerun after an
                  // interrupted download only fetches missing or differing files.
                  if (!local.isFile() || !task[2].equalsIgnoreCase(sha1(local))) {
                     download(task[1], local, task[2], tls);
                  }
                  if (!task[3].isEmpty()) {
                     local.setExecutable(true);
                  }
                  // The counter is atomic because eight threads increment it; the UI update is
                  // posted to the Swing event thread.
                  final int d = done.incrementAndGet();
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        // For example after 3 of 7 files the bar is 3 * 1000 / 7 = 428, in integer
                        // arithmetic.
                        bar.setValue(d * 1000 / todo.size());
                        label.setText("Téléchargement de Java : " + d + " / " + todo.size());
                     }
                  });
                  return null;
               }
            }));
         }
         try {
            for (Future<Void> job : jobs) {
               // Waiting in submission order, the first failed job's exception is rethrown
               // wrapped, and the finally stops the remaining workers.
               job.get();
            }
         } finally {
            pool.shutdownNow();
         }

         // Success is judged only by the executable existing in the installed layout.
         File java = javaExe(home);
         if (!java.isFile()) {
            throw new IOException("Java introuvable après téléchargement.");
         }
         return java;
      } finally {
         frame.dispose();
      }
   }

   /** Identifiant Mojang du runtime a telecharger, selon le systeme. */
   private static String platformKey() {
      String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
      // ARM is tested first because "aarch64" and "arm64" also contain "64"; for example "amd64"
      // gives x64 and "x86" gives neither.
      boolean arm = arch.contains("aarch64") || arch.contains("arm64");
      boolean x64 = arch.contains("64");

      if (WINDOWS) {
         return arm ? "windows-arm64" : x64 ? "windows-x64" : "windows-x86";
      }
      if (MAC) {
         return arm ? "mac-os-arm64" : "mac-os";
      }
      return arm ? "linux-arm64" : x64 ? "linux" : "linux-i386";
   }

   /**
    * Builds and shows an undecorated, fixed-size window centred on the screen that holds the
    * caller's bar and label, so the workers' updates appear in it.
    */
   private static JFrame progressWindow(final JProgressBar bar, final JLabel label) {
      JFrame frame = new JFrame("RS Launcher");
      JPanel panel = new JPanel(new BorderLayout(0, 12));
      panel.setBackground(Color.BLACK);
      panel.setBorder(BorderFactory.createEmptyBorder(22, 26, 24, 26));

      JLabel title = new JLabel("Préparation de Java (première fois seulement)");
      title.setForeground(Color.WHITE);
      title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
      label.setForeground(new Color(0xA3A3A3));
      bar.setForeground(new Color(0xF2F2F2));
      bar.setBackground(new Color(0x222222));
      bar.setBorderPainted(false);

      panel.add(title, BorderLayout.NORTH);
      panel.add(bar, BorderLayout.CENTER);
      panel.add(label, BorderLayout.SOUTH);

      frame.setContentPane(panel);
      frame.setUndecorated(true);
      frame.setSize(420, 118);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
      return frame;
   }

   /**
    * Opens a connection with the given TLS context applied to HTTPS only; reading the response
    * code sends the request, and any status other than 200 becomes an IOException naming the code
    * and URL.
    */
   private static HttpURLConnection open(final String url, final SSLContext tls) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection instanceof HttpsURLConnection) {
         ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
      }
      connection.setRequestProperty("User-Agent", "RSLauncher-Bootstrap/1.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(60000);
      if (connection.getResponseCode() != 200) {
         throw new IOException("HTTP " + connection.getResponseCode() + " sur " + url);
      }
      return connection;
   }

   /**
    * Reads the whole body into memory and decodes it as UTF-8; used for the JSON index and
    * manifest.
    */
   private static String fetch(final String url, final SSLContext tls) throws IOException {
      InputStream in = open(url, tls).getInputStream();
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         copy(in, out);
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      } finally {
         close(in);
      }
   }

   /** Telecharge un fichier, verifie son sha1, et reessaie en cas d'erreur. */
   private static void download(final String url, final File destination, final String sha1,
                                final SSLContext tls) throws Exception {
      destination.getParentFile().mkdirs();
      // Data is written to a .part file first so the destination only ever receives content whose
      // hash has been checked.
      File part = new File(destination.getPath() + ".part");
      IOException last = null;
      // Up to three attempts; a hash mismatch and every IOException inside the try, including the
      // replace and rename failures, count as failed attempts.
      for (int attempt = 1; attempt <= 3; attempt++) {
         try {
            InputStream in = open(url, tls).getInputStream();
            OutputStream out = null;
            try {
               out = new FileOutputStream(part);
               copy(in, out);
            } finally {
               close(in);
               close(out);
            }
            if (!sha1.equalsIgnoreCase(sha1(part))) {
               last = new IOException("Fichier corrompu : " + url);
               continue;
            }
            // The old file is removed first because File.renameTo can fail when the target exists
            // on some platforms.
            if (destination.exists() && !destination.delete()) {
               throw new IOException("Impossible de remplacer " + destination);
            }
            if (!part.renameTo(destination)) {
               throw new IOException("Impossible d'écrire " + destination);
            }
            return;
         } catch (IOException error) {
            last = error;
         }
      }
      // After three failures the partial file is removed and the last error is thrown; each failed
      // attempt has set it.
      part.delete();
      throw last;
   }

   /**
    * Returns the file's SHA-1 as 40 lowercase hex characters, which callers compare without regard
    * to case.
    */
   private static String sha1(final File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      InputStream in = new FileInputStream(file);
      try {
         byte[] buffer = new byte[65536];
         int read;
         while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
         }
      } finally {
         close(in);
      }

      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
         hex.append(String.format("%02x", b));
      }
      return hex.toString();
   }

   /**
    * Copies until end of stream; closing both streams stays with the caller.
    */
   private static void copy(final InputStream in, final OutputStream out) throws IOException {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) > 0) {
         out.write(buffer, 0, read);
      }
   }

   /**
    * Accepts null and ignores close errors, so it can sit in finally blocks whether or not the
    * stream was opened.
    */
   private static void close(final Closeable c) {
      if (c == null) {
         return;
      }
      try {
         c.close();
      } catch (IOException ignored) {
      }
   }

   /**
    * SSL qui accepte les certificats reconnus par Java ou, sous Windows, par le magasin
    * racine du systeme.
    */
   private static SSLContext trustJavaAndWindows() throws Exception {
      // The first manager uses the JVM's default trust store; a Windows root store is added only
      // if it loads, and a failure there leaves just the default.
      final List<X509TrustManager> managers = new ArrayList<>();
      managers.add(trustManager(null));
      if (WINDOWS) {
         try {
            KeyStore windows = KeyStore.getInstance("Windows-ROOT");
            windows.load(null, null);
            managers.add(trustManager(windows));
         } catch (Exception ignored) {
         }
      }

      // A server chain is accepted as soon as any manager accepts it; if all refuse, the last
      // manager's exception is thrown.
      X509TrustManager combined = new X509TrustManager() {
         public void checkServerTrusted(final X509Certificate[] chain, final String authType)
               throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager manager : managers) {
               try {
                  manager.checkServerTrusted(chain, authType);
                  return;
               } catch (CertificateException error) {
                  last = error;
               }
            }
            throw last;
         }

         public void checkClientTrusted(final X509Certificate[] chain, final String authType)
               throws CertificateException {
            // Client checks and accepted issuers rely on the default manager alone.
            managers.get(0).checkClientTrusted(chain, authType);
         }

         public X509Certificate[] getAcceptedIssuers() {
            return managers.get(0).getAcceptedIssuers();
         }
      };

      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {combined}, null);
      return context;
   }

   /**
    * A null store makes the factory use the JVM's default trust store; the first X509 manager it
    * offers is returned.
    */
   private static X509TrustManager trustManager(final KeyStore store) throws Exception {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(store);
      for (TrustManager manager : factory.getTrustManagers()) {
         if (manager instanceof X509TrustManager) {
            return (X509TrustManager) manager;
         }
      }
      throw new IllegalStateException("Aucun gestionnaire de certificats");
   }
}
