package com.prisarel.antibot;

/**
 * Package-private class with no fields, methods or constructors of its own.
 */
class PlaceholderStub {}
