/*
 * Shows an always-on-top rounded window with a title, the version being installed, a percentage
 * and a bar while a startup update downloads. open builds and shows it on the event thread.
 * setProgress may be called from the download thread; it stores the value and schedules a repaint,
 * and close disposes the window.
 */
package fr.welrovan.update;

import fr.welrovan.ui.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Petite fenêtre arrondie affichée pendant que {@link SelfUpdater} télécharge une mise à
 * jour au démarrage, avec la version installée et la progression.
 */
final class UpdateSplash {

    /**
     * Width, height and corner radius in pixels, shared by the window shape, the border and the
     * painting.
     */
    private static final int W = 400, H = 132, R = 22;

    private final JWindow window = new JWindow();
    private final String version;
    /**
     * Written by the download thread and read while painting on the event thread, hence volatile;
     * ranges from 0 to 1.
     */
    private volatile double progress;

    private UpdateSplash(String version) {
        this.version = version;
        JComponent panel = new JComponent() {
            @Override protected void paintComponent(Graphics g) { paintInto(g); }
        };
        panel.setPreferredSize(new Dimension(W, H));
        panel.setOpaque(true);
        window.setContentPane(panel);
        window.setBackground(Color.BLACK);
        window.pack();
        try {
            // Fenêtre aux coins arrondis (ignoré si non supporté).
            window.setShape(Theme.round(0, 0, W, H, R));
        } catch (Exception ignored) { }
        window.setIconImages(icons());
        window.setLocationRelativeTo(null);
        window.setAlwaysOnTop(true);
    }

    /** Affiche le panneau de manière synchrone sur l'EDT, ou {@code null} en cas d'échec. */
    static UpdateSplash open(String version) {
        // The one-element array lets the event-thread lambda hand the instance back; invokeAndWait
        // makes the window visible before open returns.
        UpdateSplash[] ref = new UpdateSplash[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                ref[0] = new UpdateSplash(version);
                ref[0].window.setVisible(true);
            });
        } catch (Exception e) {
            // Any failure, interruption included, gives null, so callers must check for it.
            return null;
        }
        return ref[0];
    }

    void setProgress(double p) {
        this.progress = p;
        SwingUtilities.invokeLater(window::repaint);
    }

    void close() {
        window.dispose();
    }

    private void paintInto(Graphics gr) {
        Graphics2D g = Theme.hq(gr);

        g.setColor(new Color(0x0B0B0B));
        g.fillRect(0, 0, W, H);

        g.setStroke(new BasicStroke(1f));
        g.setColor(Theme.white(0.12f));
        g.draw(Theme.round(0.5f, 0.5f, W - 1f, H - 1f, R));

        // Logo
        float logoS = 20f;
        Theme.logoMark(g, 46f, 50f, logoS);

        // Texte
        float textX = 80f;
        Theme.text(g, "Mise à jour de RS Launcher",
                Theme.font(Theme.SEMIBOLD, 15.5f), Theme.TEXT, textX, 46);
        Font small = Theme.font(Theme.REGULAR, 12.5f);
        Theme.text(g, "Installation de la version " + version + "…",
                small, Theme.TEXT_DIM, textX, 67);
        // For example, 0.374 shows 37 %.
        Theme.textRight(g, "" + Math.round(progress * 100) + " %",
                Theme.font(Theme.MEDIUM, 12.5f), Theme.TEXT_DIM, W - 30, 67);

        // Barre de progression
        float bx = 30, by = H - 36, bw = W - 60, bh = 6;
        g.setColor(Theme.white(0.10f));
        g.fill(Theme.round(bx, by, bw, bh, bh / 2f));
        // The fill never drops below the bar height, so a round dot shows at 0; at 0.5 it is 170
        // of 340 pixels.
        float fw = (float) Math.max(bh, bw * progress);
        g.setColor(Theme.white(0.92f));
        g.fill(Theme.round(bx, by, fw, bh, bh / 2f));

        g.dispose();
    }

    private static List<Image> icons() {
        List<Image> out = new ArrayList<>();
        // Each icon is a black rounded square with the logo centred at half its size.
        for (int s : new int[]{16, 32, 48}) {
            BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = Theme.hq(img.createGraphics());
            g.setColor(Color.BLACK);
            g.fill(Theme.round(0, 0, s, s, s * 0.22f));
            Theme.logoMark(g, s / 2f, s / 2f, s * 0.5f);
            g.dispose();
            out.add(img);
        }
        return out;
    }
}
