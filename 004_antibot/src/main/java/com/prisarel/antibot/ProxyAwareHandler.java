/*
 * Netty inbound handler that records one connection's address, replaces it with the source from a
 * HAProxy header while BotFilter is blocking, and closes the channel after a delay unless a
 * ConnectionTracker in the pipeline reports an accepted state. Its string constants are held
 * encrypted. The static block fills encryptedTable, and each decrypt wrapper lazily links a
 * MutableCallSite through resolveBootstrap and bootstrapCallSite, then calls it with an index and
 * a key. CallSiteCache keeps the bootstrap handle and each linked site in seven atomic cells, so
 * linking happens once and a linking failure is rethrown on every later call.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements ConnectionHandle so other filter code can read this connection's address, identifier,
 * channel and verdict.
 */
public class ProxyAwareHandler extends ChannelInboundHandlerAdapter
  implements ConnectionHandle {
  /**
   * Channel attribute key whose name is decrypted at class load; it is assigned last in the static
   * block, after the table it depends on exists.
   */
  public static final AttributeKey<Boolean> VERIFIED_ATTRIBUTE;
  /**
   * Copied from seedYa once the table is filled.
   */
  private static final int cachedFlag;
  /**
   * Keys, indices and flags for the decrypt calls and boolean decisions below. Each is set in the
   * static block, and flags are read as booleans by nonzero or low-bit tests.
   */
  private static int keyW;
  private static int keyG;
  private static int keyF;
  private static int ioFlag;
  private static long keyJ;
  private static int classNameKey;
  private static long keyD;
  private static long prefixKey;
  private static long keyAa;
  private static long keyAb;
  private static long messageKeyH;
  private static long messageKeyK;
  private static int defaultFlag;
  private static int runtimeFlag;
  private static int messageFlag;
  private static long messageKeyN;
  private static int messageKeyM;
  private static int cacheSize;
  private static int tableSize;
  private static int seedYa;
  private static int attributeKeyIndex;
  private static long exceptionKey;
  private static long keySeed;
  /**
   * Per-index plaintext cache filled by a(); a null slot means that entry has not been decrypted
   * yet.
   */
  private static String[] decryptedCache;
  /**
   * Base64 ciphertexts, indexed the same way as decryptedCache.
   */
  private static String[] encryptedTable;
  private static int blockFlag;
  private static int rejectFlag;
  private static int acceptFlag;
  private static long checkDelay;
  private static int zeroValue;

  /**
   * Uses cell 2. The first call links a call site of type (int, long) -> String through the
   * bootstrap. If linking throws LinkageError, that error is cached instead, so every later call
   * rethrows it. The index and key go unchanged to the site's target, and checked exceptions from
   * the target escape unwrapped through pass.
   */
  private static String decryptKeyName(int index, long key) {
    if (CallSiteCache.cells.get(2) == null) try {
      CallSiteCache.keep(2, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(2, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(2).get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Bootstrap that the wrapper cells link through. It finds a static method of this class by a
   * name built from bytes and a decoded descriptor, adapts it to the requested type with asType,
   * and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException
   * that names the requested name and type.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ProxyAwareHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decode("", (byte) 46, 65), ProxyAwareHandler.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderB.decodeText("", (byte) 46, 68) + name + StringDecoder9.decodeChars("", (byte) 46, 67) + type.toString(), e);
    }
  }

  /**
   * Same linking pattern as decryptKeyName, using cell 0.
   */
  private static String decryptLabel(int index, long key) {
    if (CallSiteCache.cells.get(0) == null) try {
      CallSiteCache.keep(0, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(0, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(0).get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Same linking pattern as decryptKeyName, using cell 3.
   */
  private static String decryptClassName(int i, long l) {
    if (CallSiteCache.cells.get(3) == null) try {
      CallSiteCache.keep(3, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(3, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(3).get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Same linking pattern as decryptKeyName, using cell 5.
   */
  private static String decryptLogPrefix(int i, long l) {
    if (CallSiteCache.cells.get(5) == null) try {
      CallSiteCache.keep(5, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(5, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(5).get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  // Resolved by name through the call-site bootstrap; decrypts a table entry once and caches it.
  private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Derives the 64-bit DES key material by XORing the caller's key with two fixed constants, so
    // each index decrypts only with the key paired with it.
    long resolvedKeyA = l ^ 5L ^ 0xf611d0655ff04741L;
    // The check and the write are not synchronized, so concurrent first calls may both decrypt;
    // each writes the same string.
    if (decryptedCache[i] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CipherStringDecoderC.decodeValue("", (byte) 53, 70));
      }

      // Splits the key big-endian: b[0] is the top byte and b[j] is byte j counted from the top,
      // e.g. 0x0102030405060708 gives bytes 1, 2, ..., 8.
      byte[] b = new byte[8];
      b[0] = (byte) (resolvedKeyA >>> 56);
      for (int j = 1; j < 8; j++) {
        b[j] = (byte) (resolvedKeyA << j * 8 >>> 56);
      }

      // Uses an IV of eight zero bytes; the stored entry is Base64-decoded, decrypted and read as
      // UTF-8.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
      decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[i])), StandardCharsets.UTF_8);
    }
    return decryptedCache[i];
  }

  /**
   * Same linking pattern as decryptKeyName, using cell 4.
   */
  private static String decryptPrefix(int keyA, long keyB) {
    if (CallSiteCache.cells.get(4) == null) try {
      CallSiteCache.keep(4, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(4, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(4).get()).getTarget().invokeExact(keyA, keyB);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * Fills encryptedTable with Base64 ciphertexts produced by the decoder helpers, after building a
   * cipher from keySeed in the same big-endian way as a(). Any failure is rethrown unchecked,
   * which aborts class initialization.
   */
  private static void initEncryptedTable() {
    try {
      keySeed = 8107192625941187494L;
      long key = keySeed ^ 0xf611d0655ff04741L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] b = new byte[8];
      b[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        b[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
      // With passes at 1 the loop runs once, so only the case 0 assignments, entries 0 to 5, take
      // effect.
      int passes = 1;
      for (int pass = 0; pass < passes; pass++) {
        switch (pass) {
          case 0:
            encryptedTable[0] = TableDecoder.decodeString("", (byte) 62, 69);
            encryptedTable[1] = EntryDecoder.decode("", (byte) 62, 65);
            encryptedTable[2] = ValueDecoder.decode("", (byte) 62, 65);
            encryptedTable[3] = SegmentDecoder.decodeString("", (byte) 62, 69);
            encryptedTable[4] = EntryDecoder.decodeBytes("", (byte) 62, 66);
            encryptedTable[5] = BlockDecoder.decode("", (byte) 62, 65);
            break;
          case 1:
            encryptedTable[0] = StringDecoder9.decodeText("", (byte) 62, 68);
            encryptedTable[1] = ChunkDecoder.decodeString("", (byte) 62, 69);
            encryptedTable[2] = RecordDecoder.decode("", (byte) 62, 65);
            encryptedTable[3] = FieldDecoder.decode("", (byte) 62, 65);
            encryptedTable[4] = BlockDecoder.decodeText("", (byte) 62, 68);
            encryptedTable[5] = CipherStringDecoderC.decodeValue("", (byte) 62, 70);
            break;
          case 2:
            encryptedTable[0] = TableDecoder.decodeText("", (byte) 62, 68);
            break;
          case 4:
            encryptedTable[0] = PayloadDecoder.decodeChars("", (byte) 62, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Throws the given throwable as-is, checked or not. T is inferred as an unchecked type at call
   * sites, so callers can write throw rethrow(t) without declaring it; no value is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Bootstrap type (Lookup, String, MethodType) -> Object, which matches bootstrapCallSite's
   * parameters.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Cell 1 caches the bootstrap handle, found as a static method of this class with bootstrapType.
   * A ReflectiveOperationException is turned by failure into a matching LinkageError and cached,
   * so later calls rethrow it from get().
   */
  private static MethodHandle resolveBootstrap() {
    if (CallSiteCache.cells.get(1) == null) try {
      CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProxyAwareHandler.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException linkageError) {
      CallSiteCache.keep(1, null, CallSiteCache.failure(linkageError));
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(1, null, linkageError);
    }
    return (MethodHandle) CallSiteCache.cells.get(1).get();
  }

  /**
   * The call type every decrypt wrapper links to, (int, long) -> String, which is the same shape
   * as a().
   */
  private static MethodType stringIntLongType() {
    final Class<?>[] parameterTypes = {int.class, long.class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same linking pattern as decryptKeyName, using cell 6.
   */
  private static String decryptFallbackMessage(int j, long l) {
    if (CallSiteCache.cells.get(6) == null) try {
      CallSiteCache.keep(6, CallSiteCache.site(resolveBootstrap(), MethodHandles.lookup(), "", stringIntLongType()), null);
    } catch (LinkageError linkageError) {
      CallSiteCache.keep(6, null, linkageError);
    }
    try {
      return (String) ((CallSite) CallSiteCache.cells.get(6).get()).getTarget().invokeExact(j, l);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /**
   * The channel passed to the constructor; getChannel returns this rather than the context's
   * channel.
   */
  private final Channel channel;
  /**
   * Decrypted in the static block from keyW and exceptionKey.
   */
  public static final String label;
  /**
   * Null until the first channelRead. After that it holds the socket peer, or the HAProxy source
   * once a header with a known protocol is accepted.
   */
  InetSocketAddress remoteAddress;
  /**
   * Formatted form of remoteAddress's IP, updated together with it and returned by getIdentifier.
   */
  String remoteHash;
  /**
   * Assigned only by bindSession, and only for sessions that ask to block; it is never set back to
   * null here.
   */
  private JoinSession session;
  /**
   * Returned by getConnectionDetails; this class never assigns it.
   */
  ProtocolVersion verdict;

  static {
    // Values are derived rather than written literally. Long.reverse and Integer.reverse flip bit
    // order. The form (x >>> n | x << ~n + 1) is a 32-bit rotate right by n, since ~n + 1 equals
    // -n and shift counts are taken mod 32; the trailing & ~0 changes nothing.
    checkDelay = Long.reverse(2148217022255726592L);
    zeroValue = (0 >>> 184 | 0 << ~184 + 1) & ~0;
    keyD = Long.reverse(7336406994939625742L);
    prefixKey = Long.reverse(-6917529027641081856L);
    keyF = (1073741824 >>> 30 | 1073741824 << ~30 + 1) & ~0;
    keyG = (-1 >>> 0 | -1 << -0) & ~0;
    messageKeyH = Long.reverse(-4192808051128844018L);
    classNameKey = (33554432 >>> 120 | 33554432 << -120) & ~0;
    keyJ = Long.reverse(7336406994939625742L);
    messageKeyK = Long.reverse(-6917529027641081856L);
    ioFlag = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
    messageKeyM = Integer.reverse(-1073741824);
    messageKeyN = Long.reverse(-4192808051128844018L);
    messageFlag = Integer.reverse(Integer.MIN_VALUE);
    runtimeFlag = 0 >>> 2 | 0 << ~2 + 1;
    defaultFlag = 0 >>> 5 | 0 << ~5 + 1;
    blockFlag = Integer.reverse(0);
    acceptFlag = Integer.reverse(Integer.MIN_VALUE);
    rejectFlag = Integer.reverse(0);
    cacheSize = (768 >>> 199 | 768 << -199) & ~0;
    tableSize = 196608 >>> 239 | 196608 << ~239 + 1;
    keyW = Integer.reverse(536870912);
    exceptionKey = Long.reverse(-4192808051128844018L);
    seedYa = (192000 >>> 38 | 192000 << -38) & ~0;
    attributeKeyIndex = Integer.reverse(-1610612736);
    keyAa = Long.reverse(7336406994939625742L);
    keyAb = Long.reverse(-6917529027641081856L);
    // The arrays must exist before initEncryptedTable and the decrypt calls below, which index
    // into them.
    decryptedCache = new String[cacheSize];
    encryptedTable = new String[tableSize];
    initEncryptedTable();
    // This is the first decryption. It runs through cell 0, the bootstrap and a(), so the table
    // must already be filled.
    label = decryptLabel(keyW, exceptionKey);
    cachedFlag = seedYa;
    // The key for this name is the XOR of keyAa and keyAb, two separately reversed constants.
    VERIFIED_ATTRIBUTE = AttributeKey.valueOf(decryptKeyName(attributeKeyIndex, keyAa ^ keyAb));
  }

  /**
   * Decides whether exceptionCaught handles a throwable here. If its simple class name equals a
   * decrypted name, ioFlag decides. For other RuntimeExceptions, bit 0 of messageFlag decides when
   * the message starts with a decrypted prefix, otherwise bit 0 of runtimeFlag; a null message
   * never matches. Anything else returns defaultFlag.
   */
  private boolean isIgnoredException(Throwable throwable) {
    if (decryptClassName(classNameKey, keyJ ^ messageKeyK).equals(throwable.getClass().getSimpleName())) {
      return ioFlag != 0;
    } else if (throwable instanceof RuntimeException) {
      String message = throwable.getMessage();
      return message != null && message.startsWith(decryptPrefix(messageKeyM, messageKeyN)) ? (messageFlag & 1) != 0 : (runtimeFlag & 1) != 0;
    } else {
      return defaultFlag != 0;
    }
  }

  /**
   * Schedules one check on the channel's event loop, checkDelay milliseconds after construction.
   * Nothing happens if the channel is inactive or the pipeline has no ConnectionTracker. Otherwise
   * the tracker state's ordinal is mapped through a lookup array: results 1 or 2 keep the channel
   * open, and any other result closes it.
   */
  public ProxyAwareHandler(Channel channel) {
    this.channel = channel;
    channel.eventLoop().schedule(() -> {
      if (channel.isActive()) {
        ConnectionTracker connectionTracker = (ConnectionTracker) channel.pipeline().get(ConnectionTracker.class);
        if (connectionTracker != null) {
          switch (u3c7u3b2u394u3a6u3bbu3a3u3c1u3bdu3a3u3c2u3b2.$SwitchMap$com$prisarel$antibot$u3b4u3b8u3b5u3b3u3c3u3a9u3b6u3c1u3c2[connectionTracker.getState().ordinal()]) {
            case 1:
            case 2:
              break;
            default:
              channel.close();
          }
        }
      }
    }, checkDelay, TimeUnit.MILLISECONDS);
  }

  /**
   * Stores the session only when it asks to block and returns acceptFlag as a boolean. Otherwise
   * it keeps any earlier session and returns rejectFlag.
   */
  @Override
  public boolean bindSession(JoinSession session) {
    if (session.shouldBlock()) {
      this.session = session;
      return acceptFlag != 0;
    } else {
      return rejectFlag != 0;
    }
  }

  /**
   * Lets the stored session leave its blocked state; this has no effect if bindSession never
   * stored one.
   */
  void releaseSession() {
    if (this.session != null) {
      this.session.resetBlocked();
    }
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // The first message records the socket peer, which assumes the channel's remote address is an
    // InetSocketAddress.
    if (this.remoteAddress == null) {
      this.remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
      this.remoteHash = AddressFormatter.formatAddress(this.remoteAddress.getAddress());
    }

    // HAProxy headers are inspected only while BotFilter is blocking; otherwise every message,
    // headers included, passes on unchanged.
    if (BotFilter.isBlocking()) {
      if (msg instanceof HAProxyMessage) {
        // A header from a peer that BotFilter does not allow is dropped: the method returns
        // without forwarding it.
        if (!BotFilter.isAllowedAddress(remoteAddress.getAddress())) {
          return;
        }

        HAProxyProxiedProtocol proto = ((HAProxyMessage) msg).proxiedProtocol();
        // An UNKNOWN protocol carries no usable source, so the socket address is kept and the
        // header is forwarded.
        if (proto != HAProxyProxiedProtocol.UNKNOWN) {
          HAProxyMessage proxyPacket = (HAProxyMessage) msg;
          InetSocketAddress socketAddress = new InetSocketAddress(proxyPacket.sourceAddress(), proxyPacket.sourcePort());
          // From here on, the proxied source replaces the socket peer for getRemoteAddress and
          // getIdentifier.
          this.remoteAddress = socketAddress;
          this.remoteHash = AddressFormatter.formatAddress(socketAddress.getAddress());
          // A blocked source's header is released here because it is not passed on.
          if (shouldBlockAddress(ctx, socketAddress)) {
            ReferenceCountUtil.release(proxyPacket);
            return;
          }
        }
      }
    }

    // Forwards every message not returned above, including accepted HAProxy headers.
    super.channelRead(ctx, msg);
  }

  @Override
  public InetSocketAddress getRemoteAddress() {
    return remoteAddress;
  }

  @Override
  public ProtocolVersion getConnectionDetails() {
    return verdict;
  }

  @Override
  public String getIdentifier() {
    return remoteHash;
  }

  @Override
  public Channel getChannel() {
    return channel;
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    // A handled exception is logged with a decrypted prefix plus its message, or with a decrypted
    // fallback and the throwable when the message is null, and the connection is closed. Any other
    // exception propagates to the next handler.
    if (isIgnoredException(cause)) {
      String message = cause.getMessage();
      if (message != null) {
        Logger2.logMessage(decryptLogPrefix(zeroValue, keyD ^ prefixKey) + message);
      } else {
        Logger2.logError(decryptFallbackMessage(keyF & keyG, messageKeyH), cause);
      }

      ctx.close();
    } else {
      super.exceptionCaught(ctx, cause);
    }
  }

  /**
   * The result depends only on blockFlag; neither argument is read.
   */
  public boolean shouldBlockAddress(ChannelHandlerContext ctx, InetSocketAddress inetSocketAddress) {
    return blockFlag != 0;
  }

  public JoinSession getSession() {
    return session;
  }

  /**
   * Each entry is immutable and holds either a linked value or the LinkageError from linking it.
   * Cell 1 holds the bootstrap handle; cells 0 and 2 to 6 hold the wrappers' call sites.
   */
  private static final class CallSiteCache {
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only into an empty cell, so the first entry wins and a thread that
      // loses the race reads back the winner's entry.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      // Rethrows a cached linking failure on each call instead of retrying the link.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Same unchecked rethrow as the outer rethrow; it lets checked exceptions from invokeExact
     * leave the wrappers.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2], the requested type. Errors pass through, and any other throwable is wrapped
     * in BootstrapMethodError, which is a LinkageError and so gets cached by the wrappers.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is Lookup. Its result then
     * goes through an identity handle of the class in args[2], which converts the result to that
     * type or rejects it.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
     * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the underlying cause when there is one, otherwise the reflective
      // exception itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
  }
}
