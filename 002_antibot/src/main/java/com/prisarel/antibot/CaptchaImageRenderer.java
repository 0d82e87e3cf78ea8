/*
 * Renders a text challenge into a distorted image. createCaptcha validates its inputs and draws
 * onto a fresh canvas from createImage; distortGlyphs rotates and overlaps the letters, drawText
 * scales and centers them, and applyDistortion warps the picture and smooths it with a random
 * convolution kernel. Every random choice comes from the one Random given to the constructor.
 * Error messages for bad input come from the site$ methods, which link a call site once per slot
 * and then reuse it, while a decrypts and caches strings that the static initializer loads into
 * encodedStrings.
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

/**
 * Each instance holds only its Random and a white background; all sizes and tuning values are
 * static fields below, shared by every instance.
 */
public class CaptchaImageRenderer {

    /**
     * The only source of randomness for glyph rotation, spacing, scaling, offsets, warp parameters
     * and kernel weights. A seeded instance repeats the same choices for the same text and font.
     * Draws are consumed in a fixed order, so adding or moving any nextX call changes every later
     * value.
     */
    private final Random random;
    /**
     * Used by clearRect in prepareGraphics, so the canvas starts white before any text is drawn.
     */
    private final Color background = Color.WHITE;

    public CaptchaImageRenderer(Random random) {
        this.random = random;
    }

    /**
     * Checks all arguments before allocating anything: a null font or color, or text shorter than
     * minTextLength, raises IllegalArgumentException with a message from a site$ lookup. The
     * Graphics is disposed in finally even if drawing throws, and distortion runs only afterward,
     * on the finished image.
     */
    public BufferedImage createCaptcha(Font font, Color color, String text) {
        if (font == null) throw new IllegalArgumentException(site$2(nullFontId, nullMessageSeed));
        if (color == null) throw new IllegalArgumentException(site$3(nullColorFlags & nullColorMask, nullColorSeed));
        if (text == null || text.length() < minTextLength) throw new IllegalArgumentException(site$4(textId, textSeed));

        BufferedImage image = createImage();
        Graphics graphics = image.getGraphics();
        try {
            Graphics2D graphics2D = prepareGraphics(graphics, font, color);
            drawText(graphics2D, text);
        } finally {
            graphics.dispose();
        }
        // applyDistortion returns a new image; the one drawn here is only its input.
        return applyDistortion(image);
    }

    /**
     * Called three times per captcha (canvas, warp target, convolution target), so the warp target
     * and the filter target always match the source in width, height and type.
     */
    protected BufferedImage createImage() {
        return new BufferedImage(imageWidth, imageHeight, imageType);
    }

    /**
     * Fails with IllegalStateException when the context is not a Graphics2D; the message places
     * the offending object between two looked-up message parts.
     */
    protected Graphics2D prepareGraphics(Graphics graphics, Font font, Color color) {
        if (!(graphics instanceof Graphics2D)) {
            throw new IllegalStateException(site$0(graphicsPrefixId, graphicsPrefixSeed) + graphics + site$1(graphicsSuffixFlags & graphicsSuffixMask, graphicsSuffixSeed));
        }

        Graphics2D graphics2D = (Graphics2D) graphics;
        applyRenderingHints(graphics2D);
        graphics2D.setColor(color);
        // The background must be set before clearRect, which paints with the background color
        // rather than the drawing color.
        graphics2D.setBackground(background);
        graphics2D.setFont(font);
        // Covers only the rectangle given by the clear* fields; pixels outside it keep the image's
        // initial contents.
        graphics2D.clearRect(clearX, clearY, clearWidth, clearHeight);
        return graphics2D;
    }

    /**
     * Requests antialiased, quality-oriented rendering. Hints are advisory, so a Graphics2D may
     * ignore any of them.
     */
    protected void applyRenderingHints(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    protected void drawText(Graphics2D graphics, String text) {
        // Glyphs are laid out with the current font and render context, so prepareGraphics must
        // have set the font first.
        GlyphVector glyphVector = graphics.getFont().createGlyphVector(graphics.getFontRenderContext(), text);
        // Distortion runs before measuring, so the pixel bounds below include the rotated and
        // overlapped letters.
        distortGlyphs(graphics, text, glyphVector);
        // Measures the laid-out text as if drawn at x 0 on baseline baselineY; bounds.x and
        // bounds.y are reused below to move the text's top-left pixel to the origin.
        Rectangle bounds = glyphVector.getPixelBounds(null, 0, baselineY);
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();
        int textHeight = fontSize;
        // Each scale divides a base size by the measured size and multiplies by a random factor
        // between scaleMin and scaleMin plus 1/scaleJitter, because nextFloat is in [0,1). Text
        // with zero width or height gives a non-finite scale rather than an exception.
        float scaleX = (scaleBase / width) * (random.nextFloat() / scaleJitter + scaleMin) * 1.0f;
        float scaleY = (heightBase / height) * (random.nextFloat() / heightJitter + heightMin) * 1.0f;
        // Centers the scaled text. For example, text 200 units wide scaled by 0.5 on a 300-unit
        // canvas leaves 200 spare units, so it starts at x 100.
        float translateX = (canvasWidth - width * scaleX) / 2.0f;
        float translateY = (canvasHeight - height * scaleY) / 2.0f;
        // Translation comes before scaling, so the offsets are in canvas units while everything
        // drawn afterward is scaled.
        graphics.translate(translateX, translateY);
        graphics.scale(scaleX, scaleY);

        // Math.signum turns each random draw into -1, 0 or 1, so the outline shifts by a fixed
        // amount in a random direction rather than by a random distance. The y shift also adds
        // waveOffset.
        float noisyTextX = (float) (Math.signum(random.nextFloat() - noiseThreshold) * 1.0f * noiseAmplitude / noiseScale);
        float noisyTextY = (float) (Math.signum(random.nextFloat() - waveThreshold) * 1.0f * waveAmplitude / waveScale + waveOffset);
        float strokeTranslateX = (float) bounds.getX();
        float strokeTranslateY = (float) bounds.getY();
        // Draws only the letter outlines, offset from the filled glyphs drawn next, which gives a
        // doubled edge. Subtracting the bounds origin puts the text's top-left pixel at the
        // transformed origin.
        graphics.draw(glyphVector.getOutline(noisyTextX - strokeTranslateX, noisyTextY - strokeTranslateY));

        float shear = shearBase;
        // Fills the same glyphs on top of the outline, without the random shift and moved only by
        // shearBase vertically.
        graphics.drawGlyphVector(glyphVector, -strokeTranslateX, shear - strokeTranslateY);
    }

    /**
     * Rewrites each glyph's transform and position inside the glyph vector in place, so drawText
     * sees the changed layout.
     */
    protected void distortGlyphs(Graphics2D graphics, String text, GlyphVector glyphVector) {
        int glyphCount = glyphVector.getNumGlyphs();

        Point2D.Double previousLetterPosition = null;
        Rectangle2D previousLetterBounds = null;

        // The start angle is a random draw centered on jitterCenter and scaled by warpBaseA /
        // warpDivisorA. The step takes the same sign, so later letters keep turning the way the
        // first one leans. Dividing by glyphCount keeps the total drift similar for short and long
        // text. With no glyphs the division gives a non-finite double, but the loop never runs.
        double rotationAngle = (random.nextDouble() - jitterCenter) * warpBaseA / warpDivisorA;
        double rotationStep = Math.signum(rotationAngle) * (random.nextDouble() * glyphSpacing * glyphSpacingScale / glyphSpacingDivisor / (double) glyphCount);

        int offset = glyphOffset;
        int glyphI = firstGlyphIndex;
        for (; glyphI < glyphCount; ++glyphI) {
            // The transform uses the angle from before this iteration's increment, so the first
            // glyph gets exactly the start angle.
            AffineTransform transform = AffineTransform.getRotateInstance(rotationAngle);

            // With probability rotationChance the step is scaled by rotationStepFactor. The change
            // carries over to every later glyph because rotationStep is never reset.
            if (random.nextDouble() < rotationChance) {
                rotationStep *= rotationStepFactor;
            }

            rotationAngle += rotationStep;

            glyphVector.setGlyphTransform(glyphI, transform);
            // Position and visual bounds are read after the new transform is set, so the bounds
            // describe the rotated glyph.
            Point2D pos = glyphVector.getGlyphPosition(glyphI);
            Rectangle2D bounds = glyphVector.getGlyphVisualBounds(glyphI).getBounds2D();
            Point2D.Double currentLetterPosition;
            // The first glyph is moved so that its visual left edge lands at x 0.
            if (previousLetterPosition == null) {
                currentLetterPosition = new Point2D.Double(pos.getX() - bounds.getX(), pos.getY());
            } else {
                // Each later glyph starts at the previous glyph's right edge minus a random share
                // of the narrower width. For example, with the previous glyph ending at 40, widths
                // 12 and 10, and a factor of 0.3, the overlap is 3 and the new left edge is 37.
                currentLetterPosition = new Point2D.Double(previousLetterBounds.getMaxX() + pos.getX() - bounds.getX() - Math.min(previousLetterBounds.getWidth(), bounds.getWidth()) * (random.nextDouble() / spacingRandomDivisor + spacingRandomOffset), pos.getY());
            }

            glyphVector.setGlyphPosition(glyphI, currentLetterPosition);

            previousLetterPosition = currentLetterPosition;
            // Bounds are read again after repositioning, so the next glyph is placed against this
            // glyph's final right edge and not its original one.
            previousLetterBounds = glyphVector.getGlyphVisualBounds(glyphI).getBounds2D();
        }
    }

    protected BufferedImage applyDistortion(BufferedImage image) {
        // Both WrappedPoint objects get random parameters, with the third value tied to the image
        // height in the first and to the width in the second. Each stage writes into a fresh image
        // from createImage.
        WrappedPoint frequency1 = new WrappedPoint(random.nextDouble() * warpScaleA * warpFactorA, (1.0 + random.nextDouble() * warpScaleB) * warpFactorB, image.getHeight() / warpDivisorB);
        WrappedPoint frequency2 = new WrappedPoint(random.nextDouble() * warpScaleC * warpFactorC, (warpScaleD + random.nextDouble() * warpScaleE) * warpFactorD, image.getWidth() / warpDivisorC);
        image = new WaveImageDistorter(frequency1, frequency2).distort(image, createImage());

        // Kernel requires at least kernelWidth * kernelHeight values and throws
        // IllegalArgumentException otherwise.
        float[] kernel = new float[kernelLength];
        fillKernel(kernel);
        // convolveFlags is passed as the edge condition, which decides how border pixels the
        // kernel cannot fully cover are handled. No rendering hints are given.
        ConvolveOp op = new ConvolveOp(new Kernel(kernelWidth, kernelHeight, kernel), convolveFlags, null);
        return op.filter(image, createImage());
    }

    /**
     * Fills the kernel with random weights and divides each by their sum. When both loops cover
     * the same entries, the weights total 1 and overall brightness is kept: draws 0.5, 0.5, 1.0
     * become 0.25, 0.25, 0.5. A sum of zero would make every entry NaN.
     */
    protected void fillKernel(float[] kernel) {
        float weight = 0.0f;
        for (int i = firstKernelIndex; i < kernel.length; ++i) {
            kernel[i] = random.nextFloat();
            weight += kernel[i];
        }
        for (int i = secondKernelIndex; i < kernel.length; ++i) {
            kernel[i] /= weight;
        }
    }

    private final int seed = decryptSeed;
    private final int marker = markerBase;

    /**
     * These statics are evaluated during class initialization in declaration order, before the
     * static block at the end, so initStrings and every instance method see them already set. They
     * are not final.
     */
    private static int nullFontId = Integer.reverse(0);
    private static long nullMessageSeed = Long.reverse(-7530886463931571484L);

    private static int nullColorMask = Integer.reverse(-1);
    private static int nullColorFlags = Integer.reverse(Integer.MIN_VALUE);
    private static long nullColorSeed = Long.reverse(-7530886463931571484L);
    private static int minTextLength = 4194304 >>> 86 | 4194304 << ~86 + 1;
    private static int textId = 536870912 >>> 28 | 536870912 << ~28 + 1;
    private static long textSeed = Long.reverse(-7530886463931571484L);
    /**
     * imageWidth, imageHeight and imageType define every image createImage returns. clearWidth and
     * clearHeight are set separately, so the cleared area need not match the image size.
     */
    private static int imageWidth = 944 >>> 99 | 944 << ~99 + 1;
    private static int imageHeight = 241664 >>> 203 | 241664 << ~203 + 1;
    private static int imageType = 2560 >>> 105 | 2560 << ~105 + 1;
    private static int graphicsPrefixId = (24 >>> 67 | 24 << ~67 + 1) & ~0;
    private static long graphicsPrefixSeed = Long.reverse(-7530886463931571484L);
    private static int graphicsSuffixFlags = 1024 >>> 168 | 1024 << ~168 + 1;
    private static int graphicsSuffixMask = Integer.reverse(-1);
    private static long graphicsSuffixSeed = Long.reverse(-7530886463931571484L);
    private static int clearX = 0 >>> 206 | 0 << ~206 + 1;
    private static int clearY = Integer.reverse(0);
    private static int clearWidth = (1888 >>> 132 | 1888 << -132) & ~0;
    private static int clearHeight = (-335544320 >>> 153 | -335544320 << -153) & ~0;
    /**
     * Float and double tunings are built from raw bit patterns, so changing one requires the
     * matching IEEE 754 pattern, not a decimal literal.
     */
    private static float baselineY = Float.intBitsToFloat(Integer.reverse(14146));
    private static int fontSize = (8192 >>> 173 | 8192 << ~173 + 1) & ~0;
    private static float scaleBase = Float.intBitsToFloat(1096448 >>> 54 | 1096448 << ~54 + 1);
    private static float scaleJitter = Float.intBitsToFloat(Integer.reverse(1410));
    private static float scaleMin = Float.intBitsToFloat(Integer.reverse(1357629180));
    private static float heightBase = Float.intBitsToFloat(35086336 >>> 91 | 35086336 << ~91 + 1);
    private static float heightJitter = Float.intBitsToFloat(Integer.reverse(1410));
    private static float heightMin = Float.intBitsToFloat(1374485688 >>> 18 | 1374485688 << ~18 + 1);
    private static float canvasWidth = Float.intBitsToFloat(1122762752 >>> 0 | 1122762752 << -0);
    private static float canvasHeight = Float.intBitsToFloat(8566 >>> 79 | 8566 << ~79 + 1);
    private static float noiseThreshold = Float.intBitsToFloat(516096 >>> 181 | 516096 << ~181 + 1);
    private static float noiseAmplitude = Float.intBitsToFloat(68528 >>> 18 | 68528 << ~18 + 1);
    private static float noiseScale = Float.intBitsToFloat(Integer.reverse(4802));
    private static float waveThreshold = Float.intBitsToFloat(-536870905 >>> 165 | -536870905 << -165);
    private static float waveAmplitude = Float.intBitsToFloat(Integer.reverse(14146));
    private static float waveScale = Float.intBitsToFloat(341835778 >>> 227 | 341835778 << ~227 + 1);
    private static float waveOffset = Float.intBitsToFloat(4283 >>> 238 | 4283 << ~238 + 1);
    private static float shearBase = Float.intBitsToFloat(8566 >>> 175 | 8566 << -175);
    private static double jitterCenter = Double.longBitsToDouble(Long.reverse(2044L));
    private static double warpBaseA = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double warpDivisorA = Double.longBitsToDouble(Long.reverse(1026L));
    private static double glyphSpacing = Double.longBitsToDouble(Long.reverse(4098L));
    private static double glyphSpacingScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double glyphSpacingDivisor = Double.longBitsToDouble(Long.reverse(1026L));
    private static int glyphOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int firstGlyphIndex = Integer.reverse(0);
    private static double rotationChance = Double.longBitsToDouble(Long.reverse(3068L));
    private static double rotationStepFactor = Double.longBitsToDouble(Long.reverse(4093L));
    private static double spacingRandomDivisor = Double.longBitsToDouble(Long.reverse(11266L));
    private static double spacingRandomOffset = Double.longBitsToDouble(Long.reverse(1335139342408125436L));
    private static double warpScaleA = Double.longBitsToDouble(Long.reverse(2L));
    private static double warpFactorA = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double warpScaleB = Double.longBitsToDouble(Long.reverse(2L));
    private static double warpFactorB = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double warpDivisorB = Double.longBitsToDouble(Long.reverse(9218L));
    private static double warpScaleC = Double.longBitsToDouble(Long.reverse(2L));
    private static double warpFactorC = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double warpScaleD = Double.longBitsToDouble(Long.reverse(2L));
    private static double warpScaleE = Double.longBitsToDouble(Long.reverse(2L));
    private static double warpFactorD = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static double warpDivisorC = Double.longBitsToDouble(Long.reverse(39426L));
    private static int kernelLength = 150994944 >>> 56 | 150994944 << ~56 + 1;
    private static int kernelWidth = 100663296 >>> 89 | 100663296 << ~89 + 1;
    private static int kernelHeight = 48 >>> 132 | 48 << -132;
    private static int convolveFlags = 524288 >>> 19 | 524288 << ~19 + 1;
    private static int firstKernelIndex = (0 >>> 179 | 0 << ~179 + 1) & ~0;
    private static int secondKernelIndex = Integer.reverse(0);
    private static int decryptSeed = Integer.reverse(1845493760);
    private static int markerBase = (123731968 >>> 180 | 123731968 << -180) & ~0;
    /**
     * cacheSize and encryptedSize size the two string arrays. Each must exceed every id passed to
     * a and every index written in initStrings, or array access fails.
     */
    private static int cacheSize = Integer.reverse(-1610612736);
    private static int encryptedSize = Integer.reverse(-1610612736);

    /**
     * Assigned by initStrings during class initialization.
     */
    private static long keySeed;

    // Resolved by name through the call-site bootstrap.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the seed by XOR with two constants, so the same seed always yields
        // the same key.
        long key = seed ^ 8L ^ 0x69c255ed15562aabL;
        // Decrypts only on the first request for an id and stores the text in decryptedCache;
        // later calls return the stored string. Two threads racing on one id may both decrypt, but
        // they write identical text.
        if (decryptedCache[id] == null) {
            Cipher ciperD;
            SecretKeyFactory skfD;
            try {
                ciperD = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skfD = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure becomes an unchecked RuntimeException, so the checked
                // algorithm exceptions never reach callers from this step.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 76, 67));
            }
            // Spreads the 64-bit key over 8 bytes, most significant first: byte i is (key << 8i)
            // >>> 56. For key 0x0102030405060708 the bytes are 01 through 08.
            byte[] ekeyD = new byte[8];
            ekeyD[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                ekeyD[i] = (byte) (key << i * 8 >>> 56);
            }
            ciperD.init(Cipher.DECRYPT_MODE, skfD.generateSecret(new DESKeySpec(ekeyD)), new IvParameterSpec(new byte[8]));
            // The input is the Base64-decoded entry, and the plaintext bytes are read as UTF-8.
            decryptedCache[id] = new String(ciperD.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decryptedCache[id];
    }

    /**
     * Indexed by the id argument of a; null means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache = new String[cacheSize];

    /**
     * Filled by initStrings during class initialization; a reads from it by id.
     */
    private static String[] encodedStrings = new String[encryptedSize];

    private static void initStrings() {
        try {
            // keySeed is assigned here, during class initialization, before any string lookup can
            // run.
            keySeed = 2829933518385528545L;
            long key = keySeed ^ 0x69c255ed15562aabL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringCodec.decode("", (byte) 82, 67);
                        encodedStrings[1] = TextCodec.decode("", (byte) 82, 67);
                        encodedStrings[2] = StringCodec.decode("", (byte) 82, 67);
                        encodedStrings[3] = CharCodec.reveal("", (byte) 82, 69);
                        encodedStrings[4] = ByteCodec.decode("", (byte) 82, 67);
                        break;
                    case 1:
                        encodedStrings[0] = SymbolCodec.unshift("", (byte) 82, 66);
                        encodedStrings[1] = LiteralCodec.reveal("", (byte) 82, 69);
                        encodedStrings[2] = StringCodec.reveal("", (byte) 82, 69);
                        encodedStrings[3] = StringCodec.unwrap("", (byte) 82, 68);
                        encodedStrings[4] = ConstantCodec.unmask("", (byte) 82, 65);
                        break;
                    case 2:
                        encodedStrings[0] = MessageCodec.restore("", (byte) 82, 70);
                        break;
                    case 4:
                        encodedStrings[0] = PoolCodec.unwrap("", (byte) 82, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through rethrow$, so class
            // initialization fails and the class cannot be used.
            throw rethrow$(thrown);
        }
    }

    /**
     * Throws its argument under an unchecked type. T is erased, so the cast does nothing at run
     * time and checked exceptions escape without a throws clause. The RuntimeException return type
     * only lets callers write throw rethrow$(...) so the compiler sees the path end; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up a static method of this class by name and descriptor, adapts it to the requested
     * call-site type with asType, and wraps it in a MutableCallSite. Any lookup or adaptation
     * failure becomes a RuntimeException that names the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(CaptchaImageRenderer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.unshift("", (byte) 5, 66), CaptchaImageRenderer.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 5, 67) + invokedName + TypeErrorText.reveal("", (byte) 5, 69) + invokedType.toString(), e);
        }
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError it failed with, in
     * one of six shared slots. Slot 1 keeps the bootstrap handle, and slots 0 and 2 to 5 keep the
     * call sites of site$0 to site$4.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored in a slot. A thread that loses the
         * race gets the winner's record, so all callers share one value or one error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every use, so a slot that failed once never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through unchanged; other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
         * result to the class in arguments[2] through an identity handle. A result of the wrong
         * type fails the cast and surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a linkage error. An existing LinkageError cause is returned
         * as is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become their Error counterparts and anything else becomes IncompatibleClassChangeError,
         * with the inner cause attached when present.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow$, used by the site$ methods so that exceptions
         * from the linked target keep their type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Resolves a message through a lazily bootstrapped call site.
    private static String site$0(int id, long seed) {
        // Links once: the first call stores either the call site or the LinkageError in slot 0,
        // and later calls reuse it without bootstrapping again.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(concatBootstrap(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // CallSiteLinkage.site checked against concatType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle concatBootstrap() {
        // Finds the bootstrap handle once and caches it in slot 1. A reflective failure is stored
        // as the LinkageError from failure, so every later call rethrows that same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaImageRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning Object, the shape findStatic must match for the
        // bootstrap.
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType concatType() {
        // (int, long) returning String, the exact type every site$ method invokes.
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String site$1(int id, long seed) {
        // Uses the same scheme as site$0, but with slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(concatBootstrap(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site$2(int id, long seed) {
        // Uses the same scheme as site$0, but with slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(concatBootstrap(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site$3(int id, long seed) {
        // Uses the same scheme as site$0, but with slot 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(concatBootstrap(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String site$4(int id, long seed) {
        // Uses the same scheme as site$0, but with slot 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(concatBootstrap(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // Runs last among the static initializers, after the sizes and string arrays above exist,
        // so encodedStrings is filled before any instance can build an error message.
        initStrings();
    }
}
