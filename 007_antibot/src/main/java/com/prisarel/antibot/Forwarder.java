package com.prisarel.antibot;

public interface Forwarder {

    AntiBotConstants target();

    default void forward(ProxyDelegate delegate) {
        target().accept(delegate);
    }

    default void forwardCode(int code) {
        target().setState(code);
    }
}
