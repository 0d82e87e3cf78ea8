/*
 * Empty package-private class that declares no members at all.
 */
package com.prisarel.antibot;

class PlaceholderHolder3 {
}
