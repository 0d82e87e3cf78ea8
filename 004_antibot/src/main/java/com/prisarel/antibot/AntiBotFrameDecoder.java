/*
 * Splits incoming bytes into length-prefixed frames for a Netty pipeline, and drops and closes
 * connections whose length prefix runs too long or whose buffer is too large while the limit is
 * low. decode wraps decodeFrame so that any throwable is logged and does not propagate.
 * decodeFrame scans the VarInt prefix byte by byte up to the per-instance limit, then emits one
 * retained slice per call. rejectConnection records the event on the shared BotCheckTracker,
 * touches the AddressFilter when the state is flagged, may log, then drains the buffer and closes
 * the channel. Log texts come from a static string table that the static initializer fills and
 * that is decrypted lazily through cached call sites.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotFrameDecoder extends ByteToMessageDecoder {

  /**
   * PREFIX is assigned once in the static initializer from decodeSite0. The three collaborators
   * are supplied by the constructor and shared with the code that created this decoder.
   */
  public static final String PREFIX; private final ProxyAwareHandler handler;
  private final AddressFilter filter; private final BotCheckTracker tracker;


  /**
   * ByteToMessageDecoder calls this each time bytes accumulate. Catching Throwable means a failure
   * in framing or rejection is only logged, with the text resolved through decodeSite1, and never
   * reaches the pipeline's exception handling.
   */
  protected void decode(final ChannelHandlerContext ctx, final ByteBuf msg,
      final List<Object> output) {
    try {
      decodeFrame(ctx, msg, output);
    } catch (Throwable throwable) {
      ConsoleLogger.logError(decodeSite1(errorKey, seedA ^ keyF), throwable);
    }
  }

  /**
   * No range check is done. A value at or below startIndex makes the scan loop run zero times, so
   * every read is rejected, and a value below fastLimit turns on the early size check.
   */
  public void setLimit( final int limit) {  this.limit = limit;  }
  /**
   * This restores the static resetLimit, not the value the constructor chose.
   */
  public void resetLimit() {  limit = resetLimit;  }

  private void decodeFrame(final ChannelHandlerContext ctx, final ByteBuf msg,
      final List<Object> output) {
    // The readable bytes of an inactive channel are discarded, so the cumulation does not keep
    // growing for a connection that is already gone, and no frame is produced.
    if ( !ctx.channel().isActive() ) {
      msg.skipBytes(msg.readableBytes());
      return;
    }
    // The size check runs only while the limit is below fastLimit. A buffer holding more than
    // minReadable bytes is then rejected before any parsing.
    if ( limit < fastLimit && msg.readableBytes() > minReadable) {
      rejectConnection(ctx, msg);
      return;
    }
    // The mark lets each incomplete-data path rewind to the frame start. ByteToMessageDecoder
    // calls again when more bytes arrive.
    msg.markReaderIndex();
    // Each pass reads one prefix byte. A VarInt sets the high bit on every byte but the last, so
    // the first byte that is non-negative as a signed byte ends the prefix. For 300, encoded as
    // 0xAC 0x02, the first byte reads as negative and the second ends the prefix. If every byte in
    // range has the high bit set, the loop ends and the connection is rejected.
    for (int i = startIndex; i < limit; ++i) {
      // The prefix is still incomplete, so the code rewinds and waits for more data.
      if ( !msg.isReadable() ) {
        msg.resetReaderIndex();
        return;
      }
      if ( msg.readByte() >= 0 ) {
        msg.resetReaderIndex();
        // The code rewinds to the mark so the whole prefix is parsed in one call, bounded by the
        // same limit.
        final int length = VarIntWriter.readVarIntBounded(msg, limit);
        // A zero or negative length leaves the loop and falls through to rejection, so empty
        // frames are refused.
        if (length <= 0) {
          break;
        }
        // The body is not complete yet. Rewinding makes the next call read the prefix again.
        if ( msg.readableBytes() < length) {
          msg.resetReaderIndex();
          return;
        }
        // The slice shares memory with msg, and retain adds the reference that the downstream
        // handler must release, because ByteToMessageDecoder releases its cumulation. skipBytes
        // then moves past the frame. Only one frame is emitted per call, and Netty keeps calling
        // while output grows and bytes remain.
        output.add( msg.slice( msg.readerIndex(), length).retain() );
        msg.skipBytes(length);
        return;
      }
    }
    // This is reached when the scan runs out of range or the parsed length is not positive.
    rejectConnection(ctx, msg);
  }

  private void rejectConnection(final ChannelHandlerContext ctx, final ByteBuf msg) {
    // The event is recorded first, so the flag checks below see the state after this packet.
    tracker.recordPacket();
    if ( tracker.getState().isFlagged() ) {
      filter.touch(handler.remoteHash);
    }
    // checkRate decides whether this rejection is logged. The status text depends on the same
    // flagged state.
    if ( BotFilter.checkRate((byte) rateByte) ) {
      final String status = tracker.getState().isFlagged() ? decodeSite2(maskI & maskJ, keyK)
          : decodeSite3(maskL, keyM ^ keyN);
      ConsoleLogger.logMessage(
          decodeSite4(maskO, keyP ^ keyQ) + status +
              decodeSite5(maskR, seedH) + handler.remoteAddress + decodeSite6(maskT, keyU));
    }
    // Draining before closing leaves no bytes for a later decode call on this channel.
    msg.skipBytes(msg.readableBytes());
    ctx.channel().close();
  }

  public AntiBotFrameDecoder(final ProxyAwareHandler handler, final AddressFilter filter, final BotCheckTracker tracker) {
    super();
    // The starting limit depends on BotFilter.isVerbose at construction time. Later changes in
    // verbosity only take effect through setLimit.
    this.limit = (BotFilter.isVerbose() ? maxLimit :         minLimit);
    this.handler = handler;  this.filter = filter;  this.tracker = tracker;
  }

  // Fills the encrypted string table.
  private static void initStrings() {
    try {
      // cipherKey is static and is set here, before the static initializer reaches decodeSite0.
      cipherKey = -6946377769771178965L;
      long keyValue = cipherKey ^ 0x85570f9eb83799d1L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
      // The long is packed big-endian into eight DES key bytes. Byte 0 takes the top 8 bits, and
      // byte pos shifts left by pos*8 and keeps the top byte, so 0x0102030405060708 gives
      // {1,2,3,4,5,6,7,8}.
      byte [] key = new byte [8  ];
      key[0  ] = ( byte ) (keyValue >>> 56 );
      for ( int pos = 1  ; pos < 8  ; pos ++  ) {
        key[pos] = ( byte ) ( ( keyValue << ( pos * 8   )) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec( new   byte [ 8  ]));
      // With count at 1, only case 0 runs.
      int count = 1;
      for ( int index = 0  ; index < count; index++  ) {
        switch (index) {
          case 0:
            // Each entry is read from a helper store into the table that method a decrypts by
            // index.
            encryptedStrings[0] = EncodedTextStore.get("", (byte) 105, 69);
            encryptedStrings[1] = CipherTextTable.read("", (byte) 105, 66);
            encryptedStrings[2] = EncodedTextStore.resolve("", (byte) 105, 68);
            encryptedStrings[3] = SecretTextPool.load("", (byte) 105, 67);
            encryptedStrings[4] = HiddenTextBank.lookup("", (byte) 105, 65);
            encryptedStrings[5] = PackedTextSource.load("", (byte) 105, 67);
            encryptedStrings[6] = SealedTextArchive.lookup("", (byte) 105, 65);
            break;
          case 1:
            encryptedStrings[0] = ScrambledTextVault.get("", (byte) 105, 69);
            encryptedStrings[1] = MaskedTextRegistry.read("", (byte) 105, 66);
            encryptedStrings[2] = ObscuredTextCatalog.lookup("", (byte) 105, 65);
            encryptedStrings[3] = GuardedTextDepot.resolve("", (byte) 105, 68);
            encryptedStrings[4] = ShieldedTextIndex.get("", (byte) 105, 69);
            encryptedStrings[5] = SealedTextArchive.get("", (byte) 105, 69);
            encryptedStrings[6] = LockedTextLedger.get("", (byte) 105, 69);
            break;
          case 2:
            encryptedStrings[0] = WrappedTextCache.get("", (byte) 105, 69);
            break;
          case 4:
            encryptedStrings[0] = VeiledTextRepository.read("", (byte) 105, 66);
            break;
          default:
            break;
        }
      }
    }
    catch ( Throwable undeclared ) {throw rethrow( undeclared );}
  }
  /**
   * The unchecked cast to T, inferred as RuntimeException at the call site, lets a checked
   * throwable escape undeclared. The return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow( Throwable t) throws    T {

    throw (T)t;  }
  /**
   * This is assigned in the static initializer from defaultLimit.
   */
  private static
      final int DEFAULT_LIMIT;
  private static int startIndex = Integer.reverse(0);
  private static int minReadable =
      Integer.reverse(398458880);
  private static int defaultLimit =
      Integer.reverse(398458880);
  /**
   * (x >>> n) | (x << -n) is a right rotation of x by n mod 32, the same as Integer.rotateRight(x,
   * n). The int fields below use that form or Integer.reverse.
   */
  private static int maxLimit = (393216 >>> 241) | (393216 << (-241));
  private static int minLimit = ((65536 >>> 239) | (65536 << (-239))) & ~ (    0  );
  private static int resetLimit = (6 >>> 225) | (6 << (-225));
  private static int fastLimit = Integer.reverse(-1073741824);
  private static int maskZ = ((393216 >>> 112) | (393216 << (-112))) &
      ~ (   0 );
  private static int maskO = Integer.reverse(-1073741824);
  private static int maskT = Integer.
      reverse(-1610612736);
  private static int maskR = (67108864 >>> 88) |
      (67108864 << (-88));
  private static int maskL = Integer.reverse(1073741824);
  private static int maskI = Integer.reverse(Integer.MIN_VALUE);
  private static int maskJ = ((-1 >>> 253) |
      (-1 << (-253))) & ~     0;
  private static int rateByte = Integer.reverse(0);
  private static int encryptedCount = Integer.
      reverse(-536870912);
  private static int decryptedCount = Integer.reverse(-536870912);
  private static int errorKey =     Integer.reverse(0);
  private static long keyAa = Long.reverse(4622514778210933241L);  private static long
      keyQ = Long.reverse(-7782220156096217088L);
  private static long keyP = Long.reverse(-3159705377885283847L);
  private static long keyN = Long.reverse( -7782220156096217088L);
  private static long keyM = Long.
      reverse( -3159705377885283847L);  private static long keyK =
      Long.reverse(4622514778210933241L);
  private static long keyF = Long.reverse(-7782220156096217088L);
  private static long keyU = Long.reverse(4622514778210933241L);
  private static long seedH = Long.reverse(4622514778210933241L);
  private static long seedA = Long.reverse(-3159705377885283847L);
  private static long cipherKey;
  /**
   * The per-instance frame limit, read on every decodeFrame call and changed by setLimit and
   * resetLimit.
   */
  private int limit;
  /**
   * Each slot caches the decrypted text at the same index in encryptedStrings. Null means not
   * decrypted yet.
   */
  private static
      String[] decryptedStrings = new String[    decryptedCount];
  private static String[] encryptedStrings = new String[    encryptedCount];

  static {
    // initStrings must run before decodeSite0, because decryption reads encryptedStrings and both
    // arrays are created by the field initializers above, which run first in textual order.
    initStrings(); PREFIX =
        decodeSite0(maskZ, keyAa);
    DEFAULT_LIMIT = defaultLimit;
  }

  // Links each call site to the string decryptor below.
  private static Object bootstrap( final MethodHandles.Lookup caller, final String name, final MethodType type) {
    // The static target found here is adapted with asType to the requested type. Wrapping it in a
    // MutableCallSite allows the target to be replaced later, and a failure to link reports the
    // name and type.
    try {

      return new MutableCallSite(
          caller.findStatic(AntiBotFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(ShieldedTextIndex.resolve("", (byte) 46, 68),
                  AntiBotFrameDecoder.class.getClassLoader()))
          .asType(type));
    }
      catch (final Exception e) { throw new    RuntimeException( CodedMessageSource.get("", (byte) 46, 69) + name
          + CodedMessageParts.lookup("", (byte) 46, 65) + type.toString(), e); }
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Each call site passes its own seed, and the key is derived from it here.
    long cipherKey = seed   ^ ( 0x29L ) ^ 0x85570f9eb83799d1L;
    // The cache check is not synchronized. Two threads may both decrypt the same index before
    // either stores its result.
    if ( decryptedStrings[index] == null ) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance (
            new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance( new String(new byte[]{}, StandardCharsets.UTF_8));
      }
      catch (final Exception e) {

        throw new RuntimeException( CodedMessageSource.lookup("", (byte) 25, 65));
      }
      // The key bytes are packed the same way as in initStrings.
      final byte [] key = new byte [8  ];
      key[0  ] = (byte) ( cipherKey >>> 56);
      for ( int pos = 1  ; pos < 8  ; pos++  ) {
        key[pos] =
            (byte) ( ( cipherKey << ( pos * 8 ) ) >>> 56);
      }
      cipher.init (Cipher.DECRYPT_MODE, keyFactory.   generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted and read as UTF-8. An index outside the table
      // throws ArrayIndexOutOfBoundsException.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle. A lookup failure is stored as a LinkageError, so later
    // calls rethrow that error instead of retrying.
    CallSiteCache cached = CallSiteCache.cells.get(1);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotFrameDecoder.class, "",
            bootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(1, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) cached.get();
  }

  /**
   * This is the (Lookup, String, MethodType) to Object signature of bootstrap.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    final Class<?>[] parameters = new Class<?>[3];

    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = java.lang.invoke.MethodType.class;

    return java.lang.invoke.MethodType.methodType(Object.class, parameters);
  }

  /**
   * This is the (int, long) to String signature of the decodeSite methods and of a. invokeExact
   * needs it to match exactly.
   */
  private static java.lang.invoke.MethodType decodeType() {
    final Class<?>[] parameters = new Class<?>[2];

    parameters[0] = int.class;
    parameters[1] = long.class;

    return java.lang.invoke.MethodType.methodType(String.class, parameters);
  }

  private static String decodeSite0(final int x, final long y) {
    // Cell 0 is linked once through CallSiteCache.site, and the site's current target is invoked
    // with (x, y). A stored linkage error is rethrown on each call, and any throwable from the
    // target passes through unchanged.
    CallSiteCache cached = CallSiteCache.cells.get(0);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(0, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite1(final int x, final long y) {
    // Same as decodeSite0, using cell 2.
    CallSiteCache cached = CallSiteCache.cells.get(2);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(2, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite2(final int x, final long y) {
    // Same as decodeSite0, using cell 3.
    CallSiteCache cached = CallSiteCache.cells.get(3);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(3, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite3(final int x, final long y) {
    // Same as decodeSite0, using cell 4.
    CallSiteCache cached = CallSiteCache.cells.get(4);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(4, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite4(final int x, final long y) {
    // Same as decodeSite0, using cell 5.
    CallSiteCache cached = CallSiteCache.cells.get(5);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(5, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite5(final int x, final long y) {
    // Same as decodeSite0, using cell 6.
    CallSiteCache cached = CallSiteCache.cells.get(6);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(6, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite6(final int x, final long y) {
    // Same as decodeSite0, using cell 7.
    CallSiteCache cached = CallSiteCache.cells.get(7);

    if (cached == null) {
      try {
        cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
            decodeType()), null);
      } catch (final LinkageError e) {
        cached = CallSiteCache.keep(7, null, e);
      }
    }

    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(x, y);
    } catch (final Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * A write-once slot holding either a linked value or the LinkageError from linking it. The
   * shared array has eight cells.
   */
  private static final class CallSiteCache {

    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

    final Object value;
    final LinkageError error;


    CallSiteCache(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }


    /**
     * Only the first compareAndSet into an empty cell succeeds. Later callers get the stored
     * winner, so concurrent linkers all use one instance.
     */
    static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));

      return cells.get(cell);
    }


    /**
     * A stored error is thrown on every access, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }


    /**
     * The handle is invoked with args, then the code checks that the result is a CallSite whose
     * target type equals args[2], the requested MethodType. Errors pass through, and any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
      try {
        final Object site = handle.invokeWithArguments(args);

        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return site;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }


    /**
     * The handle must take at least two parameters, with Lookup first. Its result goes through an
     * identity handle for the class in args[2], which casts it to that class.
     */
    static Object constant(final java.lang.invoke.MethodHandle handle, final Object... args) {
      try {
        if (handle.type().parameterCount() < 2 || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }


    /**
     * A reflective exception is mapped onto the matching LinkageError subclass, with
     * IncompatibleClassChangeError as the fallback. An existing LinkageError cause is returned as
     * is, and otherwise the cause or the exception itself is attached.
     */
    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(e.getMessage());
      }

      linkageError.initCause((e.getCause() == null) ? e : e.getCause());

      return linkageError;
    }


    /**
     * Like rethrow, this throws t unchanged and unchecked. The return type lets callers write
     * throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }


  }

}
