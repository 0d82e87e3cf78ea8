/*
 * Exposes fourteen public int constants, each computed into a private static field and then copied
 * into its matching final field by the static block. Because the values are computed at run time,
 * these finals are not compile-time constants, so another class that reads one triggers
 * initialization of BitMasks instead of having the number inlined.
 */
package com.prisarel.antibot;

// Small integer constants, kept in an encoded form and decoded once at class load.
public class BitMasks {

    public static final int ETA_MASK;
    public static final int XI_MASK;
    private static int epsilon;
    public static final int BETA_MASK;
    private static int eta;
    private static int zeta;
    public static final int MU_MASK;
    private static int beta;
    private static int kappa;
    public static final int EPSILON_MASK;
    private static int nu;
    public static final int THETA_MASK;
    private static int lambda;
    public static final int GAMMA_MASK;
    private static int delta;
    private static int mu;
    public static final int IOTA_MASK;
    public static final int ALPHA_MASK;
    private static int theta;
    private static int iota;
    private static int xi;
    public static final int KAPPA_MASK;
    public static final int LAMBDA_MASK;
    public static final int DELTA_MASK;
    public static final int ZETA_MASK;
    private static int alpha;
    /**
     * Static initializers run in textual order, so gamma is already set when the block below
     * copies it.
     */
    private static int gamma = Integer.reverse(-1073741824);
    public static final int NU_MASK;

    static {
        // Integer.reverse mirrors the bit order of its argument end to end.
        iota = Integer.reverse(-1879048192);
        // Since ~n + 1 equals -n and int shifts use only the low five bits of the count, this
        // rotates right by 133 mod 32 = 5; the & ~0 changes nothing.
        xi = (32 >>> 133 | 32 << ~133 + 1) & ~0;
        lambda = (192 >>> 101 | 192 << ~101 + 1) & ~0;
        epsilon = Integer.reverse(2059403264);
        delta = Integer.reverse(536870912);
        beta = Integer.reverse(-520093696);
        zeta = Integer.reverse(1476395008);
        eta = Integer.reverse(-1073741824);
        kappa = 13844480 >>> 78 | 13844480 << ~78 + 1;
        // Same rotation with -151 written directly, so the rotation is by 151 mod 32 = 23.
        alpha = (360710144 >>> 151 | 360710144 << -151) & ~0;
        mu = 73728 >>> 44 | 73728 << ~44 + 1;
        theta = Integer.reverse(1073741824);
        nu = Integer.reverse(1409286144);
        // Each blank final must be assigned exactly once, and these copies must come after the
        // private fields above are set.
        GAMMA_MASK = gamma;
        IOTA_MASK = iota;
        XI_MASK = xi;
        LAMBDA_MASK = lambda;
        EPSILON_MASK = epsilon;
        DELTA_MASK = delta;
        BETA_MASK = beta;
        ZETA_MASK = zeta;
        ETA_MASK = eta;
        KAPPA_MASK = kappa;
        ALPHA_MASK = alpha;
        MU_MASK = mu;
        THETA_MASK = theta;
        NU_MASK = nu;
    }
}
