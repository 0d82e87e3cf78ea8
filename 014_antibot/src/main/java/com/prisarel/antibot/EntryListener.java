/*
 * Contract for a callback that takes the plugin instance through accept.
 */
package com.prisarel.antibot;

public interface EntryListener {
    void accept(AntiBotPlugin plugin);
}
