/*
 * Empty package-private class with no fields, methods or constructors.
 */
package com.prisarel.antibot;

class PlaceholderA2 {}
