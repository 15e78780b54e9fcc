/*
 * Reads and rewrites the game's servers.dat with a small NBT reader and writer covering every tag
 * type. write() loads the existing root compound, or starts a new one if the file is missing or
 * unreadable. It builds a new "servers" list: the launcher's entries come first, then the player's
 * own entries whose address does not match any launcher address. It then serialises the root to a
 * temporary file and moves it over servers.dat. nameOf() uses the same reader to look up a saved
 * name. normalize() makes address comparisons ignore case, surrounding spaces and the default
 * port. Values are held as boxed numbers, arrays, Strings, NbtList and LinkedHashMap, and typeOf()
 * maps them back to tag ids on write.
 */
package fr.welrovan.lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Liste des serveurs du jeu, {@code servers.dat} : NBT non compressé, un compound racine
 * dont la liste {@code servers} contient des compounds {@code name}, {@code ip}, etc.
 * Les entrées du launcher passent en tête ; celles du joueur restent entières derrière.
 */
public final class ServersDatWriter {

    /**
     * NBT tag ids used by name; the other ids (1–7, 11, 12) appear as literals in readPayload and
     * writePayload.
     */
    private static final byte END = 0, COMPOUND = 10, LIST = 9, STRING = 8;

    private ServersDatWriter() {}

    /** Une liste NBT : type de ses éléments et valeurs. */
    private record NbtList(byte type, List<Object> values) {}

    /**
     * @param entries    paires {nom, "hôte:port"} du launcher, dans l'ordre
     * @param mainlines  adresses de tous les serveurs du manifeste
     * @param keepOthers garder les serveurs du joueur (hors adresses du launcher)
     */
    public static void write(Path gameDir, List<String[]> entries, List<String> mainlines, boolean keepOthers)
            throws IOException {
        // Keys of the root other than "servers" are kept as read and written back unchanged.
        Path file = gameDir.resolve("servers.dat");
        Map<String, Object> root = read(file);
        if (root == null) root = new LinkedHashMap<>();

        // Every manifest address, plus every launcher entry, counts as "ours": a player entry
        // pointing at any of them is dropped, even if it is not among this call's entries.
        Set<String> ours = new HashSet<>();
        for (String a : mainlines) ours.add(normalize(a));
        List<Object> servers = new ArrayList<>();
        // Each entry is {name, address}; the address is stored as given, not normalised, and the
        // order of entries is the order shown in the game.
        for (String[] e : entries) {
            ours.add(normalize(e[1]));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", e[0]);
            entry.put("ip", e[1]);
            servers.add(entry);
        }
        // Without keepOthers, or if the old list is missing or not a list of compounds, only the
        // launcher's entries remain.
        if (keepOthers && root.get("servers") instanceof NbtList old && old.type == COMPOUND) {
            for (Object o : old.values) {
                // The cast holds because a list of type COMPOUND is always built from maps by
                // readPayload.
                Object ip = ((Map<?, ?>) o).get("ip");
                // "Play.Example.com" vaut "play.example.com:25565" : déjà en tête, pas en double.
                if (ip instanceof String s && ours.contains(normalize(s))) continue;
                // The player's entry is reused as-is, so any extra tags it carries are written
                // back unchanged.
                servers.add(o);
            }
        }
        root.put("servers", new NbtList(COMPOUND, servers));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Root header: compound tag id, then the empty root name through writeUTF's two-byte
        // length, then the payload closed by END.
        out.writeByte(COMPOUND);
        out.writeUTF("");
        writePayload(out, COMPOUND, root);
        Files.createDirectories(gameDir);
        // servers.dat is only replaced once the complete content is on disk in servers.dat.tmp, so
        // a failed write leaves the old list in place.
        Path tmp = file.resolveSibling("servers.dat.tmp");
        Files.write(tmp, buf.toByteArray());
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Nom enregistré pour cette adresse, ou null (aucun, ou fichier illisible). */
    public static String nameOf(Path gameDir, String address) {
        Map<String, Object> root = read(gameDir.resolve("servers.dat"));
        // A missing file, an unreadable file or a servers tag of the wrong shape all give null,
        // just as no match does.
        if (root == null || !(root.get("servers") instanceof NbtList list) || list.type != COMPOUND) return null;
        String wanted = normalize(address);
        for (Object o : list.values) {
            Map<?, ?> entry = (Map<?, ?>) o;
            // The first entry whose address normalises to the same value wins; entries without a
            // string name are skipped.
            if (entry.get("ip") instanceof String ip && normalize(ip).equals(wanted)
                    && entry.get("name") instanceof String name) return name;
        }
        return null;
    }

    /** "Host" → "host:25565", "host:25566" → "host:25566", "[::1]" → "[::1]:25565". */
    static String normalize(String address) {
        // Trimmed and lowercased with Locale.ROOT, so the result does not depend on the system
        // language.
        String a = address.trim().toLowerCase(Locale.ROOT);
        int colon = a.lastIndexOf(':');
        // && binds before ||. A port counts when there is exactly one colon past index 0, or for
        // bracketed IPv6 with "]:". So "host:25566" keeps its port, "[::1]:25566" keeps it,
        // "[::1]" gets ":25565", and ":25565" (colon at 0) gets another ":25565".
        boolean hasPort = colon > 0 && a.indexOf(':') == colon || a.startsWith("[") && a.contains("]:");
        return hasPort ? a : a + ":25565";
    }

    /** Compound racine, ou null si le fichier manque ou n'est pas lisible. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(Path file) {
        try {
            // The whole file is read into memory, then parsed; RuntimeException covers bad casts
            // and out-of-range sizes, so any malformed content ends in null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
            if (in.readByte() != COMPOUND) return null;
            // The root name is read only to skip it; write() always writes an empty one.
            in.readUTF();
            return (Map<String, Object>) readPayload(in, COMPOUND);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Recursive: lists and compounds call back into this method for each element, so nesting depth
     * follows the file.
     */
    private static Object readPayload(DataInputStream in, byte type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            // Byte array: a four-byte big-endian length, then the raw bytes; a negative length
            // throws from the array allocation and is caught by read().
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case STRING: return in.readUTF();
            case LIST: {
                // A list gives its element type once, then a count; an empty list written by the
                // game may carry END as its type, which stays harmless because the loop never
                // runs.
                byte elem = in.readByte();
                int n = in.readInt();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < n; i++) values.add(readPayload(in, elem));
                return new NbtList(elem, values);
            }
            case COMPOUND: {
                Map<String, Object> map = new LinkedHashMap<>();
                // A compound is a run of (type, name, payload) until an END byte; a repeated name
                // keeps the last value but its first position in the map.
                for (byte t = in.readByte(); t != END; t = in.readByte()) {
                    String name = in.readUTF();
                    map.put(name, readPayload(in, t));
                }
                return map;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            // Any other id aborts the whole read, so read() returns null and write() starts from
            // an empty root.
            default: throw new IOException("Tag NBT inconnu : " + type);
        }
    }

    /**
     * Inverse of readPayload's types; anything not matched earlier is taken as a long array (12).
     */
    private static byte typeOf(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return STRING;
        if (v instanceof NbtList) return LIST;
        if (v instanceof Map) return COMPOUND;
        if (v instanceof int[]) return 11;
        return 12;
    }

    /**
     * Mirrors readPayload exactly, so a value read and then written keeps the same bytes, apart
     * from the list type rule below.
     */
    private static void writePayload(DataOutputStream out, byte type, Object v) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
            case STRING -> out.writeUTF((String) v);
            case LIST -> {
                NbtList list = (NbtList) v;
                // Une liste vide s'écrit avec le type END, comme le fait le jeu.
                out.writeByte(list.values.isEmpty() ? END : list.type);
                out.writeInt(list.values.size());
                for (Object o : list.values) writePayload(out, list.type, o);
            }
            case COMPOUND -> {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    byte t = typeOf(e.getValue());
                    out.writeByte(t);
                    // Keys are always Strings here, because maps come from readPayload or from
                    // write(), which use String keys.
                    out.writeUTF((String) e.getKey());
                    writePayload(out, t, e.getValue());
                }
                out.writeByte(END);
            }
            case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
            // Reached for type 12; a value of any other kind fails in the cast.
            default -> { out.writeInt(((long[]) v).length); for (long l : (long[]) v) out.writeLong(l); }
        }
    }
}
