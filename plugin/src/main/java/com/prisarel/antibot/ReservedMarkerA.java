/*
 * Package-private class that declares no fields or methods.
 */
package com.prisarel.antibot;

class ReservedMarkerA {
}
