package com.prisarel.antibot.api.event;

/**
 * Receives events of the type it is registered for.
 */
@FunctionalInterface
public interface EventHandler<T extends Event> {

    void handle(T event);
}
