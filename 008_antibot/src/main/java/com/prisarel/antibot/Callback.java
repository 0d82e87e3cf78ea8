/*
 * A hook that receives the plugin instance through accept, so it can act on the running plugin.
 */
package com.prisarel.antibot;

public interface Callback {

    void accept(AntiBotPlugin plugin);
}
