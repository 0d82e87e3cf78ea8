/*
 * Empty package-private class that declares no fields, methods or behavior at all.
 */
package com.prisarel.antibot;

class Placeholder21 {
}
