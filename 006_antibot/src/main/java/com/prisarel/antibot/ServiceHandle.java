package com.prisarel.antibot;

/**
 * Nothing in this interface requires stop to follow start.
 */
public interface ServiceHandle {
    void start();
    void stop();
}
