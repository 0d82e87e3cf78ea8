/*
 * Empty public class with no fields, methods or behaviour.
 */
package com.prisarel.antibot;

public class Placeholder17 {
}
