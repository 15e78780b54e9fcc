/*
 * Paints a round title-bar button showing an X or a horizontal bar depending on its kind, and runs
 * the supplied action on any click. Mouse enter and exit move an animated hover amount up and
 * down, and each paint reads it to fade in the halo and brighten the glyph.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/** Boutons de la barre de titre (minimiser / fermer) avec halo au survol. */
public final class WindowButton extends LuxComponent {

    public enum Kind { MINIMIZE, CLOSE }

    private final Kind kind;
    /**
     * Hover amount from 0 to 1; mouse enter and exit set its target, and each paint reads its
     * current value.
     */
    private final Anim.Value hover = new Anim.Value(0f, 16f);

    public WindowButton(Kind kind, Runnable action) {
        this.kind = kind;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.set(1f); }
            @Override public void mouseExited(MouseEvent e) { hover.set(0f); }
            @Override public void mouseClicked(MouseEvent e) { action.run(); }
        });
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.hq(g0);
        float h = hover.get();
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = 15f;
        // The halo has a 15 px radius and is centred in the component. It is invisible at hover 0
        // and 10% white at full hover, while the glyph goes from 70% to 100% white.
        g.setColor(Theme.white(0.10f * h));
        g.fill(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
        g.setColor(Theme.white(0.7f + 0.3f * h));
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float s = 6f;
        if (kind == Kind.CLOSE) {
            g.draw(new Line2D.Float(cx - s, cy - s, cx + s, cy + s));
            g.draw(new Line2D.Float(cx - s, cy + s, cx + s, cy - s));
        } else {
            g.draw(new Line2D.Float(cx - s - 1, cy, cx + s + 1, cy));
        }
        g.dispose();
    }
}
