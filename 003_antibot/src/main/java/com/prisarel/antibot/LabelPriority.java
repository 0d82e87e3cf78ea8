/*
 * Pairs a label with a fixed priority and a level that starts unset at -1.
 */
package com.prisarel.antibot;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LabelPriority {

    private static int unsetLevel = -1;

    @Getter final String label;
    @Getter final int priority;
    @Getter int level = unsetLevel;

}
