package com.prisarel.antibot;

public interface EncoderHolder {

    AntiBotConstants getServer();

    default void write(ProxyBot bot) {
        getServer().write(bot);
    }

    default void writeInt(int bot) {
        getServer().setBitCount(bot);
    }

}
