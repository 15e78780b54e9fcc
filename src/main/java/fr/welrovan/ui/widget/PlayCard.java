package fr.welrovan.ui.widget;

import fr.welrovan.game.ServerPinger;
import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * L'écran <b>Prêt à jouer</b>, tenu dans une seule carte glass :
 * le nom du serveur, son état, le compte, et une <b>grande bande</b>
 * occupant tout le bas de la carte.
 *
 * <p>La version de Minecraft vit en haut à droite, en <b>pilule</b>, ou en
 * bloc pleine largeur ({@link #setVersionRow(boolean)}). Cliquer dessus
 * ouvre le sélecteur de version.
 *
 * <p>La bande joue <b>un</b> rôle à la fois :
 * <ul>
 *   <li><b>au repos</b> — appel à l'action (« Jouer » / « Se connecter ») ;</li>
 *   <li><b>en préparation</b> ({@link #setBusy(boolean)}) — elle se remplit à la
 *       couleur du thème et porte le message de progression, inversé dans la
 *       partie remplie pour rester lisible.</li>
 * </ul>
 */
public final class PlayCard extends LuxComponent {

    /** Hauteur de la bande, et donc de l'appel à l'action. */
    public static final int BAND = 64;

    public static final int TALL_HEIGHT = 252;

    private static final int PAD = 24;

    /** Tracé de la ligne du compte. */
    private static final int FIELD_X = 62;
    private static final int FIELD_Y = 88;
    private static final int FIELD_H = 28;

    /** Tracé du bloc de version pleine largeur. */
    private static final int VERSION_Y = 130;
    private static final int VERSION_H = 40;

    // ─── État ────────────────────────────────────────────────────────────────

    private String serverName = "";
    private String subtitle;
    private ServerPinger.Status status;
    private String statusText = "";
    private String version = "";
    private String accountName;

    private final Anim.Value hover = new Anim.Value(0, 14);
    private final Anim.Value press = new Anim.Value(0, 26);
    private final Anim.Value busy = new Anim.Value(0, 9);
    // Avancement de la barre, entre 0 et 1.
    private final Anim.Value progress = new Anim.Value(0, 6);
    private final Anim.Value indeterminate = new Anim.Value(1, 8);  // 0 → fill, 1 → chenillard
    private final Anim.Value online = new Anim.Value(0, 6);
    private final Anim.Value pillHover = new Anim.Value(0, 16);
    private final Rectangle2D.Float pill = new Rectangle2D.Float(); // zone cliquable (repère de coordonnées)
    private Runnable onVersion = () -> {};
    private Runnable onAccount = () -> {};
    private boolean versionRow;

    private String busyLabel = "";
    private String actionLabel = "Jouer";
    private Runnable onPlay = () -> {};

    public PlayCard() {
        setLayout(null);

        // The listener uses linkHover, which is declared below the constructor. Field initializers
        // run before the constructor body, so it is already set when an event arrives.
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                // While busy, no zone reacts. The row is skipped when the pointer is in the band,
                // so at most one of band and row is lit at once.
                boolean inPill = !isBusy() && pill.contains(e.getPoint());
                boolean inBand = inBand(e.getY()) && !isBusy();
                boolean inRow = !inBand && !isBusy() && inRow(e.getY());
                hover.set(inBand ? 1 : 0);
                pillHover.set(inPill ? 1 : 0);
                linkHover.set(inRow ? 1 : 0);
                setCursor(Cursor.getPredefinedCursor((inBand || inPill || inRow) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));

                setToolTipText(inPill ? "Choisir la version de Minecraft"
                        : inRow ? (accountName != null ? "Mon compte" : "Se connecter") : null);
            }

            @Override public void mouseExited(MouseEvent e) {
                hover.set(0);
                press.set(0);
                pillHover.set(0);
                linkHover.set(0);
            }

            @Override public void mousePressed(MouseEvent e) {
                // The pill is tested first, so it wins where it overlaps the band or the row. Its
                // rectangle is only set during painting and stays empty until the first paint.
                if (!isBusy() && pill.contains(e.getPoint())) onVersion.run();
                else if (inBand(e.getY()) && !isBusy()) press.set(1);
                else if (inRow(e.getY()) && !isBusy()) onAccount.run();
            }

            @Override public void mouseReleased(MouseEvent e) {
                // A click needs both a press that began in the band and a release inside it, so
                // dragging out of the band before letting go cancels it. A release anywhere else
                // only clears the press.
                boolean click = press.target() > 0 && inBand(e.getY());
                press.set(0);
                // Without an account, the band opens the sign-in action instead of starting the
                // game. This matches the "Se connecter" label drawn in the band.
                if (click && !isBusy()) (accountName != null ? onPlay : onAccount).run();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** 0 au repos, 1 sur la ligne du compte. */
    private final Anim.Value linkHover = new Anim.Value(0, 16);

    /**
     * Only y is tested: the whole width between 82 and 122 (exclusive) counts as the account row.
     */
    private boolean inRow(int y) { return y > FIELD_Y - 6 && y < FIELD_Y + FIELD_H + 6; }

    /**
     * The band is the bottom BAND pixels. For example, with a height of 252, any y of 188 or more
     * is in the band.
     */
    private boolean inBand(int y) { return y >= getHeight() - BAND; }

    // ─── Réglages ────────────────────────────────────────────────────────────

    public void onPlay(Runnable run) { onPlay = run; }

    public void setServerName(String name) { serverName = name; }

    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }


    /**
     * Affiche la version en bloc pleine largeur sous le compte, plutôt qu'en
     * pilule en haut à droite.
     */
    public void setVersionRow(boolean row) { versionRow = row; }

    /** Le libellé de l'appel à l'action : « Jouer », ou une autre étape. */
    public void setActionLabel(String label) { actionLabel = label; }

    public void setVersion(String version) { this.version = version; }

    public void onVersion(Runnable run) { onVersion = run; }

    public void onAccount(Runnable run) { onAccount = run; }

    public void setAccount(String name) { accountName = name; repaint(); }

    public void setStatus(ServerPinger.Status status) {
        this.status = status;
        // The status must not be null here, because its online field is read directly.
        online.set(status.online ? 1 : 0);
    }

    /**
     * Reads the animation target, not the current value, so input is blocked as soon as
     * setBusy(true) is called, even while the fade is still running.
     */
    public boolean isBusy() { return busy.target() > 0.5f; }

    /** Passe en préparation (ou en sort) — la bande se remplit pendant la préparation. */
    public void setBusy(boolean busy) {
        // Entering busy snaps the fill to 0 and switches to the sweep at once. Without this, the
        // bar would glide from where the previous run ended.
        this.busy.set(busy ? 1 : 0);
        hover.set(0);
        if (busy) {
            progress.snap(0);
            indeterminate.snap(1);
            busyLabel = "Préparation";
            statusText = "";
        }
    }

    /**
     * Avance la préparation et met le texte de la bande à jour.
     *
     * @param fraction entre 0 et 1 ; un négatif passe en indéterminé
     */
    public void setProgress(double fraction, String label, String detail) {
        // A negative fraction only switches to the sweep and keeps the last progress target. The
        // label and detail are still replaced.
        if (fraction < 0) indeterminate.set(1);
        else {
            indeterminate.set(0);
            // Un recul marqué fait sauter la barre d'un bond plutôt que de la
            // faire filer à rebours
            if (fraction < progress.target() - 0.2f) progress.snap((float) fraction);
            progress.set((float) fraction);
        }
        busyLabel = label;
        statusText = detail;
    }

    /** Met à jour le détail affiché sous le nom du serveur. */
    public void setStatusText(String text) { statusText = text; }

    // ─── Rendu ───────────────────────────────────────────────────────────────

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = Theme.hq(graphics);
        int w = getWidth(), h = getHeight();
        float busy = this.busy.get();

        RoundRectangle2D shape = Theme.round(0, 0, w, h, 26);
        Theme.glass(g, this, 0, 0, w, h, 26, 0.85f);
        // The version row returns 0, so the title only loses the 10 px gap. With a pill, the title
        // loses the pill's width as well.
        float fieldW = versionRow ? paintVersionField(g, w, busy) : paintVersionPill(g, w, busy);

        // Nom du serveur — s'arrête avant la pilule quand elle est affichée
        Font titleFont = Theme.font(Theme.BOLD, 22);
        // Example: with w = 400 and a pill 80 wide, the title gets 400 - 48 - 80 - 10 = 262 px.
        float titleRoom = w - PAD * 2 - fieldW - 10;
        Theme.text(g, Theme.ellipsize(g, titleFont, serverName, titleRoom), titleFont,
                Theme.TEXT, PAD, PAD + 20);

        paintStatus(g, busy);

        Theme.drawHead(g, PAD, 90, 26);

        if (accountName != null) {
            paintAccountRow(g, w);
        } else {
            // Sans compte : la ligne invite à se connecter
            float lh = linkHover.get();
            Theme.text(g, "Non connecté", Theme.font(Theme.SEMIBOLD, 15), Theme.white(0.6f + 0.35f * lh), FIELD_X, 101);
            Theme.text(g, "Connecte-toi pour jouer", Theme.font(Theme.REGULAR, 12), Theme.TEXT_FAINT, FIELD_X, 117);
            paintChevron(g, w, lh);
        }

        Shape oldClip = g.getClip();
        // Clipping to the card's rounded outline lets the square band follow the 26 px corners.
        g.clip(shape);

        Rectangle2D.Float band = new Rectangle2D.Float(0, h - BAND, w, BAND);
        float hv = hover.get(), pressed = press.get();

        // Bande plus affirmée en saison de Noël, discrète sans couleur d'accent
        float base = !Theme.hasAccent() ? 0.10f : "noel".equals(Theme.seasonId()) ? 0.48f : 0.34f;
        // Hover brightens the band by up to 0.12, and a press takes 0.05 off.
        g.setColor(Theme.accent(base + 0.12f * hv - 0.05f * pressed));
        g.fill(band);
        g.setColor(Theme.accent(base + 0.08f * hv));
        g.draw(new Line2D.Float(0, h - BAND + 0.5f, w, h - BAND + 0.5f));

        // Au repos : l'appel à l'action, avec une flèche qui apparaît au survol
        if (busy < 0.999f) {
            Theme.alpha(g, 1 - busy);
            String label = accountName != null ? actionLabel : "Se connecter";
            Font labelFont = Theme.font(Theme.SEMIBOLD, 20);
            float labelWidth = Theme.textWidth(g, labelFont, label);
            // On hover, the label moves 6 px left and the arrow 4 px right, which makes room for
            // the arrow.
            float lx = (w - labelWidth) / 2f - 6 * hv;
            float baseline = h - BAND + 32 + 7;

            Theme.text(g, label, labelFont, Theme.white(0.92f + 0.08f * hv), lx, baseline);

            if (hv > 0.01f) {
                Theme.alpha(g, (1 - busy) * hv);
                float ax = lx + labelWidth + 10 + 4 * hv, ay = h - BAND + 32;
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Theme.TEXT);
                g.draw(new Line2D.Float(ax, ay - 5, ax + 5, ay));
                g.draw(new Line2D.Float(ax + 5, ay, ax, ay + 5));
            }
            Theme.alpha(g, 1);
        }

        // En préparation : la couleur avance dans la bande, le chenillard la parcourt
        if (busy > 0.001f) {
            Theme.alpha(g, busy);
            float ind = indeterminate.get();
            // The phase runs over [0, 2). The first half eases the segment forward and the second
            // half eases it back, so the sweep goes back and forth.
            float phase = Anim.time() * 0.6f % 2f;
            float t = phase < 1 ? Anim.easeInOutSine(phase) : 1 - Anim.easeInOutSine(phase - 1);
            float segWidth = w * 0.3f;
            // The sweep blends between the fill, which starts at x = 0 with width w × progress,
            // and a segment 30 % of w wide. For example, with w = 400, the segment is 120 wide and
            // x travels from 0 to 280.
            float x = Anim.lerp(0, t * (w - segWidth), ind);
            float fullW = Anim.lerp(w * progress.get(), segWidth, ind);

            // Only needed while the sweep is showing or the fill is below 1. A full, determinate
            // bar stays still.
            if (ind > 0.01f || progress.get() < 1) Anim.keepAlive();

            Rectangle2D.Float fill = new Rectangle2D.Float(x, h - BAND, fullW, BAND);

            g.setPaint(new GradientPaint(x, h - BAND, Theme.accent(0.78f),
                    x + Math.max(1, fill.width), h - BAND, Theme.accent(0.95f)));
            g.fill(fill);

            // Le libellé est redessiné en couleur inversée dans la partie
            // remplie, pour rester lisible
            Font barFont = Theme.font(Theme.SEMIBOLD, 17);
            float baseline = h - BAND + 32 + 6;
            Theme.textCentered(g, busyLabel, barFont, Theme.TEXT, w / 2f, baseline);
            Shape clip = g.getClip();
            g.clip(fill);
            Theme.textCentered(g, busyLabel, barFont, Theme.onAccent(), w / 2f, baseline);
            // The clip is restored so that later drawing is not confined to the fill.
            g.setClip(clip);
            Theme.alpha(g, 1);
        }

        g.setClip(oldClip);
        g.dispose();
    }

    /** État du serveur et son indicateur. */
    private void paintStatus(Graphics2D g, float busy) {
        float x = PAD + 4, y = PAD + 40;
        Font statusFont = Theme.font(Theme.MEDIUM, 12);

        // Past halfway into busy, only the progress detail is shown, with no indicator, starting
        // at PAD.
        if (busy > 0.5f) {
            Theme.text(g, Theme.ellipsize(g, statusFont, statusText, getWidth() - PAD * 2),
                    statusFont, Theme.TEXT_DIM, PAD, y + 4);
            return;
        }

        float t = Anim.time();
        String text;

        // A subtitle takes priority over the ping result. In every branch, a non-empty statusText
        // replaces the default text.
        if (subtitle != null) {
            // Vue avec sous-titre : une brique pleine, fixe
            g.setColor(Theme.white(0.85f));
            g.fill(new Rectangle2D.Float(x - 3.5f, y - 3.5f, 7, 7));
            g.setColor(Theme.black(0.35f));
            g.fill(new Rectangle2D.Float(x - 1.5f, y - 1.5f, 3, 3));
            text = statusText.isEmpty() ? subtitle : statusText;
        } else if (status == null) {
            // Recherche en cours : un point qui pulse
            float pulse = 0.35f + 0.35f * (float) Math.sin(t * 4);
            g.setColor(Theme.white(pulse));
            g.fill(new Ellipse2D.Float(x - 3.5f, y - 3.5f, 7, 7));
            text = statusText.isEmpty() ? "Recherche du serveur…" : statusText;
        } else {
            float o = online.get();
            // radar vivant
            for (int i = 0; i < 2; i++) {
                // Two rings, half a cycle apart, grow from a radius of 3.5 to 12.5 while fading.
                // They are scaled by online, so they disappear when the server is offline.
                float p = (t * 0.6f + i * 0.5f) % 1f;
                float r = 3.5f + p * 9;
                g.setStroke(new BasicStroke(1f));
                g.setColor(Theme.white(0.45f * (1 - p) * o));
                g.draw(new Ellipse2D.Float(x - r, y - r, r * 2, r * 2));
            }
            g.setColor(Theme.white(o > 0.5f ? 0.95f : 0.4f));
            g.fill(new Ellipse2D.Float(x - 3.5f, y - 3.5f, 7, 7));

            if (!statusText.isEmpty()) {
                text = statusText;
            } else if (status.online) {
                // The plural "s" is added only above one player, so 0 and 1 stay singular.
                text = "En ligne  ·  " + status.players + "/" + status.maxPlayers
                        + " joueur" + (status.players > 1 ? "s" : "")
                        + "  ·  " + status.pingMs + " ms";
            } else {
                text = "Serveur hors ligne";
            }
        }

        Theme.text(g, Theme.ellipsize(g, statusFont, text, getWidth() - PAD * 2 - 16),
                statusFont, Theme.TEXT_DIM, x + 12, y + 4);
    }

    /** @return place prise par la pilule, pour borner le titre en conséquence */
    private float paintVersionPill(Graphics2D g, int w, float busy) {
        if (version.isEmpty()) {
            // With no version, the hit zone is emptied and the title gets the full width.
            pill.setRect(0, 0, 0, 0);
            return 0;
        }
        Font font = Theme.font(Theme.SEMIBOLD, 12.5f);
        float ph = 28;
        // The 38 px cover the 13 px of left padding plus room for the chevron. For example, text
        // 40 wide gives a pill 78 wide.
        float pw = Theme.textWidth(g, font, version) + 38;
        // The right edge ends at w - 18, so the pill extends 6 px into the right padding.
        float px = w - PAD + 6 - pw, py = PAD - 1;
        pill.setRect(px, py, pw, ph);
        // Hover is faded out while busy, matching the blocked input.
        float hv = pillHover.get() * (1 - busy);

        g.setColor(Theme.white(0.08f + 0.08f * hv));
        g.fill(Theme.round(px, py, pw, ph, ph / 2));
        Theme.glassBorder(g, px, py, pw, ph, ph / 2, 1 + hv * 0.8f);
        float inkA = 0.9f - 0.4f * busy;
        Theme.text(g, version, font, Theme.white(inkA), px + 13, py + 18.5f);

        // Le chevron indique qu'on ouvre un choix
        float cx = px + pw - 16, cy = py + ph / 2f + hv * 1.5f;
        g.setColor(Theme.white(inkA * 0.8f));
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Float(cx - 4, cy - 2, cx, cy + 2));
        g.draw(new Line2D.Float(cx, cy + 2, cx + 4, cy - 2));
        return pw;
    }

    /**
     * Le bloc de version, en pleine largeur sous le compte : un libellé à
     * gauche, la version et un chevron à droite.
     *
     * @return 0 : le bloc ne prend pas de place à côté du titre
     */
    private float paintVersionField(Graphics2D g, int w, float busy) {
        float px = PAD, py = VERSION_Y, pw = w - PAD * 2, ph = VERSION_H;
        // The whole block is the click zone, not just the version text.
        pill.setRect(px, py, pw, ph);

        float hv = pillHover.get() * (1 - busy);
        float dim = 1 - 0.45f * busy;
        g.setColor(Theme.white(0.05f + 0.06f * hv));
        g.fill(Theme.round(px, py, pw, ph, 14));
        Theme.glassBorder(g, px, py, pw, ph, 14, 0.9f + hv * 0.8f);

        // Petite icône de bloc, à gauche du libellé
        float iconX = px + 14, iconY = py + ph / 2f - 6;
        g.setColor(new Color(0x6B4A2E));
        g.fill(new Rectangle2D.Float(iconX, iconY, 12, 12));
        g.setColor(new Color(0x5DA640));
        g.fill(new Rectangle2D.Float(iconX, iconY, 12, 4));
        g.fill(new Rectangle2D.Float(iconX + 2, iconY + 4, 2, 2));
        g.fill(new Rectangle2D.Float(iconX + 8, iconY + 4, 2, 1));

        Theme.text(g, "Version du jeu", Theme.font(Theme.MEDIUM, 13), Theme.white(0.62f * dim),
                iconX + 22, py + ph / 2f + 4.5f);

        // La version, et le chevron qui descend un peu quand le curseur est
        // dessus
        Font verFont = Theme.font(Theme.SEMIBOLD, 14);
        // While no version is set, an ellipsis is shown instead of an empty field.
        String ver = version.isEmpty() ? "…" : version;
        float cx = px + pw - 18;
        Theme.textRight(g, ver, verFont, Theme.white(0.95f * dim), cx - 12, py + ph / 2f + 5);
        float cy = py + ph / 2f + hv * 1.5f;
        g.setColor(Theme.white(0.75f * dim));
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Float(cx - 4, cy - 2, cx, cy + 2));
        g.draw(new Line2D.Float(cx, cy + 2, cx + 4, cy - 2));
        return 0;
    }

    private void paintAccountRow(Graphics2D g, int w) {
        float lh = linkHover.get();
        Font nameFont = Theme.font(Theme.SEMIBOLD, 15);
        // 90 px are kept on the right for the badge and the chevron.
        String name = Theme.ellipsize(g, nameFont, accountName, w - FIELD_X - PAD - 90);
        Theme.text(g, name, nameFont, Theme.TEXT, FIELD_X, 107);

        // Badge « Compte » à droite du nom
        Font badgeFont = Theme.font(Theme.SEMIBOLD, 10, 0.04f);
        // The badge is placed after the ellipsized name, so it moves with the name's actual width.
        float bx = FIELD_X + Theme.textWidth(g, nameFont, name) + 10;
        float badgeWidth = Theme.textWidth(g, badgeFont, "Compte") + 14;
        g.setColor(new Color(0xEDEDED));
        g.fill(Theme.round(bx, 93, badgeWidth, 18, 9));
        Theme.text(g, "Compte", badgeFont, new Color(0x0A0A0A), bx + 7, 105.5f);

        paintChevron(g, w, lh);
    }

    /** Chevron de la ligne du compte, qui avance et s'éclaire au survol. */
    private static void paintChevron(Graphics2D g, int w, float lh) {
        // cy = 102 centres the chevron on the row from 88 to 116. On hover, it moves up to 2 px
        // right.
        float cx = w - PAD - 6 + lh * 2, cy = FIELD_Y + 14;
        g.setColor(Theme.white(0.45f + 0.5f * lh));
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Float(cx - 4, cy - 5, cx + 1, cy));
        g.draw(new Line2D.Float(cx + 1, cy, cx - 4, cy + 5));
    }

}
