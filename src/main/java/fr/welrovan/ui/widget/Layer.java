package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Scene;
import fr.welrovan.ui.Theme;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A full-size container that is shown or hidden with an animated crossfade and
 * a gentle horizontal slide.
 *
 * <p>The motion is driven off {@link Anim#time()}. {@link #display} sets the
 * target; a pending show starts only once the layer it waits for has fully
 * faded out.
 */
public class Layer extends JComponent {

    /**
     * Durations are for a full 0-to-1 change and are scaled by the distance actually travelled.
     */
    private static final float OUT = 0.15f, IN = 0.30f; // seconds for a full fade out / in

    private final int direction;
    private float from, to;
    private float start, duration;
    private Layer waitFor;
    private boolean pendingShow;

    /** Picture of the layer's contents, captured once per transition and
     *  blitted with the fading alpha while the layer animates. */
    private Image snapshot;
    private boolean snapshotValid;
    /** Glass regions registered while capturing the snapshot; they are
     *  re-registered with the scene each frame, scaled by the visibility. */
    private final List<float[]> snapshotGlass = new ArrayList<>();

    /** @param direction +1 slides content in from the right, -1 from the left */
    public Layer(boolean visible, int direction) {
        this.direction = direction;
        this.from = this.to = visible ? 1f : 0f;
        setLayout(null);
        setOpaque(false);
        setVisible(visible);
        Anim.add(dt -> {
            // Deferred show: wait until the layer being replaced has faded out.
            if (pendingShow && (waitFor == null || waitFor.visibility() == 0f)) {
                pendingShow = false;
                setVisible(true);
                animate(1f, IN);
            }
            float v = visibility();
            // Hiding the component only once the fade reaches 0 lets it keep painting while fading
            // out.
            if (to == 0f && v == 0f && isVisible()) setVisible(false);
            // Keep requesting frames while the visibility is still moving toward its target.
            if (v != to) Anim.keepAlive();
        });
    }

    /** Show or hide the layer, sequencing the show after {@code after} finished hiding. */
    public void display(boolean show, Layer after) {
        if (show) {
            waitFor = after;
            pendingShow = true;
        } else {
            // Hiding cancels any show still waiting for another layer.
            pendingShow = false;
            animate(0f, OUT);
        }
    }

    private void animate(float target, float speed) {
        from = visibility();
        to = target;
        start = Anim.time();
        // Hiding from 0.6 takes 0.15 × 0.6 = 0.09 s; with no distance the duration is 0.
        duration = speed * Math.abs(to - from);
        // A new transition forces the next frame to recapture the contents.
        snapshotValid = false;
        Anim.keepAlive();
    }

    private float visibility() {
        // Zero duration returns the target directly and avoids dividing by zero.
        if (duration <= 0f) return to;
        float t = Anim.clamp01((Anim.time() - start) / duration);
        // Showing eases out cubically, while hiding starts slowly and accelerates (t²).
        float eased = to > from ? Anim.easeOutCubic(t) : t * t;
        return Anim.lerp(from, to, eased);
    }

    @Override
    public void paint(Graphics gr) {
        float v = visibility();
        if (v < 0.005f) { snapshotValid = false; return; }       // fully hidden
        // At full visibility the contents draw directly, and the snapshot is recaptured at the
        // next transition.
        if (v >= 0.999f) { snapshotValid = false; super.paint(gr); return; } // rest: direct draw

        // During a transition the contents are drawn once into an offscreen
        // image, which is then blitted with the fading alpha each frame.
        if (!snapshotValid || snapshotLost()) capture((Graphics2D) gr);
        Scene cur = Scene.current;
        // The sixth value of each region is scaled by the visibility, so the glass fades with the
        // layer.
        if (cur != null) for (float[] g : snapshotGlass)
            cur.registerGlass(g[0], g[1], g[2], g[3], g[4], g[5] * v);

        Graphics2D g = (Graphics2D) gr.create();
        g.setComposite(AlphaComposite.SrcOver.derive(v));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The slide is 28 px at zero visibility and 0 at full; v = 0.5 with direction -1 shifts by
        // -14 px.
        g.translate((1f - v) * 28f * direction, 0);
        g.drawImage(snapshot, 0, 0, getWidth(), getHeight(), null);
        g.dispose();
    }

    private boolean snapshotLost() {
        // Only volatile images can lose their contents.
        if (!(snapshot instanceof VolatileImage)) return false;
        VolatileImage vi = (VolatileImage) snapshot;
        return vi.contentsLost() || vi.validate(getGraphicsConfiguration()) != VolatileImage.IMAGE_OK;
    }

    /** Draws the layer's contents into {@link #snapshot} and records the glass
     *  regions registered meanwhile into {@link #snapshotGlass}. */
    private void capture(Graphics2D frame) {
        double rasterScale = frame.getTransform().getScaleX();
        GraphicsConfiguration gc = getGraphicsConfiguration();
        // Logical size when a graphics configuration is available,
        // otherwise the size scaled to the target raster.
        int tw = gc != null ? getWidth() : (int) Math.ceil(getWidth() * rasterScale);
        int th = gc != null ? getHeight() : (int) Math.ceil(getHeight() * rasterScale);
        // Recreate when the size changes or the volatile image no longer fits the current
        // configuration.
        if (snapshot == null || snapshot.getWidth(null) != tw || snapshot.getHeight(null) != th
                || (snapshot instanceof VolatileImage
                && ((VolatileImage) snapshot).validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE))
            snapshot = gc != null
                    ? gc.createCompatibleVolatileImage(tw, th, Transparency.TRANSLUCENT)
                    : new java.awt.image.BufferedImage(tw, th, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) snapshot.getGraphics();
        // Clearing wipes the previous capture so transparent areas stay transparent.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, getWidth() * 4, getHeight() * 4);       // generous over-fill to cover scaled rasters
        g.setComposite(AlphaComposite.SrcOver);
        double snapshotScale = g.getTransform().getScaleX();
        if (snapshotScale < rasterScale - 0.01) g.scale(rasterScale / snapshotScale, rasterScale / snapshotScale);  // fractional scale: catch up to the frame raster
        snapshotGlass.clear();
        List<float[]> prev = Theme.glassCollector;
        // Glass registered while painting is redirected into the snapshot list; the finally block
        // restores the previous collector even if painting throws.
        Theme.glassCollector = snapshotGlass;
        try { super.paint(g); } finally { Theme.glassCollector = prev; g.dispose(); }
        snapshotValid = true;
    }
}
