package com.prisarel.antibot;

/** Empty marker interface — no methods. */
public interface Marker11 {
}
