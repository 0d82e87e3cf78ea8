/*
 * Wraps a Jedis client, either one pooled node or a cluster, so callers can publish to named
 * channels and subscribe to them, with each subscription run as a RedisChannelListener task
 * through the host's scheduler. Subscriptions live in a map keyed by channel and guarded by
 * locking that map. close marks the messenger closed, closes every listener and then closes the
 * client. Exception texts and the host-splitting pattern come from an index-and-seed lookup
 * through lazily linked call sites, backed by string tables that the static initializer fills
 * before any lookup runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.DefaultJedisClientConfig;
import com.prisarel.antibot.lib.jedis.HostAndPort;
import com.prisarel.antibot.lib.jedis.JedisClientConfig;
import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances come only from createPooled or createCluster, and they own the client until close is
 * called.
 */
public class RedisMessenger implements Closeable {

    /**
     * Host whose scheduler runs each subscription's listener task.
     */
    private final PluginHost<?> hub;
    /**
     * Package-private, so other classes in this package can reach the client directly.
     */
    final UnifiedJedis jedis;
    /**
     * One entry per channel; a second subscribe to the same channel replaces the entry, so
     * unsubscribe and close then reach only the newest listener.
     */
    private final Map<String, RedisChannelListener> subscriptions = new HashMap<>();
    /**
     * Set by close, and checked by subscribe and unsubscribe before they touch the map.
     */
    private boolean closed;

    private RedisMessenger(PluginHost<?> ab, UnifiedJedis jedis) {
        this.hub = ab;
        this.jedis = jedis;
    }

    /**
     * Connects to a single node; the host string is split into host and port by parseHostAndPort.
     */
    public static RedisMessenger createPooled(PluginHost<?> ab, String host, String username, String password, boolean useSSL) {
        HostAndPort hostAndPort = parseHostAndPort(host);
        return new RedisMessenger(ab, new JedisPooled(hostAndPort, buildClientConfig(username, password, useSSL)));
    }

    /**
     * Parses every entry the same way as createPooled and gathers them into a set of seed nodes
     * for the cluster client.
     */
    public static RedisMessenger createCluster(PluginHost<?> ab, List<String> hosts, String username, String password, boolean useSSL) {
        Set<HostAndPort> hostAndPorts = hosts.stream()
                .map(RedisMessenger::parseHostAndPort)
                .collect(Collectors.toSet());
        return new RedisMessenger(ab, new JedisCluster(hostAndPorts, buildClientConfig(username, password, useSSL)));
    }

    /**
     * Both connection modes share the same user, password, SSL choice and the static
     * timeoutMillis.
     */
    private static JedisClientConfig buildClientConfig(String username, String password, boolean useSSL) {
        return DefaultJedisClientConfig.builder()
                .user(username)
                .password(password)
                .ssl(useSSL)
                .timeoutMillis(timeoutMillis)
                .build();
    }

    /**
     * The first split segment is always the host; a port is read only when there are more segments
     * than portCountThreshold, otherwise defaultPort is used, so a bare host still yields an
     * address. A non-numeric port segment makes Integer.parseInt throw NumberFormatException.
     */
    private static HostAndPort parseHostAndPort(String host) {
        // String.split treats the looked-up separator as a regular expression.
        String[] after = host.split(callSite1(separatorIndex & splitMask, separatorSeed));
        String ip = after[hostIndex];
        int port;
        if (after.length > portCountThreshold) {
            port = Integer.parseInt(after[portIndex]);
        } else  {
            port = defaultPort;
        }
        return new HostAndPort(ip, port);
    }

    public void publish(String channel, String msg) {
        this.jedis.publish(channel, msg);
    }

    public void subscribe(String channel, Consumer<String> listener) {
        // Subscribing after close is refused, and the exception text comes from the string lookup.
        if (this.closed) {
            throw new IllegalStateException(callSite0(subscribeSeedA & subscribeMask, subscribeSeedB));
        }
        // Holding the map lock keeps insertion and task start atomic with respect to unsubscribe
        // and close.
        synchronized (subscriptions) {
            RedisChannelListener sub = new RedisChannelListener(this, channel, listener);
            subscriptions.put(channel, sub);
            // The listener is handed to the scheduler as a task; the boolean argument is true
            // exactly when subscribeFlag is non-zero.
            this.hub.getScheduler().runTask(subscribeFlag != 0, sub);
        }
    }

    public void unsubscribe(String channel) {
        if (this.closed) {
            throw new IllegalStateException(callSite2(unsubscribeSeedA & unsubscribeSeedB, unsubscribeSeedC));
        }
        synchronized (subscriptions) {
            // An unknown channel makes remove return null, and the call then does nothing.
            RedisChannelListener removed = subscriptions.remove(channel);
            if (removed != null) {
                removed.close();
            }
        }
    }

    @Override
    public void close() {
        // closed takes its value from whether closeFlag is non-zero.
        closed = closeFlag != 0;
        synchronized (subscriptions) {
            // Listeners are closed while the lock is held so no subscribe can add one halfway
            // through.
            this.subscriptions.values().forEach(RedisChannelListener::close);
        }
        // The client is closed last, only after every tracked listener has been told to stop.
        this.jedis.close();
    }

/********
 *
 * ENCRYPTED STRING LOGIC
 *
 *********/

  private static int separatorIndex = Integer.reverse(0);
  /**
   * The decrypted cache and the encrypted table are indexed by the same string id.
   */
  private static int decryptedCacheSize = (805306368 >>> 156 | 805306368 << -156) & ~0;
  private static int encryptedStringsSize = 1610612736 >>> 189 | 1610612736 << -189;
  private static long subscribeSeedB = Long.reverse(-5666463956660016980L);
  /**
   * Assigned in initEncryptedStrings, then used to derive that method's cipher key.
   */
  private static long cipherKeySeed;
  private static int timeoutMillis = Integer.reverse(199229440);
  private static int subscribeFlag = Integer.reverse(Integer.MIN_VALUE);
  /**
   * A null entry means that id has not been decrypted yet.
   */
  private static String[] decryptedStrings;
  private static int hostIndex = (0 >>> 49 | 0 << ~49 + 1) & ~0;
  private static int closeFlag = Integer.reverse(Integer.MIN_VALUE);
  private static int unsubscribeSeedA = (1 >>> 223 | 1 << -223) & ~0;
  private static String[] encryptedStrings;
  private static long unsubscribeSeedC = Long.reverse(-5666463956660016980L);
  private static int unsubscribeSeedB = -1 >>> 186 | -1 << ~186 + 1;
  private static int portIndex = Integer.reverse(Integer.MIN_VALUE);
  private static int portCountThreshold = Integer.reverse(Integer.MIN_VALUE);
  private static int splitMask = -1 >>> 58 | -1 << ~58 + 1;
  private static int subscribeMask = Integer.reverse(-1);
  private static int defaultPort = 204128 >>> 229 | 204128 << ~229 + 1;
  private static int subscribeSeedA = Integer.reverse(Integer.MIN_VALUE);
  private static long separatorSeed = Long.reverse(-5666463956660016980L);

  // Allocates the string tables and fills the encrypted one before any call site is used
  static {
    // The arrays must exist before initEncryptedStrings writes into them.
    decryptedStrings = new String[decryptedCacheSize];
    encryptedStrings = new String[encryptedStringsSize];
    initEncryptedStrings();
  }

  /**
   * Builds a MutableCallSite around a static method of this class, found by a computed name and
   * descriptor, then adapted with asType to the requested type. Any lookup failure is rethrown as
   * a RuntimeException whose message includes the requested name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  RedisMessenger.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      ErrorMessageDecoder.F("", (byte) 8, 70),
                      RedisMessenger.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          StringDecoder08.B("", (byte) 8, 66)
              + name
              + LinkErrorDecoder.F("", (byte) 8, 70)
              + type.toString(),
          e);
    }
  }

  /**
   * Decrypts table entry idx on first use and caches it. The seed is XORed with two constants to
   * give a 64-bit key, which is split big-endian into 8 key bytes; for example, a key of
   * 0x0102030405060708 gives the bytes 01 through 08. The Base64 text is decoded and then
   * decrypted. There is no lock, so two threads may both decrypt one entry, and each stores an
   * equal string.
   */
  private static String a(int idx, long seed)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    long key = seed;
    key ^= 0x77L;
    key ^= 0x9a6194baf5d7c15eL;
    if (decryptedStrings[idx] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // If either provider cannot be obtained, a RuntimeException is thrown before any key is
        // built.
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(DescriptorCatalog.F("", (byte) 65, 70));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      final int z = 1;
      for (int i = z; i < 8; i++) {
        // Shifting left by i*8 and then unsigned-right by 56 isolates byte i, counting from the
        // most significant byte.
        keyBytes[i] = (byte) ((key << i * 8) >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[idx] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[idx];
  }

  /**
   * Resolves a string through call-site cell 0: the first call links it and later calls reuse it.
   * A linkage failure is stored and rethrown on every later call. invokeExact needs the exact
   * (int, long) String type from methodType1.
   */
  private static String callSite0(int id, long seed) {
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(
                0,
                CallSiteLinker.site(methodHandle0(), MethodHandles.lookup(), "", methodType1()),
                null);
      } catch (LinkageError err) {
        linker = CallSiteLinker.keep(0, null, err);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Caches the bootstrap handle in cell 1 and turns reflective lookup failures into LinkageErrors,
   * so they are stored and rethrown like any other link failure.
   */
  private static MethodHandle methodHandle0() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(RedisMessenger.class, "", methodType0()),
                null);
      } catch (ReflectiveOperationException thrown) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
      } catch (LinkageError err) {
        linker = CallSiteLinker.keep(1, null, err);
      }
    }
    return (MethodHandle) linker.get();
  }

  /**
   * Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
   */
  private static MethodType methodType0() {
    Class<?>[] clazz =
        (new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class,
        });
    return MethodType.methodType(Object.class, clazz);
  }

  /**
   * The type every call-site target must have; site checks the bootstrap result against it.
   */
  private static MethodType methodType1() {
    Class<?>[] clazz =
        (new Class<?>[] {
          int.class, long.class,
        });
    return MethodType.methodType(String.class, clazz);
  }

  /**
   * Same as callSite0 but uses its own cell 2, so it links independently.
   */
  private static String callSite1(int id, long seed) {
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(
                2,
                CallSiteLinker.site(methodHandle0(), MethodHandles.lookup(), "", methodType1()),
                null);
      } catch (LinkageError err) {
        linker = CallSiteLinker.keep(2, null, err);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Same pattern again, using cell 3.
   */
  private static String callSite2(int id, long seed) {
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        linker =
            CallSiteLinker.keep(
                3,
                CallSiteLinker.site(methodHandle0(), MethodHandles.lookup(), "", methodType1()),
                null);
      } catch (LinkageError err) {
        linker = CallSiteLinker.keep(3, null, err);
      }
    }
    try {
      return (String) ((CallSite) linker.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Holds either a linked value or the error raised while linking it. Cells 0, 2 and 3 hold call
   * sites, and cell 1 holds the bootstrap handle.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells =
        new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets the first stored result win a race; the return value reads the cell
      // back, so every caller uses that winner.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    /**
     * A stored failure is thrown again on every access, not just the first one.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Passes (lookup, name, type) to the bootstrap handle. It rejects a result that is not a
     * CallSite or whose target type differs from arguments[2]. Errors propagate unchanged, and any
     * other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap handle with at least two parameters and a Lookup first. The bootstrap
     * result is then passed through an identity handle for the class in arguments[2], which casts
     * it.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Uses the cause directly when it is already a LinkageError. Otherwise it maps the exception,
     * for example NoSuchMethodException to NoSuchMethodError, keeping the message and chaining the
     * cause, or the exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException any) {
      if (any.getCause() instanceof LinkageError) {
        return (LinkageError) any.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(any.getMessage());
      if (any instanceof IllegalAccessException) {
        error = new IllegalAccessError(any.getMessage());
      }
      if (any instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(any.getMessage());
      }
      if (any instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(any.getMessage());
      }
      error.initCause(any.getCause() == null ? any : any.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape unwrapped; the
     * RuntimeException return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Same rethrow trick, used by the static initializer path.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Derives a key from cipherKeySeed the same way as a, then fills the encrypted table from helper
   * calls. Because count is 1, the loop runs only for idx 0, so case 0 fills entries 0 to 2.
   */
  private static void initEncryptedStrings() {
    try {
      cipherKeySeed = 3825136484243290874L;
      long v = cipherKeySeed;
      v ^= 0x9a6194baf5d7c15eL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] cipherKey = new byte[8];
      cipherKey[0] = (byte) (v >>> 56);
      for (int i = 1; i < 8; i++) {
        cipherKey[i] = (byte) ((v << i * 8) >>> 56);
      }
      cipher.init(
          2, keyFactory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int idx = 0; idx < count; idx++) {
        switch (idx) {
          case 0:
            encryptedStrings[0] =
                MessageCatalogM.C("", (byte) 106, 67);
            encryptedStrings[1] =
                MessageCatalogQ.C("", (byte) 106, 67);
            encryptedStrings[2] =
                MessageCatalogN.B("", (byte) 106, 66);
            break;
          case 1:
            encryptedStrings[0] =
                StringDecoder08.A("", (byte) 106, 65);
            encryptedStrings[1] =
                StringDecoderA.A("", (byte) 106, 65);
            encryptedStrings[2] =
                MessageCatalogN.F("", (byte) 106, 70);
            break;
          case 2:
            encryptedStrings[0] =
                MessageCatalogS.E("", (byte) 106, 69);
            break;
          case 4:
            encryptedStrings[0] =
                StringDecoderE.E("", (byte) 106, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // A failure escapes unchanged into the static initializer, where the JVM wraps any non-Error
      // throwable in ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

/********
 *
 * ENCRYPTED STRING LOGIC END
 *
 *********/

}
