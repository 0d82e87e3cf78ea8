/*
 * An empty package-private class with no members and no behavior.
 */
package com.prisarel.antibot;

class Placeholder {
}
