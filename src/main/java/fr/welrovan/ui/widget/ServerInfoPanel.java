/*
 * Paints a glass card with a title, a description wrapped with a line limit of 2, and a row of
 * four stat tiles for state, players, version and latency. The latency tile also carries a
 * five-bar signal gauge. setInfo and setStatus store values; paintComponent derives each tile's
 * text from the latest status, and the online animated value fades the pulsing rings of the state
 * tile.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.game.ServerPinger;
import fr.welrovan.ui.Anim;
import fr.welrovan.ui.ServerTheme;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/** carte d'infos du serveur + quatre pastilles statistiques en sous-verre */
public final class ServerInfoPanel extends LuxComponent {
    private static final int PAD = 28;
    private static final int TILE_Y = 112;
    private static final int TILE_H = 64;
    private static final int GAP = 12;

    private final ServerTheme theme;
    private String description = "";
    private String version = "";
    private ServerPinger.Status status;
    private final Anim.Value online = new Anim.Value(0, 6);

    public ServerInfoPanel(ServerTheme theme) { this.theme = theme; }

    public void setInfo(String description, String version) {
        this.description = description == null ? "" : description;
        this.version = version == null ? "" : version;
    }

    /**
     * status must be non-null, since its online flag is read right away.
     */
    public void setStatus(ServerPinger.Status status) {
        this.status = status;
        online.set(status.online ? 1 : 0);
    }

    private float tileW() {
        // Splits the width left after both paddings and three 12 px gaps into four tiles; e.g.
        // width 600 gives (600 − 56 − 36)/4 = 127, so tileX(2) = 28 + 2·139 = 306.
        return (getWidth() - PAD * 2f - GAP * 3) / 4f;
    }

    private float tileX(int index) { return PAD + index * (tileW() + GAP); }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = Theme.hq(graphics);
        int W = getWidth();
        float r = 28;
        Theme.glass(g2, this, 0, 0, W, getHeight(), r, 0.9f);

        Theme.text(g2, "Le serveur", Theme.font(Theme.SEMIBOLD, 19f),
                Theme.TEXT, PAD, 44);
        Font body = Theme.font(Theme.REGULAR, 13.5f);
        List<String> lines = NewsPanel.wrap(g2, body, description, W - PAD * 2, 2);
        for (int i = 0; i < lines.size(); i++) {
            Theme.text(g2, lines.get(i), body, Theme.TEXT_DIM, PAD, 72 + i * 20);
        }

        boolean isOnline = status != null && status.online;
        // Before any status arrives the state tile shows an ellipsis; players and latency show a
        // dash until a status reports the server online.
        String stateVal = status == null ? "…" : isOnline ? "En ligne" : "Hors ligne";
        String playersVal = status == null || !isOnline ? "—" : status.players + " / " + status.maxPlayers;
        String pingVal = status == null || !isOnline ? "—" : status.pingMs + " ms";

        float tw = tileW();
        tile(g2, tileX(0), tw, "STATUT", stateVal, true);
        tile(g2, tileX(1), tw, "JOUEURS", playersVal, false);
        tile(g2, tileX(2), tw, "VERSION", version, false);
        tile(g2, tileX(3), tw, "LATENCE", pingVal, false);
        // The gauge sits near the right edge of the latency tile; passing −1 when offline or
        // unknown lights no bars.
        paintSignal(g2, tileX(3) + tw - 34, 146, isOnline ? status.pingMs : -1);
        g2.dispose();
    }

    private void tile(Graphics2D g2, float x, float w, String label, String value, boolean dot) {
        g2.setColor(Theme.black(0.45f));
        g2.fill(Theme.round(x, TILE_Y, w, TILE_H, 16));
        Theme.glassBorder(g2, x, TILE_Y, w, TILE_H, 16, 0.9f);
        Theme.text(g2, label, Theme.font(Theme.SEMIBOLD, 10.5f, 0.14f),
                Theme.TEXT_FAINT, x + 16, TILE_Y + 23);
        Font valFont = Theme.font(Theme.SEMIBOLD, 16f);
        float textX = x + 16;
        if (dot) {
            float o = online.get();
            float pulse = Anim.time();
            float dx = x + 20, dy = TILE_Y + 42;
            for (int i = 0; i < 2; i++) {
                // Two rings run half a cycle apart; each grows from radius 3.5 to 11.5 as its
                // phase goes from 0 to 1 and fades as it grows. Phase 0.6 gives radius 8.3 and
                // alpha 0.18 when fully online.
                float ph = (pulse * 0.6f + i * 0.5f) % 1f;
                float rr = 3.5f + ph * 8;
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(theme.accent(0.45f * (1f - ph) * o));
                g2.draw(new Ellipse2D.Float(dx - rr, dy - rr, rr * 2, rr * 2));
            }
            g2.setColor(o > 0.5f ? theme.accent : Theme.white(0.35f));
            g2.fill(new Ellipse2D.Float(dx - 3.5f, dy - 3.5f, 7, 7));
            textX += 14;
        }
        // The value is cut to fit between its start, shifted 14 px past the dot when present, and
        // a 16 px right margin.
        Theme.text(g2, Theme.ellipsize(g2, valFont, value, w - (textX - x) - 16), valFont,
                Theme.TEXT, textX, TILE_Y + TILE_H - 16);
    }

    private void paintSignal(Graphics2D g2, float x, float cy, long ping) {
        // Lower latency lights more bars: under 150 ms five, under 300 four, under 600 three,
        // under 1000 two, otherwise one; 200 ms lights four.
        int bars = ping < 0 ? 0 : ping < 150 ? 5 : ping < 300 ? 4 : ping < 600 ? 3 : ping < 1000 ? 2 : 1;
        for (int i = 0; i < 5; i++) {
            float h = 3 + i * 2.5f;
            g2.setColor(i < bars ? theme.accent : Theme.white(0.14f));
            g2.fill(new Rectangle2D.Float(x + i * 4, cy - h, 2.5f, h));
        }
    }
}
