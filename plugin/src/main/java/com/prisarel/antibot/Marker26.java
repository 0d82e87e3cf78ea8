/*
 * Empty package-private class with no members, usable only inside this package.
 */
package com.prisarel.antibot;

class Marker26 {}
