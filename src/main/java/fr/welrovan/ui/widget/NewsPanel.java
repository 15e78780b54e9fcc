/*
 * Renders a glass panel with a heading and up to three side-by-side news cards, each of which
 * fades and rises in through an appear value and lifts through a hover value. setItems trims the
 * list and restarts the appear animations. The mouse listener maps pointer positions to a card
 * index through cardAt, which drives updateHover and opens the item's URL on click. paintComponent
 * lays the cards out in equal-width columns and hands each one to paintCard, which layers cached
 * backdrops, animated art from paintArt, a shade, a border and text wrapped by wrap.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.config.ServerManifest;
import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The news section: a heading followed by up to three glass cards, each
 * carrying a procedurally drawn visual ("art"), a date chip, a title and
 * lines of body text. Clicking a card with a URL opens it in the browser.
 */
public final class NewsPanel extends LuxComponent {

    private static final int PAD = 26;
    private static final int TOP = 66;   // y where the cards start
    private static final int GAP = 14;
    /**
     * Sets both the array sizes and the column count, so the width is always split into three
     * columns even when fewer items are shown.
     */
    private static final int MAX_CARDS = 3;

    /**
     * Starts empty, so cardAt and the paint loop find nothing until setItems is called.
     */
    private List<ServerManifest.NewsItem> items = Collections.emptyList();
    /**
     * One slot per card column, indexed like items, so slot i animates the card drawn for
     * items.get(i).
     */
    private final Anim.Value[] hover = new Anim.Value[MAX_CARDS];
    private final Anim.Value[] appear = new Anim.Value[MAX_CARDS];

    public NewsPanel() {
        for (int i = 0; i < MAX_CARDS; i++) {
            hover[i] = new Anim.Value(0f, 14f);
            appear[i] = new Anim.Value(0f, 7f);
        }
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                updateHover(cardAt(e.getX(), e.getY()));
            }
            @Override public void mouseExited(MouseEvent e) { updateHover(-1); }
            @Override public void mouseClicked(MouseEvent e) {
                int i = cardAt(e.getX(), e.getY());
                if (i >= 0 && items.get(i).url != null) {
                    // A malformed URL makes URI.create throw, and Desktop throws where browsing is
                    // unsupported; either exception is swallowed, so the click just does nothing.
                    try { Desktop.getDesktop().browse(URI.create(items.get(i).url)); } catch (Exception ignored) { }
                }
            }
        };
        addMouseListener(mouse);
        // The same adapter is registered twice because mouseMoved is only delivered to motion
        // listeners.
        addMouseMotionListener(mouse);
    }

    /** Replaces the displayed items (max 3), restarting their reveal. */
    public void setItems(List<ServerManifest.NewsItem> list) {
        // A list of five keeps only its first three items; shorter lists are used as given.
        items = list.size() > MAX_CARDS ? list.subList(0, MAX_CARDS) : list;
        for (int i = 0; i < MAX_CARDS; i++) {
            // Snapping to 0 before setting the target makes every shown card animate in from
            // nothing, even one that was already visible; slots past the list size target 0.
            appear[i].snap(0f);
            appear[i].set(i < items.size() ? 1f : 0f);
        }
    }

    /**
     * Example: a width of 600 gives (600 - 52 - 28) / 3 ≈ 173.3 per card.
     */
    private float cardW() { return (getWidth() - PAD * 2 - GAP * (MAX_CARDS - 1)) / (float) MAX_CARDS; }
    /**
     * Example: a height of 300 gives 300 - 66 - 26 + 4 = 212.
     */
    private float cardH() { return getHeight() - TOP - PAD + 4; }

    private int cardAt(int x, int y) {
        // Points above or below the card row, or in the gaps between cards, return -1. Only
        // indexes below items.size() can be returned, so callers may index items directly.
        if (y < TOP || y > TOP + cardH()) return -1;
        for (int i = 0; i < items.size(); i++) {
            float x0 = PAD + i * (cardW() + GAP);
            if (x >= x0 && x <= x0 + cardW()) return i;
        }
        return -1;
    }

    private void updateHover(int idx) {
        // Only the card under the pointer targets 1; passing -1 clears every card.
        for (int i = 0; i < MAX_CARDS; i++) hover[i].set(i == idx ? 1f : 0f);
        // The hand cursor appears only over a card that has a URL, matching the cards that
        // mouseClicked can open.
        setCursor(Cursor.getPredefinedCursor((idx >= 0 && items.get(idx).url != null)
                ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = Theme.hq(g0);
        Theme.glass(g, this, 0, 0, getWidth(), getHeight(), 28f, 0.80f);

        Theme.text(g, "Actualités", Theme.font(Theme.SEMIBOLD, 19f), Theme.TEXT, 28f, PAD + 18f);
        if (items.isEmpty()) {
            Theme.text(g, "Aucune actualité pour le moment.", Theme.font(Theme.REGULAR, 13f),
                    Theme.TEXT_DIM, 28f, 96f);
        }

        float cw = cardW(), ch = cardH();
        for (int i = 0; i < items.size(); i++) {
            float a = appear[i].get();
            // Cards that are almost fully faded are skipped.
            if (a < 0.01f) continue;
            float h = hover[i].get();
            float x = PAD + i * (cw + GAP);
            // A fully hovered card sits 4px higher, and a card at appear 0 sits 12px lower, so
            // cards rise 12px as they fade in.
            float y = TOP - h * 4f + (1f - a) * 12f;

            // Drawing on a copy keeps this card's alpha from carrying over to the heading or the
            // next card.
            Graphics2D c = (Graphics2D) g.create();
            Theme.alpha(c, a);
            paintCard(c, items.get(i), i, x, y, cw, ch, h);
            c.dispose();
        }
        g.dispose();
    }

    private void paintCard(Graphics2D g, ServerManifest.NewsItem item, int idx,
                           float x, float y, float w, float h, float hover) {
        RoundRectangle2D shape = Theme.round(x, y, w, h, 18f);

        // Backdrop, cached per tint; the middle card has its highlight further right.
        float tint = idx == 1 ? 0.75f : 0.3f;
        // The cache key includes the tint, so cards 0 and 2 share one backdrop and card 1 gets its
        // own. The lambda draws at the origin at the cached size gw by gh.
        Theme.cached(g, "card-bg:" + tint, x, y, w, h, (gr, gw, gh) -> {
            RoundRectangle2D s = Theme.round(0, 0, gw, gh, 18f);
            gr.setColor(Theme.black(0.45f));
            gr.fill(s);
            gr.setPaint(new RadialGradientPaint(gw * tint, 30f, gw * 0.9f,
                    new float[]{0f, 1f}, new Color[]{Theme.white(0.10f), Theme.white(0f)}));
            gr.fill(s);
        });
        if (hover > 0.01f) {  // hover glow, cached separately and faded in by alpha
            Graphics2D hg = (Graphics2D) g.create();
            // Multiplies hover by the alpha already on g, so the glow fades in with the card's
            // appear value as well as with hover.
            Theme.alpha(hg, hover * alphaOf(g));
            Theme.cached(hg, "card-hover:" + tint, x, y, w, h, (gr, gw, gh) -> {
                gr.setPaint(new RadialGradientPaint(gw * tint, 30f, gw * 0.9f,
                        new float[]{0f, 1f}, new Color[]{Theme.white(0.05f), Theme.white(0f)}));
                gr.fill(Theme.round(0, 0, gw, gh, 18f));
            });
            hg.dispose();
        }

        // Art (procedural) clipped to the card's rounded corners.
        Shape clip = g.getClip();
        // The art is clipped to the card's rounded shape, and the previous clip is restored
        // afterwards so that later drawing isn't confined to the card.
        g.clip(shape);
        paintArt(g, idx, x, y, w, hover);
        g.setClip(clip);
        // Soft gradient for text legibility, cached.
        Theme.cached(g, "card-shade", x, y, w, h, (gr, gw, gh) -> {
            // Transparent down to 35% of the height, ramping to 60% black at 70% and holding that
            // below, which darkens the lower text area.
            gr.setPaint(new GradientPaint(0, gh * 0.35f, Theme.black(0f), 0, gh * 0.7f, Theme.black(0.6f)));
            gr.fill(Theme.round(0, 0, gw, gh, 18f));
        });

        // Glass border to finish.
        Theme.glassBorder(g, x, y, w, h, 18f, 0.9f + hover * 0.9f);

        // Text over the dark shade.
        float px = x + 16, maxW = w - 32;
        if (item.date != null) {
            Font chip = Theme.font(Theme.SEMIBOLD, 10f, 0.06f);
            // The chip is the date's width plus 8px of padding on each side, matching the text
            // drawn at px + 8.
            float cwd = Theme.textWidth(g, chip, item.date) + 16;
            g.setColor(Theme.black(0.45f));
            g.fill(Theme.round(px, y + 14, cwd, 20, 10));
            Theme.glassBorder(g, px, y + 14, cwd, 20, 10, 0.8f);
            Theme.text(g, item.date, chip, Theme.TEXT_DIM, px + 8, y + 28);
        }

        float ty = y + h - 16;
        Font body = Theme.font(Theme.REGULAR, 11.5f);
        // Null text counts as empty, and at most three body lines are kept.
        List<String> lines = wrap(g, body, item.text == null ? "" : item.text, maxW, 3);
        // The text block grows upward from ty at 15px per line. With three lines the title sits at
        // ty - 51 and the last body line at ty - 3; with none the title sits at ty - 6.
        float textTop = ty - 15 * lines.size();

        Font title = Theme.font(Theme.SEMIBOLD, 14.5f);
        Theme.text(g, Theme.ellipsize(g, title, item.title == null ? "" : item.title, maxW),
                title, Theme.TEXT, px, textTop - 6);

        for (int i = 0; i < lines.size(); i++) {
            Theme.text(g, lines.get(i), body, Theme.TEXT_DIM, px, textTop + 12 + i * 15);
        }
    }

    private static float alphaOf(Graphics2D g) {
        // A composite that isn't an AlphaComposite is treated as fully opaque.
        return g.getComposite() instanceof AlphaComposite ? ((AlphaComposite) g.getComposite()).getAlpha() : 1f;
    }

    // --- Card art -------------------------------------------------------

    private static void paintArt(Graphics2D g, int idx, float x, float y, float w, float hover) {
        // The art moves with the animation clock, so it changes only when the panel repaints.
        float t = Anim.time();
        AffineTransform tf = g.getTransform();
        switch (idx % 3) {
            case 0: { // tilted band of drifting gray tiles
                g.translate(x + w * 0.5f, y + 18);
                g.rotate(Math.toRadians(-18));
                int step = 14;
                for (int c = -6; c < 7; c++) {
                    for (int row = 0; row < 3; row++) {
                        // Gray ranges from 60 to 170 across the tiles, plus up to 20 when hovered.
                        int gray = 60 + (int) (110 * Math.abs(Math.sin(c * 1.7 + row * 2.3)))
                                + (int) (20 * hover);
                        g.setColor(new Color(gray, gray, gray));
                        // Tiles shift left by 6px per second and wrap every 14px, so the 13
                        // columns seem to scroll without end.
                        g.fill(new Rectangle2D.Float(c * step - (t * 6f % step), row * step,
                                step + 0.5f, step + 0.5f));
                    }
                }
                break;
            }
            case 1: { // glowing, gently rocking square
                float cx = x + w * 0.72f, cy = y + 38;
                // The center bobs up and down by up to 2px.
                cy += (float) Math.sin(t * 1.1) * 2f;
                g.setPaint(new RadialGradientPaint(cx, cy, 46f, new float[]{0f, 1f},
                        new Color[]{Theme.white(0.35f + 0.15f * hover), Theme.white(0f)}));
                g.fill(new Rectangle2D.Float(cx - 46, cy - 46, 92, 92));
                // Rotates about the center by -14 degrees, plus or minus 4.
                g.rotate(Math.toRadians(-14 + Math.sin(t * 0.8) * 4), cx, cy);
                g.setColor(new Color(0xCFCFCF));
                g.fill(new Rectangle2D.Float(cx - 15, cy - 15, 30, 30));
                g.setColor(Color.WHITE);
                g.fill(new Rectangle2D.Float(cx - 10, cy - 10, 20, 20));
                break;
            }
            default: { // stepped stack of wobbling blocks
                int step = 16;
                float bx = x + w - 30f - 0, by = y + 16;
                // Each pair is a column offset and a row. For example, {0,2} gives gray 90 + 60 +
                // 0 = 150, {-2,2} gives 90, and {0,0} gives 174 before hover.
                int[][] sky = {{0, 2}, {-1, 2}, {-2, 2}, {0, 1}, {-1, 1}, {0, 0}};
                for (int[] col : sky) {
                    int gray = 90 + (col[0] + 2) * 30 + (2 - col[1]) * 12 + (int) (25 * hover);
                    float wob = (float) Math.sin(t * 1.4 + col[0] + col[1]) * 1.5f;
                    g.setColor(new Color(gray, gray, gray));
                    g.fill(new Rectangle2D.Float(bx + col[0] * step, by + col[1] * step + wob,
                            step - 1, step - 1));
                    g.setColor(Theme.white(0.18f));
                    // A 2px light strip tops each block and follows its wobble.
                    g.fill(new Rectangle2D.Float(bx + col[0] * step, by + col[1] * step + wob, step - 1, 2));
                }
                break;
            }
        }
        // Restores the transform changed by the translate and rotate calls above, so later drawing
        // on the card is unaffected.
        g.setTransform(tf);
    }

    // --- Word wrapping --------------------------------------------------

    static List<String> wrap(Graphics2D g, Font font, String text, float maxW, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Leading whitespace yields an empty first token, which the next line skips.
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Greedy fill: a word joins the current line only if the joined line still fits maxW.
            if (Theme.textWidth(g, font, candidate) <= maxW) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // A single word wider than maxW still becomes a line of its own, unbroken.
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                line.append(word);
                // Once maxLines lines are full the loop stops, and the word just moved to the next
                // line is dropped.
                if (lines.size() == maxLines) break;
            }
        }
        // Leftover text is added only if there is still room.
        if (line.length() > 0 && lines.size() < maxLines) lines.add(line.toString());
        // When the joined lines are shorter than the trimmed text with its whitespace runs taken as
        // one space, some text was cut, so the last line gets an ellipsis.
        if (lines.size() == maxLines
                && String.join(" ", lines).length() < text.trim().replaceAll("\\s+", " ").length()) {
            // The last line gets "…" appended and is passed through Theme.ellipsize with maxW.
            lines.set(maxLines - 1,
                    Theme.ellipsize(g, font, lines.get(maxLines - 1) + "…", maxW));
        }
        // Empty or blank text returns an empty list.
        return lines;
    }
}
