/*
 * Holds one static PlatformBridge reference; setInstance overwrites it and the Lombok getter reads
 * it back.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class AntiBotApiHolder {
    @Getter
    private static PlatformBridge instance;

    public static void setInstance(PlatformBridge bridge) {
        AntiBotApiHolder.instance = bridge;
    }
}
