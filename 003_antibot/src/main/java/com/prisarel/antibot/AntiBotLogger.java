package com.prisarel.antibot;

public interface AntiBotLogger extends LogBase {

    void info(String s);

    void debug(String s);

    void error(String s, Throwable t);

    void warning(String s, Throwable t);

    void fine(String s);
}
