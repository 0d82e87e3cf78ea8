/*
 * Empty package-private class holding only a no-argument constructor.
 */
package com.prisarel.antibot;

class Marker15 {
    Marker15() {
    }
}
