package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.ServerTheme;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * The collapsed icon sidebar: a glass strip carrying Home, one icon per server and Settings, the active page
 * marked by a floating disc that glides between them, and the account avatar at the foot.
 *
 * <p>Selecting a slot calls back with one of {@link #HOME}, {@link #SETTINGS} or the index + {@link #SERVER},
 * so the launcher window needs no knowledge of the layout order. Server icons are monochrome, except that the
 * active one tints towards its own server accent.
 */
public final class Sidebar extends LuxComponent {

    /** The fixed pages; servers follow from {@link #SERVER}. */
    public static final int HOME = 0, SETTINGS = 1, SERVER = 2;

    private static final int ITEM = 44;         // each slot's hit / indicator disc diameter
    private static final int GAP = 14;          // vertical gap between slots

    /** Click tag for the account avatar, distinct from any {@code SERVER + index} and from the fixed slots. */
    private static final int AVATAR = -2;

    private final List<ServerTheme> servers = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    private final Anim.Value indicator = new Anim.Value(0, 12f);   // floating active disc, along the slots
    /**
     * Sized for two servers only until setServers rebuilds it from the real list.
     */
    private Anim.Value[] hover = newHover(2);                      // one per slot, plus the trailing avatar

    private int active = HOME;
    private IntConsumer onSelect = i -> { };
    private Runnable onAvatar = () -> { };

    public Sidebar() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        var listener = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { updateHover(slotAt(e.getY())); }
            @Override public void mouseExited(MouseEvent e) { updateHover(-1); }
            @Override public void mouseClicked(MouseEvent e) {
                int slot = slotAt(e.getY());
                if (slot < 0) return;
                int page = pageOf(slot);
                if (page == AVATAR) onAvatar.run(); else select(page);
            }
        };
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    private static Anim.Value[] newHover(int serverCount) {
        Anim.Value[] v = new Anim.Value[serverCount + 3];     // Home, servers…, Settings, avatar (last)
        for (int i = 0; i < v.length; i++) v[i] = new Anim.Value(0, 16f);
        return v;
    }

    /** Wires the server list and their tooltips. */
    public void setServers(List<ServerTheme> visibleServers, List<String> tooltips) {
        servers.clear();
        servers.addAll(visibleServers);
        tips.clear();
        tips.addAll(tooltips);
        // The array must hold servers.size() + 3 entries, because painting reads hover[n + 2] for
        // the avatar. Rebuilding it also drops any hover glow left from the old list.
        hover = newHover(servers.size());
        if (active >= SERVER + servers.size()) active = HOME;   // the active server is gone: fall back to Home
        // Snap instead of animating, so the disc doesn't glide from a slot position that belonged
        // to the old list.
        indicator.snap(slotOf(active));
        repaint();
    }

    /** Called with {@link #HOME}, {@link #SETTINGS} or a server's index + {@link #SERVER}. */
    public void onSelect(IntConsumer handler) { this.onSelect = handler; }

    /** Called when the account avatar at the foot is clicked. */
    public void onAvatar(Runnable handler) { this.onAvatar = handler; }

    /** Lights the given page and notifies the selection handler if it changed. */
    public void select(int page) {
        // Re-selecting the current page does nothing and does not fire the handler.
        if (page == active) return;
        active = page;
        // The disc glides to the new slot, and the handler sees the page only after active has
        // been updated.
        indicator.set(slotOf(page));
        onSelect.accept(page);
    }

    /** Slot 0 is Home, slots 1..n are the servers, slot n+1 is Settings. */
    private int slotOf(int page) {
        if (page == HOME) return 0;
        if (page == SETTINGS) return servers.size() + 1;
        // A server page maps to the slot after Home, e.g. page 4 (server index 2) is slot 3.
        return 1 + (page - SERVER);
    }

    /** Inverse of {@link #slotOf}; slot n+2 is the avatar. */
    private int pageOf(int slot) {
        int servers = this.servers.size();
        if (slot == 0) return HOME;
        if (slot == servers + 1) return SETTINGS;
        // Only pageOf produces AVATAR; slotOf never receives it.
        if (slot == servers + 2) return AVATAR;
        return SERVER + (slot - 1);
    }

    private float slotY(int slot) {
        int n = servers.size();
        // Home and the servers stack from y = 30 with a 58 px pitch (ITEM + GAP), so slot 2 sits
        // at 146. Settings and the avatar are measured up from the bottom edge instead.
        if (slot <= n) return 30 + slot * (ITEM + GAP);
        if (slot == n + 1) return getHeight() - 112;    // Settings
        return getHeight() - 60;                         // avatar, anchored to the foot
    }

    private float indicatorY() {
        float a = indicator.get();
        // hi is capped at the Settings slot, so the disc never heads toward the avatar. A value of
        // 1.5 sits halfway between slotY(1) and slotY(2).
        int lo = (int) Math.floor(a), hi = Math.min(servers.size() + 1, lo + 1);
        return Anim.lerp(slotY(lo), slotY(hi), a - lo);
    }

    private int slotAt(int y) {
        for (int s = 0; s <= servers.size() + 2; s++) {
            // Each hit band reaches 4 px beyond the disc on either side, and the first matching
            // slot from the top wins.
            if (y >= slotY(s) - 4 && y <= slotY(s) + ITEM + 4) return s;
        }
        return -1;
    }

    private void updateHover(int slot) {
        // Every other slot eases back to 0, and -1 clears them all.
        for (int i = 0; i < hover.length; i++) hover[i].set(i == slot ? 1 : 0);
        if (slot < 0) {
            setToolTipText(null);
        } else {
            int page = pageOf(slot);
            // The tooltips are indexed by server index, so the list passed to setServers needs an
            // entry for every server.
            setToolTipText(page == HOME ? "Accueil" : page == SETTINGS ? "Paramètres"
                    : page == AVATAR ? "Mon compte" : tips.get(page - SERVER));
        }
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.hq(g0);
        int w = getWidth(), h = getHeight(), n = servers.size();

        Theme.glass(g, this, 0, 0, w, h, w / 2F, 0.9f);

        float cx = w / 2F;

        // Active disc, in neutral white.
        float dy = indicatorY();
        // The disc is painted before the glyphs so they draw on top of it.
        g.setColor(Theme.white(0.12f));
        g.fill(new Ellipse2D.Float(cx - ITEM / 2F, dy, ITEM, ITEM));
        g.setColor(Theme.white(0.16f));
        g.setStroke(new BasicStroke(1));
        g.draw(new Ellipse2D.Float(cx - ITEM / 2F + 0.5f, dy + 0.5f, ITEM - 1, ITEM - 1));

        // Glyphs — slots 0..n+1. The avatar foot (n+2) is painted separately below as a player head.
        int activeSlot = slotOf(active);
        for (int slot = 0; slot <= n + 1; slot++) {
            float h$ = hover[slot].get();
            float slotY = slotY(slot);
            boolean isActive = slot == activeSlot;
            // The active slot gets no hover wash because the indicator disc already covers it.
            if (h$ > 0.01f && !isActive) {
                g.setColor(Theme.white(0.06f * h$));
                g.fill(new Ellipse2D.Float(cx - ITEM / 2F, slotY, ITEM, ITEM));
            }
            // An idle glyph draws at 0.5, rising to 0.9 when fully hovered. The active one is
            // drawn at full strength.
            float strength = isActive ? 1f : 0.5f + 0.4f * h$;
            // Glyphs live in a 24×24 local box, and this translation centres that box on the
            // slot's disc.
            var at = AffineTransform.getTranslateInstance(cx - 12, slotY + ITEM / 2F - 12);
            if (slot >= 1 && slot <= n) {
                ServerTheme s = servers.get(slot - 1);
                g.setColor(isActive ? Theme.mix(s.accent, Theme.TEXT, 0.15f) : Theme.white(strength));
                g.fill(at.createTransformedShape(s.icon()));
            } else {
                g.setColor(Theme.white(strength));
                g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // The else branch only sees slot 0 and slot n + 1, and HOME is 0, so anything that
                // is not Home is Settings.
                g.draw(at.createTransformedShape(slot == HOME ? homeIcon() : gearIcon()));
            }
        }

        // Divider under the servers, only when there are any.
        if (n > 0) {
            g.setColor(Theme.white(0.08f));
            // The divider sits at the bottom of the gap after the last server: slotY(n) + 44 + 14.
            g.fill(new Rectangle2D.Float(cx - 12, slotY(n) + ITEM + GAP, 24, 1));
        }

        // Avatar — the signed-in player's head at the foot, with a soft scale on hover.
        float scale = (ITEM - 10) + 2 * hover[n + 2].get();     // 34, grows to 36 on hover
        Theme.drawHead(g, cx - scale / 2, slotY(n + 2) + ITEM / 2F - scale / 2, scale);

        g.dispose();
    }

    /** A tiny, flat home glyph in its local coordinates; the slot translates and strokes it. */
    private static Shape homeIcon() {
        var p = new Path2D.Float();
        p.moveTo(3, 11); p.lineTo(12, 3.5); p.lineTo(21, 11);      // roof
        p.moveTo(5.5, 9.5); p.lineTo(5.5, 20.5); p.lineTo(18.5, 20.5); p.lineTo(18.5, 9.5);
        p.moveTo(10, 20.5); p.lineTo(10, 14.5); p.lineTo(14, 14.5); p.lineTo(14, 20.5);   // door
        return p;
    }

    /** The settings cog: two rings with eight teeth around them, in its local coordinates. */
    private static Shape gearIcon() {
        var gear = new Path2D.Float();
        gear.append(new Ellipse2D.Float(8.8f, 8.8f, 6.4f, 6.4f), false);
        gear.append(new Ellipse2D.Float(5, 5, 14, 14), false);
        for (int tooth = 0; tooth < 8; tooth++) {
            // Eight teeth at 45° steps, each running out from the outer ring (radius 7) to radius
            // 9.8.
            double a = Math.PI * tooth / 4;
            gear.append(new Line2D.Double(12 + 7.0 * Math.cos(a), 12 + 7.0 * Math.sin(a),
                    12 + 9.8 * Math.cos(a), 12 + 9.8 * Math.sin(a)), false);
        }
        return gear;
    }
}
