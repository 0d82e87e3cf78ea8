/*
 * Empty class with no fields or methods.
 */
package com.prisarel.antibot;

public class Placeholder4 {
}
