/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.prisarel.antibot;

public class EmptyPlaceholder2 {
}
