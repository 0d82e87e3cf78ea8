/*
 * A packet carrying an int code and a string label, encoded through ByteBufCodec as a varint
 * followed by a string. read consumes the fields in that same order, and neither direction uses
 * the int argument.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LabeledCode implements Packet3 {

    private String label;
    private int code;

    @Override
	public void write(ByteBuf buf, int i) {
        ByteBufCodec.writeVarInt(buf, code);
        ByteBufCodec.writeString(buf, label);
    }

    public LabeledCode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public LabeledCode() {
    }

    @Override
	public void read(ByteBuf buf, int i) {
        this.code = ByteBufCodec.readVarInt(buf);
        this.label = ByteBufCodec.readStringValue(buf);
    }
}
