/*
 * Renders a string as a distorted image for a challenge check. renderText validates its inputs,
 * makes a square BGR canvas and prepares a Graphics2D with quality hints and a white background.
 * It then lays out rotated, overlapping glyphs, draws them over a shifted outline, warps the
 * result with ImageWarper and blurs it with a random normalized 3x3 kernel. Each random choice in
 * that path draws from the injected Random. The exception messages come from a static string
 * table: each message helper lazily links a CallSite through bootstrap c to method a, which
 * decrypts and caches the entry, and CallSiteLinkage keeps each linked site or its failure in a
 * shared atomic array.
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes only the Random, because it is the one final instance
 * field without an initializer; layout, scaling, outline offset, warp and blur all draw from it.
 */
@RequiredArgsConstructor
public class TextCaptchaRenderer {

        /**
         * Filled once by initEncryptedStrings from the static block; each slot holds the Base64
         * text that a decodes and decrypts for the matching index.
         */
        private static final String[] encryptedStrings;
        /**
         * Plaintext cache indexed like encryptedStrings; a slot stays null until a first decrypts
         * it, and later calls return it directly.
         */
        private static final String[] decryptedStrings;
        /**
         * Set in initEncryptedStrings and XORed with a constant there to form the key bytes used
         * to initialise that method's cipher.
         */
        private static long keyJ;
        private final Random random;
        /**
         * Set as the Graphics2D background in prepareGraphics, so clearRect paints the canvas with
         * it before any text is drawn.
         */
        private final Color backgroundColor = Color.WHITE;
        private final int initialWidth = 118;
        private final int fallbackIndex = 118;

        static {
                // Both arrays must exist before initEncryptedStrings writes into encryptedStrings;
                // their length of five bounds every index passed to a.
                decryptedStrings = new String[5];
                encryptedStrings = new String[5];
                initEncryptedStrings();
        }

        /**
         * Returns a new image each call; the canvas the text is drawn on is only the input to
         * applyDistortion, which writes into further fresh canvases.
         */
        public BufferedImage renderText(Font font, Color foregroundColor, String text) {
                if (font == null) {
                        // The message text comes from the string table; the int is the table index
                        // and the long, computed at run time, is the key passed on to a.
                        throw new IllegalArgumentException(nullFontMessage(0 >>> 177 | 0 << ~177 + 1, Long.reverse(-8870684764626464333L) ^ Long.reverse(-7493989779944505344L)));
                }
                if (foregroundColor == null) {
                        throw new IllegalArgumentException(nullColorMessage(262144 >>> 146 | 262144 << -146, Long.reverse(-8870684764626464333L) ^ Long.reverse(-7493989779944505344L)));
                }
                // The null test comes first, so length is never called on null; text shorter than
                // the computed minimum length is rejected the same way.
                if (text == null || text.length() < Integer.reverse(-2147483648)) {
                        throw new IllegalArgumentException(emptyTextMessage(Integer.reverse(1073741824), Long.reverse(-8870684764626464333L) ^ Long.reverse(-7493989779944505344L)));
                }

                BufferedImage image = createCanvas();
                Graphics graphics = image.getGraphics();
                // The finally block disposes the Graphics even when prepareGraphics throws because
                // the graphics is not a Graphics2D, or when glyph layout fails.
                try {
                        Graphics2D g = prepareGraphics(graphics, font, foregroundColor);
                        drawDistortedText(g, text);
                } finally {
                        graphics.dispose();
                }
                // Distortion runs after dispose, working only on the finished pixels of image, so
                // no drawing state carries over.
                return applyDistortion(image);
        }

        /**
         * Returns the same object it was given, cast, so the caller still owns it and must dispose
         * it; the colors and font set here apply to every later draw in drawDistortedText.
         */
        protected Graphics2D prepareGraphics(Graphics graphics, Font font, Color foregroundColor) {
                if (!(graphics instanceof Graphics2D)) {
                        // The message is the table prefix, then the graphics object's toString,
                        // then the table suffix.
                        throw new IllegalStateException(graphicsTypePrefix(3 & Integer.reverse(-1), Long.reverse(2082069529138581939L)) + graphics + graphicsTypeSuffix(536870912 >>> 123 | 536870912 << ~123 + 1, Long.reverse(-8870684764626464333L) ^ Long.reverse(-7493989779944505344L)));
                }
                Graphics2D g = (Graphics2D) graphics;
                setRenderHints(g);
                g.setColor(foregroundColor);
                g.setBackground(backgroundColor);
                g.setFont(font);
                // clearRect fills with the background color set just above, which is why
                // setBackground must come before it; the rectangle values are computed at run
                // time.
                g.clearRect(0 >>> 128 | 0 << ~128 + 1, Integer.reverse(0), Integer.reverse(1845493760), 118 >>> 96 | 118 << ~96 + 1);
                return g;
        }

        /**
         * The glyphs are rotated and scaled, so antialiasing, fractional metrics and bicubic
         * interpolation keep their edges smooth instead of stair-stepped.
         */
        protected void setRenderHints(Graphics2D g) {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }

        /**
         * Each call makes a new image of the same square size; applyDistortion relies on this to
         * get warp and blur destinations matching the source. TYPE_3BYTE_BGR has no alpha channel,
         * so the cleared background is opaque.
         */
        protected BufferedImage createCanvas() {
                return new BufferedImage(Integer.reverse(1845493760), Integer.reverse(1845493760), BufferedImage.TYPE_3BYTE_BGR);
        }

        /**
         * scatterGlyphs must run before getPixelBounds so the measured box reflects the moved and
         * rotated glyphs; the scale and translation then map that box into the 118-unit square the
         * code assumes.
         */
        protected void drawDistortedText(Graphics2D g, String text) {
                Font font = g.getFont();
                FontRenderContext frc = g.getFontRenderContext();
                GlyphVector glyphVector = font.createGlyphVector(frc, text);
                scatterGlyphs(g, text, glyphVector);
                // Bounds are taken with the origin at y = 118, so getX and getY are offsets from
                // that origin; the same 118 and the subtraction of minX and minY in the draw calls
                // move the box's top-left to the origin before scaling.
                Rectangle pixelBounds = glyphVector.getPixelBounds(null, 0.0f, 118.0f);
                float width = (float) pixelBounds.getWidth();
                float height = (float) pixelBounds.getHeight();
                int padding = Integer.reverse(-2147483648);
                // fit the text into the canvas with a slightly random scale
                float scaleX = 118.0f / width * (random.nextFloat() / 20.0f + 0.89f) * 1.0f;
                float scaleY = 118.0f / height * (random.nextFloat() / 20.0f + 0.68f) * 1.0f;
                // Translation is applied before scale, so it is in unscaled units and centers the
                // scaled box; in the example above the x shift is (118 - 108) / 2 = 5.
                g.translate((118.0f - width * scaleX) / 2.0f,
                        (118.0f - height * scaleY) / 2.0f);
                g.scale(scaleX, scaleY);

                float minX = (float) pixelBounds.getX();
                float minY = (float) pixelBounds.getY();
                // an outline copy shifted randomly to either side of the filled glyphs
                Shape outline = glyphVector.getOutline(Math.signum(random.nextFloat() - 0.5f) * 1.0f * 118.0f / 200.0f - minX,
                        Math.signum(random.nextFloat() - 0.5f) * 1.0f * 118.0f / 70.0f + 118.0f - minY);
                // The outline is drawn first and the filled glyphs over it, so only the shifted
                // edge of the outline stays visible.
                g.draw(outline);

                g.drawGlyphVector(glyphVector, -minX, 118.0f
                        - minY);
        }

        /**
         * The start angle lies within plus or minus pi/16, and the step per glyph has the start
         * angle's sign and a size up to 3pi/8 divided by the glyph count. Each glyph gets the
         * current angle, then the step, which flips sign with a 25 percent chance, is added.
         * Example: 5 glyphs, start 0.1 rad, draw 0.5 gives a step of about 0.118, so glyph 0 turns
         * 0.1 rad and glyph 1 about 0.218 unless flipped. With no glyphs the step is not finite,
         * but the loop body never runs.
         */
        protected void scatterGlyphs(Graphics2D g, String text, GlyphVector glyphVector) {
                int length = glyphVector.getNumGlyphs();
                Point2D previousPosition = null;
                Rectangle2D previousVisualBounds = null;
                double rotationAngle = (random.nextDouble() - 0.5)
                        * Math.PI
                        / 8.0;
                double horizontalScatteringFactor = Math.signum(rotationAngle) * (random.nextDouble() * 3.0 * Math.PI
                        / 8.0
                        / length);
                for (int i = 0; i < length; i++) {
                        // The transform is built from the angle before it is advanced, so glyph 0
                        // always uses the start angle.
                        AffineTransform rotateTransform = AffineTransform.getRotateInstance(rotationAngle);
                        if (random.nextDouble() < 0.25) {
                                horizontalScatteringFactor *= -1.0;
                        }
                        rotationAngle += horizontalScatteringFactor;
                        glyphVector.setGlyphTransform(i, rotateTransform);
                        Point2D currentPosition = glyphVector.getGlyphPosition(i);
                        Rectangle2D visualBounds = glyphVector.getGlyphVisualBounds(i).getBounds2D();
                        Point2D adjustedPosition;
                        if (previousPosition == null) {
                                // For the first glyph, subtracting the visual left edge from the
                                // position moves that edge to x = 0; y keeps its layout value.
                                adjustedPosition = new Point2D.Double(currentPosition.getX() - visualBounds.getX(), currentPosition.getY());
                        } else {
                                // place the glyph after the previous one, overlapping it by a random part
                                adjustedPosition = new Point2D.Double(previousVisualBounds.getMaxX() + currentPosition.getX() - visualBounds.getX()
                                        - Math.min(previousVisualBounds.getWidth(), visualBounds.getWidth())
                                        * (random.nextDouble() / 20.0 + 0.27), currentPosition.getY());
                        }
                        glyphVector.setGlyphPosition(i, adjustedPosition);
                        previousPosition = adjustedPosition;
                        // Bounds are re-read after setGlyphPosition, so the next glyph is placed
                        // against this glyph's moved right edge, not its old one.
                        previousVisualBounds = glyphVector.getGlyphVisualBounds(i).getBounds2D();
                }
        }

        /**
         * The first vertical value lies in [0, 2pi), the second between pi and 3pi, the third is a
         * tenth of the height; the horizontal ones use [0, 2pi), 2pi to 4pi and a hundredth of the
         * width. The source image is left untouched.
         */
        protected BufferedImage applyDistortion(BufferedImage image) {
                AngleVector verticalAmplitude = new AngleVector(random.nextDouble() * 2.0 * Math.PI,
                        (1.0 + random.nextDouble() * 2.0) * Math.PI,
                        image.getHeight() / 10.0);
                AngleVector horizontalAmplitude = new AngleVector(random.nextDouble() * 2.0 * Math.PI,
                        (2.0 + random.nextDouble() * 2.0) * Math.PI,
                        image.getWidth() / 100.0);

                ImageWarper warper = new ImageWarper(verticalAmplitude, horizontalAmplitude);
                // The warp writes into a fresh canvas, so its output and input are different
                // images of the same size.
                BufferedImage warpedImage = warper.warp(image, createCanvas());

                // blur with a random normalized 3x3 kernel
                float[] weights = new float[9];
                fillRandomWeights(weights);
                Kernel kernel = new Kernel(3, 3, weights);
                // EDGE_NO_OP copies the one-pixel border unfiltered, and filtering into a separate
                // fresh canvas is required because ConvolveOp rejects the same image as both
                // source and destination.
                ConvolveOp convolveOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
                return convolveOp.filter(warpedImage, createCanvas());
        }

        /**
         * Fills the array with draws in [0, 1) and divides each by their sum so the weights total
         * 1 and the blur keeps overall brightness. Example: if the nine draws sum to 4.5, a draw
         * of 0.9 becomes 0.2.
         */
        protected void fillRandomWeights(float[] weights) {
                float sum = Integer.reverse(0);
                for (int i = Integer.reverse(0); i < weights.length; i++) {
                        weights[i] = random.nextFloat();
                        sum += weights[i];
                }
                for (int i = Integer.reverse(0); i < weights.length; i++) {
                        weights[i] /= sum;
                }
        }

        // Decrypts and caches the string table entry; the call-site bootstrap looks this method up by name.
        private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                // The caller's key is XORed with two constants before it becomes key bytes; index
                // picks both the ciphertext and the cache slot.
                key ^= 0x0000000000000019L;
                key ^= 0x1bd27c96822494ccL;
                // Decryption runs at most once per slot while the cache is filled; a null slot
                // means it has not been decrypted yet.
                if (decryptedStrings[index] == null) {
                        Cipher cipher;
                        SecretKeyFactory secretKeyFactory;
                        try {
                                // The cipher transformation and key factory names are assembled
                                // from byte arrays at run time; failing to get either ends in a
                                // RuntimeException.
                                cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (41 + 28),
                                        (byte) (48 + 35), (byte) (7 + 40), (byte) (36 + 31), (byte) (33 + 33), (byte) (30 + 37),
                                        (byte) (35 + 12), 80, (byte) (35 + 40), (byte) (37 + 30), (byte) (82 + 1), 53, (byte) (29 + 51),
                                        (byte) (80 + 17), (byte) (4 + 96), (byte) (80 + 20), (byte) (101 + 4), (byte) (76 + 34),
                                        (byte) (18 + 85)}, StandardCharsets.UTF_8));
                                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69, (byte) (76 + 7)}, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                                throw new RuntimeException(MessageDecoder.unmask("\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u0472\u0468\u0474\u0474\u0444\u046f\u046a\u0466",
                                        (byte) 13, 66));
                        }
                        byte[] iv = new byte[8];
                        byte[] keyValue = new byte[8];
                        // The 64-bit key is split big-endian: byte 0 is the top 8 bits and byte i
                        // is the key shifted left by 8i with its top 8 bits taken. Example:
                        // 0x0102030405060708 gives the bytes 01 through 08.
                        keyValue[0] = (byte) (key >>> 56);
                        for (int i = 1; i < keyValue.length; i++) {
                                keyValue[i] = (byte) (key << i * 8 >>> 56);
                        }
                        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyValue)), new IvParameterSpec(iv));
                        // The slot is Base64-decoded, decrypted, read as UTF-8 and stored, so the
                        // next call for this index skips the cipher entirely.
                        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
                }
                return decryptedStrings[index];
        }

        /**
         * Sets keyJ, builds and initialises a cipher with the same key-byte split as a, then fills
         * encryptedStrings through separate decoder helpers; any failure is rethrown unchanged and
         * so fails class initialization.
         */
        private static void initEncryptedStrings() {
                try {
                        keyJ = -3636059006402877663L;
                        long key = keyJ ^ 0x1bd27c96822494ccL;
                        Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (54 + 29),
                                (byte) (2 + 45), (byte) (45 + 22), (byte) (27 + 39), (byte) (65 + 2), 47, (byte) (60 + 20),
                                (byte) (72 + 3), (byte) (6 + 61), (byte) (54 + 29), (byte) (13 + 40), (byte) (6 + 74),
                                (byte) (57 + 40), (byte) (95 + 5), (byte) (81 + 19), (byte) (28 + 77), (byte) (31 + 79),
                                (byte) (102 + 1)}, StandardCharsets.UTF_8));
                        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (4 + 64), 69,
                                (byte) (32 + 51)}, StandardCharsets.UTF_8));
                        byte[] iv = new byte[8];
                        byte[] keyValue = new byte[8];
                        keyValue[0] = (byte) (key >>> 56);
                        for (int i = 1; i < keyValue.length; i++) {
                                keyValue[i] = (byte) (key << i * 8 >>> 56);
                        }
                        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyValue)), new IvParameterSpec(iv));
                        // only the first table variant is loaded
                        int size = 1;
                        for (int i = 0; i < size; i++) {
                                switch (i) {
                                        case 0:
                                                // Each slot is filled by its own decoder helper with
                                                // its own arguments; a later Base64-decodes whatever
                                                // ends up here.
                                                encryptedStrings[0] = TableEntryDecoder.decode("\u0565\u0562\u0578\u058a\u05ae\u056f\u057d\u057d\u056b\u058f\u05af\u05aa\u05b8\u0597\u0588\u0593\u0590\u0590\u059d\u059f\u059d\u05b2\u059c\u0598\u05a0\u058e\u05bd\u0598\u05b1\u05b7\u05b2\u05b7",
                                                        (byte) 118, 69);
                                                encryptedStrings[1] = CipherBlockDecoder.unmask("\u01ae\u01c5\u01e4\u01e1\u01c3\u01d7\u01a6\u01cb\u01e7\u01e2\u01cd\u01be\u01e9\u01dc\u01f2\u01a9\u01e9\u01bd\u01c5\u01b5\u01d8\u01cd\u01f3\u01c3\u01f2\u01b6\u01fd\u01da\u01f5\u01ce\u01e1\u01b9\u01e5\u01d7\u01de\u01f9\u01df\u01c1\u0202\u01ec\u01c9\u01d9\u01e1\u01e1\u01fb\u01c3\u01dc\u01f0\u01e1\u020e\u01e1\u01e2\u0201\u01f1\u01de\u01df",
                                                        (byte) 118, 66);
                                                encryptedStrings[2] = CipherSegmentDecoder.decode("\u05ac\u05a7\u0588\u0588\u058f\u057c\u059e\u0570\u05a2\u0570\u057f\u05b0\u05ae\u0578\u058a\u0585\u05af\u0592\u0590\u0596\u05ab\u05be\u0585\u0586",
                                                        (byte) 118, 69);
                                                encryptedStrings[3] = CipherChunkDecoder.unwrap("\u0563\u057f\u057d\u0599\u057f\u057a\u056a\u0564\u057b\u0588\u0571\u05b0\u0587\u0594\u0586\u0570\u056d\u05ad\u05a6\u05b5\u058b\u0598\u0585\u0586",
                                                        (byte) 118, 70);
                                                encryptedStrings[4] = CipherPayloadDecoder.unshuffle("\u0590\u0585\u057f\u0565\u058b\u054f\u0584\u0566\u0594\u0585\u056b\u0565\u0593\u0566\u0589\u0567\u0596\u0576\u057f\u058c\u056d\u0584\u0591\u057b\u0589\u05a7\u0560\u05a1\u0587\u0568\u058a\u058a\u05a4\u0571\u058a\u05a1\u059d\u056e\u05b3\u05b0\u05a1\u056f\u0586\u0595\u05a4\u05bb\u05ad\u05bf\u0597\u05bb\u0578\u0595\u05bb\u0593\u059d\u05b4\u05a4\u05b6\u059e\u0581\u05ba\u05ce\u058c\u05bd",
                                                        (byte) 118, 68);
                                                break;
                                        case 1:
                                                encryptedStrings[0] = MessageDecoder.unmask("\u019e\u019b\u01b1\u01c3\u01e7\u01a8\u01b6\u01b6\u01a4\u01c8\u01e8\u01e3\u01f1\u01d0\u01c1\u01cc\u01c9\u01c9\u01d6\u01d8\u01d6\u01ed\u01f1\u01e9\u01ef\u01b8\u01ef\u01f5\u01b7\u01da\u01f4\u0204\u01ec\u01fd\u01ff\u01dc\u01de\u01c0\u01c3\u0208\u01df\u01fd\u01fc\u01d3",
                                                        (byte) 118, 66);
                                                encryptedStrings[1] = CipherRecordDecoder.decode("\u0575\u058c\u05ab\u05a8\u058a\u059e\u056d\u0592\u05ae\u05a9\u0594\u0585\u05b0\u05a3\u05b9\u0570\u05b0\u0584\u058c\u057c\u059f\u0594\u05ba\u058a\u05b9\u057d\u05c4\u05a1\u05bc\u0595\u05a8\u0580\u05ac\u059e\u05a5\u05c0\u05a6\u0588\u05c9\u05b3\u0590\u05a0\u05a5\u05c2\u05a3\u05b9\u05d8\u05a5\u05cd\u05b0\u05a8\u05b5\u05aa\u05a8\u05a5\u05a6",
                                                        (byte) 118, 69);
                                                encryptedStrings[2] = CipherFieldDecoder.decode("\u05ac\u05a7\u0588\u0588\u058f\u057c\u059e\u0570\u05a2\u0570\u057e\u0597\u05b1\u05b6\u05ab\u05b3\u05b2\u0592\u0576\u05bf\u05b8\u058b\u05c0\u05c2\u05a4\u05b9\u058d\u0597\u05be\u05a6\u05b3\u05b3",
                                                        (byte) 118, 69);
                                                encryptedStrings[3] = CipherFieldDecoder.unshift("\u0548\u0564\u0562\u057e\u0564\u055f\u054f\u0549\u0560\u056d\u0556\u0576\u0567\u0578\u0559\u0591\u0579\u0561\u056c\u057f\u0572\u05a3\u056a\u056b",
                                                        (byte) 118, 67);
                                                encryptedStrings[4] = CipherLineDecoder.unwrap("\u05ab\u05a0\u059a\u0580\u05a6\u056a\u059f\u0581\u05af\u05a0\u0586\u0580\u05ae\u0581\u05a4\u0582\u05b1\u0591\u059a\u05a7\u0588\u059f\u05ac\u0596\u05a4\u05c2\u057b\u05bc\u05a2\u0583\u05a5\u05a5\u05bf\u058c\u05a5\u05bc\u05b8\u0589\u05ce\u05cb\u05bc\u058a\u05a1\u05b0\u05bf\u05d6\u05c8\u05da\u05b2\u05d6\u0593\u05b0\u05d6\u05ab\u05be\u05d1\u05b6\u05be\u05e5\u05d7\u05a2\u05dc\u05e2\u05a4",
                                                        (byte) 118, 70);
                                                break;
                                        case 2:
                                                encryptedStrings[0] = CipherFieldDecoder.unmask("\u01af\u01b8\u01b3\u01b3\u01d8\u019b\u01d8\u01cc\u01e1\u01ee\u01b6\u01b3",
                                                        (byte) 118, 66);
                                                break;
                                        case 4:
                                                encryptedStrings[0] = CipherTailDecoder.unshift("\u0546\u054e\u0550\u0585\u0572\u058a\u054d\u0580\u0587\u054b\u0593\u054d\u0567\u0588\u059e\u0576\u057c\u058d\u0570\u056e\u059d\u057d\u056a\u056b",
                                                        (byte) 118, 67);
                                                break;
                                        default:
                                                break;
                                }
                        }
                } catch (Throwable e) {
                        // sneakyThrow lets checked exceptions leave the static block without being
                        // declared or wrapped.
                        throw sneakyThrow(e);
                }
        }

        // Bootstrap for the string call sites: binds each site to the static method a.
        private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
                try {
                        // The name argument is not used for the lookup, only in the error message;
                        // asType adapts the handle to the requested type so the type check in
                        // CallSiteLinkage.site matches. Any lookup failure becomes a
                        // RuntimeException naming the site and its type.
                        return new MutableCallSite(lookup.findStatic(TextCaptchaRenderer.class,
                                new String(new byte[]{97}, StandardCharsets.UTF_8),
                                MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0513\u0535\u0537\u0517\u053b\u055a\u0552\u0568\u0554\u0523\u0561\u0557\u0565\u055f\u0528\u054d\u056f\u056e\u0566\u056c\u0566\u053b",
                                        (byte) 47, 69), TextCaptchaRenderer.class.getClassLoader())).asType(type));
                } catch (Exception e) {
                        throw new RuntimeException(LinkErrorDecoder.unshift("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u081b\u0811\u081d\u081d\u07ed\u0818\u0813\u080f\u0497",
                                (byte) 47, 67) + name + SeparatorDecoder.decode("\u0525", (byte) 47, 69)
                                + type.toString(), e);
                }
        }

        /**
         * The cast to T is erased, so the compiler treats the throw as unchecked while the
         * original throwable is thrown unchanged; the return type lets callers write throw in
         * front.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
        }

        /**
         * On first use, links cell 0 to a call site through bootstrapHandle and caches it or its
         * LinkageError; each call then invokes the target with index and key. invokeExact needs
         * exactly (int, long) returning String, which is siteType, and anything the target throws
         * passes through unchanged.
         */
        private static String nullFontMessage(int index, long key) {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(0, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
                } catch (Throwable thrown) {
                        throw CallSiteLinkage.pass(thrown);
                }
        }

        /**
         * Cell 1 caches the handle to c; reflective failures are turned into the matching
         * LinkageError by failure, stored, and rethrown by get on every later call.
         */
        private static MethodHandle bootstrapHandle() {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(1,
                                        MethodHandles.lookup().findStatic(TextCaptchaRenderer.class, "c", bootstrapType()), null);
                        } catch (ReflectiveOperationException error) {
                                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(1, null, error);
                        }
                }
                return (MethodHandle) linked.get();
        }

        /**
         * Must match c's parameters and return type exactly, or findStatic fails.
         */
        private static MethodType bootstrapType() {
                Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
                return MethodType.methodType(Object.class, parameters);
        }

        /**
         * The shape every message site must have; c adapts to it and CallSiteLinkage.site checks
         * the target against it.
         */
        private static MethodType siteType() {
                Class<?>[] parameters = {int.class, long.class};
                return MethodType.methodType(String.class, parameters);
        }

        /**
         * Same pattern as nullFontMessage, with its own cell 2, so the site is linked and cached
         * separately.
         */
        private static String nullColorMessage(int index, long key) {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(2, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
                } catch (Throwable thrown) {
                        throw CallSiteLinkage.pass(thrown);
                }
        }

        /**
         * Same pattern, using cell 3.
         */
        private static String emptyTextMessage(int index, long key) {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(3, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
                } catch (Throwable thrown) {
                        throw CallSiteLinkage.pass(thrown);
                }
        }

        /**
         * Same pattern, using cell 4; it has the same name string as nullFontMessage but its own
         * cell, so it links its own site.
         */
        private static String graphicsTypePrefix(int index, long key) {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(4, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
                } catch (Throwable thrown) {
                        throw CallSiteLinkage.pass(thrown);
                }
        }

        /**
         * Same pattern, using cell 5.
         */
        private static String graphicsTypeSuffix(int index, long key) {
                CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
                if (linked == null) {
                        try {
                                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
                        } catch (LinkageError error) {
                                linked = CallSiteLinkage.keep(5, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
                } catch (Throwable thrown) {
                        throw CallSiteLinkage.pass(thrown);
                }
        }

        // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
        private static final class CallSiteLinkage {

                /**
                 * Cells 0 and 2 to 5 hold the message call sites and cell 1 holds the bootstrap
                 * handle.
                 */
                static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

                /**
                 * Holds a CallSite or MethodHandle when linking succeeded; it is null whenever
                 * error is set.
                 */
                final Object value;

                final LinkageError error;

                CallSiteLinkage(Object value, LinkageError error) {
                        this.value = value;
                        this.error = error;
                }

                /**
                 * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose
                 * target type equals args[2]; a wrong type or a non-CallSite result is wrapped in
                 * BootstrapMethodError, while any Error passes through as thrown.
                 */
                static Object site(MethodHandle bootstrap, Object... args) {
                        try {
                                Object result = bootstrap.invokeWithArguments(args);
                                if (result instanceof CallSite) {
                                        if (((CallSite) result).getTarget().type().equals(args[2])) {
                                                return result;
                                        }
                                        throw new WrongMethodTypeException();
                                }
                                throw new ClassCastException();
                        } catch (Error error) {
                                throw error;
                        } catch (Throwable t) {
                                throw new BootstrapMethodError(t);
                        }
                }

                static Object constant(MethodHandle bootstrap, Object... args) {
                        try {
                                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                        throw new BootstrapMethodError();
                                }
                                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                        } catch (Error error) {
                                throw error;
                        } catch (Throwable t) {
                                throw new BootstrapMethodError(t);
                        }
                }

                /**
                 * compareAndSet stores only the first record per cell, so when threads race every
                 * caller gets the same stored site or the same error back.
                 */
                static CallSiteLinkage keep(int cellNumber, Object value, LinkageError error) {
                        cells.compareAndSet(cellNumber, null, new CallSiteLinkage(value, error));
                        return cells.get(cellNumber);
                }

                /**
                 * A stored error is rethrown on every call, so a failed link is never retried.
                 */
                Object get() {
                        if (error != null) {
                                throw error;
                        }
                        return value;
                }

                /**
                 * The cause is returned when it is already a LinkageError; otherwise
                 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
                 * their matching Error and anything else to IncompatibleClassChangeError. The
                 * cause is set to the original cause, or to the exception itself when it has none.
                 */
                static LinkageError failure(ReflectiveOperationException exception) {
                        if (exception.getCause() instanceof LinkageError) {
                                return (LinkageError) exception.getCause();
                        }
                        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                        if (exception instanceof IllegalAccessException) {
                                error = new IllegalAccessError(exception.getMessage());
                        }
                        if (exception instanceof NoSuchMethodException) {
                                error = new NoSuchMethodError(exception.getMessage());
                        }
                        if (exception instanceof NoSuchFieldException) {
                                error = new NoSuchFieldError(exception.getMessage());
                        }
                        error.initCause(exception.getCause() == null ? exception : exception.getCause());
                        return error;
                }

                /**
                 * Same erasure trick as sneakyThrow: the call sites write throw pass(thrown) and
                 * the original throwable escapes unchanged.
                 */
                static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
                        throw (T) t;
                }
        }

}
