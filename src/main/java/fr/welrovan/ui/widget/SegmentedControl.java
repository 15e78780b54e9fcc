/*
 * Draws a row of equal-width labelled segments with a light pill that slides under the chosen one,
 * and lets the user pick a segment by clicking or with the left and right arrow keys. Mouse, key
 * and focus listeners set the targets of animated values for pill position, per-segment hover and
 * the focus ring. paintComponent reads their current values on each paint. Every change of choice
 * goes through select, which checks bounds and enabled flags, stores the index, moves the pill and
 * then calls the handler registered with onChange.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.function.IntConsumer;

/** contrôle segmenté à pastille indicatrice glissante */
public final class SegmentedControl extends LuxComponent {
    private static final int PAD = 4;

    private final String[] options;
    private final boolean[] enabled;
    /**
     * Holds a segment index as a float; painting multiplies its current value by the segment
     * width, so an in-between value places the pill between two segments while it slides.
     */
    private final Anim.Value indicator;
    private final Anim.Value[] hover;
    private final Anim.Value focus = new Anim.Value(0, 12);

    private int selected;
    private IntConsumer onChange = index -> {};

    public SegmentedControl(String[] options, int selected) {
        this.options = options;
        this.enabled = new boolean[options.length];
        Arrays.fill(enabled, true);
        this.selected = selected;
        this.indicator = new Anim.Value(selected, 13);
        this.hover = new Anim.Value[options.length];
        for (int i = 0; i < options.length; i++) hover[i] = new Anim.Value(0, 16);

        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { updateHover(indexAt(e.getX())); }
            @Override public void mouseExited(MouseEvent e) { updateHover(-1); }
            @Override public void mousePressed(MouseEvent e) {
                select(indexAt(e.getX()));
                requestFocusInWindow();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_LEFT) step(-1);
                if (e.getKeyCode() == KeyEvent.VK_RIGHT) step(1);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { focus.set(1); }
            @Override public void focusLost(FocusEvent e) { focus.set(0); }
        });
    }

    public void onChange(IntConsumer handler) { this.onChange = handler; }

    public int selected() { return selected; }

    public void setOptionEnabled(int index, boolean value) { enabled[index] = value; }

    /**
     * Rejects out-of-range indices (including the -1 from indexAt), disabled options and a
     * disabled component; a valid index equal to the current one still calls the handler.
     */
    public void select(int index) {
        if (index < 0 || index >= options.length || !enabled[index] || !isEnabled()) return;
        selected = index;
        indicator.set(index);
        onChange.accept(index);
    }

    /**
     * Walks from the current selection in the given direction, skipping disabled options: with
     * three options, selection 0 and option 1 disabled, a right step tries 1 and then selects 2.
     * If no enabled option lies that way, nothing changes.
     */
    private void step(int direction) {
        int target = selected + direction;
        while (target >= 0 && target < options.length) {
            if (enabled[target]) { select(target); return; }
            target += direction;
        }
    }

    private float segWidth() { return (getWidth() - PAD * 2f) / options.length; }

    private int indexAt(int x) {
        // Example: a width of 208 with two options gives segments 100 wide, so x = 150 maps to
        // 146/100 → 1. The int cast truncates toward zero, so x just inside the left inset still
        // yields 0.
        int index = (int) ((x - PAD) / segWidth());
        return index >= 0 && index < options.length ? index : -1;
    }

    private void updateHover(int index) {
        for (int i = 0; i < options.length; i++) hover[i].set(i == index && enabled[i] ? 1 : 0);
        // The tooltip appears only over a disabled segment and is cleared elsewhere, including
        // when the pointer leaves (-1).
        setToolTipText(index >= 0 && !enabled[index] ? "Pas assez de mémoire sur ce PC" : null);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = Theme.hq(graphics);
        int W = getWidth();
        int H = getHeight();
        float r = H / 2f;
        g2.setColor(Theme.black(0.35f));
        g2.fill(Theme.round(0, 0, W, H, r));
        Theme.glassBorder(g2, 0, 0, W, H, r, 1f);

        float segW = segWidth();
        float innerH = H - PAD * 2f;
        float innerR = innerH / 2f;
        Font font = Theme.font(Theme.SEMIBOLD, 13f);
        float textY = H / 2f + 4.5f;

        // surbrillance survol
        for (int i = 0; i < options.length; i++) {
            float h = hover[i].get();
            if (h > .01f) {
                g2.setColor(Theme.white(0.07f * h));
                g2.fill(new RoundRectangle2D.Float(PAD + i * segW, PAD, segW, innerH, innerR * 2, innerR * 2));
            }
            // Enabled labels brighten from 0.6 to 1.0 opacity with hover (h = 0.5 gives 0.8);
            // disabled ones stay at 0.2.
            float alpha = enabled[i] ? 0.6f + 0.4f * h : 0.2f;
            Theme.textCentered(g2, options[i], font, Theme.white(alpha), PAD + i * segW + segW / 2f, textY);
        }

        // pastille indicatrice glissante
        RoundRectangle2D.Float pill = new RoundRectangle2D.Float(
                PAD + indicator.get() * segW, PAD, segW, innerH, innerR * 2, innerR * 2);
        g2.setColor(new Color(0xF2F2F2));
        g2.fill(pill);
        Shape oldClip = g2.getClip();
        // Every label is redrawn in dark ink clipped to the pill, so whatever text the pill covers
        // turns dark even mid-slide, while the rest keeps the light version drawn before.
        g2.clip(pill);
        for (int i = 0; i < options.length; i++) {
            Theme.textCentered(g2, options[i], font, new Color(0x0A0A0A), PAD + i * segW + segW / 2f, textY);
        }
        // The clip is restored before the focus ring, which lies 2 px outside the pill and would
        // otherwise be cut off.
        g2.setClip(oldClip);

        if (focus.get() > .01f) {
            g2.setStroke(new BasicStroke(1.5f));
            g2.setColor(Theme.white(0.4f * focus.get()));
            g2.draw(new RoundRectangle2D.Float(
                    PAD + indicator.get() * segW - 2, PAD - 2, segW + 4, innerH + 4,
                    innerR * 2 + 4, innerR * 2 + 4));
        }
        g2.dispose();
    }
}
