/*
 * Runs one client connection's anti-bot session on a Netty channel. On activation it wraps the
 * channel and installs a CaptchaHandler session. On deactivation it clears the session and
 * notifies the BotFilter. Channel errors are logged by kind. Each log text fragment comes from a
 * small static accessor. The accessor resolves a call site once, keeps it in a shared Linkage
 * cell, and invokes it, which ends in a(int, long) decrypting and caching one entry of the
 * encrypted table. The static initializer must assign the index and key fields, allocate both
 * tables and fill them before handleError can build a message.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotConnectionHandler extends AbstractSessionHandler {

  /**
   * BotFilter given at construction. It supplies the session context for the captcha session,
   * receives onDisconnect, and is returned by getConnectionContext.
   */
  private final BotFilter connectionContext;

  private static long keySeed;
  /**
   * Cache parallel to encrypted. An entry stays null until a(int, long) first decrypts that index,
   * and is then reused on every later call.
   */
  private static String[] decrypted;
  private static String[] encrypted;
  private static int cacheSize;
  private static int encryptedCount;
  /**
   * Each index/key pair below is passed by handleError to one accessor. Some indexes are ANDed
   * with a mask and some keys XORed with a mask first, so the effective arguments are those
   * combined values rather than the raw fields.
   */
  private static int timeoutIndex = (0 >>> 131 | 0 << -131) & ~0;
  private static long timeoutKey;
  private static long timeoutMask;
  private static int errorPrefixIndex;
  private static int errorPrefixIndexMask;
  private static long errorPrefixKey;
  private static int errorMessageIndex;
  private static long errorMessageKey;
  private static int errorSessionIndex;
  private static long errorSessionKey;
  private static long errorSessionMask;
  private static int errorSuffixIndex;
  private static long errorSuffixKey;
  private static long errorSuffixMask;
  private static int ioPrefixIndex;
  private static int ioPrefixIndexMask;
  private static long ioPrefixKey;
  private static int ioMessageIndex;
  private static long ioMessageKey;
  private static long ioMessageMask;
  private static int ioSessionIndex;
  private static long ioSessionKey;
  private static int ioSuffixIndex;
  private static int ioSuffixIndexMask;
  private static long ioSuffixKey;

  static {
    // Field values are set here, before the tables are sized, because the table sizes come from
    // cacheSize and encryptedCount assigned further down.
    timeoutKey = Long.reverse(5568790437763754071L);
    timeoutMask = Long.reverse(-864691128455135232L);
    errorPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
    errorPrefixIndexMask = Integer.reverse(-1);
    errorPrefixKey = Long.reverse(-5095733479849580457L);
    errorMessageIndex = 2 >>> 160 | 2 << ~160 + 1;
    errorMessageKey = Long.reverse(-5095733479849580457L);
    errorSessionIndex = Integer.reverse(-1073741824);
    errorSessionKey = Long.reverse(5568790437763754071L);
    errorSessionMask = Long.reverse(-864691128455135232L);
    errorSuffixIndex = Integer.reverse(536870912);
    errorSuffixKey = Long.reverse(5568790437763754071L);
    errorSuffixMask = Long.reverse(-864691128455135232L);
    ioPrefixIndex = Integer.reverse(-1610612736);
    ioPrefixIndexMask = -1 >>> 143 | -1 << ~143 + 1;
    ioPrefixKey = Long.reverse(-5095733479849580457L);
    ioMessageIndex = 786432 >>> 81 | 786432 << -81;
    ioMessageKey = Long.reverse(5568790437763754071L);
    ioMessageMask = Long.reverse(-864691128455135232L);
    ioSessionIndex = 28672 >>> 44 | 28672 << ~44 + 1;
    ioSessionKey = Long.reverse(-5095733479849580457L);
    ioSuffixIndex = (32 >>> 194 | 32 << -194) & ~0;
    ioSuffixIndexMask = Integer.reverse(-1);
    ioSuffixKey = Long.reverse(-5095733479849580457L);
    cacheSize = 536870913 >>> 189 | 536870913 << ~189 + 1;
    encryptedCount = Integer.reverse(-1879048192);
    decrypted = new String[cacheSize];
    encrypted = new String[encryptedCount];
    // Called last, since it writes into the encrypted array that must already be allocated on the
    // line above.
    initStrings();
  }

  public AntiBotConnectionHandler(BotFilter connectionContext) {
    this.connectionContext = connectionContext;
  }

  @Override
  public void channelInactive(@Nonnull ChannelHandlerContext context) {
    // The session is cleared before the BotFilter hears of the disconnect.
    setSession(null);
    this.connectionContext.onDisconnect();
  }

  @Override
  public void channelActive(@Nonnull ChannelHandlerContext context) {
    // Only the first activation creates a connection and session. A second call while a session
    // exists leaves both untouched.
    if (this.session == null) {
      this.connection = new ChannelConnection(context.channel());
      // The captcha session gets the filter's session context and this handler as its owner.
      this.setSession(new CaptchaHandler(this.connectionContext.getSessionContext(), this));
    }
  }

  // Fills the table of encrypted strings that a(int, long) decrypts on demand.
  private static void initStrings() {
    try {
      // The seed is kept in a static field, and the decryption key is that seed XORed with a
      // constant.
      keySeed = -1579635371777846606L;
      long key = keySeed ^ 0xd63b5efe147a6a2cL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory
              .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      // Splits the 64-bit key into eight bytes, most significant first. For key
      // 0x0102030405060708, bytes[0] = key >>> 56 = 0x01, and i = 1 gives key << 8 >>> 56 = 0x02,
      // through 0x08.
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        bytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE. The key spec is built from the eight bytes above, with a
      // fixed IV.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // The loop runs while i < count, so with count set to 1 only case 0 executes.
      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encrypted[0] = StaticUtils.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 66);
            encrypted[1] = StaticValues.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 65);
            encrypted[2] = StringUtils.unmask(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 65);
            encrypted[3] = NamespacedKey.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 66);
            encrypted[4] = MinecraftChannelIdentifier.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 66);
            encrypted[5] = ProtocolUtils.restore(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 70);
            encrypted[6] = BossBarColor.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 68);
            encrypted[7] = VelocityServerConnectionProto.unpack(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 69);
            encrypted[8] = VelocityInboundPluginMessageEvent.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 66);
            break;
          case 1:
            encrypted[0] = StaticConstants.restore(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 70);
            encrypted[1] = NamespaceKeys.unpack(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 69);
            encrypted[2] = ProtocolConstants.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 68);
            encrypted[3] = StaticMessages.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 67);
            encrypted[4] = ProtocolStrings.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 68);
            encrypted[5] = StaticConstants.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 67);
            encrypted[6] = BossBarStyle.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 68);
            encrypted[7] = ServerConnectionData.unscramble(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 66);
            encrypted[8] = PluginMessageData.unpack(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 69);
            break;
          case 2:
            encrypted[0] = StringUtils.restore(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 70);
            break;
          case 4:
            encrypted[0] = BossBarColor.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 1, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Any failure, checked or not, is rethrown unchanged. The RuntimeException return type only
      // lets the call sit after throw.
      throw sneakyThrow(thrown);
    }
  }

  // Bootstrap method that links the string call sites to a(int, long); looked up by name.
  private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    // Looks up a static method of this class, adapts it with asType to the type the caller asked
    // for, and wraps it in a MutableCallSite.
    try {
      return new MutableCallSite(lookup.findStatic(AntiBotConnectionHandler.class,
              new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                      DescriptorStrings.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 112, 68),
                      AntiBotConnectionHandler.class.getClassLoader()))
              .asType(methodType));
    } catch (Exception throwable) {
      // The lookup failure is wrapped with the requested name and type in the message, keeping the
      // original as the cause.
      throw new RuntimeException(
              ErrorMessages.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 112, 67) + string +
                      ProtocolStrings.decipher(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 112, 67) +
                      methodType.toString(), throwable);
    }
  }

  @Override
  public void handleError(ChannelHandlerContext context, Throwable throwable) {
    // The debug flag is read once, so both debug branches use the same answer.
    boolean logger = ErrorLogger.isDebug();
    // Read timeouts are checked first and logged only when debug is on, with no exception details.
    if (throwable instanceof ReadTimeoutException) {
      if (logger) {
        ErrorLogger.debug(timeoutText(timeoutIndex, timeoutKey ^ timeoutMask));
      }
    } else if (throwable instanceof IOException) {
      // IOExceptions are also debug-only. The message joins the exception's simple class name, its
      // message and the current session's class name between four decrypted fragments.
      if (logger) {
        ErrorLogger.debug(ioErrorPrefix(ioPrefixIndex & ioPrefixIndexMask, ioPrefixKey) + throwable.getClass().getSimpleName() + ioErrorMessageLabel(ioMessageIndex, ioMessageKey ^ ioMessageMask) + throwable.getMessage() + ioErrorSessionLabel(ioSessionIndex, ioSessionKey) + this.getSession().getClass().getName() + ioErrorSuffix(ioSuffixIndex & ioSuffixIndexMask, ioSuffixKey));
      }
    } else {
      // Every other throwable is logged at error level regardless of the debug flag, and the
      // throwable itself is passed on for its stack trace.
      ErrorLogger.error(errorPrefix(errorPrefixIndex & errorPrefixIndexMask, errorPrefixKey) + throwable.getClass().getSimpleName() + errorMessageLabel(errorMessageIndex, errorMessageKey) + throwable.getMessage() + errorSessionLabel(errorSessionIndex, errorSessionKey ^ errorSessionMask) + this.getSession().getClass().getName() + errorSuffix(errorSuffixIndex, errorSuffixKey ^ errorSuffixMask), throwable);
    }
  }

  /**
   * Returns the same BotFilter instance given to the constructor.
   */
  public BotFilter getConnectionContext() {
    return this.connectionContext;
  }

  // Decrypts the string at the given index once and caches it; looked up by name from c(...).
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is XORed with two constants, so the key differs from the seed by a fixed pattern.
    long key = seed ^ 0x2fL ^ 0xd63b5efe147a6a2cL;
    // Decryption happens only on a cache miss. Concurrent first callers may each decrypt the same
    // index and store equal text.
    if (decrypted[index] == null) {
      byte[] bytes;
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory
                .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // Failing to obtain the cipher or key factory is reported as a RuntimeException without
        // the original exception attached.
        throw new RuntimeException(ErrorMessages.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 121, 68));
      }
      // Same big-endian split of the key into eight bytes as in initStrings.
      bytes = new byte[8];
      bytes[0] = (byte) (key >>> 56);
      for (int n = 1; n < 8; n++) {
        bytes[n] = (byte) (key << n * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64-decoded, decrypted and read as UTF-8. A null entry in encrypted
      // would fail in the decoder.
      decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    return decrypted[index];
  }

  /**
   * Generic rethrow that hides checked exceptions from the compiler. The cast is unchecked, so the
   * original object is thrown as is.
   */
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
    throw (E) t;
  }

  /**
   * Cell 0 caches this call site. On first use it is linked through the bootstrap handle from cell
   * 1 and the (int, long)String type.
   */
  private static String timeoutText(int p0, long p1) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        // keep may return another thread's value if that thread linked first.
        site = Linkage.keep(0, bs, null);
      } catch (LinkageError e) {
        // A linkage failure is stored, so later calls rethrow the same error instead of retrying.
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long)String. Linkage.site has
      // already checked that.
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      // Any throwable from the target, including the checked ones a(int, long) declares, is
      // rethrown unwrapped.
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 1 caches the bootstrap method handle that every accessor shares.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        Object bs = MethodHandles.lookup().findStatic(AntiBotConnectionHandler.class, "", bootstrapType());
        site = Linkage.keep(1, bs, null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup errors are turned into the matching LinkageError before being stored.
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Matches the (Lookup, String, MethodType)Object signature of c.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Both the signature every accessor invokes with and the type that Linkage.site checks against.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same linking scheme using cell 2. Supplies the first fragment of the error-level message.
   */
  private static String errorPrefix(int p0, long p1) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(2, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 3. Supplies the fragment placed between the exception class name and its message at error
   * level.
   */
  private static String errorMessageLabel(int p0, long p1) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(3, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 4. Supplies the fragment placed before the session class name at error level.
   */
  private static String errorSessionLabel(int p0, long p1) {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(4, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 5. Supplies the closing fragment of the error-level message.
   */
  private static String errorSuffix(int p0, long p1) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(5, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 6. Supplies the first fragment of the IOException debug message.
   */
  private static String ioErrorPrefix(int p0, long p1) {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(6, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 7. Supplies the fragment placed between class name and message in the IOException debug
   * line.
   */
  private static String ioErrorMessageLabel(int p0, long p1) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(7, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 8. Supplies the fragment placed before the session class name in the IOException debug
   * line.
   */
  private static String ioErrorSessionLabel(int p0, long p1) {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(8, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(8, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Cell 9, the last of the ten cells. Supplies the closing fragment of the IOException debug
   * line.
   */
  private static String ioErrorSuffix(int p0, long p1) {
    Linkage site = Linkage.cells.get(9);
    if (site == null) {
      try {
        Object bs = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
        site = Linkage.keep(9, bs, null);
      } catch (LinkageError e) {
        site = Linkage.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  // Holds a lazily linked value (call site or method handle) or the error raised while linking it.
  private static final class Linkage {
    /**
     * Ten shared slots: index 1 holds the bootstrap handle, and 0 and 2 to 9 hold the call sites
     * of the accessors.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Installs a value only if the slot is still empty, then returns whatever the slot holds. If
     * two threads link cell 3 at once, the loser discards its own result and adopts the winner's.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is rethrown on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * The arguments are lookup, name and type, so arguments[2] is the expected MethodType. The
     * result must be a CallSite whose target has exactly that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. Uses arguments[2]
     * as a Class and passes the result through an identity handle of that class, which enforces
     * the cast.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the error class depends on the
     * exception type: for example, NoSuchMethodException becomes NoSuchMethodError with the same
     * message, and anything unmatched becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      // The cause is the underlying cause when present, otherwise the reflective exception itself.
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as sneakyThrow, used so callers can write throw pass(e) without
     * declaring checked exceptions.
     */
    static <E extends Throwable> RuntimeException pass(Throwable e) throws E {
      throw (E) e;
    }
  }
}
