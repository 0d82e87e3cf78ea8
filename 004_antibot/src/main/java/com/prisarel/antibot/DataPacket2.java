/*
 * Carries a numeric code plus two optional strings over a Netty buffer. Fields are written and
 * read in the same fixed order, and protocolVersion is ignored.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DataPacket2 implements Packet {
    private int code;
    private String nameText;
    private String value;

    public DataPacket2() {}

    public DataPacket2(int code, String nameText, String value) {
        this.code = code;
        this.nameText = nameText;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getNameText() {
        return nameText;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        // writeMedium keeps only the low 24 bits, and readUnsignedMedium returns 0 to 16777215, so
        // a code of -1 reads back as 16777215.
        buf.writeMedium(this.code);
        // Nullable helpers let either string be null on both sides, as long as write and read use
        // the same helper.
        ByteBufReader.writeNullableString(buf, nameText);
        ByteBufReader.writeNullableString(buf, value);
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        code = buf.readUnsignedMedium();
        nameText = ByteBufReader.readNullableString(buf);
        value = ByteBufReader.readNullableString(buf);
    }
}
