/*
 * Loads a server logo from a URL, keeps it in a process-wide map keyed by URL and in an on-disk
 * file cache, and paints it at any size. load runs read on a daemon thread and delivers the result
 * through SwingUtilities.invokeLater, while get runs read on the calling thread; both check LOADED
 * first. read tries the cache file, then downloads, decodes and stores the raw bytes, converting
 * each image to TYPE_INT_ARGB. paint gets a backing image from shrink, which premultiplies alpha
 * and runs axis horizontally, then vertically.
 */
package fr.welrovan.ui;

import fr.welrovan.util.Hashing;
import fr.welrovan.util.Http;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Custom server logo from a remote URL (cached); falls back to nothing. */
public final class ServerLogo {
    /**
     * Entries are added by load and get and never removed here; failed reads are not stored, so
     * they are retried on the next call.
     */
    private static final Map<String, ServerLogo> LOADED = new ConcurrentHashMap<>();
    /**
     * read asks for one byte more than this, so a longer body is detected rather than silently
     * truncated.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private final BufferedImage source;
    /** Backing scales, keyed by target pixel width and height, LRU-bounded. */
    private final Map<Long, BufferedImage> scaled = new LinkedHashMap<>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, BufferedImage> eldest) {
            return size() > 4;
        }
    };

    private ServerLogo(BufferedImage source) {
        this.source = source;
    }

    public BufferedImage image() {
        return source;
    }

    public float ratio() {
        return (float) source.getWidth() / source.getHeight();
    }

    /** Width/height fitting inside {@code maxWidth x maxHeight}, preserving the logo's aspect ratio. */
    public float[] fit(float maxWidth, float maxHeight) {
        // Takes the smaller of the box width and the width the box height allows: a 200x100 logo
        // (ratio 2) in a 300x100 box gives 200 x 100, in a 150x100 box 150 x 75.
        float width = Math.min(maxWidth, maxHeight * ratio());
        return new float[]{width, width / ratio()};
    }

    /**
     * Paints the logo into the given box: each painted size gets a backing image shrunk
     * by area averaging (one pass per axis) to the painted pixel size at the current scale.
     */
    public void paint(Graphics2D g, float x, float y, float width, float height) {
        GraphicsConfiguration gc = g.getDeviceConfiguration();
        // The X scale serves both axes; 120x40 at scale 1.5 becomes 180x60 pixels, and Math.max
        // keeps each side at least 1.
        double scaleX = gc != null ? gc.getDefaultTransform().getScaleX() : 1.0;
        int pxW = Math.max(1, (int) Math.round(width * scaleX));
        int pxH = Math.max(1, (int) Math.round(height * scaleX));
        // Width goes in the high 32 bits, height in the low; height is at least 1, so it never
        // sign-extends into the width bits.
        BufferedImage image = scaled.computeIfAbsent(
                (long) pxW << 32 | pxH, k -> shrink(source, pxW, pxH));
        // A copy keeps the hint, translation and scale out of the caller's Graphics2D.
        Graphics2D gg = (Graphics2D) g.create();
        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        gg.translate(x, y);
        // Maps the backing pixels back to the logical box; when shrink returned the smaller source
        // unchanged this stretches it.
        gg.scale(width / image.getWidth(), height / image.getHeight());
        gg.drawImage(image, 0, 0, null);
        gg.dispose();
    }

    /** Downloads (or loads the on-disk cache), then calls {@code receiver} on the EDT. */
    public static void load(String url, Path cacheDirectory, Consumer<ServerLogo> receiver) {
        // A cached logo goes to the receiver at once on the calling thread, not through
        // invokeLater; on a failed read the receiver is never called.
        ServerLogo cached = LOADED.get(url);
        if (cached != null) {
            receiver.accept(cached);
            return;
        }
        Thread thread = new Thread(() -> {
            ServerLogo logo = read(url, cacheDirectory);
            if (logo == null) return;
            LOADED.put(url, logo);
            SwingUtilities.invokeLater(() -> receiver.accept(logo));
        }, "server-logo");
        thread.setDaemon(true);
        thread.start();
    }

    /** Synchronous, cached lookup for paint-time use (loads once on first call). */
    public static ServerLogo get(String url, Path cacheDirectory) {
        if (url == null) return null;
        ServerLogo cached = LOADED.get(url);
        if (cached != null) return cached;
        // Blocks on disk and network I/O when the URL is not cached yet.
        ServerLogo logo = read(url, cacheDirectory);
        if (logo != null) LOADED.put(url, logo);
        return logo;
    }

    private static ServerLogo read(String url, Path cacheDirectory) {
        // The name is the hex digest of the URL's UTF-8 bytes plus .png; the stored bytes are
        // whatever the server sent, and ImageIO picks the decoder by content.
        Path cacheFile = cacheDirectory.resolve(Hashing.sha1Hex(url.getBytes(StandardCharsets.UTF_8)) + ".png");
        try {
            if (Files.isRegularFile(cacheFile)) {
                BufferedImage image = ImageIO.read(cacheFile.toFile());
                if (image != null) return new ServerLogo(argb(image));
            }
        } catch (IOException ignored) {
        }
        // I/O errors and runtime exceptions from opening, reading or decoding yield null; cache
        // write failures below are swallowed and the logo is still returned.
        try (InputStream in = Http.openStream(url).body()) {
            byte[] data = in.readNBytes(MAX_BYTES + 1);
            if (data.length > MAX_BYTES) return null;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return null;
            try {
                Files.createDirectories(cacheDirectory);
                // Writing a temporary file in the same directory and then moving it means the
                // cache name never holds a partly written image.
                Path temporary = Files.createTempFile(cacheDirectory, "logo", ".tmp");
                Files.write(temporary, data);
                Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            return new ServerLogo(argb(image));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage argb(BufferedImage image) {
        // Other image types are drawn once into a new ARGB image so later getRGB calls see one
        // layout.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) return image;
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return argb;
    }

    /**
     * Area-average downscale to exactly {@code targetWidth x targetHeight} (one pass per
     * axis). Premultiplies alpha for correct transparent edges; when neither side shrinks,
     * the source is returned unchanged.
     */
    public static BufferedImage shrink(BufferedImage image, int targetWidth, int targetHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        // When only one side shrinks, both axes are still resampled to the exact target.
        if (targetWidth >= width && targetHeight >= height) return image;
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        float[] premultiplied = new float[width * height * 4];
        for (int i = 0; i < rgb.length; i++) {
            int argb = rgb[i];
            // Four floats per pixel: alpha, then red, green and blue each times alpha/255; axis
            // treats the four slots alike, so the order survives both passes.
            float alpha = argb >>> 24;
            premultiplied[i * 4] = alpha;
            premultiplied[i * 4 + 1] = ((argb >> 16) & 0xFF) * alpha / 255f;
            premultiplied[i * 4 + 2] = ((argb >> 8) & 0xFF) * alpha / 255f;
            premultiplied[i * 4 + 3] = (argb & 0xFF) * alpha / 255f;
        }
        premultiplied = axis(premultiplied, width, height, targetWidth, true);
        premultiplied = axis(premultiplied, targetWidth, height, targetHeight, false);
        int[] out = new int[targetWidth * targetHeight];
        for (int i = 0; i < out.length; i++) {
            float alpha = premultiplied[i * 4];
            // Pixels whose averaged alpha rounds to zero stay 0 and skip the division in channel.
            if (alpha < 0.5f) continue; // fully transparent
            out[i] = (Math.min(255, Math.round(alpha)) << 24)
                    | (channel(premultiplied[i * 4 + 1], alpha) << 16)
                    | (channel(premultiplied[i * 4 + 2], alpha) << 8)
                    | channel(premultiplied[i * 4 + 3], alpha);
        }
        BufferedImage result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, targetWidth, targetHeight, out, 0, targetWidth);
        return result;
    }

    private static int channel(float premultiplied, float alpha) {
        // Undoes premultiplication with clamping: 128 at alpha 128 gives 255.
        return Math.max(0, Math.min(255, Math.round(premultiplied * 255f / alpha)));
    }

    /** Box-filtered resample of a premultiplied RGBA float layer along one axis. */
    private static float[] axis(float[] in, int w, int h, int outLen, boolean horizontal) {
        int srcLen = horizontal ? w : h;
        int lines = horizontal ? h : w;
        int dstLen = horizontal ? outLen : w;
        float[] out = new float[(horizontal ? outLen * h : w * outLen) * 4];
        // Each output sample averages source span [dst·ratio, dst·ratio + ratio) weighted by
        // overlap. With srcLen 5 and outLen 2, ratio is 2.5; dst 1 covers [2.5, 5): sample 2
        // weighs 0.5, samples 3 and 4 weigh 1, and the sum is divided by 2.5.
        double ratio = (double) srcLen / outLen;
        for (int line = 0; line < lines; line++) {
            for (int dst = 0; dst < outLen; dst++) {
                double start = dst * ratio;
                double end = start + ratio;
                double sr = 0, sg = 0, sb = 0, sa = 0;
                // Clamping to srcLen stops rounding in end from reading past the line.
                for (int src = (int) start, last = Math.min(srcLen, (int) Math.ceil(end)); src < last; src++) {
                    double overlap = Math.min(end, src + 1) - Math.max(start, src);
                    if (overlap <= 0) continue;
                    int idx = (horizontal ? line * w + src : src * w + line) * 4;
                    sr += in[idx] * overlap;
                    sg += in[idx + 1] * overlap;
                    sb += in[idx + 2] * overlap;
                    sa += in[idx + 3] * overlap;
                }
                // Output is row-major too: dstLen is the new width horizontally and stays w
                // vertically.
                int o = (horizontal ? line * dstLen + dst : dst * dstLen + line) * 4;
                out[o] = (float) (sr / ratio);
                out[o + 1] = (float) (sg / ratio);
                out[o + 2] = (float) (sb / ratio);
                out[o + 3] = (float) (sa / ratio);
            }
        }
        return out;
    }
}
