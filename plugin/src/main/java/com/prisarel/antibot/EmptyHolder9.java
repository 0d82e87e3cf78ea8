/*
 * A package-private class with no members.
 */
package com.prisarel.antibot;

class EmptyHolder9 {
}
