/*
 * Extends ConfigReader and adds no members of its own.
 */
package com.prisarel.antibot;

public interface ResettableEntry extends ConfigReader {
}
