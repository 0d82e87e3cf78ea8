/*
 * Converts images into a fixed color palette, where each pixel becomes a byte id, and picks random
 * palette colors. convertImage reads the image's ARGB pixels into a per-thread 128x128 buffer and
 * replaces each one through matchRgb. matchRgb first looks for an exact match in the lookup map
 * filled by the static block, and otherwise falls back to a nearest-color search in matchColor.
 * The map and the palette are built once at class load and are only read after that.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ImagePixels {

    // Map color palette; the first four entries stand for transparency
    public static final Color[] PALETTE = {
            color(0, 0, 0),
            color(0, 0, 0),
            color(0, 0, 0),
            color(0, 0, 0),
            color(89, 125, 39),
            color(109, 153, 48),
            color(127, 178, 56),
            color(67, 94, 29),
            color(174, 164, 115),
            color(213, 201, 140),
            color(247, 233, 163),
            color(130, 123, 86),
            color(140, 140, 140),
            color(171, 171, 171),
            color(199, 199, 199),
            color(105, 105, 105),
            color(180, 0, 0),
            color(220, 0, 0),
            color(255, 0, 0),
            color(135, 0, 0),
            color(112, 112, 180),
            color(138, 138, 220),
            color(160, 160, 255),
            color(84, 84, 135),
            color(117, 117, 117),
            color(144, 144, 144),
            color(167, 167, 167),
            color(88, 88, 88),
            color(0, 87, 0),
            color(0, 106, 0),
            color(0, 124, 0),
            color(0, 65, 0),
            color(180, 180, 180),
            color(220, 220, 220),
            color(255, 255, 255),
            color(135, 135, 135),
            color(115, 118, 129),
            color(141, 144, 158),
            color(164, 168, 184),
            color(86, 88, 97),
            color(106, 76, 54),
            color(130, 94, 66),
            color(151, 109, 77),
            color(79, 57, 40),
            color(79, 79, 79),
            color(96, 96, 96),
            color(112, 112, 112),
            color(59, 59, 59),
            color(45, 45, 180),
            color(55, 55, 220),
            color(64, 64, 255),
            color(33, 33, 135),
            color(100, 84, 50),
            color(123, 102, 62),
            color(143, 119, 72),
            color(75, 63, 38),
            color(180, 177, 172),
            color(220, 217, 211),
            color(255, 252, 245),
            color(135, 133, 129),
            color(152, 89, 36),
            color(186, 109, 44),
            color(216, 127, 51),
            color(114, 67, 27),
            color(125, 53, 152),
            color(153, 65, 186),
            color(178, 76, 216),
            color(94, 40, 114),
            color(72, 108, 152),
            color(88, 132, 186),
            color(102, 153, 216),
            color(54, 81, 114),
            color(161, 161, 36),
            color(197, 197, 44),
            color(229, 229, 51),
            color(121, 121, 27),
            color(89, 144, 17),
            color(109, 176, 21),
            color(127, 204, 25),
            color(67, 108, 13),
            color(170, 89, 116),
            color(208, 109, 142),
            color(242, 127, 165),
            color(128, 67, 87),
            color(53, 53, 53),
            color(65, 65, 65),
            color(76, 76, 76),
            color(40, 40, 40),
            color(108, 108, 108),
            color(132, 132, 132),
            color(153, 153, 153),
            color(81, 81, 81),
            color(53, 89, 108),
            color(65, 109, 132),
            color(76, 127, 153),
            color(40, 67, 81),
            color(89, 44, 125),
            color(109, 54, 153),
            color(127, 63, 178),
            color(67, 33, 94),
            color(36, 53, 125),
            color(44, 65, 153),
            color(51, 76, 178),
            color(27, 40, 94),
            color(72, 53, 36),
            color(88, 65, 44),
            color(102, 76, 51),
            color(54, 40, 27),
            color(72, 89, 36),
            color(88, 109, 44),
            color(102, 127, 51),
            color(54, 67, 27),
            color(108, 36, 36),
            color(132, 44, 44),
            color(153, 51, 51),
            color(81, 27, 27),
            color(17, 17, 17),
            color(21, 21, 21),
            color(25, 25, 25),
            color(13, 13, 13),
            color(176, 168, 54),
            color(215, 205, 66),
            color(250, 238, 77),
            color(132, 126, 40),
            color(64, 154, 150),
            color(79, 188, 183),
            color(92, 219, 213),
            color(48, 115, 112),
            color(52, 90, 180),
            color(63, 110, 220),
            color(74, 128, 255),
            color(39, 67, 135),
            color(0, 153, 40),
            color(0, 187, 50),
            color(0, 217, 58),
            color(0, 114, 30),
            color(91, 60, 34),
            color(111, 74, 42),
            color(129, 86, 49),
            color(68, 45, 25),
            color(79, 1, 0),
            color(96, 1, 0),
            color(112, 2, 0),
            color(59, 1, 0)
    };
    // Per-thread pixel buffer for a 128x128 image
    private static final ThreadLocal<int[]> ROW_BUFFER = ThreadLocal.withInitial(() -> new int[16384]);
    /**
     * Keys are packed ARGB values. Because color() builds opaque Colors, every key has alpha 0xFF,
     * so only fully opaque pixels can hit this map.
     */
    private static final Map<Integer, Byte> indexByRgb = new HashMap<>();

    static {
        for (int index = 4; index < PALETTE.length; index++) {
            Color color = PALETTE[index];
            // Stores the palette index as a signed byte, so indices 128 and above wrap. For
            // example, index 130 gives -129 + 3 = -126, which is 130 - 256. matchColor uses the
            // same conversion, so cached and searched results agree.
            int id = index < 128 ? index : -129 + (index - 127);
            indexByRgb.put(color.getRGB(), (byte) id);
        }
    }

    private static Color color(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    private static byte matchRgb(int rgb) {
        // A cache miss is not written back, so every pixel without an exact match repeats the full
        // palette scan.
        Byte cached = indexByRgb.get(rgb);
        if (cached != null) {
            return cached;
        }
        // Passing true keeps the pixel's alpha, which lets matchColor treat mostly transparent
        // pixels as id 0.
        return matchColor(new Color(rgb, true));
    }

    /**
     * Replaces every pixel of the image with the id of its closest palette color.
     * The returned buffer is reused by the calling thread.
     */
    public static int[] convertImage(BufferedImage image) {
        // The buffer holds 16384 ints, so width times height must not exceed 128x128. Otherwise
        // getRGB runs past the end of the array.
        int[] pixels = ROW_BUFFER.get();
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        // The loop covers the whole buffer, not just width times height. The ids come back
        // sign-extended into ints, so index 130 is returned as -126. Callers must copy the result
        // before the same thread calls convertImage again.
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = matchRgb(pixels[index]);
        }
        return pixels;
    }

    // Weighted ("redmean") color distance
    private static double colorDistance(Color first, Color second) {
        // The result is a squared weighted distance with no square root, which is enough because
        // it is only compared. Red is weighted between 2 and about 3 as the mean red rises, blue
        // the other way round, and green is fixed at 4. For example, black against (0, 0, 255)
        // gives a mean red of 0 and (2 + 255/256) * 255 * 255, about 194,821.
        double redMean = (first.getRed() + second.getRed()) / 2.0;
        double redDiff = first.getRed() - second.getRed();
        double greenDiff = first.getGreen() - second.getGreen();
        int blueDiff = first.getBlue() - second.getBlue();
        return (2.0 + redMean / 256.0) * redDiff * redDiff + 4.0 * greenDiff * greenDiff
                + (2.0 + (255.0 - redMean) / 256.0) * blueDiff * blueDiff;
    }

    /**
     * Picks a random palette color, skipping a few very light ones.
     */
    public static Color randomColor(Random random) {
        // The draw spans the whole palette, including the four leading black entries, so black can
        // be returned.
        Color color = PALETTE[random.nextInt(PALETTE.length)];
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        // The six rejected colors are compared by their RGB values rather than by index. Each draw
        // is rejected with probability 6/144, so the retries end quickly.
        if (red == 255 && green == 255 && blue == 255 || red == 220 && green == 220 && blue == 220
                || red == 199 && green == 199 && blue == 199 || red == 255 && green == 252 && blue == 245
                || red == 220 && green == 217 && blue == 211 || red == 247 && green == 233 && blue == 163) {
            // Redraws recursively until an accepted color comes up.
            return randomColor(random);
        }
        return color;
    }

    private static byte matchColor(Color color) {
        // Pixels with alpha below 128 map straight to id 0, one of the entries reserved for
        // transparency.
        if (color.getAlpha() < 128) {
            return (byte) 0;
        }
        int best = 0;
        // -1.0 marks that no candidate has been seen yet, since real distances are never negative.
        double bestDistance = -1.0;
        // The search starts at 4, so an opaque color never maps to a transparency id.
        for (int index = 4; index < PALETTE.length; index++) {
            double distance = colorDistance(color, PALETTE[index]);
            // The strict comparison keeps the earliest index when two palette colors are equally
            // close.
            if (distance < bestDistance || bestDistance == -1.0) {
                bestDistance = distance;
                best = index;
            }
        }
        return (byte) (best < 128 ? best : -129 + (best - 127));
    }
}
