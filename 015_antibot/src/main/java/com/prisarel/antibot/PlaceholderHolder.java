/*
 * Empty package-private class that declares no fields or methods.
 */
package com.prisarel.antibot;

class PlaceholderHolder {
}
