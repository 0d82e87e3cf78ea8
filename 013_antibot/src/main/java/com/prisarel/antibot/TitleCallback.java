/*
 * Single-method callback that receives the plugin instance, usable as a lambda.
 */
package com.prisarel.antibot;

public interface TitleCallback {

    void accept(AntiBotPlugin plugin);

}
