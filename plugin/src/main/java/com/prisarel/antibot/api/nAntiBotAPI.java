package com.prisarel.antibot.api;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;

/**
 * The API of nAntiBot, handed out by {@link nAntiBotAPIHolder}.
 */
public interface nAntiBotAPI {

    <T extends Event> void register(EventHandler<T> handler);

    <T extends Event> void subscribe(Class<T> eventClass, EventHandler<T> handler);

    <T extends Event> void unsubscribe(Class<T> eventClass, EventHandler<T> handler);
}
