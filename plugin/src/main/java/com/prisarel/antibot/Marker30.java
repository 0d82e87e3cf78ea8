/*
 * Declares an empty package-private class with no members.
 */
package com.prisarel.antibot;

class Marker30 {
}
