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

import lombok.Generated;

public class CaptchaGenerator2 {
   private static int firstGlyphIndex;
   private static int prefixMessageIndex;
   private static double horizontalAmplitudeDivisor;
   private static int kernelWidth;
   private static double overlapBase;
   private static float widthScaleBase;
   private static int kernelFillStart;
   private final int marginX = CaptchaGenerator2.paddingBase;
   private static float outlineXThreshold;
   private static double rotationCenter;
   private static int kernelSize;
   private static int clearWidth;
   private static double rotationStepDivisor;
   private static double horizontalPeriodRange;
   private static double verticalPeriodBase;
   private static long stringKey;
   private static float outlineYNumerator;
   private static long textMessageKey;
   private static int fontMessageIndex = Integer.reverse(0);
   private static float glyphYOffset;
   private static float outlineXDivisor;
   private static double rotationStepScale;
   private static double rotationStepFactor;
   private static float centerHeight;
   private static float outlineYDivisor;
   private static int prefixIndexMask;
   private static int suffixMessageIndex;
   private static double flipFactor;
   private static double verticalPeriodScale;
   private static int glyphCountSeed;
   private static double horizontalPhaseScale;
   private static double rotationDivisor;
   private static int marginAverage;
   private static int clearY;
   private final Random random;
   private static int clearX;
   private static long suffixMessageKey;
   private static String[] decryptedStrings;
   private final int marginY = CaptchaGenerator2.marginAverage;
   private static int edgeCondition;
   private static int canvasHeight;
   private static float pixelBoundsY;
   private static int drawIndexStart;
   private static int canvasWidth;
   private static float heightScaleBase;
   private static double horizontalPeriodScale;
   private static float outlineYThreshold;
   private static int decryptedCount;
   private static float targetWidth;
   private static float outlineXNumerator;
   private static double overlapDivisor;
   private static int colorMessageIndex;
   private static int encryptedCount;
   private static int imageType;
   private static int minTextLength;
   private static double verticalPhaseScale;
   private static float outlineYOffset;
   private static long fontMessageKey;
   private static int clearHeight;
   private static double verticalAmplitudeDivisor;
   private static double rotationScale;
   private static double verticalPhaseFactor;
   private static int textMessageIndex;
   private static float targetHeight;
   private static double flipChance;
   private static String[] encryptedStrings;
   private static double horizontalPhaseFactor;
   private static long colorMessageKeyMask;
   private static int kernelHeight;
   private final Color backgroundColor = Color.WHITE;
   private static long colorMessageKey;
   private static int indexMask = -1 >>> 49 | -1 << -49;
   private static double verticalPeriodRange;
   private static float centerWidth;
   private static float heightJitterDivisor;
   private static int paddingBase;
   private static long prefixMessageKey;
   private static float widthJitterDivisor;
   private static int kernelNormalizeStart;

   static {
      fontMessageKey = Long.reverse(8428534830643358255L);
      colorMessageIndex = (524288 >>> 243 | 524288 << ~243 + 1) & ~0;
      colorMessageKey = Long.reverse(-506606830059705809L);
      colorMessageKeyMask = Long.reverse(-8358680908399640576L);
      minTextLength = (1 >>> 32 | 1 << -32) & ~0;
      textMessageIndex = 134217728 >>> 218 | 134217728 << -218;
      textMessageKey = Long.reverse(8428534830643358255L);
      canvasWidth = Integer.reverse(1845493760);
      canvasHeight = (241664 >>> 107 | 241664 << -107) & ~0;
      imageType = (327680 >>> 48 | 327680 << ~48 + 1) & ~0;
      prefixMessageIndex = Integer.reverse(-1073741824);
      prefixIndexMask = Integer.reverse(-1);
      prefixMessageKey = Long.reverse(8428534830643358255L);
      suffixMessageIndex = Integer.MIN_VALUE >>> 29 | Integer.MIN_VALUE << ~29 + 1;
      suffixMessageKey = Long.reverse(8428534830643358255L);
      clearX = (0 >>> 189 | 0 << -189) & ~0;
      clearY = Integer.reverse(0);
      clearWidth = Integer.reverse(1845493760);
      clearHeight = (989855744 >>> 23 | 989855744 << ~23 + 1) & ~0;
      pixelBoundsY = Float.intBitsToFloat(Integer.reverse(14146));
      drawIndexStart = Integer.reverse(Integer.MIN_VALUE);
      targetWidth = Float.intBitsToFloat((4283 >>> 174 | 4283 << -174) & ~0);
      widthJitterDivisor = Float.intBitsToFloat(Integer.reverse(1410));
      widthScaleBase = Float.intBitsToFloat(Integer.reverse(1357629180));
      targetHeight = Float.intBitsToFloat(Integer.reverse(14146));
      heightJitterDivisor = Float.intBitsToFloat(Integer.reverse(1410));
      heightScaleBase = Float.intBitsToFloat(Integer.reverse(-567773956));
      centerWidth = Float.intBitsToFloat(392167426 >>> 227 | 392167426 << -227);
      centerHeight = Float.intBitsToFloat(137056 >>> 243 | 137056 << ~243 + 1);
      outlineXThreshold = Float.intBitsToFloat((63 >>> 72 | 63 << ~72 + 1) & ~0);
      outlineXNumerator = Float.intBitsToFloat(Integer.reverse(14146));
      outlineXDivisor = Float.intBitsToFloat(Integer.reverse(4802));
      outlineYThreshold = Float.intBitsToFloat(516096 >>> 213 | 516096 << ~213 + 1);
      outlineYNumerator = Float.intBitsToFloat((548224 >>> 53 | 548224 << ~53 + 1) & ~0);
      outlineYDivisor = Float.intBitsToFloat((8722432 >>> 153 | 8722432 << ~153 + 1) & ~0);
      outlineYOffset = Float.intBitsToFloat(Integer.reverse(14146));
      glyphYOffset = Float.intBitsToFloat(140345344 >>> 125 | 140345344 << -125);
      rotationCenter = Double.longBitsToDouble(Long.reverse(2044L));
      rotationScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      rotationDivisor = Double.longBitsToDouble(Long.reverse(1026L));
      rotationStepScale = Double.longBitsToDouble(Long.reverse(4098L));
      rotationStepFactor = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      rotationStepDivisor = Double.longBitsToDouble(Long.reverse(1026L));
      glyphCountSeed = Integer.reverse(Integer.MIN_VALUE);
      firstGlyphIndex = Integer.reverse(0);
      flipChance = Double.longBitsToDouble(Long.reverse(3068L));
      flipFactor = Double.longBitsToDouble(Long.reverse(4093L));
      overlapDivisor = Double.longBitsToDouble(Long.reverse(11266L));
      overlapBase = Double.longBitsToDouble(Long.reverse(1335139342408125436L));
      horizontalPhaseScale = Double.longBitsToDouble(Long.reverse(2L));
      horizontalPhaseFactor = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      horizontalPeriodRange = Double.longBitsToDouble(Long.reverse(2L));
      horizontalPeriodScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      horizontalAmplitudeDivisor = Double.longBitsToDouble(Long.reverse(9218L));
      verticalPhaseScale = Double.longBitsToDouble(Long.reverse(2L));
      verticalPhaseFactor = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      verticalPeriodBase = Double.longBitsToDouble(Long.reverse(2L));
      verticalPeriodRange = Double.longBitsToDouble(Long.reverse(2L));
      verticalPeriodScale = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
      verticalAmplitudeDivisor = Double.longBitsToDouble(Long.reverse(39426L));
      kernelSize = Integer.reverse(-1879048192);
      kernelWidth = 6 >>> 129 | 6 << ~129 + 1;
      kernelHeight = Integer.reverse(-1073741824);
      edgeCondition = 4 >>> 162 | 4 << -162;
      kernelFillStart = (0 >>> 18 | 0 << ~18 + 1) & ~0;
      kernelNormalizeStart = Integer.reverse(0);
      paddingBase = 1933312 >>> 174 | 1933312 << -174;
      marginAverage = Integer.reverse(1845493760);
      decryptedCount = 41943040 >>> 55 | 41943040 << -55;
      encryptedCount = 40960 >>> 205 | 40960 << -205;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   protected BufferedImage applyDistortion(BufferedImage image) {
      WrappedCoordinates horizontal = new WrappedCoordinates(random.nextDouble()
            * horizontalPhaseScale * horizontalPhaseFactor,
            (1.0 + random.nextDouble() * horizontalPeriodRange) * horizontalPeriodScale,
            image.getHeight() / horizontalAmplitudeDivisor);
      WrappedCoordinates vertical = new WrappedCoordinates(random.nextDouble()
            * verticalPhaseScale * verticalPhaseFactor,
            (verticalPeriodBase + random.nextDouble() * verticalPeriodRange) * verticalPeriodScale,
            image.getWidth() / verticalAmplitudeDivisor);
      BufferedImage distorted = new WaveImageDistorter(horizontal, vertical).distort(image, createCanvas());
      float[] data = new float[kernelSize];
      fillRandomKernel(data);
      return new ConvolveOp(new Kernel(kernelWidth, kernelHeight, data), edgeCondition, null).filter(distorted, createCanvas());
   }

   protected void fillRandomKernel(float[] pieces) {
      float randTotal = 0.0F;
      for (int i = CaptchaGenerator2.kernelFillStart; i < pieces.length; i++) {
         pieces[i] = random.nextFloat();
         randTotal += pieces[i];
      }
      for (int i = CaptchaGenerator2.kernelNormalizeStart; i < pieces.length; i++) {
         pieces[i] /= randTotal;
      }
   }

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

   // Rotates each glyph a little more than the previous one and pulls it against its left neighbour.
   protected void jitterGlyphs(final Graphics2D graphics, final String captchaText, final GlyphVector passedGlyphVector) {
      final int glyphsCount = passedGlyphVector.getNumGlyphs();
      Point2D.Double prevPosition = null;
      Rectangle2D prevRect = null;
      double rotation = (random.nextDouble() - rotationCenter) * rotationScale / rotationDivisor;
      double rotationStep = Math.signum(rotation)
            * (random.nextDouble() * rotationStepScale * rotationStepFactor / rotationStepDivisor / glyphsCount);
      int glyphCountSeed = CaptchaGenerator2.glyphCountSeed;
      for (int i = CaptchaGenerator2.firstGlyphIndex; i < glyphsCount; i++) {
         AffineTransform rotateInstance = AffineTransform.getRotateInstance(rotation);
         if (random.nextDouble() < flipChance) {
            rotationStep *= flipFactor;
         }
         rotation += rotationStep;
         passedGlyphVector.setGlyphTransform(i, rotateInstance);
         Point2D glyphPosition = passedGlyphVector.getGlyphPosition(i);
         Rectangle2D bounds2D = passedGlyphVector.getGlyphVisualBounds(i).getBounds2D();
         Point2D.Double position;
         if (prevPosition == null) {
            position = new Point2D.Double(glyphPosition.getX() - bounds2D.getX(), glyphPosition.getY());
         } else {
            position = new Point2D.Double(prevRect.getMaxX() + glyphPosition.getX() - bounds2D.getX()
                  - Math.min(prevRect.getWidth(), bounds2D.getWidth()) * (random.nextDouble() / overlapDivisor + overlapBase),
                  glyphPosition.getY());
         }
         passedGlyphVector.setGlyphPosition(i, position);
         prevPosition = position;
         prevRect = passedGlyphVector.getGlyphVisualBounds(i).getBounds2D();
      }
   }

   // Bootstrap for the message call sites: links them to the static method named "a".
   private static Object linkStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CaptchaGenerator2.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(BootstrapStrings.loadString("",
                     (byte) 1, 66), CaptchaGenerator2.class.getClassLoader())).asType(type));
      } catch (Exception exc) {
         throw new RuntimeException(LinkErrorStrings.fetchString("",
               (byte) 1, 67) + name + TypeLabelStrings.readString("", (byte) 1, 65) + type.toString(), exc);
      }
   }

   protected void drawText(final Graphics2D graphics, String passedText) {
      GlyphVector glyphVector = graphics.getFont().createGlyphVector(graphics.getFontRenderContext(), passedText);
      jitterGlyphs(graphics, passedText, glyphVector);
      Rectangle baseBounds = glyphVector.getPixelBounds(null, 0.0F, pixelBoundsY);
      float baseBoundsWidth = (float) baseBounds.getWidth();
      float baseBoundsHeight = (float) baseBounds.getHeight();
      int drawIndexStart = CaptchaGenerator2.drawIndexStart;
      float resizeRatioWidth = targetWidth / baseBoundsWidth * (random.nextFloat() / widthJitterDivisor + widthScaleBase) * 1.0F;
      float resizeRatioHeight = targetHeight / baseBoundsHeight * (random.nextFloat() / heightJitterDivisor + heightScaleBase) * 1.0F;
      graphics.translate((centerWidth - baseBoundsWidth * resizeRatioWidth) / 2.0F,
            (centerHeight - baseBoundsHeight * resizeRatioHeight) / 2.0F);
      graphics.scale(resizeRatioWidth, resizeRatioHeight);
      float xBase = (float) baseBounds.getX();
      float yBase = (float) baseBounds.getY();
      graphics.draw(glyphVector.getOutline(Math.signum(random.nextFloat() - outlineXThreshold) * 1.0F * outlineXNumerator / outlineXDivisor - xBase,
            Math.signum(random.nextFloat() - outlineYThreshold) * 1.0F * outlineYNumerator / outlineYDivisor + outlineYOffset - yBase));
      graphics.drawGlyphVector(glyphVector, -xBase, glyphYOffset - yBase);
   }

   // Looked up by name from linkStringSite.
   private static String a(int index, long keyOffset) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyBytes = keyOffset ^ 0x31L ^ 0x4adb681b33d0b888L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception exc) {
            throw new RuntimeException(CipherErrorStrings.resolveString("",
                  (byte) 79, 68));
         }
         byte[] keyBytesArray = new byte[8];
         keyBytesArray[0] = (byte) (int) (keyBytes >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytesArray[i] = (byte) (int) (keyBytes << i * 8 >>> 56);
         }
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytesArray)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   private static void initStrings() {
      try {
         stringKey = -840904613273788641L;
         long keyBytes = stringKey ^ 0x4adb681b33d0b888L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytesArray = new byte[8];
         keyBytesArray[0] = (byte) (int) (keyBytes >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytesArray[i] = (byte) (int) (keyBytes << i * 8 >>> 56);
         }
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytesArray)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = PayloadStrings.obtainString("",
                        (byte) 51, 70);
                  encryptedStrings[1] = FragmentStrings.fetchString("",
                        (byte) 51, 67);
                  encryptedStrings[2] = SegmentStrings.obtainString("",
                        (byte) 51, 70);
                  encryptedStrings[3] = PieceStrings.fetchString("",
                        (byte) 51, 67);
                  encryptedStrings[4] = BootstrapStrings.loadString("",
                        (byte) 51, 66);
                  break;
               case 1:
                  encryptedStrings[0] = BootstrapStrings.fetchString("",
                        (byte) 51, 67);
                  encryptedStrings[1] = BlockStrings.fetchString("",
                        (byte) 51, 67);
                  encryptedStrings[2] = SegmentStrings.resolveString("",
                        (byte) 51, 68);
                  encryptedStrings[3] = ChunkStrings.readString("",
                        (byte) 51, 65);
                  encryptedStrings[4] = FragmentStrings.fetchString("",
                        (byte) 51, 67);
                  break;
               case 2:
                  encryptedStrings[0] = PartStrings.obtainString("",
                        (byte) 51, 70);
                  break;
               case 4:
                  encryptedStrings[0] = TailStrings.lookupString("",
                        (byte) 51, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   protected BufferedImage createCanvas() {
      return new BufferedImage(canvasWidth, canvasHeight, imageType);
   }

   @Generated
   public CaptchaGenerator2(Random random) {
      this.random = random;
   }

   public BufferedImage createCaptcha(Font font, Color textColor, final String captchaText) {
      if (font == null) {
         throw new IllegalArgumentException(fontNullMessage(fontMessageIndex & indexMask, fontMessageKey));
      } else if (textColor == null) {
         throw new IllegalArgumentException(colorNullMessage(colorMessageIndex, colorMessageKey ^ colorMessageKeyMask));
      } else if (captchaText == null || captchaText.length() < minTextLength) {
         throw new IllegalArgumentException(textInvalidMessage(textMessageIndex, textMessageKey));
      } else {
         final BufferedImage image = createCanvas();
         Graphics canvasGraphics = image.getGraphics();

         try {
            final Graphics2D graphics = prepareGraphics(canvasGraphics, font, textColor);
            drawText(graphics, captchaText);
         } finally {
            canvasGraphics.dispose();
         }
         return applyDistortion(image);
      }
   }

   protected Graphics2D prepareGraphics(final java.awt.Graphics graphicsObject, final Font desiredFont, final Color desiredColor) {
      if (!(graphicsObject instanceof Graphics2D)) {
         throw new IllegalStateException(graphicsTypePrefix(prefixMessageIndex & prefixIndexMask, prefixMessageKey)
               + graphicsObject + graphicsTypeSuffix(suffixMessageIndex, suffixMessageKey));
      }
      Graphics2D graphics2D = ((Graphics2D) graphicsObject);
      applyRenderingHints(graphics2D);
      graphics2D.setColor(desiredColor);
      graphics2D.setBackground(backgroundColor);
      graphics2D.setFont(desiredFont);
      graphics2D.clearRect(clearX, clearY, clearWidth, clearHeight);
      return graphics2D;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String fontNullMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(CaptchaGenerator2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType messageType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String colorNullMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

   private static String textInvalidMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

   private static String graphicsTypePrefix(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

   private static String graphicsTypeSuffix(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

   // Caches the outcome of linking each call site slot, including a failure to link.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
