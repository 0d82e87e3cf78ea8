/*
 * Empty package-private class with no members or behaviour.
 */
package com.prisarel.antibot;

class EnumSwitchMap2 {
}
