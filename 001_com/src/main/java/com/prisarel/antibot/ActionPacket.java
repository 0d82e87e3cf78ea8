/*
 * Serializes an action as one byte holding the ActionType ordinal, followed by a string array
 * unless the action is NONE, so write and read must keep this same layout; the protocol argument
 * is not used.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ActionPacket implements PacketPart {

    private ActionType mode;

    private String[] arguments;

    @Override
    public void write(ByteBuf buf, int protocol) {
        buf.writeByte(this.mode.ordinal());
        // NONE carries no arguments, so read leaves arguments null for it.
        if (this.mode != ActionType.NONE) {
            StringArrayCodec.writeStringArray(buf, this.arguments);
        }
    }

    @Override
    public void read(ByteBuf buf, int protocol) {
        this.mode = ActionType.fromOrdinal(buf.readByte());
        if (this.mode != ActionType.NONE) {
            this.arguments = StringArrayCodec.readStringArray(buf);
        }
    }

    public ActionType getMode() {
        return mode;
    }

    public String[] getArguments() {
        return arguments;
    }

    public ActionPacket() {}
    
    public ActionPacket(ActionType mode, String[] arguments) {
        this.mode = mode;
        this.arguments = arguments;
    }
}
