/*
 * Builds a HikariCP pool configuration for one kind of JDBC source, taking the driver class name
 * and the fixed parts of the JDBC URL from encrypted strings instead of literals. The static
 * initializer fills the `encrypted` table, and each string is decrypted and cached in `decoded`
 * only when it is first requested through a `callSiteN` method. Each `callSiteN` method links a
 * `MutableCallSite` once, through the bootstrap method `c`, and then invokes it with an (index,
 * key) pair. `CallSiteLinkage` holds the linked object or the linkage error for each call site in
 * a shared atomic array, so every later call reuses the first result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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

public class JdbcSourceFactory extends AbstractConnectionPool {
  /**
   * Length of `encrypted`; any index passed to `a` must be below both this and `cacheSize`.
   */
  private static int encryptedSize;
  /** Decrypted strings, filled lazily by {@link #a(int, long)}. */
  private static String[] decoded;
  /**
   * XORed with `urlEndKey` in `buildJdbcUrl` before the key reaches the decrypter.
   */
  private static long urlEndKeyMask;
  /**
   * Set in `init` and XORed with a constant there to form that method's 64-bit DES key material.
   */
  private static long keySeed;
  /** Encrypted, Base64-encoded strings. */
  private static String[] encrypted;
  /**
   * Each URL and driver piece is fetched with a paired table index and 64-bit key; the index picks
   * the `encrypted`/`decoded` slot and the key is turned into the DES key inside `a`.
   */
  private static long urlEndKey;
  private static long urlMiddleKey;
  private static long urlStartKey;
  private static int urlEndIndex;
  private static int cacheSize;
  private static int urlStartIndex;
  private static long driverKey;
  /**
   * Shifting zero in either direction gives zero, so this index is always 0.
   */
  private static int driverIndex = (0 >>> 155 | 0 << -155) & ~0;
  private static int urlMiddleIndex;
  private static int indexMask;

  static {
    // Fields are assigned before `init()` runs, because `init` writes into `encrypted` and would
    // fail on a null array.
    driverKey = Long.reverse(5064748416900052387L);
    // Java masks int shift distances to their low five bits, so each `x >>> n | x << -n` pair is a
    // 32-bit rotation rather than a shift past the word size.
    urlStartIndex = 128 >>> 199 | 128 << ~199 + 1;
    indexMask = -1 >>> 52 | -1 << ~52 + 1;
    urlStartKey = Long.reverse(5064748416900052387L);
    urlMiddleIndex = Integer.reverse(1073741824);
    urlMiddleKey = Long.reverse(5064748416900052387L);
    urlEndIndex = Integer.reverse(-1073741824);
    urlEndKey = Long.reverse(8523512930720593315L);
    urlEndKeyMask = Long.reverse(3458764513820540928L);
    cacheSize = (32 >>> 131 | 32 << -131) & ~0;
    encryptedSize = (8388608 >>> 213 | 8388608 << -213) & ~0;
    // Both arrays must be allocated before `init()`, which stores into `encrypted`; `decoded`
    // starts all null, meaning nothing has been decrypted yet.
    decoded = new String[cacheSize];
    encrypted = new String[encryptedSize];
    init();
  }

  /**
   * Private; instances come only from the static factories below, which choose the connection
   * mode.
   */
  private JdbcSourceFactory(
      PluginDelegate<?> delegate,
      ServerEndpoint serverEndpoint,
      Consumer<HikariConfig> configConsumer,
      ConnectionMode connectionMode) {
    super(
        ConfigConstants.SOURCE_TYPE, delegate, serverEndpoint, configConsumer, connectionMode);
  }

  /**
   * Populates the `encrypted` table; any failure, including a checked crypto exception, escapes
   * unchanged through `sneakyThrow` and fails class initialization.
   */
  private static void init() {
    try {
      keySeed = -4202649707256114578L;
      // DES takes 8 key bytes, so the 64-bit value is split big-endian below: for example
      // 0x0102030405060708 gives bytes 1, 2, ..., 8.
      long keyBits = keySeed ^ 0x46a23398d2729b2L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, (byte) (28 + 41), (byte) (80 + 3),
          (byte) (4 + 43), (byte) (56 + 11), (byte) (56 + 10), (byte) (16 + 51), (byte) (22 + 25),
          (byte) (40 + 40), (byte) (48 + 27), (byte) (66 + 1), 83, (byte) (14 + 39), (byte) (50 + 30),
          (byte) (28 + 69), (byte) (41 + 59), (byte) (71 + 29), (byte) (34 + 71), (byte) (97 + 13),
          (byte) (51 + 52) }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (29 + 39), 69,
          (byte) (20 + 63) }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)((int)(keyBits >>> 56));

      for(int index = 1; index < 8; ++index) {
         // Shifting left by 8*index and then unsigned right by 56 isolates byte `index`, counting
         // from the most significant byte.
         keyBytes[index] = (byte)((int)(keyBits << index * 8 >>> 56));
      }

      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With a count of 1 the loop runs only for chunk 0, so the four entries stored under case 0
      // are the ones that end up in `encrypted`.
      int chunkCount = 1;

      for(int chunk = 0; chunk < chunkCount; ++chunk) {
         switch (chunk) {
            case 0:
               encrypted[0] = PipelineHelper.decode("\u0170\u019f\u015c\u019a\u019a\u015f\u0181\u0168\u01a4\u0170\u0170\u01a0\u01aa\u01aa\u018f\u0182\u0190\u0197\u0176\u01b8\u018c\u01a5\u017b\u018c\u0196\u01c1\u0192\u018b\u017f\u018d\u0198\u0183\u0186\u0191\u019a\u01a6\u01c9\u01a3\u018e\u019f\u01a9\u01ac\u01c4\u01b2\u01be\u01cb\u0195\u0194\u01b4\u01b8\u0195\u0198\u01d5\u01a5\u01a2\u01a3", (byte) 88, 65);
               encrypted[1] = StringDecoder06.decode("\u04ff\u0524\u0514\u0512\u0516\u0526\u0534\u051d\u0511\u0535\u0521\u0535\u050f\u053e\u0545\u04fe\u04fd\u0521\u0522\u0521\u0542\u0513\u0510\u0511", (byte) 88, 67);
               encrypted[2] = StringDecoder8.decode("\u0511\u0506\u0531\u0506\u0538\u0527\u0526\u0507\u052c\u0539\u0536\u0505", (byte) 88, 67);
               encrypted[3] = StringDecoder.decode("\u0179\u0187\u017a\u01aa\u0167\u017e\u01a8\u0186\u01a6\u01b2\u0182\u0177", (byte) 88, 65);
               break;
            case 1:
               encrypted[0] = StringDecoderJ.decode("\u0555\u0584\u0541\u057f\u057f\u0544\u0566\u054d\u0589\u0555\u0555\u0585\u058f\u058f\u0574\u0567\u0575\u057c\u055b\u059d\u0571\u058a\u0560\u0571\u057b\u05a6\u0577\u0570\u0564\u0572\u057d\u0568\u056b\u0576\u057f\u058b\u05ae\u0588\u0573\u0584\u058e\u0591\u05a9\u0578\u0583\u0571\u05a3\u05b6\u05b3\u05b0\u05b3\u0595\u058f\u058c\u057d\u0595\u05a1\u05c4\u05c3\u05b1\u05b4\u0587\u0597\u05c7", (byte) 88, 70);
               encrypted[1] = StringDecoder21.decode("\u0556\u057b\u056b\u0569\u056d\u057d\u058b\u0574\u0568\u058c\u0577\u0564\u0558\u0579\u0557\u0584\u0592\u0550\u0573\u05a1\u055a\u05a1\u058c\u0594\u0562\u057b\u0598\u059c\u0578\u0576\u056b\u0564", (byte) 88, 69);
               encrypted[2] = StringDecoder1.decode("\u0184\u01a7\u0199\u0175\u0182\u01ab\u0188\u01a1\u0169\u016e\u0171\u0177", (byte) 88, 65);
               encrypted[3] = StringDecoder09.decode("\u0190\u0188\u0164\u0199\u01a6\u01aa\u0182\u0180\u019d\u016b\u0182\u0177", (byte) 88, 65);
               break;
            case 2:
               encrypted[0] = ResourceKeyTable.decode("\u0589\u057d\u054b\u057e\u056e\u057e\u055e\u0571\u0576\u058c\u0592\u058f\u056f\u0599\u055b\u058c\u0558\u0595\u056d\u0557\u055e\u05a0\u0567\u0568", (byte) 88, 69);
               break;
            case 4:
               encrypted[0] = StringDecoder03.decode("\u053f\u0584\u0546\u0562\u054c\u0562\u0580\u0560\u0570\u057f\u0573\u0560\u0552\u059a\u0552\u058e\u0579\u058c\u0587\u0558\u0589\u0561\u057c\u057d\u05a3\u056e\u059f\u0568\u05a9\u059f\u05aa\u05a9", (byte) 88, 70);
         }
      }

   } catch (Throwable error) {
      // Rethrows the original throwable without wrapping it; the `throw` keyword lets the compiler
      // see that this line never completes normally.
      throw sneakyThrow(error);
   }
  }

  /**
   * Uses the default connection mode and passes the caller's HikariConfig consumer through to the
   * superclass.
   */
  public static JdbcSourceFactory create(
      PluginDelegate<?> delegate,
      ServerEndpoint serverEndpoint,
      Consumer<HikariConfig> configConsumer) {
    return new JdbcSourceFactory(
        delegate, serverEndpoint, configConsumer, ConnectionMode.DEFAULT);
  }

  /**
   * Alternate mode is always created with no config consumer.
   */
  public static JdbcSourceFactory createAlt(PluginDelegate<?> delegate, ServerEndpoint endpoint) {
    return new JdbcSourceFactory(delegate, endpoint, null, ConnectionMode.ALTERNATE);
  }

  /**
   * Same as the three-argument form with a null consumer.
   */
  public static JdbcSourceFactory create(PluginDelegate<?> delegate, ServerEndpoint endpoint) {
    return create(delegate, endpoint, null);
  }

  @Override
  protected void configurePool(HikariConfig poolConfig, ServerEndpoint endpoint) {
    // Fills the driver, URL and credentials; the username is taken from `getCredential()` and the
    // password from `getPath()` on the endpoint.
    poolConfig.setDriverClassName(getDriverClassName());
    poolConfig.setJdbcUrl(buildJdbcUrl(endpoint));
    poolConfig.setUsername(endpoint.getCredential());
    poolConfig.setPassword(endpoint.getPath());
  }

  @Override
  protected String getDriverClassName() {
    // Decrypts table slot 0 with `driverKey` through its own linked call site.
    return callSite3(driverIndex, driverKey);
  }

  @Override
  protected String buildJdbcUrl(ServerEndpoint endpoint) {
    // Joins three decrypted pieces with the endpoint's server name, port and host in that order;
    // the first index is masked with `indexMask`, and the last key is unmasked by XOR with
    // `urlEndKeyMask`.
    return callSite0(urlStartIndex & indexMask, urlStartKey) + endpoint.getServerName() + callSite1(urlMiddleIndex, urlMiddleKey) + endpoint.getPort() + callSite2(urlEndIndex, urlEndKey ^ urlEndKeyMask) + endpoint.getHost();
  }

  /**
   * The unchecked cast to the erased type `T` lets checked exceptions be thrown without a `throws`
   * clause; the return type exists only so callers can write `throw sneakyThrow(e)`.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /** Decrypts and caches a string; looked up by name from {@link #c}. */
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException { long keyBits = key ^ 0xcL ^ 0x46a23398d2729b2L; 
  // Cache check: a slot is decrypted at most once in the ordinary case, but there is no locking,
  // so two threads racing on an empty slot may both decrypt and store equal strings.
  if (decoded[index] == null) { 
  // A failure to obtain the cipher or key factory is rethrown as a RuntimeException with a decoded
  // message.
  Cipher cipher;  SecretKeyFactory keyFactory;  try { cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (14 + 55), (byte) (74 + 9),
  (byte) (30 + 17), (byte) (16 + 51), (byte) (17 + 49), (byte) (27 + 40), (byte) (35 + 12),
  (byte) (25 + 55), (byte) (18 + 57), (byte) (16 + 51), (byte) (58 + 25), 53, (byte) (73 + 7),
  (byte) (66 + 31), (byte) (30 + 70), (byte) (49 + 51), (byte) (25 + 80), (byte) (21 + 89), 103}, StandardCharsets.UTF_8)); keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (15 + 53), (byte) (64 + 5),
  83 }, StandardCharsets.UTF_8)); 
  }
  catch (Exception ex) { throw new RuntimeException(ErrorMessages.decode("\u0128\u0135\u0134\u00f7\u0137\u0133\u012e\u0137\u0142\u0131\u00fe\u0131\u013f\u0146\u013c\u0136\u0144\u014a\u0106\u0498\u048e\u0490\u047e\u04a2\u0496\u0495\u04a2\u04a0\u049f\u04a8\u0499", (byte) 35, 66)); }
  // The key is derived from `key ^ 0xc ^ constant`, so callers pass a value that becomes the real
  // key only after that XOR; the bytes are laid out big-endian as in `init`.
  byte[] keyBytes = new byte[8]; 
  keyBytes[0] = (byte)((int)(keyBits >>> 56));
  for (int byteIndex=1; byteIndex < 8; ++byteIndex) {
  keyBytes[byteIndex] = (byte)((int)(keyBits << byteIndex * 8 >>> 56)); }
  cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])); 
  // The slot text is Base64 decoded, decrypted with a zero IV, and read as UTF-8; bad padding or a
  // wrong key surfaces as the checked crypto exceptions declared above.
  decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode((encrypted[index]))), StandardCharsets.UTF_8); 
  } 
  // Returns the cached string, so later calls with the same index ignore their key argument.
  return decoded[index]; }

  /** Bootstrap method, looked up by name; binds call sites to {@link #a(int, long)}. */
  private static Object c(MethodHandles.Lookup lookup, String method, MethodType type) {
    // Looks up a static method of this class by a name built from bytes and a descriptor decoded
    // at runtime, then adapts it with `asType` to the type requested by the caller.
    try {
      return new MutableCallSite(
          lookup.findStatic(
              JdbcSourceFactory.class,
              new String(new byte[] { 97 }, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  StringDecoder104.decode("\u047c\u049e\u04a0\u0480\u04a4\u04c3\u04bb\u04d1\u04bd\u048c\u04ca\u04c0\u04ce\u04c8\u0491\u04b6\u04d8\u04d7\u04cf\u04d5\u04cf\u04a4", (byte) 53, 68),
                  JdbcSourceFactory.class.getClassLoader())).asType(type));
    } catch (Exception ex) {
      // Any lookup failure is wrapped with a message that includes the requested name and type,
      // keeping the original exception as the cause.
      throw new RuntimeException(
          StringDecoder08.decode(
                  "\u04b7\u04c4\u04c3\u0486\u04c6\u04c2\u04bd\u04c6\u04d1\u04c0\u048d\u04c0\u04ce\u04d5\u04cb\u04c5\u04d3\u04d9\u0495\u0827\u081d\u081f\u080d\u0831\u0825\u0824\u0831\u082f\u082e\u0837\u0828\u04ad", (byte) 53, 67)
              + method
              + StringDecoderJ.decodeText("\u0123", (byte) 53, 65)
              + type.toString(),
          ex);
    }
  }

  /**
   * Type of every `callSiteN` target: `(int, long)` returning String, which matches the signature
   * of `a`.
   */
  private static MethodType decodeType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * Matches the parameter list of `c` exactly, as `findStatic` requires.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /**
   * Lazily resolves `c` as a MethodHandle and caches it in cell 1; a lookup failure is cached too
   * and rethrown by `get()` on every later call.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(JdbcSourceFactory.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective exceptions are converted into the matching LinkageError so that one failure
        // type can be stored and replayed.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Links cell 0 on first use by calling the bootstrap with a lookup, a name and `decodeType()`,
   * then invokes the target exactly with `(int, long)`; `invokeExact` needs the cast to String and
   * the primitive argument types to match that type.
   */
  private static String callSite0(int value, long salt) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.call(bootstrapHandle(), MethodHandles.lookup(), "㺀", decodeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, salt);
    } catch (Throwable thrown) {
      // Throwables from the target, including checked crypto exceptions from `a`, are rethrown
      // unchanged.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Same linking scheme as `callSite0`, but it uses cell 2 and its own name argument.
   */
  private static String callSite1(int value, long salt) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.call(bootstrapHandle(), MethodHandles.lookup(), "㺃", decodeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Same linking scheme, using cell 3.
   */
  private static String callSite2(int value, long salt) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.call(bootstrapHandle(), MethodHandles.lookup(), "㺆", decodeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Uses cell 4; it passes the same name as `callSite0` but is linked and cached separately
   * because it has its own cell.
   */
  private static String callSite3(int value, long salt) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.call(bootstrapHandle(), MethodHandles.lookup(), "㺀", decodeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Holds the outcome of one linking attempt, either a result object or a LinkageError, and never
   * both in the ways this class builds it.
   */
  private static final class CallSiteLinkage {
    /**
     * Five slots: 0, 2, 3 and 4 are call sites, and 1 is the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
    final Object result;
    final LinkageError failure;

    CallSiteLinkage(Object result, LinkageError failure) {
      this.result = result;
      this.failure = failure;
    }

    /**
     * compareAndSet keeps only the first stored outcome, and the value is then read back, so
     * threads that race to link the same slot all use that one.
     */
    static CallSiteLinkage keep(int idx, Object result, LinkageError failure) {
      cells.compareAndSet(idx, null, new CallSiteLinkage(result, failure));
      return cells.get(idx);
    }

    /**
     * A cached failure is thrown again on every access instead of retrying the link.
     */
    Object get() {
      if (failure != null)
        throw failure;
      return result;
    }

    /**
     * `params` are lookup, name and type; the returned CallSite's target must have exactly the
     * requested type (`params[2]`), or a WrongMethodTypeException is raised and wrapped.
     */
    static Object call(MethodHandle bootstrap, Object... params) {
      try {
        Object result = bootstrap.invokeWithArguments(params);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(params[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap handle with at least two parameters whose first is a Lookup, then
     * passes its result through an identity handle for the class in `params[2]`, which casts it to
     * that class.
     */
    static Object masked(MethodHandle bootstrap, Object... params) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class<?>) params[2])
            .invoke(bootstrap.invokeWithArguments(params));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise an error subtype is chosen to match the
     * exception, defaulting to IncompatibleClassChangeError, with the cause preserved.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError)
        return (LinkageError) t.getCause();
      LinkageError err = new java.lang.IncompatibleClassChangeError(
          t.getMessage());
      if (t instanceof IllegalAccessException)
        err = new java.lang.IllegalAccessError(t.getMessage());
      if (t instanceof NoSuchMethodException)
        err = new java.lang.NoSuchMethodError(t.getMessage());
      if (t instanceof NoSuchFieldException)
        err = new java.lang.NoSuchFieldError(t.getMessage());
      err.initCause(
          t.getCause() == null ? t : t.getCause());
      return err;
    }

    /**
     * Uses the same erased-cast rethrow as `sneakyThrow`.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
