/*
 * Splits an incoming byte stream into length-prefixed frames and passes each frame body downstream
 * as a retained slice. decode scans the prefix, parses it with PacketIO.readVarInt, and emits a
 * frame only once the whole body has arrived. Error text for rejected frames is fetched through
 * lazily linked method handles: linkedString0 and linkedString1 build call sites via
 * bootstrapCallSite, and Linkage caches each result or error per slot. The static initializer
 * sizes the string tables before initStrings fills the encrypted entries that a decrypts and
 * caches on first use.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteFrameDecoder extends ByteToMessageDecoder {

  /**
   * Java takes shift counts mod 32, so this rotates 2048 right by 20: 2048 >>> 20 is 0 and 2048 <<
   * 12 is 8388608, the largest body length decode accepts.
   */
  private static int maxFrameSize =
      (2048 >>> 244 | 2048 << ~244 + 1);

  /**
   * 512 >>> 7 is 4 and 512 << 25 overflows to 0, so decode inspects at most 4 prefix bytes.
   */
  private static int maxReadAttempts = (512 >>> 7 | 512 << -7) & -1;

  private static int initialIndex = Integer.reverse(0);

  private static int errorBase = Integer.reverse(0);

  /**
   * 16 >>> 4 is 1 and the left shift overflows to 0, giving 1.
   */
  private static int frameErrorCode =
      (16 >>> 132 | 16 << ~132 + 1);

  /**
   * 32 >>> 4 is 2 and the left shift overflows, so this is 2.
   */
  private static int decryptedCount = (32 >>> 164 | 32 << ~164 + 1) & -1;

  /**
   * Reversing bit 30 yields bit 1, so this is also 2, matching decryptedCount.
   */
  private static int encryptedCount = Integer.reverse(1073741824);

  /**
   * Plaintext cache with the same indexes as encryptedStrings; an entry stays null until a
   * decrypts it.
   */
  private static String[] decryptedStrings;

  /**
   * Base64 ciphertext entries written by initStrings and read by a.
   */
  private static String[] encryptedStrings;

  /**
   * Passed as the seed when building the message for an oversized frame.
   */
  private static long errorKeyHigh =
      Long.reverse(2165056764240852313L);

  /**
   * XORed with errorKeyMix to form the seed for the message about an unterminated prefix.
   */
  private static long errorKeyLow =
      Long.reverse(3462093456923555161L);

  private static long errorKeyMix = Long.reverse(3314649325744685056L);

  private static long decryptKey;

  static {
    // Both arrays must exist before initStrings stores into them.
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initStrings();
  }

  /**
   * Derives a key from a fixed seed, prepares a cipher, and then stores the encrypted text
   * entries; any failure aborts class initialization.
   */
  private static void initStrings() {
    try {
      decryptKey = -7300470305056894964L;
      long decryptSeed = decryptKey ^ 0xe7db35767640312eL;
      Cipher cipher =
          Cipher.getInstance(
              new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(
              new String(new byte[] {}, StandardCharsets.UTF_8));
      // Splits the seed into 8 bytes, most significant first: shifting left by j*8 and then right
      // by 56 keeps byte j.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (decryptSeed >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte) (decryptSeed << j * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey key = keyFactory.generateSecret(keySpec);
      cipher.init(
          Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      // With a bound of 1 the loop runs only for i = 0, so case 0 alone writes slots 0 and 1.
      int caseSelector = 1;
      int i = 0;
      while (i < caseSelector) {
        switch (i) {
          case 0:
            {
              String s0 =
                  DebugTextDecoder.decode(
                      "", (byte) 73, 68);
              encryptedStrings[0] = s0;
              String s1 =
                  BootstrapErrorPrefix.decode(
                      "", (byte) 73, 65);
              encryptedStrings[1] = s1;
              i++;
              break;
            }
          case 1:
            {
              String s2 =
                  StringDecoderQ.decode(
                      "", (byte) 73, 69);
              encryptedStrings[0] = s2;
              String s3 =
                  ErrorMessageDecoder.decode(
                      "", (byte) 73, 70);
              encryptedStrings[1] = s3;
              i++;
              break;
            }
          case 2:
            {
              String s4 =
                  FailureTextDecoder.decodePrimary(
                      "", (byte) 73, 69);
              encryptedStrings[0] = s4;
              i++;
              break;
            }
          case 4:
            {
              String s6 =
                  FailureTextDecoder.decodeSecondary(
                      "", (byte) 73, 66);
              encryptedStrings[0] = s6;
              i++;
              break;
            }
          default:
            i++;
            break;
        }
      }
    } catch (Throwable t) {
      // Passes the original throwable on unchanged, checked ones included, so the initializer
      // failure keeps its real cause.
      throw ByteFrameDecoder.<RuntimeException>rethrow(t);
    }
  }

  // Looked up by name from bootstrapCallSite; decrypts and caches the string at the given index.
  private static String a(int index, long seed)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // The caller's seed is XORed with two fixed values; the key is then built from it exactly as
    // in initStrings.
    long mixedSeed = seed ^ 0x74L ^ 0xe7db35767640312eL;
    // Only the first call for an index builds a cipher; later calls return the cached text.
    if (decryptedStrings[index] == null) {
      Cipher cipher = null;
      SecretKeyFactory keyFactory = null;
      try {
        cipher =
            Cipher.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory =
            SecretKeyFactory.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(
            StringDecoder10.decode("", (byte) 58, 69));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mixedSeed >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte) (mixedSeed << j * 8 >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey key = keyFactory.generateSecret(keySpec);
      cipher.init(
          Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      // Decodes the Base64 entry, decrypts it, and caches the UTF-8 result under the same index.
      decryptedStrings[index] =
          new String(
              cipher.doFinal(
                  Base64.getDecoder().decode(encryptedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  @Override
  protected void decode(
      ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
    // An inactive channel gets no frames; consuming every readable byte stops the base decoder
    // from calling again for this data.
    if (!ctx.channel().isActive()) {
      in.skipBytes(in.readableBytes());
      return;
    }

    ByteBuf resultOb = null;
    // The mark lets every early exit rewind, so a later call rescans the prefix from its first
    // byte.
    in.markReaderIndex();
    // Scan the length prefix; a non-negative byte ends it.
    for (int i = initialIndex; i < maxReadAttempts; i++) {
      if (!in.isReadable()) {
        in.resetReaderIndex();
        return;
      }

      byte b = in.readByte();
      // A byte with the high bit clear ends the prefix, so the whole length is present; rewind and
      // parse it from the start.
      if (b >= 0) {
        in.resetReaderIndex();
        int packetLength = PacketIO.readVarInt(in);

        // Checked before waiting for the body, so an oversized length fails at once rather than
        // buffering up to that size.
        if (packetLength > maxFrameSize) {
          throw new CorruptedFrameException(
              linkedString0(
                      errorBase,
                      errorKeyHigh)
                  + packetLength);
        }
        // Wait until the whole frame has arrived.
        if (in.readableBytes() < packetLength) {
          in.resetReaderIndex();
          return;
        }

        // The slice shares memory with the input buffer; retain gives it its own reference so it
        // stays valid after the base decoder releases the input.
        resultOb = in.slice(in.readerIndex(), packetLength).retain();
        in.skipBytes(packetLength);
        out.add(resultOb);
        return;
      }
    }
    // Reached when all 4 scanned bytes had the high bit set, so the prefix is longer than this
    // decoder allows.
    throw new CorruptedFrameException(
        linkedString1(
                frameErrorCode,
                errorKeyLow ^ errorKeyMix));
  }

  /**
   * Resolves a static method of this class whose type is parsed from a decoded descriptor, adapts
   * it to the requested type, and wraps it in a MutableCallSite; lookup or adaptation failures
   * become a RuntimeException naming the site and its type.
   */
  private static Object bootstrapCallSite(
      MethodHandles.Lookup lookup, String name, MethodType type) {
    Object callSite;
    try {
      MethodType targetType =
          MethodType.fromMethodDescriptorString(
              ErrorMessages.decode("", (byte) 22, 69),
              ByteFrameDecoder.class.getClassLoader());
      MethodHandle target =
          lookup.findStatic(
              ByteFrameDecoder.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              targetType);
      // asType throws if the found method cannot be adapted to the caller's type; the catch below
      // turns that into the wrapped error.
      MethodHandle adapted = target.asType(type);
      callSite = new MutableCallSite(adapted);
    } catch (Exception e) {
      throw new RuntimeException(
          ConfigStringDecoder.decodePrefix("", (byte) 22, 68) + name
              + ConfigStringDecoder.decodeSeparator("", (byte) 22,
                  70)
              + type.toString(),
          e);
    }
    return (CallSite) callSite;
  }

  /**
   * Throws any throwable without declaring it; the return type only lets callers write throw
   * rethrow(t).
   */
  private static <T extends Throwable> java.lang.RuntimeException rethrow(
      java.lang.Throwable tParameter) throws T {
    throw (T) tParameter;
  }

  /**
   * Links a call site in slot 0 the first time it runs, then invokes its target with the code and
   * seed to get the message text.
   */
  private static java.lang.String linkedString0(int p0, long p1) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()),
                null);
      } catch (LinkageError ex) {
        link = Linkage.keep(0, null, ex);
      }
    }
    // invokeExact needs the target's type to be exactly (int, long)String, which Linkage.site has
    // already checked.
    try {
      return (java.lang.String)
          ((java.lang.invoke.CallSite) link.get())
              .getTarget()
              .invokeExact(p0, p1);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up the bootstrap method once and caches it in slot 1; a reflective failure is stored as
   * the matching LinkageError, so each later call throws that same error.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        ByteFrameDecoder.class,
                        "",
                        bootstrapType()),
                null);
      } catch (java.lang.ReflectiveOperationException reflectiveEx) {
        link = Linkage.keep(1, null, Linkage.failure(reflectiveEx));
      } catch (LinkageError linkageEx) {
        link = Linkage.keep(1, null, linkageEx);
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }

  /**
   * Same shape as bootstrapCallSite: Lookup, String and MethodType in, Object out.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class[] parameterTypes = {
      java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
      java.lang.invoke.MethodType.class
    };
    return java.lang.invoke.MethodType.methodType(
        java.lang.Object.class, parameterTypes);
  }

  /**
   * The type each string call site must have; it is passed as the third bootstrap argument and
   * checked in Linkage.site.
   */
  private static java.lang.invoke.MethodType stringSiteType() {
    java.lang.Class[] parameterTypes = {int.class, long.class};
    return java.lang.invoke.MethodType.methodType(
        java.lang.String.class, parameterTypes);
  }

  /**
   * Same as linkedString0, but links and caches its call site in slot 2.
   */
  private static java.lang.String linkedString1(int p0, long p1) {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                2,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()),
                null);
      } catch (LinkageError ex) {
        link = Linkage.keep(2, null, ex);
      }
    }
    try {
      return (java.lang.String)
          ((java.lang.invoke.CallSite) link.get())
              .getTarget()
              .invokeExact(p0, p1);
    } catch (java.lang.Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it, so a failed link is
   * never retried.
   */
  private static final class Linkage {

    /**
     * Slot 0 and slot 2 hold the two string call sites; slot 1 holds the bootstrap method handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(3);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first store for a slot takes effect; returning the slot's current content means
     * racing threads all end up with the same Linkage.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on each access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with the lookup, name and type, and requires a CallSite whose target
     * type equals that type (arguments[2]); errors pass through, and other failures become
     * BootstrapMethodError.
     */
    static Object site(
        MethodHandle handle, Object... arguments) {
      try {
        Object value = handle.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value)
            .getTarget()
            .type()
            .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Accepts only handles whose first parameter is a Lookup and that take at least two arguments,
     * then converts the result to the class given as arguments[2] through an identity handle.
     */
    static Object constant(
        MethodHandle handle, Object... arguments) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0)
                != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = handle.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Uses an existing LinkageError cause as it is; otherwise the later checks choose the error
     * type, for example NoSuchMethodException becomes NoSuchMethodError and unmatched kinds stay
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(
        ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError converted =
          new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        converted = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        converted = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        converted = new NoSuchFieldError(ex.getMessage());
      }
      // Keeps the deepest available cause: the exception's own cause if set, else the exception
      // itself.
      converted.initCause(ex.getCause() == null ? ex : ex.getCause());
      return converted;
    }

    /**
     * Lets a Throwable leave without being declared, for callers that write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(
        Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
