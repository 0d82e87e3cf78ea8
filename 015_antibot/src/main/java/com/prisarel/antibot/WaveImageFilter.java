package com.prisarel.antibot;

import java.awt.image.BufferedImage;

public class WaveImageFilter {
    private static int startX = 0 >>> 155 | 0 << ~155 + 1;
    private static int startY = 0 >>> 25 | 0 << ~25 + 1;
    private static int startIndex = (0 >>> 28 | 0 << -28) & ~0;
    private final WrappedPosition waveY;
    private final WrappedPosition waveX;

    public WrappedPosition getWaveX() {
        return this.waveX;
    }

    public WaveImageFilter(WrappedPosition waveX, WrappedPosition waveY) {
        this.waveX = waveX;
        this.waveY = waveY;
    }

    public WrappedPosition getWaveY() {
        return this.waveY;
    }

    public BufferedImage applyWave(BufferedImage source, BufferedImage target) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] columnOffsets = this.computeOffsets(this.waveX, width);
        int[] rowOffsets = this.computeOffsets(this.waveY, height);

        for(int x = startX; x < width; ++x) {
            for(int y = startY; y < height; ++y) {
                int shiftedY = (y + columnOffsets[x] + height) % height;
                target.setRGB((x + rowOffsets[shiftedY] + width) % width, shiftedY, source.getRGB(x, y));
            }
        }

        return target;
    }

    protected int[] computeOffsets(WrappedPosition wave, int length) {
        int[] offsets = new int[length];
        double phase = wave.getX();
        double step = wave.getZ() / (double)length;
        double amplitude = wave.getAngle();

        for(int index = startIndex; index < length; ++index) {
            offsets[index] = (int)Math.round(amplitude * Math.sin(phase + (double)index * step));
        }

        return offsets;
    }
}
