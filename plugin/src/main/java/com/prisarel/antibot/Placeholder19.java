/*
 * Empty package-private class with no members.
 */
package com.prisarel.antibot;

class Placeholder19 {}
