package com.prisarel.antibot;

public interface EventHandler2 {

    public void handle(AntiBotPlugin plugin);
}
