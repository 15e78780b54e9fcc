/*
 * Draws and drives a modal overlay that either collects credentials (login and password, then
 * optionally a separate code step) or shows a signed-in account with manage and sign-out buttons.
 * The public calls `openLogin`, `openAccount`, `askCode`, `showError`, `setBusy` and `close` set
 * shared state (`accountName`, `codeStep`, `error`, `busy`). From that state, `doLayout` derives
 * the panel height and the hit rectangles, `paintComponent` draws the matching variant at the same
 * offsets, and one mouse adapter maps clicks to those rectangles through `zoneAt`. Decisions leave
 * only through the `Listener`. After a submit the dialog stays busy until the caller answers with
 * `askCode`, `showError`, `openAccount` or `close`. Closing only retargets the open animation; a
 * registered animation callback hides the component once it has faded.
 */
package fr.welrovan.ui.widget;

import fr.welrovan.ui.Anim;
import fr.welrovan.ui.Theme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Liquid-glass popup used both for signing in and for managing a connected account.
 *
 * <p>Two mutually exclusive states:
 * <ul>
 *   <li>{@link #openLogin}: credential form, "remember me" switch and
 *       create-account link.</li>
 *   <li>{@link #openAccount}: signed-in card showing the head,
 *       the site-management button and the sign-out button.</li>
 * </ul>
 * The component is an overlay sized to its parent: the panel is centred,
 * with its own black scrim.
 */
public final class AccountDialog extends LuxComponent
{
    /** Receives the user's decisions. Calls are made on the event thread. */
    public interface Listener
    {
        /**
         * Called from `submit`: `authCode` is null unless the code step is active, and `password`
         * is the array read from the password field.
         */
        void login(String login, char[] password, String authCode, boolean remember);

        void logout();

        /** Opens a page of the site (register / manage). */
        void openSite(String path);
    }

    /**
     * Panel width in pixels. The content column is PW - 2*PAD = 324 wide, and the Swing text
     * fields are inset a further 14 on each side, giving 296.
     */
    private static final int PW = 380;
    private static final int PAD = 28;
    /**
     * Shared by the text-field bounds in `doLayout` and the painted frame in `paintField`, so the
     * real input and its drawn box stay the same height.
     */
    private static final int FIELD_H = 44;

    private final JTextField loginField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    // Second step (2FA code).
    private final JTextField codeField = new JTextField();
    /**
     * Focus highlight for the code field, driven by its focus adapter and read by `paintCode` for
     * the border brightness.
     */
    private final Anim.Value codeFocus = new Anim.Value(0f, 14f);
    /**
     * True from `askCode` until `leaveCodeStep`. It switches `panelHeight`, `doLayout`, the
     * painted variant, what `submit` sends and what the link zone does.
     */
    private boolean codeStep;

    /**
     * Target is 1 while shown and 0 once closing. `isOpen` reads the target, while painting reads
     * the current value for the fade and slide.
     */
    private final Anim.Value open = new Anim.Value(0f, 13f);
    /**
     * One hover value per clickable zone, indexed by the value `zoneAt` returns: 0 primary, 1
     * secondary, 2 link, 3 close, 4 remember.
     */
    private final Anim.Value[] hover = new Anim.Value[]{
            new Anim.Value(0f, 16f), new Anim.Value(0f, 16f),
            new Anim.Value(0f, 16f), new Anim.Value(0f, 16f),
            new Anim.Value(0f, 16f)};
    /**
     * Starts at 1 so the checkbox is drawn checked, matching `remember = true`.
     */
    private final Anim.Value rememberAnim = new Anim.Value(1f, 18f);
    /**
     * Zero-sized outside the credential form, so `zoneAt` can only return 4 while the form is
     * showing.
     */
    private final Rectangle rememberBox = new Rectangle();
    private boolean remember = true;

    private final Anim.Value loginFocus = new Anim.Value(0f, 14f);
    private final Anim.Value passwordFocus = new Anim.Value(0f, 14f);

    /**
     * The panel and zone rectangles are recomputed by each `doLayout` and read by both `zoneAt`
     * and the paint methods.
     */
    private final Rectangle panel = new Rectangle();
    private final Rectangle primary = new Rectangle();
    private final Rectangle secondary = new Rectangle();
    private final Rectangle link = new Rectangle();
    private final Rectangle closeBox = new Rectangle();

    /**
     * A non-null value selects the signed-in card over the credential and code layouts.
     */
    private String accountName;
    private String subtitle = "";
    /**
     * Null means no message. A non-null value makes the panel 34 px taller and moves the buttons
     * down by the same amount.
     */
    private String error;
    /**
     * True while a login request is pending. It disables the fields and blocks submit, zone
     * clicks, Escape and scrim closing.
     */
    private boolean busy;
    /**
     * Time of the last error. Starting at -10 puts the 0.45 s shake window well in the past, so
     * nothing shakes at first.
     */
    private float shakeStart = -10f;

    private Listener listener;

    /**
     * Builds all three text fields once and toggles their visibility per state instead of
     * recreating them.
     */
    public AccountDialog()
    {
        // No layout manager: `doLayout` places the text fields by hand at the same offsets the
        // paint methods use.
        setLayout(null);
        setVisible(false);
        styleField(loginField);
        styleField(passwordField);
        styleField(codeField);
        // Overrides the font that `styleField` just set, giving the code a larger semibold face.
        codeField.setFont(Theme.font(Theme.SEMIBOLD, 19f, 0.18f));
        codeField.setVisible(false);
        passwordField.setEchoChar('•');
        add(loginField);
        add(passwordField);
        add(codeField);
        loginField.addFocusListener(focus(loginFocus));
        passwordField.addFocusListener(focus(passwordFocus));
        codeField.addFocusListener(focus(codeFocus));
        // Enter in the login field moves on to the password. Enter in the password or code field
        // submits.
        loginField.addActionListener(e -> passwordField.requestFocusInWindow());
        passwordField.addActionListener(e -> submit());
        codeField.addActionListener(e -> submit());

        // Bound at window level so Escape still works while one of the text fields owns the focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        getActionMap().put("close", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Escape is ignored while a request is pending or when already closing.
                if (isOpen() && !busy)
                {
                    close();
                }
            }
        });

        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                // Exactly the hovered zone animates toward 1; a result of -1 sends every hover
                // value back to 0.
                int zone = zoneAt(e.getX(), e.getY());
                for (int i = 0; i < hover.length; i++)
                {
                    hover[i].set(i == zone ? 1f : 0f);
                }
                setCursor(Cursor.getPredefinedCursor(
                        zone >= 0 && !busy ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                // Any press outside the panel lands on the scrim.
                if (!panel.contains(e.getPoint()))
                {
                    // The scrim swallows the click (no click-through), but it closes.
                    if (!busy)
                    {
                        close();
                    }
                    return;
                }
                if (busy)
                {
                    return;
                }
                // Zone numbers come from `zoneAt`. Zero-sized rectangles never match, so inactive
                // zones cannot be hit in the wrong state.
                switch (zoneAt(e.getX(), e.getY()))
                {
                    case 0 -> {
                        // The same primary button submits in the login and code layouts, and signs
                        // out on the account card.
                        if (accountName == null)
                        {
                            submit();
                        }
                        else
                        {
                            listener.logout();
                        }
                    }
                    case 1 -> listener.openSite("/compte");
                    case 2 -> {
                        // The link reads "Retour" in the code step and goes back to the password
                        // form; otherwise it opens the registration page.
                        if (codeStep)
                        {
                            backToPassword();
                        }
                        else
                        {
                            listener.openSite("/inscription");
                        }
                    }
                    case 3 -> close();
                    case 4 -> {
                        // The flag flips at once, while the checkbox drawing follows
                        // `rememberAnim`.
                        remember = !remember;
                        rememberAnim.set(remember ? 1f : 0f);
                    }
                    default -> {
                    }
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        // Runs on each animation tick. Once closing has faded below 1 % opacity, it hides the
        // component so it stops painting.
        Anim.add(dt -> {
            if (open.target() == 0f && open.get() < 0.01f && isVisible())
            {
                setVisible(false);
            }
        });
    }

    /**
     * Maps focus gained and lost to a highlight target of 1 or 0 for the given value.
     */
    private static FocusAdapter focus(final Anim.Value value)
    {
        return new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                value.set(1f);
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                value.set(0f);
            }
        };
    }

    /**
     * Transparent and borderless so only the frame drawn by `paintField` is visible behind the
     * text.
     */
    private static void styleField(JTextField field)
    {
        field.setOpaque(false);
        field.setBorder(BorderFactory.createEmptyBorder());
        field.setFont(Theme.font(Theme.MEDIUM, 15f));
        field.setForeground(Theme.TEXT);
        field.setCaretColor(Theme.TEXT);
        field.setSelectionColor(Theme.white(0.25f));
        field.setSelectedTextColor(Theme.TEXT);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    // --------------------------------------------------------------- control

    public boolean isOpen()
    {
        // Uses the target rather than the current value, so the dialog counts as closed from the
        // moment `close` runs, even while it is still fading.
        return open.target() > 0.5f;
    }

    /**
     * Shows the credential form, optionally prefilled and with an error message.
     */
    public void openLogin(String prefill, String error)
    {
        // Resets every state flag so a previous account card, error or pending request cannot leak
        // into the new form.
        this.accountName = null;
        this.subtitle = "Avec ton compte site.example";
        this.error = error;
        this.busy = false;
        leaveCodeStep();
        this.loginField.setText(prefill == null ? "" : prefill);
        this.passwordField.setText("");
        // `present` runs first so the fields are visible and laid out before focus is requested.
        // Focus then goes to the login field if it is empty, otherwise to the password.
        present(true);
        (this.loginField.getText().isEmpty() ? this.loginField : this.passwordField)
                .requestFocusInWindow();
    }

    /** Shows the signed-in card. */
    public void openAccount(String name)
    {
        // A non-null name makes `panelHeight`, `doLayout` and `paintComponent` all pick the
        // account variant.
        this.accountName = name;
        this.subtitle = "Compte connecté";
        this.error = null;
        this.busy = false;
        leaveCodeStep();
        present(false);
        this.requestFocusInWindow();
    }

    /**
     * Switches to the 2FA code step. The credential fields are hidden and
     * only the code is asked for here.
     *
     * @param error explanation on retry ("wrong code"), otherwise {@code null}
     */
    public void askCode(String error)
    {
        // The password field is not cleared here, so the credentials from the first step are read
        // again and sent with the code.
        this.codeStep = true;
        this.error = error;
        // Clears the busy state left by the pending login and re-enables the fields.
        setBusy(false);
        this.loginField.setVisible(false);
        this.passwordField.setVisible(false);
        this.codeField.setText("");
        this.codeField.setVisible(true);
        // The panel only shakes on a retry with an explanation, not on the first entry into the
        // step.
        if (error != null)
        {
            this.shakeStart = Anim.time();
        }
        // `codeStep` changes the panel height and the button positions, so the layout is redone
        // before painting.
        doLayout();
        repaint();
        this.codeField.requestFocusInWindow();
    }

    /** Hides the 2FA step and clears its field. */
    private void leaveCodeStep()
    {
        // Does not show the credential fields again; `backToPassword`, `openLogin` and `present`
        // handle that.
        this.codeStep = false;
        this.codeField.setText("");
        this.codeField.setVisible(false);
    }

    /** Leaves the code step and returns to the password form. */
    private void backToPassword()
    {
        leaveCodeStep();
        this.error = null;
        // The password is cleared so the user types it again before a new attempt.
        this.passwordField.setText("");
        this.loginField.setVisible(true);
        this.passwordField.setVisible(true);
        doLayout();
        repaint();
        this.passwordField.requestFocusInWindow();
    }

    public void close()
    {
        // Only the target changes here. The component stays visible while it fades and is hidden
        // by the animation callback.
        this.open.set(0f);
        this.busy = false;
        this.passwordField.setText("");
        leaveCodeStep();
        // The Swing fields are real children, so they are hidden at once rather than faded.
        this.loginField.setVisible(false);
        this.passwordField.setVisible(false);
    }

    public void setBusy(boolean busy)
    {
        // Disabling the fields keeps the text from being edited while a request is pending.
        this.busy = busy;
        this.loginField.setEnabled(!busy);
        this.passwordField.setEnabled(!busy);
        this.codeField.setEnabled(!busy);
    }

    public void showError(String error)
    {
        // Shows the message, leaves the busy state and starts the shake from the current time.
        this.error = error;
        setBusy(false);
        this.shakeStart = Anim.time();
        // The failed step's secret has been sent: remove it right away.
        if (codeStep)
        {
            codeField.setText("");
            codeField.requestFocusInWindow();
        }
        else
        {
            passwordField.setText("");
            passwordField.requestFocusInWindow();
        }
        // A non-null error changes the panel height, so the button and link positions move.
        doLayout();
    }

    private void present(boolean loginVisible)
    {
        this.loginField.setVisible(loginVisible);
        this.passwordField.setVisible(loginVisible);
        this.loginField.setEnabled(true);
        this.passwordField.setEnabled(true);
        this.codeField.setEnabled(true);
        setVisible(true);
        // Snapping to 0 and then targeting 1 makes every open, even a reopen, fade and slide in
        // from closed.
        this.open.snap(0f);
        this.open.set(1f);
        doLayout();
    }

    private void submit()
    {
        // Ignores repeated submits while a request is pending, and does nothing without a
        // listener.
        if (busy || listener == null)
        {
            return;
        }
        String login = loginField.getText().trim();
        // The password comes out as a char array so it can be zeroed. It is zeroed on each early
        // return and handed to the listener otherwise.
        char[] password = passwordField.getPassword();
        // Whitespace is stripped from the code.
        String authCode = null;
        // In the code step, only the code is validated; the login and password still come from the
        // hidden fields.
        if (codeStep)
        {
            // All whitespace is removed, so " 123 456 " becomes "123456"; a code made only of
            // spaces counts as empty.
            authCode = codeField.getText().replaceAll("\\s+", "");
            if (authCode.isEmpty())
            {
                Arrays.fill(password, '\0');
                showError("Entre le code de ton application.");
                return;
            }
        }
        else if (login.isEmpty() || password.length == 0)
        {
            Arrays.fill(password, '\0');
            // The message names the first missing value: with both empty it asks for the login,
            // and with only the password empty it asks for the password.
            showError(login.isEmpty() ? "Entre ton pseudo ou ton e-mail." : "Entre ton mot de passe.");
            if (login.isEmpty())
            {
                // `showError` has already focused the password field, so focus is moved back here
                // when the login is the missing value.
                loginField.requestFocusInWindow();
            }
            return;
        }
        // Clearing the error shrinks the panel back, which is why the layout is redone before the
        // listener is called.
        this.error = null;
        setBusy(true);
        doLayout();
        listener.login(login, password, authCode, remember);
    }

    /**
     * Each error variant is 34 px taller than its plain one, matching the button offsets 298/332
     * and 210/244 in `doLayout`.
     */
    private static final int PH_LOGIN = 408;
    private static final int PH_LOGIN_ERR = 442;
    private static final int PH_CODE = 330;
    private static final int PH_CODE_ERR = 364;
    private static final int PH_ACCOUNT = 250;

    private int panelHeight()
    {
        // The account card wins over the code step, and the code step wins over the login form.
        if (accountName != null)
        {
            return PH_ACCOUNT;
        }
        if (codeStep)
        {
            return error == null ? PH_CODE : PH_CODE_ERR;
        }
        return error == null ? PH_LOGIN : PH_LOGIN_ERR;
    }

    // ---------------------------------------------------------------- layout

    @Override
    public void doLayout()
    {
        int ph = panelHeight();
        // Centers the panel in the overlay. For example, a 1280x720 parent with the plain login
        // form gives x = (1280-380)/2 = 450 and y = (720-408)/2 = 156.
        panel.setBounds((getWidth() - PW) / 2, (getHeight() - ph) / 2, PW, ph);

        int cx = panel.x + PAD;
        int cw = PW - 2 * PAD;
        int top = panel.y;
        // A 32 px square, 16 px from the top edge and 16 px from the right edge of the panel.
        closeBox.setBounds(panel.x + PW - 48, top + 16, 32, 32);

        if (accountName == null && codeStep)
        {
            // Code step: a single code field and a "Retour" link.
            codeField.setBounds(cx + 14, top + 108 + 10, cw - 28, FIELD_H);
            // Zero-sized rectangles disable the remember and secondary zones in this layout.
            rememberBox.setBounds(0, 0, 0, 0);
            // The button drops 34 px when an error box is shown between the backup-code hint and
            // the button.
            int button = top + (error == null ? 210 : 244);
            primary.setBounds(cx, button, cw, 48);
            link.setBounds(cx, button + 62, cw, 26);
            secondary.setBounds(0, 0, 0, 0);
        }
        else if (accountName == null)
        {
            // These offsets match `paintField` at y+118 and y+196, inset 14 px so the text sits
            // inside the drawn frame.
            loginField.setBounds(cx + 14, top + 118, cw - 28, FIELD_H);
            passwordField.setBounds(cx + 14, top + 196, cw - 28, FIELD_H);
            rememberBox.setBounds(cx, top + 254, 170, 24);
            // The button sits below the remember row (254 to 278), or below the error box at 288
            // to 320 when there is one.
            int button = top + (error == null ? 298 : 332);
            primary.setBounds(cx, button, cw, 48);
            link.setBounds(cx, button + 62, cw, 26);
            secondary.setBounds(0, 0, 0, 0);
        }
        else
        {
            // The buttons are anchored from the bottom of the PH_ACCOUNT panel: the secondary
            // button sits at top+126 and the primary at top+180.
            secondary.setBounds(cx, top + PH_ACCOUNT - 124, cw, 44);
            // The link and remember zones are zeroed so only the two buttons and the close box
            // react on this card.
            primary.setBounds(cx, top + PH_ACCOUNT - 70, cw, 44);
            link.setBounds(0, 0, 0, 0);
            rememberBox.setBounds(0, 0, 0, 0);
        }
    }

    private int zoneAt(int x, int y)
    {
        // Tested in a fixed order, so the first matching rectangle wins if zones ever overlap.
        if (primary.contains(x, y))
        {
            return 0;
        }
        if (secondary.contains(x, y))
        {
            return 1;
        }
        if (link.contains(x, y))
        {
            return 2;
        }
        if (closeBox.contains(x, y))
        {
            return 3;
        }
        if (rememberBox.contains(x, y))
        {
            return 4;
        }
        return -1;
    }

    /**
     * Returning false once closing starts lets mouse events reach the components underneath during
     * the fade-out.
     */
    @Override
    public boolean contains(int x, int y)
    {
        // Opaque overlay: swallow every click above the window.
        return isOpen() && super.contains(x, y);
    }

    // ----------------------------------------------------------------- paint

    @Override
    public void paint(Graphics g)
    {
        // Seconds since the last error. For 0.45 s the whole component, children included, is
        // shifted by a decaying sine; at 0.1 s that is 7*sin(4.2)*(1-0.222), about -4.7 px.
        float left = Anim.time() - shakeStart;
        if (left < 0.45f)
        {
            Anim.keepAlive();
            Graphics2D g2 = (Graphics2D) g.create();
            double dx = 7f * Math.sin(left * 42f) * (1f - left / 0.45f);
            g2.translate(dx, 0);
            super.paint(g2);
            g2.dispose();
        }
        else
        {
            super.paint(g);
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Below 1 % opacity nothing is drawn, not even the scrim.
        float o = open.get();
        if (o < 0.01f)
        {
            return;
        }
        // Keeps frames coming while fading in or out, and while busy so the animated dots advance.
        if (o < 0.999f || busy)
        {
            Anim.keepAlive();
        }
        Graphics2D g2 = Theme.hq(g);

        // The scrim darkens up to 50 % black as the panel opens.
        g2.setColor(Theme.black(0.50f * o));
        g2.fillRect(0, 0, getWidth(), getHeight());

        Theme.alpha(g2, o);
        // The panel slides up by up to 14 px as it appears and settles at its final place when
        // fully open.
        g2.translate(0, (1f - o) * 14f);

        float px = panel.x, py = panel.y, pw = panel.width, ph = panel.height;
        Theme.glass(g2, this, px, py, pw, ph, 26f, 1.6f);
        paintClose(g2);

        float x = px + PAD;
        float w = pw - 2 * PAD;
        // Branches in the same order as `doLayout`, so the drawn layout always matches the hit
        // zones.
        if (accountName == null && codeStep)
        {
            paintCode(g2, x, py, w);
        }
        else if (accountName == null)
        {
            paintLogin(g2, x, py, w);
        }
        else
        {
            paintAccount(g2, x, py, w);
        }
        g2.dispose();
    }

    private void paintCode(Graphics2D g, float x, float y, float w)
    {
        Theme.text(g, "Double authentification", Theme.font(Theme.BOLD, 22f), Theme.TEXT, x, y + 50);
        // Text baselines at y+50, y+72 and y+108 sit above the field frame drawn at y+118, which
        // lines up with the code field bounds.
        Theme.text(g, "Code à 6 chiffres de ton application", Theme.font(Theme.REGULAR, 13f), Theme.TEXT_DIM, x, y + 72);

        Font label = Theme.font(Theme.SEMIBOLD, 12.5f);
        Theme.text(g, "Code", label, Theme.TEXT, x, y + 108);
        paintField(g, x, y + 118, w, codeFocus.get());

        Theme.text(g, "Téléphone perdu ? Entre un code de secours.",
                Theme.font(Theme.REGULAR, 12.0f), Theme.TEXT_FAINT, x, y + 184);

        if (error != null)
        {
            g.setColor(Theme.white(0.06f));
            // The error box spans y+200 to 232, which is why the button moves to y+244 when there
            // is an error.
            g.fill(Theme.round(x, y + 200, w, 32, 10));
            Theme.glassBorder(g, x, y + 200, w, 32, 10, 1.6f);
            Font msg = Theme.font(Theme.MEDIUM, 12.5f);
            Theme.text(g, Theme.ellipsize(g, msg, "!  " + error, w - 24f),
                    msg, Theme.TEXT, x + 12, y + 220);
        }

        // Shows 1 to 3 dots, changing every third of a second: at time 2.5, (int)7.5 % 3 = 1 gives
        // two dots.
        String action = busy ? "Vérification" + ".".repeat(1 + (int) (Anim.time() * 3f) % 3) : "Valider";
        paintPrimary(g, primary, action, hover[0].get());

        Font linkFont = Theme.font(Theme.MEDIUM, 13f);
        String go = "Retour";
        float gw = Theme.textWidth(g, linkFont, go);
        // The "Retour" label is centered in the link zone, with its underline 4 px below the
        // baseline.
        float gx = link.x + (link.width - gw) / 2f;
        float ly = link.y + 17;
        Theme.text(g, go, linkFont, Theme.white(0.70f + 0.30f * hover[2].get()), gx, ly);
        g.setColor(Theme.white(0.25f + 0.50f * hover[2].get()));
        g.draw(new Line2D.Float(gx, ly + 4, gx + gw, ly + 4));
    }

    private void paintLogin(Graphics2D g, float x, float y, float w)
    {
        Theme.text(g, "Connexion", Theme.font(Theme.BOLD, 22f), Theme.TEXT, x, y + 50);
        // Shows the subtitle set by `openLogin`.
        Theme.text(g, subtitle, Theme.font(Theme.REGULAR, 13f), Theme.TEXT_DIM, x, y + 72);

        Font label = Theme.font(Theme.SEMIBOLD, 12.5f);
        Theme.text(g, "Pseudo ou e-mail", label, Theme.TEXT, x, y + 108);
        paintField(g, x, y + 118, w, loginFocus.get());

        Theme.text(g, "Mot de passe", label, Theme.TEXT, x, y + 186);
        paintField(g, x, y + 196, w, passwordFocus.get());

        paintRemember(g);

        if (error != null)
        {
            g.setColor(Theme.white(0.06f));
            // The error box spans y+288 to 320, between the remember row and the button moved to
            // y+332.
            g.fill(Theme.round(x, y + 288, w, 32, 10));
            Theme.glassBorder(g, x, y + 288, w, 32, 10, 1.6f);
            Font msg = Theme.font(Theme.MEDIUM, 12.5f);
            Theme.text(g, Theme.ellipsize(g, msg, "!  " + error, w - 24f),
                    msg, Theme.TEXT, x + 12, y + 308);
        }

        String action = busy ? "Connexion" + ".".repeat(1 + (int) (Anim.time() * 3f) % 3) : "Se connecter";
        paintPrimary(g, primary, action, hover[0].get());

        // Dim prompt followed by the underlined create-account link.
        Font linkFont = Theme.font(Theme.MEDIUM, 13f);
        String a = "Pas de compte ?  ", b = "Créer un compte";
        float wa = Theme.textWidth(g, linkFont, a), wb = Theme.textWidth(g, linkFont, b);
        // Centers the combined prompt and link text, then draws the two parts side by side so only
        // the link part is brightened and underlined.
        float lx = link.x + (link.width - Theme.textWidth(g, linkFont, a + b)) / 2f;
        float ly = link.y + 17;
        Theme.text(g, a, linkFont, Theme.TEXT_DIM, lx, ly);
        Theme.text(g, b, linkFont, Theme.white(0.85f + 0.15f * hover[2].get()), lx + wa, ly);
        g.setColor(Theme.white(0.30f + 0.50f * hover[2].get()));
        g.draw(new Line2D.Float(lx + wa, ly + 4, lx + wa + wb, ly + 4));
    }

    private void paintRemember(Graphics2D g)
    {
        float bx = rememberBox.x;
        // Vertical center of the 24 px row; the 18 px box is centered on it.
        float cy = rememberBox.y + rememberBox.height / 2f;
        float side = 18f;
        float on = rememberAnim.get();
        float h = hover[4].get();

        RoundRectangle2D r = Theme.round(bx, cy - side / 2f, side, side, 5);
        g.setColor(Theme.black(0.45f));
        g.fill(r);
        Theme.glassBorder(g, bx, cy - side / 2f, side, side, 5, 1.2f + h);

        if (on > 0.01f)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            // Multiplies by the dialog's current alpha so the check fades with the panel. This
            // relies on the composite being an AlphaComposite.
            Theme.alpha(g2, on * ((AlphaComposite) g.getComposite()).getAlpha());
            g2.setColor(new Color(0xF2F2F2));
            // The fill grows from 60 % to full size as the switch turns on, kept centered on the
            // box: the expression simplifies to cy - side/2*s.
            float s = 0.6f + 0.4f * on;
            g2.fill(Theme.round(bx + side / 2f - side / 2f * s,
                    cy - side / 2f + side / 2f - side / 2f * s, side * s, side * s, 5));
            g2.setColor(new Color(0x0A0A0A));
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D check = new Path2D.Float();
            // Three points draw the check mark, positioned relative to the left edge and center of
            // the box.
            check.moveTo(bx + 4.5f, cy);
            check.lineTo(bx + 7.8f, cy + 3.3f);
            check.lineTo(bx + 13.5f, cy - 3.5f);
            g2.draw(check);
            g2.dispose();
        }

        Theme.text(g, "Rester connecté", Theme.font(Theme.MEDIUM, 13f),
                Theme.white(0.80f + 0.20f * h), bx + side + 10, cy + 4.5f);
    }

    private void paintAccount(Graphics2D g, float x, float y, float w)
    {
        // A 58 px head at the left, with the name and subtitle starting 76 px in; the name is
        // ellipsized to w - 110.
        Theme.drawHead(g, x, y + 34, 58f);
        Font title = Theme.font(Theme.BOLD, 22f);
        Theme.text(g, Theme.ellipsize(g, title, accountName, w - 110f),
                title, Theme.TEXT, x + 76, y + 62);
        Theme.text(g, subtitle, Theme.font(Theme.REGULAR, 13f), Theme.TEXT_DIM, x + 76, y + 84);

        // secondary (site management)
        float h = hover[1].get();
        // Hover raises the fill from 7 % to 14 % white and thickens the border up to 1.6.
        g.setColor(Theme.white(0.07f + 0.07f * h));
        g.fill(Theme.round(secondary.x, secondary.y, secondary.width, secondary.height,
                secondary.height / 2f));
        Theme.glassBorder(g, secondary.x, secondary.y, secondary.width, secondary.height,
                secondary.height / 2f, 1f + h * 0.6f);
        Theme.textCentered(g, "Gérer mon compte sur le site",
                Theme.font(Theme.SEMIBOLD, 13.5f), Theme.TEXT,
                secondary.x + secondary.width / 2f, secondary.y + secondary.height / 2f + 5f);

        paintPrimary(g, primary, "Se déconnecter", hover[0].get());
    }

    /** Light pill with dark text. */
    private void paintPrimary(Graphics2D g, Rectangle r, String text, float h)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        // A pending request dims the button to 75 % of the current alpha.
        Theme.alpha(g2, (busy ? 0.75f : 1f) * ((AlphaComposite) g.getComposite()).getAlpha());
        float arc = r.height / 2f;

        if (h > 0.01f && !busy)
        {
            // The hover glow is six rings fading outward, with alpha 0.035*h*(1-i/7): 0.03 at i=1
            // and 0.005 at i=6 when fully hovered.
            for (int i = 1; i <= 6; i++)
            {
                g2.setColor(Theme.white(0.035f * h * (1f - i / 7f)));
                g2.setStroke(new BasicStroke(2f));
                g2.draw(Theme.round(r.x - i, r.y - i, r.width + 2 * i, r.height + 2 * i, arc + i));
            }
        }

        // Top-to-bottom gradient whose two end colors move toward lighter tones as hover rises.
        Paint paint = new GradientPaint(0, r.y, Theme.mix(new Color(0xEFEFEF), Color.WHITE, h),
                0, r.y + r.height, Theme.mix(new Color(0xD8D8D8), new Color(0xEDEDED), h));
        g2.setPaint(paint);
        g2.fill(Theme.round(r.x, r.y, r.width, r.height, arc));

        Font f = Theme.font(Theme.SEMIBOLD, 15f);
        // The arrow appears only on the login and code buttons when not busy; 26 px is reserved so
        // text and arrow are centered together.
        boolean arrow = !busy && accountName == null;
        float tw = Theme.textWidth(g2, f, text) + (arrow ? 26 : 0);
        float tx = r.x + (r.width - tw) / 2f;
        float ty = r.y + r.height / 2f + 5.5f;
        Theme.text(g2, text, f, new Color(0x0A0A0A), tx, ty);

        if (arrow)
        {
            // The arrow nudges 3 px to the right at full hover.
            float ax = tx + tw - 16 + 3 * h;
            float ay = r.y + r.height / 2f;
            g2.setColor(new Color(0x0A0A0A));
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Float(ax, ay, ax + 12, ay));
            g2.draw(new Line2D.Float(ax + 7, ay - 5, ax + 12, ay));
            g2.draw(new Line2D.Float(ax + 7, ay + 5, ax + 12, ay));
        }
        g2.dispose();
    }

    private void paintField(Graphics2D g, float x, float y, float w, float f)
    {
        RoundRectangle2D shape = Theme.round(x, y, w, FIELD_H, 13);
        g.setColor(Theme.black(0.50f));
        g.fill(shape);
        // A 10 px dark gradient from the top edge gives the field an inset shadow.
        g.setPaint(new GradientPaint(0, y, Theme.black(0.45f), 0, y + 10, Theme.black(0f)));
        g.fill(shape);
        g.setStroke(new BasicStroke(1f));
        // The border brightens from 12 % to 50 % white as focus reaches 1.
        g.setColor(Theme.white(0.12f + 0.38f * f));
        g.draw(Theme.round(x + 0.5f, y + 0.5f, w - 1, FIELD_H - 1, 13));
    }

    private void paintClose(Graphics2D g)
    {
        float cx = closeBox.x + closeBox.width / 2f, cy = closeBox.y + closeBox.height / 2f;
        float h = hover[3].get();
        // A 30 px disc behind the cross appears only with hover, and the cross brightens from 55 %
        // to full white.
        g.setColor(Theme.white(0.08f * h));
        g.fill(new Ellipse2D.Float(cx - 15, cy - 15, 30, 30));
        g.setColor(Theme.white(0.55f + 0.45f * h));
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float s = 5.5f;
        g.draw(new Line2D.Float(cx - s, cy - s, cx + s, cy + s));
        g.draw(new Line2D.Float(cx - s, cy + s, cx + s, cy - s));
    }
}
