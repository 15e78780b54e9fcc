/*
 * Builds the command line for a separate game process from an InstalledVersion and a session, then
 * starts it with its output sent to a log file. The two shorter launch overloads pass empty lists
 * to the full one. Manifests with an "arguments" object go through addArgs, which drops
 * rule-guarded entries that Rules.allowed rejects and fills ${...} placeholders through
 * substitute. Older manifests get an explicit -cp and a split minecraftArguments string. A server
 * join uses quick play when the manifest mentions it, and --server/--port otherwise.
 */
package fr.welrovan.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.welrovan.auth.Session;
import fr.welrovan.util.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Assemble le classpath et les arguments JVM puis lance Minecraft. */
public final class GameLauncher
{
  private GameLauncher()
  {
  }

  /**
   * Group 1 is the key, limited to letters and underscores: "${auth_uuid}" yields auth_uuid, while
   * "${a-b}" is not matched and passes through unchanged.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z_]+)}");

  public static Process launch(final InstalledVersion v, final Session s, final Path gameDir, final String serverHost, final int serverPort, final int memoryMb) throws IOException
  {
    return launch(v, s, gameDir, serverHost, serverPort, memoryMb, List.of());
  }

  public static Process launch(final InstalledVersion v, final Session s, final Path gameDir, final String serverHost, final int serverPort, final int memoryMb, final List<String> extraJvmArgs) throws IOException
  {
    return launch(v, s, gameDir, serverHost, serverPort, memoryMb, extraJvmArgs, List.of());
  }

  public static Process launch(final InstalledVersion v, final Session s, final Path gameDir, final String serverHost, final int serverPort,
                               final int memoryMb, final List<String> extraJvmArgs, final List<String> extraGameArgs) throws IOException
  {
    final JsonObject json = v.json;
    final boolean modern = json.has("arguments");

    // This is a text search over the whole serialized arguments object, so a mention in either the
    // jvm or the game array enables quick play.
    final boolean quickPlay = serverHost != null && modern
      && json.getAsJsonObject("arguments").toString().contains("${quickPlayMultiplayer}");

    final Map<String, Boolean> features = new HashMap<>();
    // Rules.allowed reads this map, so arguments guarded by this feature are kept only when quick
    // play is on.
    features.put("is_quick_play_multiplayer", quickPlay);

    // The v.classpath order is kept, so loader libraries that merge put first stay first on the
    // -cp value.
    final String cp = v.classpath.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));

    // Keys missing from this map leave their placeholder as literal text in the argument.
    final Map<String, String> sub = new HashMap<>();
    sub.put("auth_player_name", s.username);
    sub.put("auth_uuid", s.uuidNoDashes());
    sub.put("auth_access_token", s.accessToken);
    sub.put("auth_session", s.accessToken);
    sub.put("auth_xuid", "0");
    sub.put("clientid", "0");
    sub.put("user_type", s.userType);
    sub.put("user_properties", "{}");
    sub.put("version_name", v.id);
    sub.put("version_type", "release");
    sub.put("game_directory", gameDir.toString());
    sub.put("assets_root", v.assetsDir.toString());
    sub.put("game_assets", v.assetsDir.toString());
    sub.put("assets_index_name", v.assetIndexId);
    sub.put("natives_directory", v.nativesDir.toString());
    sub.put("library_directory", v.librariesDir.toString());
    sub.put("classpath", cp);
    sub.put("classpath_separator", File.pathSeparator);
    sub.put("launcher_name", "RSLauncher");
    sub.put("launcher_version", "1.0");
    if (serverHost != null)
      sub.put("quickPlayMultiplayer", serverHost + ":" + serverPort);

    final List<String> cmd = new ArrayList<>();
    cmd.add(v.java.toString());
    // With memoryMb 4096 this gives -Xmx4096M -Xms1024M; with 512 both are 512M.
    cmd.add("-Xmx" + memoryMb + "M");
    // Xms de 1024 Mo, plafonné à Xmx : la JVM refuse un Xms supérieur à Xmx.
    cmd.add("-Xms" + Math.min(1024, memoryMb) + "M");
    cmd.add("-XX:+UseG1GC");
    if (OS.CURRENT == OS.WINDOWS)
      cmd.add("-Djavax.net.ssl.trustStoreType=Windows-ROOT"); // certificats TLS Windows

    // JVM options must all come before the main class; anything placed after it is passed to the
    // game as an argument.
    if (modern)
      addArgs(cmd, json.getAsJsonObject("arguments").getAsJsonArray("jvm"), features, sub);
    else
    {
      // Old manifests have no jvm array, so the natives path and the classpath must be added here.
      cmd.add("-Djava.library.path=" + v.nativesDir);
      cmd.add("-cp");
      cmd.add(cp);
    }

    cmd.addAll(extraJvmArgs);

    cmd.add(json.get("mainClass").getAsString());
    if (modern)
      addArgs(cmd, json.getAsJsonObject("arguments").getAsJsonArray("game"), features, sub);
    else
    {
      // The string is split before substitution, so a value containing spaces, such as a game
      // directory path, stays a single argument.
      for (final String part : json.get("minecraftArguments").getAsString().split(" "))
        cmd.add(substitute(part, sub));
    }
    cmd.addAll(extraGameArgs);

    // If quickPlay is false, the server is joined through these flags instead.
    if (serverHost != null && !quickPlay)
    {
      cmd.add("--server");
      cmd.add(serverHost);
      cmd.add("--port");
      cmd.add(Integer.toString(serverPort));
    }

    // Sortie capturée dans un fichier de log.
    Files.createDirectories(gameDir);
    final Path log = gameDir.resolve("launcher_game_output.log");
    // Merging stderr into stdout sends both to one log. Each launch overwrites the log, and the
    // game runs with gameDir as its working directory.
    return new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true)
      .redirectOutput(log.toFile()).start();
  }

  private static void addArgs(final List<String> out, final JsonArray arr, final Map<String, Boolean> features, final Map<String, String> sub)
  {
    // The manifest may lack a jvm or game array.
    if (arr == null)
      return;
    for (final JsonElement el : arr)
    {
      if (el.isJsonPrimitive())
      {
        out.add(substitute(el.getAsString(), sub));
        continue;
      }
      final JsonObject o = el.getAsJsonObject();
      // A rule object whose rules reject the current OS or features contributes nothing.
      if (!Rules.allowed(o.getAsJsonArray("rules"), features))
        continue;
      final JsonElement value = o.get("value");
      // "value" is either a single string or an array of strings; each string becomes one
      // argument.
      if (value.isJsonArray())
      {
        for (final JsonElement e : value.getAsJsonArray())
          out.add(substitute(e.getAsString(), sub));
      }
      else
        out.add(substitute(value.getAsString(), sub));
    }
  }

  private static String substitute(final String arg, final Map<String, String> sub)
  {
    final Matcher m = PLACEHOLDER.matcher(arg);
    final StringBuilder sb = new StringBuilder();
    while (m.find())
    {
      final String key = m.group(1);
      final String repl = sub.containsKey(key) ? sub.get(key) : m.group(0);
      // quoteReplacement stops a "$" or "\" in a value, such as a Windows path, from being read as
      // a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(repl));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
