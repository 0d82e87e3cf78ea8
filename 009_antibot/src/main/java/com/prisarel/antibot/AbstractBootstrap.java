/*
 * Bridges a BungeeCord plugin loader to an AntiBotCacheLoader core: load, enable and disable go to
 * the core while the enabled flag is tracked here, and console actions run only when the core
 * reports itself secure. Text used at runtime is held as Base64 ciphertext in strings and
 * decrypted on first use by a, reached through per-index accessors that each lazily link a
 * MutableCallSite via bootstrap and cache it in a Linkage cell. Class initialization must fill
 * strings before any accessor runs, because the static block then uses accessors to find a
 * no-argument servers method on ProxyServer and fails class loading if neither name matches.
 * getOption reads config files two levels above the data folder to report configured addresses or
 * a port.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * Most getters delegate to core or loader; the only state kept here is the enabled flag plus the
 * listener and logger built in the constructor.
 */
public class AbstractBootstrap implements LoaderBootstrap, PluginWrapper, PacketForwarder {

  // Keys passed along with each string index to the string decoder
  private static final long STRING_KEY = Long.reverse(3822155799690931559L);
  /**
   * Which key an accessor call passes is fixed at each call site and must be the one its index
   * needs, since a mixes it into the decryption key.
   */
  private static final long MIXED_STRING_KEY = Long.reverse(5695653244677057895L) ^ Long.reverse(8791026472627208192L);

  /**
   * Per-index cache filled by a; a null slot means that index has not been decrypted yet.
   */
  private static final String[] decodedStrings;
  /**
   * Base64 ciphertext filled once by initStrings; sixteen slots, so valid indices are 0 to 15.
   */
  private static final String[] strings;
  /**
   * Set in initStrings and XORed with a constant there to form an eight-byte key.
   */
  private static long keySeed;
  /**
   * Used by getServers; after class init succeeds it is never null, because the static block
   * throws otherwise.
   */
  private static Method serversMethod;

  /**
   * Starts true; load sets it true, disable and shutdown set it false, and only isEnabled reads
   * it.
   */
  private boolean enabled = true;
  final AntiBotCacheLoader core;
  private final BungeeLoader loader;
  private final BungeeBridge listener;
  private final AntiBotLogger logger;

  static {
    // Both arrays must exist before initStrings writes into strings and before any accessor
    // reaches a.
    decodedStrings = new String[16];
    strings = new String[16];
    // Must run before the lookups below, because every accessor ends in a, which reads strings.
    initStrings();
    // Looks for a no-argument ProxyServer method named by the text at index 13; a null result
    // falls through to the name at index 14.
    serversMethod = Reflections.findMethod(ProxyServer.class, serversMethodName(13, STRING_KEY), new Class[0]);
    if (serversMethod == null) {
      serversMethod = Reflections.findMethod(ProxyServer.class, fallbackServersMethodName(14, MIXED_STRING_KEY),
          new Class[0]);
    }
    if (serversMethod == null) {
      // Throwing here aborts class initialization, so the JVM reports ExceptionInInitializerError
      // and later uses of the class fail with NoClassDefFoundError.
      throw new IllegalArgumentException(missingServersMethodMessage(15, STRING_KEY));
    }
  }

  /**
   * listener is built before core, so code reached through this inside the BungeeBridge and
   * AntiBotCacheLoader constructors still sees core and logger as null.
   */
  public AbstractBootstrap(BungeeLoader loader, String name, StartupContext context) {
    this.loader = loader;
    listener = new BungeeBridge(this);
    core = new AntiBotCacheLoader(name, loader.getVersion(), context, this);
    logger = new BungeeLogger(loader.getLogger());
  }

  @Override
  public Object getOption(int option) {
    // Option 0 returns a String listing addresses, option 1 an Integer port, and any other value
    // null, so callers must cast according to the option.
    switch (option) {
      case 0: {
        // Lists the configured addresses, masking local and reserved ones
        Map<String, InetSocketAddress> addresses = new HashMap<>();
        try {
          // getParentFile returning null here throws NullPointerException, which the catch below
          // turns into the failure text.
          LegacyConfigReader reader = new LegacyConfigReader(new File(getFile().getParentFile().getParentFile(),
              addressConfigName(0, STRING_KEY)));
          for (String key : reader.getKeySet(addressSectionName(1, STRING_KEY))) {
            // Each value is read at a path built as prefix + key + suffix; null or empty values
            // are skipped rather than failing.
            String value = reader.getString(addressPathPrefix(2, MIXED_STRING_KEY) + key
                + addressPathSuffix(3, STRING_KEY));
            if (value != null && !value.isEmpty()) {
              // String.split treats the separator as a regular expression and drops trailing empty
              // parts, so a value ending in the separator yields one part and port 0.
              String[] _value = value.split(hostPortSeparator(4, STRING_KEY));
              String host = _value[0];
              // Port text is parsed with 0 supplied as the default; a value with no separator also
              // gets port 0.
              int port = _value.length > 1
                  ? Numbers.parseInteger(_value[1], Integer.valueOf(0)).intValue()
                  : 0;
              // The InetSocketAddress constructor tries to resolve the host and throws
              // IllegalArgumentException for ports outside 0 to 65535, which lands in the catch
              // below.
              addresses.put(key, new InetSocketAddress(host, port));
            }
          }
        } catch (Throwable e) {
          // Any failure, from a missing file to a bad port, discards every entry already read and
          // returns only this text.
          return addressReadFailure(5, MIXED_STRING_KEY);
        }
        StringBuilder toReturn = new StringBuilder();
        // HashMap iteration order is unspecified, so entries may come out in any order.
        for (InetSocketAddress _address : addresses.values()) {
          int masked;
          String hostAddress;
          if (!_address.isUnresolved()) {
            InetAddress inetAddress = _address.getAddress();
            // Masked when the resolved address is loopback, wildcard, or inside any of the three
            // IpRange presets; masked is an int used as a boolean flag.
            masked = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()
                && !IpRange.secondPreset.contains(inetAddress)
                && !IpRange.firstPreset.contains(inetAddress)
                && !IpRange.thirdPreset.contains(inetAddress) ? 0 : 1;
            hostAddress = inetAddress.getHostAddress();
          } else {
            // An unresolved address gets a second resolution attempt by name; a null name or an
            // UnknownHostException masks the entry.
            masked = 0;
            hostAddress = _address.getHostName();
            if (hostAddress == null) {
              masked = 1;
            } else {
              try {
                hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
              } catch (UnknownHostException e) {
                masked = 1;
              }
            }
          }
          // The separator goes only between entries, so one entry yields none and an empty map
          // yields an empty string.
          if (toReturn.length() > 0) {
            toReturn.append(entrySeparator(6, STRING_KEY));
          }
          // Example: a loopback entry on port 25565 and a public one on 25577 give the mask text,
          // port separator, 25565, entry separator, public address, port separator, 25577, in map
          // order.
          if (masked != 0) {
            toReturn.append(maskedAddress(7, MIXED_STRING_KEY));
          } else {
            toReturn.append(hostAddress);
          }
          toReturn.append(portSeparator(8, STRING_KEY));
          toReturn.append(_address.getPort());
        }
        return toReturn.toString();
      }
      // Reads only the first list element; a null or empty list, an empty address, or no port part
      // returns 0, and any exception, including an element that is not a Map, also returns 0.
      case 1:
        // Reads the port of the first entry of the configured list
        try {
          Collection entries = (Collection) new LegacyConfigReader(new File(getFile().getParentFile().getParentFile(),
              listConfigName(9, MIXED_STRING_KEY))).getList(listSectionName(10, MIXED_STRING_KEY));
          if (entries == null || entries.isEmpty()) {
            return 0;
          }
          String serv = (String) ((Map) entries.iterator().next()).get(listAddressKey(11, STRING_KEY));
          if (serv == null || serv.isEmpty()) {
            return 0;
          }
          // Same split rule as option 0: the port is the second part, so an address without the
          // separator gives 0.
          String[] _serv = serv.split(listAddressSeparator(12, STRING_KEY));
          return _serv.length > 1
              ? Numbers.parseInteger(_serv[1], Integer.valueOf(0)).intValue() : 0;
        } catch (Throwable e) {
          return 0;
        }
      default:
        // Unknown options return null rather than throwing.
        return null;
    }
  }

  /**
   * Returns the same object as getMessenger, so it carries that BungeeMessenger cast.
   */
  @Override
  public Messenger getEnvironment() {
    return this.getMessenger();
  }

  /**
   * tickConsole, start, reset and halt all act on core's console only when core.isSecure() is
   * true, and otherwise do nothing.
   */
  protected void tickConsole() {
    if (core.isSecure()) {
      core.getConsole().tick();
    }
  }

  @Override
  public AntiBotCacheLoader getDelegate() {
    return this.core;
  }

  @Override
  public String toString() {
    return core.toString();
  }

  /**
   * Follows the same isSecure guard as tickConsole.
   */
  protected void start() {
    if (core.isSecure()) {
      core.getConsole().start();
    }
  }

  /**
   * Sets enabled before core.onLoad, so isEnabled is already true while the core loads.
   */
  public void load() {
    enabled = true;
    core.onLoad();
  }

  @Override
  public File getFile() {
    // Base directory for getOption's config paths, which climb two levels from here.
    return loader.getDataFolder();
  }

  protected void reset() {
    if (core.isSecure()) {
      core.getConsole().reset();
    }
  }

  @Override
  public ConsoleHandler getConsole() {
    // Returns the BungeeBridge listener, not the core.getConsole() object that the guarded console
    // methods use.
    return listener;
  }

  protected void halt() {
    if (core.isSecure()) {
      core.getConsole().halt();
    }
  }

  @Override
  public Scheduler getScheduler() {
    return getBungeeScheduler();
  }

  @Override
  public Object getPlugin() {
    // Returns the BungeeLoader itself.
    return getLoader();
  }

  private static void initStrings() {
    // Builds a DES key from keySeed and initializes a cipher, then fills strings; any failure is
    // rethrown unchanged through rethrow, so a checked exception still aborts class
    // initialization.
    try {
      keySeed = -1821878400699019022L;
      long decodeKey = keySeed ^ 0x34aadcc08cfb5a78L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] secretKeyBytes = new byte[8];
      // The 64-bit key is split big-endian: byte i is (decodeKey << 8i) >>> 56, so
      // 0x0102030405060708 yields bytes 01 through 08.
      secretKeyBytes[0] = (byte) (decodeKey >>> 56);
      for (int i = 1; i < 8; i++) {
        secretKeyBytes[i] = (byte) (decodeKey << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(secretKeyBytes)),
          new IvParameterSpec(new byte[8]));
      // Each group value selects one switch case that writes its set of strings; group 0 writes
      // all sixteen slots.
      int groups = 1;
      for (int group = 0; group < groups; group++) {
        switch (group) {
          case 0:
            strings[0] = ProtocolStrings.decodeFirst("", (byte) 25, 65);
            strings[1] = Cipher16.decodeFifth("", (byte) 25, 69);
            strings[2] = StringDecoderB2.decodeFirst("", (byte) 25, 65);
            strings[3] = StringDecoderC.decodeFirst("", (byte) 25, 65);
            strings[4] = Cipher2.decodeFifth("", (byte) 25, 69);
            strings[5] = Cipher10.decodeFirst("", (byte) 25, 65);
            strings[6] = DebugMessages.decodeSecond("", (byte) 25, 66);
            strings[7] = StringDecoderE.decodeFirst("", (byte) 25, 65);
            strings[8] = StringDecoderB2.decodeSecond("", (byte) 25, 66);
            strings[9] = ProtocolTextDecoder.decodeFirst("", (byte) 25, 65);
            strings[10] = Cipher7.decodeFifth("", (byte) 25, 69);
            strings[11] = DebugMessages.decodeFifth("", (byte) 25, 69);
            strings[12] = ErrorTextDecoder.decodeFourth("", (byte) 25, 68);
            strings[13] = StringDecoderB2.decodeFourth("", (byte) 25, 68);
            strings[14] = Cipher7.decodeSecond("", (byte) 25, 66);
            strings[15] = MessageKeys.decodeFirst("", (byte) 25, 65);
            break;
          case 1:
            strings[0] = Cipher10.decodeFourth("", (byte) 25, 68);
            strings[1] = StringDecoderE.decodeFourth("", (byte) 25, 68);
            strings[2] = DebugMessages.decodeFirst("", (byte) 25, 65);
            strings[3] = Cipher8.decodeFirst("", (byte) 25, 65);
            strings[4] = StringDecoderK.decodeSixth("", (byte) 25, 70);
            strings[5] = StringDecoderK.decodeSecond("", (byte) 25, 66);
            strings[6] = Cipher5.decodeFifth("", (byte) 25, 69);
            strings[7] = Cipher12.decodeFourth("", (byte) 25, 68);
            strings[8] = Cipher13.decodeThird("", (byte) 25, 67);
            strings[9] = ErrorTextDecoder.decodeFourth("", (byte) 25, 68);
            strings[10] = Cipher6.decodeFifth("", (byte) 25, 69);
            strings[11] = ErrorTextDecoder.decodeSixth("", (byte) 25, 70);
            strings[12] = ErrorTextDecoder.decodeFirst("", (byte) 25, 65);
            strings[13] = StringDecoderB2.decodeSixth("", (byte) 25, 70);
            strings[14] = Cipher16.decodeFifth("", (byte) 25, 69);
            strings[15] = ByteStringDecoder.decodeSecond("", (byte) 25, 66);
            break;
          case 2:
            strings[0] = Cipher5.decodeFirst("", (byte) 25, 65);
            break;
          case 4:
            strings[0] = Cipher10.decodeThird("", (byte) 25, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public BungeeMessenger getMessenger() {
    // Casts core's messenger, so a messenger of another type raises ClassCastException here.
    return (BungeeMessenger) core.getMessenger();
  }

  @Override
  public String getId() {
    return core.id;
  }

  @Override
  public void shutdown() {
    // Clears enabled and hands the loader to PluginUnloader; unlike disable, it does not call
    // core.onDisable.
    enabled = false;
    PluginUnloader.unload(loader);
  }

  public void enable() {
    core.onEnable();
  }

  public ProxyServer getProxy() {
    return loader.getProxy();
  }

  public void disable() {
    // core.onDisable runs before enabled is cleared, so isEnabled still reports true while the
    // core shuts down.
    core.onDisable();
    enabled = false;
  }

  public BungeeScheduler getBungeeScheduler() {
    return (BungeeScheduler) core.getScheduler();
  }

  @Nullable
  public Map<String, ServerInfo> getServers() {
    // Invokes the method found at class init on the current proxy; the raw cast assumes it returns
    // a server map, and the result may be null.
    return (Map) Reflections.invoke(serversMethod, getProxy(), new Object[0]);
  }

  // Decrypts and caches the string at the given index; looked up reflectively by its name
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The decryption key is the caller's key XORed with two constants, so passing the wrong key
    // for an index fails or yields different text.
    long decodeKey = key ^ 0x5eL ^ 0x34aadcc08cfb5a78L;
    // Only the first call for an index decrypts; later calls return the cached String and ignore
    // the key they pass.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
        throw new RuntimeException(ByteStringDecoder.decodeSecond("", (byte) 118, 66));
      }
      byte[] secretKeyBytes = new byte[8];
      secretKeyBytes[0] = (byte) (decodeKey >>> 56);
      for (int k = 1; k < 8; k++) {
        secretKeyBytes[k] = (byte) (decodeKey << k * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(secretKeyBytes)),
          new IvParameterSpec(new byte[8]));
      // Base64-decodes strings[index] and decrypts it; an index outside 0 to 15 throws
      // ArrayIndexOutOfBoundsException.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])),
          StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  protected BootstrapArgument[] createProfiles() {
    // The zero-length array's runtime type is BotProfile[], so storing any other BootstrapArgument
    // into a returned array would throw ArrayStoreException.
    return new BotProfile[0];
  }

  public BungeeLoader getLoader() {
    return loader;
  }

  @Override
  public AntiBotLogger getPluginLogger() {
    return logger;
  }

  @Override
  public String getLabel() {
    return core.label;
  }

  // Bootstrap that links a string call site to the decoder method
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Finds a static method of this class with the descriptor held in the decoded text, adapts
      // it to the requested type with asType, and wraps it in a MutableCallSite; any failure
      // becomes a RuntimeException naming the site and type.
      return new MutableCallSite(lookup.findStatic(AbstractBootstrap.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderB2.decodeSixth("", (byte) 52, 70),
              AbstractBootstrap.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(Cipher6.decodeFirst("", (byte) 52, 65) + name
          + Cipher2.decodeThird("", (byte) 52, 67) + type.toString(), e);
    }
  }

  /**
   * The unchecked generic cast lets any Throwable, checked or not, leave a method that declares
   * none; the RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String serversMethodName(int p0, long p1) {
    // Each accessor reads its own Linkage cell, links a call site through bootstrapHandle on first
    // use, caches success or LinkageError with keep, then calls the target with (p0, p1) as index
    // and key; invokeExact needs the exact (int, long) String type that siteType supplies.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // This class's own lookup is passed, so bootstrap can find private static methods here.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        // The error is cached as well, so later calls rethrow it instead of retrying the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      // Whatever the target throws propagates unwrapped through Linkage.pass.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the bootstrap handle shared by every accessor, found by the (Lookup, String,
    // MethodType) Object type that bootstrap declares.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(AbstractBootstrap.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // failure converts reflective exceptions into matching LinkageErrors so they can be cached
        // and rethrown unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // get rethrows a cached error, so a failed lookup fails every later accessor too.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    // Must equal the type the call site's target ends up with, or Linkage.site rejects it with
    // WrongMethodTypeException.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String fallbackServersMethodName(int p0, long p1) {
    // Cell 2; called only when the name from cell 0 matched no ProxyServer method.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String missingServersMethodMessage(int p0, long p1) {
    // Cell 3; supplies the message for the class-init failure.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String addressConfigName(int p0, long p1) {
    // Cells 4 to 12 serve option 0 of getOption: file, section, path parts, separators, failure
    // text and mask text.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String addressSectionName(int p0, long p1) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String addressPathPrefix(int p0, long p1) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String addressPathSuffix(int p0, long p1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String hostPortSeparator(int p0, long p1) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String addressReadFailure(int p0, long p1) {
    // Cell 9; text returned instead of the list when reading the addresses fails.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String entrySeparator(int p0, long p1) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String maskedAddress(int p0, long p1) {
    // Cell 11; text shown in place of a local or reserved address.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String portSeparator(int p0, long p1) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String listSectionName(int p0, long p1) {
    // Cells 13 to 16 serve option 1 of getOption.
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String listConfigName(int p0, long p1) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String listAddressKey(int p0, long p1) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String listAddressSeparator(int p0, long p1) {
    // Cell 16, the last of the 17 cells Linkage allocates.
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily links call sites, caching either the linked value or the linkage error per cell
  private static final class Linkage {
    /**
     * One slot per cell index 0 to 16; slots start null and are set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so when threads race the first stored result wins
      // and every caller gets that one back.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cell holds a value or an error, so get either returns the value or rethrows the same
      // error object every time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
        // type equals arguments[2]; Errors pass through and other throwables are wrapped in
        // BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap with at least two parameters, the first a Lookup, runs it, and
        // passes the result through an identity handle of the class in arguments[2], which casts
        // it to that type.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is reused as is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Defaults to IncompatibleClassChangeError; access, missing-method and missing-field
      // failures get the more specific error type.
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
      // The new error's cause is the original's cause when one exists, else the original
      // exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Same unchecked rethrow as rethrow, used by the accessors to pass on whatever the call site
      // threw.
      throw (T) thrown;
    }
  }
}
