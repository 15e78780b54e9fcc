/*
 * Keeps a Discord Rich Presence activity in step from one daemon thread. Callers change the client
 * id, the enabled flag and the wanted activity through volatile fields, with show storing the
 * activity already serialized to a JSON string. Every second tick compares that string with the
 * last one sent, connects through DiscordIpc when needed and sends SET_ACTIVITY when they differ,
 * at most once every 4 seconds. The connection state (ipc, sent, retry times) is used only on the
 * worker thread, including the disconnect that close submits there.
 */
package fr.welrovan.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Statut "Rich Presence" envoyé au client Discord local.
 *
 * Toutes les opérations IPC vers Discord se font sur UN thread de fond :
 * show() ne fait qu'affecter un champ. La tâche de fond se reconnecte toute
 * seule quand Discord répond de nouveau.
 */
public final class DiscordPresence {

    /** Description de l'activité à afficher ; show() n'attend rien et ne bloque pas. */
    public static final class Activity {
        /**
         * Fields are read once when show calls toJson, so later changes have no effect until show
         * is called again.
         */
        public String details;
        public String state;
        public long startMs;          // epoch ms du début (0 = pas de minuteur)
        public String largeImage;
        public String largeText;
        public String smallImage;
        public String smallText;
        public String partyId;
        public int partySize;
        public int partyMax;
        public String buttonLabel;
        public String buttonUrl;

        /** Sérialise l'activité en JSON RPC. */
        JsonObject toJson() {
            JsonObject obj = new JsonObject();
            if (details != null) obj.addProperty("details", fit(details));
            if (state != null) obj.addProperty("state", fit(state));
            // A start of 0 or below leaves out the timestamps object.
            if (startMs > 0) {
                JsonObject ts = new JsonObject();
                ts.addProperty("start", startMs);
                obj.add("timestamps", ts);
            }
            JsonObject assets = new JsonObject();
            if (largeImage != null) assets.addProperty("large_image", largeImage);
            if (largeText != null) assets.addProperty("large_text", fit(largeText));
            if (smallImage != null) assets.addProperty("small_image", smallImage);
            if (smallText != null) assets.addProperty("small_text", fit(smallText));
            if (assets.size() > 0) obj.add("assets", assets);
            // The size pair is clamped so current is at least 1 and max is at least current:
            // partySize 0 with partyMax 4 gives [1, 4], partySize 6 with partyMax 4 gives [6, 6].
            if (partyMax > 0) {
                JsonObject party = new JsonObject();
                party.addProperty("id", partyId != null ? partyId : "rs");
                com.google.gson.JsonArray size = new com.google.gson.JsonArray();
                size.add(Math.max(1, partySize));
                size.add(Math.max(partyMax, Math.max(1, partySize)));
                party.add("size", size);
                obj.add("party", party);
            }
            // A button needs both label and url; the label is cut to 32 chars.
            if (buttonLabel != null && buttonUrl != null) {
                JsonObject button = new JsonObject();
                button.addProperty("label", buttonLabel.length() > 32 ? buttonLabel.substring(0, 32) : buttonLabel);
                button.addProperty("url", buttonUrl);
                com.google.gson.JsonArray buttons = new com.google.gson.JsonArray();
                buttons.add(button);
                obj.add("buttons", buttons);
            }
            return obj;
        }

        private static String fit(String s) {
            // Over 128 chars: 127 chars plus the ellipsis, 128 in all; under 2 chars gets two
            // spaces, so "A" becomes "A  ". Lengths count UTF-16 units.
            String out = s.length() > 128 ? s.substring(0, 127) + "…" : s;
            return out.length() < 2 ? out + "  " : out;
        }
    }

    private static final long MIN_INTERVAL_MS = 4_000;
    private static final long RETRY_MS = 20_000;
    private static final long INVALID_RETRY_MS = 10 * 60_000;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "discord-rpc"); t.setDaemon(true); return t;
    });

    private volatile String clientId = "";
    private volatile boolean enabled = true;
    private volatile String wanted;
    /**
     * JSON last accepted by Discord on the current connection; reset to null on every connect and
     * disconnect, so the wanted activity is sent again.
     */
    private String sent;
    private DiscordIpc ipc;
    private String connectedId;
    private String lastTriedId;
    /**
     * nextConnect is the earliest time for another attempt with the same id; lastSend drives the
     * MIN_INTERVAL_MS limit.
     */
    private long nextConnect, lastSend;

    public DiscordPresence() {
        // Fixed delay means a slow connect postpones the next tick instead of overlapping it.
        worker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public void setClientId(String clientId) { this.clientId = clientId == null ? "" : clientId.trim(); }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Planifie l'activité suivante sans réseau ni IPC. */
    public void show(Activity activity) {
        wanted = activity == null ? null : activity.toJson().toString();
    }

    public void close() {
        enabled = false;
        // Disconnect runs on the worker, which owns the connection fields; a timeout or failure is
        // ignored and the executor is stopped regardless.
        try { worker.submit(this::disconnect).get(1, TimeUnit.SECONDS); } catch (Exception ignored) {}
        worker.shutdownNow();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        try {
            String id = clientId;
            // The id must be 5 to 25 digits.
            boolean configured = enabled && !id.isEmpty() && id.matches("\\d{5,25}");
            if (ipc != null && (!configured || !id.equals(connectedId))) disconnect();
            // With nothing wanted and nothing shown, no connection is opened just to clear the
            // activity.
            if (!configured || wanted == null && sent == null) return;

            if (ipc == null) {
                // The retry delay holds only for the id that failed; a new id is tried on the next
                // tick.
                if (now < nextConnect && id.equals(lastTriedId)) return;
                lastTriedId = id;
                try {
                    ipc = DiscordIpc.connect(id);
                    connectedId = id;
                    sent = null;
                } catch (DiscordIpc.InvalidClientException e) {
                    nextConnect = now + INVALID_RETRY_MS;
                    return;
                } catch (IOException e) {
                    // Discord n'est pas joignable : on réessaiera plus tard.
                    nextConnect = now + RETRY_MS;
                    return;
                }
            }

            String want = wanted;
            // Nothing to send when want equals sent, both null included.
            if (want == null ? sent == null : want.equals(sent)) return;
            // Example: a send at 10,000 ms blocks ticks until 14,000 ms.
            if (now - lastSend < MIN_INTERVAL_MS) return;

            JsonObject args = new JsonObject();
            args.addProperty("pid", ProcessHandle.current().pid());
            // A null want is sent as JSON null, which clears the activity.
            args.add("activity", want == null ? JsonNull.INSTANCE : JsonParser.parseString(want));
            // lastSend is set before the command, so a failed send also counts against the
            // interval.
            lastSend = now;
            ipc.command("SET_ACTIVITY", args);
            sent = want;
        } catch (IOException e) {
            // Any failure drops the connection and allows a reconnect 5 s later; catching
            // RuntimeException too keeps the scheduled task from being cancelled by an escaping
            // exception.
            disconnect();
            nextConnect = now + 5_000;
        } catch (RuntimeException e) {
            disconnect();
            nextConnect = now + 5_000;
        }
    }

    private void disconnect() {
        if (ipc != null) ipc.close();
        ipc = null;
        connectedId = null;
        sent = null;
    }
}
