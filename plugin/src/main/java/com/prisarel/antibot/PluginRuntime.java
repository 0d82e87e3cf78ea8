/*
 * Declares no members of its own and only extends Tag.
 */
package com.prisarel.antibot;

public interface PluginRuntime extends Tag {
}
