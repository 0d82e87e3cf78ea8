/*
 * Package-private class with no fields or methods, only the implicit default constructor.
 */
package com.prisarel.antibot;

class UnusedHolder {
}
