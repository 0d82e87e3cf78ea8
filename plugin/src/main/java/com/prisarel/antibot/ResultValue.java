package com.prisarel.antibot;

/**
 * What the connection and session look-ups hand back; written from its callers and implementers, which use no
 * member of it.
 */
public interface ResultValue {
}
