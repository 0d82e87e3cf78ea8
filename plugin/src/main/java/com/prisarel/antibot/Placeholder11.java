package com.prisarel.antibot;

/**
 * Empty class with no fields or methods; it only declares the type.
 */
class Placeholder11 {
}
