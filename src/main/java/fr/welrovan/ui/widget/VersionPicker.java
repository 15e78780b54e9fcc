/*
 * Draws a modal version list that covers the whole component, with its panel placed above a given
 * anchor rectangle; the user filters it by typing and moves through it with the mouse, the wheel
 * or the arrow keys. Callers fill it with setItems, register the onPick and onClose handlers, then
 * call openAbove. Picking a row records it as selected, notifies onPick and closes the picker.
 * Every row index used by the mouse, the keys and painting refers to filtered, which applyFilter
 * rebuilds from items and query, and animated values drive the fade, the scroll offset and the
 * hover highlight.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Sélecteur de version in-app — overlay modal ouvert au-dessus d'une ancre, avec filtre de texte et
 * navigation clavier. */
public final class VersionPicker extends LuxComponent {

    /** Identifiant de version + indicateurs. */
    public static final class Item {
        public final String id;
        public final boolean recommended, installed;
        public Item(String id, boolean recommended, boolean installed) {
            this.id = id; this.recommended = recommended; this.installed = installed;
        }
    }

    /**
     * Sizes in pixels: row height, header height, inner padding and the panel's height cap. The
     * list area is derived from them; with MAX_H 366 it is 366 - 58 - 16 = 292 px, about 7.3 rows.
     */
    private static final int ROW = 40, HEADER = 58, PAD = 8, MAX_H = 366;

    /**
     * applyFilter replaces filtered with a new list, so a row index is only meaningful against the
     * current filtered, never against items.
     */
    private List<Item> items = new ArrayList<>(), filtered = new ArrayList<>();
    private String selected = "";
    private String query = "";
    /**
     * Stays true until setItems is first called; it only changes the header status text.
     */
    private boolean loading = true;
    /**
     * Index into filtered of the highlighted row, or -1 when no row is highlighted.
     */
    private int hoverIndex = -1;

    /**
     * Panel bounds in this component's coordinates, set by openAbove; hit tests and painting are
     * all derived from it.
     */
    private final Rectangle panel = new Rectangle();
    private final Anim.Value open = new Anim.Value(0f, 13f);
    private final Anim.Value scroll = new Anim.Value(0f, 14f);
    private final Anim.Value highlightY = new Anim.Value(0f, 20f);
    private final Anim.Value highlightA = new Anim.Value(0f, 16f);

    private Consumer<String> onPick = v -> {};
    private Runnable onClose = () -> {};

    public VersionPicker() {
        setVisible(false);
        setFocusable(true);
        // Runs on each animation tick: once closing has been requested and the fade has almost
        // reached zero, it hides the component so it stops painting.
        Anim.add(dt -> {
            if (open.target() == 0f && open.get() < 0.01f && isVisible()) setVisible(false);
        });

        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { hoverAt(e.getX(), e.getY()); }
            @Override public void mouseExited(MouseEvent e) { setHover(-1); }
            @Override public void mousePressed(MouseEvent e) {
                // A press outside the panel acts as a click on the backdrop and closes the picker
                // without picking anything.
                if (!panel.contains(e.getPoint())) { close(); return; }
                int row = rowAt(e.getX(), e.getY());
                if (row >= 0) pick(filtered.get(row).id);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        // Each wheel notch moves the scroll target by 1.5 rows (60 px); scrollTo then clamps the
        // result to the list.
        addMouseWheelListener((MouseWheelEvent e) ->
            scrollTo(scroll.target() + (float) e.getPreciseWheelRotation() * ROW * 1.5f));

        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE -> close();
                    case KeyEvent.VK_DOWN -> moveHover(1);
                    case KeyEvent.VK_UP -> moveHover(-1);
                    // Enter picks the highlighted row. When no row is highlighted but the filter
                    // leaves exactly one match, it picks that match instead.
                    case KeyEvent.VK_ENTER -> {
                        if (hoverIndex >= 0 && hoverIndex < filtered.size())
                            pick(filtered.get(hoverIndex).id);
                        else if (filtered.size() == 1) pick(filtered.get(0).id);
                    }
                    case KeyEvent.VK_BACK_SPACE -> {
                        if (!query.isEmpty()) setQuery(query.substring(0, query.length() - 1));
                    }
                    default -> {}
                }
            }
            @Override public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Only letters, digits, '.', '-' and space extend the query, and the query is
                // capped at 16 characters.
                if ((Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == ' ')
                    && query.length() < 16) setQuery(query + c);
            }
        });
    }

    public void onPick(Consumer<String> handler) { this.onPick = handler; }
    public void onClose(Runnable handler) { this.onClose = handler; }

    /** Renseigne la liste et la version sélectionnée. */
    public void setItems(List<Item> items, String selected) {
        this.items = items;
        this.selected = selected;
        this.loading = false;
        applyFilter();
    }

    public void setSelected(String selected) { this.selected = selected; }

    public boolean isOpen() { return open.target() > 0.5f; }

    /**
     * Clears the filter, sizes the panel from the row count and places it 10 px above the anchor,
     * using the anchor's x and width. For 3 items the height is 58 + 3*40 + 16 = 194 px; for 20
     * items it is capped at 366. An empty list still gets one row of height.
     */
    public void openAbove(Rectangle anchor) {
        query = "";
        applyFilter();
        int rows = Math.max(1, filtered.size());
        int h = Math.min(MAX_H, HEADER + rows * ROW + PAD * 2);
        panel.setBounds(anchor.x, anchor.y - h - 10, anchor.width, h);

        int i = indexOf(selected);
        // Snapping to 0 first, then snapping to the new target after scrollTo, makes the list
        // appear already positioned instead of animating from its previous scroll.
        scroll.snap(0f);
        // Centres the selected row in the visible list; scrollTo's clamp keeps rows near either
        // end from leaving blank space.
        scrollTo(i * ROW - (listHeight() - ROW) / 2f);
        scroll.snap(scroll.target());
        setHover(i);
        highlightY.snap(i * ROW);

        setVisible(true);
        // The fade restarts from 0 on every opening, so each opening animates in.
        open.snap(0f);
        open.set(1f);
        requestFocusInWindow();
    }

    public void close() {
        // Returns early when the picker is already closing, so onClose runs once per close.
        if (open.target() == 0f) return;
        open.set(0f);
        onClose.run();
    }

    private void pick(String id) { selected = id; onPick.accept(id); close(); }

    private void setQuery(String value) {
        query = value;
        applyFilter();
        scrollTo(0f);
        // Each change to the query resets the scroll and highlights the first match, so Enter
        // picks it.
        setHover(filtered.isEmpty() ? -1 : 0);
    }

    private void applyFilter() {
        // Case-insensitive substring match after trimming; a query made only of spaces keeps every
        // item.
        String q = query.trim().toLowerCase(Locale.ROOT);
        filtered = new ArrayList<>();
        for (Item it : items)
            if (q.isEmpty() || it.id.toLowerCase(Locale.ROOT).contains(q)) filtered.add(it);
    }

    private int indexOf(String id) {
        for (int i = 0; i < filtered.size(); i++) if (filtered.get(i).id.equals(id)) return i;
        // Falls back to row 0 when the id is absent, so openAbove and moveHover then start from
        // the first row.
        return 0;
    }

    private float listTop() { return panel.y + HEADER + PAD; }
    private float listHeight() { return panel.height - HEADER - PAD * 2; }

    private void scrollTo(float value) {
        // The maximum scroll is content height minus visible height, never negative. For example,
        // 10 rows in a 292 px list give 400 - 292 = 108 px.
        float max = Math.max(0f, filtered.size() * ROW - listHeight());
        scroll.set(Math.max(0f, Math.min(max, value)));
    }

    private int rowAt(int px, int py) {
        if (px < panel.x || px > panel.x + panel.width) return -1;
        float top = listTop();
        if (py < top || py > top + listHeight()) return -1;
        // Turns the y position into a content offset by adding the current scroll, then divides by
        // the row height. For example, 50 px below the list top with a scroll of 30 gives (50 +
        // 30) / 40 = row 2.
        int row = (int) ((py - top + scroll.get()) / ROW);
        return row >= 0 && row < filtered.size() ? row : -1;
    }

    private void hoverAt(int px, int py) {
        int row = rowAt(px, py);
        // Over a gap the previous highlight is kept; only the cursor changes.
        if (row >= 0) setHover(row);
        setCursor(Cursor.getPredefinedCursor(row >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    private void setHover(int row) {
        hoverIndex = row;
        highlightA.set(row >= 0 ? 1f : 0f);
        if (row >= 0) highlightY.set(row * ROW);
    }

    private void moveHover(int delta) {
        if (filtered.isEmpty()) return;
        // With no highlight, the arrow keys start from the selected row, or from row 0 when the
        // selection is not in the filtered list.
        int base = hoverIndex < 0 ? indexOf(selected) : hoverIndex;
        int next = Math.max(0, Math.min(filtered.size() - 1, base + delta));
        setHover(next);
        // Scrolls only as far as needed to show the new row in full, aligning it to the top or
        // bottom edge of the list.
        float top = next * ROW, bottom = top + ROW;
        if (top < scroll.target()) scrollTo(top);
        else if (bottom > scroll.target() + listHeight()) scrollTo(bottom - listHeight());
    }

    /**
     * While the picker is closed or closing it reports no hit area, so the mouse does not reach
     * it.
     */
    @Override public boolean contains(int x, int y) { return isOpen() && super.contains(x, y); }

    @Override
    protected void paintComponent(Graphics g0) {
        float a = open.get();
        if (a < 0.01f) return;
        if (a < 0.999f) Anim.keepAlive();
        Graphics2D g = Theme.hq(g0);

        g.setColor(Theme.black(0.35f * a));
        g.fillRect(0, 0, getWidth(), getHeight());

        Theme.alpha(g, a);
        // The panel slides up 12 px as it fades in.
        g.translate(0, (1f - a) * 12f);

        float x = panel.x, y = panel.y, w = panel.width, h = panel.height;
        Theme.glass(g, this, x, y, w, h, 20, 1.5f);

        Theme.text(g, "Version du jeu", Theme.font(Theme.SEMIBOLD, 15f),
            Theme.TEXT, x + 20, y + 30);
        String status = loading ? "Chargement de la liste…"
            : query.isEmpty() ? filtered.size() + " versions  ·  tape pour filtrer"
            : "Filtre : " + query + (filtered.isEmpty() ? "  (aucune)" : "");
        Theme.text(g, status, Theme.font(Theme.REGULAR, 11.5f),
            query.isEmpty() ? Theme.TEXT_FAINT : Theme.TEXT_DIM, x + 20, y + 47);

        g.setColor(Theme.white(0.07f));
        g.fill(new Rectangle2D.Float(x + 12, y + HEADER - 1, w - 24, 1));

        // Liste clippée.
        Shape clip = g.getClip();
        float top = listTop(), lh = listHeight();
        // The clip extends the list area by 2 px above and below.
        g.clip(new Rectangle2D.Float(x, top - 2, w, lh + 4));

        float scrollY = scroll.get();
        float rx = x + 8, rw = w - 16;

        // The highlight is painted before the rows at its own animated y, so it glides under the
        // row text between rows.
        if (highlightA.get() > 0.01f && !filtered.isEmpty()) {
            g.setColor(Theme.white(0.08f * highlightA.get()));
            g.fill(Theme.round(rx, top + highlightY.get() - scrollY, rw, ROW - 2, 11f));
        }

        // Paints only the rows that intersect the visible area, plus one more for a partly visible
        // row. For example, scroll 100 with a height of 292 gives rows 2 to 10, clamped to the
        // last index.
        int first = Math.max(0, (int) (scrollY / ROW));
        int last = Math.min(filtered.size() - 1, (int) ((scrollY + lh) / ROW) + 1);
        for (int i = first; i <= last; i++)
            paintRow(g, filtered.get(i), rx, top + i * ROW - scrollY, rw);

        g.setClip(clip);

        // Fondus haut/bas si la liste défile.
        float max = filtered.size() * ROW - lh;
        if (max > 0) {
            if (scrollY > 1) {
                g.setPaint(new GradientPaint(0, top - 2, Theme.black(0.55f),
                    0, top + 18, Theme.black(0f)));
                g.fill(new Rectangle2D.Float(x + 2, top - 2, w - 4, 20));
            }
            if (scrollY < max - 1) {
                g.setPaint(new GradientPaint(0, top + lh - 18, Theme.black(0f),
                    0, top + lh + 2, Theme.black(0.55f)));
                g.fill(new Rectangle2D.Float(x + 2, top + lh - 18, w - 4, 20));
            }
            // Indicateur simple
            float th = Math.max(28f, lh * lh / (filtered.size() * ROW));
            float ty = top + (lh - th) * (scrollY / max);
            g.setColor(Theme.white(0.18f));
            g.fill(Theme.round(x + w - 6, ty, 3, th, 1.5f));
        }
        g.dispose();
    }

    /**
     * Draws a check mark for the selected id, then the id, then badges from right to left. The
     * recommended pill moves the right edge left by its width plus 10, so the installed label sits
     * beside it.
     */
    private void paintRow(Graphics2D g, Item it, float x, float y, float w) {
        boolean sel = it.id.equals(selected);
        float cy = y + 19f;
        if (sel) {
            g.setColor(Theme.white(0.9f));
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D p = new Path2D.Float();
            p.moveTo(x + 13, cy);
            p.lineTo(x + 17, cy + 4);
            p.lineTo(x + 24, cy - 4);
            g.draw(p);
        }
        Theme.text(g, it.id, Theme.font(Theme.SEMIBOLD, 14f),
            sel ? Theme.TEXT : Theme.white(0.82f), x + 34, cy + 5);

        float right = x + w - 12;
        if (it.recommended) {
            Font f = Theme.font(Theme.SEMIBOLD, 10f, 0.02f);
            String label = "Recommandée";
            float tw = Theme.textWidth(g, f, label) + 14;
            g.setColor(new Color(0xEDEDED));
            g.fill(Theme.round(right - tw, cy - 9, tw, 18, 9));
            Theme.text(g, label, f, new Color(0x0A0A0A), right - tw + 7, cy + 3.5f);
            right -= tw + 10;
        }
        if (it.installed) {
            Font f = Theme.font(Theme.MEDIUM, 11f);
            String label = "Installée";
            float tw = Theme.textWidth(g, f, label);
            Theme.text(g, label, f, Theme.TEXT_DIM, right - tw, cy + 4);
            g.setColor(Theme.white(0.6f));
            g.fill(new Ellipse2D.Float(right - tw - 10, cy - 2, 5, 5));
        }
    }
}
