/*
 * Keeps a Redis pub/sub subscription to one channel alive on its own thread and passes each
 * message on that channel to a handler supplied by the caller. run() loops while the instance is
 * open, the thread is not interrupted and the client still looks usable. Each pass subscribes,
 * which blocks while subscribed. On failure it logs, unsubscribes, sleeps and retries. close()
 * sets the shared closed flag and unsubscribes so the loop ends. Log texts are fetched by index
 * and key through cached call sites; method a decrypts each Base64 entry of the encrypted table
 * once and keeps it in the decrypted table.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ChannelSubscriber extends JedisPubSub implements Closeable, Runnable {

  private static int channelCount;
  private static int subscribeLogPrefixIndex;
  private static long failureLogSuffixMask;
  private static long retryDelayMillis;
  /**
   * Set by close() and read by run() both in its loop test and in its catch block, so a failure
   * caused by a deliberate shutdown ends the thread instead of being logged and retried.
   */
  private boolean closed;
  private static long unsupportedClientKey;
  private static int unsupportedClientIndex;
  private static long subscribeLogSuffixMask;
  private static int encryptedCount;
  private final String channel;
  private static long failureLogPrefixKey;
  private static int poolOpenResult;
  /**
   * Base64 ciphertexts filled by loadEncryptedStrings; slot i pairs with slot i of decrypted.
   */
  private static String[] encrypted;
  private final RedisClient connection;
  /**
   * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1, so the first loop
   * pass takes the branch that skips logging.
   */
  private static int initialAttemptFlag = Integer.reverse(Integer.MIN_VALUE);
  private static long unsupportedClientMask;
  /**
   * Every term here is a shift of 0, so the flag is 0 and later passes reach the logging branch.
   */
  private static int laterAttemptFlag = (0 >>> 167 | 0 << ~167 + 1) & ~0;
  private static long subscribeLogPrefixMask;
  private static int poolClosedResult;
  private static long subscribeLogSuffixKey;
  private static long keySeed;
  private final Consumer<String> messageHandler;
  private static long closeLogSuffixKey;
  private static int clusterEmptyResult;
  private static int failureLogSuffixIndex;
  private static int closedValue;
  private static int closeLogSuffixIndex;
  private static long closeLogSuffixMask;
  private static int channelSlot;
  /**
   * Lazily filled cache of plain texts; a null slot means method a has not decoded that index yet.
   */
  private static String[] decrypted;
  private static int failureLogPrefixIndex;
  private static long failureLogSuffixKey;
  private static int decryptedCount;
  private static int closeLogPrefixIndex;
  private static int subscribeLogSuffixIndex;
  private static long subscribeLogPrefixKey;
  private static long closeLogPrefixKey;
  private static long failureLogPrefixMask;
  private static int closeLogPrefixIndexMask;
  private static int clusterActiveResult;

  static {
    // The indexes assigned here resolve to 0 through 6, one per log piece. For example,
    // reverse(Integer.MIN_VALUE) is 1 for the subscribe suffix, and reverse(1073741824) is 2 for
    // the failure prefix.
    subscribeLogPrefixIndex = Integer.reverse(0);
    subscribeLogPrefixKey = Long.reverse(-8354321012212635011L);
    subscribeLogPrefixMask = Long.reverse(-5908722711110090752L);
    subscribeLogSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
    subscribeLogSuffixKey = Long.reverse(-8354321012212635011L);
    subscribeLogSuffixMask = Long.reverse(-5908722711110090752L);
    // Java masks int shift counts to 5 bits, so 512 >>> 9 is 1 and 512 << 23 overflows to 0; the
    // subscribe array therefore has one element, and channelSlot 0 places the channel in it.
    channelCount = 512 >>> 9 | 512 << -9;
    channelSlot = (0 >>> 69 | 0 << -69) & ~0;
    failureLogPrefixIndex = Integer.reverse(1073741824);
    failureLogPrefixKey = Long.reverse(-8354321012212635011L);
    failureLogPrefixMask = Long.reverse(-5908722711110090752L);
    failureLogSuffixIndex = Integer.reverse(-1073741824);
    failureLogSuffixKey = Long.reverse(-8354321012212635011L);
    failureLogSuffixMask = Long.reverse(-5908722711110090752L);
    retryDelayMillis = Long.reverse(1281274093986906112L);
    poolOpenResult = Integer.reverse(Integer.MIN_VALUE);
    poolClosedResult = 0 >>> 207 | 0 << ~207 + 1;
    // 4 >>> 2 is 1 and 4 << 30 overflows to 0, so a non-empty cluster reads as alive;
    // poolOpenResult is likewise 1, while poolClosedResult and clusterEmptyResult are 0.
    clusterActiveResult = (4 >>> 2 | 4 << -2) & ~0;
    clusterEmptyResult = Integer.reverse(0);
    unsupportedClientIndex = (128 >>> 69 | 128 << ~69 + 1) & ~0;
    unsupportedClientKey = Long.reverse(-8354321012212635011L);
    unsupportedClientMask = Long.reverse(-5908722711110090752L);
    // 32768 >>> 15 is 1 and 32768 << 17 overflows to 0, so close() always stores true.
    closedValue = (32768 >>> 143 | 32768 << -143) & ~0;
    // 20971520 is 5 times 2^22, so the shift gives 5; the mask is -1 >>> 1 OR -1 << 31, which is
    // all ones, so the AND keeps 5.
    closeLogPrefixIndex = 20971520 >>> 54 | 20971520 << -54;
    closeLogPrefixIndexMask = -1 >>> 33 | -1 << -33;
    closeLogPrefixKey = Long.reverse(2454318093476555389L);
    closeLogSuffixIndex = (786432 >>> 113 | 786432 << -113) & ~0;
    closeLogSuffixKey = Long.reverse(-8354321012212635011L);
    closeLogSuffixMask = Long.reverse(-5908722711110090752L);
    // reverse of 0xE0000000 is 7, matching the seven table slots 0 through 6 that the log lookups
    // use and that case 0 of the loader fills.
    decryptedCount = Integer.reverse(-536870912);
    encryptedCount = Integer.reverse(-536870912);
    decrypted = new String[decryptedCount];
    encrypted = new String[encryptedCount];
    // Must run after both arrays exist, because it writes into encrypted.
    loadEncryptedStrings();
  }

  /**
   * Only stores its arguments; no connection work happens until run() is called on some thread.
   */
  ChannelSubscriber(RedisClient connection, String channel, Consumer<String> messageHandler) {
    this.connection = connection;
    this.channel = channel;
    this.messageHandler = messageHandler;
  }

  @Override
  public void close() {
    // The flag is set before unsubscribing, so when the blocked subscribe returns or throws, run()
    // already sees closed and exits.
    this.closed = closedValue != 0;
    try {
      // Unsubscribing makes the subscribe call in run() return. A failure here is only logged, so
      // close() never throws.
      unsubscribe();
    } catch (Exception e) {
      Logger3.error(linkedString0(closeLogPrefixIndex & closeLogPrefixIndexMask, closeLogPrefixKey) + channel
          + linkedString1(closeLogSuffixIndex, closeLogSuffixKey ^ closeLogSuffixMask), e);
    }
  }

  @Override
  public void run() {
    // Only attempts after the first one are logged
    int attemptFlag = initialAttemptFlag;
    // Thread.interrupted() clears the interrupt status. The catch block restores it after an
    // interrupted sleep so that this test sees it on the next pass and stops.
    while (!closed && !Thread.interrupted() && isConnectionAlive()) {
      try {
        if (attemptFlag != 0) {
          attemptFlag = laterAttemptFlag;
        } else {
          Logger3.info(linkedString2(subscribeLogPrefixIndex, subscribeLogPrefixKey ^ subscribeLogPrefixMask) + channel
              + linkedString3(subscribeLogSuffixIndex, subscribeLogSuffixKey ^ subscribeLogSuffixMask));
        }
        // The client is read again on each pass, so a replacement in the connection's jedis field
        // is used on the next retry.
        UnifiedJedis jedis = connection.jedis;
        String[] channels = new String[channelCount];
        channels[channelSlot] = channel;
        // Blocks for as long as the subscription lasts. A normal return, for example after an
        // unsubscribe, goes back to the loop test and subscribes again unless the instance is
        // closed.
        jedis.subscribe(this, channels);
      } catch (Exception e) {
        if (closed) {
          // Se foi fechado de propósito, apenas quebra o laço limpo
          return;
        }
        Logger3.error(linkedString4(failureLogPrefixIndex, failureLogPrefixKey ^ failureLogPrefixMask) + channel
            + linkedString5(failureLogSuffixIndex, failureLogSuffixKey ^ failureLogSuffixMask), e);
        // Tries to drop any half-open subscription before retrying; its own failure is ignored
        // because the error was already logged.
        try {
          unsubscribe();
        } catch (Exception ignored) {}
        try {
          // Fixed pause between attempts, so a failing server is not hit in a tight loop.
          Thread.sleep(retryDelayMillis);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Messages for any other channel are dropped, so the handler only sees this instance's channel.
   */
  public void onMessage(String channel, String message) {
    if (!channel.equals(this.channel)) {
      return;
    }
    messageHandler.accept(message);
  }

  // Decrypts the string stored at the given index once and caches it
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key passed in is mixed with two fixed constants before use. Once a slot is cached, later
    // calls return it without using their key.
    long keyBits = key ^ 0x75L ^ 0x88fa8a91b7a4cea2L;
    if (decrypted[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MessageDecoder.decode("", (byte) 61, 65));
      }
      byte[] keyBytes = new byte[8];
      // Unpacks the 64-bit value big-endian into the 8-byte DES key: 0x0102030405060708 gives
      // bytes 01, 02, up to 08.
      keyBytes[0] = (byte) (int) (keyBits >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted, read as UTF-8 and cached in the same slot.
      decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    return decrypted[index];
  }

  /**
   * Builds a MutableCallSite whose target is a static method of this class found through the given
   * lookup and adapted by asType to the type requested. A failure is reported with the requested
   * name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ChannelSubscriber.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("", (byte) 17, 68),
              ChannelSubscriber.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(DescriptorDecoder.unpack("", (byte) 17, 69) + name
          + SeparatorDecoder.decode("", (byte) 17, 65) + type.toString(), e);
    }
  }

  /**
   * Fills the encrypted table; the static block calls it once, after both arrays are allocated.
   */
  private static void loadEncryptedStrings() {
    try {
      keySeed = -4731067732387237839L;
      long keyBits = keySeed ^ 0x88fa8a91b7a4cea2L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (keyBits >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int chunkCount = 1;
      // With chunkCount 1 only chunk 0 runs, which fills slots 0 through 6.
      for (int chunk = 0; chunk < chunkCount; chunk++) {
        switch (chunk) {
          case 0:
            encrypted[0] = PayloadDecoder.decrypt("", (byte) 18, 66);
            encrypted[1] = ChunkDecoder.decrypt("", (byte) 18, 66);
            encrypted[2] = PayloadDecoder.unpack("", (byte) 18, 69);
            encrypted[3] = SegmentDecoder.unscramble("", (byte) 18, 68);
            encrypted[4] = FragmentDecoder.unmask("", (byte) 18, 67);
            encrypted[5] = PieceDecoder.decrypt("", (byte) 18, 66);
            encrypted[6] = MessageDecoder.reveal("", (byte) 18, 70);
            break;
          case 1:
            encrypted[0] = BlockDecoder.unmask("", (byte) 18, 67);
            encrypted[1] = FragmentDecoder.reveal("", (byte) 18, 70);
            encrypted[2] = TokenDecoder.decode("", (byte) 18, 65);
            encrypted[3] = StringDecoderB.unscramble("", (byte) 18, 68);
            encrypted[4] = BlockDecoder.unmask("", (byte) 18, 67);
            encrypted[5] = EntryDecoder.decode("", (byte) 18, 65);
            encrypted[6] = StringDecoderB.unscramble("", (byte) 18, 68);
            break;
          case 2:
            encrypted[0] = StringDecoderB.unpack("", (byte) 18, 69);
            break;
          case 4:
            encrypted[0] = StringDecoderB.unscramble("", (byte) 18, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // rethrow lets any Throwable leave unwrapped; since this runs during class initialization, a
      // non-Error then surfaces as ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  /**
   * Reports whether the current client can still be used: an open pool for JedisPooled, or at
   * least one known node for JedisCluster. Any other client type throws, which stops run().
   */
  private boolean isConnectionAlive() {
    UnifiedJedis jedis = connection.jedis;
    if (jedis instanceof JedisPooled jedisPooled) {
      // Each branch yields the low bit of a preset field, so an open pool gives 1 & 1, true, and a
      // closed pool gives 0, false.
      return !jedisPooled.getPool().isClosed() ? (poolOpenResult & 1) != 0 : (poolClosedResult & 1) != 0;
    }
    if (jedis instanceof JedisCluster jedisCluster) {
      return !jedisCluster.getClusterNodes().isEmpty() ? (clusterActiveResult & 1) != 0 : (clusterEmptyResult & 1) != 0;
    }
    throw new RuntimeException(linkedString6(unsupportedClientIndex, unsupportedClientKey ^ unsupportedClientMask)
        + jedis.getClass().getName());
  }

  /**
   * Forwards to onMessage after casting both arguments to String, so a non-String argument throws
   * ClassCastException.
   */
  public void b(Object id, Object obj) {
    onMessage((String) id, (String) obj);
  }

  /**
   * Uses an unchecked cast to a type variable so that a checked Throwable can be thrown without
   * being declared or wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Cache slot 0 holds this site. It is built on first use; a LinkageError during building is
   * stored too, so later calls rethrow it instead of retrying.
   */
  private static String linkedString0(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(0, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String shape, which makeSite checked against
      // decryptType.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle shared by all seven linkedString methods. Reflective
   * failures are turned into LinkageErrors first, so they can be cached like the rest.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.CACHE.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(1,
            MethodHandles.lookup().findStatic(ChannelSubscriber.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cache = CallSiteCache.store(1, null, CallSiteCache.resolveError(e));
      } catch (LinkageError e) {
        cache = CallSiteCache.store(1, null, e);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, params);
  }

  private static MethodType decryptType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Same scheme as linkedString0, using cache slot 2; slots 3 to 7 serve the next five methods.
   */
  private static String linkedString1(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(2, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  private static String linkedString2(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(3);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(3, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  private static String linkedString3(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(4);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(4, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  private static String linkedString4(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(5);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(5, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  private static String linkedString5(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(6);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(6, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  private static String linkedString6(int index, long key) {
    CallSiteCache cache = CallSiteCache.CACHE.get(7);
    if (cache == null) {
      try {
        cache = CallSiteCache.store(7, CallSiteCache.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.store(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCache.sneakyThrow(t);
    }
  }

  /**
   * Holds either a resolved value or the LinkageError that prevented it, in one of 8 shared slots:
   * 0 and 2 to 7 for the string sites and 1 for the bootstrap handle.
   */
  private static final class CallSiteCache {

    static final AtomicReferenceArray<CallSiteCache> CACHE = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError err;

    CallSiteCache(Object value, LinkageError err) {
      this.value = value;
      this.err = err;
    }

    static CallSiteCache store(int slot, Object value, LinkageError err) {
      // compareAndSet keeps only the first entry stored in a slot. Racing threads then all read
      // back the same winner, even if their own attempt produced something different.
      CACHE.compareAndSet(slot, null, new CallSiteCache(value, err));
      return CACHE.get(slot);
    }

    /**
     * A cached error is thrown again on every call, so one failed link fails every later use of
     * that slot the same way.
     */
    Object get() {
      if (err != null) {
        throw err;
      }
      return value;
    }

    /**
     * args[2] is the requested MethodType. The result must be a CallSite whose target has exactly
     * that type, or the call fails as a link would.
     */
    static Object makeSite(MethodHandle bootstrap, Object... args) {
      try {
        Object val = bootstrap.invokeWithArguments(args);
        if (!(val instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) val).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return val;
      } catch (Error e) {
        // Errors pass through unchanged; any other Throwable is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Rejects handles with fewer than two parameters or without a Lookup first. It then passes the
     * result through an identity handle of type args[2], which checks it against that class.
     */
    static Object resolveConstant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Returns a LinkageError cause directly if there is one; otherwise it maps the exception kind
     * to the matching error. Later checks override earlier ones, and IncompatibleClassChangeError
     * is the fallback.
     */
    static LinkageError resolveError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError out = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        out = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        out = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        out = new NoSuchFieldError(e.getMessage());
      }
      // The original cause, or the exception itself if it has none, is kept as the cause for
      // diagnosis.
      out.initCause(e.getCause() == null ? e : e.getCause());
      return out;
    }

    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
