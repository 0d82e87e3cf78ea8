package com.prisarel.antibot;

public interface MessageSink extends ChatReceiver {
    /**
     * Takes one text message, an operation added on top of ChatReceiver.
     */
    void send(String message);
}
