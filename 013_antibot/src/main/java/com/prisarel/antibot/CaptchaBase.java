/*
 * Converts an image's ARGB pixels into signed byte indices into a fixed 144-color palette, and
 * picks random palette colors for drawing. The static initializer builds the palette, then a cache
 * from each entry's exact RGB value to its index. mapImage copies the pixels into a per-thread
 * buffer. fromIndex then answers each pixel from that cache or, on a miss, from a nearest-color
 * search using the weighted distance. Indices 128 and above are stored as negative bytes, and both
 * lookup paths apply the same conversion.
 */
package com.prisarel.antibot;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class CaptchaBase {
    /**
     * A color's position in this array is the index the mapping returns; entries 0-3 are never
     * chosen by the exact-match cache or the nearest-color search, only by the alpha cutoff or by
     * randomPaletteColor.
     */
    public static final Color[] PALETTE;
    /**
     * The mapped result is written into this same array, so callers on one thread share it between
     * calls.
     */
    private static final ThreadLocal<int[]> PIXEL_BUFFER;
    /**
     * Keys come from getRGB on colors built without alpha, so they carry a full 0xFF alpha byte;
     * only fully opaque pixels with an exact RGB match can hit. The map is filled once here and
     * only read afterwards.
     */
    private static final Map<Integer, Byte> PALETTE_INDEX_CACHE;

    static {
        // Indices 0-3 are the transparent entries.
        Color[] colors = new Color[144];
        colors[0] = rgbColor(0, 0, 0);
        colors[1] = rgbColor(0, 0, 0);
        colors[2] = rgbColor(0, 0, 0);
        colors[3] = rgbColor(0, 0, 0);
        colors[4] = rgbColor(89, 125, 39);
        colors[5] = rgbColor(109, 153, 48);
        colors[6] = rgbColor(127, 178, 56);
        colors[7] = rgbColor(67, 94, 29);
        colors[8] = rgbColor(174, 164, 115);
        colors[9] = rgbColor(213, 201, 140);
        colors[10] = rgbColor(247, 233, 163);
        colors[11] = rgbColor(130, 123, 86);
        colors[12] = rgbColor(140, 140, 140);
        colors[13] = rgbColor(171, 171, 171);
        colors[14] = rgbColor(199, 199, 199);
        colors[15] = rgbColor(105, 105, 105);
        colors[16] = rgbColor(180, 0, 0);
        colors[17] = rgbColor(220, 0, 0);
        colors[18] = rgbColor(255, 0, 0);
        colors[19] = rgbColor(135, 0, 0);
        colors[20] = rgbColor(112, 112, 180);
        colors[21] = rgbColor(138, 138, 220);
        colors[22] = rgbColor(160, 160, 255);
        colors[23] = rgbColor(84, 84, 135);
        colors[24] = rgbColor(117, 117, 117);
        colors[25] = rgbColor(144, 144, 144);
        colors[26] = rgbColor(167, 167, 167);
        colors[27] = rgbColor(88, 88, 88);
        colors[28] = rgbColor(0, 87, 0);
        colors[29] = rgbColor(0, 106, 0);
        colors[30] = rgbColor(0, 124, 0);
        colors[31] = rgbColor(0, 65, 0);
        colors[32] = rgbColor(180, 180, 180);
        colors[33] = rgbColor(220, 220, 220);
        colors[34] = rgbColor(255, 255, 255);
        colors[35] = rgbColor(135, 135, 135);
        colors[36] = rgbColor(115, 118, 129);
        colors[37] = rgbColor(141, 144, 158);
        colors[38] = rgbColor(164, 168, 184);
        colors[39] = rgbColor(86, 88, 97);
        colors[40] = rgbColor(106, 76, 54);
        colors[41] = rgbColor(130, 94, 66);
        colors[42] = rgbColor(151, 109, 77);
        colors[43] = rgbColor(79, 57, 40);
        colors[44] = rgbColor(79, 79, 79);
        colors[45] = rgbColor(96, 96, 96);
        colors[46] = rgbColor(112, 112, 112);
        colors[47] = rgbColor(59, 59, 59);
        colors[48] = rgbColor(45, 45, 180);
        colors[49] = rgbColor(55, 55, 220);
        colors[50] = rgbColor(64, 64, 255);
        colors[51] = rgbColor(33, 33, 135);
        colors[52] = rgbColor(100, 84, 50);
        colors[53] = rgbColor(123, 102, 62);
        colors[54] = rgbColor(143, 119, 72);
        colors[55] = rgbColor(75, 63, 38);
        colors[56] = rgbColor(180, 177, 172);
        colors[57] = rgbColor(220, 217, 211);
        colors[58] = rgbColor(255, 252, 245);
        colors[59] = rgbColor(135, 133, 129);
        colors[60] = rgbColor(152, 89, 36);
        colors[61] = rgbColor(186, 109, 44);
        colors[62] = rgbColor(216, 127, 51);
        colors[63] = rgbColor(114, 67, 27);
        colors[64] = rgbColor(125, 53, 152);
        colors[65] = rgbColor(153, 65, 186);
        colors[66] = rgbColor(178, 76, 216);
        colors[67] = rgbColor(94, 40, 114);
        colors[68] = rgbColor(72, 108, 152);
        colors[69] = rgbColor(88, 132, 186);
        colors[70] = rgbColor(102, 153, 216);
        colors[71] = rgbColor(54, 81, 114);
        colors[72] = rgbColor(161, 161, 36);
        colors[73] = rgbColor(197, 197, 44);
        colors[74] = rgbColor(229, 229, 51);
        colors[75] = rgbColor(121, 121, 27);
        colors[76] = rgbColor(89, 144, 17);
        colors[77] = rgbColor(109, 176, 21);
        colors[78] = rgbColor(127, 204, 25);
        colors[79] = rgbColor(67, 108, 13);
        colors[80] = rgbColor(170, 89, 116);
        colors[81] = rgbColor(208, 109, 142);
        colors[82] = rgbColor(242, 127, 165);
        colors[83] = rgbColor(128, 67, 87);
        colors[84] = rgbColor(53, 53, 53);
        colors[85] = rgbColor(65, 65, 65);
        colors[86] = rgbColor(76, 76, 76);
        colors[87] = rgbColor(40, 40, 40);
        colors[88] = rgbColor(108, 108, 108);
        colors[89] = rgbColor(132, 132, 132);
        colors[90] = rgbColor(153, 153, 153);
        colors[91] = rgbColor(81, 81, 81);
        colors[92] = rgbColor(53, 89, 108);
        colors[93] = rgbColor(65, 109, 132);
        colors[94] = rgbColor(76, 127, 153);
        colors[95] = rgbColor(40, 67, 81);
        colors[96] = rgbColor(89, 44, 125);
        colors[97] = rgbColor(109, 54, 153);
        colors[98] = rgbColor(127, 63, 178);
        colors[99] = rgbColor(67, 33, 94);
        colors[100] = rgbColor(36, 53, 125);
        colors[101] = rgbColor(44, 65, 153);
        colors[102] = rgbColor(51, 76, 178);
        colors[103] = rgbColor(27, 40, 94);
        colors[104] = rgbColor(72, 53, 36);
        colors[105] = rgbColor(88, 65, 44);
        colors[106] = rgbColor(102, 76, 51);
        colors[107] = rgbColor(54, 40, 27);
        colors[108] = rgbColor(72, 89, 36);
        colors[109] = rgbColor(88, 109, 44);
        colors[110] = rgbColor(102, 127, 51);
        colors[111] = rgbColor(54, 67, 27);
        colors[112] = rgbColor(108, 36, 36);
        colors[113] = rgbColor(132, 44, 44);
        colors[114] = rgbColor(153, 51, 51);
        colors[115] = rgbColor(81, 27, 27);
        colors[116] = rgbColor(17, 17, 17);
        colors[117] = rgbColor(21, 21, 21);
        colors[118] = rgbColor(25, 25, 25);
        colors[119] = rgbColor(13, 13, 13);
        colors[120] = rgbColor(176, 168, 54);
        colors[121] = rgbColor(215, 205, 66);
        colors[122] = rgbColor(250, 238, 77);
        colors[123] = rgbColor(132, 126, 40);
        colors[124] = rgbColor(64, 154, 150);
        colors[125] = rgbColor(79, 188, 183);
        colors[126] = rgbColor(92, 219, 213);
        colors[127] = rgbColor(48, 115, 112);
        colors[128] = rgbColor(52, 90, 180);
        colors[129] = rgbColor(63, 110, 220);
        colors[130] = rgbColor(74, 128, 255);
        colors[131] = rgbColor(39, 67, 135);
        colors[132] = rgbColor(0, 153, 40);
        colors[133] = rgbColor(0, 187, 50);
        colors[134] = rgbColor(0, 217, 58);
        colors[135] = rgbColor(0, 114, 30);
        colors[136] = rgbColor(91, 60, 34);
        colors[137] = rgbColor(111, 74, 42);
        colors[138] = rgbColor(129, 86, 49);
        colors[139] = rgbColor(68, 45, 25);
        colors[140] = rgbColor(79, 1, 0);
        colors[141] = rgbColor(96, 1, 0);
        colors[142] = rgbColor(112, 2, 0);
        colors[143] = rgbColor(59, 1, 0);
        PALETTE = colors;
        // One 128x128 pixel buffer per thread.
        PIXEL_BUFFER = ThreadLocal.withInitial(() -> new int[128 * 128]);
        PALETTE_INDEX_CACHE = new HashMap<>();

        // Exact RGB matches map straight to their palette index, skipping the transparent entries.
        for (int i = 4; i < PALETTE.length; i++) {
            Color color = PALETTE[i];
            // The same as a plain byte cast: 128 gives -129 + 1 = -128, and 143 gives -129 + 16 =
            // -113.
            int index = i < 128 ? i : -129 + (i - 127);
            PALETTE_INDEX_CACHE.put(color.getRGB(), (byte) index);
        }
    }

    private static Color rgbColor(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    /**
     * The image must fit in 128*128 pixels, since getRGB writes width*height values into the
     * fixed-size buffer. The returned array is the thread's buffer, so a later call on the same
     * thread overwrites it.
     */
    public static int[] mapImage(BufferedImage image) {
        int[] pixels = PIXEL_BUFFER.get();
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

        int i = 0;
        // Converts every one of the 16384 entries, not just width*height of them. Each byte is
        // widened back to int, so indices 128 and above appear as negative values.
        for (; i < pixels.length; i++) {
            pixels[i] = fromIndex(pixels[i]);
        }
        return pixels;
    }

    private static byte nearestPaletteIndex(Color color) {
        // Pixels at least half transparent map to index 0, one of the transparent entries, without
        // searching.
        if (color.getAlpha() < 128) {
            return (byte) 0;
        }

        int bestIndex = 0;
        // -1.0 marks "no candidate yet", so the first palette entry at index 4 is always accepted.
        double bestDistance = -1.0;
        for (int i = 4; i < PALETTE.length; i++) {
            Color candidate = PALETTE[i];
            double distance = colorDistance(color, candidate);
            // The strict comparison means that on equal distances the lower index is kept.
            if (distance < bestDistance || bestDistance == -1.0) {
                bestDistance = distance;
                bestIndex = i;
            }
        }

        // Applies the same signed conversion as the cache, so both paths return identical bytes
        // for an index.
        return (byte) (bestIndex < 128 ? bestIndex : -129 + (bestIndex - 127));
    }

    public static Color randomPaletteColor(Random random) {
        // The draw covers all 144 entries, including the black entries at 0-3.
        Color color = PALETTE[random.nextInt(PALETTE.length)];
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        // A few light colors are rejected and another one is drawn.
        if (red == 255 && green == 255 && blue == 255 || red == 220 && green == 220 && blue == 220 || red == 199 && green == 199 && blue == 199 || red == 255 && green == 252 && blue == 245 || red == 220 && green == 217 && blue == 211 || red == 247 && green == 233 && blue == 163) {
            // Six of the 144 entries are rejected, at indices 10, 14, 33, 34, 57 and 58, so each
            // draw has a 6/144 chance of recursing; the expected number of redraws is small.
            return randomPaletteColor(random);
        }
        return color;
    }

    // Weighted RGB distance, red and blue weights depending on the mean red value.
    private static double colorDistance(Color color, Color color1) {
        double meanRed = (color.getRed() + color1.getRed()) / 2.0;
        double redDiff = color.getRed() - color1.getRed();
        double greenDiff = color.getGreen() - color1.getGreen();
        int blueDiff = color.getBlue() - color1.getBlue();
        // The sum is a squared distance with no square root, which keeps the same ordering for the
        // nearest-color search. Example: (255,0,0) against (180,0,0) gives meanRed 217.5 and
        // redDiff 75, so the result is (2 + 217.5/256) * 5625 ≈ 16029.
        return (2.0 + meanRed / 256.0) * redDiff * redDiff + 4.0 * greenDiff * greenDiff + (2.0 + (255.0 - meanRed) / 256.0) * blueDiff * blueDiff;
    }

    /**
     * The argument is an ARGB pixel value, not a palette index. Misses are not added to the cache,
     * so each unmatched pixel repeats the search over entries 4-143.
     */
    private static byte fromIndex(int index) {
        Byte cached = PALETTE_INDEX_CACHE.get(index);
        if (cached != null) {
            return cached;
        }
        return nearestPaletteIndex(new Color(index, true));
    }
}
