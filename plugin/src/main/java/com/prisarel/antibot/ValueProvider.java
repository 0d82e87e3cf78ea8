package com.prisarel.antibot;

@FunctionalInterface
public interface ValueProvider<T> {

    T call();
}
