package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Base class for components: transparent by default and supporting a simple
 * "intro" animation (fade + rise).
 */
public abstract class LuxComponent extends JComponent {

    private float introDelay;

    protected LuxComponent() {
        setOpaque(false);
    }

    /** Sets the intro delay and returns {@code this} for chaining. */
    @SuppressWarnings("unchecked")
    public <T extends LuxComponent> T intro(float delaySeconds) {
        introDelay = delaySeconds;
        // Unchecked cast: the caller's T must match the actual class, or the call site throws
        // ClassCastException.
        return (T) this;
    }

    @Override
    public void paint(Graphics g) {
        float k = Anim.intro(introDelay);
        // Nothing is painted until the intro factor passes 0.001.
        if (k <= 0.001f) return;
        Graphics2D g2 = (Graphics2D) g.create();
        if (k < 1f) {
            g2.setComposite(AlphaComposite.SrcOver.derive(k));
            // The component rises as it fades in; at k = 0.5 it sits 7 px lower.
            g2.translate(0, (1f - k) * 14f);
        }
        super.paint(g2);
        g2.dispose();
    }
}
