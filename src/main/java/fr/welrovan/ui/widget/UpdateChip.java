package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/**
 * The discreet gold "Mettre à jour" pill shown once an update is ready. It carries a tiny download glyph
 * and a gold tint so it reads as an action, and it fades + scales in rather than popping.
 * Clicking it runs the given action.
 */
public final class UpdateChip extends LuxComponent {

    public static final int HEIGHT = 32;

    private static final Font FONT = Theme.font(Theme.SEMIBOLD, 13);
    private static final String LABEL = "Mettre à jour";

    private final Anim.Value hover = new Anim.Value(0, 16f);
    private final Anim.Value press = new Anim.Value(0, 26f);
    private final Anim.Value shown = new Anim.Value(0, 8f);   // 0 = hidden, eases to 1 when presented

    public UpdateChip(Runnable runAction) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setVisible(false);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.set(1); }
            // Leaving the chip also clears press, so the dip doesn't stay stuck when the button is
            // released outside.
            @Override public void mouseExited(MouseEvent e) { hover.set(0); press.set(0); }
            @Override public void mousePressed(MouseEvent e) { press.set(1); }
            @Override public void mouseReleased(MouseEvent e) {
                press.set(0);
                // The action runs only if the release lands inside the chip, so dragging off
                // before releasing cancels the click.
                if (contains(e.getPoint())) runAction.run();
            }
        });
    }

    /** Surfaces the chip, announcing {@code version} in its tooltip. */
    public void present(String version) {
        setToolTipText("La version " + version + " de RS Launcher est prête : clique pour redémarrer le launcher");
        setVisible(true);
        // The chip is made visible first so that painting starts driving the fade from 0.
        shown.set(1);
    }

    /** The pill's natural width, for layout. */
    public int preferredWidth() {
        var probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        float label = Theme.textWidth(probe, FONT, LABEL);
        probe.dispose();
        // For example, a 60 px label gives a width of 112.
        return (int) Math.ceil(20 + 14 + 4 + label + 14);         // padL + glyph + gap + label + padR
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.hq(g0);
        float w = getWidth(), h = getHeight();
        float hov = hover.get();
        float appear = shown.get();
        if (appear < 0.999f) Anim.keepAlive();      // drive the fade / scale-in to completion

        Theme.alpha(g, Anim.clamp01(appear));       // fade in / out
        // The scale grows from 0.92 to 1.0 as the chip appears. A full press then takes 3 % off,
        // so a shown, pressed chip draws at 0.97.
        float s = 0.92f + 0.08f * appear;           // and a gentle scale-in
        s *= 1f - 0.03f * press.get();              // press dip
        // Translating to the centre and back makes the scaling happen around the pill's centre
        // rather than its top-left corner.
        g.translate(w / 2, h / 2);
        g.scale(s, s);
        g.translate(-w / 2, -h / 2);

        // Tinted gold fill + border, brighter on hover, with a slow "breathing" pulse so it never goes fully static.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Anim.time() * 2.2f);
        g.setColor(new Color(0.8784314f, 0.64705884f, 0.23529412f, 0.14f + 0.08f * hov + 0.05f * pulse));
        g.fill(Theme.round(0, 0, w, h, h / 2));
        g.setStroke(new BasicStroke(1));
        g.setColor(new Color(0.8784314f, 0.64705884f, 0.23529412f, 0.45f + 0.35f * hov));
        g.draw(Theme.round(0.5f, 0.5f, w - 1, h - 1, h / 2));

        // Download glyph: a gold dot with a dark arrow into it.
        float gx = 22, gy = h / 2f;
        g.setColor(Theme.AMBER);
        g.fill(new Ellipse2D.Float(gx - 8, gy - 8, 16, 16));
        g.setColor(new Color(0x14100A));
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float dy = hov * 1f;                        // the arrow drops a hair on hover
        g.draw(new Line2D.Float(gx, gy - 4 + dy, gx, gy + 3 + dy));
        g.draw(new Line2D.Float(gx - 3, gy + 0 + dy, gx, gy + 3 + dy));
        g.draw(new Line2D.Float(gx + 3, gy + 0 + dy, gx, gy + 3 + dy));

        // Light label that brightens on hover.
        Theme.text(g, LABEL, FONT, Theme.white(0.90f + 0.10f * hov), 20 + 14 + 4, h / 2f + 4.5f);
        g.dispose();
    }
}
