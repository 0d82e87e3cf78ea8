/*
 * Adapts the BungeeCord proxy, reached through a BungeeBootstrap, to the AntiBotHandler4
 * interface. Most methods either forward to the bootstrap or wrap its plugin or proxy in a new
 * adapter object. verifyDescription and broadcastServerList build their text from strings produced
 * at run time. Each decryptTextN call goes through a lazily linked call site to the static method
 * a. That method decrypts a Base64 entry of encryptedStrings with DES and caches the plaintext in
 * decryptString. The static initializer fills encryptedStrings before any lookup, and
 * CallSiteCache keeps at most one linked handle or linking error per cell.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Holds no instance state beyond platform; all the static fields below exist only to feed the
 * string lookups at the end of the class.
 */
final class ProxyBridge implements AntiBotHandler4 {

  final BungeeBootstrap platform;

  public ProxyBridge(BungeeBootstrap platform) {
    this.platform = platform;
  }

  @Override
  public TaskScheduler2 getDescriptionHandle() {
    // Each getter like this one builds a new object on every call, so a caller that needs one
    // shared instance must keep what it gets back.
    return new BungeeTaskScheduler(platform.getPlugin());
  }

  @Override
  public ResultCallback getConfigService() {
    return new ConfigImpl(platform);
  }

  @Override
  public boolean verifyDescription(String name) {
    // status starts at resultFlags and each failed check overwrites it. Only bit 0 of the last
    // value assigned decides the result, so when both checks fail, authorFlag from the author
    // check wins.
    int status = resultFlags;

    PluginDescription description = platform.getPlugin().getDescription();
    if (!description.getName().equals(name)) {
      // The log line is a decrypted prefix, then the actual plugin name, then a decrypted suffix;
      // each seed pair is combined with XOR before the lookup.
      Logger3.log(decryptText3(seedPrefixA, seedPrefixB ^ seedPrefixC) + description.getName()
          + decryptText4(seedSuffixA, seedSuffixB ^ seedSuffixC));
      status = failFlag;
    }

    // The expected author is produced at run time, not written as a literal; a null author from
    // the description would throw NullPointerException here.
    if (!description.getAuthor().equals(decryptText5(seedAuthorA, seedAuthorB ^ seedAuthorC))) {
      Logger3.log(decryptText6(messageIndex, seedMessageA ^ seedMessageB));
      status = authorFlag;
    }

    return (status & 1) != 0;
  }

  @Override
  public MessageCodec getScheduler() {
    return new PluginChannelBridge(platform);
  }

  @Override
  public MessageCodec getProxyScheduler() {
    return new ProxyChannelBridge(platform.getProxy());
  }

  @Override
  public ScheduledTask[] getServers() {
    return platform.getTasks();
  }

  @Override
  public void shutdown() {
    platform.shutdown();
  }

  @Override
  public void refresh() {
    platform.refresh();
  }

  @Override
  public void reloadConfig() {
    platform.reloadConfig();
  }

  @Override
  public BotSession getProxyInfo() {
    ProxyServer proxy = platform.getProxy();
    // The proxy version fills both version parameters of BotSession, and the last argument is true
    // only when onlineFlag is non-zero.
    return new BotSession(
        proxy.getName(),
        proxy.getVersion(),
        proxy.getVersion(),
        ProtectionMode.standard,
        onlineFlag != 0);
  }

  @Override
  public PlayerRegistry getConsoleHandle() {
    ProxyServer proxy = platform.getProxy();
    return new BungeeProxyAdapter(proxy, ConsoleUtil.of(proxy, proxy.getConsole()));
  }

  @Override
  public ConfigAccessor getPlayerRegistry() {
    return new YamlConfigAccessor(this);
  }

  @Override
  public void broadcastServerList() {
    // A NoSuchMethodError raised anywhere in this block is caught and ignored, so the method then
    // returns without sending anything.
    try {
      Map<String, ServerInfo> map = platform.getServerMap();
      // A null or empty server map sends nothing.
      if (map != null && !map.isEmpty()) {
        // Each entry becomes the server name, a decrypted separator, and the server's socket
        // address as text.
        List<String> serversObj = map.entrySet().stream()
            .map(entry -> entry.getKey() + decryptText0(seedListA, seedListB ^ seedListC) + entry
                .getValue().getSocketAddress())
            .collect(Collectors.toList());

        // The send channel is reached through the bootstrap's adapter field.
        ServerCache channel = ((BungeeBootstrap) platform).adapter.getAdapter().getChannel();
        // Sends one message: the first argument is a decrypted key, and the body joins all entries
        // with another decrypted separator.
        channel.send(
            decryptText1(modeFlag, seedSeparator),
            String.join(decryptText2(separatorKey, seedJoinA ^ seedJoinB), serversObj));
      }
    } catch (NoSuchMethodError ignored) {}
  }

  @Override
  public void saveData() {
    platform.save();
  }

  /**
   * Every constant here comes from Long.reverse, Integer.reverse or a pair of shifts. Java uses
   * only the low 5 bits of an int shift distance, so x >>> n | x << -n rotates x right by n mod
   * 32; for seedSuffixA, 197 & 31 = 5.
   */
  private static long seedSeparator = Long.reverse(-6074974455013285070L);
  private static int separatorKey = Integer.reverse(Integer.MIN_VALUE);
  private static long seedJoinA = Long.reverse(-7948471899999411406L);
  private static long seedJoinB = Long.reverse(4179340454199820288L);
  /**
   * The seed fields named B and C are used only in pairs, XORed together at each call before they
   * reach a.
   */
  private static int resultFlags = Integer.reverse(0), onlineFlag = Integer.reverse(0);
  private static int seedPrefixA = Integer.reverse(1073741824);
  private static long seedPrefixB = Long.reverse(-7948471899999411406L);
  private static long seedPrefixC = Long.reverse(4179340454199820288L);
  private static int seedSuffixA = 96 >>> 197 | 96 << -197;
  private static long seedSuffixB = Long.reverse(-7948471899999411406L);
  private static long seedSuffixC = Long.reverse(4179340454199820288L);
  private static int failFlag = Integer.reverse(Integer.MIN_VALUE);
  private static int seedAuthorA = 33554432 >>> 87 | 33554432 << -87;
  private static long seedAuthorB = Long.reverse(-7948471899999411406L);
  private static long seedAuthorC = Long.reverse(4179340454199820288L);
  private static int messageIndex = (40 >>> 99 | 40 << ~99 + 1) & ~0;
  private static long seedMessageA = Long.reverse(-7948471899999411406L);
  private static long seedMessageB = Long.reverse(4179340454199820288L);
  private static int authorFlag = (8192 >>> 205 | 8192 << ~205 + 1) & ~0;
  private static int modeFlag = Integer.reverse(0);
  private static int seedListA = 3 >>> 223 | 3 << -223;
  private static long seedListB = Long.reverse(-7948471899999411406L);
  private static long seedListC = Long.reverse(4179340454199820288L);
  private static int cacheCapacity = (117440512 >>> 56 | 117440512 << ~56 + 1) & ~0;
  private static int encodedCapacity = Integer.reverse(-536870912);
  /**
   * decryptString caches plaintext by index and starts all null, so a fills each slot on first
   * use. Both arrays must be long enough for every index passed to a.
   */
  private static String[] decryptString = new String[cacheCapacity];
  private static String[] encryptedStrings = new String[encodedCapacity];
  private static long cipherSeed;

  private static void initStrings() {
    cipherSeed = 5532173714882989449L;
    try {
      long keyMaterial = cipherSeed ^ 0xaeec07a2cd692f0eL;
      Cipher cipher = Cipher
          .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(
          new String(new byte[] {}, StandardCharsets.UTF_8));
      // The eight key bytes are keyMaterial in big-endian order. Shifting left by 8k and then
      // right by 56 isolates byte k from the top, so 0x0102030405060708 would give bytes 01
      // through 08.
      byte[] bytes = new byte[8];
      bytes[0] = (byte) ((int) (keyMaterial >>> 56));
      for (int k = 1; k < 8; ++k) {
        bytes[k] = (byte) ((int) (keyMaterial << k * 8 >>> 56));
      }
      SecretKey key = factory.generateSecret(new DESKeySpec(bytes));
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      // With runs at 1 the loop makes a single pass and takes case 0, which fills slots 0 to 6 of
      // encryptedStrings.
      int runs = 1;
      for (int run = 0; run < runs; ++run) {
        switch (run) {
          default:
            break;
          case 0:
            encryptedStrings[0] = MessageBundleSeven.unmask("", (byte) 29, 67);
            encryptedStrings[1] = ButtonStrings.reveal("", (byte) 29, 69);
            encryptedStrings[2] = ButtonStrings.decrypt("", (byte) 29, 65);
            encryptedStrings[3] = ActionTextDecoder.reveal("", (byte) 29, 69);
            encryptedStrings[4] = MessageStrings.reveal("", (byte) 29, 69);
            encryptedStrings[5] = StringDecoderA.unmask("", (byte) 29, 67);
            encryptedStrings[6] = StringTableB.restore("", (byte) 29, 70);
            break;
          case 1:
            encryptedStrings[0] = ErrorMessages.decrypt("", (byte) 29, 65);
            encryptedStrings[1] = MessageDecoder2.decode("", (byte) 29, 66);
            encryptedStrings[2] = StringDecoder12.unmask("", (byte) 29, 67);
            encryptedStrings[3] = StringDecoderC2.unscramble("", (byte) 29, 68);
            encryptedStrings[4] = EncodedTextF.unmask("", (byte) 29, 67);
            encryptedStrings[5] = EncodedTextF.decode("", (byte) 29, 66);
            encryptedStrings[6] = MessageStrings.unmask("", (byte) 29, 67);
            break;
          case 4:
            encryptedStrings[0] = LookupStrings.decrypt("", (byte) 29, 65);
            break;
          case 2:
            encryptedStrings[0] = StringDecoderC.restore("", (byte) 29, 70);
            break;
        }
      }
    } catch (Throwable throwable) {
      // Any failure, checked or not, leaves the static initializer unchanged through rethrow, and
      // class initialisation then fails.
      throw rethrow(throwable);
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, escape from a method that declares
   * nothing. The RuntimeException return type is there only so callers can write throw
   * rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  static {
    // Runs after the static field initializers, which come earlier in the text, so both arrays
    // already exist when initStrings writes to them.
    initStrings();
  }

  // Links a call site to the string decryption method below.
  private static Object bootstrap(MethodHandles.Lookup caller, String type, MethodType copy) {
    try {
      // Looks up a static method of this class by name and descriptor, then adapts its handle with
      // asType to the requested type copy. That step fails if the types cannot be converted.
      MethodHandle methodHandle =
          caller.findStatic(ProxyBridge.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType
                  .fromMethodDescriptorString(CipherStringsD
                      .decode("", (byte) 72, 66), ProxyBridge.class.getClassLoader()));
      return new MutableCallSite(methodHandle.asType(copy));
    } catch (Exception exception) {
      // The failure message carries the requested name and type, and the original exception is
      // kept as the cause.
      throw new RuntimeException(ErrorTextTable.decode("", (byte) 72, 66) + type
          + StringDecryptorD.unscramble("", (byte) 72, 68) + copy.toString(), exception);
    }
  }

  // Looked up by its name "a" from the bootstrap method; decrypts and caches one string.
  private static String a(int index, long seed)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
      BadPaddingException, IllegalBlockSizeException {
    // Unlike initStrings, this key also mixes in the caller's seed, so the right seed must
    // accompany each index; the byte split below is the same big-endian one.
    long keyMaterial = seed ^ 0x5cL ^ 0xaeec07a2cd692f0eL;
    // Only the first call for an index runs the cipher; later calls return the cached plaintext.
    if (decryptString[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(
            new byte[] {},
            StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {},
            StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // Failing to create either factory becomes an unchecked exception with a decrypted
        // message; the original exception is not attached.
        throw new RuntimeException(
            MessageBundleSeven.decrypt("", (byte) 116, 65));
      }
      byte[] bytes = new byte[8];
      bytes[0] = (byte) ((int) (keyMaterial >>> 56));
      for (int k = 1; k < 8; ++k) {
        bytes[k] = (byte) ((int) (keyMaterial << k * 8 >>> 56));
      }
      Key key = factory.generateSecret(new DESKeySpec(bytes));
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, then decrypted, then read as UTF-8.
      decryptString[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptString[index];
  }

  private static MethodType lookupType() {
    // Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
    return MethodType
        .methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class,
            MethodType.class});
  }

  private static MethodType stringType() {
    // (int, long) returning String, the type of a and of every decryptTextN call site.
    return MethodType.methodType(String.class, new Class[] {int.class, long.class});
  }

  private static MethodHandle linkHandle() {
    // Cell 1 holds the bootstrap handle shared by all decryptTextN sites. A lookup failure is
    // stored as a LinkageError, and get throws it again on every later call.
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProxyBridge.class, "",
            lookupType()), null);
      } catch (ReflectiveOperationException ex) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(1, null, err);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static String decryptText0(int index, long seed) {
    // Cell 0 holds this method's call site, and the first call links it through linkHandle.
    // CallSiteCache.site has already checked the target type, which invokeExact needs to match
    // exactly.
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(0, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      // Any throwable from the target, including a's checked crypto exceptions, passes through
      // unchanged via pass.
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText1(int index, long seed) {
    // Same pattern as decryptText0, using cell 2.
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(2, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText2(int index, long seed) {
    // Same pattern as decryptText0, using cell 3.
    CallSiteCache cache = CallSiteCache.cells.get(3);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(3, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(3, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText3(int index, long seed) {
    // Same pattern as decryptText0, using cell 4.
    CallSiteCache cache = CallSiteCache.cells.get(4);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(4, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(4, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText4(int index, long seed) {
    // Same pattern as decryptText0, using cell 5.
    CallSiteCache cache = CallSiteCache.cells.get(5);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(5, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(5, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText5(int index, long seed) {
    // Same pattern as decryptText0, using cell 6.
    CallSiteCache cache = CallSiteCache.cells.get(6);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(6, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(6, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decryptText6(int index, long seed) {
    // Same pattern as decryptText0, using cell 7.
    CallSiteCache cache = CallSiteCache.cells.get(7);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(7, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "",
            stringType()), null);
      } catch (LinkageError err) {
        cache = CallSiteCache.keep(7, null, err);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  /** Caches each linked call site or method handle, or the error from linking it, per cell. */
  private static final class CallSiteCache {

    /**
     * There are eight cells: index 1 holds the bootstrap handle, and 0 and 2 to 7 hold the
     * decryptTextN call sites.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps only the first value stored. A thread that loses the race gets the
      // winner's entry back, so all callers of one cell see the same site or error.
      cells.compareAndSet(index, null, new CallSiteCache(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached error is thrown again on every access, so a failed link is never retried.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments arrive as (lookup, name, type). The result must be a CallSite whose target
        // type equals that type.
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only a handle with at least two parameters, the first a Lookup. Its result goes
        // through an identity handle for the class in arguments[2], which converts it to that
        // type.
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

    static LinkageError failure(ReflectiveOperationException exception) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception maps to
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(exception.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, or else the exception
      // itself.
      linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
      return linkageError;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Uses the same unchecked-cast approach as rethrow, so checked throwables from invokeExact
      // propagate without being wrapped.
      throw (T) thrown;
    }
  }
}
