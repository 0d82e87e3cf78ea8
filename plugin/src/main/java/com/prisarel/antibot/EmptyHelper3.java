/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.prisarel.antibot;

class EmptyHelper3 {
}
