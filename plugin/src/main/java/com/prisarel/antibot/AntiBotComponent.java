/*
 * Adds nothing beyond Tag and only groups types under one name.
 */
package com.prisarel.antibot;

public interface AntiBotComponent extends Tag {
}
