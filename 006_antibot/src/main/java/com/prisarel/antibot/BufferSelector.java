/*
 * Holds three pre-encoded packets and hands out the one that matches a captcha part. release
 * resets each buffer that is present.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class BufferSelector implements Identifiable {

  protected final VarIntPacket defaultBuffer;
  protected final VarIntPacket secondaryBuffer;
  protected final VarIntPacket primaryBuffer;

  public BufferSelector(VarIntPacket defaultBuffer,
      VarIntPacket secondaryBuffer,
      VarIntPacket primaryBuffer) {
    this.defaultBuffer = defaultBuffer;
    this.secondaryBuffer = secondaryBuffer;
    this.primaryBuffer = primaryBuffer;
  }

  public void release() {
    // Each buffer is null-checked, so any of the three may be left out at construction.
    if (this.defaultBuffer != null) {
      this.defaultBuffer.reset();
    }

    if (this.secondaryBuffer != null) {
      this.secondaryBuffer.reset();
    }

    if (this.primaryBuffer != null) {
      this.primaryBuffer.reset();
    }

  }

  @Nullable
  public VarIntPacket select(CaptchaPart part) {
    // PRIMARY is tested before SECONDARY, and any other part falls back to the default buffer. The
    // result is null when the chosen field was constructed with null.
    if (part.matches(CaptchaPart.PRIMARY)) {
      return this.primaryBuffer;
    } else if (part.matches(CaptchaPart.SECONDARY)) {
      return this.secondaryBuffer;
    } else {
      return this.defaultBuffer;
    }
  }
}
