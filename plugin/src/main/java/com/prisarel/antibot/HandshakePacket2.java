/*
 * Holds a handshake's session id, name and token and moves them between itself and a Netty buffer:
 * writeSecond encodes the fields, writeFirst decodes them in the same order, and neither uses the
 * version.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HandshakePacket2
    implements ByteWriter {
  int sessionId;
  String name;
  String token;

  public HandshakePacket2() {
  }

  public HandshakePacket2(int sessionId, String name, String token) {
    this.sessionId = sessionId;
    this.name = name;
    this.token = token;
  }

  @Override
  public void writeSecond(ByteBuf buf, int version) {
    // Written as three bytes, so only the low 24 bits are kept.
    buf.writeMedium(this.sessionId);
    VarIntReader.writeNullableString(buf, this.name);
    VarIntReader.writeNullableString(buf, this.token);
  }

  public int getSessionId() {
    return this.sessionId;
  }

  @Override
  public void writeFirst(ByteBuf buf, int version) {
    // Read back unsigned, giving 0 to 16777215.
    this.sessionId = buf.readUnsignedMedium();
    this.name = VarIntReader.readString(buf);
    this.token = VarIntReader.readString(buf);
  }

  public String getToken() {
    return this.token;
  }

  public String getName() {
    return this.name;
  }
}
