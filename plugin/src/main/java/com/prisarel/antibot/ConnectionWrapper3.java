/*
 * Wraps one VarIntPacket handler, fixed at construction and returned unchanged by its getter, as a
 * Marker9.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ConnectionWrapper3 implements Marker9 {

    protected final VarIntPacket handler;

    public ConnectionWrapper3(VarIntPacket handler) {
        this.handler = handler;
    }

    @Nullable
    public VarIntPacket getHandler() {
        return this.handler;
    }
}
