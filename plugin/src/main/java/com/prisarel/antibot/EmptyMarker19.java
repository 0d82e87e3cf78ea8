/*
 * Package-private class that declares no fields, methods or constructors of its own.
 */
package com.prisarel.antibot;

class EmptyMarker19 {
}
