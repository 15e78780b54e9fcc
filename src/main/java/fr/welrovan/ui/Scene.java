/*
 * Renders an animated pixel-art backdrop into a half-resolution image and composes it with blurred
 * translucent panels. Each update call redraws the sky, stars, shooting star, planet, moon, haze
 * and seasonal particles into raw when enough time has passed. It then refreshes small as a
 * downscaled, box-blurred copy of raw, and compose copies raw into frame and fills each live glass
 * box with small used as a texture. paint only scales frame up to full size, so update must run
 * before paint for a new picture to appear. The static season string selects the palette, terrain
 * tint, ornaments and particle kind.
 */
package fr.welrovan.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JComponent;

/**
 * Fond animé en pixel art : ciel dégradé, lune carrée, planète de blocs en
 * rotation, étoiles, étoile filante et décor saisonnier.
 *
 * Le fond est rendu à mi-résolution, au plus {@link #MAX_FPS} fois par
 * seconde. Les composants translucides déclarent leurs boîtes via
 * {@link #registerGlass} ; chacune reçoit dans le cadre composé une version
 * floutée du fond. Tant que ni le fond ni les boîtes ne changent, le cadre
 * composé est réutilisé.
 */
public final class Scene {

    // Rendu à mi-résolution, affiché agrandi
    private static final int DOWN = 2;
    // Diviseur du flou : image encore plus petite, puis remontée
    private static final int BLUR_DOWN = 4;
    // Image de fond recalculée au plus 24 fois par seconde
    private static final float MAX_FPS = 24f;
    /**
     * Rows of planet tiles: 13 × 64 = 832, which is exactly the planet's clipped diameter (2 ×
     * 416); the column loop draws one extra column so the scrolled grid leaves no gap.
     */
    private static final int TILES = 13;
    private static final float TILE = 64f;
    /**
     * Planet centre in full-resolution units, before the DOWN scale is applied; the planet sits
     * mostly off the bottom-left of the scene.
     */
    private static final float PLANET_CX = 81f;
    private static final float PLANET_CY = 636f;
    /**
     * Degrees, shared by the planet drawing and the prebuilt glow image so that both stay aligned.
     */
    private static final float PLANET_ANGLE = 17f;

    public static Scene current;
    public JComponent root;

    private final int w;
    private final int h;
    private final BufferedImage raw;     // rendu net à basse résolution
    private final BufferedImage frame;   // cadre composé (verre intégré), montré
    private final BufferedImage small;   // raw réduit, support du flou
    /**
     * Starts true so the first compose copies raw into frame even when no glass box has been
     * registered.
     */
    private boolean rawDirty = true;     // un nouveau fond a été rendu

    /**
     * Scratch buffer the size of small: each horizontal blur pass writes into it, and the vertical
     * pass reads it back into small's pixels.
     */
    private final int[] blurTmp;
    /**
     * Drawn sizes of the glow images; they are built at 320 and 420 px and stretched to twice that
     * when drawn.
     */
    private static final int SUN_GLOW = 640;
    private static final int BG_GLOW = 840;
    private final BufferedImage sunGlow = radial(320, 0.30f);
    private final BufferedImage bgGlow = radial(420, 0.06f);
    /**
     * Default planet halo, kept so seasonGlows can restore it when the season returns to one
     * without a palette.
     */
    private final BufferedImage planetGlow;

    /**
     * Positions are in full-resolution units, phase is in radians from 0 to 6.28, and the rest
     * alpha caps how bright the twinkle can get.
     */
    private final float[][] stars;       // x, y, taille, alpha repos, vitesse, phase
    /**
     * Fixed seed, so shooting stars, particles and bats draw their random values in a repeatable
     * order across runs.
     */
    private final Random random = new Random(3L);

    // instant du dernier rendu du fond (limité à MAX_FPS)
    private float lastRender = -1f;

    /**
     * Time at which the current shooting star begins; before that time nothing is drawn.
     */
    private float shootStart = 3f;
    private float shootX;
    private float shootY;

    /**
     * w and h are the full display size. Example: 1280×720 gives raw and frame at 640×360, small
     * at 320×180 and a blurTmp of 57,600 ints.
     */
    public Scene(int w, int h) {
        this.w = w;
        this.h = h;
        raw = new BufferedImage(w / DOWN, h / DOWN, BufferedImage.TYPE_INT_RGB);
        frame = new BufferedImage(w / DOWN, h / DOWN, BufferedImage.TYPE_INT_RGB);
        small = new BufferedImage(w / BLUR_DOWN, h / BLUR_DOWN, BufferedImage.TYPE_INT_RGB);
        blurTmp = new int[small.getWidth() * small.getHeight()];
        planetGlow = rotatedPlanetGlow(); // halo carré tourné avec la planète
        // Must be set here because seasonGlows only runs once the season differs from "", so with
        // no season planetGlowS would otherwise stay null.
        planetGlowS = planetGlow;
        // The first shooting star, at 3 s, starts where the later ones may.
        shootX = w * (0.35f + random.nextFloat() * 0.6f);
        shootY = h * (0.05f + random.nextFloat() * 0.25f);

        // A separate seeded generator, so the star field is identical every run regardless of how
        // many draws the shared random has served.
        Random starRandom = new Random(11L);
        stars = new float[120][];
        for (int i = 0; i < stars.length; i++) {
            // About 18% of stars are 4-px squares and the rest are 2-px squares.
            float size = starRandom.nextFloat() < 0.18f ? 4f : 2f;
            stars[i] = new float[]{
                    starRandom.nextFloat() * w, starRandom.nextFloat() * h, size,
                    0.25f + starRandom.nextFloat() * 0.65f,
                    0.6f + starRandom.nextFloat() * 2.2f,
                    starRandom.nextFloat() * 6.28f};
        }
    }

    /**
     * The backdrop is redrawn at most MAX_FPS times per unit of Anim.time(), but compose runs on
     * every call so glass boxes can follow moving components between backdrops.
     */
    public void update() {
        float time = Anim.time();
        // With MAX_FPS at 24 the interval is about 0.0417; lastRender starting at -1 forces a
        // render on the very first call.
        if (time - lastRender >= 1f / MAX_FPS) {
            lastRender = time;
            renderRaw(time);
        }
        compose(time); // les boîtes peuvent bouger entre deux fonds
    }

    private void renderRaw(float time) {
        Graphics2D g = raw.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // All drawing below uses full-resolution coordinates; this scale maps them onto the
        // half-size raw image.
        g.scale(1.0 / DOWN, 1.0 / DOWN);

        Palette palette = palette(season);
        // Tinted glows are rebuilt only when the season differs from the one they were last built
        // for, not on every frame.
        if (!season.equals(glowSeason)) {
            seasonGlows(palette);
        }

        if (palette != null) {
            g.setPaint(new GradientPaint(0, 0, palette.skyTop, 0, h, palette.skyBottom));
        } else {
            g.setColor(Color.BLACK);
        }
        g.fillRect(0, 0, w, h);

        // The moon drifts around 80% of the width and 34% of the height. Example: at time 0 both
        // sines are 0, so it sits exactly at (0.80w, 0.34h).
        float sunX = w * 0.80f + (float) Math.sin(time * 0.21) * 10f;
        float sunY = h * 0.34f + (float) Math.sin(time * 0.47) * 7f;
        g.drawImage(bgGlowS, (int) (sunX - BG_GLOW / 2), (int) (sunY - BG_GLOW / 2), BG_GLOW, BG_GLOW, null);

        if ("noel".equals(season)) {
            paintAurora(g, time); // ruban vert/bleu ondulant dans le ciel
        }
        // Drawing order is back to front: stars and the shooting star come before the planet and
        // moon so the bodies cover them.
        paintStars(g, time, palette);
        paintShootingStar(g, time);
        paintPlanet(g, time, palette);
        paintSun(g, time, sunX, sunY, palette);

        // brume saisonnière en bas de l'écran + particules
        if (palette != null) {
            // The haze goes from fully transparent at 60% of the height to hazeAlpha at the
            // bottom; filling the whole rectangle leaves the upper part untouched.
            g.setPaint(new GradientPaint(0, h * 0.6f, withAlpha(palette.haze, 0f),
                    0, h, withAlpha(palette.haze, palette.hazeAlpha)));
            g.fillRect(0, 0, w, h);
            paintParticles(g, time);
        }
        g.dispose();

        // copie réduite puis floutée du fond : texture des zones de verre
        Graphics2D smallG = small.createGraphics();
        smallG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        smallG.drawImage(raw, 0, 0, small.getWidth(), small.getHeight(), null);
        smallG.dispose();
        // Writes straight into the pixel array; the cast holds because small is TYPE_INT_RGB.
        int[] data = ((DataBufferInt) small.getRaster().getDataBuffer()).getData();
        // Three horizontal-then-vertical passes with radius 5 (an 11-pixel window) approach a
        // Gaussian blur. Because each pair writes back into data, small holds the result when the
        // loop ends.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(data, blurTmp, small.getWidth(), small.getHeight(), 5, true);
            boxBlur(blurTmp, data, small.getWidth(), small.getHeight(), 5, false);
        }
        // Tells compose that a new backdrop exists even if the glass boxes are unchanged.
        rawDirty = true;
    }

    /** Fond + zones de verre déjà intégrées ; les composants sont dessinés par-dessus. */
    public void paint(Graphics2D g) {
        // Nearest-neighbour scaling keeps the half-resolution pixels as crisp 2×2 blocks. The
        // caller's previous hint is restored afterwards, falling back to bilinear when it had
        // none.
        Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(frame, 0, 0, w, h, null);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint != null ? hint : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    // --- Verre ---------------------------------------------------------------

    private static final class GlassArea {
        /**
         * Full-resolution box geometry: r is the corner radius and alpha is the opacity of the
         * blurred fill. seen is the Anim.time() of the last registration.
         */
        float x, y, w, h, r, alpha;
        float seen;
    }

    /**
     * Keyed by rounded position and size, so a box that moves or resizes by a pixel gets a new
     * entry while the old one expires at the next compose.
     */
    private final Map<String, GlassArea> glass = new HashMap<>();
    private float lastCompose;
    private long lastSignature;

    /** Enregistre une boîte de verre à flouter lors de la prochaine composition. */
    public void registerGlass(float x, float y, float w, float h, float r, float alpha) {
        // Example: x=10.4, y=20.6, w=100, h=50 gives the key "10:21:100:50"; registering again
        // with the same rounded values updates the same entry.
        String key = Math.round(x) + ":" + Math.round(y) + ":" + Math.round(w) + ":" + Math.round(h);
        GlassArea area = glass.computeIfAbsent(key, k -> new GlassArea());
        area.x = x;
        area.y = y;
        area.w = w;
        area.h = h;
        area.r = r;
        area.alpha = alpha;
        area.seen = Anim.time();
    }

    /**
     * Compose le cadre affiché : copie du fond net, puis chaque boîte de verre
     * remplie de la version floutée du fond. Rien n'est refait si ni le fond
     * ni les boîtes n'ont changé.
     */
    private void compose(float time) {
        float previous = this.lastCompose;
        this.lastCompose = time;
        // A box survives only if it was registered since the previous compose. Example: compose at
        // 1.00, register at 1.02, compose at 1.05 keeps it; a compose at 1.10 with no new
        // registration drops it, since 1.02 < 1.05.
        glass.values().removeIf(area -> area.seen < previous); // plus dessinée
        // The signature starts from the box count, then mixes each box's x, y and alpha in
        // thousandths; an unchanged value means the same boxes are present.
        long signature = glass.size();
        for (GlassArea area : glass.values()) {
            signature = signature * 31 + Float.floatToIntBits(area.x) * 7L
                    + Float.floatToIntBits(area.y) + Math.round(area.alpha * 1000);
        }
        // The frame is reused only when no new backdrop was rendered and the boxes match the last
        // composed set.
        if (!rawDirty && signature == lastSignature) {
            return;
        }
        rawDirty = false;
        lastSignature = signature;

        int[] rawData = ((DataBufferInt) raw.getRaster().getDataBuffer()).getData();
        // raw and frame share the same size and type, so a straight array copy yields the sharp
        // backdrop.
        System.arraycopy(rawData,
                0, ((DataBufferInt) frame.getRaster().getDataBuffer()).getData(), 0, rawData.length);
        if (glass.isEmpty()) {
            return;
        }

        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.scale(1.0 / DOWN, 1.0 / DOWN);
        // The texture spans the full w×h in scaled coordinates, so small is stretched over the
        // whole scene and each box shows the blurred pixels directly behind it.
        g.setPaint(new TexturePaint(small, new Rectangle2D.Float(0, 0, w, h)));
        for (GlassArea area : glass.values()) {
            g.setComposite(AlphaComposite.SrcOver.derive(Anim.clamp01(area.alpha)));
            // RoundRectangle2D takes arc diameters, hence twice the corner radius.
            g.fill(new RoundRectangle2D.Float(area.x, area.y, area.w, area.h, area.r * 2, area.r * 2));
        }
        g.dispose();
    }

    private void paintStars(Graphics2D g, float time, Palette palette) {
        for (float[] star : stars) {
            // Brightness swings between 10% and 100% of the rest alpha. Example: with star[3] =
            // 0.5 the alpha ranges from 0.05 to 0.5.
            float twinkle = star[3] * (0.55f + 0.45f * (float) Math.sin(time * star[4] + star[5]));
            g.setColor(palette != null ? withAlpha(palette.star, twinkle) : Theme.white(twinkle));
            g.fillRect((int) star[0], (int) star[1], (int) star[2], (int) star[2]);
        }
    }

    private void paintShootingStar(Graphics2D g, float time) {
        // One flight lasts 1.1 time units, with progress going from 0 to 1.
        float progress = (time - shootStart) / 1.1f;
        if (progress > 1f) {
            // Once a flight ends, the next one is scheduled 8 to 18 units later at a new start
            // point; nothing is drawn on this frame.
            shootStart = time + 8f + random.nextFloat() * 10f;
            shootX = w * (0.35f + random.nextFloat() * 0.6f);
            shootY = h * (0.05f + random.nextFloat() * 0.25f);
            return;
        }
        if (progress < 0f) {
            return;
        }

        // Opacity follows half a sine wave: zero at both ends and 0.9 at mid-flight.
        float flame = 0.9f * (float) Math.sin(progress * Math.PI);
        // The head travels 380 units left and 170 down over the flight.
        float headX = shootX - progress * 380f;
        float headY = shootY + progress * 170f;
        // Fourteen trail squares trail back up and to the right, up to 120 and 54 units away,
        // fading linearly; the two nearest the head are 4 px wide.
        for (int i = 0; i < 14; i++) {
            float t = i / 14f;
            g.setColor(Theme.white((1f - t) * flame));
            int size = i < 2 ? 4 : 2;
            g.fillRect((int) (headX + t * 120f), (int) (headY - t * 54f), size, size);
        }
    }

    // --- Les deux astres (pixel art : carrés, bords nets) --------------------

    private void paintPlanet(Graphics2D g, float time, Palette palette) {
        float bob = (float) Math.sin(time * 0.25) * 4f;
        // halo plus large que la planète
        int glowSize = planetGlowS.getWidth() * 2;
        g.drawImage(planetGlowS,
                (int) (PLANET_CX - glowSize / 2f), (int) (PLANET_CY + bob - glowSize / 2f), glowSize, glowSize, null);

        AffineTransform saved = g.getTransform();
        g.translate(PLANET_CX, PLANET_CY + bob);
        g.rotate(Math.toRadians(PLANET_ANGLE));

        // grille de carrés qui défile vers la gauche : la planète tourne
        float radius = 416f;
        float diameter = radius * 2f;
        Shape saveClip = g.getClip();
        // Everything up to the shading is confined to the 832-unit square, so tiles never spill
        // into the halo.
        g.clip(new Rectangle2D.Float(-radius, -radius, diameter, diameter)); // jamais dans le halo
        float shift = time * 0.16f;
        int whole = (int) Math.floor(shift);
        // Example: at time 10, shift is 1.6, so whole is 1 and fraction is 38.4. The grid slides
        // 38.4 units left, and colours start one column further on, so when fraction wraps to 0
        // the terrain continues seamlessly.
        float fraction = (shift - whole) * TILE;
        for (int col = 0; col <= TILES; col++) {
            for (int row = 0; row < TILES; row++) {
                g.setColor(tileColor(col + whole, row));
                // Tiles are 65 wide on a 64 grid, so truncated neighbours overlap by a pixel
                // instead of leaving gaps.
                g.fillRect((int) (-radius + col * TILE - fraction), (int) (-radius + row * TILE), 65, 65);
            }
        }

        // ornements de surface grands et peu nombreux (citrouilles / guirlandes) :
        // ils suivent la rotation comme le terrain
        if (palette != null) {
            // Only the top three rows are offered to deco, which then picks its own row; the
            // column index includes whole so ornaments scroll with the terrain.
            for (int col = 0; col <= TILES; col++) {
                for (int row = 0; row < 3; row++) {
                    deco(g, (int) (-radius + col * TILE - fraction),
                            (int) (-radius + row * TILE), col + whole, row, time);
                }
            }
        }

        // ombrage : sombre à gauche et en bas, lumière en haut à droite
        g.setPaint(new GradientPaint(-radius, 0, Theme.black(0.78f), radius * 0.7f, -radius * 0.3f, Theme.black(0f)));
        g.fill(new Rectangle2D.Float(-radius, -radius, diameter, diameter));
        g.setPaint(new GradientPaint(0, radius * 0.2f, Theme.black(0f), 0, radius, Theme.black(0.55f)));
        g.fill(new Rectangle2D.Float(-radius, -radius, diameter, diameter));
        // The clip is restored before the rim lines so their 3-px stroke is not cut in half at the
        // square's edge.
        g.setClip(saveClip);

        // reflet : liserés clairs sur les bords haut et droit
        Color shine = palette != null ? palette.glow : Color.WHITE;
        g.setStroke(new BasicStroke(3f));
        g.setPaint(new GradientPaint(-radius, -radius, withAlpha(shine, 0.05f), radius, -radius, withAlpha(shine, 0.45f)));
        g.drawLine((int) -radius, (int) -radius, (int) radius, (int) -radius);
        g.setPaint(new GradientPaint(radius, -radius, withAlpha(shine, 0.4f), radius, radius, withAlpha(shine, 0.02f)));
        g.drawLine((int) radius, (int) -radius, (int) radius, (int) radius);

        g.setTransform(saved);
    }

    /** Couleur d'une case : gris du terrain, teinté selon la saison. */
    private static Color tileColor(int column, int row) {
        // Every tile starts as a gray; its red channel serves as the brightness that the seasonal
        // tints rescale.
        Color terrain = tileGray(column, row);
        int v = terrain.getRed();
        switch (season) {
            case "halloween" -> {
                // Only bright cap tiles (base 196 plus grain) pass v > 150. Example: v=196 gives
                // (78, 66, 30).
                if (row <= 1 && v > 150) { // dessus clair teinté chaud
                    return new Color(clamp(78 + v - 196), clamp(66 + v - 196), 30);
                }
                return new Color(Math.round(v * 0.62f), Math.round(v * 0.36f), Math.round(v * 0.52f));
            }
            case "noel" -> {
                if (row <= 1) { // neige froide, légèrement bleutée
                    // Using row + 9 gives the snow its own grain, unrelated to the terrain's. snow
                    // ranges from 158 to 176, and blue gets +16 for a cold tint.
                    int snow = 158 + (int) (hash(column, row + 9) * 18);
                    return new Color(clamp(snow - 6), clamp(snow + 2), clamp(snow + 16));
                }
                return new Color(Math.round(v * 0.72f), Math.round(v * 0.82f), clamp(Math.round(v * 1.05f)));
            }
            default -> {
                return terrain;
            }
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Ornement de surface : citrouilles ou guirlande lumineuse. */
    private static void deco(Graphics2D g, int x, int y, int column, int row, float time) {
        float tile = TILE;
        if ("halloween".equals(season)) {
            // Pumpkins appear only on the second row and only in columns whose hash is at least
            // 0.7, roughly three in ten columns; they stay tied to those terrain columns as it
            // scrolls.
            if (row != 1 || hash(column, 77) < 0.7) return; // quelques-unes, pas toutes
            g.setColor(new Color(0xE2700F)); // orange
            g.fillRect(x + (int) (tile * 0.10f), y + (int) (tile * 0.18f), (int) (tile * 0.80f), (int) (tile * 0.72f));
            g.setColor(new Color(0xB5520A)); // côtes
            g.fillRect(x + (int) (tile * 0.45f), y + (int) (tile * 0.18f), (int) (tile * 0.10f), (int) (tile * 0.72f));
            g.setColor(new Color(0x3D6B1F)); // queue
            g.fillRect(x + (int) (tile * 0.44f), y + (int) (tile * 0.04f), (int) (tile * 0.12f), (int) (tile * 0.16f));
            // The eyes' green channel pulses between 100 and 200, phase-shifted per column so
            // pumpkins flicker out of step.
            float glow = 0.75f + 0.25f * (float) Math.sin(time * 6 + column); // yeux qui pulsent
            g.setColor(new Color(255, Math.round(200 * glow), 60));
            g.fillRect(x + (int) (tile * 0.24f), y + (int) (tile * 0.36f), (int) (tile * 0.14f), (int) (tile * 0.12f));
            g.fillRect(x + (int) (tile * 0.62f), y + (int) (tile * 0.36f), (int) (tile * 0.14f), (int) (tile * 0.12f));
            // Mouth bar below the two eyes, in the same pulsing colour.
            g.fillRect(x + (int) (tile * 0.24f), y + (int) (tile * 0.62f), (int) (tile * 0.52f), (int) (tile * 0.10f));
        } else if ("noel".equals(season)) {
            // The garland sits on the third row's top edge; y - size/2 centres each 8-px bulb (max
            // of 4 and 8.96 truncated) on that line.
            if (row != 2) return;
            Color[] bulbs = {new Color(0xFF4D4D), new Color(0xFFD84D),
                    new Color(0x4DFF88), new Color(0x4DB8FF)};
            int size = (int) Math.max(4, tile * 0.14f); // points de guirlande
            for (int k = 0; k < 2; k++) {
                // Two bulbs per column; floorMod keeps the colour index in 0–3 even for negative
                // ids.
                int lampId = column * 2 + k;
                // A bulb is lit while its sine is above -0.2, which is a little more than half of
                // each cycle; unlit bulbs show dark gray.
                boolean lit = Math.sin(time * 3 + lampId * 1.7) > -0.2; // scintillement
                g.setColor(lit ? bulbs[Math.floorMod(lampId, 4)] : new Color(60, 60, 70));
                g.fillRect(x + (int) (tile * (0.20f + 0.50f * k)), y - size / 2, size, size);
            }
        }
    }

    /**
     * Gris déterministe d'une case, groupé en zones continues (bruit cohérent
     * à l'échelle de plusieurs cases). Les rangées du haut forment une calotte
     * claire là où le bruit le permet. Chaque case garde un très léger grain.
     */
    private static Color tileGray(int column, int row) {
        // deux octaves de bruit cohérent → tache + cœurs foncés
        double region = noise(column * 0.34, row * 0.34) * 0.65
                + noise(column * 0.90 + 40, row * 0.90) * 0.35;
        // hash is in [0, 1], so the grain ranges from -9 to 9.
        int grain = (int) (hash(column, row) * 18) - 9; // microrelief
        int base;
        // region is a weighted mix of two noise values, each in [0, 1]. Example: region 0.5 on row
        // 5 falls in the 0.48–0.62 band and gives base 96.
        if (row <= 1 && region > 0.35) {
            base = 196; // calotte claire
        } else if (region > 0.62) {
            base = 124;
        } else if (region > 0.48) {
            base = 96;
        } else if (region > 0.40) {
            base = 70;
        } else {
            base = 40;
        }
        int value = base + grain;
        value = Math.max(0, Math.min(255, value));
        return new Color(value, value, value);
    }

    private void paintSun(Graphics2D g, float time, float cx, float cy, Palette palette) {
        Composite composite = g.getComposite();
        // The glow's opacity breathes between 0.70 and 1.00; the previous composite is restored
        // before the body is drawn.
        g.setComposite(AlphaComposite.SrcOver.derive(0.85f + 0.15f * (float) Math.sin(time * 1.3)));
        g.drawImage(sunGlowS, (int) (cx - SUN_GLOW / 2), (int) (cy - SUN_GLOW / 2), SUN_GLOW, SUN_GLOW, null);
        g.setComposite(composite);

        AffineTransform saved = g.getTransform();
        g.translate(cx, cy);
        // The square tilts around -16° with a ±5° sway.
        g.rotate(Math.toRadians(-16 + Math.sin(time * 0.33) * 5)); // oscillation discrète

        float size = 112f;
        g.setColor(palette != null ? palette.moonEdge : new Color(0xCFCFCF));
        // A 112-unit square in the edge colour, overlaid by an 84-unit face (inset by 14 on each
        // side).
        g.fillRect((int) (-size / 2), (int) (-size / 2), (int) size, (int) size);
        g.setColor(palette != null ? palette.moonFace : new Color(0xF8F8F8));
        float border = 14f;
        g.fillRect((int) (-size / 2 + border), (int) (-size / 2 + border), (int) (size - border * 2), (int) (size - border * 2));

        // cratères, seulement sous une palette saisonnière
        if (palette != null) {
            g.setColor(palette.crater);
            // Three crater squares placed relative to the moon's centre, so they rotate with it.
            g.fillRect((int) (-size * 0.22f), (int) (-size * 0.20f), (int) (size * 0.16f), (int) (size * 0.16f));
            g.fillRect((int) (size * 0.08f), (int) (size * 0.04f), (int) (size * 0.20f), (int) (size * 0.18f));
            g.fillRect((int) (-size * 0.12f), (int) (size * 0.18f), (int) (size * 0.10f), (int) (size * 0.10f));
        }
        g.setTransform(saved);
    }

    // --- Saisons --------------------------------------------------------------

    private static volatile String season = "";

    static void season(String value) {
        // null becomes "", which palette() maps to no palette and which also matches glowSeason's
        // initial value.
        season = value == null ? "" : value;
    }

    /**
     * glow tints the sun/background halos and the planet rim; atmo tints the planet halo; haze and
     * hazeAlpha drive the bottom mist.
     */
    private record Palette(Color skyTop, Color skyBottom, Color glow, Color star, Color atmo,
                           Color moonEdge, Color moonFace, Color crater, Color haze, float hazeAlpha) {}

    private static final Palette HALLOWEEN = new Palette(
            new Color(0x090210), new Color(0x1A0904), new Color(255, 128, 32),
            new Color(255, 214, 170), new Color(255, 120, 40),
            new Color(0xD9681A), new Color(0xFFB347), new Color(150, 55, 10, 140),
            new Color(255, 80, 10), 0.16f);
    private static final Palette NOEL = new Palette(
            new Color(0x01040D), new Color(0x07193A), new Color(170, 215, 255),
            new Color(225, 238, 255), new Color(160, 215, 255),
            new Color(0xBCD3EA), new Color(0xF4F9FF), new Color(140, 170, 205, 128),
            new Color(90, 150, 255), 0.10f);

    /**
     * Any other season, including "", yields null, and every caller then falls back to plain
     * white, gray or black colours.
     */
    private static Palette palette(String season) {
        return switch (season) {
            case "halloween" -> HALLOWEEN;
            case "noel" -> NOEL;
            default -> null;
        };
    }

    /**
     * The alpha goes through Anim.clamp01 before scaling to 0–255. Example: 0.5 gives round(127.5)
     * = 128.
     */
    private static Color withAlpha(Color color, float alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.round(255 * Anim.clamp01(alpha)));
    }

    // --- Particules saisonnières ----------------------------------------------

    // remplacées sous une saison : le halo du soleil et celui de la planète
    // prennent la couleur de la saison (recalculés au changement)
    private String glowSeason = "";
    private BufferedImage sunGlowS = sunGlow;
    private BufferedImage bgGlowS = bgGlow;
    /**
     * Set in the constructor to the default halo, because seasonGlows may never run.
     */
    private BufferedImage planetGlowS;

    private void seasonGlows(Palette palette) {
        // The season is recorded first, so the rebuild happens once per change rather than on each
        // frame.
        glowSeason = season;
        if (palette == null) {
            sunGlowS = sunGlow;
            bgGlowS = bgGlow;
            planetGlowS = planetGlow;
            return;
        }
        // Seasonal glows use the palette colour with higher peaks than the white defaults: 0.42
        // instead of 0.30, and 0.12 instead of 0.06.
        sunGlowS = radial(320, 0.42f, palette.glow);
        bgGlowS = radial(420, 0.12f, palette.glow);
        planetGlowS = rotatedPlanetGlow(palette.atmo, 0.020f);
    }

    /**
     * Aurore boréale (thème Noël) : quelques rubans verts/bleus ondulants en
     * haut du ciel, dessinés avec les étoiles (sous les astres).
     */
    private void paintAurora(Graphics2D g, float time) {
        // The aurora is drawn in 4-px columns across the full width, with two bands per column.
        // Each band's top follows two sines of x and time, so it ripples and drifts.
        for (int x = 0; x < w; x += 4) { // colonnes de 4 px
            for (int band = 0; band < 2; band++) {
                double wave = Math.sin(x * 0.006 + time * 0.35 + band * 2) * 0.5
                        + Math.sin(x * 0.0155 - time * 0.22 + band) * 0.3;
                float baseY = (float) (h * (0.10 + band * 0.08) + wave * 52);
                // The band height varies between 20 and 140 units along x and over time.
                float bandHeight = (float) (80 + 60 * Math.sin(x * 0.010 + time * 0.5 + band));
                float pulse = (float) (0.05 + 0.045 * Math.sin(x * 0.0075 + time * 0.6 + band * 3));
                if (pulse <= 0) continue;
                Color color = band == 0 ? new Color(80, 255, 170) : new Color(90, 170, 255);
                // fondu vertical : faible en haut/bas, fort au milieu du ruban
                float[] fade = {0.3f, 0.9f, 0.9f, 0.3f};
                for (int i = 0; i < 4; i++) {
                    g.setColor(withAlpha(color, pulse * fade[i]));
                    g.fillRect(x, (int) (baseY + bandHeight * i / 4), 4,
                            (int) (bandHeight / 4) + 2);
                }
            }
        }
    }

    // chauves-souris 8 bits (Halloween) : traversent le ciel par moments,
    // sombres avec un halo orangé
    private final List<float[]> bats = new ArrayList<>();
    /**
     * Time of the next bat spawn; the first one comes at 2.
     */
    private float nextBat = 2f;
    /**
     * Two 11×5 wing frames: 'X' cells are body pixels with an orange halo, 'O' cells are orange
     * eye pixels, and '.' cells are skipped.
     */
    private static final String[][] BAT = {
            {"X.........X",
             "XX..XXX..XX",
             ".XXXXOXOXX.",
             "..XXXXXXX..",
             "....X.X...."},
            {"....XXX....",
             "...XXOXO...",
             "..XXXXXXX..",
             ".XX.....XX.",
             "X.........X"}};

    private float[] particle(boolean snow, boolean anywhere) {
        // Layout: x, y, size, vertical speed, sway phase, alpha. Snow starts 8 units above the top
        // and falls; embers start 8 below the bottom and rise (negative speed). anywhere scatters
        // the initial pool over the whole height.
        float y = anywhere ? random.nextFloat() * h : (snow ? -8f : h + 8f);
        float fall = snow ? 18f + random.nextFloat() * 32f : -(12f + random.nextFloat() * 26f);
        return new float[]{
                random.nextFloat() * w, y,
                random.nextFloat() < 0.25f ? 4f : 2f,
                fall, random.nextFloat() * 6.28f, 0.35f + random.nextFloat() * 0.5f};
    }

    /**
     * Time of the previous particle step; zero means no step has run yet.
     */
    private float lastParticles;

    private void paintParticles(Graphics2D g, float time) {
        boolean snow = "noel".equals(season);
        // The first step assumes 0.04; later steps are capped at 0.1. Example: a 0.5 gap between
        // renders still moves particles by only 0.1 worth of motion.
        float dt = lastParticles == 0 ? 0.04f : Math.min(0.1f, time - lastParticles);
        lastParticles = time;
        // The pool is built lazily and rebuilt whenever the season switches between snow and
        // embers: 150 snowflakes or 70 embers.
        if (parts == null || partsSnow != snow) {
            partsSnow = snow;
            parts = new float[snow ? 150 : 70][];
            for (int i = 0; i < parts.length; i++) parts[i] = particle(snow, true);
        }
        // vitesses en px/s × dt (plafonné à 0,1 s)
        for (int i = 0; i < parts.length; i++) {
            float[] p = parts[i];
            p[1] += p[3] * dt;
            // A horizontal sway of up to 14 units/s for snow and 8 for embers, with a per-particle
            // phase.
            p[0] += (float) Math.sin(time * 0.8 + p[4]) * (snow ? 14 : 8) * dt;
            // Particles are recycled once they leave past the far edge: the bottom for snow, the
            // top for embers.
            if (snow ? p[1] > h + 8 : p[1] < -8) {
                parts[i] = p = particle(snow, false);
            }
            if (snow) {
                g.setColor(Theme.white(p[5]));
            } else {
                float flicker = 0.6f + 0.4f * (float) Math.sin(time * 5 + p[4] * 3);
                g.setColor(new Color(255, Math.round(110 + 90 * flicker), 40,
                        Math.round(255 * Anim.clamp01(p[5] * flicker))));
            }
            g.fillRect((int) p[0], (int) p[1], (int) p[2], (int) p[2]);
        }
        if (snow) {
            return; // pas de chauves-souris à Noël
        }
        // chauves-souris d'Halloween
        if (time > nextBat) {
            // A bat starts 48 units past one edge and flies toward the other at 76–144 units/s. It
            // gets a random bob phase and a pixel step of 2 (60%) or 4 (40%). The next spawn comes
            // 5 to 14 later.
            boolean left = random.nextBoolean(); // part du bord gauche
            bats.add(new float[]{left ? -48 : w + 48,
                    h * (0.06f + random.nextFloat() * 0.40f),
                    (left ? 1 : -1) * (76f + random.nextFloat() * 68f),
                    random.nextFloat() * 6f, random.nextFloat() < 0.4f ? 4 : 2});
            nextBat = time + 5f + random.nextFloat() * 9f;
        }
        // The cull margin of 60 is wider than the 48-unit spawn offset, so a new bat is not
        // removed before it flies in.
        bats.removeIf(b -> b[0] < -60 || b[0] > w + 60);
        for (float[] b : bats) {
            b[0] += b[2] * dt;
            float y = b[1] + (float) Math.sin(time * 3 + b[3]) * 12;
            // The frame flips about 9 times per time unit, and the phase offset keeps bats out of
            // sync.
            String[] sprite = BAT[(int) (time * 9 + b[3]) % 2]; // battement d'ailes
            int step = (int) b[4];
            for (int row = 0; row < sprite.length; row++) {
                for (int col = 0; col < sprite[row].length(); col++) {
                    char c = sprite[row].charAt(col);
                    if (c == '.') continue;
                    int bx = (int) (b[0] + col * step);
                    int by = (int) (y + row * step);
                    if (c == 'X') { // halo orangé dessiné d'abord
                        g.setColor(new Color(255, 120, 30, 70));
                        g.fillRect(bx - 2, by - 2, step + 4, step + 4);
                    }
                    g.setColor(c == 'O' ? new Color(0xFFB347) : new Color(0x14060F));
                    g.fillRect(bx, by, step, step);
                }
            }
        }
    }

    private boolean partsSnow;
    /**
     * Lazily created by paintParticles; partsSnow records which kind it currently holds.
     */
    private float[][] parts;

    // --- Halos préparés ------------------------------------------------------

    private static BufferedImage radial(int size, float peak) {
        return radial(size, peak, Color.WHITE);
    }

    /**
     * The radial gradient goes from peak alpha at the centre to 35% of peak at a quarter radius
     * and to zero at the edge, on a transparent ARGB square.
     */
    private static BufferedImage radial(int size, float peak, Color base) {
        BufferedImage glow = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glow.createGraphics();
        g.setPaint(new RadialGradientPaint(size / 2f, size / 2f, size / 2f,
                new float[]{0f, 0.25f, 1f},
                new Color[]{withAlpha(base, peak), withAlpha(base, peak * 0.35f), withAlpha(base, 0f)}));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return glow;
    }

    /** Halo CARRÉ fondu, tourné comme la planète. */
    private static BufferedImage rotatedPlanetGlow() {
        // The default halo is a pale cool white at a very low peak (0.011); the layered rings in
        // squareGlow add up toward the centre.
        return rotatedPlanetGlow(new Color(0.85f, 0.88f, 0.95f), 0.011f);
    }

    private static BufferedImage rotatedPlanetGlow(Color base, float peak) {
        // The square is 416 + 2 × 35 = 486 px. The canvas is ceil(486 × 1.45) = 705 px, and since
        // 1.45 exceeds √2 the square fits at any rotation.
        BufferedImage square = squareGlow(416f, 35f, base, peak);
        int big = (int) Math.ceil(square.getWidth() * 1.45);
        BufferedImage rotated = new BufferedImage(big, big, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rotated.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.translate(big / 2.0, big / 2.0);
        g.rotate(Math.toRadians(PLANET_ANGLE));
        g.drawImage(square, -square.getWidth() / 2, -square.getHeight() / 2, null);
        g.dispose();
        return rotated;
    }

    private static BufferedImage squareGlow(float core, float fade, Color color, float peak) {
        // The image spans the core plus a fade margin on each side; the rings are drawn from the
        // outermost inward.
        int size = (int) (core + fade * 2);
        BufferedImage glow = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glow.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        for (int r = (int) fade; r > 0; r--) {
            // Each ring covers all smaller ones, so SrcOver stacks the alphas toward the core.
            // Example with fade 35: ring 35 gets alpha 0, and ring 1 gets peak × 34/35.
            float a = peak * (1f - r / fade);
            g.setColor(withAlpha(color, a));
            g.fillRect((int) (fade - r), (int) (fade - r),
                    (int) (core + r * 2), (int) (core + r * 2));
        }
        g.dispose();
        return glow;
    }

    // --- Flou (passes de boîte) -----------------------------------------------

    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        // One routine covers both directions: line is the length blurred along, and count is the
        // number of such lines.
        int line = horizontal ? w : h;
        int count = horizontal ? h : w;
        int win = radius * 2 + 1;
        for (int i = 0; i < count; i++) {
            int r = 0, g = 0, b = 0;
            // The running window sum is seeded around position 0, clamping indices to the line, so
            // edge pixels repeat beyond the border.
            for (int k = -radius; k <= radius; k++) {
                int v = src[index(i, Math.max(0, Math.min(line - 1, k)), w, horizontal)];
                r += (v >> 16) & 0xff;
                g += (v >> 8) & 0xff;
                b += v & 0xff;
            }
            for (int j = 0; j < line; j++) {
                // Each output is the window average. With radius 5 the window is 11, so an RGB
                // channel of 110 summed over 11 pixels gives 10; alpha is forced opaque.
                dst[index(i, j, w, horizontal)] = 0xff000000 | (r / win) << 16 | (g / win) << 8 | (b / win);
                // The window slides by dropping the pixel leaving on the left and adding the one
                // entering on the right, both clamped to the line; this keeps each line linear in
                // its length.
                int out = src[index(i, Math.max(0, j - radius), w, horizontal)];
                int in = src[index(i, Math.min(line - 1, j + radius + 1), w, horizontal)];
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int i, int j, int w, boolean horizontal) {
        // Maps (line, position) to a row-major index, with the roles of i and j swapped for
        // vertical passes.
        return horizontal ? i * w + j : j * w + i;
    }

    // --- Bruit ----------------------------------------------------------------

    private static double hash(int x, int y) {
        // Multiplies and xor-shifts the coordinates, then keeps 16 low bits, giving a repeatable
        // value in [0, 1] for each integer pair.
        long h = x * 374761393L + y * 668265263L;
        h = (h ^ (h >> 13)) * 1274126177L;
        h = h ^ (h >> 16);
        return (h & 0xffff) / 65535.0;
    }

    private static double noise(double x, double y) {
        // Value noise: hashes at the four surrounding integer corners are blended bilinearly with
        // smoothstep weights. Example: at x = 0.5 the weight fx is 0.25 × 2 = 0.5, so the result
        // stays in [0, 1] and varies smoothly between cells.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double tx = x - x0, ty = y - y0;
        double fx = tx * tx * (3 - 2 * tx);
        double fy = ty * ty * (3 - 2 * ty);
        double a = hash(x0, y0), b = hash(x0 + 1, y0);
        double c = hash(x0, y0 + 1), d = hash(x0 + 1, y0 + 1);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }
}
