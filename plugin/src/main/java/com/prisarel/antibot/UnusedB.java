/*
 * Package-private class with no members, identical in shape to UnusedA.
 */
package com.prisarel.antibot;

class UnusedB {
}
