package fr.welrovan.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Dark glass palette and painting helpers. */
public final class Theme {
    private Theme() {}

    public static final Color BG          = new Color(0x000000);
    public static final Color TEXT        = new Color(0xF5F5F5);
    public static final Color TEXT_DIM    = new Color(0xA3A3A3);
    public static final Color TEXT_FAINT  = new Color(0x6B6B6B);
    public static final Color AMBER       = new Color(0xE0A53C);
    public static final Color DIAMOND     = new Color(0x5CE1D6);
    /** Translucent white for hairlines, gradients and glass tints. */
    public static Color white(float a) { return new Color(1f, 1f, 1f, Anim.clamp01(a)); }

    /* ====================================================================
       Accent dynamique de saison.
       season("noel") ou season("halloween") change la couleur lue par
       accent(), onAccent() et tint() ; hors saison ces méthodes renvoient
       du blanc translucide.
       ==================================================================== */

    private static volatile String seasonId = "";
    private static volatile Color seasonAccent = null;
    private static volatile Color seasonTint = null;

    /** Définit la saison active. Toute valeur inconnue (y compris null)
     *  retombe sur le défaut (pas d'accent de saison). */
    public static void season(String id) {
        String safeId = id == null ? "" : id;
        int accent = switch (safeId) {
            case "noel" -> 0xE63946;
            case "halloween" -> 0xFF8A1F;
            default -> -1;
        };
        seasonAccent = accent == -1 ? null : new Color(accent);

        int tintRgb = switch (safeId) {
            case "noel" -> 0xA8D4FF;
            case "halloween" -> 0xFF8228;
            default -> -1;
        };
        seasonTint = tintRgb == -1 ? null : new Color(tintRgb);

        // The id is only kept when it produced an accent, so any unknown or null id ends up as "".
        seasonId = seasonAccent == null ? "" : safeId;
        Scene.season(seasonId);
    }

    /** Le code saison courant ("noel", "halloween" ou ""). */
    public static String seasonId() { return seasonId; }

    /** Couleur d'accent de la saison à l'opacité {@code a} ; blanc hors saison. */
    public static Color accent(float a) {
        // The volatile field is read once into a local, so the null check and the colour used are
        // the same value.
        Color c = seasonAccent;
        return c == null ? white(a) : new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.round(Anim.clamp01(a) * 255));
    }

    /** Vrai si une saison décorative est active (Noël/Halloween). */
    public static boolean hasAccent() { return seasonAccent != null; }

    /** Texte à poser SUR un fond accent. Défaut #0A0A0A ; Noël → texte clair. */
    public static Color onAccent() {
        // Only "noel" switches to light text. Every other state, including no season, uses
        // near-black.
        return "noel".equals(seasonId) ? TEXT : new Color(0x0A0A0A);
    }

    /** Remplace le white() des surfaces teintées (verre, bordures). */
    private static Color tint(float a) {
        Color c = seasonTint;
        return c == null ? white(a) : new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.round(Anim.clamp01(a) * 255));
    }
    public static Color black(float a) { return new Color(0f, 0f, 0f, Anim.clamp01(a)); }
    /** Linear blend of two colours, alpha included ({@link Anim#lerp} per channel). */
    public static Color mix(Color a, Color b, float t) {
        t = Anim.clamp01(t);
        return new Color(Math.round(Anim.lerp(a.getRed(), b.getRed(), t)),
                Math.round(Anim.lerp(a.getGreen(), b.getGreen(), t)),
                Math.round(Anim.lerp(a.getBlue(), b.getBlue(), t)),
                Math.round(Anim.lerp(a.getAlpha(), b.getAlpha(), t)));
    }

    public static final Font REGULAR  = load("Inter-Regular", Font.PLAIN);
    public static final Font MEDIUM   = load("Inter-Medium", Font.PLAIN);
    public static final Font SEMIBOLD = load("Inter-SemiBold", Font.BOLD);
    public static final Font BOLD     = load("Inter-Bold", Font.BOLD);

    private static Font load(String name, int fallbackStyle) {
        try (InputStream in = Theme.class.getResourceAsStream("/fonts/" + name + ".ttf")) {
            if (in != null) {
                // The font is registered with the local graphics environment. It is then sized to
                // 12 so derived sizes start from a known base.
                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
                return f.deriveFont(12f);
            }
        } catch (Exception ignored) {}
        // A missing resource or any loading exception both fall back to the logical SansSerif font
        // with the given style.
        return new Font("SansSerif", fallbackStyle, 12);
    }

    /** Derived fonts, keyed by font name, size and tracking. */
    private static final Map<String, Font> CACHE = new HashMap<>();

    /** When set, glass() adds its regions here instead of registering them
     *  with the current Scene. Null otherwise. */
    public static List<float[]> glassCollector;

    /** Same font rendering, no extra tracking. */
    public static Font font(Font base, float px) { return font(base, px, 0f); }

    /** Returns the font at size {@code px} (1:1 — caller must have applied its
     *  own scaling) with {@code tracking} added in EM units (0.02 = +2 % of the
     *  size between characters), kerning enabled. Cached per (base, px, tracking). */
    public static Font font(Font base, float px, float tracking) {
        // Quantized to quarter-px so resize/zoom steps don't mint endless entries.
        float sp = Math.round(px * 4) / 4f;
        // Tracking quantized to 2-decimal steps for the same reason.
        float tr = Math.round(tracking * 100) / 100f;
        // The key is built from the quantized values. Two calls that round to the same size and
        // tracking therefore share one derived font.
        String key = base.getFontName() + "|" + sp + "|" + tr;
        return CACHE.computeIfAbsent(key, k -> {
            Map<TextAttribute, Object> attrs = new HashMap<>();
            attrs.put(TextAttribute.SIZE, sp);
            // TRACKING is only set when non-zero. With zero tracking, the attribute is absent and
            // textCentered subtracts nothing. Example: 0.025 rounds to 0.03.
            if (tr != 0f) attrs.put(TextAttribute.TRACKING, tr);
            attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
            return base.deriveFont(attrs);
        });
    }

    /** Render-hinted graphics for the whole launcher. */
    public static Graphics2D hq(Graphics g) {
        // This returns a new graphics context with its own hints. The caller's context is left
        // untouched, and the caller owns and disposes the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g2;
    }

    /** Restricts subsequent drawing to {@code alpha} opacity (layer fade). */
    public static void alpha(Graphics2D g, float a) {
        // Replaces the whole composite with SrcOver at the clamped opacity.
        g.setComposite(AlphaComposite.SrcOver.derive(Anim.clamp01(a)));
    }

    /** Advance width of {@code s} in {@code font}. */
    public static float textWidth(Graphics2D g, Font font, String s) {
        return (float) font.getStringBounds(s, g.getFontRenderContext()).getWidth();
    }

    public static void text(Graphics2D g, String s, Font font, Color c, float x, float y) {
        g.setFont(font);
        g.setColor(c);
        g.drawString(s, x, y);
    }

    /** Draws a string centered on {@code cx}; with tracking, the spacing after
     *  the last character is subtracted once from the width. */
    public static void textCentered(Graphics2D g, String s, Font font, Color c, float cx, float y) {
        Object tr = font.getAttributes().get(TextAttribute.TRACKING);
        // Tracking is in EM units, so the trailing gap is tracking × size. Example: 0.02 at 20 px
        // takes 0.4 px off the measured width.
        float trackPx = tr instanceof Float f ? f * font.getSize2D() : 0f;
        float w = textWidth(g, font, s) - trackPx;
        text(g, s, font, c, cx - w / 2f, y);
    }

    public static void textRight(Graphics2D g, String s, Font font, Color c, float rightX, float y) {
        text(g, s, font, c, rightX - textWidth(g, font, s), y);
    }

    /** Shortens {@code text} with a trailing suffix so its width fits {@code maxW}. */
    public static String ellipsize(Graphics2D g, Font font, String text, float maxW) {
        if (textWidth(g, font, text) <= maxW) return text;
        String s = text;
        while (s.length() > 1 && textWidth(g, font, s + "\u2026") > maxW) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    public static RoundRectangle2D round(float x, float y, float w, float h, float r) {
        // RoundRectangle2D takes arc diameters, hence 2r.
        return new RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2);
    }

    /** Frosted glass panel. Inside a live {@link Scene} the region is also
     *  registered (or added to {@link #glassCollector}) in root coordinates,
     *  with the current opacity; the tint and border are then painted from
     *  the shape cache. */
    public static void glass(Graphics2D g, JComponent c, float x, float y, float w, float h, float radius, float fill) {
        Scene active = Scene.current;
        // Reads the opacity that alpha() put on the composite, so a faded layer's glass is
        // registered with that fade. Any other composite counts as fully opaque.
        float alpha = g.getComposite() instanceof AlphaComposite ac ? ac.getAlpha() : 1f;
        if (active != null && active.root != null) {
            // Converts to the Scene root's coordinate space so the registered region lines up
            // regardless of how deeply the component is nested. The collector takes precedence
            // over registering with the Scene.
            Point vp = SwingUtilities.convertPoint(c, 0, 0, active.root);
            if (glassCollector != null) glassCollector.add(new float[]{vp.x + x, vp.y + y, w, h, radius, alpha});
            else active.registerGlass(vp.x + x, vp.y + y, w, h, radius, alpha);
        }
        // The key carries fill and seasonId because both change the bitmap. A season switch
        // therefore paints new bitmaps rather than reusing old tints. Size, radius and scale are
        // appended in drawCached.
        drawCached(g, "glass:" + fill + ":" + seasonId, x, y, w, h, radius, 0, (g2, bw, bh) -> {
            RoundRectangle2D shape = round(0, 0, bw, bh, radius);
            g2.setColor(black(0.12f + 0.5f * fill));
            g2.fill(shape);
            // The gradient ends at min(bh, 160), so on tall panels the sheen fades over the top
            // 160 px and keeps the end colour below that.
            g2.setPaint(new GradientPaint(0, 0, tint(seasonTint != null ? 0.10f : 0.075f), 0, Math.min(bh, 160), tint(seasonTint != null ? 0.020f : 0.012f)));
            g2.fill(shape);
            paintBorder(g2, 0, 0, bw, bh, radius, 1f);
        });
    }

    public static void glassBorder(Graphics2D g, float x, float y, float w, float h, float r, float alpha) {
        // Alpha quantized to tenths so the few hover/press states share cached bitmaps.
        float a10 = Math.round(alpha * 10) / 10f;
        drawCached(g, "border:" + a10 + ":" + seasonId, x, y, w, h, r, 1, (g2, bw, bh) -> paintBorder(g2, 0, 0, bw, bh, r, a10));
    }

    /** The two glass edge rings, at {@code a} coverage — shared by glass()
     *  and glassBorder(). */
    private static void paintBorder(Graphics2D g, float x, float y, float w, float h, float r, float a) {
        g.setStroke(new BasicStroke(1f));
        g.setPaint(new GradientPaint(x, y, tint(0.20f * a), x, y + h, tint(0.060f * a)));
        // The 0.5 px offset and the size reduced by 1 centre the 1 px stroke on whole pixels
        // inside the bounds.
        g.draw(round(x + 0.5f, y + 0.5f, w - 1, h - 1, r));
        // Inner highlight ring.
        g.setPaint(new GradientPaint(x, y, tint(0.070f * a), x, y + h, tint(0.015f * a)));
        // The inner ring sits one pixel further in, with the radius reduced by one and never below
        // zero.
        g.draw(round(x + 1.5f, y + 1.5f, w - 3, h - 3, Math.max(0, r - 1)));
    }

    /** A painter redraws a static drawing (rounded rect, gradient, border)
     *  at origin (0,0) in user space. */
    @FunctionalInterface
    public interface Painter { void paint(Graphics2D g, float w, float h); }

    /** Draws the painter's output through the shape cache, without margin. */
    public static void cached(Graphics2D g, String key, float x, float y, float w, float h, Painter painter) {
        drawCached(g, key, x, y, w, h, 0, 0, painter);
    }

    /** LRU memo of rendered shapes, bounded to 160 entries. */
    private static final Map<String, BufferedImage> SHAPES =
        new LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) {
                return size() > 160;
            }
        };

    /** Paints through the shape cache with a {@code pad} px margin around the bitmap. */
    private static void drawCached(Graphics2D g, String key, float x, float y, float w, float h, float r,
            int pad, Painter painter) {
        // HiDPI: bitmap at device resolution (sharp borders), drawn back in user space.
        double sx = g.getTransform().getScaleX();
        // The bitmap is sized in device pixels. Example: w=100, pad=1, scale 1.5 gives ceil(102 ×
        // 1.5) = 153 px. A zero or negative size draws nothing.
        int iw = (int) Math.ceil((w + pad * 2) * sx), ih = (int) Math.ceil((h + pad * 2) * sx);
        if (iw <= 0 || ih <= 0) return;
        // Size quantized to quarter-px like font().
        String full = key + "|" + Math.round(w * 4) + "x" + Math.round(h * 4) + "|" + r + "|" + sx;
        BufferedImage img = SHAPES.get(full);
        if (img == null) {
            img = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = hq(img.createGraphics());
            ig.scale(sx, sx);
            ig.translate(pad, pad);
            painter.paint(ig, w, h);
            ig.dispose();
            SHAPES.put(full, img);
        }
        // Drawn back at user scale, offset by the padding.
        g.drawImage(img, new AffineTransform(1 / sx, 0, 0, 1 / sx, x - pad, y - pad), null);
    }

    /* ---- default pixel-art avatar head ---- */

    private static final String[] HEAD = {
        "HHHHHHHH", "HHHHHHHH", "HSSSSSSH", "SSSSSSSS",
        "SWBSSBWS", "SSSNNSSS", "SSMSSMSS", "SSMMMMSS",
    };
    private static BufferedImage headImage;
    /** The player's head, drawn instead of the placeholder when set. */
    private static volatile BufferedImage playerHead;

    public static BufferedImage head() {
        // Built lazily on first use and reused afterwards.
        if (headImage == null) {
            headImage = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) {
                    // Any letter not listed, including 'S', falls to the default grey. Every pixel
                    // is forced fully opaque.
                    int c = switch (HEAD[y].charAt(x)) {
                        case 'H' -> 0x3A3A3A; case 'W' -> 0xF2F2F2;
                        case 'B' -> 0x4C4C4C; case 'N' -> 0x9A9A9A; case 'M' -> 0x5E5E5E;
                        default -> 0xBEBEBE;
                    };
                    headImage.setRGB(x, y, 0xFF000000 | c);
                }
        }
        return headImage;
    }

    /** Sets the player's head or restores the placeholder (null) — the next
     *  repaints carry the change. */
    public static void setPlayerHead(BufferedImage skin) { playerHead = skin; }

    /** Draws the avatar head with a rounded clip and a faint rim. */
    public static void drawHead(Graphics2D g, float x, float y, float size) {
        // The field is read once, so a concurrent setPlayerHead cannot swap the image mid-draw.
        BufferedImage h = playerHead != null ? playerHead : head();
        // Nearest-neighbour for crisp pixel art; the previous hint is restored afterwards.
        Object interp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        Shape prev = g.getClip();
        g.clip(round(x, y, size, size, size * 0.18f));
        g.drawImage(h, Math.round(x), Math.round(y), Math.round(size), Math.round(size), null);
        // The caller's clip is restored before the rim, so the rim stroke is not clipped by the
        // rounded shape.
        g.setClip(prev);
        // If no hint was set before, bilinear is restored, matching hq().
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                interp != null ? interp : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(white(0.25f));
        g.setStroke(new BasicStroke(1f));
        g.draw(round(x + 0.5f, y + 0.5f, size - 1, size - 1, size * 0.18f));
    }

    /* ---- logos: PNGs from /logo, with derived variants ---- */

    private static final BufferedImage DEFAULT_LOGO = image("/logo/rs-launcher.png");
    private static final BufferedImage DEFAULT_MARK = image("/logo/rs.png");

    /** Installe les logos de saison (null = logo par défaut) et recalcule
     *  les variantes dérivées. */
    public static void seasonLogos(BufferedImage logo, BufferedImage mark) {
        BufferedImage l = logo != null ? logo : DEFAULT_LOGO;
        // The derived variants are computed from the same source before LOGO is replaced.
        LOGO_DIM = derive(l, false); LOGO_FILL = derive(l, true);
        LOGO = l;
        LOGO_MARK = mark != null ? mark : DEFAULT_MARK;
        // This is true if either image was supplied. A seasonal mark with the default logo still
        // counts.
        seasonal = logo != null || mark != null;
    }

    /** Vrai quand un logo de saison a été substitué. */
    public static boolean seasonal() { return seasonal; }
    private static volatile boolean seasonal;
    /** Current logo. */
    public static volatile BufferedImage LOGO = DEFAULT_LOGO;
    /** Current mark. */
    public static volatile BufferedImage LOGO_MARK = DEFAULT_MARK;
    /** Logo dimmed to 86 %. */
    public static volatile BufferedImage LOGO_DIM = derive(DEFAULT_LOGO, false);
    /** Intensity as alpha, RGB solid white. */
    public static volatile BufferedImage LOGO_FILL = derive(DEFAULT_LOGO, true);

    /** Dimmed (R,G,B × .86) or flat-white (luminance→alpha) versions of a logo. */
    private static BufferedImage derive(BufferedImage src, boolean fillMode) {
        if (src == null) return null;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < src.getHeight(); y++)
            for (int x = 0; x < src.getWidth(); x++) {
                int c = src.getRGB(x, y), a = c >>> 24, r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // In fill mode, alpha becomes alpha × mean(R,G,B) / 255 over solid white. Example:
                // a=255 with grey 128 gives alpha 128. In dim mode each channel is scaled by
                // 86/100, so 200 becomes 172, and alpha is kept.
                out.setRGB(x, y, fillMode ? a * ((r + g + b) / 3) / 255 << 24 | 0xFFFFFF
                        : a << 24 | r * 86 / 100 << 16 | g * 86 / 100 << 8 | b * 86 / 100);
            }
        return out;
    }

    private static BufferedImage image(String path) {
        try (InputStream in = Theme.class.getResourceAsStream(path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Pre-scaled images, keyed by image identity and target pixel size; LRU, bounded to 16 entries. */
    private static final Map<String, BufferedImage> SCALED =
        new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) {
                return size() > 16;
            }
        };

    /** Draws the image with HQ downscaling to its device pixel size. */
    public static void drawImage(Graphics2D g, BufferedImage img, float x, float y, float w, float h) {
        if (img == null) return;
        double sx = g.getTransform().getScaleX();
        int tw = Math.max(1, (int) Math.round(w * sx)), th = Math.max(1, (int) Math.round(h * sx));
        // The key uses identity, not contents, so a new image object always gets its own entries,
        // even with the same pixels.
        String key = System.identityHashCode(img) + ":" + tw + "x" + th;
        // Multi-step downscale: a single bilinear step only averages 4 source
        // pixels, so a large reduction drops most of them. Halving until the
        // target keeps the detail at every size.
        BufferedImage pre = SCALED.computeIfAbsent(key, k -> {
            BufferedImage cur = img;
            int w2 = img.getWidth(), h2 = img.getHeight();
            // Each pass halves both sides but never drops below the target, and width and height
            // clamp independently. Example: 1024 → 100 goes 512, 256, 128, 100. A target larger
            // than the source is reached in one pass, because half the source is already below it.
            do {
                w2 = Math.max(tw, w2 / 2); h2 = Math.max(th, h2 / 2);
                BufferedImage next = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D ig = next.createGraphics();
                ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                ig.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                ig.drawImage(cur, 0, 0, w2, h2, null);
                ig.dispose();
                cur = next;
            } while (w2 != tw || h2 != th);
            return cur;
        });
        // Scales the device-pixel bitmap back to w × h user units at (x, y).
        g.drawImage(pre, new AffineTransform(w / tw, 0, 0, h / th, x, y), null);
    }

    /** The mark, centred at (cx, cy) with height {@code h} (real aspect). */
    public static void logoMark(Graphics2D g, float cx, float cy, float h) {
        if (LOGO_MARK == null) { sunMark(g, cx, cy, h); return; }
        // Width follows the image's aspect ratio. Example: a 64×32 mark at h=20 is 40 wide.
        float w = h * LOGO_MARK.getWidth() / LOGO_MARK.getHeight();
        drawImage(g, LOGO_MARK, cx - w / 2, cy - h / 2, w, h);
    }

    /** Fallback mark: tilted grey square with a white inset and a faint halo. */
    public static void sunMark(Graphics2D g, float cx, float cy, float size) {
        // Works on a copy, so the −12° rotation never reaches the caller's transform.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.rotate(Math.toRadians(-12), cx, cy);
        // halo
        for (int r = 4; r >= 1; r--) {
            g2.setColor(white(0.05f));
            g2.fill(new Rectangle2D.Float(cx - size / 2 - r * 2, cy - size / 2 - r * 2,
                    size + r * 4, size + r * 4));
        }
        g2.setColor(new Color(0xDADADA));
        g2.fill(new Rectangle2D.Float(cx - size / 2, cy - size / 2, size, size));
        g2.setColor(Color.WHITE);
        float inset = size * 0.20f;
        g2.fill(new Rectangle2D.Float(cx - size / 2 + inset, cy - size / 2 + inset,
                size - inset * 2, size - inset * 2));
        g2.dispose();
    }

    /** Mini-icon helper: builds stroked segments from coordinates. */
    public static Path2D icon(float... pts) {
        Path2D p = new Path2D.Float();
        // Coordinates are read in groups of four (x1, y1, x2, y2). A trailing group shorter than
        // four is ignored.
        for (int i = 0; i + 3 < pts.length; i += 4) {
            p.moveTo(pts[i], pts[i + 1]);
            p.lineTo(pts[i + 2], pts[i + 3]);
        }
        return p;
    }
}
