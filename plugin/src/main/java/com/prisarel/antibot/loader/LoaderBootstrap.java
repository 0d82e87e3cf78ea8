package com.prisarel.antibot.loader;

/**
 * The core's side of a loader: the bootstrap class that a loader names by string implements this, and the loader
 * forwards its host's load, enable and disable to it.
 */
public interface LoaderBootstrap {

    void load();

    void enable();

    void disable();
}
