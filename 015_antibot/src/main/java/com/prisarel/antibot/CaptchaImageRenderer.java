/*
 * Renders a captcha string into a 118×118 image. createCaptcha checks its arguments and clears a
 * white canvas through prepareGraphics. drawJitteredText then has jitterGlyphs rotate and overlap
 * the glyphs, and scales, centres and draws them with an offset outline. applyBlurEffect finishes
 * with a wave filter and a random 3×3 blur. Every random choice comes from the injected Random, so
 * a seeded instance gives the same image for the same font and text. The argument error messages
 * are decrypted on first use from a Base64 table filled at class load, and are reached through
 * call sites that are linked lazily and cached in Linkage.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes only the Random, because background is final but already
 * initialized.
 */
@RequiredArgsConstructor
public class CaptchaImageRenderer {

    /**
     * Seeds for the message helpers. a() XORs its seed with 0x58 again, so passing STRING_KEY ^
     * 0x58L cancels that step and the final key becomes STRING_KEY ^ 0x275bb4c007fb519dL.
     */
    private static final long STRING_KEY = Long.reverse(7243699061940225417L);
    private static final long ALTERNATE_STRING_KEY = Long.reverse(9117196506926351753L);

    // decrypted strings, filled lazily by a(int, long)
    private static final String[] decodedStrings = new String[5];
    // encrypted, base64 encoded strings
    private static final String[] encodedStrings = new String[5];

    static {
        // Runs once at class load; any failure here leaves the class unusable, because non-Error
        // exceptions from a static initializer surface as ExceptionInInitializerError.
        initStrings();
    }

    private final Color background = Color.WHITE;
    private final Random random;

    /**
     * Each call clears the canvas, draws the text, then builds two further fresh images (wave,
     * then blur) and returns the last of them.
     */
    public BufferedImage createCaptcha(Font font, Color foreground, String captcha) {
        if (font == null) throw new IllegalArgumentException(fontErrorMessage(0, STRING_KEY ^ 0x58L));
        if (foreground == null) throw new IllegalArgumentException(colorErrorMessage(1, ALTERNATE_STRING_KEY));
        if (captcha == null || captcha.length() < 1)
            throw new IllegalArgumentException(textErrorMessage(2, ALTERNATE_STRING_KEY));

        // Graphics is released in finally before the blur step, since the filters read the image's
        // pixels and need no drawing context.
        BufferedImage image = toMapData();
        Graphics graphics = image.getGraphics();
        try {
            Graphics2D g2d = prepareGraphics(graphics, font, foreground);
            drawJitteredText(g2d, captcha);
        } finally {
            graphics.dispose();
        }
        image = applyBlurEffect(image);
        return image;
    }

    protected void drawJitteredText(Graphics2D g2d, String captcha) {
        FontRenderContext frc = g2d.getFontRenderContext();
        Font font = g2d.getFont();
        GlyphVector gv = font.createGlyphVector(frc, captcha);
        jitterGlyphs(g2d, captcha, gv);
        // Bounds are taken after jitterGlyphs, so they include the rotated and overlapped glyphs,
        // measured as if drawn with the baseline origin at (0, 118).
        Rectangle outline = gv.getPixelBounds(null, 0, 118f);

        // target "area" (scale)
        float targetWidth = 118f;
        float targetHeight = 118f;
        float outlineWidth = (float) outline.getWidth();
        float outlineHeight = (float) outline.getHeight();
        // Width fills 89–94% of the canvas and height 68–73%. Example: an outline 236 px wide
        // gives 118/236 = 0.5, and with a factor of 0.9 the scale is 0.45.
        float widthScale = targetWidth / outlineWidth * (random.nextFloat() / 20f + 0.89f) * 1.0f;
        float heightScale = targetHeight / outlineHeight * (random.nextFloat() / 20f + 0.68f) * 1.0f;

        // Centring offset in device pixels, applied before scale so it is not itself scaled. With
        // the example above, (118 − 236·0.45)/2 ≈ 5.9.
        double tx = (118f - outlineWidth * widthScale) / 2f;
        double ty = (118f - outlineHeight * heightScale) / 2f;
        g2d.translate(tx, ty);
        g2d.scale(widthScale, heightScale);

        // shadow
        float xx = (float) outline.getX();
        float yy = (float) outline.getY();
        // signum yields −1 or +1 (0 only for exactly 0.5). The outline is therefore shifted by
        // about ±0.59 px horizontally and ±1.69 px vertically, in scaled units, from where the
        // filled text lands.
        g2d.draw(gv.getOutline(Math.signum(random.nextFloat() - 0.5f) * 1.0f * 118f / 200f - xx,
                Math.signum(random.nextFloat() - 0.5f) * 1.0f * 118f / 70f + 118f - yy));

        // text
        g2d.drawGlyphVector(gv, -xx, 118f - yy);
    }

    /**
     * Quality hints make antialiased and fractional text edges; the later scale and rotation would
     * otherwise show jagged outlines.
     */
    protected void applyRenderingHints(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    protected Graphics2D prepareGraphics(Graphics graphics, Font font, Color foreground) {
        // The cast below needs a Graphics2D, and images created by toMapData give one.
        if (!(graphics instanceof Graphics2D))
            throw new IllegalStateException(graphicsErrorStart(3, STRING_KEY ^ 0x58L) + graphics
                    + graphicsErrorEnd(4, STRING_KEY ^ 0x58L));
        Graphics2D g2d = (Graphics2D) graphics;
        applyRenderingHints(g2d);

        // set the foreground color
        g2d.setColor(foreground);

        // makes the background white
        g2d.setBackground(background);

        // sets the BufferedImage font
        g2d.setFont(font);
        // clearRect fills with the background colour, so setBackground must come first; the fixed
        // 118 matches the image size from toMapData.
        g2d.clearRect(0, 0, 118, 118);
        return g2d;
    }

    /**
     * Rotation and tracking are written back into gv, so the caller's later bounds and drawing see
     * the jittered layout.
     */
    protected void jitterGlyphs(Graphics2D g2d, String captcha, GlyphVector gv) {
        int glLen = gv.getNumGlyphs();

        // rotate glyphs, apply translation
        Point2D.Double lastPos = null;
        Rectangle2D lastBounds = null;
        // Starting angle lies in [−π/16, π/16). Each step moves it by up to 3π/8 divided by the
        // glyph count, in the direction of the starting sign. Without reversals the total drift
        // therefore stays within 3π/8.
        double radians = (random.nextDouble() - 0.5) * Math.PI / 8.0;
        double rotationInc = Math.signum(radians) * (random.nextDouble() * 3.0 * Math.PI / 8.0 / glLen);
        for (int i = 0; i < glLen; i++) {
            // The transform is built before the increment, so glyph 0 uses the starting angle and
            // each later glyph uses the angle left by the previous step.
            AffineTransform at = AffineTransform.getRotateInstance(radians);

            // occasionally reverse the rotation direction
            if (random.nextDouble() < 0.25) {
                rotationInc *= -1.0;
            }
            radians += rotationInc;
            gv.setGlyphTransform(i, at);

            // compute text tracking
            Point2D precpoint = gv.getGlyphPosition(i);
            Rectangle2D bounds2D = gv.getGlyphVisualBounds(i).getBounds2D();
            Point2D.Double curpos;
            if (lastPos == null) {
                // The first glyph is shifted so its visual left edge sits at its original pen
                // position's x.
                curpos = new Point2D.Double(precpoint.getX() - bounds2D.getX(), precpoint.getY());
            } else {
                // Later glyphs start at the previous glyph's visual right edge, pulled back by
                // 27–32% of the narrower width. Example: previous maxX 20 and widths 10 and 12
                // pull it back 2.7–3.2 px, to about 17.
                curpos = new Point2D.Double(lastBounds.getMaxX() + precpoint.getX() - bounds2D.getX()
                        - Math.min(lastBounds.getWidth(), bounds2D.getWidth())
                        * (random.nextDouble() / 20.0 + 0.27), precpoint.getY());
            }
            // replace the new glyph point
            gv.setGlyphPosition(i, curpos);
            // lastPos only marks that the first glyph is done.
            lastPos = curpos;
            // Bounds are re-read after moving the glyph, because the next glyph is placed against
            // its new right edge.
            lastBounds = gv.getGlyphVisualBounds(i).getBounds2D();
        }
    }

    /**
     * Every stage of the pipeline writes into a new image of this fixed size, without alpha, so
     * any size change must also touch the 118 literals.
     */
    protected BufferedImage toMapData() {
        return new BufferedImage(118, 118, BufferedImage.TYPE_3BYTE_BGR);
    }

    protected BufferedImage applyBlurEffect(BufferedImage image) {
        // waves
        WrappedPosition factorX = new WrappedPosition(random.nextDouble() * 2.0 * Math.PI,
                (1.0 + random.nextDouble() * 2.0) * Math.PI, image.getHeight() / 10.0);
        WrappedPosition factorY = new WrappedPosition(random.nextDouble() * 2.0 * Math.PI,
                (2.0 + random.nextDouble() * 2.0) * Math.PI, image.getWidth() / 100.0);
        WaveImageFilter filter = new WaveImageFilter(factorX, factorY);
        // The wave result goes into a separate image, leaving the source unread-modified while
        // sampling.
        image = filter.applyWave(image, toMapData());

        // blur
        float[] matrix = new float[9];

        // initialize
        fillRandomKernel(matrix);
        // ConvolveOp refuses to filter an image into itself, hence a new destination. EDGE_NO_OP
        // copies the one-pixel border unblurred.
        Kernel kernel = new Kernel(3, 3, matrix);
        ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        image = cop.filter(image, toMapData());
        return image;
    }

    /**
     * Weights are uniform in [0, 1) and are divided by their total so they sum to 1, which keeps
     * overall brightness. Example: raw weights totalling 4.5 each become weight/4.5.
     */
    protected void fillRandomKernel(float[] matrix) {
        // create matrix
        float sum = 0;
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = random.nextFloat();
            sum += matrix[i];
        }

        // normalize
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = matrix[i] / sum;
        }
    }

    private static void initStrings() {
        try {
            long key = -7953106936863170266L ^ 0x275bb4c007fb519dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken from the high byte down. Example: 0x0102030405060708 gives bytes
            // 01, 02 … 08 in that order.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With passes fixed at 1, only case 0 runs, filling all five table slots.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringVault.decode("", (byte) 31, 65);
                        encodedStrings[1] = StringLedger.reveal("", (byte) 31, 69);
                        encodedStrings[2] = StringArchive.decode("", (byte) 31, 65);
                        encodedStrings[3] = StringCodec.reveal("", (byte) 31, 69);
                        encodedStrings[4] = StringCodec.restore("", (byte) 31, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipher.restore("", (byte) 31, 70);
                        encodedStrings[1] = StringRestorer.restore("", (byte) 31, 70);
                        encodedStrings[2] = StringUnpacker.unpack("", (byte) 31, 67);
                        encodedStrings[3] = StringCodec.restore("", (byte) 31, 70);
                        encodedStrings[4] = StringScrambler.restore("", (byte) 31, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringMask.restore("", (byte) 31, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringUnpacker.unpack("", (byte) 31, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // bootstrap for the string call sites, links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to whatever type the call site requests. A
            // MutableCallSite lets its target be replaced later.
            return new MutableCallSite(lookup.findStatic(CaptchaImageRenderer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 104, 65),
                            CaptchaImageRenderer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The link failure message carries the requested name and type, with the original
            // exception as cause.
            throw new RuntimeException(StringCodec.restore("", (byte) 104, 70) + name
                    + MessageStrings.reveal("", (byte) 104, 69) + type.toString(), e);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same key derivation and byte layout as initStrings, driven by the seed the caller
        // passes.
        long key = seed ^ 0x58L ^ 0x275bb4c007fb519dL;
        // Only the first call per index decrypts; later calls return the cached plaintext, and
        // index must be 0–4 to fit both tables.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringVault.restore("", (byte) 43, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String graphicsErrorStart(int index, long key) {
        // Cell 0 caches this helper's call site. The first call links it, and a link error is
        // cached too, so later calls rethrow the same error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which Linkage.site has already
            // checked against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors from decryption or linking propagate unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the shared bootstrap handle used by all five message helpers. Reflective
        // lookup failures are turned into LinkageErrors so they can be cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaImageRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the bootstrap method above: lookup, name and requested type in, call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every message call site must have, matching the (int, long) arguments passed to a().
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String graphicsErrorEnd(int index, long key) {
        // Same lazy link pattern as graphicsErrorStart, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fontErrorMessage(int index, long key) {
        // Same lazy link pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String colorErrorMessage(int index, long key) {
        // Same lazy link pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String textErrorMessage(int index, long key) {
        // Same lazy link pattern, using cell 5, the last of the six cells.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites and handles, caching a link failure as well
    private static final class Linkage {
        /**
         * Six slots: 0 and 2–5 hold one call site per message helper, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry. A thread that loses the race returns the
            // winner's entry, so all callers share one linked value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so a broken link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type, so arguments[2] is the MethodType the
                // target must match exactly.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are. Anything else, including the ClassCastException
                // and WrongMethodTypeException thrown above, ends up wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind: for example,
         * NoSuchMethodException becomes NoSuchMethodError and any other becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
