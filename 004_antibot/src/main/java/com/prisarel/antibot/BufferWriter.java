package com.prisarel.antibot;

public interface BufferWriter {
    AntiBotBootstrap sink();

    default void setModule(DelegatingHandle handle) {
        sink().setModule(handle);
    }

    default void writeInt(int value) {
        sink().setBootState(value);
    }
}
