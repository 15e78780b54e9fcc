package fr.welrovan.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.welrovan.auth.Account;
import fr.welrovan.util.Http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * "Laissez-passer" du lanceur, vérifié côté serveur par le plugin RSLauncherGuard.
 *
 * <p>Le lanceur envoie sa session au site, qui répond par un ticket. Le lanceur le
 * communique ensuite au serveur Minecraft comme adresse dans le handshake de login,
 * et lit le verdict dans la réponse du serveur.</p>
 */
public final class LauncherTicket
{
  private LauncherTicket()
  {
  }

  /**
   * Connect and read timeout, in ms, for both server connections.
   */
  private static final int TIMEOUT_MS = 6000;

  /** Refus explicite du site ou du serveur. */
  public static final class RefusedException extends IOException
  {
    RefusedException(final String message)
    {
      super(message);
    }
  }

  /**
   * Demande le laissez-passer au site, puis le remet au serveur.
   *
   * @throws RefusedException si le site ou le serveur refuse l'accès.
   * @throws IOException en cas de simple problème réseau.
   */
  public static void register(final String siteUrl, final Account account, final String serverName,
                              final String host, final int port) throws IOException
  {
    // 1) le site délivre le ticket
    final String ticket = "rsl." + request(siteUrl, account, serverName);
    // jamais plus de 255 caractères (longueur maximale de l'adresse du handshake)
    if (ticket.length() > 255)
      throw new IOException("Laissez-passer trop long");

    // 2) le lanceur se connecte au serveur : il lui remet le ticket dans le handshake de login.
    final String reply = preLogin(host, port, protocol(host, port), ticket, account.username);
    // Null means the first reply packet was not a disconnect (id 0x00).
    if (reply == null)
      throw new RefusedException("le serveur n'a pas le plugin RSLauncherGuard");
    // Any disconnect text containing RSL-OK counts as accepted.
    if (!reply.contains("RSL-OK"))
    {
      final int idx = reply.indexOf("RSL-ERR");
      // The text after "RSL-ERR" and one separator, minus trailing quotes, braces and brackets.
      // Example: {"text":"RSL-ERR:banned"} -> "banned".
      throw new RefusedException(idx >= 0 ? reply.substring(idx + "RSL-ERR".length() + 1).replaceAll("[\"}\\]]+$", "") : "refusé par le serveur");
    }
  }

  /** Étape 1 : demande le ticket au site (HTTP, JSON). */
  private static String request(final String siteUrl, final Account account, final String server) throws IOException
  {
    // The site must answer 200 with a "ticket" field.
    final JsonObject body = new JsonObject();
    body.addProperty("accessToken", account.accessToken);
    body.addProperty("clientToken", account.clientToken);
    body.addProperty("server", server);

    final HttpRequest req = HttpRequest.newBuilder(URI.create(siteUrl + "/api/launcher/ticket"))
      .header("User-Agent", "RSLauncher/1.0")
      .header("Content-Type", "application/json")
      .timeout(Duration.ofSeconds(10))
      .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
      .build();
    try
    {
      final HttpResponse<String> res = Http.CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
      final JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
      // A non-JSON body becomes a RuntimeException, so it is reported as unreadable rather than as
      // a refusal. RefusedException is an IOException and is rethrown as is.
      if (res.statusCode() != 200 || !json.has("ticket"))
        throw new RefusedException(json.has("error") ? json.get("error").getAsString() : "HTTP " + res.statusCode());
      return json.get("ticket").getAsString();
    }
    catch (final InterruptedException e)
    {
      // Restores the interrupt flag before converting to IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Interrompu", e);
    }
    catch (final RuntimeException e)
    {
      throw new IOException("Réponse du site illisible", e);
    }
  }

  /** Lit la version de protocole du serveur (pour parler le bon dialecte de login). */
  private static int protocol(final String host, final int port) throws IOException
  {
    try (Socket s = open(host, port))
    {
      final DataOutputStream out = new DataOutputStream(s.getOutputStream());
      final DataInputStream in = new DataInputStream(s.getInputStream());
      // Next state 1 asks for status. Missing JSON fields below surface as RuntimeException and
      // are wrapped as IOException.
      sendHandshake(out, -1, host, port, 1); // protocole inconnu pour l'instant
      sendPacket(out, 0x00, new byte[0]);    // Status Request
      // Packet length is read and discarded; only the packet id is checked.
      readVarInt(in);                        // longueur de paquet
      if (readVarInt(in) != 0x00)            // Status Response
        throw new IOException("Réponse inattendue du serveur");
      return JsonParser.parseString(readString(in)).getAsJsonObject()
        .getAsJsonObject("version").get("protocol").getAsInt();
    }
    catch (final RuntimeException e)
    {
      throw new IOException("Statut du serveur illisible", e);
    }
  }

  /**
   * Étape 2 : ouvre une connexion de login avec le ticket comme adresse du handshake,
   * envoie le Login Start du joueur, puis lit la réponse. Retourne le texte du premier
   * paquet s'il a l'identifiant 0x00 (déconnexion), sinon null.
   */
  private static String preLogin(final String host, final int port, final int protocol,
                                 final String ticket, final String username) throws IOException
  {
    try (Socket s = open(host, port))
    {
      final DataOutputStream out = new DataOutputStream(s.getOutputStream());
      final DataInputStream in = new DataInputStream(s.getInputStream());
      // The ticket goes in the server address field, next state 2 (login). register keeps it at
      // 255 characters or fewer.
      sendHandshake(out, protocol, ticket, port, 2); // Login

      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      final DataOutputStream p = new DataOutputStream(buf);
      writeString(p, username);
      // Offline-style UUID: name-based (MD5) from "OfflinePlayer:" + username.
      final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
      // Login Start layout depends on protocol. From 764: UUID only. From 761: true flag then
      // UUID. From 759: a false flag, plus a second one from 760. Below 759: name only.
      if (protocol >= 764)
      {
        p.writeLong(uuid.getMostSignificantBits());
        p.writeLong(uuid.getLeastSignificantBits());
      }
      else if (protocol >= 761)
      {
        p.writeBoolean(true);
        p.writeLong(uuid.getMostSignificantBits());
        p.writeLong(uuid.getLeastSignificantBits());
      }
      else if (protocol >= 759)
      {
        p.writeBoolean(false);
        if (protocol >= 760)
          p.writeBoolean(false);
      }
      sendPacket(out, 0x00, buf.toByteArray());

      readVarInt(in); // longueur
      // Reads only the first packet; any other id gives null.
      return readVarInt(in) == 0x00 ? readString(in) : null; // Disconnect (0x00)
    }
  }

  private static Socket open(final String host, final int port) throws IOException
  {
    final Socket s = new Socket();
    s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
    // Blocking reads fail after 6 s with SocketTimeoutException, an IOException.
    s.setSoTimeout(TIMEOUT_MS);
    return s;
  }

  private static void sendHandshake(final DataOutputStream out, final int protocol, final String host,
                                    final int port, final int nextState) throws IOException
  {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream p = new DataOutputStream(buf);
    writeVarInt(p, protocol);
    writeString(p, host);
    // writeShort writes the low 16 bits big-endian, so ports above 32767 encode as unsigned.
    p.writeShort(port);
    writeVarInt(p, nextState);
    sendPacket(out, 0x00, buf.toByteArray());
  }

  /**
   * Frame: VarInt length, then id and data.
   */
  private static void sendPacket(final DataOutputStream out, final int id, final byte[] data) throws IOException
  {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream p = new DataOutputStream(buf);
    writeVarInt(p, id);
    p.write(data);
    // The length counts the id too. Example: id 0x00 with 3 data bytes -> length 4.
    writeVarInt(out, buf.size());
    out.write(buf.toByteArray());
    out.flush();
  }

  private static void writeString(final DataOutputStream out, final String s) throws IOException
  {
    final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    // The prefix counts UTF-8 bytes, not characters.
    writeVarInt(out, bytes.length);
    out.write(bytes);
  }

  private static String readString(final DataInputStream in) throws IOException
  {
    final int len = readVarInt(in);
    // Rejects negative lengths and anything over 0x40000 (262144) bytes before allocating.
    if (len < 0 || len > 0x40000)
      throw new IOException("Texte invalide");
    final byte[] bytes = new byte[len];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static void writeVarInt(final DataOutputStream out, int value) throws IOException
  {
    // 7 bits per byte, lowest group first, high bit set when more follow. Example: 300 -> 0xAC
    // 0x02. The unsigned shift makes negatives end after 5 bytes.
    while ((value & 0xFFFFFF80) != 0)
    {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }

  private static int readVarInt(final DataInputStream in) throws IOException
  {
    int value = 0;
    // At most 5 bytes (35 bits cover an int); a longer VarInt throws.
    for (int i = 0; i < 5; i++)
    {
      final byte b = in.readByte();
      value |= (b & 0x7F) << (7 * i);
      if ((b & 0x80) == 0)
        return value;
    }
    throw new IOException("VarInt trop long");
  }
}
