/*
 * A package-private class with no fields, constructors or methods declared.
 */
package com.prisarel.antibot;

class Holder {
}
