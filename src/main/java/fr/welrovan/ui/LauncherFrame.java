/*
 * Runs the launcher's single borderless window, in which every page (home, settings, one per
 * server) is a layer on a shared scene, and drives the flow from sign-in to a running game. The
 * constructor loads settings and the stored account, builds the layers, starts the fade-in and
 * then loads the manifest on a background thread; that thread fills the server pages, starts the
 * 20-second ping loop, loads the version list and checks the stored session. A play click marks
 * every card busy, and the game is then prepared and launched on a worker thread that waits for
 * the process to end before restoring the window. Worker threads and the Swing thread share the
 * volatile fields, and the busy state of `freeCard` stands for the busy state of every card. The
 * Discord presence is rebuilt from `playPhase`, `playingServer` and `currentPage` whenever one of
 * them changes.
 */
package fr.welrovan.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import fr.welrovan.auth.Account;
import fr.welrovan.auth.AccountClient;
import fr.welrovan.auth.AccountStore;
import fr.welrovan.auth.Session;
import fr.welrovan.config.LauncherConfig;
import fr.welrovan.config.ServerManifest;
import fr.welrovan.config.UserSettings;
import fr.welrovan.discord.DiscordPresence;
import fr.welrovan.game.FabricInstaller;
import fr.welrovan.game.GameLauncher;
import fr.welrovan.game.InstalledVersion;
import fr.welrovan.game.LauncherTicket;
import fr.welrovan.game.ModInstaller;
import fr.welrovan.game.NeoForgeInstaller;
import fr.welrovan.game.OfficialLauncher;
import fr.welrovan.game.OptiFineInstaller;
import fr.welrovan.game.PauseMenuConfig;
import fr.welrovan.game.ServerFilesSync;
import fr.welrovan.game.ServerPinger;
import fr.welrovan.game.SkinLoaderConfig;
import fr.welrovan.game.VersionCatalog;
import fr.welrovan.game.VersionInstaller;
import fr.welrovan.link.SiteLink;
import fr.welrovan.lock.ConnectionGuard;
import fr.welrovan.lock.ServerWatcher;
import fr.welrovan.lock.ServersDatWriter;
import fr.welrovan.ui.widget.AccountChip;
import fr.welrovan.ui.widget.AccountDialog;
import fr.welrovan.ui.widget.GlassButton;
import fr.welrovan.ui.widget.Layer;
import fr.welrovan.ui.widget.NewsPanel;
import fr.welrovan.ui.widget.PlayCard;
import fr.welrovan.ui.widget.SegmentedControl;
import fr.welrovan.ui.widget.ServerBanner;
import fr.welrovan.ui.widget.ServerInfoPanel;
import fr.welrovan.ui.widget.ServerTeaser;
import fr.welrovan.ui.widget.Sidebar;
import fr.welrovan.ui.widget.Toast;
import fr.welrovan.ui.widget.UpdateChip;
import fr.welrovan.ui.widget.VersionPicker;
import fr.welrovan.ui.widget.WindowButton;
import fr.welrovan.update.SelfUpdater;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Fenêtre principale. Une seule fenêtre : toutes les pages sont des calques
 * posés sur la scène.
 */
public final class LauncherFrame extends JFrame {

    /**
     * The window is a fixed 1080 x 660 with 26 px rounded corners. The root component advances the
     * scene only when a repaint covers at least this full size.
     */
    private static final int W = 1080, H = 660, RADIUS = 26;
    /**
     * RAM choices in gigabytes, where an index here is the index in the `ram` control. Settings
     * store the value in megabytes, so 4 becomes 4 * 1024 = 4096.
     */
    private static final int[] RAM_GB = { 2, 4, 6, 8, 12 };

    // Géométrie commune à toutes les pages.
    private static final int TEASER_H = 52;
    /**
     * Content runs vertically from y 74 to y 644, so the sidebar is 644 - 74 = 570 px tall. Pages
     * start at x 96, to the right of the 62 px sidebar placed at x 16.
     */
    private static final int SIDEBAR_X = 16, CONTENT_X = 96, TOP = 74, BOTTOM = 644;
    /**
     * The news panel is bottom-aligned at y 644 - 252 = 392. Its 644 px width is also shared out
     * among the server teasers in `applyServers`.
     */
    private static final int NEWS_W = 644, NEWS_H = 252;
    /**
     * Server pages place their play card at the bottom right with this size. The banner takes the
     * height left above it: 644 - 196 - 16 - 74 = 358 px.
     */
    private static final int CARD_W = 312, CARD_H = 196;
    /**
     * X position of the second settings column. The painted labels and the graphics control share
     * it, so both must move together.
     */
    private static final int SETTINGS_COL2 = 580;

    private final LauncherConfig config;
    private final UserSettings settings;
    /**
     * The store keeps the account (and its head image) under the game directory. The client talks
     * to the accounts URL to authenticate, validate, refresh and invalidate sessions.
     */
    private final AccountStore accountStore;
    private final AccountClient accountClient;
    /**
     * Null means signed out, and play, join and the delayed startup prompt then open the login
     * dialog. The field is volatile because `setAccount` writes it on the Swing thread while
     * worker threads (manifest, launch, close) read it.
     */
    private volatile Account account;
    /**
     * Set by `doLogin`. When false, refreshed sessions and head images are not persisted, and
     * `closeApp` invalidates the session on exit.
     */
    private volatile boolean rememberAccount = true;

    /**
     * Null until the manifest thread finishes. `play`, `openVersions` and `joinPending` all check
     * for null before going further.
     */
    private volatile ServerManifest manifest;
    /**
     * Solo version. It comes from the saved setting, or from the manifest's recommended version
     * when that setting is empty, and `loadVersions` resets it when the catalog does not offer it.
     */
    private volatile String selectedVersion;
    /**
     * Always replaced by a whole new list, never changed in place, so `refreshVersionItems` on the
     * Swing thread reads a complete list.
     */
    private volatile List<String> versionIds = new ArrayList<>();
    /**
     * Total physical memory in MB, or -1 when it cannot be read. `setupRam` and `paintSettings`
     * both treat -1 as unknown.
     */
    private long totalRamMb = -1;

    private final Scene scene = new Scene(W, H);
    /**
     * Target window opacity. `applyOpacity` copies its current value to the window on every
     * animation tick, which gives the fade in on open and the fade out on hide and close.
     */
    private final Anim.Value opacity = new Anim.Value(0f, 9f);

    private final Sidebar sidebar = (Sidebar) new Sidebar().intro(0.15f);

    private final NewsPanel news = (NewsPanel) new NewsPanel().intro(0.45f);
    private final PlayCard freeCard = (PlayCard) new PlayCard().intro(0.55f);
    /**
     * Card of the last launch; the launch thread writes the final status text ("À bientôt", exit
     * code, interruption) to it.
     */
    private PlayCard activeCard = freeCard;

    // Une page par serveur, dans l'ordre du manifeste : bannière + infos + carte de lancement.
    private final List<ServerView> views = new CopyOnWriteArrayList<>();
    /**
     * Makes sure only one repeating ping task is ever scheduled.
     */
    private boolean pingStarted;

    private final UpdateChip updateChip = new UpdateChip(this::applyUpdate);
    private final SelfUpdater updater;
    /**
     * Set once a newer release has been downloaded and prepared. While it is non-null no further
     * check runs, and the settings page shows it as ready.
     */
    private volatile SelfUpdater.Release pendingUpdate;

    private final SegmentedControl ram;
    /**
     * Order matches the `graphicsMods` labels: index i stores `GRAPHICS[i]` in
     * `settings.graphics`.
     */
    private static final String[] GRAPHICS = { "sodium", "optifine", "none" };
    private final SegmentedControl graphicsMods = new SegmentedControl(
            new String[] { "Sodium + Iris", "OptiFine", "Aucun" }, 0);
    private final SegmentedControl discordToggle = new SegmentedControl(new String[] { "Activé", "Désactivé" }, 0);

    // --- Discord ---
    private static final int IN_LAUNCHER = 0, PREPARING = 1, PLAYING = 2;
    private final DiscordPresence discord = new DiscordPresence();
    /**
     * Start time shown while in the launcher or preparing. It is also appended, in seconds, as the
     * `v` value of the avatar URL.
     */
    private final long launcherStart = System.currentTimeMillis();
    private volatile int playPhase = IN_LAUNCHER;
    private volatile ServerManifest.Server playingServer;
    private volatile String playingElsewhere; // libellé quand le joueur rejoint une adresse perso
    private volatile String playingVersion = "";
    /**
     * Kept so that `bringToFront` can cancel a hide that is still pending when the game exits
     * quickly.
     */
    private Timer hideTimer;
    /**
     * Set by the first `closeApp` call, so later close clicks or window events do nothing.
     */
    private boolean closing;

    private final Toast toast = new Toast(540, 74);
    private final VersionPicker picker = new VersionPicker();
    private final AccountDialog accountDialog = new AccountDialog();
    private final AccountChip accountChip = (AccountChip) new AccountChip(this::openAccount).intro(0.08f);

    /**
     * The home layer paints the hero text and logo itself; its child widgets (news, play card,
     * teasers) are drawn over it.
     */
    private final Layer home = new Layer(true, -1) {
        @Override protected void paintComponent(Graphics g) { paintHero(g); }
    };
    private final Layer settingsPage = new Layer(false, 1) {
        @Override protected void paintComponent(Graphics g) { paintSettings(g); }
    };
    /**
     * Page index space: `Sidebar.HOME`, `Sidebar.SETTINGS`, then `Sidebar.SERVER + i` for the i-th
     * server view.
     */
    private int currentPage = Sidebar.HOME;

    /**
     * One daemon thread runs both the ping loop and the update checks, so these tasks never
     * overlap, and it does not keep the JVM alive on exit.
     */
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "server-ping");
        t.setDaemon(true);
        return t;
    });

    /**
     * Offscreen buffer for the logo sweep, reused from frame to frame and reallocated only when
     * the logo size in pixels changes.
     */
    private BufferedImage glint;
    /** Serveur demandé par un lien du site, en attente de pouvoir être rejoint. */
    private String pendingJoin;
    /**
     * Time the pending join was requested; `joinPending` drops the request once it is more than
     * ten minutes old.
     */
    private long pendingJoinAt;

    /**
     * Settings and the stored account are loaded before `buildUi`, because the cards and the
     * account chip read `account` while being built.
     */
    public LauncherFrame(LauncherConfig config) {
        super(config.launcherName);
        this.config = config;
        this.settings = UserSettings.load(config.gameDir);
        this.accountStore = new AccountStore(config.gameDir);
        this.accountClient = new AccountClient(config.accountsUrl);
        this.account = accountStore.load();
        this.updater = SelfUpdater.forApp(config);

        // Without decorations the window paints its own title bar and buttons. DO_NOTHING_ON_CLOSE
        // sends every close request through `closeApp` via `windowClosing`.
        setUndecorated(true);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setBackground(Color.BLACK);

        // Builds labels such as "2 Go" and "4 Go". Index 1 (4 Go) is only a placeholder, because
        // `setupRam` selects the real value next.
        String[] labels = new String[RAM_GB.length];
        for (int i = 0; i < RAM_GB.length; i++) labels[i] = RAM_GB[i] + " Go";
        ram = new SegmentedControl(labels, 1);
        setupRam();
        // Index 0 is "Activé"; the toggle and the presence both start from the saved flag, and
        // every change is saved straight away.
        discord.setEnabled(settings.discordPresence);
        discordToggle.select(settings.discordPresence ? 0 : 1);
        discordToggle.onChange(i -> {
            settings.discordPresence = i == 0;
            discord.setEnabled(settings.discordPresence);
            try {
                settings.save();
            } catch (IOException e) {
                /* réglage perdu : pas bloquant */
            }
        });
        // Restores the saved graphics choice by its position in `GRAPHICS`. A change repaints the
        // settings page so the hint text under the control follows it.
        graphicsMods.select(java.util.Arrays.asList(GRAPHICS).indexOf(settings.graphics));
        graphicsMods.onChange(i -> {
            settings.graphics = GRAPHICS[i];
            settingsPage.repaint();
            try {
                settings.save();
            } catch (IOException e) {
            }
        });

        // Seul un repeint complet de la fenêtre fait avancer la scène.
        JComponent root = new JComponent() {
            // A null clip or one at least W x H means a full-window repaint. Only then does
            // `scene.update()` step the animation, so a single widget's partial repaint redraws
            // without advancing time.
            @Override protected void paintComponent(Graphics g) {
                Rectangle dirty = g.getClipBounds();
                if (dirty == null || (dirty.width >= W && dirty.height >= H)) scene.update();
                Graphics2D g2 = Theme.hq(g);
                scene.paint(g2);
                // The chrome (title bar and border) is painted after the scene so it always stays
                // above every layer.
                paintChrome(g2, this);
                g2.dispose();
            }
        };
        root.setOpaque(true);
        root.setLayout(null);
        root.setPreferredSize(new Dimension(W, H));
        // The scene gets the root as its surface, and becomes the static current scene, before the
        // widgets are added to it.
        scene.root = root;
        Scene.current = scene;
        setContentPane(root);
        buildUi(root);
        enableDrag(root);
        pack();
        // Clips the window to a rounded rectangle of the same W x H and radius that the border in
        // `paintChrome` traces.
        setShape(Theme.round(0, 0, W, H, RADIUS));
        setResizable(false);
        setLocationRelativeTo(null);
        setIconImages(icons());

        Anim.surface(root);
        // Registers the opacity push on the animation loop, so the window fades whenever `opacity`
        // changes its target.
        Anim.add(dt -> applyOpacity());
        try {
            // Starts fully transparent so that `windowOpened` can fade it in. If translucency is
            // not supported, the exception is ignored and the window simply appears opaque.
            setOpacity(0f);
        } catch (Exception e) {
            /* opacité non supportée : fenêtre franche */
        }
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                Anim.restartIntro();
                opacity.set(1f);
                // Connexion proposée peu après l'apparition de la fenêtre.
                if (account == null) {
                    // The sign-in prompt comes 1100 ms after opening. The timer checks `account`
                    // and the dialog again, because the user may have signed in or opened the
                    // dialog during that delay.
                    Timer delay = new Timer(1100, ev -> {
                        if (account == null && !accountDialog.isOpen()) accountDialog.openLogin(null, null);
                    });
                    delay.setRepeats(false);
                    delay.start();
                }
            }

            @Override public void windowClosing(WindowEvent e) {
                closeApp();
            }
        });
        Anim.start();
        // Loads the manifest on its own thread. The first update check runs on the ping thread
        // after 90 s, then 30 * 60 = 1800 s after each previous one ends.
        loadManifest();
        if (updater != null) pinger.scheduleWithFixedDelay(this::checkUpdate, 90, 30 * 60, TimeUnit.SECONDS);
    }

    /**
     * Places every permanent widget with absolute bounds, because the root has no layout manager.
     */
    private void buildUi(JComponent root) {
        WindowButton close = (WindowButton) new WindowButton(WindowButton.Kind.CLOSE, this::closeApp).intro(0.05f);
        WindowButton minimize = (WindowButton) new WindowButton(WindowButton.Kind.MINIMIZE,
                () -> setState(Frame.ICONIFIED)).intro(0.05f);
        // Close sits at x 1016 and minimize at x 974, both 38 px square. The account chip is
        // right-aligned at x 964 (see `updateAccountChip`), just left of these.
        close.setBounds(W - 64, 18, 38, 38);
        minimize.setBounds(W - 106, 18, 38, 38);

        sidebar.setBounds(SIDEBAR_X, TOP, 62, BOTTOM - TOP);
        sidebar.onSelect(this::showPage);
        sidebar.onAvatar(this::openAccount);

        // Page d'accueil.
        home.setBounds(0, 0, W, H);
        news.setBounds(CONTENT_X, BOTTOM - NEWS_H, NEWS_W, NEWS_H);
        // The free card starts 12 px right of the news panel: 96 + 644 + 12 = 752. With its 312 px
        // width it ends at 1064, i.e. 16 px from the right edge like the sidebar on the left.
        freeCard.setBounds(CONTENT_X + NEWS_W + 12, BOTTOM - NEWS_H, CARD_W, NEWS_H);
        freeCard.setServerName("Minecraft");
        freeCard.setSubtitle("Menu principal du jeu  ·  Solo");
        freeCard.setActionLabel("Lancer le jeu");
        freeCard.setVersionRow(true);
        // A null target means solo: `play` then uses the chosen solo version and no server.
        freeCard.onPlay(() -> play(null));
        freeCard.onVersion(this::openVersions);
        freeCard.onAccount(this::openAccount);
        // A saved head image is used straight away; `setAccount` later fetches a fresh one in the
        // background.
        if (account != null) Theme.setPlayerHead(accountStore.loadHead());
        freeCard.setAccount(account != null ? account.username : null);

        accountDialog.setBounds(0, 0, W, H);
        // The dialog reports user actions here; sign-in runs on a background thread, and the site
        // path opens in the browser.
        accountDialog.setListener(new AccountDialog.Listener() {
            @Override public void login(String email, char[] password, String totp, boolean remember) {
                doLogin(email, password, totp, remember);
            }

            @Override public void logout() {
                doLogout();
            }

            @Override public void openSite(String path) {
                browse(path);
            }
        });
        picker.setBounds(0, 0, W, H);
        picker.onPick(this::chooseVersion);

        // Contenu de la page d'accueil : actualités et carte de lancement.
        home.add(news);
        home.add(freeCard);

        // Page paramètres, peinte (voir paintSettings).
        settingsPage.setBounds(0, 0, W, H);
        // Control positions line up with the text painted in `paintSettings`: section titles at y
        // 222 and 244 sit above the controls at y 262, and the row at y 384 and 406 sits beside
        // the controls at y 372.
        ram.setBounds(136, 262, 400, 44);
        graphicsMods.setBounds(SETTINGS_COL2, 262, 384, 44);
        GlassButton openDir = new GlassButton("Ouvrir", this::openGameDir);
        openDir.setBounds(430, 372, 110, 40);
        discordToggle.setBounds(814, 372, 210, 40);
        settingsPage.add(discordToggle);
        settingsPage.add(ram);
        settingsPage.add(graphicsMods);
        settingsPage.add(openDir);

        // Swing paints the child added first on top, so the toast, account dialog and version
        // picker stay above the chips, the sidebar and every page layer added after them.
        root.add(toast);
        root.add(accountDialog);
        root.add(picker);
        root.add(close); // hors des calques : affichage et souris permanents
        root.add(minimize);
        root.add(updateChip);
        root.add(accountChip);
        // Sizes and places the account and update chips once before the first paint.
        updateAccountChip();
        root.add(sidebar);
        root.add(home);
        root.add(settingsPage);
    }

    /** Une page de serveur : sa bannière/infos, sa carte de lancement et son onglet. */
    private final class ServerView {
        /**
         * Volatile because the ping thread reads the host and port while `update` can replace the
         * entry on the Swing thread.
         */
        volatile ServerManifest.Server server;
        final ServerTheme theme;
        final Layer page = new Layer(false, 1);
        final ServerBanner banner;
        final ServerInfoPanel info;
        final PlayCard card = new PlayCard();
        final ServerTeaser teaser;
        String logoUrl;
        /**
         * Last ping result; `updatePresence` reads it to fill in the party size.
         */
        volatile ServerPinger.Status status;

        /**
         * Geometry for a server page: the content width is 1080 - 96 - 16 = 968; the banner is 968
         * x 358 from (96, 74); the info panel is 968 - 312 - 16 = 640 wide; the card goes at x 96
         * + 968 - 312 = 752, level with the home card.
         */
        ServerView(ServerManifest.Server server) {
            this.theme = ServerTheme.of(server.theme);
            this.banner = new ServerBanner(theme);
            this.info = new ServerInfoPanel(theme);
            this.teaser = (ServerTeaser) new ServerTeaser(theme).intro(0.4f);

            page.setBounds(0, 0, W, H);
            int bw = W - CONTENT_X - SIDEBAR_X;
            int bannerH = BOTTOM - CARD_H - 16 - TOP;
            banner.setBounds(CONTENT_X, TOP, bw, bannerH);
            info.setBounds(CONTENT_X, BOTTOM - CARD_H, bw - CARD_W - 16, CARD_H);
            card.setBounds(CONTENT_X + bw - CARD_W, BOTTOM - CARD_H, CARD_W, CARD_H);
            card.onPlay(() -> play(this));
            card.onAccount(LauncherFrame.this::openAccount);
            card.setAccount(account != null ? account.username : null);
            // The index is looked up on each click, so it still matches after servers are added or
            // removed.
            teaser.onOpen(() -> sidebar.select(Sidebar.SERVER + views.indexOf(this)));

            page.add(banner);
            page.add(info);
            page.add(card);
            update(server);
        }

        /**
         * Pushes one manifest entry into every widget of the page. It works on a copy of the tags,
         * so adding the version chip leaves the manifest's list unchanged.
         */
        void update(ServerManifest.Server s) {
            this.server = s;
            List<String> chips = new ArrayList<>(s.tags);
            chips.add("Minecraft " + s.version);
            banner.setServer(s.name, s.tagline, chips);
            info.setInfo(s.description, s.version);
            card.setServerName(s.name);
            teaser.setServer(s.name, s.version);
            setLogo(ServerManifest.Server.resolve(s.logo, config.siteUrl));
        }

        /** Télécharge le logo puis l'applique à la bannière et à l'aperçu. */
        private void setLogo(String url) {
            // The same URL is never loaded twice, and a null URL clears the logo from both the
            // banner and the teaser.
            if (Objects.equals(url, logoUrl)) return;
            logoUrl = url;
            if (url == null) {
                banner.setLogo(null);
                teaser.setLogo(null);
                return;
            }
            // The load finishes later through a callback, so the URL is compared again there; a
            // result for a URL the manifest no longer names is dropped.
            ServerLogo.load(url, config.gameDir.resolve("cache").resolve("logos"), img -> {
                if (!url.equals(logoUrl)) return; // le manifeste a bougé entre-temps
                banner.setLogo(img);
                teaser.setLogo(img);
            });
        }

        /**
         * Called on the Swing thread from the ping loop. Clearing the card text lets the ping
         * status show, except while a launch is writing progress there.
         */
        void setStatus(ServerPinger.Status s) {
            this.status = s;
            // Le statut du ping remplace le texte de la carte, sauf pendant un lancement.
            if (!card.isBusy()) card.setStatusText("");
            card.setStatus(s);
            info.setStatus(s);
            teaser.setStatus(s);
            ServerManifest.Server running = playingServer;
            // Refreshes the presence only when this server is the one being played, so the party
            // size follows the latest ping.
            if (playPhase == PLAYING && running != null && running.id.equals(server.id)) updatePresence();
        }
    }

    /** Toutes les cartes de lancement : l'accueil en premier, puis chaque serveur. */
    private List<PlayCard> cards() {
        // Home card first, then one per server view in manifest order; `progress` and `setBusy`
        // walk this list so every card shows the same state.
        List<PlayCard> list = new ArrayList<>();
        list.add(freeCard);
        for (ServerView v : views) list.add(v.card);
        return list;
    }

    /**
     * Every card is set busy together by `setBusy`, so the home card alone answers for all of
     * them.
     */
    private boolean isBusy() {
        return freeCard.isBusy();
    }

    /**
     * Met en place les pages et les onglets de la sidebar. Les vues existantes
     * sont mises à jour en place quand la liste des serveurs n'a pas changé.
     */
    private void applyServers(ServerManifest manifest) {
        // Views are reused only when the count, the ids in order and the themes all match. For
        // example, changing only a tagline updates in place, while adding a server or reordering
        // rebuilds every page and teaser.
        List<ServerManifest.Server> list = manifest.servers;
        boolean reuse = views.size() == list.size();
        for (int i = 0; reuse && i < list.size(); i++)
            reuse = views.get(i).server.id.equals(list.get(i).id)
                    && views.get(i).theme == ServerTheme.of(list.get(i).theme);
        // A rebuild is skipped during a launch, because the launch holds references to the current
        // cards. The else branch then updates only the first min(views, servers) entries in place.
        if (!reuse && !isBusy()) {
            JComponent root = (JComponent) getContentPane();
            for (ServerView v : views) {
                root.remove(v.page);
                home.remove(v.teaser);
            }
            views.clear();
            for (ServerManifest.Server s : list) {
                ServerView v = new ServerView(s);
                views.add(v);
                root.add(v.page);
                home.add(v.teaser); // l'aperçu posé sur l'accueil comme bouton propre
            }
        } else {
            for (int i = 0; i < Math.min(views.size(), list.size()); i++) views.get(i).update(list.get(i));
        }
        // Aperçus alignés sur une ligne au-dessus des actualités.
        int n = views.size();
        if (n > 0) {
            // Splits the news width among n teasers with 12 px gaps. For n = 3: (644 - 24) / 3 =
            // 206 px each, at x 96, 314 and 532, on the row at y 326.
            int tw = (NEWS_W - 12 * (n - 1)) / n;
            int ty = 326;
            for (int i = 0; i < n; i++)
                views.get(i).teaser.setBounds(CONTENT_X + i * (tw + 12), ty, tw, TEASER_H);
        }
        List<ServerTheme> themes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ServerView v : views) {
            themes.add(v.theme);
            labels.add(v.server.name + "  ·  Minecraft " + v.server.version);
        }
        sidebar.setServers(themes, labels);
        // If the open server page no longer exists (its index is at or beyond n), the view returns
        // to home; otherwise the rebuilt layer for that index is shown.
        if (currentPage >= Sidebar.SERVER) {
            if (currentPage - Sidebar.SERVER >= n) {
                currentPage = Sidebar.HOME;
                home.display(true, null);
            } else layerOf(currentPage).display(true, null);
        }
        // Children were added or removed, so the hierarchy is validated and the whole window
        // repainted.
        getContentPane().validate();
        getContentPane().repaint();
    }

    /** Page index : 0 accueil, 1 paramètres, 2+ serveurs. */
    private Layer layerOf(int page) {
        // Any server index outside the current views falls back to the home layer rather than
        // failing.
        if (page == Sidebar.HOME) return home;
        if (page == Sidebar.SETTINGS) return settingsPage;
        int i = page - Sidebar.SERVER;
        return i >= 0 && i < views.size() ? views.get(i).page : home;
    }

    /**
     * Hides every layer except the target, then shows the target with the previous layer passed as
     * `from`. The picker is only meaningful on home, so it is closed on every other page.
     */
    private void showPage(int index) {
        if (index == currentPage) return;
        Layer from = layerOf(currentPage), to = layerOf(index);
        List<Layer> all = new ArrayList<>(List.of(home, settingsPage));
        for (ServerView v : views) all.add(v.page);
        for (Layer l : all) if (l != to) l.display(false, null);
        to.display(true, from);
        currentPage = index;
        if (index != Sidebar.HOME) picker.close();
        updatePresence();
    }

    /**
     * Builds a new activity on each call from the current phase, page and account, so the previous
     * one is replaced completely by `discord.show`.
     */
    private void updatePresence() {
        DiscordPresence.Activity a = new DiscordPresence.Activity();
        String siteAssets = config.siteUrl + "/assets/discord/";
        Account acc = account;
        if (acc != null) {
            a.smallImage = config.siteUrl + "/api/avatar/" + acc.uuid + "?size=128&v=" + (launcherStart / 1000);
            a.smallText = acc.username;
        }
        a.buttonLabel = "Télécharger RS Launcher";
        a.buttonUrl = config.siteUrl;

        ServerManifest.Server server = playingServer;
        // In the launcher the state names the page: "Dans les paramètres", "Regarde <server>" for
        // a valid server page, or "Sur l'accueil" otherwise.
        if (playPhase == IN_LAUNCHER) {
            a.details = "Dans le launcher";
            int page = currentPage;
            String view = page == Sidebar.SETTINGS ? "Dans les paramètres"
                    : page >= Sidebar.SERVER && page - Sidebar.SERVER < views.size() ? "Regarde " + views.get(page - Sidebar.SERVER).server.name
                    : "Sur l'accueil";
            a.state = view;
            a.largeImage = siteAssets + "logo.png";
            a.largeText = config.launcherName + " " + config.launcherVersion;
            a.startMs = launcherStart;
        } else {
            ServerTheme theme = server != null ? ServerTheme.of(server.theme) : null;
            String img = server != null ? ServerManifest.Server.resolve(server.discordImage, config.siteUrl) : null;
            // The server's own Discord image is used only when it resolves to an https URL;
            // otherwise the site asset named after the theme id is used, or the logo when there is
            // no server.
            a.largeImage = img != null && img.startsWith("https://") ? img
                    : siteAssets + (theme != null ? theme.id : "logo") + ".png";
            // The hover text is the game version in solo, the tagline when it is not blank, or
            // otherwise the theme overline in sentence case; for example "SURVIE" gives "Survie".
            a.largeText = server == null ? "Minecraft " + playingVersion
                    : !server.tagline.isBlank() ? server.tagline
                    : theme.overline.charAt(0) + theme.overline.substring(1).toLowerCase(Locale.ROOT);
            if (playPhase == PREPARING) {
                a.details = "Prépare sa partie";
                a.state = (server != null ? server.name : "Solo") + " · Minecraft " + playingVersion;
                a.startMs = launcherStart;
            } else {
                String other = playingElsewhere;
                a.details = server != null ? "Joue sur " + server.name
                        : other != null ? other : "Joue en solo";
                a.state = "Minecraft " + playingVersion;
                // While playing, the timer counts from `playStart`, which `setPlaying` sets on
                // entering PLAYING, not from the launcher start.
                a.startMs = playStart;
                if (server != null) {
                    for (ServerView v : views) {
                        ServerPinger.Status s = v.status;
                        // A party is only shown for the server being played, when its last ping
                        // reports it online with a maximum above zero.
                        if (v.server.id.equals(server.id) && s != null && s.online && s.maxPlayers > 0) {
                            a.partyId = server.id;
                            a.partySize = s.players;
                            a.partyMax = s.maxPlayers;
                        }
                    }
                }
            }
        }
        discord.show(a);
    }

    /**
     * Throwable is caught because the cast to the JDK-specific bean can fail on another JVM;
     * memory then stays unknown (-1) and every option is offered.
     */
    private void setupRam() {
        try {
            totalRamMb = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable e) {
            totalRamMb = -1;
        }
        int selected = -1;
        for (int i = 0; i < RAM_GB.length; i++) {
            // The first option is always offered; the others need size * 1024 <= total - 1536. For
            // a machine with 8192 MB: 8192 - 1536 = 6656, so 2, 4 and 6 Go are enabled while 8 and
            // 12 Go are greyed out.
            boolean ok = i == 0 || totalRamMb < 0 || (long) RAM_GB[i] * 1024 <= totalRamMb - 1536;
            ram.setOptionEnabled(i, ok);
            // The saved value is selected only if it matches an enabled option exactly, so a saved
            // 12 Go on a smaller machine falls through to the default.
            if (ok && RAM_GB[i] * 1024 == settings.ramMb) selected = i;
        }
        // Default: 2 Go when memory is known and 4096 > total - 1536 (under 5632 MB in total),
        // otherwise 4 Go.
        if (selected < 0) selected = totalRamMb >= 0 && (long) 4 * 1024 > totalRamMb - 1536 ? 0 : 1;
        ram.select(selected);
        ram.onChange(i -> {
            settings.ramMb = RAM_GB[i] * 1024;
            try {
                settings.save();
            } catch (IOException e) { /* réglage perdu : pas bloquant */ }
        });
    }

    /**
     * The offset is the distance from the window origin to the press point; each drag event moves
     * the window so that this point stays under the cursor.
     */
    private void enableDrag(JComponent root) {
        MouseAdapter drag = new MouseAdapter() {
            private Point offset;

            @Override public void mousePressed(MouseEvent e) {
                Point p = e.getLocationOnScreen();
                offset = new Point(p.x - getX(), p.y - getY());
            }

            @Override public void mouseDragged(MouseEvent e) {
                // Nothing moves until a press has recorded an offset.
                if (offset == null) return;
                Point p = e.getLocationOnScreen();
                setLocation(p.x - offset.x, p.y - offset.y);
            }
        };
        root.addMouseListener(drag);
        root.addMouseMotionListener(drag);
    }

    // --- Peinture (en coordonnées de la fenêtre) ---

    /** Un élément qui apparaît avec son calque (opacité + léger glissement). */
    private static void reveal(Graphics g, float delay, Consumer<Graphics2D> draw) {
        // `Anim.intro(delay)` gives progress from 0 to 1. Below 0.001 nothing is drawn; otherwise
        // alpha follows progress and the content slides up from 14 px lower, e.g. p = 0.5 draws at
        // half alpha 7 px down.
        float p = Anim.intro(delay);
        if (p <= 0.001f) return;
        Graphics2D g2 = Theme.hq(g);
        Theme.alpha(g2, p);
        g2.translate(0, (1f - p) * 14f);
        draw.accept(g2);
        g2.dispose();
    }

    /** Traits par-dessus la scène : barre de titre et bordure de la fenêtre. */
    private void paintChrome(Graphics2D g, JComponent root) {
        // Title bar: a glass pill from x 16 to 1064 (width 1048), 46 px tall at y 14, with the
        // mark larger in seasonal mode.
        reveal(g, 0.05f, g2 -> {
            // Barre de titre en verre : logo et nom du launcher.
            float dx = SIDEBAR_X, dy = 14, dw = W - 2 * dx, dh = 46;
            Theme.glass(g2, root, dx, dy, dw, dh, dh / 2f, 0.9f);
            Theme.logoMark(g2, dx + 38, dy + dh / 2f, Theme.seasonal() ? 32f : 17f);
            Theme.text(g2, config.launcherName, Theme.font(Theme.SEMIBOLD, 13.5f), Theme.TEXT_DIM,
                    dx + 64, dy + 28);
        });

        // Bordure de la fenêtre.
        g.setStroke(new BasicStroke(1f));
        g.setColor(Theme.white(0.10f));
        g.draw(Theme.round(0.5f, 0.5f, W - 1, H - 1, RADIUS));
    }

    private void paintHero(Graphics g) {
        // Takes one copy of the manifest for the whole paint, since the loader thread can replace
        // it at any time.
        ServerManifest m = manifest;
        reveal(g, 0.25f, g2 -> {
            float x = CONTENT_X + 22;
            shadowed(g2, "LAUNCHER MINECRAFT PRIVÉ", Theme.font(Theme.SEMIBOLD, 11f, 0.18f),
                    Theme.TEXT_DIM, x, 122);
            boolean bird = Theme.seasonal();
            // The seasonal logo is taller (92 px against 62) and starts higher, so the subtitle
            // moves down from y 226 to 246 to make room.
            paintLogo(g2, x, bird ? 128 : 136, bird ? 92 : 62);
            if (m != null) {
                int n = m.servers.size();
                // Singular for one server: "Solo et 1 serveur privé", otherwise "Solo et 3
                // serveurs privés".
                shadowed(g2, "Minecraft Java   ·   Solo et " + n + (n > 1 ? " serveurs privés" : " serveur privé"),
                        Theme.font(Theme.MEDIUM, 14f), Theme.TEXT_DIM, x, bird ? 246 : 226);
            }
        });
    }

    /** Logo posé quasi à plat : relief, puis reflet qui traverse en diagonale. */
    private void paintLogo(Graphics2D g, float x, float y, float h) {
        // Without a logo image, the launcher name is drawn as large shadowed text in its place.
        if (Theme.LOGO == null) {
            shadowed(g, config.launcherName, Theme.font(Theme.BOLD, 46f, -0.01f), Theme.TEXT, x - 2, y + 44);
            return;
        }
        // Width keeps the image's aspect ratio at the requested height.
        float w = h * Theme.LOGO.getWidth() / Theme.LOGO.getHeight();

        // Relief : la même forme, translucide et plus basse, derrière.
        Graphics2D shade = (Graphics2D) g.create();
        Theme.alpha(shade, 0.35f);
        // Three copies 1.5, 3 and 4.5 px lower at 35 % alpha give the relief under the dimmed
        // logo.
        for (int i = 1; i <= 3; i++) Theme.drawImage(shade, Theme.LOGO, x, y + i * 1.5f, w, h);
        shade.dispose();

        Theme.drawImage(g, Theme.LOGO_DIM, x, y, w, h);

        // Time modulo 7 s divided by 1.4 gives a phase under 1 only in the first 1.4 s of each 7 s
        // cycle. Outside that window the method returns before `keepAlive`, so no frames are
        // requested just for the sweep.
        float phase = (float) (Anim.time() % 7.0) / 1.4f;
        if (phase >= 1f) return;
        Anim.keepAlive();

        // Reflet : le logo plein, masqué par un dégradé en diagonale.
        int gw = (int) Math.ceil(w), gh = (int) Math.ceil(h);
        if (glint == null || glint.getWidth() != gw || glint.getHeight() != gh) {
            glint = new BufferedImage(gw, gh, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D m = glint.createGraphics();
        m.setComposite(AlphaComposite.Clear);
        m.fillRect(0, 0, gw, gh);
        m.setComposite(AlphaComposite.SrcOver);
        Theme.drawImage(m, Theme.LOGO_FILL, 0, 0, w, h);
        m.setComposite(AlphaComposite.DstIn);
        float travel = -120f + Anim.easeInOutSine(phase) * (w + 240f);
        m.setPaint(new GradientPaint(travel - 60, 0, Theme.white(0f), travel, h, Theme.white(1f), true));
        m.fillRect(0, 0, gw, gh);
        m.dispose();

        Graphics2D out = (Graphics2D) g.create();
        // Multiplies the composite alpha already set by `reveal`, so the sweep fades in with the
        // rest of the hero; this reads the current composite as an AlphaComposite.
        out.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                ((AlphaComposite) g.getComposite()).getAlpha() * 0.9f));
        out.drawImage(glint, Math.round(x), Math.round(y), null);
        out.dispose();
    }

    /** Texte à ombre portée légère. */
    private static void shadowed(Graphics2D g, String text, Font font, Color color, float x, float y) {
        // Three black copies at 28 % alpha, 3, 2 and 1 px below, then the text itself on top.
        for (int i = 3; i >= 1; i--) Theme.text(g, text, font, Theme.black(0.28f), x, y + i);
        Theme.text(g, text, font, color, x, y);
    }

    private void paintSettings(Graphics g) {
        Graphics2D g2 = Theme.hq(g);
        // The glass panel fills the content area: x 96 to 1064, y 74 to 644. Text columns start 40
        // px inside it, at x 136 on the left.
        float x = CONTENT_X, y = TOP, w = W - CONTENT_X - SIDEBAR_X, h = BOTTOM - TOP;
        Theme.glass(g2, settingsPage, x, y, w, h, 28, 1.15f);

        float left = x + 40, right = x + w - 40;
        Theme.text(g2, "Paramètres", Theme.font(Theme.BOLD, 26f), Theme.TEXT, left, y + 58);
        Theme.text(g2, "Réglages du launcher et du jeu", Theme.font(Theme.REGULAR, 13f), Theme.TEXT_DIM, left, y + 82);

        Font head = Theme.font(Theme.SEMIBOLD, 15f), sub = Theme.font(Theme.REGULAR, 12.5f);

        Theme.text(g2, "Mémoire allouée", head, Theme.TEXT, left, 222);
        // Total memory is shown rounded to whole gigabytes: 16 264 MB / 1024 ≈ 15.9, shown as 16
        // Go.
        Theme.text(g2, totalRamMb > 0
                ? "4 Go conviennent à la plupart des PC (le tien : " + Math.round(totalRamMb / 1024.0) + " Go)."
                : "4 Go conviennent à la plupart des PC.", sub, Theme.TEXT_DIM, left, 244);

        int col2 = SETTINGS_COL2;
        Theme.text(g2, "Optimisation et shaders", head, Theme.TEXT, col2, 222);
        // The hint follows the saved graphics value; "sodium" and any other value get the default
        // text.
        String gfxHint = switch (settings.graphics) {
            case "optifine" -> "Solo : tu le télécharges sur optifine.net. Sans skins du site.";
            case "none" -> "Jeu sans optimisation. Les skins du site restent actifs.";
            default -> "Sodium, Iris, zoom (C)… OptiFine sur les vieilles versions.";
        };
        Theme.text(g2, gfxHint, sub, Theme.TEXT_DIM, col2, 244);

        // Ligne 2 : dossier du jeu et Discord côte à côte.
        separator(g2, left, right, 334);
        Theme.text(g2, "Dossier du jeu", head, Theme.TEXT, left, 384);
        // The game path is cut to fit 414 - 136 = 278 px, so it ends before the "Ouvrir" button at
        // x 430.
        Theme.text(g2, Theme.ellipsize(g2, sub, config.gameDir.toString(), 414 - left), sub, Theme.TEXT_DIM, left, 406);
        Theme.text(g2, "Statut Discord", head, Theme.TEXT, col2, 384);
        Theme.text(g2, "Ton jeu et ton serveur sur ton profil.", sub, Theme.TEXT_DIM, col2, 406);

        // Informations.
        separator(g2, left, right, 444);
        Theme.text(g2, "Informations", head, Theme.TEXT, left, 486);
        ServerManifest m = manifest;
        StringBuilder serverList = new StringBuilder();
        if (m != null) for (ServerManifest.Server s : m.servers) {
            if (serverList.length() > 0) serverList.append("   ·   ");
            serverList.append(s.name).append(" (").append(s.version).append(')');
        }
        // Until the manifest arrives both manifest rows show "…". The solo version is tagged
        // "(recommandée)" when it equals the manifest's version, and the server list is cut to
        // leave 220 px for the label.
        String[][] rows = {
                { "Version en solo", m == null ? "…" : selectedVersion
                        + (selectedVersion.equals(m.minecraftVersion) ? "  (recommandée)" : "") },
                { "Serveurs", m == null ? "…" : Theme.ellipsize(g2, Theme.font(Theme.MEDIUM, 12.5f),
                        serverList.toString(), right - left - 220) },
                { "Compte", account != null ? account.username : "Non connecté" },
                { config.launcherName, config.launcherVersion
                        + (pendingUpdate != null ? "  (" + pendingUpdate.version + " prêt)" : "") },
        };
        // Rows are 26 px apart from y 516, labels on the left and values right-aligned on the
        // right edge.
        for (int i = 0; i < rows.length; i++) {
            int ry = 516 + i * 26;
            Theme.text(g2, rows[i][0], sub, Theme.TEXT_DIM, left, ry);
            Theme.textRight(g2, rows[i][1], Theme.font(Theme.MEDIUM, 12.5f), Theme.TEXT, right, ry);
        }
        Theme.text(g2, "Launcher non officiel, non affilié à Mojang ni à Microsoft.",
                Theme.font(Theme.REGULAR, 11f), Theme.TEXT_FAINT, left, y + h - 26);
        g2.dispose();
    }

    private static void separator(Graphics2D g, float x1, float x2, float y) {
        g.setStroke(new BasicStroke(1f));
        g.setColor(Theme.white(0.07f));
        g.draw(new Line2D.Float(x1, y, x2, y));
    }

    /**
     * Builds seven icon sizes: a black rounded square with corners at 22 % of the size, and the
     * mark at 50 % of the size (80 % when seasonal).
     */
    private static List<Image> icons() {
        List<Image> list = new ArrayList<>();
        for (int s : new int[] { 16, 24, 32, 48, 64, 128, 256 }) {
            BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = Theme.hq(img.createGraphics());
            g.setColor(Color.BLACK);
            g.fill(Theme.round(0, 0, s, s, s * 0.22f));
            Theme.logoMark(g, s / 2f, s / 2f, s * (Theme.seasonal() ? 0.8f : 0.5f));
            g.dispose();
            list.add(img);
        }
        return list;
    }

    // --- Animation & cycle de vie ---

    private void applyOpacity() {
        // Runs on every animation tick. The window is touched only when its opacity differs from
        // the target by more than 0.001; unsupported translucency is ignored.
        try {
            float target = Anim.clamp01(opacity.get());
            if (Math.abs(getOpacity() - target) > 0.001f) setOpacity(target);
        } catch (Exception e) {
            /* opacité non supportée : fenêtre restée opaque */
        }
    }

    /** Ferme l'application, fenêtre fondue, avec un filet de sécurité. */
    private void closeApp() {
        // Steps in order: flag so later calls do nothing, close the presence, start a watchdog,
        // invalidate the session when needed, fade out, then exit after 320 ms.
        if (closing) return;
        closing = true;
        discord.close();
        Thread exit = new Thread(() -> {
            try {
                // If the normal exit below has not ended the process within 6 s, `halt` ends it
                // without running shutdown hooks.
                Thread.sleep(6000);
            } catch (InterruptedException ignored) {
            }
            Runtime.getRuntime().halt(0);
        }, "exit-watchdog");
        exit.setDaemon(true);
        exit.start();

        // The account is captured before the thread starts, so a later `setAccount` cannot change
        // which session is invalidated.
        Account toLogout = account;
        Thread logout = new Thread(() -> {
            if (toLogout == null) return;
            try {
                // « Rester connecté » décoché : la session est invalidée à la fermeture.
                if (!rememberAccount) accountClient.invalidate(toLogout);
            } catch (IOException ignored) {
                /* session gardée, ce n'est pas bloquant */
            }
        }, "logout-on-exit");
        logout.setDaemon(true);
        logout.start();

        opacity.set(0f);
        Timer timer = new Timer(320, e -> {
            try {
                dispose();
                // Waits up to 2 s for the invalidation; `System.exit` runs in `finally` even if
                // this wait is interrupted.
                logout.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                System.exit(0);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /** Masque la fenêtre pendant le jeu et met les animations en pause. */
    private void hideForGame() {
        // Fades out, then hides after 420 ms; if the game has already ended in the meantime, the
        // window stays visible.
        opacity.set(0f);
        hideTimer = new Timer(420, e -> {
            if (playPhase == IN_LAUNCHER) return; // le jeu s'est déjà arrêté
            setVisible(false);
            // Animation stops while hidden, and `bringToFront` starts it again.
            Anim.stop();
        });
        hideTimer.setRepeats(false);
        hideTimer.start();
    }

    /** Ramène la fenêtre une fois le jeu fermé. */
    private void showAfterGame() {
        bringToFront();
        // Checks for an update after each game session, unless one is already prepared.
        if (updater != null && pendingUpdate == null) pinger.execute(this::checkUpdate);
    }

    /** Réaffiche la fenêtre et la passe au premier plan. */
    private void bringToFront() {
        // Cancels a pending hide so that a game which quits quickly does not hide the window after
        // it has been shown again.
        if (hideTimer != null) hideTimer.stop();
        Anim.start();
        setVisible(true);
        setState(Frame.NORMAL);
        opacity.set(1f);
        // Le temps d'un éclair en premier plan, puis la fenêtre redevient normale.
        setAlwaysOnTop(true);
        toFront();
        requestFocus();
        setAlwaysOnTop(false);
    }

    /** Lien cliqué sur le site : mémorise le serveur à rejoindre. */
    public void openLink(String link) {
        // The window is brought forward even when the link names no server.
        bringToFront();
        String id = SiteLink.serverId(link);
        if (id == null) return;
        pendingJoin = id;
        pendingJoinAt = System.currentTimeMillis();
        joinPending();
    }

    /** Rejoint le serveur demandé dès que le manifeste est chargé et que le jeu n'est pas lancé. */
    private void joinPending() {
        // Callers: `openLink`, the end of manifest loading, and a successful sign-in. The request
        // is kept while the manifest or views are missing, or the user must sign in; it is dropped
        // when older than 10 * 60 000 ms, unknown, or when a game is already starting or running.
        String id = pendingJoin;
        if (id == null) return;
        if (System.currentTimeMillis() - pendingJoinAt > 10 * 60_000) {
            pendingJoin = null;
            return;
        }
        if (manifest == null || views.isEmpty()) return;
        ServerView target = null;
        for (ServerView v : views) if (v.server.id.equals(id)) target = v;
        if (target == null) {
            pendingJoin = null;
            toast.show("Serveur introuvable", "Ce serveur n'est pas (ou plus) proposé par le launcher.");
            return;
        }
        String name = target.server.name;
        // With a game starting or running, the request is dropped, and the message depends on
        // whether the requested server is already the one being played.
        if (playPhase != IN_LAUNCHER || isBusy()) {
            pendingJoin = null;
            ServerManifest.Server running = playingServer;
            if (running != null && running.id.equals(id))
                toast.show("Déjà en route", "Tu es déjà sur " + name + ".");
            else toast.show("Minecraft est déjà lancé",
                    "Quitte la partie en cours, puis reclique pour rejoindre " + name + ".");
            return;
        }
        // Opens the server's tab first, so the user sees the page of the server being joined or
        // asked for.
        sidebar.select(Sidebar.SERVER + views.indexOf(target));
        if (account == null) {
            accountDialog.openLogin(null, "Connecte-toi pour rejoindre " + name + ".");
            return; // la connexion réussie relance joinPending()
        }
        pendingJoin = null;
        play(target);
    }

    // --- Mise à jour ---

    /** Interroge le site en tâche de fond : s'il y a une version plus neuve, on le signale. */
    private void checkUpdate() {
        // Runs on the ping thread. The release is prepared before `pendingUpdate` is set, so the
        // chip only appears for an update that can be applied; any failure leaves the field null
        // and the next scheduled run tries again.
        if (updater == null || pendingUpdate != null) return;
        SelfUpdater.Release release;
        try {
            release = updater.checkForUpdate();
            if (release == null) return;
            updater.prepare(release); // préparée avant d'être proposée
        } catch (IOException | RuntimeException e) {
            return; // nouvel essai au prochain passage
        }
        pendingUpdate = release;
        SwingUtilities.invokeLater(() -> {
            updateChip.present(release.version);
            updateAccountChip(); // la puce de mise à jour se place à côté de celle du compte
            toast.show("Mise à jour disponible",
                    "RS Launcher " + release.version + " est prêt : clique sur « Mettre à jour » pour l'installer.");
        });
    }

    private void applyUpdate() {
        // During a launch the update is deferred with a message; if the restart cannot be set up,
        // the launcher stays open and asks for a manual restart.
        if (updater == null || pendingUpdate == null) return;
        if (isBusy()) {
            toast.show("Un instant…", "La mise à jour s'installera après le lancement du jeu.");
            return;
        }
        try {
            updater.restart();
        } catch (IOException e) {
            toast.show("Redémarrage impossible", "Ferme et rouvre RS Launcher pour installer la mise à jour.");
            return;
        }
        closeApp();
    }

    // --- Dossier du jeu ---

    private void openGameDir() {
        // The folder is created first so opening it also works before the first install.
        try {
            Files.createDirectories(config.gameDir);
            Desktop.getDesktop().open(config.gameDir.toFile());
        } catch (Exception e) {
            toast.show("Impossible d'ouvrir le dossier", config.gameDir.toString());
        }
    }

    // --- Actualités, données de secours ---

    private static JsonArray defaultNews() {
        // Fallback news as a JSON array of objects with "title" and "text", used when there is no
        // manifest URL or the fetch fails.
        String[][] items = {
                { "Bienvenue !", "Connecte-toi avec ton compte launcher.example puis lance le jeu : il s'installe tout seul." },
                { "Les serveurs", "Chaque serveur a son onglet à gauche : clique sur Jouer, la bonne version est installée." },
                { "Réglages", "La mémoire allouée au jeu se règle dans les paramètres, à gauche." },
        };
        JsonArray array = new JsonArray();
        for (String[] item : items) {
            JsonObject object = new JsonObject();
            object.addProperty("title", item[0]);
            object.addProperty("text", item[1]);
            array.add(object);
        }
        return array;
    }

    // --- Manifeste ---

    private void loadManifest() {
        // Runs on the "manifest" thread. A blank URL skips the network; a fetch failure uses the
        // same fallback and shows an offline toast.
        new Thread(() -> {
            ServerManifest loaded;
            boolean offline = false;
            if (config.manifestUrl.isBlank()) {
                // Build sans site : pas de réseau, pas de tentative morte.
                loaded = ServerManifest.fallback(config, defaultNews());
            } else {
                try {
                    loaded = ServerManifest.fetch(config.manifestUrl, config.gameDir.resolve("launcher-manifest.json"));
                } catch (IOException e) {
                    loaded = ServerManifest.fallback(config, defaultNews());
                    offline = true;
                }
            }
            ServerManifest m = loaded;
            boolean showOfflineHint = offline;
            // An empty saved version means the manifest's recommended one. `selectedVersion` is
            // written before the volatile `manifest`, so any thread that sees the manifest also
            // sees the version.
            selectedVersion = settings.version.isEmpty() ? m.minecraftVersion : settings.version;
            manifest = m;
            applySeason(m.season);

            // Widget updates go to the Swing thread. Pinging starts and a pending join is retried
            // only once the server views exist.
            SwingUtilities.invokeLater(() -> {
                applyServers(m);
                freeCard.setVersion(selectedVersion);
                picker.setSelected(selectedVersion);
                news.setItems(m.newsItems());
                discord.setClientId(m.discord.applicationId);
                updatePresence();
                if (showOfflineHint) {
                    toast.show("Mise à jour indisponible",
                            "Le serveur de mise à jour ne répond pas, paramètres par défaut utilisés.");
                }
                startPinging();
                joinPending();
            });
            // Runs on the manifest thread at the same time as the Swing work above; the session
            // check comes after the version list is loaded.
            loadVersions(m);
            checkStoredAccount();
        }, "manifest").start();
    }

    /** Applique la parure du manifeste ; les visuels passent par le cache des logos. */
    private void applySeason(ServerManifest.Season season) {
        // Repaints only when the season id actually changed.
        String before = Theme.seasonId();
        Theme.season(season == null ? null : season.id);
        if (!before.equals(Theme.seasonId())) SwingUtilities.invokeLater(this::repaint);

        String logoUrl = season == null ? null : ServerManifest.Server.resolve(season.logo, config.siteUrl);
        String markUrl = season == null ? null : ServerManifest.Server.resolve(season.mark, config.siteUrl);
        // Returns when there are no season images and the theme is not seasonal; otherwise images
        // are loaded (or cleared) and the icons are rebuilt, for example when a season ends.
        if (logoUrl == null && markUrl == null && !Theme.seasonal()) return;

        Path cache = config.gameDir.resolve("cache").resolve("season");
        ServerLogo logo = ServerLogo.get(logoUrl, cache);
        ServerLogo mark = ServerLogo.get(markUrl, cache);
        Theme.seasonLogos(logo == null ? null : logo.image(), mark == null ? null : mark.image());
        SwingUtilities.invokeLater(() -> {
            setIconImages(icons());
            repaint();
        });
    }

    /**
     * Every 20 s, starting at once, the servers are pinged one after another on the ping thread,
     * each result posted to the Swing thread; the home card's text is cleared unless a launch is
     * writing to it.
     */
    private void startPinging() {
        if (pingStarted) return;
        pingStarted = true;
        pinger.scheduleWithFixedDelay(() -> {
            for (ServerView v : views) {
                ServerManifest.Server s = v.server;
                ServerPinger.Status status = ServerPinger.ping(s.host, s.port);
                SwingUtilities.invokeLater(() -> v.setStatus(status));
            }
            SwingUtilities.invokeLater(() -> {
                if (!freeCard.isBusy()) freeCard.setStatusText("");
            });
        }, 0, 20, TimeUnit.SECONDS);
    }

    /**
     * A catalog failure leaves an empty list; the recommended version is then put first, so the
     * list is never empty.
     */
    private void loadVersions(ServerManifest m) {
        List<String> ids;
        try {
            ids = VersionCatalog.releases(config.gameDir, m.minVersion, m.versions);
        } catch (IOException e) {
            ids = new ArrayList<>();
        }
        if (!ids.contains(m.minecraftVersion)) ids.add(0, m.minecraftVersion);
        // A saved version the catalog does not offer falls back to the recommended one; the
        // cleared setting is written with the next settings save.
        if (!ids.contains(selectedVersion)) {
            selectedVersion = m.minecraftVersion;
            settings.version = "";
        }
        versionIds = ids;
        SwingUtilities.invokeLater(() -> {
            freeCard.setVersion(selectedVersion);
            refreshVersionItems();
        });
    }

    /**
     * Marks each entry as recommended and as installed or not; called after each install so a
     * freshly installed version shows as installed.
     */
    private void refreshVersionItems() {
        ServerManifest m = manifest;
        List<VersionPicker.Item> items = new ArrayList<>();
        for (String id : versionIds)
            items.add(new VersionPicker.Item(id, id.equals(m.minecraftVersion), VersionCatalog.isInstalled(config.gameDir, id)));
        picker.setItems(items, selectedVersion);
    }

    // --- Compte ---

    private void openAccount() {
        // Ignored during a launch. The dialog shows the account panel when signed in, or the login
        // form otherwise.
        if (isBusy()) return;
        picker.close();
        Account current = account;
        if (current != null) accountDialog.openAccount(current.username);
        else accountDialog.openLogin(null, null);
    }

    private void doLogin(String email, char[] password, String totp, boolean remember) {
        new Thread(() -> {
            try {
                // The TOTP code is null on the first attempt. When the server asks for a second
                // factor, the dialog asks for the code with no error on that first try, and shows
                // the server message after a wrong code.
                Account acc = accountClient.authenticate(email, new String(password), accountStore.clientToken(), totp);
                rememberAccount = remember;
                // Whether the account is saved or cleared on disk depends on "rester connecté".
                if (remember) accountStore.save(acc);
                else accountStore.clear();
                SwingUtilities.invokeLater(() -> {
                    setAccount(acc);
                    accountDialog.close();
                    toast.show("Connecté", "Bienvenue " + acc.username + " !");
                    joinPending(); // un clic « Rejoindre » avait attendu le login
                });
            } catch (AccountClient.TwoFactorException e) {
                SwingUtilities.invokeLater(() -> accountDialog.askCode(totp == null ? null : e.getMessage()));
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> accountDialog.showError(e.getMessage()));
            } finally {
                // The password array is zeroed in every case, including after a failed sign-in.
                Arrays.fill(password, '\0');
            }
        }, "login").start();
    }

    private void doLogout() {
        // The local sign-out happens at once; the server-side invalidation runs on its own thread
        // and its failure is ignored.
        Account previous = account;
        setAccount(null);
        accountStore.clear();
        accountDialog.close();
        toast.show("Déconnecté", "Tu peux te reconnecter à tout moment.");
        if (previous != null) {
            new Thread(() -> {
                try {
                    accountClient.invalidate(previous);
                } catch (IOException ignored) {
                }
            }, "logout").start();
        }
    }

    /**
     * Updates every card, the chip, the head and the presence from one account value; worker
     * threads call it through `invokeLater`.
     */
    private void setAccount(Account acc) {
        account = acc;
        for (PlayCard card : cards()) card.setAccount(acc != null ? acc.username : null);
        if (acc == null) Theme.setPlayerHead(null);
        updateAccountChip();
        if (acc != null) refreshHead(acc);
        updatePresence();
    }

    private void refreshHead(Account acc) {
        new Thread(() -> {
            try {
                byte[] png = accountClient.fetchHead(config.siteUrl, acc.uuid);
                BufferedImage head = ImageIO.read(new ByteArrayInputStream(png));
                // `ImageIO.read` returns null for data it cannot decode, in which case the default
                // head stays.
                if (head == null) return;
                if (rememberAccount) accountStore.saveHead(png);
                SwingUtilities.invokeLater(() -> {
                    // The head is applied only if the same account is still signed in when the
                    // download ends.
                    if (account != null && account.uuid.equals(acc.uuid)) Theme.setPlayerHead(head);
                });
            } catch (IOException ignored) {
                /* pas d'avatar : le tracé par défaut reste en place */
            }
        }, "account-head").start();
    }

    private void updateAccountChip() {
        Account acc = account;
        accountChip.setAccountName(acc != null ? acc.username : null);
        int cw = accountChip.preferredWidth();
        // The account chip's right edge is at 1080 - 116 = 964, next to the minimize button at
        // 974; the update chip sits 8 px to its left.
        int right = W - 116;
        accountChip.setBounds(right - cw, 21, cw, AccountChip.HEIGHT);
        int uw = updateChip.preferredWidth();
        updateChip.setBounds(right - cw - 8 - uw, 21, uw, UpdateChip.HEIGHT);
    }

    /**
     * Runs on the manifest thread at startup. A valid session is kept; an expired one is
     * refreshed; a refused one clears the store and signs out; a network error leaves things as
     * they are.
     */
    private void checkStoredAccount() {
        Account acc = account;
        if (acc == null) return;
        try {
            if (accountClient.validate(acc)) return;

            Account refreshed = accountClient.refresh(acc);
            if (rememberAccount) accountStore.save(refreshed);
            SwingUtilities.invokeLater(() -> setAccount(refreshed));
        } catch (AccountClient.AuthException e) {
            accountStore.clear();
            SwingUtilities.invokeLater(() -> {
                setAccount(null);
                toast.show("Session expirée", "Reconnecte-toi à ton compte.");
            });
        } catch (IOException e) {
            // Hors ligne : la session sera vérifiée au lancement.
        }
    }

    // --- Versions et jeu ---

    /** Session encore valide : vérification, rafraîchissement au besoin. */
    private Account validAccount(Account acc) throws IOException {
        // A refreshed session is saved only when remembered, and is also pushed to the UI so every
        // card follows it.
        if (accountClient.validate(acc)) return acc;
        Account refreshed = accountClient.refresh(acc);
        if (rememberAccount) accountStore.save(refreshed);
        SwingUtilities.invokeLater(() -> setAccount(refreshed));
        return refreshed;
    }

    private void browse(String path) {
        try {
            Desktop.getDesktop().browse(java.net.URI.create(config.siteUrl + path));
        } catch (Exception e) {
            toast.show("Impossible d'ouvrir le navigateur", config.siteUrl + path);
        }
    }

    private void openVersions() {
        // The picker opens above the home card's bounds, and only once the manifest is loaded and
        // no launch is in progress.
        if (isBusy() || manifest == null) return;
        picker.openAbove(new Rectangle(freeCard.getX(), freeCard.getY(), freeCard.getWidth(), freeCard.getHeight()));
    }

    private void chooseVersion(String id) {
        selectedVersion = id;
        // The recommended version is saved as an empty string, so a later manifest that recommends
        // another version is picked up automatically.
        settings.version = id.equals(manifest.minecraftVersion) ? "" : id;
        freeCard.setVersion(id);
        try {
            settings.save();
        } catch (IOException e) {
            // Le choix vaut quand même pour la session.
        }
    }

    private void play(ServerView server) {
        // Checks in order: busy, manifest, account. The RAM setting is read from the control at
        // click time, and the cards go busy before the worker thread starts, so a second click is
        // ignored.
        if (isBusy()) return;
        ServerManifest m = manifest;
        if (m == null) {
            toast.show("Un instant…", "La configuration du serveur est en cours de chargement.");
            return;
        }
        Account acc = account;
        if (acc == null) {
            accountDialog.openLogin(null, "Connecte-toi à ton compte pour jouer.");
            return;
        }
        settings.ramMb = RAM_GB[ram.selected()] * 1024;
        picker.close();
        PlayCard card = server != null ? server.card : freeCard;
        activeCard = card;
        setBusy(true);
        ServerManifest.Server target = server != null ? server.server : null;

        if (target != null && target.premium) {
            // Serveur à licence officielle : on passe par le launcher Minecraft officiel.
            new Thread(() -> playOfficial(target), "official").start();
            return;
        }

        // Version figée au moment du clic.
        String version = target != null ? target.version : selectedVersion;
        // The server's own version is used for a server, otherwise the solo choice at click time;
        // later picker changes do not affect this launch.
        setPlaying(PREPARING, target, version);
        Thread thread = new Thread(() -> runGame(version, acc, target), "launch");
        thread.start();
    }

    /** Lance un serveur premium via le launcher officiel de Microsoft. */
    private void playOfficial(ServerManifest.Server target) {
        // Runs on the "official" thread. Whether the official launcher was already running is read
        // before preparing, because only then does a changed profile require closing it. Every
        // outcome clears the busy state and posts one status and one toast.
        ServerManifest m = manifest;
        progress("Préparation du launcher Minecraft officiel…", -1);
        String title, detail, status;
        try {
            boolean alreadyRunning = OfficialLauncher.running();
            Path addMods = null;
            // Fabric mods are optional here: a failure only shows a toast and the game is prepared
            // without them.
            try { // mods Fabric facultatifs : le jeu officiel part aussi sans eux
                addMods = ModInstaller.install(config.gameDir, target.version, "fabric",
                        modProjects(m, target, "fabric"), customMods(m, target.version, "fabric"),
                        this::progress);
            } catch (IOException | RuntimeException e) {
                SwingUtilities.invokeLater(() -> toast.show("Jeu officiel sans mods", e.getMessage()));
            }
            OfficialLauncher.Prepared prepared = OfficialLauncher.prepare(
                    m, target, config.siteUrl, config.gameDir, addMods, settings.ramMb, this::progress);
            if (alreadyRunning && prepared.profileChanged()) {
                // Profil modifié pendant que le launcher officiel tourne : il faut le relancer.
                title = "Ferme le launcher Minecraft officiel";
                detail = "Puis reclique sur Jouer : il affichera l'installation « " + target.name + " ».";
                status = "Launcher officiel à fermer, puis Jouer";
            } else {
                OfficialLauncher.open();
                title = "Launcher Minecraft officiel ouvert";
                detail = "Clique sur JOUER : l'installation « " + target.name + " » te connecte directement au serveur.";
                status = "JOUER dans le launcher officiel";
            }
        } catch (OfficialLauncher.NotInstalledException e) {
            title = "Minecraft officiel requis";
            detail = target.name + " se joue avec ton compte Minecraft : installe le launcher officiel.";
            status = "Launcher officiel introuvable";
            try {
                Desktop.getDesktop().browse(java.net.URI.create("https://www.minecraft.net/download"));
            } catch (Exception ignored) {
            }
        } catch (IOException | RuntimeException e) {
            title = "Préparation impossible";
            detail = String.valueOf(e.getMessage());
            status = "Préparation impossible";
        }
        final String finalTitle = title, finalDetail = detail, finalStatus = status;
        SwingUtilities.invokeLater(() -> {
            setBusy(false);
            activeCard.setStatusText(finalStatus);
            toast.show(finalTitle, finalDetail);
        });
    }

    // --- Discord ---

    private volatile long playStart;

    /**
     * `playStart` is set only on entering PLAYING, so later calls in that phase keep the same
     * start time. A null version keeps the previous one, and leaving for IN_LAUNCHER clears the
     * server.
     */
    private void setPlaying(int phase, ServerManifest.Server server, String version) {
        if (phase == PLAYING && playPhase != PLAYING) playStart = System.currentTimeMillis();
        playingServer = phase == IN_LAUNCHER ? null : server;
        playingElsewhere = null;
        if (version != null) playingVersion = version;
        playPhase = phase;
        updatePresence();
    }

    /** Le joueur a rejoint un serveur depuis le solo : serveur connu ou libellé de l'adresse. */
    private void joinedElsewhere(ServerManifest manifest, ServerWatcher.Joined joined) {
        // Ignored unless the game is running. A manifest server matches when the port is equal and
        // either the address matches ("host" on port 25565, "host:port" otherwise) or the host
        // resolves to the joined IP.
        if (playPhase != PLAYING) return;
        ServerManifest.Server known = null;
        String serverLabel = null;
        if (joined != null) {
            for (ServerManifest.Server candidate : manifest.servers) {
                if (candidate.port == joined.port()
                        && (joined.address().equalsIgnoreCase(
                                candidate.port == 25565 ? candidate.host : candidate.host + ":" + candidate.port)
                        || resolvesTo(candidate.host, joined.ip())))
                    known = candidate;
            }
            String host = joined.address().replaceFirst(":\\d+$", "");
            String saved = ServersDatWriter.nameOf(config.gameDir, joined.address());
            boolean labelled = host.contains(":") || host.matches("[0-9.]+");
            if (labelled) serverLabel = saved == null
                            || saved.equalsIgnoreCase("Minecraft Server")
                            || saved.equalsIgnoreCase("Serveur Minecraft")
                    ? "Joue en multijoueur" : "Joue sur " + saved;
            else serverLabel = "Joue sur " + joined.address();
        }
        playingServer = known;
        playingElsewhere = known == null ? serverLabel : null;
        updatePresence();
    }

    /**
     * True when any resolved address equals the IP; a lookup failure counts as no match.
     */
    private static boolean resolvesTo(String host, String ip) {
        try {
            for (java.net.InetAddress a : java.net.InetAddress.getAllByName(host))
                if (a.getHostAddress().equals(ip)) return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    // --- Préparation du jeu ---

    /** Session valide, ou re-saisie demandée si la session a expiré. */
    private Account resolveAccount(Account acc) throws IOException {
        // A refused session clears the store, reopens the login form with the username filled in,
        // and throws, so `runGame` stops with the "session expired" message.
        progress("Vérification du compte…", -1);
        try {
            return validAccount(acc);
        } catch (AccountClient.AuthException e) {
            accountStore.clear();
            SwingUtilities.invokeLater(() -> {
                setAccount(null);
                accountDialog.openLogin(acc.username, "Ta session a expiré, reconnecte-toi.");
            });
            throw new IOException("Session expirée, reconnecte-toi.");
        }
    }

    /** Projets de mods voulus pour un lancement donné. */
    private List<String> modProjects(ServerManifest m, ServerManifest.Server server, String loader) {
        List<String> projects = "neoforge".equals(loader)
                ? new ArrayList<>() : new ArrayList<>(m.mods.skins); // aucun mod de skins sur NeoForge
        // Mods propres au serveur.
        if (server != null) for (String project : server.mods)
            if (!projects.contains(project)) projects.add(project);
        if (!"none".equals(settings.graphics))
            for (String project : m.mods.graphics)
                if (!projects.contains(project)) projects.add(project);
        // Les versions figées passent en « projet@version ».
        Map<String, String> pins = m.mods.pins.getOrDefault(loader, Map.of());
        projects.replaceAll(p -> pins.containsKey(p) ? p + "@" + pins.get(p) : p);
        return projects;
    }

    /** Mods hébergés sur le site (mods.custom) pour ce Minecraft et ce chargeur. */
    private List<ModInstaller.Extra> customMods(ServerManifest m, String minecraft, String loader) {
        // A mod with no loader counts as Fabric. It must match the Minecraft version exactly and
        // needs both a resolved URL and a SHA-1, otherwise it is skipped.
        List<ModInstaller.Extra> extras = new ArrayList<>();
        for (ServerManifest.CustomMod c : m.mods.custom) {
            String loaderOf = c.loader == null ? "fabric" : c.loader;
            if (!minecraft.equals(c.minecraft) || !loader.equals(loaderOf)) continue;
            String url = ServerManifest.Server.resolve(c.url, config.siteUrl);
            if (url != null && c.sha1 != null) extras.add(new ModInstaller.Extra(url, c.sha1, c.size));
        }
        return extras;
    }

    /**
     * Installe OptiFine (solo) ou le chargeur de mods adapté avec ses mods.
     * Renvoie la version d'origine si rien n'est à installer, ou si les mods
     * échouent hors NeoForge.
     */
    private InstalledVersion installMods(InstalledVersion base, ServerManifest m, String version,
                                         ServerManifest.Server server, List<String> jvmArgs,
                                         List<String> gameArgs)
            throws IOException {
        String graphics = settings.graphics;
        boolean optiFine = "optifine".equals(graphics);

        // OptiFine seulement en solo : choisi, ou à la place de Sodium avant Minecraft 1.16.3.
        if (server == null && (optiFine || "sodium".equals(graphics) && olderThan(version, "1.16.3"))) {
            try {
                InstalledVersion optiFineVersion = OptiFineInstaller.apply(base, config.gameDir, this::progress,
                        optiFine ? this::askOptiFineDownload : null);
                if (optiFineVersion != null) return optiFineVersion;
            } catch (IOException | RuntimeException e) {
                // Une version sans OptiFine qui démarre vaut mieux qu'un lancement avorté.
                SwingUtilities.invokeLater(() -> toast.show("Partie sans OptiFine", e.getMessage()));
            }
        }

        // NeoForge only when the server asks for it; every other launch, solo included, uses
        // Fabric.
        boolean neo = server != null && "neoforge".equals(server.loader);
        String loaderId = neo ? "neoforge" : "fabric";
        try {
            InstalledVersion loaded = neo
                    ? NeoForgeInstaller.apply(base, config.gameDir, server.loaderVersion, this::progress)
                    : FabricInstaller.apply(base, config.gameDir, this::progress);
            if (loaded == null) return base;
            Path addMods = ModInstaller.install(config.gameDir, version, loaderId,
                    modProjects(m, server, loaderId),
                    customMods(m, version, loaderId), this::progress);
            SkinLoaderConfig.write(config.gameDir, config.siteUrl + "/csl/");
            if (neo) loaded = NeoForgeInstaller.addMods(loaded, addMods, gameArgs);
            else jvmArgs.add("-Dfabric.addMods=" + addMods);
            jvmArgs.addAll(PauseMenuConfig.jvmArgs(config.siteUrl, m.servers));
            return loaded;
        } catch (IOException | RuntimeException e) {
            // Un serveur NeoForge dépend de ses mods ; sinon on lance sans mods.
            if (neo) throw new IOException("Installation des mods de " + server.name + " impossible : " + e.getMessage(), e);
            progress("Mods indisponibles : lancement sans mods…", -1);
            return base;
        }
    }

    /** Ouvre la page de téléchargement d'OptiFine et indique où cliquer. */
    private void askOptiFineDownload(String page) {
        // If the browser cannot open, the toast shows the page address so it can be opened by
        // hand.
        SwingUtilities.invokeLater(() -> {
            try {
                Desktop.getDesktop().browse(java.net.URI.create(page));
                toast.show("Télécharge OptiFine",
                        "Sur la page qui s'est ouverte, clique sur « Download » : le launcher l'installera tout seul.");
            } catch (Exception e) {
                toast.show("Télécharge OptiFine", page);
            }
        });
    }

    /** Vrai si VERSION est strictement plus ancienne que OTHER (comparaison par segments). */
    private static boolean olderThan(String version, String other) {
        // Compares numeric segments, with missing ones counting as 0: "1.16.2" against "1.16.3" is
        // true, "1.16" against "1.16.3" is true (0 < 3), equal versions give false, and a
        // non-numeric segment such as in "24w10a" also gives false.
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x;
            int y;
            try {
                x = i < a.length ? Integer.parseInt(a[i]) : 0;
                y = i < b.length ? Integer.parseInt(b[i]) : 0;
            } catch (NumberFormatException e) {
                return false; // format inconnu : pas « plus ancienne »
            }
            if (x != y) return x < y;
        }
        return false; // égales : pas « plus ancienne »
    }

    /**
     * Laissez-passer des serveurs réservés au launcher.
     * Jamais bloquant : un refus n'est signalé que si TELL est vrai.
     */
    private void registerPasses(Account acc, List<ServerManifest.Server> launcherOnly, boolean tell) {
        // Each server is registered on its own, so one failure does not stop the others; with
        // `tell` false, failures are silent.
        for (ServerManifest.Server server : launcherOnly) {
            if (tell) progress("Connexion sécurisée à " + server.name + "…", -1);
            try {
                LauncherTicket.register(config.siteUrl, acc, server.id, server.host, server.port);
            } catch (IOException e) {
                if (tell) {
                    String reason = e instanceof LauncherTicket.RefusedException ? e.getMessage() : "serveur injoignable";
                    SwingUtilities.invokeLater(() -> toast.show("Laissez-passer refusé", server.name + " : " + reason));
                }
            }
        }
    }

    private void runGame(String version, Account acc, ServerManifest.Server server) {
        ServerManifest m = manifest;
        // Filled by the connection guard's callback from another thread; a non-null value after
        // exit means the game was cut off.
        AtomicReference<String> nuked = new AtomicReference<>();
        try {
            // Order matters: settings are saved, the session checked, the version and mods
            // installed, server files synced, the server list written and passes registered before
            // the process starts.
            settings.save();
            Account validAcc = resolveAccount(acc);
            Session session = validAcc.toSession();

            InstalledVersion base = new VersionInstaller(config.gameDir).install(version, this::progress);
            SwingUtilities.invokeLater(this::refreshVersionItems); // la version apparaît « installée » dans la liste
            List<String> extraJvm = new ArrayList<>();
            List<String> extraGame = new ArrayList<>();
            InstalledVersion installed = installMods(base, m, version, server, extraJvm, extraGame);
            ServerFilesSync.sync(config.gameDir, m, server, this::progress);

            // Serveurs de la liste en jeu : le serveur choisi, ou en solo ceux qui ne
            // passent ni par NeoForge ni par le launcher officiel.
            List<ServerManifest.Server> relevant = new ArrayList<>();
            // Listing a chosen server compares by identity, so it lists only that manifest entry;
            // solo lists every server that is neither NeoForge nor premium.
            for (ServerManifest.Server s : m.servers)
                if (server != null ? s == server : !"neoforge".equals(s.loader) && !s.premium)
                    relevant.add(s);
            List<String[]> entries = new ArrayList<>();
            for (ServerManifest.Server s : relevant) entries.add(new String[] { s.name, s.host + ":" + s.port });

            // Adresses de tous les serveurs du manifeste.
            List<String> mainlines = new ArrayList<>();
            for (ServerManifest.Server s : m.servers) mainlines.add(s.host + ":" + s.port);
            ServersDatWriter.write(config.gameDir, entries, mainlines, server == null);

            // Laissez-passer des serveurs réservés au launcher, parmi ceux de la liste.
            List<ServerManifest.Server> launcherOnly = new ArrayList<>();
            for (ServerManifest.Server s : relevant) if (s.launcherOnly) launcherOnly.add(s);
            // En solo, pas d'avertissement.
            registerPasses(validAcc, launcherOnly, server != null);

            progress("Lancement de Minecraft…", -1);
            String host = server != null ? server.host : null;
            // Solo passes no host and the default port 25565.
            int port = server != null ? server.port : 25565;
            Process game = GameLauncher.launch(installed, session, config.gameDir,
                    host, port, settings.ramMb, extraJvm, extraGame);
            if (server != null) {
                try {
                    // Coupe-circuit sur les connexions du jeu, limité aux hôtes autorisés.
                    new ConnectionGuard(game, m.allowedHostList(), nuked::set).start();
                } catch (IOException e) {
                    game.destroyForcibly(); // pas de coupe-circuit, pas de jeu
                    throw e;
                }
            }

            SwingUtilities.invokeLater(() -> {
                for (PlayCard card : cards()) card.setProgress(1, "Bon jeu !", "Minecraft démarre…");
            });
            // Called on this worker thread; the phase fields are volatile so the Swing thread sees
            // the change.
            setPlaying(PLAYING, server, version);
            if (server == null) {
                // En solo, le journal du jeu indique le serveur rejoint (statut Discord).
                new ServerWatcher(game, config.gameDir.resolve("launcher_game_output.log"),
                        joined -> joinedElsewhere(m, joined)).start();
            }
            // Fenêtre masquée si le jeu tient après le démarrage.
            Thread.sleep(1600);
            if (game.isAlive()) SwingUtilities.invokeLater(LauncherFrame.this::hideForGame);

            // Laissez-passer renouvelés toutes les 15 minutes de jeu.
            while (!game.waitFor(15, java.util.concurrent.TimeUnit.MINUTES))
                registerPasses(validAcc, launcherOnly, false);
            int code = game.exitValue();
            SwingUtilities.invokeLater(() -> {
                setPlaying(IN_LAUNCHER, null, null);
                showAfterGame();
                setBusy(false);
                // An ejection by the guard takes priority over the exit code in the final message;
                // otherwise code 0 says goodbye and any other code is shown.
                if (nuked.get() != null) { // éjecté en cours de route
                    activeCard.setStatusText("Partie interrompue");
                    toast.show("Connexion bloquée", nuked.get().replace("\n", " "));
                } else if (code == 0) {
                    activeCard.setStatusText(server != null ? "À bientôt sur " + server.name + " !" : "À bientôt !");
                } else {
                    activeCard.setStatusText("Le jeu s'est arrêté (code " + code + ")");
                }
            });
        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> {
                setPlaying(IN_LAUNCHER, null, null);
                showAfterGame();
                setBusy(false);
                toast.show("Le lancement a échoué", e.getMessage());
            });
        }
    }

    // --- L'état d'occupation se propage à toutes les cartes ---

    private void progress(String status, double value) {
        // A negative value means indeterminate ("Préparation"); otherwise a fraction shown as a
        // percentage, e.g. 0.423 rounds to "42 %". Callable from any thread, as it posts to the
        // Swing thread.
        SwingUtilities.invokeLater(() -> {
            for (PlayCard card : cards())
                card.setProgress(value, value < 0 ? "Préparation" : Math.round(value * 100) + " %", status);
        });
    }

    private void setBusy(boolean busy) {
        // Marks every card busy or idle and locks the RAM, graphics and Discord controls so
        // settings stay fixed during a launch.
        for (PlayCard card : cards()) card.setBusy(busy);
        ram.setEnabled(!busy);
        graphicsMods.setEnabled(!busy);
        discordToggle.setEnabled(!busy);
    }
}
