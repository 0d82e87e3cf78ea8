/*
 * Empty package-private class with no members or behavior.
 */
package com.prisarel.antibot;

class Placeholder6 {
}
