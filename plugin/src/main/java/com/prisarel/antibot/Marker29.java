/*
 * Package-private empty class with no fields or methods of its own.
 */
package com.prisarel.antibot;

class Marker29 {
}
