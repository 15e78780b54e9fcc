/*
 * A rounded capsule button that shows a head image and the account name when one is set, or a
 * drawn silhouette and "Se connecter" otherwise. The mouse listener only moves two animated
 * values, hover and press, toward 0 or 1; paintComponent reads them on each paint to brighten,
 * thicken the border and shrink the chip. setAccountName switches between the two states and
 * repaints. preferredWidth measures the same label that paintComponent draws.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

/**
 * Capsule « Mon compte » : tête Minecraft + pseudo quand on est connecté,
 * libellé « Se connecter » sinon. Height 32.
 */
public final class AccountChip extends LuxComponent {
    public static final int HEIGHT = 32;
    private static final Font FONT = Theme.font(Theme.SEMIBOLD, 13f);

    /**
     * Both values are read on every paint as a blend from idle (0) to hovered or pressed (1).
     */
    private final Anim.Value hover = new Anim.Value(0f, 16f);
    private final Anim.Value press = new Anim.Value(0f, 26f);
    /** Pseudo affiché ; null = non connecté. */
    private String name;

    public AccountChip(final Runnable action) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.set(1f); }
            // Leaving the chip also clears press, so it returns to full size even if the button is
            // still held.
            @Override public void mouseExited(MouseEvent e) { hover.set(0f); press.set(0f); }
            @Override public void mousePressed(MouseEvent e) { press.set(1f); }
            @Override public void mouseReleased(MouseEvent e) {
                press.set(0f);
                // The release reaches this component even when the pointer is outside it, so the
                // contains check runs the action only for a press and release made over the chip.
                if (contains(e.getPoint())) action.run();
            }
        });
        setToolTipText("Mon compte");
    }

    public void setAccountName(String accountName) {
        name = accountName;
        setToolTipText(accountName == null ? "Se connecter avec un compte portail.example" : "Mon compte");
        repaint();
    }

    private String label() {
        return name == null ? "Se connecter" : name;
    }

    /** Largeur lisible pour le libellé courant, padding inclus. */
    public int preferredWidth() {
        // A throwaway 1×1 image supplies a Graphics for text measurement, so the width can be
        // computed before the chip is shown.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        float tw = Theme.textWidth(g, FONT, label());
        g.dispose();
        int pad = name == null ? 14 : 30; // place du chevron incluse quand connecté
        // Layout is a 5 px inset, the 22 px avatar, a 10 px gap, the text, then padding. For
        // example, text of 60.2 px when connected gives 5+22+10+60.2+30 = 127.2, rounded up to
        // 128.
        return (int) Math.ceil(5 + 22 + 10 + tw + pad);
    }

    @Override
    protected void paintComponent(Graphics gg) {
        Graphics2D g = Theme.hq(gg);
        float W = getWidth(), H = getHeight();
        float h = hover.get();
        // At full press the chip is 97% of its size. The translate, scale, translate sequence
        // keeps it shrinking around its centre.
        float scale = 1f - 0.03f * press.get();
        g.translate(W / 2f, H / 2f);
        g.scale(scale, scale);
        g.translate(-W / 2f, -H / 2f);

        g.setColor(Theme.white(0.07f + 0.07f * h));
        // A corner radius of H/2 makes both ends fully round.
        g.fill(Theme.round(0, 0, W, H, H / 2f));
        Theme.glassBorder(g, 0, 0, W, H, H / 2f, 1f + h * 0.8f);

        float ax = 5, ay = 5, as = 22;
        if (name != null) {
            Theme.drawHead(g, ax, ay, as);
        } else {
            // Silhouette sobre (tête + épaules) pour l'état déconnecté.
            g.setColor(Theme.white(0.12f + 0.06f * h));
            g.fill(new Ellipse2D.Float(ax, ay, as, as));
            g.setColor(Theme.white(0.75f + 0.25f * h));
            g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float cx = ax + as / 2f;
            g.draw(new Ellipse2D.Float(cx - 3.5f, ay + 5f, 7f, 7f));
            Path2D shoulders = new Path2D.Float();
            shoulders.moveTo(cx - 6f, ay + 18f);
            shoulders.quadTo(cx, ay + 11.5f, cx + 6f, ay + 18f);
            g.draw(shoulders);
        }

        Theme.text(g, label(), FONT, Theme.white(0.88f + 0.12f * h),
                ax + as + 10, H / 2f + 4.5f);

        if (name != null) {
            // Chevron discret.
            float cxp = W - 15f, cyp = H / 2f + h;
            g.setColor(Theme.white(0.55f + 0.4f * h));
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Float(cxp - 3.5f, cyp - 1.5f, cxp, cyp + 2f));
            g.draw(new Line2D.Float(cxp, cyp + 2f, cxp + 3.5f, cyp - 1.5f));
        }
        g.dispose();
    }
}
