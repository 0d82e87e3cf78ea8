/*
 * Adapts a BungeeCord loader to the plugin's AntiBotBootstrap: the constructor builds a listener
 * bridge, the bootstrap and a logger, and the lifecycle methods delegate to the bootstrap while
 * tracking an enabled flag. Text used as method names, file names, config keys and separators is
 * held as Base64 ciphertext and resolved lazily through per-slot call sites that route to a DES
 * decryption method with a per-index cache. The static initializer fills the ciphertext table
 * first, then uses two decrypted candidate names to find a no-argument ProxyServer method for the
 * server map. queryHostAddresses reads a server file two directories above the data folder and
 * returns either a text listing of hosts and ports, with local addresses masked, or a single port.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Subclasses must supply getModules. The shown members implement LoaderBootstrap, PluginWrapper
 * and PacketSink by forwarding to the loader or to the bootstrap held in core.
 */
public abstract class AntiBotCore implements LoaderBootstrap,
    PluginWrapper, PacketSink {
  private final BungeeLoader loader;
  /**
   * Package-visible, unlike the other fields, and created in the constructor with this instance as
   * its platform. Every lifecycle call and most getters go through it.
   */
  final AntiBotBootstrap core;
  private final BungeeAntiBotBridge listenerRegistry;
  private final MessageLogger logHandler;
  /**
   * Starts true, so isEnabled reports true even before load runs. reload and disable set it false,
   * and load sets it true again.
   */
  private boolean loaded = true;

  /**
   * Sixteen Base64 ciphertexts, indexed by the id that a() receives. initStrings fills them during
   * class initialization, before any call site can read them.
   */
  private static final String[] encodedStrings;
  /**
   * Plaintext cache parallel to encodedStrings. A null slot means that index has not been
   * decrypted yet.
   */
  private static final String[] decodedStrings;
  /**
   * Set by initStrings and XORed with a fixed constant to derive the key that initStrings
   * initializes its cipher with.
   */
  private static long stringSeed;
  /**
   * No-argument ProxyServer method whose result getServers returns. It is chosen once, from the
   * first of two decrypted names that ReflectionHelper finds.
   */
  private static Method serversGetter;

  static {
    // Both arrays must exist before initStrings writes to them and before the stringSite calls
    // below read them, so the order of these statements matters.
    encodedStrings = new String[16];
    decodedStrings = new String[16];
    initStrings();
    // The first candidate method name is decrypted through call-site cell 0 with index 13.
    serversGetter = ReflectionHelper.findMethod(
        ProxyServer.class,
        stringSite0(13, Long.reverse(-6866785624452945478L)),
        new Class[0]);
    // Falls back to the second candidate name, decrypted from index 14 with a different seed
    // expression.
    if (serversGetter == null) {
      serversGetter = ReflectionHelper.findMethod(
          ProxyServer.class,
          stringSite1(14, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)),
          new Class[0]);
    }
    // Throwing here fails class initialization. The first use of the class raises
    // ExceptionInInitializerError, and any later use raises NoClassDefFoundError.
    if (serversGetter == null) {
      throw new IllegalArgumentException(stringSite2(15, Long.reverse(-6866785624452945478L)));
    }
  }

  public AntiBotCore(BungeeLoader loader, String name, BootstrapOptions options) {
    this.loader = loader;
    // The bridge is built before core, so it must not touch core from its constructor, because
    // that field is still null at this point.
    this.listenerRegistry = new BungeeAntiBotBridge(this);
    this.core = new AntiBotBootstrap(name, loader.getVersion(), options, this);
    this.logHandler = new BungeeMessageLogger(loader.getLogger());
  }

  @Override
  public BotCheckHandler getDescription() {
    return this.listenerRegistry;
  }

  public BungeeLoader getLoader() {
    return this.loader;
  }

  /**
   * The cast assumes requireSession returns a BungeeChannelRegistrar. Any other session type
   * throws ClassCastException here and in getCoreFacade.
   */
  public BungeeChannelRegistrar getCore() {
    return (BungeeChannelRegistrar) this.core.requireSession();
  }

  /**
   * The flag is set before initialize runs. If initialize throws, isEnabled still reports true.
   */
  public void load() {
    this.loaded = true;
    this.core.initialize();
  }

  /**
   * Only starts the bootstrap and leaves the loaded flag untouched.
   */
  public void enable() {
    this.core.start2();
  }

  @Override
  public void reload() {
    // 1 == 0 evaluates to false, so the flag is cleared before PluginUnloader runs. Anything that
    // checks isEnabled during the unload sees false.
    this.loaded = 1 == 0;
    PluginUnloader.unloadPlugin(this.loader);
  }

  public void disable() {
    // Closes the bootstrap first. If close throws, the flag stays true.
    this.core.close();
    this.loaded = false;
  }

  public ProxyServer getProxy() {
    return this.loader.getProxy();
  }

  @Nullable
  public Map<String, ServerInfo> getServers() {
    // Calls the getter chosen in the static block on the current proxy, with no arguments. The
    // unchecked raw cast assumes the result maps server names to ServerInfo.
    return (Map) ReflectionHelper.invokeSafely(serversGetter, this.getProxy(), new Object[0]);
  }

  protected abstract CoreModule[] getModules();

  /**
   * Each of the four hooks forwards to the bootstrap's pending object only while core.isActive()
   * is true, and does nothing otherwise.
   */
  protected void onLoadCore() {
    if (this.core.isActive()) {
      this.core.getPending().onLoad();
    }
  }

  protected void onEnableCore() {
    if (this.core.isActive()) {
      this.core.getPending().onEnable();
    }
  }

  /**
   * The reload hook forwards to onTick, not to an onReload method.
   */
  protected void onReloadCore() {
    if (this.core.isActive()) {
      this.core.getPending().onTick();
    }
  }

  protected void onDisableCore() {
    if (this.core.isActive()) {
      this.core.getPending().stop();
    }
  }

  @Override
  public MessageLogger getLogHandler() {
    return this.logHandler;
  }

  @Override
  public String getPluginName() {
    return this.core.pluginName;
  }

  @Override
  public Object getPlugin() {
    return this.getLoader();
  }

  @Override
  public AntiBotBootstrap getOutput() {
    return this.core;
  }

  @Override
  public File getDataFolder3() {
    return this.loader.getDataFolder();
  }

  @Override
  public TaskScheduler2 createCore(boolean init) {
    // Delegates to createSettingsCore, so both methods return the same module cast to
    // PluginTaskScheduler.
    return this.createSettingsCore(init);
  }

  @Override
  public boolean isEnabled() {
    return this.loaded;
  }

  @Override
  public PayloadCodec2 getCoreFacade() {
    return this.getCore();
  }

  public PluginTaskScheduler createSettingsCore(boolean configurationSupplier) {
    // The init flag picks the module in the bootstrap. A result that is not a PluginTaskScheduler
    // throws ClassCastException.
    return (PluginTaskScheduler) this.core.selectModule(configurationSupplier);
  }

  @Override
  public String getVersion() {
    // Returns the bootstrap's name field, not loader.getVersion() directly. getPluginName reads
    // the separate pluginName field.
    return this.core.name;
  }

  @Override
  public String toString() {
    return this.core.toString();
  }

  /**
   * The result type depends on the selector. Type 0 yields a String listing, type 1 yields an
   * Integer port, and any other value yields null, so callers must cast accordingly.
   */
  @Override
  public Object queryHostAddresses(int type) {
    switch (type) {
      case 0: {
        Map<String, InetSocketAddress> serversMap = new HashMap<>();
        try {
          // The file is resolved against the grandparent of the data folder, and its name is
          // decrypted from index 0.
          ConfigCache config = new ConfigCache(
              new File(this.getDataFolder3().getParentFile().getParentFile(),
                  stringSite3(0, Long.reverse(-6866785624452945478L))));

          // Each key under the decrypted section name is one server. Its address is read from a
          // path made of a decrypted prefix, the key and a decrypted suffix.
          for (String key : config.getKeys(stringSite4(1, Long.reverse(-6866785624452945478L)))) {
            String serverId = config
                .getString(stringSite5(2, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L))
                    + key + stringSite6(3, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
            // Entries with a missing or empty address are skipped rather than failing the whole
            // listing.
            if (serverId != null && !serverId.isEmpty()) {
              // The first piece is the host. The second piece, when present, is the port, parsed
              // with 0 as the default passed in. For example, pieces ["h", "25566"] give host h
              // and port 25566, while a value without the separator gives port 0.
              String[] sectionString = serverId.split(
                  stringSite7(4, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
              String host = sectionString[0];
              int port = sectionString.length > 1 ? SizeFormatter.parseIntOrDefault(sectionString[1], 0).intValue() : 0;
              // This constructor tries to resolve the host and throws IllegalArgumentException for
              // a port outside 0–65535. That exception is caught below like any other failure.
              serversMap.put(key, new InetSocketAddress(host, port));
            }
          }
        } catch (Throwable ignored) {
          return stringSite8(5, Long.reverse(-6866785624452945478L));
        }

        StringBuilder concatenation = new StringBuilder();

        // A HashMap is iterated, so entries appear in hash order, not in file order.
        for (InetSocketAddress address : serversMap.values()) {
          // 0 means the host address may be shown, anything else masks it
          int code;
          String hostname;
          // For resolved addresses, the check is on the IP. Loopback, wildcard, or membership in
          // any of the three CidrRange ranges sets the mask code.
          if (!address.isUnresolved()) {
            InetAddress inetAddress = address.getAddress();
            boolean local = inetAddress.isLoopbackAddress()
                || inetAddress.isAnyLocalAddress()
                || CidrRange.DEFAULT_RANGE.contains(inetAddress)
                || CidrRange.SECOND_RANGE.contains(inetAddress)
                || CidrRange.THIRD_RANGE.contains(inetAddress);
            code = local ? 1 : 0;
            hostname = inetAddress.getHostAddress();
          } else {
            code = 0;
            hostname = address.getHostName();
            if (hostname == null) {
              code = 1;
            } else {
              try {
                hostname = InetAddress.getByName(hostname).getHostAddress();
              } catch (UnknownHostException ex) {
                code = 1;
              }
            }
          }

          // The separator goes only between entries. One entry gives no leading separator, and an
          // empty map returns an empty string.
          if (concatenation.length() > 0) {
            concatenation.append(
                stringSite9(6, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
          }

          // A masked entry writes a fixed decrypted placeholder in place of the host, so local
          // addresses never appear in the text.
          if (code != 0) {
            concatenation.append(
                stringSite10(7, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
          } else {
            concatenation.append(hostname);
          }

          // The port follows every entry, masked or not. Two entries, one masked, give host, port
          // separator, port, entry separator, placeholder, port separator, port.
          concatenation.append(stringSite11(8, Long.reverse(-6866785624452945478L))).append(address.getPort());
        }

        return concatenation.toString();
      }
      // Reads a list of maps from a file beside the one used in case 0. Only the first map's
      // address entry is used, and the method returns just its port piece.
      case 1: {
        try {
          ConfigCache config = new ConfigCache(
              new File(this.getDataFolder3().getParentFile().getParentFile(),
                  stringSite13(9, Long.reverse(-6866785624452945478L))));
          Collection<Map<String, String>> pool = (Collection<Map<String, String>>) config.get(
              stringSite12(10, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
          // A missing or empty list returns 0. A value of the wrong shape throws
          // ClassCastException, which the catch below also turns into 0.
          if (pool == null || pool.isEmpty()) {
            return 0;
          }

          // Only the first element in the collection's iteration order is consulted, and any
          // further pool entries are ignored.
          String serverId = pool.iterator().next().get(
              stringSite14(11, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
          if (serverId == null || serverId.isEmpty()) {
            return 0;
          }

          String[] sectionString = serverId.split(
              stringSite15(12, Long.reverse(4950659797767236026L) ^ Long.reverse(-2017612633061982208L)));
          // For example, pieces ["h", "25577"] return 25577, and ["h"] returns 0. The int is boxed
          // because the method returns Object.
          return sectionString.length > 1
              ? SizeFormatter.parseIntOrDefault(sectionString[1], 0).intValue()
              : 0;
        } catch (Throwable ignored) {
          return 0;
        }
      }
      // Unknown selectors return null without reading any file.
      default:
        return null;
    }
  }

  /**
   * Bootstrap for the string call sites. It finds a static method on this class whose descriptor
   * is decoded at run time, adapts it with asType to the requested type, and wraps it in a
   * MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose message
   * includes the requested name and type.
   */
  private static Object getCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(caller

          .findStatic(
              AntiBotCore.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  CipherErrorMessages.decode("", (byte) 29, 68), AntiBotCore.class.getClassLoader()
              )
          )

          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          StringDecryptorC4.decipher("", (byte) 29, 69) + name + StringDecoderC3.decipher("", (byte) 29, 69)
              + type.toString(),
          e);
    }
  }

  // Resolved reflectively under the name "a", so the name must stay.
  private static String a(int id, long seed)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
    // The caller's seed is mixed with two constants before the key is derived. The stringSite
    // callers pass Long.reverse expressions, so a different seed expression gives a different key.
    seed = seed ^ 39L ^ 0x140f6e260d92702cL;
    // Decryption runs only on the first request for an id. Later calls return the cached text even
    // if they pass a different seed.
    if (decodedStrings[id] == null) {
      SecretKeyFactory keyFactory;
      Cipher cipher;
      // Failure to obtain the cipher or key factory is rethrown unchecked, with a decoded message,
      // rather than as NoSuchAlgorithmException.
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorMessageDecoder.decipher("", (byte) 2, 69));
      }

      // Big-endian split of the mixed seed into eight key bytes. For a seed of 0x0102030405060708,
      // shifting left by i*8 and then unsigned right by 56 yields bytes 01, 02 … 08.
      byte[] keyData = new byte[8];
      keyData[0] = (byte) ((int) (seed >>> 56));

      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) ((int) (seed << i * 8 >>> 56));
      }

      SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyData));
      // The IV is eight bytes, one DES block, and it is the same for every index.
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
      byte[] encrypted = Base64.getDecoder().decode(encodedStrings[id]);
      // Declared exceptions from decryption propagate to the caller. Through the call sites they
      // reach stringSite, which rethrows them unchanged.
      byte[] result = cipher.doFinal(encrypted);
      // The decrypted bytes are read as UTF-8 and cached under the same index.
      decodedStrings[id] = new String(result, StandardCharsets.UTF_8);
    }

    return decodedStrings[id];
  }

  /**
   * Sets stringSeed, derives a key with the same byte split that a() uses, and initializes a
   * cipher. It then fills each of the sixteen encodedStrings slots from helper decoders called
   * with a shared byte argument.
   */
  private static void initStrings() {
    try {
      stringSeed = 6743187839101578530L;
      long seed = stringSeed ^ 0x140f6e260d92702cL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyData = new byte[8];
      keyData[0] = (byte) ((int) (seed >>> 56));
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) ((int) (seed << i * 8 >>> 56));
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)),
          new IvParameterSpec(new byte[8]));
      int tables = 1;
      for (int table = 0; table < tables; table++) {
        switch (table) {
          case 0:
            encodedStrings[0] = CipherErrorMessages.decode("", (byte) 49, 68);
            encodedStrings[1] = CipherTextStore.decode("", (byte) 49, 68);
            encodedStrings[2] = EncodedTextPool.unpack("", (byte) 49, 65);
            encodedStrings[3] = MaskedTextTable.unscramble("", (byte) 49, 67);
            encodedStrings[4] = ScrambledTextSource.unpack("", (byte) 49, 65);
            encodedStrings[5] = PackedTextVault.unwrap("", (byte) 49, 70);
            encodedStrings[6] = HiddenTextRegistry.unscramble("", (byte) 49, 67);
            encodedStrings[7] = SealedTextArchive.unscramble("", (byte) 49, 67);
            encodedStrings[8] = CodedTextLedger.decode("", (byte) 49, 68);
            encodedStrings[9] = HiddenTextRegistry.unmask("", (byte) 49, 66);
            encodedStrings[10] = WrappedTextCatalog.unscramble("", (byte) 49, 67);
            encodedStrings[11] = ProtectedTextIndex.decode("", (byte) 49, 68);
            encodedStrings[12] = ShuffledTextBank.decipher("", (byte) 49, 69);
            encodedStrings[13] = CipherErrorMessages.unwrap("", (byte) 49, 70);
            encodedStrings[14] = EncodedTextPool.decode("", (byte) 49, 68);
            encodedStrings[15] = HiddenTextRegistry.unpack("", (byte) 49, 65);
            break;
          case 1:
            encodedStrings[0] = WrappedTextCatalog.unpack("", (byte) 49, 65);
            encodedStrings[1] = CipherErrorMessages.decode("", (byte) 49, 68);
            encodedStrings[2] = GuardedTextDepot.unscramble("", (byte) 49, 67);
            encodedStrings[3] = VeiledTextCache.unscramble("", (byte) 49, 67);
            encodedStrings[4] = ShuffledTextBank.unwrap("", (byte) 49, 70);
            encodedStrings[5] = LockedTextShelf.unscramble("", (byte) 49, 67);
            encodedStrings[6] = ErrorMessageDecoder.unpack("", (byte) 49, 65);
            encodedStrings[7] = CipherTextStore.decipher("", (byte) 49, 69);
            encodedStrings[8] = SecretTextReserve.decode("", (byte) 49, 68);
            encodedStrings[9] = ErrorMessageDecoder.decipher("", (byte) 49, 69);
            encodedStrings[10] = MaskedTextTable.decode("", (byte) 49, 68);
            encodedStrings[11] = CloakedTextRecord.unmask("", (byte) 49, 66);
            encodedStrings[12] = GuardedTextDepot.unscramble("", (byte) 49, 67);
            encodedStrings[13] = StringDecoderC3.unmask("", (byte) 49, 66);
            encodedStrings[14] = BlindTextStock.unpack("", (byte) 49, 65);
            encodedStrings[15] = ProtectedTextIndex.unmask("", (byte) 49, 66);
            break;
          case 2:
            encodedStrings[0] = MuffledTextList.unmask("", (byte) 49, 66);
            break;
          case 4:
            encodedStrings[0] = ObscuredTextSet.decipher("", (byte) 49, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged, even if it is checked. Inside the static
      // initializer, a non-Error failure surfaces as ExceptionInInitializerError.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The cast to T is erased, so checked exceptions escape without being declared. The return type
   * lets callers write throw sneakyThrow(x), which the compiler treats as ending the statement.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Cell 1 caches the bootstrap handle or the error from finding it. A failure is cached too, so
   * later calls rethrow the same error without looking it up again.
   */
  private static MethodHandle getBootstrap() {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(1)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                1,
                MethodHandles.lookup()
                    .findStatic(AntiBotCore.class, "", getMethodType()),
                null
            );
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are converted into the matching LinkageError before being
        // cached.
        sl = AntiBotCore.CallSiteLinkage.keep(1, null, AntiBotCore.CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle) sl.get();
  }

  /**
   * The (Lookup, String, MethodType)Object shape is the standard invokedynamic bootstrap
   * signature, and it matches getCallSite.
   */
  private static MethodType getMethodType() {
    Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    MethodType result = MethodType.methodType(Object.class, parameters);
    return result;
  }

  /**
   * (int, long)String matches a(). invokeExact in each stringSite requires the call-site target to
   * have exactly this type.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class[] {int.class, long.class};
    MethodType result = MethodType.methodType(String.class, parameters);
    return result;
  }

  /**
   * Links lazily on first use and caches the result in its own cell. stringSite0 uses cell 0, and
   * stringSiteN for N ≥ 1 uses cell N+1, because cell 1 holds the bootstrap handle.
   */
  private static String stringSite0(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    // A cached linkage error is rethrown by sl.get() on every call, so a failed site is never
    // linked again.
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(0)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                0,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(0, null, error);
      }
    }

    String result;
    try {
      // The String cast and the int and long arguments form the symbolic type that invokeExact
      // checks. site() already verified that the target has this type.
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      // Passes any throwable from decryption through unchanged, including the checked crypto
      // exceptions declared by a().
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  /**
   * Same steps as stringSite0, but cached in cell 2. Each of the following methods shifts the cell
   * index by one.
   */
  private static String stringSite1(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(2)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                2,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(2, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite2(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(3)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                3,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(3, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite3(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(4)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                4,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(4, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite4(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(5)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                5,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(5, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite5(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(6)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                6,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(6, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite6(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(7)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                7,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(7, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite7(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(8)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                8,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(8, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite8(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(9)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                9,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(9, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite9(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(10)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                10,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(10, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite10(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(11)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                11,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(11, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite11(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(12)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                12,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(12, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite12(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(13)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                13,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(13, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite13(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(14)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                14,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(14, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  private static String stringSite14(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(15)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                15,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(15, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  /**
   * Uses cell 16, the last index of the 17-cell array. Adding another site would require enlarging
   * cells.
   */
  private static String stringSite15(int a, long b) {
    AntiBotCore.CallSiteLinkage sl;
    if ((sl = AntiBotCore.CallSiteLinkage.cells.get(16)) == null) {
      try {
        sl = AntiBotCore.CallSiteLinkage
            .keep(
                16,
                AntiBotCore.CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                null
            );
      } catch (LinkageError error) {
        sl = AntiBotCore.CallSiteLinkage.keep(16, null, error);
      }
    }

    String result;
    try {
      result = (String) ((CallSite) sl.get()).getTarget().invokeExact(a, b);
    } catch (Throwable thrown) {
      throw AntiBotCore.CallSiteLinkage.pass(thrown);
    }

    return result;
  }

  /**
   * Immutable record holding either a linked value or the LinkageError from linking it. Records
   * are installed once per cell and shared by all later callers.
   */
  private static final class CallSiteLinkage {
    /**
     * Seventeen cells: 0 and 2–16 for the string sites, and 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<AntiBotCore.CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    private CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type). Errors pass through unchanged, and other
     * throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return value;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is passed
     * through identity for the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * compareAndSet installs a record only while the slot is still null, and the slot is then read
     * again. If two threads link the same slot, the first record wins and both threads return it.
     */
    static AntiBotCore.CallSiteLinkage keep(
        int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new AntiBotCore.CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    /**
     * Each call throws the stored error again, or returns the value when no error was stored.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError, NoSuchMethodError
     * and NoSuchFieldError, and anything else maps to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      } else {
        LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
        if (error instanceof IllegalAccessException) {
          linkageError = new IllegalAccessError(error.getMessage());
        }

        if (error instanceof NoSuchMethodException) {
          linkageError = new NoSuchMethodError(error.getMessage());
        }

        if (error instanceof NoSuchFieldException) {
          linkageError = new NoSuchFieldError(error.getMessage());
        }

        // The cause chain keeps the original cause when there is one, and otherwise the reflective
        // exception itself.
        linkageError.initCause(error.getCause() == null ? error : error.getCause());
        return linkageError;
      }
    }

    /**
     * Same erased-cast rethrow as sneakyThrow, used by the call-site paths to pass throwables on
     * unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
