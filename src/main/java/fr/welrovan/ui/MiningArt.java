/*
 * Generates a seeded side-view cave of 16-pixel blocks, carves roof and floor, adds a lava pool,
 * ores, floor diamonds and torches, and spreads block light over the grid by flood fill. The
 * constructor then bakes every static tile, with its light and edge shading, into one RGB base
 * image. paint re-renders at most MAX_FPS times a second. Each render copies the base into a back
 * buffer and adds animated lava, flames, glows, sparkles, dust, embers, drips and a vignette. The
 * buffer is then swapped with the shown image, which is drawn scaled up with nearest-neighbour
 * sampling. The particle arrays and lastRender are state carried from frame to frame.
 */
package fr.welrovan.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class MiningArt implements ServerArt {

    /**
     * Caps how often render runs; paint calls in between redraw the last finished frame.
     */
    private static final float MAX_FPS = 24f;

    /**
     * Block edge in base-image pixels; every texture is a B*B array indexed y*B+x.
     */
    private static final int B = 16;
    /**
     * Block kinds index textures and ORE_COLORS; kinds 3..8 are ores, drawn through oreTexture on
     * a stone or deep background.
     */
    private static final int AIR = 0, STONE = 1, DEEP = 2, COAL = 3, IRON = 4, GOLD = 5, REDSTONE = 6,
            DIAMOND = 7, EMERALD = 8, LAVA = 9;

    /**
     * Each base pixel becomes a scale*scale square on screen, so a height of 240 gives scale 2 and
     * a 120-pixel-high base image.
     */
    private final int scale;
    private final int bw, bh;
    private final int cols, rows;
    /**
     * Never positive, because the grid is bottom-aligned and any overflow is cut from the top row:
     * bh 100 gives rows 7 (112 pixels), so offY is -12.
     */
    private final int offY;

    /**
     * Indexed [column][row]; deepBase keeps marking the bottom rows after an ore replaces the DEEP
     * kind, so ores there get the deep background.
     */
    private final int[][] cell;
    private final boolean[][] deepBase;
    /**
     * Block light 0..15, filled by computeLight and read both when baking and for dust tint.
     */
    private final int[][] light;
    /**
     * Indexed [kind][variant]; only AIR, STONE and DEEP are filled, ores are derived from them in
     * bakeBase.
     */
    private final int[][][] textures;
    private final BufferedImage base;
    private BufferedImage buffer;
    private BufferedImage shown;
    /**
     * Torch and lava entries are {column, row}; diamond entries add a sparkle time offset in
     * milliseconds.
     */
    private final List<int[]> torches = new ArrayList<>();
    private final List<int[]> lava = new ArrayList<>();
    private final List<int[]> diamonds = new ArrayList<>();

    /**
     * Each dust mote is {x, y, drift speed, phase}.
     */
    private final float[][] dust;

    /**
     * Each ember is {x, y, vertical speed, remaining life}; life at or below zero means idle.
     */
    private final float[][] embers;

    /**
     * Each drip is {x, y, fall speed, delay}; x below zero means it is waiting for the delay to
     * run out.
     */
    private final float[][] drips;

    private final Random rnd;
    /**
     * Negative until the first render, so the first frame gets dt 0.
     */
    private float lastRender = -1f;

    public MiningArt(int width, int height, long seed) {
        this.scale = height >= 120 ? 2 : 1;
        this.bw = Math.max(1, (int) Math.ceil(width / (double) scale));
        this.bh = Math.max(1, (int) Math.ceil(height / (double) scale));
        this.cols = (bw + B - 1) / B;
        // Keeps at least three rows so the grid has room for a roof, some air and a floor.
        this.rows = Math.max(3, (bh + B - 1) / B);
        this.offY = bh - rows * B;
        this.rnd = new Random(seed);

        // The steps below must stay in this order: each one reads the grid left by the one before,
        // and all draw from the one seeded rnd, so reordering changes every layout for a given
        // seed.
        cell = new int[cols][rows];
        deepBase = new boolean[cols][rows];
        light = new int[cols][rows];
        textures = new int[10][2][];
        buildTextures();

        carve();
        placeFeatures();
        computeLight();

        base = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
        buffer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        shown = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        bakeBase();

        // About one mote per 1100 pixels, at least 10: a 320x100 base gives 29.
        int nDust = Math.max(10, bw * bh / 1100);
        dust = new float[nDust][];
        for (int i = 0; i < nDust; i++)
            dust[i] = new float[] { rnd.nextFloat() * bw, rnd.nextFloat() * bh,
                    1.5f + rnd.nextFloat() * 3.5f, rnd.nextFloat() * 6.28f };

        // Embers exist only when a lava pool was placed, which is what lets paintParticles read
        // lava.get(0).
        embers = new float[lava.isEmpty() ? 0 : 10][];
        for (int i = 0; i < embers.length; i++)
            embers[i] = new float[] { 0, 0, 0, 0 };

        // Drips start idle, each with a random first delay of up to 3 seconds.
        drips = new float[rows > 4 ? 2 : 1][];
        for (int i = 0; i < drips.length; i++)
            drips[i] = new float[] { -1, 0, 0, rnd.nextFloat() * 3f };
    }

    /**
     * For each column, two sums of sines with random phases give a roof depth and floor height
     * that vary smoothly along the cave. In deep caves roofDepth is 2 or 3 (plus an occasional
     * extra row) and floorHeight is 3 or 4. Shallow caves get a one-row roof and a floor of 1 or 2
     * rows; with rows 3 and a two-row floor that column has no air. The bottom rows of solid (two,
     * or one when shallow) become DEEP.
     */
    private void carve() {
        boolean shallow = rows <= 4;
        double ph1 = rnd.nextDouble() * 6.28, ph2 = rnd.nextDouble() * 6.28;
        double ph3 = rnd.nextDouble() * 6.28, ph4 = rnd.nextDouble() * 6.28;
        for (int c = 0; c < cols; c++) {
            double top1 = 0.6 * Math.sin(c * 0.45 + ph1) + 0.4 * Math.sin(c * 1.1 + ph2);
            double bot1 = 0.6 * Math.sin(c * 0.38 + ph3) + 0.4 * Math.sin(c * 0.95 + ph4);
            int roofDepth = shallow ? 1
                    : 2 + (int) Math.round(((top1 + 1) / 2) * 1.3);
            int floorHeight = shallow ? 1 + (bot1 > 0.35 ? 1 : 0)
                    : 3 + (int) Math.round(((bot1 + 1) / 2) * 1.4);
            if (!shallow && rnd.nextFloat() < 0.14f) roofDepth++;
            for (int r = 0; r < rows; r++) {
                boolean solid = r < roofDepth || r >= rows - floorHeight;
                cell[c][r] = solid ? STONE : AIR;
                deepBase[c][r] = solid && r >= rows - (shallow ? 1 : 2);
                if (deepBase[c][r]) cell[c][r] = DEEP;
            }
        }
    }

    /**
     * Places features in order: the lava pool, one random ore roll per solid block, extra floor
     * diamonds, then torches.
     */
    private void placeFeatures() {
        boolean shallow = rows <= 4;

        int lavaW = shallow ? 2 : 3;
        // With 20 columns (deep): 12 plus 0 or 1, capped at 16 so the pool and a bank column on
        // each side fit.
        int lavaC = Math.min(cols - lavaW - 1,
                Math.max(1, (int) (cols * (shallow ? 0.5f : 0.6f)) + rnd.nextInt(Math.max(1, cols / 8))));
        if (lavaC >= 1 && lavaC + lavaW < cols) {
            // The pool area is levelled to the floor top of its first column: air below fy becomes
            // stone and solid above fy, below the roof, is cleared. The pool is flanked by one
            // such levelled column on each side.
            int fy = floorTop(lavaC);
            for (int c = lavaC - 1; c <= lavaC + lavaW; c++)
                for (int r = 0; r < rows; r++) {
                    if (r < fy && cell[c][r] != AIR && r > ceilBottom(c)) cell[c][r] = AIR;
                    if (r >= fy && cell[c][r] == AIR) cell[c][r] = STONE;
                }
            for (int c = lavaC; c < lavaC + lavaW; c++) {
                cell[c][fy] = LAVA;
                deepBase[c][fy] = false;
                lava.add(new int[] { c, fy });
            }
        }

        // Ores are more likely on blocks that touch open air
        for (int c = 0; c < cols; c++)
            for (int r = 0; r < rows; r++) {
                // Each ore threshold is subtracted from one roll in turn, and the first to drive
                // it negative picks the ore; otherwise the block stays stone. An exposed block
                // (boost 1.7) gets coal with 0.119 chance and iron 0.085, while a buried one gets
                // coal with 0.056. Diamonds are over twice as likely on deep blocks.
                if (cell[c][r] != STONE && cell[c][r] != DEEP) continue;
                boolean exposed = exposed(c, r);
                float boost = exposed ? 1.7f : 0.8f;
                float roll = rnd.nextFloat();
                boolean deep = cell[c][r] == DEEP;
                roll -= 0.07f * boost;
                if (roll < 0) cell[c][r] = COAL;
                else if ((roll -= 0.05f * boost) < 0) cell[c][r] = IRON;
                else if ((roll -= 0.035f * boost) < 0) cell[c][r] = REDSTONE;
                else if ((roll -= 0.03f * boost) < 0) cell[c][r] = GOLD;
                else if ((roll -= (deep ? 0.06f : 0.025f) * boost) < 0) cell[c][r] = DIAMOND;
                else if ((roll -= 0.008f * boost) < 0) cell[c][r] = EMERALD;
            }

        // Tries up to 60 columns in the right half (cols/2 to cols-1) and turns their floor top
        // into diamond when it is stone, deep or coal, so fewer than the target may appear.
        int diaTarget = shallow ? 1 : 3;
        for (int tries = 0; tries < 60 && diaTarget > 0; tries++) {
            int c = cols / 2 + rnd.nextInt(Math.max(1, cols - cols / 2));
            int fy = floorTop(c);
            if (c < cols && fy < rows && (cell[c][fy] == STONE || cell[c][fy] == DEEP
                    || cell[c][fy] == COAL)) {
                cell[c][fy] = DIAMOND;
                diaTarget--;
            }
        }
        // Collects every diamond, rolled or placed, each with a sparkle offset of 0..2199 ms so
        // they do not flash together.
        for (int c = 0; c < cols; c++)
            for (int r = 0; r < rows; r++)
                if (cell[c][r] == DIAMOND)
                    diamonds.add(new int[] { c, r, rnd.nextInt(2200) });

        // Torches sit near fixed fractions of the width, jittered by one column: with 20 columns,
        // 0.34 gives column 6, then 5..7. A torch is skipped when its column is within one of
        // lava, is solid to the top, or has no air above the floor.
        float[] torchAt = shallow ? new float[] { 0.3f, 0.82f }
                : new float[] { 0.34f, 0.56f, 0.8f, 0.97f };
        for (float fx : torchAt) {
            int c = Math.min(cols - 1, Math.max(0, Math.round(fx * (cols - 1)) + rnd.nextInt(3) - 1));
            int fy = floorTop(c);
            if (fy <= 0 || fy >= rows) continue;
            boolean nearLava = false;
            for (int[] l : lava) if (Math.abs(l[0] - c) <= 1) nearLava = true;
            if (nearLava) continue;
            if (cell[c][fy - 1] == AIR) torches.add(new int[] { c, fy - 1 });
        }
    }

    /**
     * Climbs from the bottom while cells are non-air and returns the top row of that floor;
     * returns rows when the bottom cell is air.
     */
    private int floorTop(int c) {
        int y = rows;
        for (int r = rows - 1; r >= 0; r--) {
            if (cell[c][r] != AIR) y = r; else break;
        }
        return y;
    }

    /**
     * Lowest row of the unbroken solid run from the top, or -1 when the top cell is open.
     */
    private int ceilBottom(int c) {
        int y = -1;
        for (int r = 0; r < rows; r++) {
            if (cell[c][r] != AIR) y = r; else break;
        }
        return y;
    }

    /**
     * Cells outside the grid count as not open, so grid borders never get exposed-edge shading.
     */
    private boolean isOpen(int c, int r) {
        return c >= 0 && c < cols && r >= 0 && r < rows && cell[c][r] == AIR;
    }

    /**
     * Lava counts as not solid here, so open space next to the pool is not darkened.
     */
    private boolean solidAt(int c, int cy) {
        return c >= 0 && c < cols && cy >= 0 && cy < rows
                && cell[c][cy] != AIR && cell[c][cy] != LAVA;
    }

    private boolean exposed(int c, int r) {
        return isOpen(c - 1, r) || isOpen(c + 1, r) || isOpen(c, r - 1) || isOpen(c, r + 1);
    }

    // Flood-fills light from torches and lava; solid blocks absorb more than open ones
    private void computeLight() {
        // Breadth-first spread: a neighbour is raised and requeued only when the new value is
        // strictly higher, so values only climb toward a bound and the loop ends. Entering a solid
        // block costs 3 and air or lava 1: a torch at 14 gives 12 two air cells away, then 9
        // inside the next stone. Cells never reached stay 0.
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (int[] t : torches) { light[t[0]][t[1]] = 14; q.add(new int[] { t[0], t[1] }); }
        for (int[] l : lava) { light[l[0]][l[1]] = 15; q.add(new int[] { l[0], l[1] }); }
        int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        while (!q.isEmpty()) {
            int[] p = q.poll();
            int v = light[p[0]][p[1]];
            for (int[] d : dirs) {
                int nc = p[0] + d[0], nr = p[1] + d[1];
                if (nc < 0 || nc >= cols || nr < 0 || nr >= rows) continue;
                int cost = (cell[nc][nr] != AIR && cell[nc][nr] != LAVA) ? 3 : 1;
                int nv = v - cost;
                if (nv > light[nc][nr]) { light[nc][nr] = nv; q.add(new int[] { nc, nr }); }
            }
        }
    }

    /**
     * Each kind gets two variants, each drawn from fresh noise; this runs before carve, so it
     * advances rnd for the layout that follows.
     */
    private void buildTextures() {
        for (int v = 0; v < 2; v++) {
            textures[STONE][v] = noiseTexture(
                    new int[] { 0x6f6f6f, 0x777777, 0x7f7f7f, 0x878787, 0x747474 },
                    0x5f5f5f, 0x939393, false);
            textures[DEEP][v] = noiseTexture(
                    new int[] { 0x46464d, 0x4e4e55, 0x404046, 0x55555c },
                    0x35353a, 0x626269, true);
            textures[AIR][v] = noiseTexture(
                    new int[] { 0x5e5e62, 0x66666a, 0x58585c, 0x6c6c70 },
                    0x4c4c50, 0x76767a, false);
        }
    }

    /**
     * Fills the tile with random palette colours, then adds six two-pixel horizontal cracks (x
     * stops at B-2 so x+1 stays on the row) and four bright specks. Layered tiles also get dashed
     * lines on every fourth row.
     */
    private int[] noiseTexture(int[] palette, int crackC, int speckC, boolean layered) {
        int[] t = new int[B * B];
        for (int i = 0; i < t.length; i++) t[i] = palette[rnd.nextInt(palette.length)];
        for (int k = 0; k < 6; k++) {
            int x = rnd.nextInt(B - 1), y = rnd.nextInt(B);
            t[y * B + x] = crackC;
            t[y * B + x + 1] = crackC;
        }
        for (int k = 0; k < 4; k++) t[rnd.nextInt(t.length)] = speckC;
        if (layered)
            for (int y = 0; y < B; y += 4)
                for (int x = 0; x < B; x++)
                    if (rnd.nextFloat() < 0.6f) t[y * B + x] = crackC;
        return t;
    }

    /**
     * Clones the background tile so the shared texture is untouched, then stamps four small 2x2
     * clusters with a highlight corner and optional extra pixels. A separate Random seeded by ore,
     * variant and depth keeps each ore's look independent of the world seed and leaves rnd
     * untouched. Blob corners fall in 2..12, so bx+2 and by+2 stay inside the tile.
     */
    private int[] oreTexture(int ore, boolean deep, int variant) {
        int[] t = textures[deep ? DEEP : STONE][variant].clone();
        int[] pal = ORE_COLORS[ore];
        Random r = new Random(ore * 131L + variant * 17L + (deep ? 7 : 0));
        for (int blob = 0; blob < 4; blob++) {
            int bx = 2 + r.nextInt(B - 5), by = 2 + r.nextInt(B - 5);
            t[by * B + bx] = pal[2];
            t[by * B + bx + 1] = pal[0];
            t[(by + 1) * B + bx] = pal[0];
            t[(by + 1) * B + bx + 1] = pal[1];
            if (r.nextBoolean()) t[by * B + bx + 2] = pal[1];
            if (r.nextBoolean()) t[(by + 2) * B + bx + 1] = pal[1];
        }
        return t;
    }

    private void bakeBase() {
        // Ore tiles are built lazily, one per ore kind and (deep, variant) pair.
        int[][][] oreCache = new int[10][4][];
        for (int Y = 0; Y < bh; Y++) {
            // World y is measured from the grid top, which sits offY above the image, so tile rows
            // line up with cell rows.
            int wy = Y - offY;
            int row = Math.floorDiv(wy, B), ty = wy - row * B;
            for (int X = 0; X < bw; X++) {
                int col = Math.min(cols - 1, Math.floorDiv(X, B)), tx = X - col * B;
                int kind = cell[col][row];
                // 7 and 13 are odd, so this is the parity of col+row and neighbouring cells
                // alternate between the two variants.
                int var = ((col * 7 + row * 13) & 1);
                float tex;
                int c;
                if (kind == AIR || kind == LAVA) {
                    c = textures[AIR][var][ty * B + tx];
                    // Open space and lava show the dim back-wall texture at 0.36 brightness; lava
                    // pixels are overwritten each frame by paintLava.
                    float occ = 1f;

                    // Darken open space close to solid neighbours
                    if (solidAt(col, row - 1) && ty < 5) occ = Math.min(occ, 0.50f + 0.10f * ty);
                    // Within five pixels of a solid neighbour the wall darkens: directly under a
                    // roof occ is 0.5 at ty 0 and 0.9 at ty 4.
                    if (solidAt(col, row + 1) && ty > B - 6) occ = Math.min(occ, 0.50f + 0.10f * (B - 1 - ty));
                    if (solidAt(col - 1, row) && tx < 5) occ = Math.min(occ, 0.55f + 0.09f * tx);
                    if (solidAt(col + 1, row) && tx > B - 6) occ = Math.min(occ, 0.55f + 0.09f * (B - 1 - tx));
                    tex = 0.36f * occ;
                } else if (kind == STONE || kind == DEEP) {
                    c = textures[kind][var][ty * B + tx];
                    tex = 1f;
                } else {
                    int ot = (deepBase[col][row] ? 2 : 0) + var;
                    if (oreCache[kind][ot] == null)
                        oreCache[kind][ot] = oreTexture(kind, deepBase[col][row], var);
                    c = oreCache[kind][ot][ty * B + tx];
                    tex = 1f;
                }
                if (kind != AIR && kind != LAVA) {
                    // Solid faces bordering air are shaded: top edges brighter, bottom edges
                    // darker and side edges slightly darker.
                    if (ty == 0 && isOpen(col, row - 1)) tex *= 1.18f;
                    else if (ty == B - 1 && isOpen(col, row + 1)) tex *= 0.72f;
                    if (tx == 0 && isOpen(col - 1, row)) tex *= 0.86f;
                    else if (tx == B - 1 && isOpen(col + 1, row)) tex *= 0.86f;
                }
                c = lit(c, smoothLight(X, wy), tex);
                base.setRGB(X, Y, c);
            }
        }

        // Torch sticks are two pixels wide, running from tile y 7 to the tile bottom; paintFlames
        // draws the flame just above them every frame.
        for (int[] t : torches) {
            int px = t[0] * B + 7, py = t[1] * B + offY;
            for (int y = 7; y < B; y++)
                for (int x = 0; x < 2; x++) {
                    int X = px + x, Y = py + y;
                    if (X >= 0 && X < bw && Y >= 0 && Y < bh)
                        base.setRGB(X, Y, x == 0 ? 0x86643A : 0x5E4526);
                }
        }
    }

    // Bilinear interpolation of block light between cell centres
    private float smoothLight(int X, int wy) {
        // Cell centres sit at c*B+B/2, so X 24 lands exactly on column 1's centre and X 16 mixes
        // columns 0 and 1 evenly.
        float fx = (X - B / 2f) / B, fy = (wy - B / 2f) / B;
        int c0 = (int) Math.floor(fx), r0 = (int) Math.floor(fy);
        float ux = fx - c0, uy = fy - r0;
        float a = lightAt(c0, r0) * (1 - ux) + lightAt(c0 + 1, r0) * ux;
        float b = lightAt(c0, r0 + 1) * (1 - ux) + lightAt(c0 + 1, r0 + 1) * ux;
        return a * (1 - uy) + b * uy;
    }

    private float lightAt(int c, int r) {
        // Clamping extends edge light past the grid, and the floor of 4 keeps unlit rock faintly
        // visible.
        c = Math.max(0, Math.min(cols - 1, c));
        r = Math.max(0, Math.min(rows - 1, r));
        return Math.max(4, light[c][r]);
    }

    private static int lit(int argb, float level, float tex) {
        // A power curve darkens low light: level 4 gives about 0.17 of full colour, level 15 gives
        // tex itself. Brighter light warms the tint, red up to 1.18 and blue down to 0.88; the
        // result has no alpha.
        float n = level / 15f;
        float f = tex * (0.05f + 0.95f * (float) Math.pow(n, 1.55));
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        r = (int) Math.min(255, r * f * (0.90f + 0.28f * n));
        g = (int) Math.min(255, g * f * (0.92f + 0.10f * n));
        b = (int) Math.min(255, b * f * (1.00f - 0.12f * n));
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void paint(Graphics2D g, float x, float y) {
        // dt is capped at 0.2 s so particles do not jump after a long pause.
        float t = Anim.time();
        if (t - lastRender >= 1f / MAX_FPS) {
            float dt = lastRender < 0 ? 0 : Math.min(0.2f, t - lastRender);
            lastRender = t;
            // Renders into buffer, then swaps it with shown; after a failed render the previous
            // frame is shown again.
            try { render(t, dt); BufferedImage done = buffer; buffer = shown; shown = done; }
            catch (RuntimeException ignored) {}
        }
        Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        // Nearest-neighbour keeps the upscaled pixels sharp; the previous hint is restored
        // afterwards, falling back to bilinear when none was set.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(shown, Math.round(x), Math.round(y), bw * scale, bh * scale, null);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                hint != null ? hint : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Draw order matters: lava and flames overwrite pixels with setRGB, then the glows, sparkles
     * and particles blend over them, and the vignette comes last so it darkens everything.
     */
    private void render(float t, float dt) {
        Graphics2D g2 = buffer.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.drawImage(base, 0, 0, null);
        g2.dispose();

        paintLava(t);
        paintFlames(t);

        Graphics2D g = buffer.createGraphics();
        for (int[] tc : torches) {
            float f = flicker(t, tc[0] * 3.1f);
            float cx = tc[0] * B + B / 2f, cy = tc[1] * B + offY + 5;
            // The glow radius is 4.2 blocks (67.2 pixels), centred near the flame.
            float r = B * 4.2f;
            g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy), r,
                    new float[] { 0f, 0.25f, 1f },
                    new Color[] { new Color(1f, 0.78f, 0.42f, 0.30f * f),
                            new Color(1f, 0.62f, 0.25f, 0.10f * f), new Color(1f, 0.55f, 0.2f, 0f) }));
            g.fill(new Rectangle2D.Float(cx - r, cy - r, 2 * r, 2 * r));
        }

        if (!lava.isEmpty()) {
            int[] l0 = lava.get(0), l1 = lava.get(lava.size() - 1);
            // Centre of the pool's span: columns 12..14 give x 216, midway between 192 and 240.
            float cx = (l0[0] + l1[0] + 1) * B / 2f, cy = l0[1] * B + offY + 2;
            float r = B * (2.4f + lava.size() * 0.7f);
            // Pulses the glow between 0.7 and 1.0 of its strength.
            float f = 0.85f + 0.15f * (float) Math.sin(t * 1.7);
            g.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy), r,
                    new float[] { 0f, 1f },
                    new Color[] { new Color(1f, 0.42f, 0.1f, 0.30f * f), new Color(1f, 0.40f, 0.1f, 0f) }));
            g.fill(new Rectangle2D.Float(cx - r, cy - r, 2 * r, 2 * r));
        }

        paintSparkles(g, t);
        paintParticles(g, t, dt);

        // Vignette
        g.setPaint(new RadialGradientPaint(new Point2D.Float(bw * 0.55f, bh * 0.5f),
                Math.max(bw, bh) * 0.75f, new float[] { 0.45f, 1f },
                new Color[] { new Color(0, 0, 0, 0), new Color(0, 0, 0, 150) }));
        g.fillRect(0, 0, bw, bh);
        g.dispose();
    }

    private static float flicker(float t, float seed) {
        // Stays between 0.64 and 1.0; seeding by column keeps torches out of step.
        return 0.82f + 0.12f * (float) Math.sin(t * 9f + seed)
                + 0.06f * (float) Math.sin(t * 23f + seed * 2f);
    }

    private void paintLava(float t) {
        for (int[] l : lava) {
            int px = l[0] * B, py = l[1] * B + offY;
            for (int y = 0; y < B; y++) {
                int Y = py + y;
                if (Y < 0 || Y >= bh) continue;
                for (int x = 0; x < B; x++) {
                    int X = px + x;
                    if (X < 0 || X >= bw) continue;

                    // Three moving sine waves sum to between -2.8 and 2.8, which maps onto palette
                    // indices 0..5: a sum of 0 gives index 3. The top two tile rows are one step
                    // brighter and the bottom two one step darker before clamping.
                    double n = Math.sin((X + t * 5f) * 0.42)
                            + Math.sin(Y * 0.7 + X * 0.23 - t * 1.9)
                            + 0.8 * Math.sin(X * 0.17 - Y * 0.29 + t * 1.2);
                    int idx = (int) Math.round(((n + 2.8) / 5.6) * (LAVA_PALETTE.length - 1));
                    if (y < 2) idx++; else if (y > B - 3) idx--;
                    idx = Math.max(0, Math.min(LAVA_PALETTE.length - 1, idx));
                    buffer.setRGB(X, Y, 0xFF000000 | LAVA_PALETTE[idx]);
                }
            }
        }
    }

    private static final int[] LAVA_PALETTE = { 0xB8390A, 0xD4500F, 0xE86A18, 0xF58B24, 0xFFAE3D, 0xFFD066 };

    private void paintFlames(float t) {
        for (int[] tc : torches) {
            int px = tc[0] * B + 7, py = tc[1] * B + offY + 4;
            float f = flicker(t, tc[0] * 3.1f);
            for (int[] d : new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0, 2 }, { 1, 2 } }) {
                int x = px + d[0], y = py + d[1];
                if (x < 0 || x >= bw || y < 0 || y >= bh) continue;
                int c;
                // The top flame pixel turns nearly white when flicker exceeds 0.9.
                if (d[1] == 0) c = f > 0.9f ? 0xFFFFF4C2 : 0xFFFFD24D;
                else if (d[1] == 1) c = 0xFFFFC23D;
                else c = 0xFFE07A1C;
                buffer.setRGB(x, y, c);
            }
        }
    }

    private void paintSparkles(Graphics2D g, float t) {
        for (int[] d : diamonds) {
            float period = 2.2f;
            // Each diamond flashes once per 2.2 s cycle, only during the first quarter (0.55 s),
            // with alpha rising and falling as sin(p*pi).
            float phase = ((t * 1000f + d[2]) % (period * 1000f)) / 1000f;
            if (phase > period * 0.25f) continue;
            float p = phase / (period * 0.25f);
            int cyc = (int) ((t * 1000f + d[2]) / (period * 1000f));
            // Seeding by cycle number and cell keeps the sparkle still during one flash and moves
            // it in the next, always at least three pixels inside the tile.
            Random rr = new Random(cyc * 31L + d[0] * 7919L + d[1]);
            int px = d[0] * B + 3 + rr.nextInt(B - 6);
            int py = d[1] * B + offY + 3 + rr.nextInt(B - 6);
            float a = (float) Math.sin(p * Math.PI);
            g.setComposite(AlphaComposite.SrcOver.derive(a));
            g.setColor(new Color(0xE9FFFB));
            g.fillRect(px, py, 1, 1);
            g.setColor(new Color(0x9FF7EC));
            g.fillRect(px - 1, py, 1, 1);
            g.fillRect(px + 1, py, 1, 1);
            g.fillRect(px, py - 1, 1, 1);
            g.fillRect(px, py + 1, 1, 1);
            if (a > 0.7f) {
                g.setComposite(AlphaComposite.SrcOver.derive(a * 0.5f));
                g.fillRect(px - 2, py, 1, 1);
                g.fillRect(px + 2, py, 1, 1);
                g.fillRect(px, py - 2, 1, 1);
                g.fillRect(px, py + 2, 1, 1);
            }
        }
        // Restores opaque drawing for the particles and vignette that follow.
        g.setComposite(AlphaComposite.SrcOver);
    }

    private void paintParticles(Graphics2D g, float t, float dt) {

        for (float[] d : dust) {
            // The double modulo wraps negative positions too; dust drifts right, bobs by up to 6
            // pixels and slowly rises.
            float x = ((d[0] + t * d[2]) % bw + bw) % bw;
            float y = ((d[1] + (float) Math.sin(t * 0.5f + d[3]) * 6f - t * d[2] * 0.25f) % bh + bh) % bh;
            int col = Math.min(cols - 1, (int) x / B);
            int row = Math.max(0, Math.min(rows - 1, (int) (y - offY) / B));
            // Dust shows only over open cells, and gets warmer and more opaque where block light
            // is higher.
            if (cell[col][row] != AIR) continue;
            float a = 0.18f + 0.22f * (float) Math.sin(t * 1.3f + d[3]);
            if (a <= 0.02f) continue;
            float lv = light[col][row] / 15f;
            g.setColor(new Color(1f, 0.9f - 0.1f * lv, 0.75f - 0.25f * lv, Math.min(1f, a * (0.5f + lv))));
            g.fillRect((int) x, (int) y, 1, 1);
        }

        if (embers.length > 0) {
            int[] l0 = lava.get(0);
            for (float[] e : embers) {
                if (e[3] <= 0) {
                    // An idle ember spawns with chance dt*0.7 per frame, about 3% at 24 fps,
                    // somewhere across the pool top, rising 10..24 pixels a second for 0.8..1.7 s.
                    if (rnd.nextFloat() > dt * 0.7f) continue;
                    e[0] = l0[0] * B + rnd.nextFloat() * lava.size() * B;
                    e[1] = l0[1] * B + offY;
                    e[2] = -(10f + rnd.nextFloat() * 14f);
                    e[3] = 0.8f + rnd.nextFloat() * 0.9f;
                }
                e[3] -= dt;
                if (e[3] <= 0) continue;
                e[1] += e[2] * dt;
                e[0] += (float) Math.sin(t * 3f + e[0]) * 4f * dt;
                // Fades out over its last second of life.
                float life = Math.min(1f, e[3]);
                g.setColor(new Color(1f, 0.55f + 0.3f * life, 0.15f, life));
                g.fillRect((int) e[0], (int) e[1], 1, 1);
            }
        }

        for (float[] dr : drips) {
            if (dr[0] < 0) {
                dr[3] -= dt;
                if (dr[3] > 0) continue;
                // A waiting drip picks an inner column and starts only where air lies right under
                // the roof; otherwise it tries again in 0.5 s.
                int col = Math.min(cols - 1, 1 + rnd.nextInt(Math.max(1, cols - 2)));
                int cb = ceilBottom(col);
                if (cb < 0 || cb + 1 >= rows || cell[col][cb + 1] != AIR) { dr[3] = 0.5f; continue; }
                dr[0] = col * B + 3 + rnd.nextInt(B - 6);
                dr[1] = (cb + 1) * B + offY;
                dr[2] = 0;
            }
            // Falls at 160 pixels per second squared; while it is still above the grid the row is
            // negative and no cell is checked.
            dr[2] += 160f * dt;
            dr[1] += dr[2] * dt;

            int col = Math.min(cols - 1, Math.max(0, (int) dr[0] / B));
            int row = (int) (dr[1] - offY) / B;
            // Stops on entering any non-air cell or leaving the image, then waits 1.5..4.5 s.
            if (row >= rows || dr[1] >= bh || (row >= 0 && cell[col][row] != AIR)) {
                dr[0] = -1; dr[3] = 1.5f + rnd.nextFloat() * 3f; continue;
            }
            g.setColor(new Color(0.62f, 0.78f, 1.0f, 0.85f));
            g.fillRect((int) dr[0], (int) dr[1], 1, 2);
        }
    }


    /**
     * Indexed by block kind; the first three are null because AIR, STONE and DEEP are not ores.
     * Each row is {main, dark, highlight} as oreTexture uses them.
     */
    private static final int[][] ORE_COLORS = {
            null, null, null,
            { 0x2E2E2E, 0x1B1B1B, 0x474747 },
            { 0xD8AF93, 0xAF8466, 0xEBCDB5 },
            { 0xFCEE4B, 0xD9A92A, 0xFFFAB0 },
            { 0xD41A12, 0x930C08, 0xFF6B5C },
            { 0x4AEDD9, 0x1F9E92, 0xB8FFF3 },
            { 0x17DD62, 0x0A8F3F, 0x8CF5B4 },
    };
}
