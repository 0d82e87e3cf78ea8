/*
 * Holds one image region: its offset, width, height and pixel bytes, stored without copying.
 */
package com.prisarel.antibot;

public class Frame {
    int offsetX, offsetY, width, height;
    byte[] pixels;

    public Frame(int ox, int oy, int w, int h, byte[] pxs) {
        offsetX = ox;
        offsetY = oy;
        width = w;
        height = h;
        pixels = pxs;
    }
}
