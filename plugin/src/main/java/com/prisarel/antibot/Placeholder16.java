/*
 * Empty public class with no fields, methods or declared supertypes.
 */
package com.prisarel.antibot;

public class Placeholder16 {
}
