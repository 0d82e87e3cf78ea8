/*
 * Package-private class with no fields or methods, only the default constructor.
 */
package com.prisarel.antibot;

class EmptyHolder5 {
}
