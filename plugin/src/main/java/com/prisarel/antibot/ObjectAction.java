package com.prisarel.antibot;

public interface ObjectAction {

    void accept(Object value);
}
