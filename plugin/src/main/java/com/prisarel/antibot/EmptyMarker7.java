/*
 * Package-private class declaring no fields or methods, only the implicit default constructor.
 */
package com.prisarel.antibot;

class EmptyMarker7 {
}
