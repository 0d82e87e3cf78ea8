/*
 * Empty class with no members or behavior of its own.
 */
package com.prisarel.antibot;

class Marker28 {
}
