/*
 * Screens the first bytes of a connection for legacy-format packets before the regular protocol
 * decoders see them. decodeFrame reads the first unsigned byte: a 2 with more bytes after it, or a
 * 254, is put through ConnectionChecker and, if allowed, the whole buffer is emitted as one frame;
 * a refused check drains the buffer and closes the channel; anything else removes this decoder
 * (and optionally a named handler) so the bytes flow on unchanged. validateHandshake and
 * readShortString check the structure of a 254 packet that carries a payload. Text constants sit
 * Base64-encoded in a static table and are DES-decrypted on first use through cached method-handle
 * call sites, which the static initializer sets up before any instance exists.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LegacyHandshakeDecoder extends ByteToMessageDecoder {

  private static int skipLegacyBytes;
  private static long seedLong;
  private static int passFlag;
  private static long keyLong;
  private static int unusedMask;
  private static String[] decryptedCache;
  private static int lengthFlag;
  private static int flagsMask;
  private static String[] encryptedStrings;
  private static int readLimitSize;
  private static int minReadable;
  private static int magicOffset;
  private static int stringCharSize;
  private static int trailingFlag;
  private static int checkFlag;
  private static int tagMask;
  private static int tagLength;
  private static int maxStringLength;
  private static long cipherKeyLong;
  private static long cipherSeed;
  private static long cipherSeedLong;
  private static int headerLength;
  private static final String handshakeTag;
  @Nullable
  private final String handlerName;
  private static int emptyResult;
  private static int nullResult;
  /**
   * Shift distances are taken modulo 32, so 8192>>>237 is 8192>>>13 = 1 and 8192<<-237 is
   * 8192<<19, which overflows to 0; the version byte is 1.
   */
  private static int versionByte = 8192>>>237|8192<<-237;
  private final ConnectionGuardHandler protocolHandler;
  private static int stringMaxCount;

  private final ConnectionChecker connectionChecker;
  /**
   * When true, forwarded frames are wrapped in RefCountedByteBuf instead of being emitted as bare
   * ByteBufs.
   */
  private final boolean wrapMessages;
  public static final String legacyPrefix;
  private static int maxPayloadLength;
  private static int invalidResult;
  private static int stringLengthLimit;
  private static int skipPayloadBytes;
  private static int skipTagBytes;
  /**
   * Any shift of 0 is 0, so the logging call site asks for slot 0.
   */
  private static int sitePivot = 0>>>250|0<<~250 + 1;

  static {
    // Order matters: the tables must be allocated and filled before legacyPrefix and handshakeTag
    // are decrypted at the end of this block. Integer.reverse(0) stays 0, so each result flag
    // built from it makes validateHandshake answer false on that path, while
    // Integer.reverse(Integer.MIN_VALUE) is 1 and supplies the passing bit.
    cipherSeed = Long.reverse(-3673391510210123621L);
    invalidResult = Integer.reverse(0);
    skipLegacyBytes = 256>>>72|256<<-72;
    stringLengthLimit = 22528>>>170|22528<<-170;
    magicOffset = 16777216>>>24|16777216<<-24;
    keyLong = Long.reverse(-3673391510210123621L);
    emptyResult = Integer.reverse(0);
    maxPayloadLength = Integer.reverse(-1073741824);
    nullResult = (0>>>240|0<<-240)&~0;
    skipPayloadBytes = 1572864>>>243|1572864<<~243+1;
    maxStringLength= (2>>>248|2<<-248)&~0;
    trailingFlag = Integer.reverse(0);
    lengthFlag = Integer.reverse(536870912);
    checkFlag = (0>>>112|0<<~112 + 1)&~0;
    skipTagBytes = Integer.reverse(536870912);
    flagsMask = Integer.reverse(Integer.MIN_VALUE);
    passFlag = (0>>>206|0<<~206 + 1)&~0;
    minReadable = Integer.reverse(1073741824);
    stringCharSize =Integer.reverse( 1073741824);
    readLimitSize = (524288>>>177|524288<<~177 + 1)&~0;
    stringMaxCount = 65536>>>174|65536<<-174;
    headerLength = 16384>>>77|16384<<~77 + 1;
    unusedMask = Integer.reverse(-1);
    cipherSeedLong = Long.reverse(-3673391510210123621L);
    tagLength = 98304>>>143|98304<<-143;
    tagMask = -1>>>13|-1<<-13;
    seedLong = Long.reverse(-3673391510210123621L);
    // Four slots each: 524288>>>177 is 524288>>>17 = 4 and the left shift overflows to 0;
    // stringMaxCount works out to 4 the same way.
    decryptedCache = new String[readLimitSize];
    encryptedStrings = new String[stringMaxCount];
    initEncryptedStrings();
    // headerLength works out to 2 (16384>>>13) and tagMask to all ones, so this decrypts slot 2;
    // handshakeTag below uses slot 3 (98304>>>15).
    legacyPrefix = callSiteA(headerLength & unusedMask, cipherSeedLong);
    handshakeTag= callSiteB(tagLength & tagMask, seedLong);
  }


  public LegacyHandshakeDecoder(ConnectionGuardHandler protocolHandler, ConnectionChecker connectionChecker, boolean wrapMessages, @Nullable String handlerName) {
    this.protocolHandler = protocolHandler;
    this.connectionChecker = connectionChecker;
    this.wrapMessages = wrapMessages;
    this.handlerName = handlerName;
  }

  /**
   * Builds an 8-byte DES key from a fixed 64-bit seed XORed with a constant, most significant byte
   * first, then fills encryptedStrings; any failure is rethrown unchecked, which aborts class
   * initialization.
   */
  private static void initEncryptedStrings() {
    try {
      cipherKeyLong = -2803843632757563162L; long keySeedLong =cipherKeyLong ^0x993dbf01cad47671L;
      Cipher c = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keySeedLong >>> 56);
      // Shifting left by i*8 and then right by 56 isolates byte i of the long, counting from the
      // top.
      for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (keySeedLong << (i * 8) >>> 56);
      c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // max is 1, so the body runs once and only case 0 executes.
      for (int j = 0, max = 1; j < max; j++) {
        switch(j) {
          case 0: {
            encryptedStrings[0] = StringDecoderH.decrypt("", (byte) 49, 66);
            encryptedStrings[1] = ErrorDecoder.resolve("", (byte) 49, 68);
            encryptedStrings[2] = ErrorMessageDecoder.decrypt("", (byte) 49, 66);
            encryptedStrings[3] = MessageDecoder.decode("", (byte) 49, 65);
            break;
          }
          case 1: {
            encryptedStrings[0] = CipherDecoder.reveal("", (byte) 49, 69);
            encryptedStrings[1] = StringDecoderA.reveal("", (byte) 49, 69);
            encryptedStrings[2] = LiteralDecoderSeven.resolve("", (byte) 49, 68);
            encryptedStrings[3] = MessageTextT.decode("", (byte) 49, 65);
            break;
          }
          case 2: {
            encryptedStrings[0] = StringDecoderD2.reveal("", (byte) 49, 69);
            break;
          }
          case 4: {
            encryptedStrings[0] = ErrorDecoder.reveal("", (byte) 49, 69);
            break;
          }
        }
      }
    } catch (Throwable e) { throw rethrow(e); }
  }

  /**
   * Walks the rest of a 254 packet: skip one byte, read a string of at most 22 bytes and compare
   * it to decrypted slot 1, require and skip 3 bytes, read a second string of up to 512 bytes,
   * require and skip 4 bytes. Returns true only when every step succeeds and no bytes remain; each
   * early exit returns false because its flag is 0.
   */
  private static boolean validateHandshake(ByteBuf buffer) {
    if (!buffer.isReadable()) {
      // decodeFrame can call this with nothing left, e.g. for the two bytes 254 5, and that case
      // is refused.
      return invalidResult != 0;
    }

    buffer.skipBytes(skipLegacyBytes);
    String handshakePrefix = readShortString(buffer, stringLengthLimit);
    // callSiteC reads slot 1 (16777216>>>24); a null from readShortString never equals it.
    if (!callSiteC(magicOffset, keyLong).equals(handshakePrefix)) {
      return emptyResult != 0;
    }

    // maxPayloadLength is Integer.reverse(0xC0000000) = 3.
    if (!buffer.isReadable(maxPayloadLength)) {
      return nullResult != 0;
    }

    buffer.skipBytes(skipPayloadBytes);
    // Only the presence of a valid second string is checked; its text is discarded.
    if (readShortString(buffer, maxStringLength) == null) {
      return trailingFlag != 0;
    }

    if (!buffer.isReadable(lengthFlag)) {
      return checkFlag != 0;
    }

    buffer.skipBytes(skipTagBytes);
    // flagsMask is 1 and passFlag is 0, so leftover bytes after the final skip fail the check.
    return !buffer.isReadable() ? (flagsMask & 1) != 0 : (passFlag & 1) != 0;
  }

  // Reads a length-prefixed UTF-16BE string; null when the length is out of range or not yet readable.
  @Nullable
  private static String readShortString(ByteBuf buffer, int maximumLength) {
    // minReadable is 2, the size of the length prefix.
    if (!buffer.isReadable(minReadable)) {
      return null;
    }

    // The prefix counts UTF-16 chars, so it is doubled into bytes: a prefix of 11 gives 22 bytes,
    // the most the first string may use; a negative short gives a negative length and is rejected.
    int length = buffer.readShort() * stringCharSize;
    if (length <= 0 || length > maximumLength || !buffer.isReadable(length)) {
      return null;
    }

    // Decoding at the reader index and then skipping leaves the reader just past the string.
    String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_16BE);
    buffer.skipBytes(length);
    return value;
  }

  /**
   * Failures are logged rather than propagated, so a malformed frame never reaches the pipeline's
   * exception handling; the log message is decrypted slot 0.
   */
  protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> output) {
    try {
      decodeFrame(context, buffer, output);
    } catch (Throwable error) {
      ConsoleLogger.logError(callSiteD(sitePivot, cipherSeed), error);
    }
  }

  // Looked up by the name "a" from the call site bootstrap.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Derives the key seed from the caller's seed, then decrypts and caches the slot on first
    // request; later calls return the cached string without touching the cipher.
    long ks = seed;
    ks = ks ^ 85L;
    ks ^= 0x993dbf01cad47671L;
    if (decryptedCache[index] == null) {
      Cipher c; SecretKeyFactory skf;
      try {
        c = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
      }
      catch (Exception e) { throw new RuntimeException(StringDecoderD.recover("", (byte) 81, 70)); }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (ks >>> 56);
      for (int j = 1; j < 8; j++) keyBytes[j] = (byte) (ks << (j * 8) >>> 56);
      c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Slots hold Base64 text; decryption uses an all-zero IV.
      byte[] raw = Base64.getDecoder().decode(encryptedStrings[index]);
      decryptedCache[index] = new String(c.doFinal(raw), StandardCharsets.UTF_8);
    }

    return (decryptedCache[index]);
  }

  /**
   * An inactive channel has its bytes discarded with no output. The reader index is marked before
   * the first byte so every path that forwards or hands off data can rewind to the packet start.
   */
  private void decodeFrame(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
    if (!ctx.channel().isActive()) {
      buf.skipBytes(buf.readableBytes());
      return;
    }

    if (!buf.isReadable()) {
      return;
    }

    buf.markReaderIndex();
    switch (buf.readUnsignedByte()) {
      case 2:
        if (!buf.isReadable()) {
          // A lone 2 byte leaves the switch and is treated as a non-legacy connection.
          break;
        }

        if (!connectionChecker.checkHandshake(protocolHandler)) {
          buf.skipBytes(buf.readableBytes());
          ctx.close();
          return;
        }

        buf.resetReaderIndex();
        // retain keeps the bytes alive after the decoder releases its cumulation; duplicate shares
        // them with independent indices, and skipping all readable bytes afterwards stops the
        // decoder from decoding the same data again.
        ByteBuf passthroughFrame = buf.retain().duplicate();
        out.add(wrapMessages ? new RefCountedByteBuf(passthroughFrame) : passthroughFrame);
        buf.skipBytes(buf.readableBytes());
        return;
      case 254:
        if (!connectionChecker.checkPing(protocolHandler)) {
          buf.skipBytes(buf.readableBytes());
          ctx.close();
          return;
        }

        // A bare 254, or 254 followed by exactly the version byte 1, passes with no further
        // checks; any other continuation has one byte consumed here and must then pass
        // validateHandshake.
        if (!(!buf.isReadable() || (buf.readUnsignedByte() == versionByte && !buf.isReadable())) && !validateHandshake(buf)) {
          buf.skipBytes(buf.readableBytes());
          ctx.close();
          return;
        }

        buf.resetReaderIndex();
        ByteBuf handshakeFrame = buf.retain().duplicate();
        out.add(wrapMessages ? new RefCountedByteBuf(handshakeFrame) : handshakeFrame);
        buf.skipBytes(buf.readableBytes());
        return;
    }

    // Not a legacy packet: hand the connection back to the regular pipeline.
    buf.resetReaderIndex();
    // Rewinding first matters because ByteToMessageDecoder passes its remaining cumulated bytes to
    // the next handler when removed, so the first byte is included.
    ctx.pipeline().remove(this);
    if (handlerName != null) {
      ChannelHandler handler = ctx.pipeline().get(handlerName);
      if (handler != null) {
        ctx.pipeline().remove(handler);
      }
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, escape a method that declares
   * none; the return type only allows writing throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Cell 1 caches the bootstrap handle, a static method of this class with the bootstrapType
   * signature; a lookup failure is stored as a LinkageError and rethrown by get on this and every
   * later call.
   */
  private static MethodHandle findBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(LegacyHandshakeDecoder.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * Cell 0 holds a call site built once from the bootstrap; invokeExact needs the exact (int,
   * long) returning String signature from decryptType. The cell number is independent of the
   * string slot passed as index.
   */
  private static String callSiteA(int index, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(0, CallSiteLinkage.createCallSite(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(0, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.passThrough(thrown);
    }
  }

  /**
   * Same as callSiteA on cell 2; only the static initializer calls it.
   */
  private static String callSiteB(int index, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(2, CallSiteLinkage.createCallSite(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(2, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.passThrough(thrown);
    }
  }

  /**
   * Cell 3; validateHandshake calls it for each checked packet, so after the first call only the
   * cached call site and decryptedCache are touched.
   */
  private static String callSiteC(int index, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(3, CallSiteLinkage.createCallSite(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(3, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.passThrough(thrown);
    }
  }

  /**
   * Wraps the static decrypt method in a MutableCallSite adapted to the requested type; failures
   * become a RuntimeException whose message includes the requested name and type.
   */
  private static Object decryptBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(LegacyHandshakeDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherDecoder.unpack("", (byte) 100, 67), LegacyHandshakeDecoder.class.getClassLoader())).asType(type));
    } catch (Exception error) {
      throw new RuntimeException(CipherDecoder.resolve("", (byte) 100, 68) + name + StringDecoderA.unpack("", (byte) 100, 67) + type.toString(), error);
    }
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
  }

  /**
   * Cell 4, used only by decode when logging a failure.
   */
  private static String callSiteD(int index, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(4, CallSiteLinkage.createCallSite(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(4, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.passThrough(thrown);
    }
  }

  /**
   * The standard bootstrap shape (Lookup, String, MethodType) returning Object, which
   * decryptBootstrap matches.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Holds each linkage outcome, either a value or the LinkageError that prevented it, in one of
   * five atomic cells.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage store(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first stored result, so racing threads all return the same object
      // and a later store never replaces it.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A failed linkage is rethrown on each use instead of being retried.
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
     * requested type in arguments[2]; non-Error throwables are wrapped in BootstrapMethodError,
     * while Errors pass unchanged.
     */
    static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Object made = bootstrap.invokeWithArguments(arguments);
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Prefers an existing LinkageError cause; otherwise maps the exception type to the matching
     * error, later checks overriding the default IncompatibleClassChangeError, and attaches the
     * root cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Same unchecked-cast technique as rethrow, used to surface the call target's own exceptions
     * unchanged.
     */
    static <X extends Throwable> RuntimeException passThrough(Throwable thrown) throws X {
      throw (X) thrown;
    }
  }
}
