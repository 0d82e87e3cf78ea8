/*
 * Renders a word as a 118 by 118 captcha image. The word's glyphs are tilted and packed so they
 * overlap, then scaled to fill most of the canvas. The image is then warped by ImageDistorter and
 * softened by a random 3x3 convolution. The instance Random drives every random choice, so one
 * seeded Random gives repeatable images. Error messages are kept as encrypted Base64 strings in a
 * static table that the static initializer fills. They are decrypted on first use through
 * method-handle call sites, which are cached in Linkage cells. Each decrypted message is then
 * cached by index.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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

@RequiredArgsConstructor
public class FontRenderer {

    // captcha config
    private final int canvasWidth = 118;
    private final Color background = Color.WHITE;
    private final int canvasHeight = 118;

    /**
     * Source of every random value used in rendering; the Lombok constructor takes it as the only
     * argument.
     */
    private final Random random;

    // cache of decrypted strings and their encrypted sources, by index
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        decryptedStrings = new String[5];
        encryptedStrings = new String[5];
        // Must run before any message lookup, because a(int, long) Base64-decodes
        // encryptedStrings[index] and fails if that entry is still null.
        loadEncryptedStrings();
    }

    /**
     * Quality hints must be set before prepareGraphics clears and drawText paints, since hints
     * only affect later drawing on this Graphics2D.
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

    /**
     * Two distortion passes feed ImageDistorter. The first gets a random value in [0, 2π), one in
     * [π, 3π) and height / 10. The second gets a random value in [0, 2π), one in [2π, 4π) and
     * width / 100. On the 118-pixel canvas those last values are 11.8 and 1.18.
     */
    protected BufferedImage applyWarp(BufferedImage img) {
        BufferedImage newImg = new ImageDistorter(
                new PositionVector(
                        random.nextDouble() * 2 * Math.PI,
                        (1 + random.nextDouble() * 2) * Math.PI,
                        (img.getHeight() / 10.0)
                ),
                new PositionVector(
                        random.nextDouble() * 2 * Math.PI,
                        (2 + random.nextDouble() * 2) * Math.PI,
                        (img.getWidth() / 100.0)
                )
        ).distort(img, createCanvas());

        // The 3x3 kernel weights are random but sum to 1, so overall brightness is kept.
        // EDGE_NO_OP leaves the one-pixel border unfiltered.
        float[] data = new float[3 * 3];
        normalizeWeights(data);
        ConvolveOp contrast = new ConvolveOp(new Kernel(3, 3, data), ConvolveOp.EDGE_NO_OP, null);
        return contrast.filter(newImg, createCanvas());
    }

    /**
     * Fails if the context is not a Graphics2D. The message is two decrypted strings placed around
     * the context's string form.
     */
    protected Graphics2D prepareGraphics(Graphics g, Font font, Color color) {
        if (!(g instanceof Graphics2D)) {
            throw new IllegalStateException(linkedGraphicsPrefix(3, Long.reverse(-7928333489008514079L)) + g
                    + linkedGraphicsSuffix(4, Long.reverse(1295038547846261729L) ^ 1L));
        }
        Graphics2D g2d = (Graphics2D) g;
        applyRenderingHints(g2d);

        g2d.setColor(color);
        g2d.setBackground(background);
        g2d.setFont(font);

        // clear canvas
        g2d.clearRect(0, 0, 118, 118);

        return g2d;
    }

    /**
     * TYPE_3BYTE_BGR has no alpha channel. Each call returns a new image, which both filter steps
     * use as a fresh destination.
     */
    protected BufferedImage createCanvas() {
        return new BufferedImage(
                118,
                118,
                BufferedImage.TYPE_3BYTE_BGR
        );
    }

    /**
     * Rejects a null font, a null colour, and a null or empty word before any drawing happens.
     */
    public BufferedImage render(Font font, Color textColor, String word) {
        if (font == null) {
            throw new IllegalArgumentException(linkedFontMessage(0, Long.reverse(1295038547846261729L) ^ 1L));
        }
        if (textColor == null) {
            throw new IllegalArgumentException(linkedColorMessage(1, Long.reverse(1295038547846261729L) ^ 1L));
        }
        if (word == null || word.length() < 1) {
            throw new IllegalArgumentException(linkedWordMessage(2, Long.reverse(-7928333489008514079L)));
        }

        BufferedImage img = createCanvas();
        Graphics graphics = img.getGraphics();
        try {
            Graphics2D g2d = prepareGraphics(graphics, font, textColor);

            drawText(g2d, word);
        } finally {
            // Runs even if drawText throws, so the Graphics context is always released. The warp
            // is applied only after the text is fully drawn.
            graphics.dispose();
        }
        return applyWarp(img);
    }

    /**
     * Each glyph is rotated by the running angle and then moved left to overlap the glyph before
     * it. The start angle lies in [-π/16, π/16). The step has the same sign as the start angle and
     * is at most 3π/8 divided by the glyph count.
     */
    protected void jitterGlyphs(Graphics2D g2d, String word, GlyphVector glyphVector) {
        int wordLength = glyphVector.getNumGlyphs();
        Point2D.Double lastPos = null;
        Rectangle2D lastRect = null;
        double rotateAmount = (random.nextDouble() - 0.5) * Math.PI / 8.0;
        double rotateAdjust = Math.signum(rotateAmount) * (random.nextDouble() * 3.0 * Math.PI / 8.0 / wordLength);
        for (int i = 0; i < wordLength; ++i) {
            // The transform takes the angle before this glyph's step is added, so the first glyph
            // uses the start angle.
            AffineTransform affineTransform = AffineTransform.getRotateInstance(rotateAmount);
            // occasionally reverse the direction the rotation drifts in
            if (random.nextDouble() < 0.25) {
                rotateAdjust *= -1.0;
            }
            rotateAmount += rotateAdjust;
            glyphVector.setGlyphTransform(i, affineTransform);
            Point2D pos = glyphVector.getGlyphPosition(i);
            Rectangle2D rect = glyphVector.getGlyphVisualBounds(i).getBounds2D();
            // The first glyph is shifted so its visual left edge sits at its origin. Each later
            // glyph starts at the previous right edge, pulled back by 27 to 32 percent of the
            // narrower of the two widths. Example: previous maxX 40, pos.x 30, rect.x 31, widths
            // 20 and 18. The pull-back is 4.86 to 5.76, so x lands at about 34.1 to 33.2.
            Point2D.Double pos2 = new Point2D.Double(lastPos == null ?
                    (pos.getX() - rect.getX()) :
                    (lastRect.getMaxX() + pos.getX() - rect.getX() - Math.min(lastRect.getWidth(), rect.getWidth()) * (random.nextDouble() / 20.0 + 0.27)), pos.getY());
            glyphVector.setGlyphPosition(i, pos2);

            lastPos = pos2;
            // Bounds are read again after repositioning, because the overlap for the next glyph
            // must use where this glyph now sits.
            lastRect = glyphVector.getGlyphVisualBounds(i).getBounds2D();
        }
    }

    /**
     * Overwrites every element with a random value in [0, 1) and then divides by their sum.
     * Example: nine values summing to 4.5 each become value / 4.5, so the kernel totals 1.
     */
    protected void normalizeWeights(float[] data) {
        float sum = 0.0F;
        for (int i = 0; i < data.length; i++) {
            data[i] = random.nextFloat();
            sum += data[i];
        }
        for (int i = 0; i < data.length; i++) {
            data[i] /= sum;
        }
    }

    private static void loadEncryptedStrings() {
        try {
            // The DES key is made from this seed the same way a(int, long) makes it from its key
            // argument.
            long seed = -8658720703854993528L;
            long desKey = seed ^ 0x7158fc85e95edfffL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives 01, 02, and so on up to 08.
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1, only case 0 runs, so all five table entries come from the case 0
            // calls.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 58, 70);
                        encryptedStrings[1] = StringDecoder7.decode("", (byte) 58, 70);
                        encryptedStrings[2] = StringDecoder7.unpack("", (byte) 58, 65);
                        encryptedStrings[3] = StringDecoder7.decode("", (byte) 58, 70);
                        encryptedStrings[4] = StringDecoder7.restore("", (byte) 58, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder7.restore("", (byte) 58, 68);
                        encryptedStrings[1] = StringDecoder7.decode("", (byte) 58, 70);
                        encryptedStrings[2] = StringDecoder7.unwrap("", (byte) 58, 66);
                        encryptedStrings[3] = StringDecoder7.restore("", (byte) 58, 68);
                        encryptedStrings[4] = StringDecoder7.decode("", (byte) 58, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder7.restore("", (byte) 58, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 58, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, so class
            // initialization fails with the real cause.
            throw rethrow(thrown);
        }
    }

    // bootstrap for the string call sites, links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite whose target is a static method of this class, adapted by
        // asType to the caller's requested type. A lookup failure is wrapped with the requested
        // name and type in its message.
        try {
            return new MutableCallSite(lookup.findStatic(FontRenderer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder7.unpack("", (byte) 45, 65),
                            FontRenderer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder7.unmask("", (byte) 45, 67) + name
                    + StringDecoder7.decode("", (byte) 45, 70) + type.toString(), e);
        }
    }

    /**
     * Fits the jittered glyphs to the canvas with a separate scale per axis. Width is scaled to 89
     * to 94 percent of 118 and height to 68 to 73 percent, and the translate centres the result.
     * Example: width 80 gives a scale of about 1.475 × 0.9 ≈ 1.33, a scaled width of about 106.2
     * and a left offset of about 5.9.
     */
    protected void drawText(Graphics2D g2d, String word) {
        GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), word);
        jitterGlyphs(g2d, word, glyphVector);
        // Pixel bounds are measured with the baseline at y = 118. The minX and minY taken from
        // them are reused below to place both the outline and the filled glyphs.
        Rectangle bounds = glyphVector.getPixelBounds(null, 0.0F, 118.0F);
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();
        float mwm = 118.0F / width * (random.nextFloat() / 20.0F + 0.89F) * 1.0F;
        float mhm = 118.0F / height * (random.nextFloat() / 20.0F + 0.68F) * 1.0F;
        g2d.translate((118.0F - width * mwm) / 2.0F, (118.0F - height * mhm) / 2.0F);
        g2d.scale(mwm, mhm);

        float minX = (float) bounds.getX();
        float minY = (float) bounds.getY();

        // The outline is offset from the filled glyphs by about ±0.59 horizontally and ±1.69
        // vertically in scaled units. This leaves a ghost edge beside each letter. If nextFloat
        // returns exactly 0.5, signum is 0 and that axis gets no offset.
        float gravityX = Math.signum(random.nextFloat() - 0.5F) * 1.0F * 118.0F / 200.0F - minX;
        float gravityY = Math.signum(random.nextFloat() - 0.5F) * 1.0F * 118.0F / 70.0F + 118.0F - minY;

        g2d.draw(glyphVector.getOutline(gravityX, gravityY));
        g2d.drawGlyphVector(glyphVector, -minX, 118.0F - minY);
    }

    /**
     * Decrypts entry index once and caches it. The cache is checked by index alone, so the key
     * passed on later calls for the same index is ignored. The key is XORed with 1L and a fixed
     * constant to make the DES key, and the IV is eight zero bytes.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 1L ^ 0x7158fc85e95edfffL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.unmask("", (byte) 101, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Generic erasure makes the cast to T unchecked, so any Throwable, checked or not, escapes
     * without being declared. The RuntimeException return type lets callers write throw rethrow(x)
     * so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use it links a call site through the bootstrap handle and stores the
     * site, or stores the LinkageError if linking fails. A stored error is rethrown on every later
     * call through Linkage.get.
     */
    private static String linkedGraphicsPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, as decryptType declares. Any
            // other argument or cast type throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle shared by all five message call sites. A reflective
     * failure is turned into the matching LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(FontRenderer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that Linkage.site checks each call site's target against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as linkedGraphicsPrefix, but owns cell 2.
     */
    private static String linkedGraphicsSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    /**
     * Same linking pattern, owning cell 3; used for the null-font message.
     */
    private static String linkedFontMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    /**
     * Same linking pattern, owning cell 4; used for the null-colour message.
     */
    private static String linkedColorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    /**
     * Same linking pattern, owning cell 5; used for the null or empty word message.
     */
    private static String linkedWordMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    /**
     * Holds either a linked value or the LinkageError from linking, one per cell. This keeps a
     * failure sticky instead of retrying on every call.
     */
    private static final class Linkage {
        /**
         * Six cells: 0, 2, 3, 4 and 5 for the message call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer to a cell wins. The cell is read back so racing threads all
            // share the stored Linkage, even when their own attempt lost.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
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
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise the error type follows the exception type, with
         * IncompatibleClassChangeError as the fallback, and the cause is kept where present.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as FontRenderer.rethrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
