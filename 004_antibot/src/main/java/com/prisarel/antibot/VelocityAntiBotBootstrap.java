/*
 * Adapts the anti-bot core to a Velocity proxy: the constructor builds an AntiBotBootstrap core, a
 * VelocityBridge event handler and a logger wrapper, and lifecycle calls (load, enable, disable,
 * the module hooks) are forwarded to that core. getValue reports either a joined list of backend
 * server host and port entries or the proxy's bound port. A few separator and placeholder strings
 * come from a small static table. Its entries are Base64 ciphertexts decrypted on first use by a,
 * cached, and reached through the three decrypt helpers. Each helper links a call site once and
 * stores the result, or the link error, in CallSiteCache's four-cell array.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Acts as the loader bootstrap, the plugin object the core talks to, and a buffer writer, so the
 * core sees the proxy only through these methods.
 */
public class VelocityAntiBotBootstrap implements LoaderBootstrap, BotPlugin, BufferWriter {
   private static int separatorCode;
   private static int stringCount;
   private static int disabledState;
   private static int clearedState;
   private static long maskKeyLow;
   private static int nullSeparatorIndex;
   private static int cacheSize;
   private static long stringKey;
   /**
    * Set only by load, disable and markDisabled; isEnabled reads it.
    */
   private boolean enabled;
   /**
    * Package-visible so other classes can reach the core directly; most public methods here just
    * delegate to it.
    */
   final AntiBotBootstrap core;
   private static int nullAddressIndex;
   private final MessageLogger2 logger;
   private final VelocityLoader loader;
   private static long keyPart;
   /**
    * Holds plaintext per table index; a null slot means that index has not been decrypted yet.
    */
   private static String[] decryptedCache;
   private final VelocityBridge eventHandler;
   private static long maskKey;
   private static int slotCount;
   private static int nullHostIndex;
   private static int unresolvedIndex;
   /**
    * Filled by initStrings during class loading, so it must be allocated in the static block
    * before initStrings runs.
    */
   private static String[] encryptedStrings;
   private static int defaultEnabled = 1024 >>> 170 | 1024 << ~170 + 1;
   private static int localAddressCode;
   private static long maskKeyHigh;
   private static long maskKey2;
   private static int portSeparatorCode;
   private static int remoteAddressCode;

   // Constants are stored in scrambled form and computed when the class loads.
   static {
      // Each "x >>> n | x << -n" form (or ~n + 1, which equals -n) rotates x right by n mod 32,
      // and Integer.reverse or Long.reverse reverses bit order. For example, 384 rotated right by
      // 167 mod 32 = 7 gives 3, so both tables get three entries; zero stays zero under either
      // operation.
      disabledState = (0 >>> 251 | 0 << -251) & ~0;
      slotCount = 0 >>> 41 | 0 << -41;
      clearedState = Integer.reverse(0);
      localAddressCode = Integer.reverse(Integer.MIN_VALUE);
      remoteAddressCode = 0 >>> 187 | 0 << -187;
      nullAddressIndex = Integer.reverse(0);
      nullHostIndex = Integer.reverse(Integer.MIN_VALUE);
      unresolvedIndex = 512 >>> 73 | 512 << ~73 + 1;
      nullSeparatorIndex = Integer.reverse(0);
      maskKey = Long.reverse(-5014392630048704306L);
      maskKeyLow = Long.reverse(-7493989779944505344L);
      portSeparatorCode = (128 >>> 167 | 128 << -167) & ~0;
      keyPart = Long.reverse(-5014392630048704306L);
      maskKeyHigh = Long.reverse(-7493989779944505344L);
      separatorCode = 16384 >>> 109 | 16384 << ~109 + 1;
      maskKey2 = Long.reverse(2479597149895801038L);
      cacheSize = 384 >>> 167 | 384 << -167;
      stringCount = 25165824 >>> 23 | 25165824 << -23;
      // Both arrays must exist before initStrings writes into encryptedStrings and before any
      // decrypt helper reads decryptedCache.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[stringCount];
      initStrings();
   }

   public void load() {
      // Starts the core only after the flag is set, so code the core runs during start2 already
      // sees the new enabled state.
      this.enabled = defaultEnabled != 0;
      this.core.start2();
   }

   public VelocityLoader getLoader() {
      return this.loader;
   }

   public TaskScheduler getSettings() {
      // The cast fails with ClassCastException if the core's scheduler is not a TaskScheduler.
      return (TaskScheduler)this.core.getScheduler();
   }

   public VelocityAntiBotBootstrap(VelocityLoader loader, String name, ResourceLoader resourceLoader) {
      this.loader = loader;
      // Both the bridge and the core receive this before logger is assigned, so a getLogger call
      // made during either constructor returns null.
      this.eventHandler = new VelocityBridge(this);
      this.core = new AntiBotBootstrap(name, loader.getVersion(), resourceLoader, this);
      this.logger = new LoggerWrapper(loader.getLogger());
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   public void disable() {
      // The core is stopped before the flag is cleared, so isEnabled still reports true while stop
      // runs.
      this.core.stop();
      this.enabled = disabledState != 0;
   }

   @Override
   public File getDataDirectory() {
      return this.loader.getDataDirectory();
   }

   protected FileStorage[] createSlots() {
      // Returns a zero-length array, as slotCount is zero.
      return new AuthProfile[slotCount];
   }

   public ProxyServer getProxy() {
      return this.loader.getServer();
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is folded with two fixed constants; the resulting 64 bits become the DES
      // key, so the same index must always be passed the same key.
      long mixedKey = key ^ 0x19L ^ 0xf0db24c377f88dd5L;
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Lookup failure is turned into an unchecked exception, so a missing cipher provider
            // surfaces when a string is first needed.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsE.decode("", (byte)66, 65));
         }

         byte[] keyBytes = new byte[8];
         // Splits the 64-bit key big-endian: byte 0 is bits 63 to 56, and position p takes bits
         // (63 - 8p) down to (56 - 8p) by shifting left 8p and then keeping the top eight bits.
         keyBytes[0] = (byte)(int)(mixedKey >>> 56);

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)(int)(mixedKey << position * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the DES block size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted and read as UTF-8; later calls return the
         // cached string without touching the cipher.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   public void enable() {
      this.core.enable();
   }

   protected void shutdownCore() {
      // Each module hook here and below does nothing when the core has no module loaded.
      if (this.core.hasModule()) {
         this.core.getModule().shutdown();
      }

   }

   @Override
   public String toString() {
      return this.core.toString();
   }

   public ChannelMessageRegistrar getCore() {
      // The cast fails with ClassCastException if the core's registrar is not a
      // ChannelMessageRegistrar.
      return (ChannelMessageRegistrar)this.core.getRegistrar();
   }

   protected void reloadCore() {
      if (this.core.hasModule()) {
         this.core.getModule().clearCache();
      }

   }

   @Override
   public MessageHandler getRuntime() {
      return this.getCore();
   }

   protected void startCore() {
      if (this.core.hasModule()) {
         this.core.getModule().flush();
      }

   }

   @Override
   public Object getValue(int type) {
      // Type 0 gives the server list as a String, type 1 the bound port as an Integer, and any
      // other type, or type 0 with no servers, gives null.
      switch (type) {
         case 0: {
            Collection servers = this.getProxy().getAllServers();
            if (servers != null && !servers.isEmpty()) {
               StringBuilder builder = new StringBuilder();
               for (RegisteredServer server : (Collection<RegisteredServer>)servers) {
                  InetSocketAddress address = server.getServerInfo().getAddress();
                  // non-zero when the host is replaced by a placeholder
                  int masked;
                  String host;
                  if (!address.isUnresolved()) {
                     InetAddress resolved = address.getAddress();
                     // Loopback, wildcard and the three AddressRanges matches choose
                     // localAddressCode, which is Integer.reverse(Integer.MIN_VALUE) = 1, so those
                     // hosts are hidden; any other resolved address chooses remoteAddressCode,
                     // which is 0, and is shown.
                     masked = !resolved.isLoopbackAddress() && !resolved.isAnyLocalAddress()
                           && !AddressRanges.secondRange.matches(resolved)
                           && !AddressRanges.firstRange.matches(resolved)
                           && !AddressRanges.thirdRange.matches(resolved) ? remoteAddressCode
                           : localAddressCode;
                     host = resolved.getHostAddress();
                  } else {
                     // An unresolved address starts out shown; it is hidden if it has no host name
                     // (nullHostIndex is 1) or if the lookup throws (unresolvedIndex is 1).
                     masked = nullAddressIndex;
                     host = address.getHostName();
                     if (host == null) {
                        masked = nullHostIndex;
                     } else {
                        try {
                           // A successful lookup replaces the name with its numeric address, so
                           // resolvable names are printed the same way as resolved ones.
                           host = InetAddress.getByName(host).getHostAddress();
                        } catch (UnknownHostException e) {
                           masked = unresolvedIndex;
                        }
                     }
                  }

                  if (builder.length() > 0) {
                     // The separator goes before every entry except the first, so n servers yield
                     // n - 1 separators and no trailing one.
                     builder.append(decryptSeparator(nullSeparatorIndex, maskKey ^ maskKeyLow));
                  }

                  if (masked != 0) {
                     // The placeholder stands in for the host only; the port is still appended
                     // below.
                     builder.append(decryptPlaceholder(portSeparatorCode, keyPart ^ maskKeyHigh));
                  } else {
                     builder.append(host);
                  }

                  // Every entry ends as host (or placeholder), the table's port separator, then
                  // the port number.
                  builder.append(decryptPortSeparator(separatorCode, maskKey2));
                  builder.append(address.getPort());
               }

               return builder.toString();
            }
            break;
         }
         case 1:
            // Reports the port the proxy itself listens on, not a backend's.
            return this.getProxy().getBoundAddress().getPort();
         default:
            break;
      }

      return null;
   }

   @Override
   public AntiBotBootstrap sink() {
      return this.core;
   }

   @Override
   public TaskScheduler2 getScheduler() {
      return this.getSettings();
   }

   @Override
   public Object getPlatform() {
      return this.getLoader();
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Links to a static method of this class with a fixed descriptor and wraps it in a
         // MutableCallSite, adapted with asType to the type the caller asked for;
         // CallSiteCache.site then checks that type.
         return new MutableCallSite(lookup.findStatic(VelocityAntiBotBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsD.restore("", (byte)104, 70), VelocityAntiBotBootstrap.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown unchecked with the requested name and type
         // in the message.
         throw new RuntimeException(StringDecryptorP.unscramble("", (byte)104, 67) + name + DescriptorDecoder.reveal("", (byte)104, 69) + type.toString(), e);
      }
   }

   // Fills the encrypted string table and prepares the cipher.
   private static void initStrings() {
      try {
         stringKey = 8294567930624120413L;
         // Derives the table key the same way a derives per-string keys: XOR with the fixed
         // constant, then big-endian bytes for DESKeySpec.
         long key = stringKey ^ 0xf0db24c377f88dd5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)(int)(key << position * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Rounds is 1, so only round 0 runs.
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch(round) {
            case 0:
               // Round 0 fills all three table slots with the encoded text that a later decrypts
               // on demand.
               encryptedStrings[0] = BootstrapTextsD.unscramble("", (byte)86, 67);
               encryptedStrings[1] = BitDecoder.decode("", (byte)86, 65);
               encryptedStrings[2] = GuiTexts.reveal("", (byte)86, 69);
               break;
            case 1:
               encryptedStrings[0] = ArrayDecoder.decode("", (byte)86, 65);
               encryptedStrings[1] = CaptchaTexts.unmask("", (byte)86, 68);
               encryptedStrings[2] = MessageStringDC.restore("", (byte)86, 70);
               break;
            case 2:
               encryptedStrings[0] = DescriptorDecoder.restore("", (byte)86, 70);
               break;
            case 4:
               encryptedStrings[0] = DescriptorTexts.decrypt("", (byte)86, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable undeclared) {
         // Rethrows the original throwable unwrapped; rethrow's generic cast lets a checked
         // exception leave without a throws clause.
         throw rethrow(undeclared);
      }
   }

   @Override
   public String getName() {
      return this.core.pluginName;
   }

   protected void refreshCore() {
      if (this.core.hasModule()) {
         this.core.getModule().refresh();
      }

   }

   @Override
   public MessageLogger2 getLogger() {
      return this.logger;
   }

   @Override
   public void markDisabled() {
      this.enabled = clearedState != 0;
   }

   @Override
   public ServerBridge getBridge() {
      return this.eventHandler;
   }

   @Override
   public String getVersion() {
      return this.loader.getVersion();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decryptSeparator(int index, long key) {
      // Cell 0 holds this helper's call site; once linked, or once linking has failed, later calls
      // skip bootstrapping.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError during linking is stored, so every later call rethrows the same error
            // instead of retrying.
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String type, which site already verified
         // against decryptType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Passes any throwable from the target through unchanged, without declaring it.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            // Cell 1 caches the bootstrap method handle shared by all three decrypt helpers.
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VelocityAntiBotBootstrap.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is first mapped to the matching LinkageError so it can be
            // cached like the other link errors.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches bootstrap's signature (Lookup, String, MethodType) returning Object, which
      // findStatic needs to locate it.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // Matches a's (int, long) String signature, the shape every decrypt call site must have.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptPlaceholder(int index, long key) {
      // Cell 2 holds the placeholder call site; the logic mirrors decryptSeparator.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decryptPortSeparator(int index, long key) {
      // Cell 3 holds the port-separator call site; the logic mirrors decryptSeparator.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      /**
       * One cell per cached link: 0, 2 and 3 for the decrypt call sites, 1 for the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first entry stored in a cell; a thread that loses the race
         // returns the winner, so all callers share one call site or one error.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access rather than cleared.
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // Arguments are passed in the order lookup, name, type, so args[2] is the expected
            // MethodType.
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }

            // Rejects a call site whose target type differs from the requested type; otherwise the
            // later invokeExact could fail.
            if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return value;
         } catch (Error error) {
            // Errors pass through as they are; other throwables are wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires a handle taking at least two parameters with a Lookup first before invoking
            // it.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // The identity handle on args[2] casts the bootstrap's result to that class, failing
            // if it does not fit.
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError already wrapped inside the reflective exception is returned as it is.
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
         }

         // The instanceof checks run in order, so the last matching one picks the error class;
         // anything unmatched stays IncompatibleClassChangeError.
         if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
         }

         if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
         }

         // The cause is the wrapped cause when one exists, otherwise the reflective exception
         // itself.
         error.initCause(cause.getCause() == null ? cause : cause.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
