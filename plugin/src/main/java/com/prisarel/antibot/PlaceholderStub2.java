/*
 * Empty public class with no members beyond the default constructor.
 */
package com.prisarel.antibot;

public class PlaceholderStub2 {
}
