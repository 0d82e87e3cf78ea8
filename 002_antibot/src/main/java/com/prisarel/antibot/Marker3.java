/*
 * Package-private class with no state and only an empty no-argument constructor.
 */
package com.prisarel.antibot;

class Marker3 {

    Marker3() {}
}
