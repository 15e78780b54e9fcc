/*
 * Paints a compact pill-shaped server card: theme art under a dark left-to-right gradient, the
 * server logo or a theme icon, the name with live status, and a "Rejoindre" label with a chevron
 * on the right. Mouse listeners drive hover and press animated values. Painting reads these to
 * brighten, enlarge and darken parts of the card. A release inside the card runs the onOpen
 * handler. setServer and setStatus rebuild the tooltip from the theme overline and the stored
 * values.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.game.ServerPinger;
import fr.welrovan.ui.Anim;
import fr.welrovan.ui.ServerArt;
import fr.welrovan.ui.ServerLogo;
import fr.welrovan.ui.ServerTheme;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

/** carte compacte du serveur : décor du thème, logo du serveur, statut en direct */
public final class ServerTeaser extends LuxComponent {
    private static final int PAD = 16;
    private static final int LOGO_W = 96;

    private final ServerTheme theme;
    private ServerArt art;
    private volatile ServerLogo logo;
    private String name = "";
    private String version = "";
    private ServerPinger.Status status;
    private final Anim.Value hover = new Anim.Value(0, 14);
    private final Anim.Value press = new Anim.Value(0, 26);
    private Runnable onOpen = () -> {};

    public ServerTeaser(ServerTheme theme) {
        this.theme = theme;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.set(1); }
            @Override public void mouseExited(MouseEvent e) { hover.set(0); press.set(0); }
            @Override public void mousePressed(MouseEvent e) { press.set(1); }
            @Override public void mouseReleased(MouseEvent e) {
                press.set(0);
                // Opens only when the button is released over the card, so pressing and dragging
                // out cancels the action.
                if (contains(e.getPoint())) onOpen.run();
            }
        });
        // Builds a tooltip before any server data; a null status and empty name and version add
        // nothing to it.
        updateTooltip();
    }

    public void setServer(String name, String version) {
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
        updateTooltip();
    }

    public void setLogo(ServerLogo logo) {
        this.logo = logo;
        repaint();
    }

    public void setStatus(ServerPinger.Status status) {
        this.status = status;
        updateTooltip();
    }

    public void onOpen(Runnable handler) { this.onOpen = handler; }

    private void updateTooltip() {
        String stat;
        // Example: an online status with 1 of 20 players gives " · en ligne, 1/20 joueur"; two or
        // more players add the plural "s".
        if (status == null) stat = "";
        else if (status.online) stat = " · en ligne, " + status.players + "/" + status.maxPlayers
                + " joueur" + (status.players > 1 ? "s" : "");
        else stat = " · hors ligne";
        // Keeps the overline's first character and lowercases the rest, e.g. "SERVEUR" becomes
        // "Serveur"; the name and version parts are added only when non-empty.
        String ov = theme.overline.charAt(0)
                + theme.overline.substring(1).toLowerCase(Locale.ROOT);
        setToolTipText(ov + (name.isEmpty() ? "" : " « " + name + " »")
                + (version.isEmpty() ? "" : " · Minecraft " + version) + stat);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = Theme.hq(graphics);
        int W = getWidth();
        int H = getHeight();
        float h = hover.get();
        float r = H / 2f;
        // Art is made on the first paint at that size, with a seed chosen only by whether the
        // theme is MINING, and is reused afterwards.
        if (art == null) art = theme.art(W, H, theme == ServerTheme.MINING ? 262L : 2077L);

        RoundRectangle2D card = Theme.round(0, 0, W, H, r);
        Theme.glass(g2, this, 0, 0, W, H, r, 0.85f);
        Shape oldClip = g2.getClip();
        g2.clip(card);
        art.paint(g2, 0, 0);
        // Darkening fades from 0.78 black at the left edge to 0.25 at three quarters of the width;
        // full hover lightens the left end to 0.66.
        g2.setPaint(new GradientPaint(0, 0, Theme.black(0.78f - 0.12f * h), W * 0.75f, 0, Theme.black(0.25f)));
        g2.fill(new Rectangle2D.Float(0, 0, W, H));
        g2.setClip(oldClip);
        Theme.glassBorder(g2, 0, 0, W, H, r, 1f + h * 0.8f);

        // logo (vrai si dispo, motif du thème sinon)
        float cx = PAD;
        ServerLogo l = this.logo;
        if (l != null) {
            float[] size = l.fit(LOGO_W, H - 10);
            float lx = cx + 2;
            float ly = (H - size[1]) / 2f;
            float scale = 1f + 0.06f * h;
            // Works on a copy so the hover zoom of up to 6% does not affect later drawing;
            // translating to the logo's centre first makes it grow in place.
            Graphics2D t = (Graphics2D) g2.create();
            t.translate(lx + size[0] / 2f, ly + size[1] / 2f);
            t.scale(scale, scale);
            l.paint(t, -size[0] / 2f, -size[1] / 2f, size[0], size[1]);
            t.dispose();
            cx = lx + size[0] + 10;
        } else {
            float sz = 18;
            float iy = (H - sz) / 2f;
            AffineTransform tx = new AffineTransform();
            tx.translate(cx, iy);
            // The icon is defined on a 24-unit grid, scaled down to 18 px and rotated about its
            // centre (12, 12) by hoverSpin degrees times the hover amount.
            tx.scale(sz / 24f, sz / 24f);
            tx.rotate(Math.toRadians(h * theme.hoverSpin), 12, 12);
            g2.setColor(theme.accent);
            g2.fill(tx.createTransformedShape(theme.icon()));
            cx += sz + 11;
        }

        // « Rejoindre » avec chevron
        Font joinFont = Theme.font(Theme.SEMIBOLD, 12.5f);
        String join = "Rejoindre";
        float cw = Theme.textWidth(g2, joinFont, join);
        // The chevron sits 6 px inside the right padding and slides 3 px right on full hover; the
        // label ends 10 px before it.
        float chX = W - PAD - 6 + (3 * h);
        float cy = H / 2f;
        float joinX = chX - 10 - cw;
        Theme.text(g2, join, joinFont, Theme.white(0.75f + 0.25f * h), joinX, cy + 4.5f);
        g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(Theme.mix(Theme.white(0.75f), theme.accent, h));
        g2.draw(new Line2D.Float(chX - 4, cy - 4.5f, chX, cy));
        g2.draw(new Line2D.Float(chX, cy, chX - 4, cy + 4.5f));

        // nom + statut
        float textRight = joinX - 14;
        float textW = textRight - cx;
        Font meta = Theme.font(Theme.MEDIUM, 12f);
        String stateTxt;
        if (status == null) stateTxt = "";
        else if (status.online) stateTxt = status.players + "/" + status.maxPlayers;
        else stateTxt = "hors ligne";
        // Reserves room for the dot and state text: text width plus 16 px for the dot and spacing,
        // or nothing when there is no status.
        float stateW = stateTxt.isEmpty() ? 0 : Theme.textWidth(g2, meta, stateTxt) + 16;

        Font nameFont = Theme.font(Theme.SEMIBOLD, 14f);
        String shown = Theme.ellipsize(g2, nameFont, name, textW - stateW);
        Theme.text(g2, shown, nameFont, Theme.TEXT, cx, cy + 5f);
        if (!stateTxt.isEmpty()) {
            float dotX = cx + Theme.textWidth(g2, nameFont, shown) + 10;
            g2.setColor(status.online ? theme.accent : Theme.white(0.35f));
            g2.fill(new Ellipse2D.Float(dotX, cy - 2.5f, 5, 5));
            Theme.text(g2, stateTxt, meta, Theme.TEXT_DIM, dotX + 10, cy + 4.5f);
        }
        // Drawn last over the whole card, so the press darkening of up to 15% also covers the text
        // and logo.
        if (press.get() > 0.01f) {
            g2.setColor(Theme.black(0.15f * press.get()));
            g2.fill(card);
        }
        g2.dispose();
    }
}
