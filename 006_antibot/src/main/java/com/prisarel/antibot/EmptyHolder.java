/*
 * Package-private class with no fields and only a no-argument constructor.
 */
package com.prisarel.antibot;

class EmptyHolder {

    EmptyHolder() {}
}
