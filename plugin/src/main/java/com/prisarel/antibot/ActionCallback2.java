package com.prisarel.antibot;

/**
 * Declares no members; implementors gain only the type.
 */
public interface ActionCallback2 {
}
