/*
 * Holds a packet id, an AuthState and optional text. It writes and reads them on a Netty ByteBuf
 * in the same order: a varint id, one byte for the state, then the string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NetworkPacket implements ByteWriter {

  int packetId;

  String text;

  AuthState state;


  public NetworkPacket(int packetId, AuthState state, String text) {
    this.packetId = packetId;
    this.state = state;
    this.text = text;
  }

  @Override
  public void writeSecond(ByteBuf output, int dst) {
    VarIntReader.writeVarInt(output, this.packetId);
    // The state is sent as its ordinal, cut to one byte. Reordering the AuthState constants
    // therefore changes the wire format, and AuthState.fromByte must map the byte back to the same
    // state.
    output.writeByte(this.state.ordinal());
    VarIntReader.writeNullableString(output, this.text);
  }

  public String getText() {
    return text;
  }

  public AuthState getState() {
    return state;
  }

  /**
   * Despite its name, this method reads the fields back from the buffer, in the order writeSecond
   * writes them.
   */
  @Override
  public void writeFirst(ByteBuf input, int src) {
    this.packetId = VarIntReader.readVarInt(input);
    this.state = AuthState.fromByte(input.readByte());
    this.text = VarIntReader.readString(input);
  }

  public int getPacketId() {
    return packetId;
  }

  public NetworkPacket() {
  }
}
