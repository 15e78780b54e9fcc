/*
 * Animated backdrop art drawn in two stages. paint() takes the clock from Anim.time() and, at most
 * 24 times a second, calls render() to redraw a half-resolution buffer. It then upscales that
 * buffer, adds full-size scanlines and, now and then, a brief darkening. The constructor draws
 * three seamless skyline tiles once, then the dust specks, all from one seeded Random. The tiles
 * and specks are made in a fixed order, so the same seed and size always give the same scene. Lit
 * windows are recorded while the middle tile is built, and render() scrolls them in step with that
 * tile.
 */
package fr.welrovan.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Shared procedural server artwork.
 *
 * Parallax skyline layers, a warm halo, flickering window lights, a blocky
 * moon, floating dust, scanlines, and a faint screen flicker.
 */
public final class ApocalypseArt implements ServerArt {

    /**
     * Divisor from display size to buffer size: a 640x360 display renders into a 320x180 buffer.
     */
    private static final int DOWN = 2;
    /**
     * Render cap: at least 1/24 s (about 0.042 s) must pass between buffer redraws.
     */
    private static final float MAX_FPS = 24f;

    private final int w, h;      // displayed size
    private final int bw, bh;    // reusable drawing buffer
    private final BufferedImage buffer;
    private final BufferedImage scanlines;
    private final BufferedImage[] layers = new BufferedImage[3];
    /**
     * Scroll speeds in buffer pixels per second for layers 0..2. Nearer layers move faster, which
     * gives the parallax.
     */
    private final float[] speeds = {1.2f, 3.2f, 6.5f};
    /**
     * Entries are {x, y, seed} in middle-tile coordinates. Only layer 1 is built with
     * windows=true, so only that layer adds entries here.
     */
    private final List<int[]> litWindows = new ArrayList<>();
    /**
     * Each speck is {x, y, speed px/s, phase radians, ember flag 1 or 0}; about 12% are embers.
     */
    private final float[][] dust;
    /**
     * Starts at -1 so the first paint() renders, because t - (-1) always reaches 1/24.
     */
    private float lastRender = -1;

    public ApocalypseArt(int displayWidth, int displayHeight, long seed) {
        w = displayWidth;
        h = displayHeight;
        // Rendered at reduced resolution, then upscaled when painted.
        bw = Math.max(1, displayWidth / DOWN);
        bh = Math.max(1, displayHeight / DOWN);
        buffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(seed);
        // Each skyline call consumes numbers from r, so changing the call order or arguments
        // changes every later layer and the dust.
        layers[0] = skyline(r, new Color(0x2B231A), 0.80f, 0.28f, 0.58f, false, false);
        layers[1] = skyline(r, new Color(0x17130F), 0.90f, 0.18f, 0.42f, true, false);
        layers[2] = skyline(r, new Color(0x080706), 1.00f, 0.06f, 0.20f, false, true);
        scanlines = scanlines(displayWidth, displayHeight);
        // One speck per 3600 display pixels, but at least 20; for example, 640x360 gives 64.
        dust = new float[Math.max(20, displayWidth * displayHeight / 3600)][];
        for (int i = 0; i < dust.length; i++) {
            dust[i] = new float[]{
                r.nextFloat() * bw,
                r.nextFloat() * bh,
                3f + r.nextFloat() * 9f,
                r.nextFloat() * 6.28f,
                r.nextFloat() < 0.12f ? 1f : 0f
            };
        }
    }

    /**
     * Draws translated to {@code (destinationX, destinationY)}. The buffer is
     * re-rendered at most {@value #MAX_FPS} times per second.
     */
    @Override
    public void paint(Graphics2D dest, float destinationX, float destinationY) {
        float t = Anim.time();
        // Between renders, paint() just redraws the last buffer.
        if (t - lastRender >= 1f / MAX_FPS) {
            lastRender = t;
            try {
                render(t);
            } catch (RuntimeException ignored) {
                // A failed frame keeps the last buffer; the next frame tries again.
            }
        }
        // The caller's interpolation hint is saved and restored afterwards; if it was unset,
        // bilinear is set in its place.
        Object oldInterpolation = dest.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        dest.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Nearest-neighbour scaling keeps the half-resolution pixels as crisp 2x2 blocks.
        dest.drawImage(buffer, Math.round(destinationX), Math.round(destinationY), w, h, null);
        dest.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                oldInterpolation != null ? oldInterpolation : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Scanlines are built at display size, so they are drawn without scaling, at full
        // resolution.
        dest.drawImage(scanlines, Math.round(destinationX), Math.round(destinationY), null);

        // For the first 0.22 s of every 7.3 s period, a black veil of alpha 0.10 to 0.22 is laid
        // over the art. keepAlive() keeps the Anim loop at its fast rate so the veil's flicker
        // shows.
        float flame = t % 7.3f;
        if (flame < 0.22f) {
            Composite old = dest.getComposite();
            // The veil alpha is multiplied by any alpha the caller set, so faded art stays faded.
            float inherited = old instanceof AlphaComposite composite ? composite.getAlpha() : 1f;
            dest.setComposite(AlphaComposite.SrcOver.derive(inherited * (0.10f + 0.12f * (float) Math.abs(Math.sin(flame * 90f)))));
            dest.setColor(Color.BLACK);
            dest.fill(new Rectangle2D.Float(destinationX, destinationY, w, h));
            dest.setComposite(old);
            Anim.keepAlive();
        }
    }

    private void render(float t) {
        Graphics2D g = buffer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Sky & warm moon halo
        g.setPaint(new LinearGradientPaint(0, 0, 0, bh,
            new float[]{0f, 0.45f, 0.72f, 1f},
            new Color[]{ new Color(0x0A0907), new Color(0x221B13), new Color(0x3D2F1C), new Color(0x100D0A) }));
        g.fillRect(0, 0, bw, bh);

        // Moon: nested square pixel blocks inside a pulsing halo.
        float sx = bw * 0.73f + (float) Math.sin(t * 0.15) * 3f,
              sy = bh * 0.27f,
              pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.9);
        float r = bh * 0.75f;
        g.setPaint(new RadialGradientPaint(new Point2D.Float(sx, sy), r,
            new float[]{0f, 0.35f, 1f},
            new Color[]{ amber(0.42f * pulse), amber(0.12f * pulse), amber(0f) }));
        g.fill(new Rectangle2D.Float(sx - r, sy - r, r * 2f, r * 2f));
        // Clearing bit 0 makes the size even. With bh=180, 28.8 rounds to 29, which becomes 28;
        // the notch is 6, leaving a 16-pixel bright core.
        int moonSize = Math.max(4, Math.round(bh * 0.16f) & ~1);
        int moonX = Math.round(sx - moonSize / 2f);
        int moonY = Math.round(sy - moonSize / 2f);
        int notch = Math.max(1, Math.round(moonSize * 0.20f));
        g.setColor(new Color(217, 168, 94, 150));
        g.fillRect(moonX - 1, moonY - 1, moonSize + 2, moonSize + 2);
        g.setColor(new Color(228, 191, 126, 215));
        g.fillRect(moonX, moonY, moonSize, moonSize);
        g.setColor(new Color(246, 226, 180, 225));
        g.fillRect(moonX + notch, moonY + notch, moonSize - 2 * notch, moonSize - 2 * notch);

        // Drifting embers / ash clouds
        for(int i=0; i<3; i++) {
            float cloudY = bh*(0.30f + 0.14f*i);
            // The x position wraps over bw+240 and is offset by -120, so each cloud drifts right
            // from off-screen left to off-screen right.
            float cloudX = (t*(4+i*3) + i*170) % (bw+240) - 120;
            g.setPaint(new RadialGradientPaint(new Point2D.Float(cloudX, cloudY), bw*0.30f,
                new float[]{0f, 1f}, new Color[]{ amber(0.06f), amber(0f) }));
            g.fill(new Rectangle2D.Float(cloudX-bw*0.30f, cloudY-bw*0.30f, bw*0.6f, bw*0.6f));
        }

        drawLayer(g, 0, t); // Farthest skyline

        // Distant glow
        g.setPaint(new GradientPaint(0, bh*0.62f, amber(0f), 0, bh*0.86f, amber(0.16f)));
        // The glow band covers 0.62 to 0.92 of the height, between the far and middle layers.
        g.fillRect(0, (int)(bh*0.62f), bw, (int)(bh*0.30f));

        drawLayer(g, 1, t); // Middle skyline

        // Lit windows scroll with the middle layer's tile.
        int layerWidth = layers[1].getWidth();
        // This is the same offset drawLayer uses for index 1, so the windows stay fixed to their
        // buildings.
        int midOffset = (int) (t * speeds[1] % layerWidth);
        for (int[] window : litWindows) {
            // Each window's seed sets both its flicker rate and its phase. floor(t*0.4) steps
            // every 2.5 s, so each window dims to a quarter for 2.5 s in every 22.5 s.
            float flicker = 0.55f + 0.45f * (float) Math.sin(t * (2.1 + window[2] % 5) + window[2]);
            if ((window[2] + (int) (t * 0.4)) % 9 == 0) flicker *= 0.25f;
            g.setColor(amber(0.75f * flicker));
            // Window x values lie in [0, tileWidth), so copies one tile to the left and right
            // cover the wrap. The -3 bound lets a 2-pixel window that is partly on screen still be
            // drawn.
            for (int copy = -1; copy <= 1; copy++) {
                int x = window[0] - midOffset + copy * layerWidth;
                if (x > -3 && x < bw) {
                    g.fillRect(x, window[1], 2, 2);
                }
            }
        }

        drawLayer(g, 2, t); // Nearest layer

        // Floating ash specks
        for (float[] speck : dust) {
            // Java's % keeps the sign of the left operand, so adding bw and taking % again brings
            // the value back into [0, bw). Specks drift left and, more slowly, downward with a
            // sine wobble.
            float curX = ((speck[0] - t * speck[2]) % bw + bw) % bw;
            float curY = ((speck[1] + t * speck[2] * 0.35f + (float) Math.sin(t + speck[3]) * 2f) % bh + bh) % bh;
            float a = 0.25f + 0.35f * (float) Math.sin(t * 1.7 + speck[3]);
            // Alpha a ranges from -0.10 to 0.60. Embers add 0.4 and are clamped; pale specks halve
            // it and clamp it at 0 so Color does not reject it.
            g.setColor(speck[4] > 0f ? amber(Math.min(1f, a + 0.4f)) : new Color(1f, 0.95f, 0.85f, Math.max(0f, a * 0.5f)));
            
            // Drawn at whole pixels
            g.fillRect((int) curX, (int) curY, 1, 1);
        }

        // Vignette darkening the corners
        g.setPaint(new RadialGradientPaint(new Point2D.Float(bw*0.5f, bh*0.45f), bw*0.7f, new float[]{0.5f,1f}, new Color[]{ new Color(0,0,0,0), new Color(0,0,0,150) }));
        g.fillRect(0,0,bw,bh);

        g.dispose();
    }

    private void drawLayer(Graphics2D dest, int index, float t) {
        BufferedImage img = layers[index];
        int layerW = img.getWidth();
        // sx lies in (-layerW, 0] and the tile is at least bw wide, so two copies always cover the
        // whole buffer width.
        int sx = -(int) (t * speeds[index] % layerW);
        dest.drawImage(img, sx, 0, null);
        dest.drawImage(img, sx + layerW, 0, null);
    }

    /** A seamless tiled layer of jagged rectangle skylines. */
    private BufferedImage skyline(Random r, Color color, float hFrac, float minH, float maxH,
                                  boolean windows, boolean varied) {
        // Keep a full seamless tile. Buildings can run past the tile edge, so
        // each one is also drawn one period to the left to fill the wrap.
        int tileWidth = Math.max(bw, 160);
        // The tile is at least 160 wide and at least the buffer width, which is what drawLayer's
        // two-copy cover depends on.
        BufferedImage img = new BufferedImage(tileWidth, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        int baseY = (int) (bh * hFrac);
        int x = 0;
        while (x < tileWidth) {
            // Building widths are 8..29 for the varied layer and 8..33 otherwise.
            int bwidth = 8 + r.nextInt(varied ? 22 : 26);
            float bhFrac = minH + r.nextFloat() * (maxH - minH);
            int top = baseY - (int) (bh * bhFrac);
            // Copy 1 is the same building shifted one tile left, so a building that runs past the
            // right edge shows again at the left. Windows are recorded only for copy 0, in tile
            // coordinates.
            for (int copy = 0; copy < 2; copy++) {
                int bx = x - copy * tileWidth;
                g.fillRect(bx, top, bwidth, bh - top);
                for (int wx = 0; wx < bwidth; wx += 2) {
                    // Each 2-pixel roof column has a 35% chance of a notch 2, 4, 6 or 8 pixels
                    // deep, cleared to transparent.
                    int notchH = r.nextFloat() < 0.35f ? (1 + r.nextInt(4)) * 2 : 0;
                    if (notchH > 0) {
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(bx + wx, top, 2, notchH);
                        g.setComposite(AlphaComposite.SrcOver);
                    }
                }
                if (windows && copy == 0) {
                    for (int wy = top + 5; wy < baseY - 4; wy += 5)
                        for (int wx = bx + 2; wx < bx + bwidth - 3; wx += 4) {
                            float roll = r.nextFloat();
                            // Each window cell is punched out 45% of the time, recorded as lit 4%
                            // of the time with a seed of 0..999, and otherwise left solid.
                            if (roll < 0.45f) {
                                g.setComposite(AlphaComposite.Clear);
                                g.fillRect(wx, wy, 2, 2);
                                g.setComposite(AlphaComposite.SrcOver);
                            } else if (roll < 0.49f)
                                litWindows.add(new int[]{wx, wy, r.nextInt(1000)});
                        }
                }
            }
            // Non-varied layers give 25% of buildings a 1-pixel antenna 6..15 tall, with an
            // optional 5-pixel crossbar.
            if (!varied && r.nextFloat() < 0.25f) {
                int ax = x + bwidth / 2, ah = 6 + r.nextInt(10);
                g.fillRect(ax, top - ah, 1, ah);
                if (r.nextBoolean()) g.fillRect(ax - 2, top - ah + 2, 5, 1);
            }
            // Gaps between buildings are 0..3 pixels on the varied layer and 1..6 otherwise.
            x += bwidth + (varied ? r.nextInt(4) : 1 + r.nextInt(6));
        }
        if (varied) {
            for (int bx = 0; bx < tileWidth; bx += 3) {
                // The two summed sines give rubble along the bottom of the nearest layer, 2 to 10
                // pixels high in 3-pixel columns.
                int spike = (int) Math.abs(Math.sin(bx * 0.07) * 5 + Math.sin(bx * 0.23) * 3) + 2;
                g.fillRect(bx, bh - spike, 3, spike);
            }
        }
        g.dispose();
        return img;
    }

    private static BufferedImage scanlines(int width, int height) {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0, 0, 0, 34));
        // A 1-pixel dark line is drawn every third row, at alpha 34/255.
        for (int y = 0; y < height; y += 3) g.fillRect(0, y, width, 1);
        g.dispose();
        return img;
    }

    /**
     * Alpha is clamped to [0,1] because the float Color constructor throws on values outside that
     * range.
     */
    private static Color amber(float a) { return new Color(0.8784314f, 0.64705884f, 0.23529412f, Math.max(0f, Math.min(1f, a))); }
}
