package com.prisarel.antibot;

public class CheckStateHolder {

    private static NameResolver name;
}
