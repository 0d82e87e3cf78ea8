/*
 * Holds an immutable rotation whose yaw and pitch are folded into the range from 0 up to axis
 * times fullTurn when it is built, while roll is kept exactly as given.
 */
package com.prisarel.antibot;

public class WrappedRotation {

    private final double yaw;
    private final double pitch;
    private final double roll;

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    /**
     * The absolute value drops the sign, so -x and x fold alike, and the result lies in [0, r).
     * For example, a=10 and r=4 give 10 - floor(2.5)*4 = 2.
     */
    protected double wrapAngle(double angle, int axis) {
        double a = Math.abs(angle);
        double r = axis * fullTurn;
        return a - Math.floor(a / r)*r;
    }

    public WrappedRotation(double yaw, double pitch, double roll) {
        this.yaw = wrapAngle(yaw, yawPeriods);
        this.pitch = wrapAngle(pitch, pitchPeriods);
        // Roll is not wrapped.
        this.roll = roll;
    }

    private static double fullTurn = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
    private static int yawPeriods = (64 >>> 69 | 64 << ~69 + 1) & ~0;
    private static int pitchPeriods = (256 >>> 70 | 256 << ~70 + 1) & ~0;
}
