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

import lombok.Generated;
import lombok.SneakyThrows;

public class CaptchaTextRenderer {

    private final int cachedSize;
    private final int margin = canvasMargin;
    private final Color backgroundColor;
    private final Random random;

    @Generated
    public CaptchaTextRenderer(Random random) {
        cachedSize = initialCacheSize;
        backgroundColor = Color.WHITE;
        this.random = random;
    }

    // Rotates the glyphs progressively and pulls each one partly over the previous glyph.
    protected void jitterGlyphs(Graphics2D g2d, String text, GlyphVector gv) {
        int count = gv.getNumGlyphs();
        Point2D.Double last = null;
        Rectangle2D lastBound = null;
        double f = (this.random.nextDouble() - noiseOffset) * rotationRange / rotationDivisorB;
        double d = Math.signum(f) * (this.random.nextDouble() * rotationScale * rotationAmplitude / rotationDivisor / (double) count);
        for (int i = glyphStartIndexLoop; i < count; ++i) {
            AffineTransform t = AffineTransform.getRotateInstance(f);
            if (this.random.nextDouble() < rotationDecayChance) {
                d *= rotationDecay;
            }
            f += d;
            gv.setGlyphTransform(i, t);
            Point2D pos = gv.getGlyphPosition(i);
            Rectangle2D bound = gv.getGlyphVisualBounds(i).getBounds2D();
            Point2D.Double next;
            if (last == null) {
                next = new Point2D.Double(pos.getX() - bound.getX(), pos.getY());
            } else {
                double nextX = lastBound.getMaxX() + pos.getX() - bound.getX() - Math.min(lastBound.getWidth(), bound.getWidth()) * (this.random.nextDouble() / spacingJitter + glyphSpacingBase);
                next = new Point2D.Double(nextX, pos.getY());
            }
            gv.setGlyphPosition(i, next);
            last = next;
            lastBound = gv.getGlyphVisualBounds(i).getBounds2D();
        }
    }

    protected Graphics2D prepareGraphics(Graphics g, Font f, Color c) {
        if (!(g instanceof Graphics2D)) {
            throw new IllegalStateException(decodeSite0(linkOffset, linkSeedB ^ linkSeedD) + g + decodeSite1(decodeIndexA, decodeKeyB));
        } else {
            Graphics2D g2d = (Graphics2D) g;
            applyRenderingHints(g2d);
            g2d.setColor(c);
            g2d.setBackground(backgroundColor);
            g2d.setFont(f);
            g2d.clearRect(clearX, clearY, clearWidth, clearHeight);
            return g2d;
        }
    }

    static {
        linkSeedA = Long.reverse(-2966529829267229400L);
        maskE = Integer.reverse(Integer.MIN_VALUE);
        maskF = Integer.reverse(-1);
        linkSeedC = Long.reverse(-2966529829267229400L);
        minTextLength = 256 >>> 8 | 256 << ~8 + 1;
        linkIndexB = Integer.reverse(1073741824);
        linkKeyA = Long.reverse(4815690326828987688L);
        linkKeyB = Long.reverse(-7782220156096217088L);
        imageWidth = Integer.reverse(1845493760);
        imageHeight = Integer.reverse(1845493760);
        imageType = 2560 >>> 201 | 2560 << ~201 + 1;
        linkOffset = 192 >>> 134 | 192 << -134;
        linkSeedB = Long.reverse(4815690326828987688L);
        linkSeedD = Long.reverse(-7782220156096217088L);
        decodeIndexA = (32 >>> 195 | 32 << -195) & ~0;
        decodeKeyB = Long.reverse(-2966529829267229400L);
        clearX = Integer.reverse(0);
        clearY = 0 >>> 91 | 0 << ~91 + 1;
        clearWidth = Integer.reverse(1845493760);
        clearHeight = Integer.reverse(1845493760);
        flatness = Float.intBitsToFloat(-1342177013 >>> 234 | -1342177013 << ~234 + 1);
        textPadding = Integer.reverse(Integer.MIN_VALUE);
        scaleBaseX = Float.intBitsToFloat(Integer.reverse(14146));
        scaleJitterX = Float.intBitsToFloat(Integer.reverse(1410));
        scaleOffsetX = Float.intBitsToFloat(Integer.reverse(1357629180));
        scaleBaseY = Float.intBitsToFloat(Integer.reverse(14146));
        scaleJitterY = Float.intBitsToFloat(Integer.reverse(1410));
        scaleOffsetY = Float.intBitsToFloat(Integer.reverse(-567773956));
        canvasWidth = Float.intBitsToFloat(Integer.reverse(14146));
        canvasHeight = Float.intBitsToFloat(Integer.reverse(14146));
        centerThresholdX = Float.intBitsToFloat(Integer.reverse(252));
        outlineOffsetX = Float.intBitsToFloat(1122762752 >>> 128 | 1122762752 << -128);
        outlineDivisorX = Float.intBitsToFloat(Integer.reverse(4802));
        centerThresholdY = Float.intBitsToFloat(Integer.reverse(252));
        outlineAmplitude = Float.intBitsToFloat((34264 >>> 241 | 34264 << ~241 + 1) & ~0);
        outlineScaleY = Float.intBitsToFloat((8722432 >>> 217 | 8722432 << ~217 + 1) & ~0);
        outlineOffsetY = Float.intBitsToFloat(196083713 >>> 2 | 196083713 << ~2 + 1);
        baselineY = Float.intBitsToFloat(70172672 >>> 220 | 70172672 << ~220 + 1);
        noiseOffset = Double.longBitsToDouble(Long.reverse(2044L));
        rotationRange = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        rotationDivisorB = Double.longBitsToDouble(Long.reverse(1026L));
        rotationScale = Double.longBitsToDouble(Long.reverse(4098L));
        rotationAmplitude = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        rotationDivisor = Double.longBitsToDouble(Long.reverse(1026L));
        glyphStartIndex = 131072 >>> 145 | 131072 << -145;
        glyphStartIndexLoop = Integer.reverse(0);
        rotationDecayChance = Double.longBitsToDouble(Long.reverse(3068L));
        rotationDecay = Double.longBitsToDouble(Long.reverse(4093L));
        spacingJitter = Double.longBitsToDouble(Long.reverse(11266L));
        glyphSpacingBase = Double.longBitsToDouble(Long.reverse(1335139342408125436L));
        warpRandomScale = Double.longBitsToDouble(Long.reverse(2L));
        warpScaleY = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        warpRangeX = Double.longBitsToDouble(Long.reverse(2L));
        warpRangeY = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        heightScale = Double.longBitsToDouble(Long.reverse(9218L));
        warpScaleX = Double.longBitsToDouble(Long.reverse(2L));
        warpBaseXSecond = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        warpOffsetY = Double.longBitsToDouble(Long.reverse(2L));
        warpRandomSpanY = Double.longBitsToDouble(Long.reverse(2L));
        warpScaleBase = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
        imageWidthScale = Double.longBitsToDouble(Long.reverse(39426L));
        kernelLength = Integer.reverse(-1879048192);
        kernelWidth = Integer.reverse(-1073741824);
        kernelHeight = (393216 >>> 145 | 393216 << ~145 + 1) & ~0;
        convolveEdge = Integer.reverse(Integer.MIN_VALUE);
        loopStart = Integer.reverse(0);
        loopStartSecond = Integer.reverse(0);
        canvasMargin = -2147483619 >>> 254 | -2147483619 << ~254 + 1;
        initialCacheSize = Integer.reverse(1845493760);
        stringCacheSize = Integer.reverse(-1610612736);
        encodedStringCount = Integer.reverse(-1610612736);
        decodedCache = new String[CaptchaTextRenderer.stringCacheSize];
        encodedLabels = new String[CaptchaTextRenderer.encodedStringCount];
        initEncodedLabels();
    }

    private static long linkSeedA;
    private static int maskE;
    private static int maskF;
    private static int maskA = 0 >>> 167 | 0 << ~167 + 1;
    private static int maskB = (-1 >>> 192 | -1 << -192) & ~0;
    private static long linkSeedC;
    private static int minTextLength;
    private static int linkIndexB;
    private static long linkKeyA;
    private static long linkKeyB;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageType;
    private static int linkOffset;
    private static long linkSeedB;
    private static long linkSeedD;
    private static int decodeIndexA;
    private static long decodeKeyB;
    private static int clearX;
    private static int clearY;
    private static int clearWidth;
    private static int clearHeight;
    private static float flatness;
    private static int textPadding;
    private static float scaleBaseX;
    private static float scaleJitterX;
    private static float scaleOffsetX;
    private static float scaleBaseY;
    private static float scaleJitterY;
    private static float scaleOffsetY;
    private static float canvasWidth;
    private static float canvasHeight;
    private static float centerThresholdX;
    private static float outlineOffsetX;
    private static float outlineDivisorX;
    private static float centerThresholdY;
    private static float outlineAmplitude;
    private static float outlineScaleY;
    private static float outlineOffsetY;
    private static float baselineY;
    private static double noiseOffset;
    private static double rotationRange;
    private static double rotationDivisorB;
    private static double rotationScale;
    private static double rotationAmplitude;
    private static double rotationDivisor;
    private static int glyphStartIndex;
    private static int glyphStartIndexLoop;
    private static double rotationDecayChance;
    private static double rotationDecay;
    private static double spacingJitter;
    private static double glyphSpacingBase;
    private static double warpRandomScale;
    private static double warpScaleY;
    private static double warpRangeX;
    private static double warpRangeY;
    private static double heightScale;
    private static double warpScaleX;
    private static double warpBaseXSecond;
    private static double warpOffsetY;
    private static double warpRandomSpanY;
    private static double warpScaleBase;
    private static double imageWidthScale;
    private static int kernelLength;
    private static int kernelWidth;
    private static int kernelHeight;
    private static int convolveEdge;
    private static int loopStart;
    private static int loopStartSecond;
    private static int canvasMargin;
    private static int initialCacheSize;
    private static int stringCacheSize;
    private static int encodedStringCount;
    private static String[] decodedCache;
    private static String[] encodedLabels;
    private static long decodeKeySeed;

    // Looked up by the name "a" in bootstrap, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x29L ^ 0xd5509d711c33061fL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherG.B("", (byte) 117, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedLabels[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaTextRenderer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptors.D("", (byte) 45, 68), CaptchaTextRenderer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.D("", (byte) 45, 68) + name + StringCipherG.E("", (byte) 45, 69) + type.toString(), e);
        }
    }

    protected void randomizeKernel(float[] k) {
        float total = 0.0f;

        int i;
        for (i = loopStart; i < k.length; ++i) {
            k[i] = this.random.nextFloat();
            total += k[i];
        }

        for (i = loopStartSecond; i < k.length; ++i) {
            k[i] = k[i] / total;
        }

    }

    protected BufferedImage distortImage(BufferedImage img) {
        WrappedVector wave1 = new WrappedVector((double) (this.random.nextDouble() * warpRandomScale) * warpScaleY, (1.0D + (double) this.random.nextDouble() * warpRangeX) * warpRangeY, (double) img.getHeight() / heightScale);
        WrappedVector wave2 = new WrappedVector((double) (this.random.nextDouble() * warpScaleX) * warpBaseXSecond, ((double) this.random.nextDouble() * warpRandomSpanY + warpOffsetY) * warpScaleBase, (double) img.getWidth() / imageWidthScale);
        WaveImageFilter wif = new WaveImageFilter(wave1, wave2);
        img = wif.applyWave(img, this.createCanvas());
        float[] kernelData = new float[kernelLength];
        this.randomizeKernel(kernelData);
        ConvolveOp cop = new ConvolveOp(new Kernel(kernelWidth, kernelHeight, kernelData), convolveEdge, null);
        img = cop.filter(img, this.createCanvas());
        return img;
    }

    @SneakyThrows
    private static void initEncodedLabels() {
        decodeKeySeed = 1489767295984282434L;
        long key = decodeKeySeed ^ 0xd5509d711c33061fL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) ((int) (key >>> 56));

        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
        }

        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for(int step = 0; step < 1; ++step) {
            switch(step) {
                case 0:
                    encodedLabels[0] = EncodedStringTable10.B("", (byte)102, 66);
                    encodedLabels[1] = DescriptorDecoder.D("", (byte)102, 68);
                    encodedLabels[2] = EncodedStringsC.B("", (byte)102, 66);
                    encodedLabels[3] = CredentialTexts.E("", (byte)102, 69);
                    encodedLabels[4] = StringCipherG.A("", (byte)102, 65);
                    break;
                case 1:
                    encodedLabels[0] = EncodedStringTable7.F("", (byte)102, 70);
                    encodedLabels[1] = CipherErrors.F("", (byte)102, 70);
                    encodedLabels[2] = DescriptorDecoder3.A("", (byte)102, 65);
                    encodedLabels[3] = StringDecoderA.B("", (byte)102, 66);
                    encodedLabels[4] = EncodedStringTable7.F("", (byte)102, 70);
                    break;
                case 2:
                    encodedLabels[0] = StringCipherG.F("", (byte)102, 70);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    encodedLabels[0] = CipherErrors.A("", (byte)102, 65);
            }
        }
    }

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

    public BufferedImage generate(Font f, Color c, String text) {
        if (f == null) {
            throw new IllegalArgumentException(decodeSite2(maskA & maskB, linkSeedA));
        } else if (c == null) {
            throw new IllegalArgumentException(decodeSite3(maskE & maskF, linkSeedC));
        } else if (text != null && text.length() >= minTextLength) {
            BufferedImage img = this.createCanvas();
            Graphics g = img.getGraphics();

            try {
                Graphics2D g2d = this.prepareGraphics(g, f, c);
                this.drawText(g2d, text);
            } finally {
                g.dispose();
            }

            img = this.distortImage(img);
            return img;
        } else {
            throw new IllegalArgumentException(decodeSite4(linkIndexB, linkKeyA ^ linkKeyB));
        }
    }

    protected BufferedImage createCanvas() {
        return new BufferedImage(imageWidth, imageHeight, imageType);
    }

    protected void drawText(Graphics2D g2d, String text) {
        FontRenderContext frc = g2d.getFontRenderContext();
        GlyphVector gv = g2d.getFont().createGlyphVector(frc, text);
        this.jitterGlyphs(g2d, text, gv);
        Rectangle bounds = gv.getPixelBounds(null, 0.0F, flatness);
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();
        float scaleX = scaleBaseX / width * (this.random.nextFloat() / scaleJitterX + scaleOffsetX);
        float scaleY = scaleBaseY / height * (this.random.nextFloat() / scaleJitterY + scaleOffsetY);
        scaleX *= 1.0F;
        scaleY *= 1.0F;
        g2d.translate((canvasWidth - width * scaleX) / 2.0F, (canvasHeight - height * scaleY) / 2.0F);
        g2d.scale(scaleX, scaleY);
        float originX = (float) bounds.getX();
        float originY = (float) bounds.getY();
        Shape outline = gv.getOutline(Math.signum(this.random.nextFloat() - centerThresholdX) * 1.0F * outlineOffsetX / outlineDivisorX - originX, Math.signum(this.random.nextFloat() - centerThresholdY) * 1.0F * outlineAmplitude / outlineScaleY + outlineOffsetY - originY);
        g2d.draw(outline);
        g2d.drawGlyphVector(gv, -originX, baselineY - originY);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, (Object)null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            return (String)site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                Class<?> owner = CaptchaTextRenderer.class;
                MethodType type = bootstrapType();
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(owner, "", type), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decodeSite1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, (Object)null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            return (String)site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, (Object)null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            return (String)site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, (Object)null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            return (String)site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeSite4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, (Object)null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            return (String)site.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
