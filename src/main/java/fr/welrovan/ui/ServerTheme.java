/*
 * Maps a server name or id to one of three visual themes and supplies for each a label, accent
 * color, hover tilt, ambient art and vector drawings. of picks the constant by prefix, and icon,
 * paintBand and paintBadge switch on it to private shape and band painters. Icons live in a 24x24
 * coordinate box; bands animate by offsetting a repeating pattern by Anim.time() modulo its step.
 */
package fr.welrovan.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

/**
 * Thematic identity of a server, derived from its name or id: post-apocalyptic, mining,
 * or fantasy fairy.
 */
public enum ServerTheme {
    APOCALYPSE("apocalypse", "SERVEUR POST-APOCALYPTIQUE", Theme.AMBER, 60f),
    MINING("mining", "SERVEUR MINAGE", Theme.DIAMOND, -28f),
    FEERIQUE("feerique", "MMO RPG FÉÉRIQUE", new Color(0x6FD0FF), 22f);

    public final String id;
    public final String overline;
    public final Color accent;
    /** Tilt (degrees) of this theme's icon on hover. */
    public final float hoverSpin;

    ServerTheme(String id, String overline, Color accent, float hoverSpin) {
        this.id = id;
        this.overline = overline;
        this.accent = accent;
        this.hoverSpin = hoverSpin;
    }

    public static ServerTheme of(String name) {
        // Mining is tested first: "Mine-2" gives MINING, "Fantasy" or "mmorpg" FEERIQUE, and
        // anything else, including null or empty, APOCALYPSE.
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("min") || key.equals("cave") || key.equals("mine")) return MINING;
        if (key.startsWith("fe") || key.startsWith("fé") || key.startsWith("fant") || key.startsWith("rpg") || key.startsWith("mmo"))
            return FEERIQUE;
        return APOCALYPSE;
    }

    public Color accent(float alpha) {
        // Alpha is clamped to [0, 1], so 1.4 yields opaque and -0.2 fully transparent.
        return new Color(accent.getRed() / 255f, accent.getGreen() / 255f, accent.getBlue() / 255f, Math.max(0, Math.min(1, alpha)));
    }

    /** Ambient art matching this mood. */
    public ServerArt art(int width, int height, long seed) {
        return switch (this) {
            case MINING -> new MiningArt(width, height, seed);
            case FEERIQUE -> new FeeriqueArt(width, height, seed);
            default -> new ApocalypseArt(width, height, seed);
        };
    }

    /**
     * 24x24 icon: the radiation trefoil (apocalypse), the pickaxe (mining), or the
     * faceted crystal (fantasy).
     */
    public Shape icon() {
        // Each call builds a new Shape.
        return switch (this) {
            case MINING -> pickaxe();
            case FEERIQUE -> crystal();
            default -> radiation();
        };
    }

    /**
     * Decorative accent band (hazard stripes / mine rails / gems), clipped to the given box.
     */
    public void paintBand(Graphics2D g, float x, float y, float width, float height) {
        // The caller's clip is saved, narrowed to the box, which trims overhanging pattern tiles,
        // and restored at the end.
        var clip = g.getClip();
        g.clip(new Rectangle2D.Float(x, y, width, height));
        if (this == MINING) rails(g, x, y, width, height);
        else if (this == FEERIQUE) gems(g, x, y, width, height);
        else stripes(g, x, y, width, height);
        g.setColor(Theme.black(0.25f));
        // Drawn after whichever variant, so all bands share this dark top edge.
        g.fill(new Rectangle2D.Float(x, y, width, 1.5f)); // top shade
        g.setClip(clip);
    }

    /** Small badge: a warning triangle, or the theme icon scaled down. */
    public void paintBadge(Graphics2D g, float x, float y) {
        if (this == MINING || this == FEERIQUE) {
            var t = AffineTransform.getTranslateInstance(x - 1, y - 2);
            // Scaling by 16/24 turns the 24-unit icon into a 16-unit glyph, nudged up and left by
            // the translation.
            t.scale(16f / 24f, 16f / 24f);
            g.setColor(accent);
            g.fill(t.createTransformedShape(icon()));
            return;
        }
        g.setColor(accent);
        // Triangle 14 wide and 12 high with its apex at x + 7; the two dark rectangles form the
        // exclamation bar and dot.
        Path2D triangle = new Path2D.Float();
        triangle.moveTo(x + 7, y);
        triangle.lineTo(x + 14, y + 12);
        triangle.lineTo(x, y + 12);
        triangle.closePath();
        g.fill(triangle);
        g.setColor(new Color(0x14100A));
        g.fill(new Rectangle2D.Float(x + 6.2f, y + 3.5f, 1.6f, 4.5f));
        g.fill(new Rectangle2D.Float(x + 6.2f, y + 9f, 1.6f, 1.6f));
    }

    /** Radiation trefoil: center disc plus three pie blades with the inner ring cut out. */
    private static Shape radiation() {
        // Centre disc of radius 2.4 at (12, 12).
        Area icon = new Area(new Ellipse2D.Float(9.6f, 9.6f, 4.8f, 4.8f));
        Area blades = new Area();
        for (int i = 0; i < 3; i++) {
            // Three 60-degree slices of radius 10.5 starting at 60, 180 and 300 degrees.
            blades.add(new Area(new Arc2D.Float(1.5f, 1.5f, 21f, 21f, 60 + i * 120, 60f, Arc2D.PIE)));
        }
        // Radius 4.4, leaving a 2-unit ring between disc and blades.
        blades.subtract(new Area(new Ellipse2D.Float(7.6f, 7.6f, 8.8f, 8.8f))); // inner hole
        icon.add(blades);
        return icon;
    }

    /**
     * Flat pickaxe silhouette: a curved head at the top and a straight handle below,
     * rotated 45 degrees around the center.
     */
    private static Shape pickaxe() {
        // Head: ellipse ring with an offset inner ellipse removed, clipped to the upper part.
        Area head = new Area(new Ellipse2D.Float(0.5f, 2.5f, 23f, 16f));
        // The inner ellipse sits 3.7 lower, leaving a crescent thickest at the top; the
        // intersection keeps only y below 14.
        head.subtract(new Area(new Ellipse2D.Float(1.8f, 6.2f, 20.4f, 16f)));
        head.intersect(new Area(new Rectangle2D.Float(0, 0, 24, 14)));
        Area pickaxe = new Area(head);
        pickaxe.add(new Area(new RoundRectangle2D.Float(10.7f, 5.5f, 2.6f, 18f, 2.4f, 2.4f))); // straight handle
        pickaxe.add(new Area(new RoundRectangle2D.Float(9.9f, 5.2f, 4.2f, 3.2f, 1.4f, 1.4f))); // pommel
        // Rotating about (12, 12), the centre of the box, keeps the shape in icon space.
        return AffineTransform.getRotateInstance(Math.toRadians(45), 12, 12).createTransformedShape(pickaxe);
    }

    /** Faceted crystal with a cut-out groove and vertical edge. */
    private static Shape crystal() {
        Path2D facet = new Path2D.Float();
        // Diamond with top at (12, 1), side corners at y 9 and bottom point at (12, 23).
        facet.moveTo(12, 1);
        facet.lineTo(20.5, 9);
        facet.lineTo(12, 23);
        facet.lineTo(3.5, 9);
        facet.closePath();
        Area crystal = new Area(facet);
        Path2D groove = new Path2D.Float(); // bent groove across the crystal
        // Band 1.2 thick, dipping from y 8.4 at the edges to 11.2 in the middle.
        groove.moveTo(3.5, 8.4f);
        groove.lineTo(12, 11.2f);
        groove.lineTo(20.5, 8.4f);
        groove.lineTo(20.5, 9.6f);
        groove.lineTo(12, 12.4f);
        groove.lineTo(3.5, 9.6f);
        groove.closePath();
        crystal.subtract(new Area(groove));
        // Slit 1.2 wide from the groove's lowest point down to y 22.4.
        crystal.subtract(new Area(new Rectangle2D.Float(11.4f, 12.4f, 1.2f, 10f))); // vertical edge
        return crystal;
    }

    private static void gems(Graphics2D g, float x, float y, float width, float height) {
        g.setColor(new Color(0x071A42)); // deep night
        g.fill(new Rectangle2D.Float(x, y, width, height));
        g.setColor(new Color(0xE9BD5B)); // gold edge
        g.fill(new Rectangle2D.Float(x, y + 1.5f, width, 1));
        g.setColor(new Color(233, 189, 91, 90));
        g.fill(new Rectangle2D.Float(x, y + height - 1.5f, width, 1));
        // Diamonds scrolling sideways, alternating colors.
        float step = 26;
        // The offset wraps every 26 units; starting two steps left of x and running a step past
        // the right edge keeps the band filled at every offset.
        float shift = (Anim.time() * 8) % step;
        float cy = y + height / 2f + 0.5f;
        // Half-diagonal, at least 2: a 20-high band gives 5.6.
        float gem = Math.max(2f, height * 0.28f);
        int index = 0;
        for (float gx = x - step * 2 + shift; gx < x + width + step; gx += step, index++) {
            Path2D diamond = new Path2D.Float();
            diamond.moveTo(gx, cy - gem);
            diamond.lineTo(gx + gem, cy);
            diamond.lineTo(gx, cy + gem);
            diamond.lineTo(gx - gem, cy);
            diamond.closePath();
            // Colors alternate by count from the leftmost diamond drawn.
            g.setColor(Math.floorMod(index, 2) == 0 ? new Color(0xFFE3A1) : new Color(0x6FD0FF));
            g.fill(diamond);
        }
    }

    private static void stripes(Graphics2D g, float x, float y, float width, float height) {
        g.setColor(new Color(0x15110B));
        g.fill(new Rectangle2D.Float(x, y, width, height));
        float step = 22;
        float shift = (Anim.time() * 10) % step;
        g.setColor(new Color(0xD89A2E));
        // Each stripe is 11 wide with step 22, so stripes and gaps match; the top edge is shifted
        // right by height, giving a 45-degree slant.
        for (float sx = x - step * 2 + shift; sx < x + width + step; sx += step) {
            Path2D stripe = new Path2D.Float(); // parallelogram: slanted ends
            stripe.moveTo(sx, y + height);
            stripe.lineTo(sx + 11, y + height);
            stripe.lineTo(sx + 11 + height, y);
            stripe.lineTo(sx + height, y);
            stripe.closePath();
            g.fill(stripe);
        }
    }

    private static void rails(Graphics2D g, float x, float y, float width, float height) {
        g.setColor(new Color(0x120F0C));
        g.fill(new Rectangle2D.Float(x, y, width, height));
        float tie = 18;
        float shift = (Anim.time() * 12) % tie;
        // Rail line sits 22% of the height below the top, at least 2.
        float track = y + Math.max(2f, height * 0.22f);
        for (float tx = x - tie * 2 + shift; tx < x + width + tie; tx += tie) {
            // Ties 8 wide every 18 units in two shades split at 45% of the height; they run past
            // the band's bottom and rely on paintBand's clip.
            g.setColor(new Color(0x6E4B2A)); g.fill(new Rectangle2D.Float(tx, track + 2, 8, height));
            g.setColor(new Color(0x4E341C)); g.fill(new Rectangle2D.Float(tx, track + 2 + height * 0.45f, 8, height));
        }
        // Gray rail 2 high with a light 1-high line on top, painted after the ties so it covers
        // them.
        g.setColor(new Color(0x8E8E8E)); g.fill(new Rectangle2D.Float(x, track, width, 2));
        g.setColor(new Color(0xCFCFCF)); g.fill(new Rectangle2D.Float(x, track, width, 1));
        g.setColor(new Color(224, 42, 30, 200));
        // Red marks every five ties move at the tie speed, 1 unit above the rail.
        float spark = tie * 5;
        for (float lx = x - spark + (Anim.time() * 12) % spark; lx < x + width; lx += spark) {
            g.fill(new Rectangle2D.Float(lx + 3, track - 1, 2, 1));
        }
    }
}
