package fr.welrovan.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The animation engine: a single paced frame loop plus a registry of
 * {@link Tickable} things to advance every frame.
 *
 * <h2>Threading</h2>
 * The loop thread runs each frame on the EDT through
 * {@link SwingUtilities#invokeAndWait}, so tickables are always called on the
 * EDT. Waiting between frames happens off the EDT.
 *
 * <h2>Frame rate</h2>
 * The loop runs FAST ({@link #HOT_FPS}) while something moves — a tick that
 * reported motion, or a {@link #keepAlive()} within the last
 * {@link #HOT_LINGER} seconds — and at the AMBIENT rate ({@link #AMBIENT_FPS})
 * otherwise. The rate is chosen after each frame from the flags that frame set.
 *
 * <ul>
 *   <li>An ambient wait is a single park; a {@link #keepAlive()} that turns the
 *       loop hot unparks it and the next frame runs at once.</li>
 *   <li>A fast wait parks for most of the period, then spins for the last
 *       millisecond to hit the deadline precisely.</li>
 *   <li>Registered surfaces are painted on every active frame, and otherwise
 *       about every 65 ms.</li>
 * </ul>
 *
 * <p>A daemon thread that sleeps forever is started when the class loads.
 */
public final class Anim {

    /** Fast frame rate (Hz). */
    private static final int HOT_FPS = 120;
    /** Ambient frame rate (Hz). */
    private static final int AMBIENT_FPS = 15;

    private Anim() { }

    /**
     * The per-frame advance contract. Every continuous animation implements
     * this and registers once; the loop ticks them all on the EDT.
     */
    public interface Tickable {
        /** Advances by {@code dt} seconds. */
        void tick(float dt);
    }

    /**
     * A value that eases toward its target every frame and flags the frame as
     * moving while it is still settling. Setting a different target keeps the
     * loop hot.
     */
    public static final class Value implements Tickable {
        private float value;
        private float target;
        private final float speed; // exponential approach rate (1/s)

        /** @param speed exponential approach rate (1/s): higher = snappier */
        public Value(float initial, float speed) {
            this.value = initial;
            this.target = initial;
            this.speed = speed;
            // Every Value registers itself on construction and, since there is no removal, it is
            // ticked for the life of the process.
            add(this);
        }

        /** Moves the target; wakes the animation only for a real change. */
        public void set(float t) {
            if (t != target) {
                target = t;
                keepAlive();
            }
        }

        /** Jumps with no easing. */
        public void snap(float v) {
            // This does not call keepAlive and leaves nothing moving, so on an idle loop the jump
            // shows at the next periodic repaint, up to about 65 ms later.
            value = target = v;
        }

        public float get() {
            return value;
        }

        public float target() {
            return target;
        }

        @Override
        public void tick(float dt) {
            if (value == target) return;
            // The fraction closed per tick depends only on speed * dt, so it does not depend on
            // frame rate. With speed 10, a 1/120 s tick closes about 8% of the gap and a 0.05 s
            // tick about 39%.
            value += (target - value) * (1f - (float) Math.exp(-speed * dt));
            // Tail settling: the exponential approach never reaches the target
            // exactly, so snap once the remaining distance is negligible.
            if (Math.abs(target - value) < 0.0005f) {
                value = target;
            }
            // This is also set on the frame that snaps onto the target, so the loop stays fast for
            // one more frame before idling.
            moving = true;
        }
    }

    private static final List<Tickable> TICKABLES = new CopyOnWriteArrayList<>();
    private static final List<JComponent> SURFACES = new CopyOnWriteArrayList<>();

    /** Hot window: wake-ups stay fast for this long after the last activity. */
    private static final float HOT_LINGER = 0.15f;

    /** Clock origin — {@link #time()} is seconds since this, as a float. */
    private static final long START = System.nanoTime();

    /** @see #start */
    private static volatile boolean running;
    private static volatile Thread loop;
    private static long last = System.nanoTime();
    /** Set by tickables during a tick when they are still moving. */
    private static boolean moving;
    /** {@link #time()} until which the fast cadence is forced (see {@link #keepAlive}). */
    private static volatile float hotUntil;
    /** When the surfaces were last repainted, in nanoseconds. */
    private static long lastPaint;
    /** Bumped on each fresh loop so a displaced one exits. */
    private static volatile int generation;

    /** Start of the current intro phase; reset by {@link #restartIntro}. */
    private static float introStart = 0f;

    // A daemon thread that sleeps forever, started once when the class loads.
    static {
        // The thread holds no state and is never referenced again. As a daemon it never keeps the
        // JVM from exiting.
        Thread resolution = new Thread(() -> {
            for (;;) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException ignored) {
                    // Interrupted — sleep again.
                }
            }
        }, "high-resolution-timer");
        resolution.setDaemon(true);
        resolution.start();
    }

    /**
     * Starts the single frame loop (idempotent until {@link #stop()}).
     */
    public static synchronized void start() {
        if (running) return;
        running = true;
        // Resetting the frame clock keeps the first frame's dt from spanning the time the loop was
        // stopped.
        last = System.nanoTime();
        // Each fresh loop bumps the generation so any older loop exits.
        int gen = ++generation;
        // gen is captured here. This loop exits once a later start() bumps generation, even if
        // running is true again.
        Thread t = new Thread(() -> run(gen), "animation");
        t.setDaemon(true);
        t.setPriority(7);
        loop = t;
        t.start();
    }

    /** Halts the loop: the current wait is cut short, not waited out. */
    public static synchronized void stop() {
        running = false;
        // The unpark lets waitUntil see running == false at once instead of waiting out an ambient
        // period of up to 66.7 ms.
        wake();
    }

    /** Registers a tickable. There is no unregistering. */
    public static void add(Tickable t) {
        TICKABLES.add(t);
    }

    /** Registers a component that the loop repaints while it is showing. */
    public static void surface(JComponent c) {
        SURFACES.add(c);
    }

    /** Seconds since the engine's epoch — the single clock all trig phases share. */
    public static float time() {
        return (System.nanoTime() - START) / 1_000_000_000f;
    }

    /**
     * Keeps the loop at its fast cadence for about {@link #HOT_LINGER}
     * seconds, waking the loop at once if it was not already hot.
     */
    public static void keepAlive() {
        // This is tested before hotUntil is extended. The loop thread reads hotUntil between
        // frames, which is why it is volatile.
        boolean cold = time() >= hotUntil;
        hotUntil = time() + HOT_LINGER;
        // Only a cold loop needs waking; a hot one is already running fast.
        if (cold) {
            wake();
        }
    }

    /** Cuts the loop's current wait short. */
    private static void wake() {
        Thread t = loop;
        if (t != null) LockSupport.unpark(t);
    }

    private static void run(int gen) {
        // Frames are paced on a fixed grid rather than by sleeping a fixed
        // time after each frame.
        long next = System.nanoTime();
        // Both checks are needed. After stop() and a quick start(), running is true again but this
        // older loop's gen is stale.
        while (running && gen == generation) {
            try {
                SwingUtilities.invokeAndWait(Anim::frame);
            } catch (InterruptedException stop) {
                return;
            } catch (InvocationTargetException impossible) {
                // An exception thrown by the frame itself; report it and keep going.
                impossible.getCause().printStackTrace();
            }
            // Fast while this frame moved or a keepAlive() is still lingering.
            boolean fast = moving || time() < hotUntil;
            // 120 Hz gives 8,333,333 ns and 15 Hz gives 66,666,666 ns.
            long period = 1_000_000_000L / (fast ? HOT_FPS : AMBIENT_FPS);
            next += period;
            long now = System.nanoTime();
            if (next < now) next = now; // overran: re-anchor, don't burst
            if (waitUntil(next, fast)) {
                // Woken early because the loop turned hot: re-anchor at the
                // wake instant.
                next = System.nanoTime();
            }
        }
    }

    /**
     * Waits until {@code deadline}, reporting whether an ambient wait was cut
     * short because the loop turned hot.
     *
     * <p>Ambient waits are a single park, re-parked on an early return unless
     * the loop is now hot.
     *
     * <p>Fast waits park for the bulk of the time, then spin for the last
     * millisecond to reach the deadline precisely.
     */
    private static boolean waitUntil(long deadline, boolean fast) {
        while (running) {
            long left = deadline - System.nanoTime();
            if (left <= 0) return false;
            if (!fast) {
                // parkNanos can return early from an unpark or spuriously. Only a now-hot loop
                // cuts the wait short; any other early return re-parks.
                LockSupport.parkNanos(left);
                if (time() < hotUntil) return true; // promote now
                continue; // re-park on the same deadline
            }
            // At 120 Hz this parks about 7.3 ms and spins the final ~1 ms. Within 1.2 ms of the
            // deadline no park is attempted.
            if (left > 1_200_000) {
                LockSupport.parkNanos(left - 1_000_000);
                // An early return just continues toward the same deadline.
            } else {
                Thread.onSpinWait();
            }
        }
        // This is reached only when stop() cleared running; run() then ends on its own check.
        return false;
    }

    private static void frame() {
        long now = System.nanoTime();
        // dt is capped at 50 ms, so a stall never jumps animations far. The cap also cuts every 15
        // Hz frame (66.7 ms), so ambient easing runs at 75% of real time.
        float dt = Math.min(0.05f, (now - last) / 1_000_000_000f);
        last = now;

        // This is cleared before ticking so it reflects only this frame. run() reads it after
        // invokeAndWait returns.
        moving = false;
        for (Tickable t : TICKABLES) {
            t.tick(dt);
        }

        // Repaint the surfaces on active frames, and otherwise about every 65 ms.
        if (moving || time() < hotUntil || now - lastPaint >= 64_666_666L) {
            lastPaint = now;
            for (JComponent c : SURFACES) {
                // paintImmediately paints synchronously within this EDT call. Components that are
                // not showing are skipped.
                if (c.isShowing()) c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
            }
        }
    }

    // --- Easing & phase helpers ------------------------------------------------
    // Stateless helpers used by the screen animations.

    /** Clamps to [0,1]. */
    public static float clamp01(float v) {
        // NaN fails both tests and is returned unchanged.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Linear interpolation between {@code a} and {@code b} at {@code t}. */
    public static float lerp(float a, float b, float t) {
        // A t outside [0,1] extrapolates past a or b.
        return a + (b - a) * t;
    }

    /** Cubic-ease-out, t in [0,1]. Starts fast, settles gently. */
    public static float easeOutCubic(float t) {
        t = 1f - clamp01(t);
        // t = 0.5 gives 1 - 0.125 = 0.875.
        return 1f - t * t * t;
    }

    /** Smooth ease-in-out (0..1 in, 0..1 out). */
    public static float easeInOutSine(float t) {
        // The input is clamped first; 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        return (float) (-(Math.cos(Math.PI * clamp01(t)) - 1.0) / 2.0);
    }

    // --- Intro-phase clock -------------------------------------------------------
    // A phase that restarts on each screen entry, so re-entering a screen
    // replays its intro.

    /** Restarts the per-screen intro phase (call when a screen is entered). */
    public static void restartIntro() {
        introStart = time();
    }

    /**
     * Eased progress of the current screen's intro phase, in [0,1]. Reading it
     * while it is still animating keeps the loop hot.
     *
     * @param delaySec seconds after {@link #restartIntro()} before the phase begins
     */
    public static float intro(float delaySec) {
        // The phase lasts 0.9 s after the delay. With delaySec 0.2, reading 0.65 s after
        // restartIntro gives raw 0.5, eased to 0.875. Before the delay raw is negative and clamps
        // to 0.
        float raw = (time() - introStart - delaySec) / 0.9f;
        float out = easeOutCubic(raw);
        // out stays below 1 during the delay too, so reading it keeps the loop hot from
        // restartIntro until the phase completes.
        if (out < 1f) {
            keepAlive();
        }
        return out;
    }
}
