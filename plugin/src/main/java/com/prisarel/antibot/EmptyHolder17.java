/*
 * Package-private class with no fields, methods or explicit constructor.
 */
package com.prisarel.antibot;

class EmptyHolder17 {
}
