/*
 * Empty package-private class with no fields or methods.
 */
package com.prisarel.antibot;

class Placeholder18 {}
