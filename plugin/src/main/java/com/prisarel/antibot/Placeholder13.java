/*
 * Empty package-private class with nothing but a no-argument constructor.
 */
package com.prisarel.antibot;

class Placeholder13 {
    Placeholder13() {
    }
}
