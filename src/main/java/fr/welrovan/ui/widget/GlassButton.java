/*
 * Draws a rounded pill button whose fill, border and label brightness follow two animated values,
 * hover and press, which mouse events move toward 0 or 1. The constructor's listener only sets
 * targets, and paintComponent reads the current values on every paint. The click callback runs on
 * release, and only when the pointer is still over the button.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A pill button with a glass surface that brightens on hover and dims
 * slightly while pressed.
 */
public final class GlassButton extends LuxComponent {

    private final String label;
    private final Anim.Value hover = new Anim.Value(0f, 16f);
    private final Anim.Value press = new Anim.Value(0f, 26f);

    public GlassButton(String label, Runnable onClick) {
        this.label = label;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.set(1f); }
            // Leaving also clears press, so dragging out while the button is held doesn't leave it
            // dimmed.
            @Override public void mouseExited(MouseEvent e)  { hover.set(0f); press.set(0f); }
            @Override public void mousePressed(MouseEvent e) { press.set(1f); }
            @Override public void mouseReleased(MouseEvent e) {
                press.set(0f);
                // Releasing outside the bounds cancels the click, so pressing and then dragging
                // away never runs onClick.
                if (contains(e.getPoint())) onClick.run();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.hq(g);
        // A radius of half the height makes both ends fully round.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        float hv = hover.get(), d = press.get();

        // Glass fill.
        g2.setColor(Theme.white(0.08f + 0.08f * hv - 0.04f * d));
        // The fill alpha set above is 0.08 at rest, 0.16 when hovered and 0.12 when hovered and
        // pressed, so pressing dims the button but leaves it brighter than at rest.
        g2.fill(Theme.round(0, 0, w, h, r));
        // Glass border.
        Theme.glassBorder(g2, 0, 0, w, h, r, 1f + 0.6f * hv);

        // Label brightens on hover.
        Font font = Theme.font(Theme.SEMIBOLD, 13f);
        // Label alpha runs from 0.85 at rest to 1.0 when fully hovered.
        Color labelColor = Theme.white(0.85f + 0.15f * hv);
        Theme.textCentered(g2, label, font, labelColor, w / 2f, h / 2f + 4.5f);
        g2.dispose();
    }
}
