/*
 * A notification that slides in, counts down and removes itself. show() sizes the component around
 * its text, centres it on centerX at top, restarts the clock and raises the shown target to 1. An
 * Anim callback registered in the constructor lowers that target once DURATION has passed on
 * Anim's clock, and a click lowers it early. Once the fade drops below 0.01 the component is
 * hidden.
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
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * An unobtrusive notification that slides down from the top. It dismisses itself after a few seconds,
 * can be clicked to dismiss early, and owns no state the owner has to track.
 */
public final class Toast extends LuxComponent {

    /**
     * Lifetime on Anim.time(), also the divisor of the countdown bar.
     */
    private static final float DURATION = 6.5f;
    private static final int HEIGHT = 60;

    private final Anim.Value shown = new Anim.Value(0, 11f);
    private String title = "", message = "";
    private float shownAt;

    private final int centerX, top;

    public Toast(int centerX, int top) {
        this.centerX = centerX;
        this.top = top;
        setVisible(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { shown.set(0); }
        });
        Anim.add(t -> {
            if (shown.target() > 0 && Anim.time() - shownAt > DURATION) shown.set(0);
            // Hiding waits until the fade is nearly done, so the exit animation still plays.
            if (shown.target() == 0 && shown.get() < 0.01f && isVisible()) setVisible(false);
        });
    }

    /** Shows a new toast, replacing one already up. */
    public void show(String title, String message) {
        this.title = title;
        this.message = message != null ? message : "";
        // A 1x1 off-screen graphics gives font metrics before the component is laid out.
        var probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        float width = Math.max(Theme.textWidth(probe, Theme.font(Theme.SEMIBOLD, 14), title),
                Theme.textWidth(probe, Theme.font(Theme.REGULAR, 12.5f), this.message));
        probe.dispose();
        // Widest text plus 96 of padding, capped at 640; a 300 wide title gives 396.
        int toastWidth = (int) Math.min(640, width + 24 + 38 + 34);
        setBounds(centerX - toastWidth / 2, top, toastWidth, HEIGHT);
        // Each call restarts the clock, so a replacing toast gets its full lifetime.
        shownAt = Anim.time();
        shown.set(1);
        setVisible(true);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        float a = shown.get();
        if (a < 0.01f) return;
        // Keeps frames coming while up, so the countdown bar keeps shrinking.
        if (shown.target() > 0) Anim.keepAlive();

        Graphics2D g = Theme.hq(g0);
        Theme.alpha(g, a);
        // Slides down from 16 above as a rises; at a = 0.5 the offset is -8.
        g.translate(0, (1 - a) * -16);

        int w = getWidth(), h = getHeight();
        Theme.glass(g, this, 0, 0, w, h, h / 2f, 1.20f);

        float cx = 32, cy = h / 2f;
        g.setColor(Theme.white(0.90f));
        g.fill(new Ellipse2D.Float(cx - 12, cy - 12, 24, 24));
        g.setColor(Theme.black(0.90f));
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Float(cx, cy - 6, cx, cy + 1.5f));
        g.fill(new Ellipse2D.Float(cx - 1.4f, cy + 4.2f, 2.8f, 2.8f));

        var title = Theme.font(Theme.SEMIBOLD, 14);
        var message = Theme.font(Theme.REGULAR, 12.5f);
        if (this.message.isEmpty()) {
            Theme.text(g, this.title, title, Theme.TEXT, 56, h / 2f + 5);
        } else {
            Theme.text(g, this.title, title, Theme.TEXT, 56, h / 2f - 3);
            Theme.text(g, Theme.ellipsize(g, message, this.message, w - 76), message, Theme.TEXT_DIM, 56, h / 2f + 15);
        }

        // Falls from 1 to 0 over DURATION; halfway, the bar spans half of w - h.
        float remaining = 1 - Anim.clamp01((Anim.time() - shownAt) / DURATION);
        g.setColor(Theme.white(0.25f));
        g.fill(new Rectangle2D.Float(h / 2f, h - 3, (w - h) * remaining, 1.5f));

        g.dispose();
    }
}
