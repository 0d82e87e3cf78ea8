/*
 * Package-private class declaring no fields, methods or constructors.
 */
package com.prisarel.antibot;

class PlaceholderClass {

}
