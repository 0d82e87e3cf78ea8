/*
 * Empty package-private class with no fields, methods or behaviour.
 */
package com.prisarel.antibot;

class Placeholder5 {
}
