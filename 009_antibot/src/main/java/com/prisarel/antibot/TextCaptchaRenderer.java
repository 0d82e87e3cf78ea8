/*
 * Renders a text string as a distorted image: render checks its arguments, allocates an image,
 * lets prepare set up a Graphics2D with quality hints, font, color and a cleared background, and
 * then drawText lays the glyphs out and paints them. jitterGlyphs gives each glyph a drifting
 * rotation and pulls it toward its neighbour, after which drawText scales the whole block toward a
 * target size, centers it and paints a shifted outline under the filled glyphs. applyWarp then
 * runs an ImageWarper with two randomly sized wave settings and blurs the result with a random
 * normalized convolution kernel, each stage writing into a freshly created image. Every size,
 * factor and threshold comes from static fields assigned once in the static initializer, and every
 * random draw in this class comes from the Random given to the constructor. Argument error texts
 * are fetched through lazily linked call sites kept in Linkage cells, whose target decrypts and
 * caches entries of a Base64 string table.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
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

/**
 * Instances hold only the Random and a few per-instance copies of static settings; all layout and
 * distortion parameters are shared static fields, so every instance renders with the same geometry
 * and differs only in its random draws.
 */
public class TextCaptchaRenderer {

    private static int defaultSeed;
    private static double angleCenter;
    private static double shearScale;
    private static int graphicsPrefixSlot;
    private static int graphicsSuffixSlot;
    private static int edgeCondition;
    private static long graphicsSuffixKey;
    private static float baselineY;
    private static int normStart;
    /**
     * Base64 ciphertexts indexed by slot; initTables writes them and a() decodes them, so a slot
     * read before it is written has no text to decode.
     */
    private static String[] encoded;
    private static int minTextLength;
    /**
     * Decrypted strings indexed by the same slot as encoded; a() fills an entry on first use and
     * returns it unchanged afterwards.
     */
    private static String[] cache;
    private static long graphicsPrefixKey;
    private static int kernelHeight;
    private static long colorMessageMask;
    private static float scaleMin;
    private static int fillStart;
    private static double jitterDivisor;
    private static double scaleY1;
    private static float skewAmplitudeX;
    private static int colorMessageSlot;
    private static double shearBase;
    private static double jitterOffset;
    private static int glyphStart;
    private static int textMessageSlot;
    private static long graphicsSuffixMask;
    private static int clearHeight;
    private static float skewDivisorY;
    private static double widthDivisor;
    private static double ampX2;
    private static long colorMessageKey;
    private static int kernelSize;
    private static int defaultOffset;
    private static float baselineOffset;
    private static double heightDivisor;
    private static int kernelWidth;
    private static long textMessageKey;
    private static double scaleX2;
    private static double ampX1;
    private static float sideThresholdY;
    private static float centerHeight;
    private static int encodedSize;
    private static double ampY1;
    private static double flipFactor;
    private static int clearWidth;
    private static int cacheSize;
    private static float scaleMinY;
    private static int imageWidth;
    private static float skewDivisorX;
    private static int clearY;
    private static double baseY2;
    private static int imageType;
    private static float skewAmplitudeY;
    private static double scaleY2;
    private static float skewThresholdX;
    private static long tableKey;
    private static int imageHeight;
    private static int clearX;
    private static double flipChance;
    private static float scaleNoiseDivisorY;
    /**
     * Slot, mask and key for the font error text; render combines slot with mask and passes key as
     * is to fontErrorMessage.
     */
    private static int fontMessageSlot = 0 >>> 29 | 0 << -29;
    private static double scaleX1;
    private static float skewOffsetY;
    private static double angleScale;
    private static float centerWidth;
    private static float targetHeight;
    private static double shearDivisor;
    private static double ampY2;
    private static double angleDivisor;
    private static int fontMessageMask = -1 >>> 136 | -1 << ~136 + 1;
    private static long fontMessageKey = Long.reverse(-5266286982914125553L);
    private static float scaleNoiseDivisor;
    private static int scaleStart;
    private static int glyphOffsetX;
    private static int textMessageMask;
    private static float targetWidth;

    /**
     * Source of every random choice made in this class: scale noise, skew side, glyph rotation and
     * spacing, wave settings and kernel weights.
     */
    private final Random random;
    private final int seed;
    private final int offset = defaultOffset;
    /**
     * Colour that clearRect in prepare fills with, so the text is painted over a white field.
     */
    private final Color background = Color.WHITE;

    /**
     * The Random is stored without a null check; a null one fails with a NullPointerException at
     * the first draw inside jitterGlyphs.
     */
    public TextCaptchaRenderer(Random random) {
        seed = defaultSeed;
        this.random = random;
    }

    /**
     * Arguments are checked before any image is allocated, and each error text is produced only on
     * its failure path; the returned image is the output of applyWarp, not the image the text was
     * drawn on.
     */
    public BufferedImage render(Font font, Color fontColor, String text) {
        if (font == null) {
            throw new IllegalArgumentException(fontErrorMessage(fontMessageSlot & fontMessageMask, fontMessageKey));
        }
        if (fontColor == null) {
            throw new IllegalArgumentException(colorErrorMessage(colorMessageSlot, colorMessageKey ^ colorMessageMask));
        }
        // Null is tested first, so length() is never called on null; text shorter than
        // minTextLength is rejected the same way.
        if (text == null || text.length() < minTextLength) {
            throw new IllegalArgumentException(textErrorMessage(textMessageSlot & textMessageMask, textMessageKey));
        }

        BufferedImage image = createImage();
        Graphics g = image.getGraphics();
        try {
            // prepare and drawText run inside the try so the graphics context is disposed even
            // when drawing throws, for example when prepare rejects a non-Graphics2D context.
            Graphics2D g2 = prepare(g, font, fontColor);
            drawText(g2, text);
        } finally {
            g.dispose();
        }
        // Warping happens after dispose because it works on the pixels alone and creates its own
        // destination images.
        return applyWarp(image);
    }

    /**
     * Throws IllegalStateException when the context is not a Graphics2D, with the context's string
     * form placed between the decrypted prefix and suffix.
     */
    protected Graphics2D prepare(Graphics g, Font font, Color color) {
        if (!(g instanceof Graphics2D)) {
            throw new IllegalStateException(graphicsErrorPrefix(graphicsPrefixSlot, graphicsPrefixKey) + g
                    + graphicsErrorSuffix(graphicsSuffixSlot, graphicsSuffixKey ^ graphicsSuffixMask));
        }

        Graphics2D g2 = (Graphics2D) g;
        applyHints(g2);
        // Colour, background and font are set before clearRect and before drawText, since
        // clearRect fills with the background colour and drawText reads the font back through
        // getFont.
        g2.setColor(color);
        g2.setBackground(background);
        g2.setFont(font);
        g2.clearRect(clearX, clearY, clearWidth, clearHeight);
        return g2;
    }

    /**
     * Sets the hints before any text is measured; the text antialiasing and fractional metrics
     * hints change the FontRenderContext that drawText uses to build and measure the glyph vector.
     */
    protected void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    protected void drawText(Graphics2D g, String text) {
        Font font = g.getFont();

        FontRenderContext frc = g.getFontRenderContext();

        // Glyphs are jittered before measurement, so the pixel bounds below include each glyph's
        // rotation and shifted position.
        GlyphVector vector = font.createGlyphVector(frc, text);
        jitterGlyphs(g, text, vector);

        // Bounds are measured with the glyph vector placed at baselineOffset; if the text has no
        // visible pixels, w or h is zero and the float divisions below yield infinity rather than
        // throwing.
        Rectangle bounds = vector.getPixelBounds(null, 0, baselineOffset);
        float w = (float) bounds.getWidth();
        float h = (float) bounds.getHeight();

        int tx = scaleStart;
        // Each scale is the target size over the measured size times a random factor in [scaleMin,
        // scaleMin + 1/scaleNoiseDivisor); with a target of 100, a measured width of 50 and a
        // factor of 0.9, sx is 1.8.
        float sx = targetWidth / w * (scaleMin + (random.nextFloat() / scaleNoiseDivisor)) * 1;
        float sy = targetHeight / h * (scaleMinY + (random.nextFloat() / scaleNoiseDivisorY)) * 1;

        // Translating before scaling keeps the offset in image pixels; it centers the scaled
        // block, so a width of 200 and a scaled text width of 180 give a left shift of 10.
        g.translate((centerWidth - w * sx) / 2, (centerHeight - h * sy) / 2);
        g.scale(sx, sy);

        float bx = (float) bounds.getX();
        float by = (float) bounds.getY();
        // The sign of a draw minus the threshold picks a left or right offset of fixed size; when
        // the draw equals the threshold, signum is zero and that offset vanishes, and for y the
        // constant skewOffsetY is still added.
        float sxx = Math.signum(random.nextFloat() - skewThresholdX) * 1 * skewAmplitudeX / skewDivisorX;
        float sxy = Math.signum(random.nextFloat() - sideThresholdY) * 1 * skewAmplitudeY / skewDivisorY + skewOffsetY;

        // Subtracting bx and by moves the measured top-left corner to the origin; the outline is
        // offset further by the random skew, so it appears as a displaced stroked copy behind the
        // filled glyphs drawn next.
        Shape outline = vector.getOutline(sxx - bx, sxy - by);
        g.draw(outline);
        g.drawGlyphVector(vector, -bx, baselineY - by);
    }

    /**
     * Rotation starts as a random angle and drifts by deltaRotation per glyph; deltaRotation takes
     * the sign of the starting angle and is divided by the glyph count, so the total drift over
     * the text does not grow with its length.
     */
    protected void jitterGlyphs(Graphics2D g, String text, GlyphVector vector) {
        int n = vector.getNumGlyphs();

        Point2D.Double previous = null;
        Rectangle2D previousBounds = null;

        double rotation = (random.nextDouble() - angleCenter) * angleScale / angleDivisor;
        double deltaRotation = Math.signum(rotation) * (random.nextDouble() * shearBase * shearScale / shearDivisor / n);

        int strikeOffset = glyphOffsetX;

        // With no glyphs the loop body never runs, so the division by n above has no effect on the
        // output.
        for (int i = glyphStart; i < n; i++) {
            // The transform is built from the rotation before this glyph's increment, so the first
            // glyph gets the initial angle and each later one the angle after one more step.
            AffineTransform transform = AffineTransform.getRotateInstance(rotation);
            if (random.nextDouble() < flipChance) {
                // The scaled delta is kept for all following glyphs, because deltaRotation is
                // never reset inside the loop.
                deltaRotation *= flipFactor;
            }
            rotation += deltaRotation;

            // The transform is set before reading visual bounds so the bounds reflect the rotated
            // shape.
            vector.setGlyphTransform(i, transform);
            Point2D position = vector.getGlyphPosition(i);
            Rectangle2D glyphVisualBounds = vector.getGlyphVisualBounds(i).getBounds2D();

            Point2D.Double current;
            if (previous == null) {
                // Subtracting the visual left edge from the position puts the first glyph's
                // visible left edge at x = 0.
                current = new Point2D.Double(position.getX() - glyphVisualBounds.getX(), position.getY());
            } else {
                // Places this glyph's visible left edge at the previous glyph's right edge minus
                // an overlap sized from the narrower of the two; with previous maxX 30, a left
                // edge 2 right of the origin, widths 12 and 10 and a factor of 0.2, x is 30 - 2 -
                // 2 = 26 and the visible edge lands at 28.
                double distance = previousBounds.getMaxX() + position.getX() - glyphVisualBounds.getX()
                        - Math.min(previousBounds.getWidth(), glyphVisualBounds.getWidth())
                        * (random.nextDouble() / jitterDivisor + jitterOffset);
                current = new Point2D.Double(distance, position.getY());
            }

            vector.setGlyphPosition(i, current);
            previous = current;
            // Bounds are read again after the move so the next glyph overlaps against this glyph's
            // new position, not its original one.
            previousBounds = vector.getGlyphVisualBounds(i).getBounds2D();
        }
    }

    /**
     * Each call allocates a new image, which lets applyWarp give the warper and ConvolveOp a
     * destination distinct from their source; ConvolveOp rejects a destination that is the same
     * image as its source.
     */
    protected BufferedImage createImage() {
        return new BufferedImage(imageWidth, imageHeight, imageType);
    }

    protected BufferedImage applyWarp(BufferedImage image) {
        // Both wave settings get a random amplitude and a random second term, the y wave's
        // starting from baseY2, and the third argument ties each wave to the image height or width
        // through its divisor.
        WaveParameters waveX = new WaveParameters(random.nextDouble() * ampX1 * scaleX1, (random.nextDouble() * ampY1 + 1) * scaleY1, image.getHeight() / heightDivisor);
        WaveParameters waveY = new WaveParameters(random.nextDouble() * ampX2 * scaleX2, (baseY2 + random.nextDouble() * ampY2) * scaleY2, image.getWidth() / widthDivisor);
        ImageWarper warper = new ImageWarper(waveX, waveY);
        image = warper.warp(image, createImage());

        // Kernel requires at least kernelWidth times kernelHeight values, so kernelSize must not
        // be smaller than that product.
        float[] kernelData = new float[kernelSize];
        fillRandom(kernelData);

        Kernel kernel = new Kernel(kernelWidth, kernelHeight, kernelData);
        // edgeCondition selects how ConvolveOp treats pixels near the border, where the kernel
        // would reach outside the image.
        ConvolveOp convolveOp = new ConvolveOp(kernel, edgeCondition, null);
        return convolveOp.filter(image, createImage());
    }

    /**
     * Fills the array with uniform draws from fillStart and divides from normStart by their total,
     * so the weights sum to one and the blur keeps overall brightness; draws 0.2 and 0.6 give a
     * sum of 0.8 and weights 0.25 and 0.75.
     */
    protected void fillRandom(float[] arr) {
        float sum = 0;
        for (int i = fillStart; i < arr.length; i++) {
            arr[i] = random.nextFloat();
            sum += arr[i];
        }
        for (int i = normStart; i < arr.length; i++) {
            arr[i] /= sum;
        }
    }

    /**
     * Sets up a DES decryption cipher from tableKey with a zero IV and fills encoded; with rounds
     * at 1, only case 0 runs, filling slots 0 to 4.
     */
    private static void initTables() {
        try {
            tableKey = -1113580599940589767L;
            long key = tableKey ^ 0x6e4c369591094e7dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            // Key bytes are taken most significant first: shifting left by i*8 and then unsigned
            // right by 56 isolates byte i, so a key of 0x0102030405060708 yields bytes 01 through
            // 08.
            raw[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encoded[0] = Cipher7.restore("", (byte) 3, 69);
                        encoded[1] = ErrorMessageDecoder.unmask("", (byte) 3, 70);
                        encoded[2] = StringDecoderE.decode("", (byte) 3, 66);
                        encoded[3] = StringDecoderF.unpack("", (byte) 3, 65);
                        encoded[4] = Cipher1.unpack("", (byte) 3, 65);
                        break;
                    case 1:
                        encoded[0] = Cipher2.decode("", (byte) 3, 66);
                        encoded[1] = StringDecoderB.expand("", (byte) 3, 68);
                        encoded[2] = Cipher24.expand("", (byte) 3, 68);
                        encoded[3] = StringDecoderK.unmask("", (byte) 3, 70);
                        encoded[4] = Cipher1.unmask("", (byte) 3, 70);
                        break;
                    case 2:
                        encoded[0] = DebugMessages.restore("", (byte) 3, 69);
                        break;
                    case 4:
                        encoded[0] = ProtocolTextDecoder.decode("", (byte) 3, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged in type and
            // surfaces to the first user of the class as an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the table entry in the given slot.
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is unmasked with 0x54 and the same constant initTables uses; this
        // happens before the cache check, so a cache hit costs only this and one array read.
        key = key ^ 0x54L ^ 0x6e4c369591094e7dL;
        if (cache[slot] != null) {
            return cache[slot];
        }
        Cipher cipher;
        SecretKeyFactory skf;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 37, 66));
        }
        byte[] raw = new byte[8];
        for (int i2 = 0; i2 < 8; i2 = i2 + 1) {
            if (i2 == 0) {
                raw[0] = (byte)(key >>> 56);
                continue;
            }
            // Same big-endian byte split as in initTables, with byte 0 handled separately.
            raw[i2] = (byte)(key << i2 * 8 >>> 56);
        }
        cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
        // The stored text is Base64-decoded, decrypted and read as UTF-8, and the result is cached
        // so later calls for this slot skip the cipher entirely.
        cache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[slot])), StandardCharsets.UTF_8);
        return cache[slot];
    }

    static {
        // Assigns every constant before allocating the two arrays and calling initTables, since
        // initTables writes into encoded and a() reads cache; reordering these steps would leave
        // them null when first used.
        colorMessageSlot = Integer.reverse(Integer.MIN_VALUE);
        colorMessageKey = Long.reverse(-7139784427900251889L);
        colorMessageMask = Long.reverse(3026418949592973312L);
        minTextLength = Integer.reverse(Integer.MIN_VALUE);
        textMessageSlot = Integer.reverse(1073741824);
        textMessageMask = Integer.reverse(-1);
        textMessageKey = Long.reverse(-5266286982914125553L);
        imageWidth = Integer.reverse(1845493760);
        imageHeight = Integer.reverse(1845493760);
        imageType = (10 >>> 193 | 10 << -193) & ~0;
        graphicsPrefixSlot = 201326592 >>> 58 | 201326592 << ~58 + 1;
        graphicsPrefixKey = Long.reverse(-5266286982914125553L);
        graphicsSuffixSlot = Integer.reverse(536870912);
        graphicsSuffixKey = Long.reverse(-7139784427900251889L);
        graphicsSuffixMask = Long.reverse(3026418949592973312L);
        clearX = Integer.reverse(0);
        clearY = 0 >>> 107 | 0 << -107;
        clearWidth = (7552 >>> 102 | 7552 << -102) & ~0;
        clearHeight = Integer.reverse(1845493760);
        baselineOffset = Float.intBitsToFloat(Integer.reverse(14146));
        scaleStart = 32768 >>> 111 | 32768 << ~111 + 1;
        targetWidth = Float.intBitsToFloat(-1157627888 >>> 134 | -1157627888 << -134);
        scaleNoiseDivisor = Float.intBitsToFloat((537600 >>> 213 | 537600 << -213) & ~0);
        scaleMin = Float.intBitsToFloat(1675037247 >>> 8 | 1675037247 << -8);
        targetHeight = Float.intBitsToFloat(Integer.reverse(14146));
        scaleNoiseDivisorY = Float.intBitsToFloat((2150400 >>> 55 | 2150400 << ~55 + 1) & ~0);
        scaleMinY = Float.intBitsToFloat(1059984507 >>> 128 | 1059984507 << -128);
        centerWidth = Float.intBitsToFloat((2192896 >>> 87 | 2192896 << ~87 + 1) & ~0);
        centerHeight = Float.intBitsToFloat(Integer.reverse(14146));
        skewThresholdX = Float.intBitsToFloat(Integer.reverse(252));
        skewAmplitudeX = Float.intBitsToFloat((196083713 >>> 162 | 196083713 << ~162 + 1) & ~0);
        skewDivisorX = Float.intBitsToFloat(Integer.reverse(4802));
        sideThresholdY = Float.intBitsToFloat(Integer.reverse(252));
        skewAmplitudeY = Float.intBitsToFloat(392167426 >>> 195 | 392167426 << ~195 + 1);
        skewDivisorY = Float.intBitsToFloat((68144 >>> 210 | 68144 << -210) & ~0);
        skewOffsetY = Float.intBitsToFloat(Integer.reverse(14146));
        baselineY = Float.intBitsToFloat((784334852 >>> 132 | 784334852 << -132) & ~0);
        angleCenter = Double.longBitsToDouble(Long.reverse(2044L));
        angleScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        angleDivisor = Double.longBitsToDouble(Long.reverse(1026L));
        shearBase = Double.longBitsToDouble(Long.reverse(4098L));
        shearScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        shearDivisor = Double.longBitsToDouble(Long.reverse(1026L));
        glyphOffsetX = (1073741824 >>> 158 | 1073741824 << -158) & ~0;
        glyphStart = Integer.reverse(0);
        flipChance = Double.longBitsToDouble(Long.reverse(3068L));
        flipFactor = Double.longBitsToDouble(Long.reverse(4093L));
        jitterDivisor = Double.longBitsToDouble(Long.reverse(11266L));
        jitterOffset = Double.longBitsToDouble(Long.reverse(1335139342408125436L));
        ampX1 = Double.longBitsToDouble(Long.reverse(2L));
        scaleX1 = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        ampY1 = Double.longBitsToDouble(Long.reverse(2L));
        scaleY1 = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        heightDivisor = Double.longBitsToDouble(Long.reverse(9218L));
        ampX2 = Double.longBitsToDouble(Long.reverse(2L));
        scaleX2 = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        baseY2 = Double.longBitsToDouble(Long.reverse(2L));
        ampY2 = Double.longBitsToDouble(Long.reverse(2L));
        scaleY2 = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        widthDivisor = Double.longBitsToDouble(Long.reverse(39426L));
        kernelSize = Integer.reverse(-1879048192);
        kernelWidth = (6291456 >>> 181 | 6291456 << -181) & ~0;
        kernelHeight = Integer.reverse(-1073741824);
        edgeCondition = Integer.reverse(Integer.MIN_VALUE);
        fillStart = 0 >>> 15 | 0 << ~15 + 1;
        normStart = 0 >>> 117 | 0 << -117;
        defaultOffset = (59 >>> 63 | 59 << ~63 + 1) & ~0;
        defaultSeed = (-2147483619 >>> 62 | -2147483619 << ~62 + 1) & ~0;
        cacheSize = 327680 >>> 48 | 327680 << ~48 + 1;
        encodedSize = (10 >>> 33 | 10 << ~33 + 1) & ~0;
        // cache and encoded are sized from cacheSize and encodedSize, so every slot passed to a()
        // must be below both.
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        TextCaptchaRenderer.initTables();
    }

    // Bootstrap for the message call sites: binds them to the static lookup method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is the lookup method adapted by asType to the
        // requested type; any lookup or adaptation failure is rethrown as a RuntimeException
        // naming the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(TextCaptchaRenderer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.restore("",
                    (byte) 122, 69), TextCaptchaRenderer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessages.decipher("",
                    (byte) 122, 67) + name + LinkMessageParts.decode("", (byte) 122, 66)
                    + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the original Throwable propagates as
     * is without being declared; the RuntimeException return type only lets callers write throw
     * rethrow(...), and the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once through bootstrapHandle; a LinkageError is stored in the cell too, so
     * later calls rethrow the same error rather than retrying. The String cast fixes the exact
     * (int, long) String type that invokeExact requires.
     */
    private static String fontErrorMessage(int slot, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all message sites; reflective failures are
     * converted by failure so that, like other linkage errors, they are cached and rethrown on
     * each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TextCaptchaRenderer.class, "", bootstrapType()),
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
     * Matches bootstrap's signature, which findStatic needs to find the method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the signature of a(int, long); Linkage.site rejects a call site whose target type
     * differs from this.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as fontErrorMessage, using cell 2 for the colour error text.
     */
    private static String colorErrorMessage(int slot, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking as fontErrorMessage, using cell 3 for the text error message.
     */
    private static String textErrorMessage(int slot, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 4 for the text placed before the context in prepare's error.
     */
    private static String graphicsErrorPrefix(int slot, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 5 for the text placed after the context in prepare's error.
     */
    private static String graphicsErrorSuffix(int slot, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call site targets, one cell per call site.
    private static final class Linkage {
        /**
         * Six cells: 0 and 2 to 5 hold the message call sites and 1 holds the bootstrap handle; a
         * cell stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the cell's current value is returned,
         * so when two threads race, both use whichever Linkage was stored first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error when linking failed, making a failed link fail the same way on
         * every later call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it produced a CallSite
         * whose target type equals the requested type; Errors pass through unchanged and any other
         * failure is wrapped in BootstrapMethodError.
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
         * Maps a reflective exception to the matching LinkageError subtype, preferring a cause
         * that already is one; a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * with the same message and the exception itself as cause.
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
         * Same unchecked rethrow as the outer rethrow, letting the message methods pass any target
         * failure on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
