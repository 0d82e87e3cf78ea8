/*
 * Package-private class with no fields, constructors or methods of its own.
 */
package com.prisarel.antibot;

class EmptyMarker18 {

}
