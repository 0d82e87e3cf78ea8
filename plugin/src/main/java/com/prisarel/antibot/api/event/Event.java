package com.prisarel.antibot.api.event;

/**
 * An event of nAntiBot that handlers registered through the API can receive.
 */
public interface Event {
}
