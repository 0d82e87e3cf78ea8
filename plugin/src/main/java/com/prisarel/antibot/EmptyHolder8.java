/*
 * Package-private class with no members beyond its implicit default constructor.
 */
package com.prisarel.antibot;

class EmptyHolder8 {}
