package com.prisarel.antibot;

public interface ConnectionHandler {

    default void onTick() {}

    void handle(ByteWriter writer);

    BotPhase getTracker();
}
