/*
 * Package-private class with no members beyond the implicit default constructor.
 */
package com.prisarel.antibot;

class MarkerHolder {

}
