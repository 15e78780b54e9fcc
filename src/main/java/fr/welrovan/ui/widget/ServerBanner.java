/*
 * Paints a large rounded server banner in layers: generated theme art with a bottom band, a dark
 * gradient on the left for legibility, then either the server logo or a large shadowed title,
 * followed by badge, overline, tagline and a row of chips. setServer and setLogo only store
 * values. All layout is computed during painting from the current size.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.ServerArt;
import fr.welrovan.ui.ServerLogo;
import fr.welrovan.ui.ServerTheme;
import fr.welrovan.ui.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/** grande bannière identitaire du serveur — reprend le décor du thème */
public final class ServerBanner extends LuxComponent {
    private static final int R = 28;
    private static final int BAND = 12;

    private final ServerTheme theme;
    private ServerArt art;
    private volatile ServerLogo logo;
    private String name = "";
    private String tagline = "";
    private List<String> chips = new ArrayList<>();

    public ServerBanner(ServerTheme theme) { this.theme = theme; }

    public void setServer(String name, String tagline, List<String> chips) {
        this.name = name == null ? "" : name;
        this.tagline = tagline == null ? "" : tagline;
        this.chips = chips;
    }

    public void setLogo(ServerLogo logo) { this.logo = logo; repaint(); }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = Theme.hq(graphics);
        int W = getWidth();
        int H = getHeight();
        // The art is made on the first paint, at that width and the height minus the band, with a
        // seed chosen only by whether the theme is MINING; later paints reuse it.
        if (art == null) art = theme.art(W, H - BAND, theme == ServerTheme.MINING ? 26L : 1987L);
        Shape oldClip = g2.getClip();
        // Art, band and veil are clipped to the rounded card, and the clip is restored so the
        // border is drawn on top.
        g2.clip(Theme.round(0, 0, W, H, R));
        art.paint(g2, 0, 0);
        theme.paintBand(g2, 0, H - BAND, W, BAND);
        // voile lisibilité gauche
        g2.setPaint(new GradientPaint(0, 0, Theme.black(0.72f), W * 0.55f, 0, Theme.black(0)));
        g2.fill(new Rectangle2D.Float(0, 0, W * 0.6f, H - BAND));
        g2.setClip(oldClip);
        Theme.glassBorder(g2, 0, 0, W, H, R, 1.3f);

        float textX = 44;
        Font tagFont = Theme.font(Theme.MEDIUM, 16f);
        Font ovFont = Theme.font(Theme.SEMIBOLD, 11.5f, 0.2f);
        ServerLogo l = this.logo;
        if (l != null) {
            // logo du serveur à gauche — le nom n'est pas répété en texte
            float[] size = l.fit(Math.min(380f, W * 0.46f), 184f);
            float lx = textX - 6;
            // Centers the logo plus about 114 px of text below it in the area above the band, but
            // never above y = 22; e.g. height 312 leaves 300, and (300 − 184 − 114)/2 = 1, so 22
            // is used.
            float ly = Math.max(22f, (H - BAND - size[1] - 114f) / 2f);
            float hy = ly + size[1];
            l.paint(g2, lx, ly, size[0], size[1]);
            theme.paintBadge(g2, textX, hy + 20);
            Theme.text(g2, theme.overline, ovFont, theme.accent, textX + 24, hy + 31);
            Theme.text(g2, Theme.ellipsize(g2, tagFont, tagline, W * 0.56f), tagFont,
                    new Color(0xD9D2C5), textX, hy + 62);
            paintChips(g2, textX, hy + 84);
        } else {
            theme.paintBadge(g2, textX, 58);
            Theme.text(g2, theme.overline, ovFont, theme.accent, textX + 24, 69);
            // titre dominant — ombre dure en couches
            Font titleFont = Theme.font(Theme.BOLD, 50f, -0.01f);
            String shown = Theme.ellipsize(g2, titleFont, name, W * 0.58f);
            // Three translucent black copies at 3, 2 and 1 px below the baseline form a hard
            // shadow before the title itself is drawn at 132.
            for (int layer = 3; layer >= 1; layer--) {
                Theme.text(g2, shown, titleFont, Theme.black(.35f), textX - 2, 132 + layer);
            }
            Theme.text(g2, shown, titleFont, Theme.TEXT, textX - 2, 132);
            Theme.text(g2, Theme.ellipsize(g2, tagFont, tagline, W * 0.56f), tagFont,
                    new Color(0xD9D2C5), textX, 166);
            paintChips(g2, textX, 196);
        }
        g2.dispose();
    }

    private void paintChips(Graphics2D g2, float x, float y) {
        float cx = x;
        Font f = Theme.font(Theme.SEMIBOLD, 12f);
        for (String chip : chips) {
            // Each chip is its text width plus 13 px padding per side, 30 px tall with fully
            // rounded ends, followed by an 8 px gap; text 60 px wide gives an 86 px chip, and the
            // next one starts 94 px further right.
            float w = Theme.textWidth(g2, f, chip) + 26f;
            g2.setColor(Theme.black(0.45f));
            g2.fill(Theme.round(cx, y, w, 30, 15));
            Theme.glassBorder(g2, cx, y, w, 30, 15, 1.2f);
            Theme.text(g2, chip, f, Theme.white(0.9f), cx + 13, y + 19.5f);
            cx += w + 8;
        }
    }
}
