/*
 * Package-private class with no members or behaviour.
 */
package com.prisarel.antibot;

class UnusedPlaceholder {
}
