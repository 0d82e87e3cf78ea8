/*
 * Package-private class with no members beyond the default constructor.
 */
package com.prisarel.antibot;

class PlaceholderA3 {
}
