/*
 * Converts a connection record (name, timestamp, count and an optional address) to and from a
 * Netty ByteBuf, with write emitting the fields in the same order read consumes them. The address
 * goes last and is present only when the protocol version passed in reaches a threshold, so both
 * ends must use the same version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ConnectionInfoPacket implements Packet {

    private int count;
    /**
     * read compares the caller's version against this to decide whether an address follows the
     * count.
     */
    private static int fieldVersion = (6144 >>> 235 | 6144 << ~235 + 1) & ~0;
    private String name;
    private long timestamp;
    /**
     * write compares against this when deciding whether to append the address.
     */
    private static int fieldWriteVersion = Integer.reverse(-1073741824);
    private String address;

    public String getAddress() {
        return address;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        this.name = ByteBufReader.readNullableString(buf);
        // The timestamp always takes eight bytes, while the count that follows is variable-length.
        this.timestamp = buf.readLong();
        this.count = ByteBufReader.readVarInt(buf);
        // the address field is only present from this protocol version on
        if (version >= fieldVersion) {
            this.address = ByteBufReader.readNullableString(buf);
        }
    }

    /**
     * Leaves every field null or zero so that read can fill them from a buffer.
     */
    public ConnectionInfoPacket() {
    }

    public ConnectionInfoPacket(String name, long timestamp, int count, String address) {
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        ByteBufReader.writeNullableString(buf, this.name);
        buf.writeLong(this.timestamp);
        ByteBufReader.writeVarInt(buf, this.count);
        // The field order must mirror read exactly, since nothing in the stream marks where one
        // field ends.
        if (version >= fieldWriteVersion) {
            ByteBufReader.writeNullableString(buf, this.address);
        }
    }

}
