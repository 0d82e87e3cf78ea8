/*
 * Empty package-private class with no fields, methods or declared supertypes.
 */
package com.prisarel.antibot;

class Marker20 {
}
