/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.prisarel.antibot;

public class BotHelper {
}
