/*
 * Holds a login's id, name and address and serializes them for Netty in a fixed order: a 3-byte
 * id, then name and address via VarIntStringCodec.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class LoginDataPacket implements Packet2 {

    private int id;
    private String name;
    private String address;

    public LoginDataPacket(int id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void read(ByteBuf byteBuf, int n) {
        // The id travels as 24 bits, so only 0 to 16777215 survives a write and read unchanged;
        // writeMedium drops any higher bits.
        this.id = byteBuf.readUnsignedMedium();
        this.name = VarIntStringCodec.readString(byteBuf);
        this.address = VarIntStringCodec.readString(byteBuf);
    }

    @Override
    public void write(ByteBuf byteBuf, int n) {
        byteBuf.writeMedium(this.id);
        VarIntStringCodec.writeString(byteBuf, this.name);
        VarIntStringCodec.writeString(byteBuf, this.address);
    }

    public LoginDataPacket() {}
}
