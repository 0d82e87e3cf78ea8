/*
 * The int arrays ROTL9 and ROTR3 start null and the eight private ints start at 0.
 */
package com.prisarel.antibot;

class SeedTable {

    static int[] ROTL9, ROTR3;
    private static int alpha, beta, gamma, delta, epsilon, zeta, eta, theta;
}
