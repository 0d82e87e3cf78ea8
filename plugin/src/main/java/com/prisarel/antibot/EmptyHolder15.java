/*
 * Declares a package-private class with no members of its own.
 */
package com.prisarel.antibot;

class EmptyHolder15 {
}
