/*
 * An empty package-private class with no fields or methods.
 */
package com.prisarel.antibot;

class PlaceholderHolder2 {}
