/*
 * Play-state packet that writes an action id as a varint, then either the payload's own encoding
 * or three ints, depending on the type's ordinal. The three public constructors fill unused slots
 * with defaults, all zero since Integer.reverse(0) is 0.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Writes an action id followed by either a serialized payload or three {@code int} values.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TypedPayloadPacket implements TrafficTracker {

  private static int defaultExtra = 0;
  private static int defaultFirst = Integer.reverse(0);
  private static int defaultPayload = Integer.reverse(0);
  private static int defaultSecond = Integer.reverse(0);
  private static int defaultThird = 0;
  private static int defaultType = Integer.reverse(0);
  private static int extendedThreshold = 2;
  private final PayloadType type;
  private final PacketSerializer payload;
  private final int first;
  private final int second;
  private final int third;

  public TypedPayloadPacket(PayloadType type) {
    this(type, null, defaultFirst, defaultSecond, defaultThird);
  }

  public TypedPayloadPacket(PayloadType type, int first, int second, int third) {
    this(type, null, first, second, third);
  }

  public TypedPayloadPacket(PayloadType type, PacketSerializer payload) {
    this(type, payload, defaultPayload, defaultExtra, defaultType);
  }

  @Override
  public PacketType snapshot() {
    return PacketType.PLAY;
  }

  @Override
  public void process(ByteBuf output, CaptchaPart context) {
    int payloadId = type.ordinal();
    // for these versions, ids from the threshold on are one lower
    if (context.isBefore(CaptchaPart.ID_SHIFT_VERSION) && payloadId >= extendedThreshold) {
      // E.g. ordinal 3 goes out as 2 on such versions, while ordinals 0 and 1 are never shifted.
      payloadId--;
    }
    ByteBufCodec2.writeVarint(output, payloadId);
    // The switch uses the unshifted ordinal, so the body layout is the same on every version:
    // ordinals 0-2 delegate to the payload, 3 writes twelve bytes, and others write nothing more.
    switch (type.ordinal()) {
      case 0:
      case 1:
      case 2:
        payload.encode(output, context);
        break;
      case 3:
        output.writeInt(first);
        output.writeInt(second);
        output.writeInt(third);
        break;
      default:
        break;
    }
  }
}
