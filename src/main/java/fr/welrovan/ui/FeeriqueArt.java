/*
 * Bakes and animates a pixel-art night scene of drifting islands over a cloud layer. All
 * randomness comes from one seeded Random consumed in a fixed order, so the same size and seed
 * give the same layout. The constructor fills that Random's results into three images (sky base,
 * cloud overlay, frame buffer), a list of Island records and the star and mote arrays. paint()
 * re-renders the buffer at most MAX_FPS times per unit of Anim.time() and then draws it enlarged
 * by scale. render() layers, in order: sky, twinkling stars, each island's falls, sprite, lanterns
 * and sparkles, then clouds, motes and a dark vignette.
 */
package fr.welrovan.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Thème "Féerique" — ciel profond avec nébuleuses et étoiles, îles flottantes en
 * dérive (lointaines dans la brume, château, forêt, cristaux), arbres à lanternes,
 * cascades lumineuses, cristaux qui lancent des étincelles, globes lumineux dans
 * les tours, nappe de nuages en bas, poussières flottantes et vignette.
 */
public final class FeeriqueArt implements ServerArt {

    /**
     * Frame cap: paint() reuses the last buffer when fewer than 1/24 time units have passed since
     * the previous render.
     */
    private static final float MAX_FPS = 24f;

    /**
     * Palettes hold plain 0xRRGGBB values with no alpha, so setRGB callers OR in 0xff000000;
     * pick() chooses one entry uniformly, often per pixel.
     */
    private static final int[] GRASS = {0x6cc04a, 0x5fae3a, 0x7fd357, 0x63b843};
    private static final int[] DIRT = {0x7a5230, 0x6b4527, 0x875c37};
    private static final int[] STONE = {0x8592a8, 0x77849b, 0x6a778e, 0x5d6a82};
    private static final int[] LEAF = {0x4f9a2f, 0x5fae3a, 0x3f8a26, 0x6cc04a};

    private static final int HAZE = 0x2a5a9c; // цвет дымки над дальними островами

    /**
     * scale is 2 when height is at least 120, else 1; bw and bh are the buffer size in art pixels,
     * e.g. 300x200 gives scale 2 and a 150x100 buffer.
     */
    private final int scale, bw, bh;
    /**
     * base is opaque and covers the whole buffer, so drawing it first each frame wipes the
     * previous frame without a clear.
     */
    private final BufferedImage base;
    private final BufferedImage front;
    /**
     * The only image rewritten per frame, both through Graphics2D and by direct setRGB pixel
     * writes.
     */
    private final BufferedImage buffer;

    /**
     * Holds a pre-baked island plus its animation points; falls, lanterns and sparkles use
     * sprite-local coordinates that render() offsets by the bobbing sprite position.
     */
    private static final class Island {
        BufferedImage sprite;       // трава, земля, камень и постройки
        float x, y;                 // координаты в базовом буфере (верх спрайта, без покачивания)
        float amp, period, phase;
        final List<int[]> falls = new ArrayList<>(); // колонна реки (dx, ширина, высота, сдвиг ряби)
        final List<int[]> lanterns = new ArrayList<>(); // фонари на деревьях (x, y) / глобусы в башнях (x, y, w, h, 1)
        final List<int[]> sparkles = new ArrayList<>(); // очаги искр (x, y)
        /**
         * Haze amount the island was baked with; render() also dims waterfalls when it is above
         * 0.5.
         */
        float haze;
        /**
         * Sprite row of the grass surface, equal to topH in island(); waterfalls start just below
         * it.
         */
        int ground;
    }

    /**
     * Draw order is insertion order, so the hazy distant islands added first are overlapped by
     * later foreground ones.
     */
    private final List<Island> islands = new ArrayList<>();
    /**
     * Each star is {x, y, phase, frequency}; positions are in buffer pixels.
     */
    private final float[][] stars, motes;
    /**
     * -1 means nothing rendered yet, which forces the first paint() to render.
     */
    private float lastRender = -1f;

    public FeeriqueArt(int width, int height, long seed) {
        scale = height >= 120 ? 2 : 1;
        // Ceiling so the scaled buffer covers the whole target, e.g. width 301 at scale 2 gives bw
        // 151, drawn 302 wide; the minimum of 1 keeps the image constructor valid.
        bw = Math.max(1, (int) Math.ceil(width / (double) scale));
        bh = Math.max(1, (int) Math.ceil(height / (double) scale));
        // Reordering any rng call below changes every later random value and thus the whole layout
        // for a given seed.
        Random rng = new Random(seed);

        base = bakeSky(rng);

        // Example: bh 100 gives round(3.33) = 3; the floor of 2 keeps features visible on tiny
        // sizes.
        int u = Math.max(2, Math.round(bh / 30f)); // пиксельная единица рельефа
        // пять дальних островов в дымке
        float[][] distant = {
                {0.30f, 0.20f, 0.07f}, {0.52f, 0.12f, 0.06f},
                {0.84f, 0.17f, 0.08f}, {0.97f, 0.40f, 0.07f}, {0.63f, 0.34f, 0.05f}};
        // Each row is {x fraction, ground-line y fraction, width fraction}; distant islands get
        // haze 0.62, half the pixel unit (at least 1), no trees, no crystals and a coin-flip
        // waterfall.
        for (float[] d : distant)
            islands.add(island(rng, d[0] * bw, d[1] * bh,
                    Math.max(6 * u, d[2] * bw), Math.max(1, u / 2),
                    0.62f, 0, rng.nextFloat() < 0.5f, false, false));

        // Castle island: haze 0.22 tints it slightly, yet it is still at most 0.5, so it bobs and
        // its falls glow like foreground ones.
        islands.add(island(rng, 0.72f * bw, 0.56f * bh, Math.max(14 * u, 0.18f * bw), u, 0.22f, 0, false, false, true));
        // остров-лес — слева на переднем плане
        islands.add(island(rng, 0.22f * bw, 0.72f * bh, Math.max(12 * u, 0.20f * bw), u, 0.0f, 2, true, false, false));
        // Centred at 93% of the width, so its right part runs past the buffer edge and is clipped.
        islands.add(island(rng, 0.93f * bw, 0.66f * bh, Math.max(12 * u, 0.19f * bw), u, 0.0f, 1, true, true, false));
        // The halfW argument becomes the sprite's full width in island(), so this small central
        // crystal island is about 9% of bw wide.
        islands.add(island(rng, 0.50f * bw, 0.83f * bh, Math.max(7 * u, 0.09f * bw), u, 0.0f, 0, false, true, false));

        // Baked after the islands, so its random draws come last in the sequence.
        front = bakeClouds(rng);

        buffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);

        // Count is one star per 2600 pixels, minimum 8 (150x100 gives 5, so 8), placed in the top
        // 55% with twinkle frequency 0.6 to 2.8.
        stars = new float[Math.max(8, bw * bh / 2600)][];
        for (int i = 0; i < stars.length; i++)
            stars[i] = new float[]{rng.nextFloat() * bw, rng.nextFloat() * bh * 0.55f,
                    rng.nextFloat() * 6.28f, 0.6f + rng.nextFloat() * 2.2f};
        // One mote per 4200 pixels, minimum 6, spread from 30% to 95% of height; about 65% are the
        // warm kind.
        motes = new float[Math.max(6, bw * bh / 4200)][];
        for (int i = 0; i < motes.length; i++)
            // {x, y, фаза, частота, вид} — вид: 0 = тёплая пылинка, 1 = голубая искра
            motes[i] = new float[]{rng.nextFloat() * bw, bh * (0.3f + rng.nextFloat() * 0.65f),
                    rng.nextFloat() * 6.28f, 0.3f + rng.nextFloat() * 0.7f, rng.nextFloat() < 0.65f ? 0 : 1};
    }

    /** Небо: вертикальный градиент + два отсвета + звёзды + облачные мазки. */
    private BufferedImage bakeSky(Random rng) {
        // Opaque RGB, since this is the bottom layer.
        BufferedImage img = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new LinearGradientPaint(0, 0, 0, bh,
                new float[]{0f, 0.38f, 0.72f, 1f},
                new Color[]{new Color(0x040c24), new Color(0x0a2557), new Color(0x1a5da6), new Color(0x58b8ea)}));
        g.fillRect(0, 0, bw, bh);
        // Radial glows fill the whole rectangle but fade to fully transparent at their radius, so
        // only a soft patch shows.
        g.setPaint(new RadialGradientPaint(new Point2D.Float(bw * 0.62f, bh * 0.22f), bw * 0.4f,
                new float[]{0f, 1f}, new Color[]{new Color(95, 201, 255, 70), new Color(95, 201, 255, 0)}));
        g.fillRect(0, 0, bw, bh);
        g.setPaint(new RadialGradientPaint(new Point2D.Float(bw * 0.88f, bh * 0.12f), bw * 0.3f,
                new float[]{0f, 1f}, new Color[]{new Color(167, 139, 250, 55), new Color(167, 139, 250, 0)}));
        g.fillRect(0, 0, bw, bh);

        // Static faint stars, one per 900 pixels, alpha 40 to 159, in the top 60%; the twinkling
        // ones are drawn separately each frame.
        for (int i = 0, n = bw * bh / 900; i < n; i++) {
            int a = 40 + rng.nextInt(120);
            g.setColor(new Color(255, 255, 255, a));
            // Math.max(1, ...) keeps nextInt from receiving 0, which would throw when bh * 0.6 is
            // below 1.
            g.fillRect(rng.nextInt(bw), rng.nextInt(Math.max(1, (int) (bh * 0.6f))), 1, 1);
        }
        // лёгкие перистые мазки в средней высоте
        for (int i = 0; i < 7; i++) {
            // Seven wisps, 12% to 30% of bw in radius, centred between 45% and 65% of height,
            // squashed to 0.3 of their width.
            float cw = bw * (0.12f + rng.nextFloat() * 0.18f), cx = rng.nextFloat() * bw,
                    cy = bh * (0.45f + rng.nextFloat() * 0.2f);
            g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy), cw, new float[]{0f, 1f},
                    new Color[]{new Color(160, 205, 245, 45), new Color(160, 205, 245, 0)}));
            g.fill(new Ellipse2D.Float(cx - cw, cy - cw * 0.3f, cw * 2, cw * 0.6f));
        }
        g.dispose();
        return img;
    }

    /** Кромка облаков у нижнего среза, рисуется поверх нижних частей островов. */
    private BufferedImage bakeClouds(Random rng) {
        // ARGB and transparent outside the drawn clouds, so it overlays the islands' lower parts.
        BufferedImage img = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Fades from transparent at 88% of height to translucent at the bottom; the fill's extra
        // height is clipped by the image.
        g.setPaint(new GradientPaint(0, bh * 0.88f, new Color(200, 228, 252, 0), 0, bh,
                new Color(214, 236, 255, 170)));
        g.fillRect(0, (int) (bh * 0.88f), bw, bh);
        // Puff centres range from -5% to 105% of bw so the edges stay covered, and from 97% to
        // 107% of bh so mostly upper halves show.
        for (int i = 0, n = Math.max(10, bw / 26); i < n; i++) {
            float cw = bw * (0.05f + rng.nextFloat() * 0.07f),
                    ch = cw * (0.42f);
            float cx = rng.nextFloat() * (bw * 1.1f) - bw * 0.05f, cy = bh * (0.97f + rng.nextFloat() * 0.1f);
            g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy), cw, new float[]{0f, 0.6f, 1f},
                    new Color[]{new Color(240, 248, 255, 235), new Color(206, 230, 255, 140),
                            new Color(170, 210, 250, 0)}));
            g.fill(new Ellipse2D.Float(cx - cw, cy - ch, cw * 2, ch * 2));
        }
        g.dispose();
        return img;
    }

    private static int pick(Random rng, int[] p) {
        return p[rng.nextInt(p.length)];
    }

    /** Смешать оттенок с цветом дымки. amt: 0 — без, 1 — полностью. */
    private static int haze(int c, float amt) {
        // Zero haze returns the palette colour untouched; otherwise each channel moves linearly
        // toward a fixed colour, e.g. red 108 at 0.62 gives round(108 - 66*0.62) = 67. Alpha is
        // dropped.
        if (amt <= 0f) return c;
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        int hr = 42, hg = 90, hb = 156;
        r = Math.round(r + (hr - r) * amt);
        g = Math.round(g + (hg - g) * amt);
        b = Math.round(b + (hb - b) * amt);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Остров: трава сверху + земля + ступенчатое каменное основание.
     */
    private Island island(Random rng, float cx, float groundY, float halfW, int u,
                          float distance, int trees, boolean waterfall, boolean crystals, boolean castle) {
        // Despite the halfW name, the rounded value is the sprite's full width, minimum 6.
        int topW = Math.max(6, Math.round(halfW));
        // масштаб замка: чтобы он влез и в ширину острова, и по высоте над островом
        float castleXS = topW / 150f;
        // The castle design is 164 units tall (tallest tower 116 plus roof 48), so s is capped by
        // both width and 85% of the space above groundY; e.g. topW 42, groundY 56 gives s =
        // min(0.28, 0.29) = 0.28.
        float s = Math.min(castleXS, (groundY * 0.85f) / 164f);
        int grassH = u;
        // Headroom above the surface for decorations; the castle example above gives round(45.92)
        // + 3 = 49 rows.
        int topH = castle ? (Math.round(164f * s) + 3)
                : trees > 0 ? u * 6 : crystals ? u * 3 : u * 2;
        // Stone depth is about 42% of the width, at least 3u.
        int stoneH = Math.max(u * 3, Math.round(topW * 0.42f));
        int totalH = topH + grassH * 2 + stoneH;

        BufferedImage sprite = new BufferedImage(topW, totalH, BufferedImage.TYPE_INT_ARGB);
        // уровень земли — отсюда растут деревья, замок и кристаллы
        int surfaceY = topH;
        // Each column gets one grass band and one dirt band of u rows each, every pixel picked
        // separately; 18% of columns get a sprout pixel above the grass.
        for (int x = 0; x < topW; x++) {
            for (int y = 0; y < grassH; y++)
                sprite.setRGB(x, surfaceY + y, 0xff000000 | haze(pick(rng, GRASS), distance));
            for (int y = grassH; y < grassH * 2; y++)
                sprite.setRGB(x, surfaceY + y, 0xff000000 | haze(pick(rng, DIRT), distance));
            // поросль над кромкой травы
            if (rng.nextFloat() < 0.18f && surfaceY > 0)
                sprite.setRGB(x, surfaceY - 1, 0xff000000 | haze(0x8ee05c, distance));
        }
        int l = 0, r = topW, y = surfaceY + grassH * 2;
        // Stepped stone rows of grassH height continue until the row is no wider than two grass
        // heights or the next row would overflow the sprite.
        for (int row = 0; r - l > grassH * 2 && y + (row + 1) * grassH <= totalH; row++) {
            for (int dy = 0; dy < grassH; dy++) {
                // t is depth as a fraction of stoneH; shade factor 1 - t*0.5 darkens downward,
                // e.g. t 0.5 gives 0.75.
                float t = (row * grassH + dy) / (float) stoneH;
                for (int x = l; x < r; x++)
                    sprite.setRGB(x, y + row * grassH + dy,
                            0xff000000 | haze(shade(pick(rng, STONE), 1f - t * 0.5f), distance));
            }
            // Each step trims 0.3 to 1.6 grass heights from each side, at least 1 pixel, so the
            // width shrinks and the loop ends.
            l += Math.max(1, Math.round(grassH * (0.3f + rng.nextFloat() * 1.3f)));
            r -= Math.max(1, Math.round(grassH * (0.3f + rng.nextFloat() * 1.3f)));
        }

        Island isle = new Island();
        isle.haze = distance;
        isle.ground = surfaceY;

        // Decorations are drawn after the ground so they overlap the grass edge.
        Graphics2D g = sprite.createGraphics();
        if (castle)
            paintCastle(g, topW / 2f, surfaceY, s, distance, isle);
        // Trees sit between 15% and 85% of the width; only the first may carry a lantern.
        for (int k = 0; k < trees; k++) {
            int tx = Math.round(topW * (0.15f + rng.nextFloat() * 0.7f));
            paintTree(g, rng, tx, surfaceY, u, distance, isle, k == 0);
        }
        if (crystals) {
            int crystalX = Math.round(topW * (0.3f + rng.nextFloat() * 0.4f));
            // Three crystals: the centre one 3u tall and upright, the side ones 2u and tilted by
            // -0.35 and +0.35 radians.
            for (int i = -1; i <= 1; i++)
                paintCrystal(g, crystalX + i * u, surfaceY, u * (i == 0 ? 3 : 2), i * 0.35f);
            // Sparkle point two units above the ground at the centre crystal.
            isle.sparkles.add(new int[]{crystalX, surfaceY - u * 2});
        }
        // Waterfalls are not painted into the sprite; render() draws them each frame behind it.
        g.dispose();

        // водопады: у замка два (слева и справа), у остальных — один со случайного края
        if (waterfall || castle) {
            int count = castle ? 2 : 1;
            for (int i = 0; i < count; i++) {
                boolean leftEdge = castle ? (i == 0) : rng.nextBoolean();
                // A fall starts 6% to 16% in from the left edge or 84% to 94% from it; the castle
                // island always gets one of each.
                int dx = Math.round(topW * (leftEdge ? (0.06f + rng.nextFloat() * 0.1f) : (0.84f + rng.nextFloat() * 0.1f)));
                // Falls on distant islands are one pixel narrower, never below 1.
                int fw = Math.max(1, u - (distance > 0.5f ? 1 : 0));
                // Length is 50% to 90% of the buffer height, independent of the island; render()
                // clips rows outside the buffer.
                int span = Math.round(bh * (0.5f + rng.nextFloat() * 0.4f));
                // The random ripple offset keeps the stripes on different falls out of step.
                isle.falls.add(new int[]{dx, fw, span, rng.nextInt(1000)});
            }
        }
        isle.sprite = sprite;
        isle.x = cx - topW / 2f;
        isle.y = groundY - topH; // верх спрайта: поверхность острова приходится на groundY
        // Distant islands bob less; period is 6 to 11 time units, with a random phase so islands
        // drift out of step.
        isle.amp = distance > 0.5f ? 1.2f : 2.2f;
        isle.period = 6f + rng.nextFloat() * 5f;
        isle.phase = rng.nextFloat() * 6.28f;
        return isle;
    }

    /**
     * Scales each channel by f, clamping at 255 when f exceeds 1; alpha is dropped.
     */
    private static int shade(int c, float f) {
        int r = Math.min(255, Math.round(((c >> 16) & 255) * f));
        int g = Math.min(255, Math.round(((c >> 8) & 255) * f));
        int b = Math.min(255, Math.round((c & 255) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Дерево: ствол + трёхъярусная крона; первое дерево острова без дымки несёт фонарь. */
    private void paintTree(Graphics2D g, Random rng, int x, int top, int u, float distance, Island isle, boolean lanternTree) {
        // Trunk height is 2u or 3u, centred on x with width u.
        int sh = u * (2 + rng.nextInt(2));
        g.setColor(new Color(haze(0x6b4a2b, distance)));
        g.fillRect(x - Math.max(1, u / 2), top - sh, Math.max(1, u), sh);
        int crown = top - sh;
        // Crown offsets in units: five blocks in the lowest row, three above, one on top; the
        // outer pair is each dropped on a coin flip.
        for (int[] o : new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, -2}, {0, -2}, {1, -2}, {0, -3}, {-2, -1}, {2, -1}}) {
            // The short-circuit means nextBoolean is drawn only for the outer blocks, so the
            // number of rng calls per tree varies.
            if (Math.abs(o[0]) == 2 && rng.nextBoolean()) continue;
            g.setColor(new Color(haze(pick(rng, LEAF), distance)));
            g.fillRect(x + o[0] * u - u / 2, crown + o[1] * u + u / 2, u, u);
        }
        // Exact zero distance limits lanterns to foreground islands; the lantern sits 1.5u right
        // of the trunk and one unit below the crown base.
        if (lanternTree && distance == 0f) // фонарь сбоку кроны
            isle.lanterns.add(new int[]{x + u + u / 2, crown + u});
    }

    private void paintCrystal(Graphics2D g, int cx, int by, int h, float tilt) {
        // Pentagon of width h/3 (at least 2): straight sides up to 70% of height, then a point at
        // the top.
        int w = Math.max(2, h / 3);
        Path2D p = new Path2D.Float();
        p.moveTo(cx - w / 2f, by);
        p.lineTo(cx - w / 2f, by - h * 0.7f);
        p.lineTo(cx, by - h);
        p.lineTo(cx + w / 2f, by - h * 0.7f);
        p.lineTo(cx + w / 2f, by);
        p.closePath();
        // A copy of the context keeps the rotation about the crystal's base from affecting the
        // island's other drawing.
        Graphics2D gg = (Graphics2D) g.create();
        gg.rotate(tilt, cx, by);
        gg.setPaint(new GradientPaint(0, by - h, new Color(0xe9fbff), 0, by, new Color(0x2c6fd6)));
        gg.fill(p);
        gg.setColor(new Color(255, 255, 255, 90));
        // Translucent highlight on the left half of the straight part.
        gg.fillRect(cx - Math.round(w / 2f), Math.round(by - h * 0.7f), Math.max(1, w / 2), Math.round(h * 0.7f));
        gg.dispose();
    }

    private void paintCastle(Graphics2D g, float cx, int gy, float s, float distance, Island isle) {
        int wall = haze(0xc9d6e8, distance), wallDk = haze(0x8a9cbb, distance);
        int roof = haze(0x2f63b3, distance), roofDk = haze(0x234b8c, distance);
        // Sizes below are design units multiplied by s; the main wall is 110 by 30 with a darker
        // bottom quarter.
        int mainW = Math.round(110f * s), mainH = Math.round(30f * s);
        g.setColor(new Color(wall));
        g.fillRect(Math.round(cx - mainW / 2f), gy - mainH, mainW, mainH);
        g.setColor(new Color(wallDk));
        g.fillRect(Math.round(cx - mainW / 2f), gy - Math.max(1, mainH / 4), mainW, Math.max(1, mainH / 4));
        // Merlons every 9 units (at least 2 pixels) along the wall top.
        for (int mx = Math.round(cx - mainW / 2f); mx < cx + mainW / 2f - 1; mx += Math.max(2, Math.round(9f * s))) {
            g.setColor(new Color(wall));
            g.fillRect(mx, gy - mainH - Math.max(1, Math.round(4f * s)), Math.max(1, Math.round(5f * s)), Math.max(1, Math.round(4f * s)));
        }
        // Each tower is {x offset, width, height, roof height}; the tallest centre tower comes
        // last so it overlaps the others.
        float[][] towers = {
                {-44, 16, 62, 28}, {44, 16, 66, 30}, {-18, 20, 88, 38}, {18, 18, 78, 34}, {0, 24, 116, 48}};
        for (float[] t : towers) {
            int towerW = Math.max(2, Math.round(t[1] * s)), towerH = Math.round(t[2] * s), pyrH = Math.round(t[3] * s);
            int tx = Math.round(cx + t[0] * s - towerW / 2f), ty = gy - towerH;
            g.setColor(new Color(wall));
            g.fillRect(tx, ty, towerW, towerH);
            g.setColor(new Color(wallDk));
            // Right quarter of each tower is darkened; the roof overhangs 15% of tower width on
            // both sides and its right half is shaded.
            g.fillRect(tx + towerW - Math.max(1, towerW / 4), ty, Math.max(1, towerW / 4), towerH);
            Path2D pyr = new Path2D.Float();
            pyr.moveTo(tx - towerW * 0.15f, ty);
            pyr.lineTo(tx + towerW / 2f, ty - pyrH);
            pyr.lineTo(tx + towerW * 1.15f, ty);
            pyr.closePath();
            g.setColor(new Color(roof));
            g.fill(pyr);
            Path2D roofShade = new Path2D.Float();
            roofShade.moveTo(tx + towerW / 2f, ty - pyrH);
            roofShade.lineTo(tx + towerW * 1.15f, ty);
            roofShade.lineTo(tx + towerW / 2f, ty);
            roofShade.closePath();
            g.setColor(new Color(roofDk));
            g.fill(roofShade);
            g.setColor(new Color(0xf2c66d));
            g.fillRect(Math.round(tx + towerW / 2f) - Math.max(1, Math.round(s)), ty - pyrH - Math.max(1, Math.round(2f * s)),
                    Math.max(1, Math.round(2f * s)), Math.max(1, Math.round(2f * s)));
            // светящиеся окна-глобусы вдоль башни с шагом step
            int pillarW = Math.max(1, Math.round(towerW * 0.25f));
            // Globes start 0.8 tower widths below the tower top and repeat every 0.9 widths (at
            // least 3) while above gy minus three pillar widths.
            int step = Math.max(3, Math.round(towerW * 0.9f));
            // The five-element entry ending in 1 marks a globe; render() tells it from a
            // two-element tree lantern by array length.
            for (int globeY = ty + Math.round(towerW * 0.8f); globeY < gy - pillarW * 3; globeY += step)
                isle.lanterns.add(new int[]{tx + towerW / 2 - pillarW / 2, globeY, pillarW, Math.max(1, Math.round(pillarW * 1.5f)), 1});
        }
    }

    @Override
    public void paint(Graphics2D g, float x, float y) {
        float now = Anim.time();
        // Also re-renders when time goes backwards, so a reset clock cannot freeze the frame.
        if (lastRender < 0 || now - lastRender >= 1f / MAX_FPS || now < lastRender) {
            render(now);
            lastRender = now;
        }
        // The caller's transform is saved and restored so the translate and scale do not leak.
        AffineTransform prev = g.getTransform();
        g.translate(x, y);
        g.scale(scale, scale);
        g.drawImage(buffer, 0, 0, null);
        g.setTransform(prev);
    }

    private void render(float t) {
        Graphics2D g = buffer.createGraphics();
        g.drawImage(base, 0, 0, null);

        // звёзды мерцают
        for (float[] s : stars) {
            // Alpha swings between 0.25 and 1 of 0.9 at each star's own frequency and phase.
            float tw = 0.25f + 0.75f * Math.abs((float) Math.sin(t * s[3] + s[2]));
            g.setColor(new Color(1f, 1f, 1f, 0.9f * tw));
            g.fillRect((int) s[0], (int) s[1], 1, 1);
        }

        for (Island is : islands) {
            // Vertical bob in whole pixels; amplitude 2.2 gives offsets from -2 to 2.
            int bob = Math.round((float) Math.sin(t * 6.283f / is.period + is.phase) * is.amp);
            int ix = Math.round(is.x), iy = Math.round(is.y) + bob;

            // водопады: яркое стекающее полотно + мерцающие бегущими волнами полосы
            for (int[] fl : is.falls) {
                // Falls are drawn before the sprite, so the island covers their top and the water
                // appears to pour from beneath it.
                int sx = ix + fl[0], sy = iy + is.ground + 1;
                for (int row = 0; row < fl[2]; row++) {
                    int yy = sy + row;
                    // Per-pixel clipping is needed because setRGB throws outside the image.
                    if (yy < 0 || yy >= bh) continue;
                    float vign = 1f - row / (float) fl[2]; // затухание к низу
                    for (int col = 0; col < fl[1]; col++) {
                        int xx = sx + col;
                        if (xx < 0 || xx >= bw) continue;
                        // рябь: бегущие горизонтальные полосы света
                        boolean bright = (((row - (int) (t * 38) + fl[3] + col * 5) % 9) + 9) % 9 < 3;
                        // Alpha fades linearly to 0 at the bottom and is cut to 60% on hazy
                        // islands.
                        int a = Math.round((bright ? 235 : 170) * vign * (is.haze > 0.5f ? 0.6f : 1f));
                        int rgb = bright ? 0xe8fbff : 0x5cc8f2;
                        // Blended by hand because the pixel is written directly, not through the
                        // Graphics composite.
                        buffer.setRGB(xx, yy, blend(buffer.getRGB(xx, yy), rgb, a));
                    }
                }
            }

            g.drawImage(is.sprite, ix, iy, null);

            // фонари
            for (int[] lan : is.lanterns) {
                // Flicker runs from 0.5 to 1, offset by position so lanterns do not pulse
                // together.
                float flick = 0.75f + 0.25f * (float) Math.sin(t * 3f + lan[0] * 0.7f + lan[1]);
                if (lan.length > 2) {
                    // глобус в башне: тёплый мерцающий прямоугольник
                    g.setColor(new Color(1f, 0.84f, 0.48f, 0.7f + 0.3f * flick));
                    g.fillRect(ix + lan[0], iy + lan[1], lan[2], lan[3]);
                } else {
                    // Tree lanterns get a radius-5 glow filled over a 10x10 square, then a small
                    // solid core.
                    g.setPaint(new RadialGradientPaint(new Point2D.Float(ix + lan[0], iy + lan[1]), 5f,
                            new float[]{0f, 1f}, new Color[]{new Color(1f, 0.8f, 0.4f, 0.55f * flick), new Color(1f, 0.8f, 0.4f, 0f)}));
                    g.fillRect(ix + lan[0] - 5, iy + lan[1] - 5, 10, 10);
                    g.setColor(new Color(0xffc861));
                    g.fillRect(ix + lan[0], iy + lan[1], 1, 2);
                }
            }

            // искры у кристаллов
            for (int[] sp : is.sparkles) {
                // Each sparkle repeats every 2.6 time units, shifted by its x, and is visible only
                // during the first 0.6.
                float k = (t + sp[0] * 0.13f) % 2.6f;
                if (k > 0.6f) continue;
                // pop rises from 0 to 1 at k = 0.3 and back to 0, and is used as the draw alpha.
                float pop = (float) Math.sin(k / 0.6f * Math.PI);
                g.setComposite(AlphaComposite.SrcOver.derive(pop));
                g.setColor(new Color(0xe9fbff));
                int px = ix + sp[0], py = iy + sp[1];
                g.fillRect(px, py, 1, 1);
                g.fillRect(px - 1, py, 1, 1);
                g.fillRect(px + 1, py, 1, 1);
                g.fillRect(px, py - 1, 1, 1);
                g.fillRect(px, py + 1, 1, 1);
                // The composite is restored so the following drawing is opaque again.
                g.setComposite(AlphaComposite.SrcOver);
            }
        }

        // Clouds go after islands but before motes, so motes float over the clouds.
        g.drawImage(front, 0, 0, null); // облака поверх нижних частей островов

        // пылинки и редкие искры — блуждают по ветру
        for (float[] m : motes) {
            // x sways ±14 pixels and drifts 2 pixels per time unit; the double modulo wraps it
            // into [0, bw) even for negative sums.
            float mx = ((m[0] + (float) Math.sin(t * m[3] + m[2]) * 14f + t * 2f) % bw + bw) % bw;
            float my = m[1] + (float) Math.cos(t * m[3] * 1.3f + m[2]) * 8f;
            // Brightness ranges from 0.35 to 1 of full alpha.
            float tw = 0.35f + 0.65f * Math.abs((float) Math.sin(t * (1f + m[3]) + m[2]));
            Color cc = m[4] == 0 ? new Color(1f, 0.84f, 0.47f, tw) : new Color(0.47f, 0.86f, 1f, tw);
            // мягкое пятно + ядро (дешёвый ореол, без радиального градиента)
            g.setColor(new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), Math.round(tw * 60)));
            g.fillRect((int) mx - 1, (int) my - 1, 3, 3);
            g.setColor(cc);
            g.fillRect((int) mx, (int) my, 1, 1);
        }

        // мягкое затемнение по краям — центр чистый, углы погружены в сумерки
        g.setPaint(new RadialGradientPaint(new Point2D.Float(bw * 0.6f, bh * 0.45f), Math.max(bw, bh) * 0.8f,
                new float[]{0.5f, 1f}, new Color[]{new Color(0, 0, 0, 0), new Color(0, 0, 0, 110)}));
        g.fillRect(0, 0, bw, bh);
        g.dispose();
    }

    private static int blend(int bg, int fg, int a) {
        // Clamps alpha, then interpolates each channel with integer division, e.g. bg 100, fg 200,
        // a 128 gives 100 + 100*128/255 = 150; the result is always opaque.
        a = Math.max(0, Math.min(255, a));
        int r = (bg >> 16) & 255, gg = (bg >> 8) & 255, b = bg & 255;
        r += ((fg >> 16 & 255) - r) * a / 255;
        gg += ((fg >> 8 & 255) - gg) * a / 255;
        b += ((fg & 255) - b) * a / 255;
        return 0xff000000 | (r << 16) | (gg << 8) | b;
    }
}
