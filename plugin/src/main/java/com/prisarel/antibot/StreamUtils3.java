/*
 * Static stream helpers that hash, copy, buffer and decode byte streams, mostly by delegating to
 * StreamUtils2 for buffer sizes, offsets and the shared copy routine. None of the copy methods
 * close the streams passed in.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class StreamUtils3 {

  private static int eofMarker;
  private static int defaultMode;
  private static int bufferSizeHint;
  private static int pendingCount;
  private static int chunkOffset;
  private static int resourcePrefixLength;
  private static int maxCounter;
  private static int readLimit;
  private static int byteTotal;
  private static int zeroOffset;
  private static int hashBufferSize;
  private static int scratchIndex;
  private static int tempLimit;
  private static int spareValue;

  public static String digestHex(InputStream stream, MessageDigest digest) throws IOException {
    byte[] buffer = new byte[StreamUtils2.digestBufferSize];
    int read;
    // Reading stops once read returns zero or less, so every byte up to end of stream is fed to
    // the digest.
    while ((read = stream.read(buffer)) > 0) {
      digest.update(buffer, StreamUtils2.digestOffset, read);
    }
    byte[] digestBytes = digest.digest();
    StringBuilder builder = new StringBuilder();
    byte[] hashBytes = digestBytes;
    int length = hashBytes.length;
    for (int index = StreamUtils2.startIndex; index < length; index++) {
      // Each byte is masked, offset by the bias and formatted in StreamUtils2.hexRadix, then
      // trimmed from hexStart, giving one fixed piece per digest byte.
      builder.append(Integer.toString((hashBytes[index] & StreamUtils2.byteMask) + StreamUtils2.byteBias, StreamUtils2.hexRadix)
          .substring(StreamUtils2.hexStart));
    }
    return builder.toString();
  }

  public static void copyWithBuffer(InputStream stream, OutputStream output, int bufferSize) throws IOException {
    byte[] buffer = new byte[bufferSize];
    int read;
    // Copies until read returns StreamUtils2.eofValue, then flushes the output so buffered writes
    // reach it.
    while ((read = stream.read(buffer, StreamUtils2.readOffset, bufferSize)) != StreamUtils2.eofValue) {
      output.write(buffer, StreamUtils2.writeOffset, read);
    }
    output.flush();
  }

  @CheckReturnValue
  public static byte[] readBytes(InputStream stream, int size) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes;
    try {
      // Copies the stream into an in-memory buffer; the buffer is closed on both the success and
      // failure paths, and any error is rethrown unchanged.
      StreamUtils2.copyStreamBuffered(stream, out, size);
      bytes = out.toByteArray();
    } catch (Throwable e) {
      if (Collections.singletonList(out).get(StreamUtils2.firstIndex) != null) {
        out.close();
      }
      throw e;
    }
    if (Collections.singletonList(out).get(StreamUtils2.zeroIndex) != null) {
      out.close();
    }
    return bytes;
  }

  @CheckReturnValue
  public static ByteArrayInputStream toUtf8Stream(String text) {
    return StreamUtils2.toStream(text, StandardCharsets.UTF_8);
  }

  @CheckReturnValue
  @Nullable
  public static InputStream openResource(String name) {
    ClassLoader classLoader = StreamUtils2.class.getClassLoader();
    // If the plain name is not found, retries with StreamUtils2.slashChar prepended; returns null
    // when neither lookup finds the resource.
    InputStream resourceAsStream = classLoader.getResourceAsStream(name);
    if (resourceAsStream == null) {
      resourceAsStream = classLoader.getResourceAsStream((char) StreamUtils2.slashChar + name);
    }
    return resourceAsStream;
  }

  @CheckReturnValue
  public static byte[] readAllBytes(InputStream stream) throws IOException {
    return StreamUtils2.readBytes(stream, StreamUtils2.readBufferSize);
  }

  @CheckReturnValue
  public static ByteArrayInputStream decodeBase64Stream(byte[] encoded) {
    // The basic Base64 decoder throws IllegalArgumentException on malformed input instead of
    // returning a stream.
    return new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
  }

  public static void copy(InputStream stream, OutputStream output) throws IOException {
    StreamUtils2.copyStreamBuffered(stream, output, StreamUtils2.copyBufferSize);
  }

  public static byte[] buildBytes(Consumer<DataOutputWriter> consumer) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // All writes must happen inside the consumer, because the bytes are captured only after accept
    // returns.
    consumer.accept(new DataOutputWriter(new DataOutputStream(buffer)));
    return buffer.toByteArray();
  }
}
