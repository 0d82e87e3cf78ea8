/*
 * Connects the Velocity proxy to AntiBotCore. The constructor builds the core, a PluginHost bridge
 * and an SLF4J logger adapter. The lifecycle methods forward to the core and set the enabled flag
 * from static values. resolve reports backend server addresses with ports, or the proxy's bound
 * port. The fixed text pieces in that report come from a static table of Base64 strings, decrypted
 * with DES on first use and cached by index. Each decrypt call site is linked once through method
 * handles and kept, together with any linkage failure, in an atomic array so later calls reuse it.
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

public class VelocityAntiBotBootstrap implements LoaderBootstrap, AntiBotPlatform, PlatformState {
   /**
    * Velocity-side loader that supplies the version, logger, data directory and ProxyServer this
    * class exposes.
    */
   private final VelocityLoader loader;
   /**
    * Package-private, so classes in this package can reach the core directly; getDelegate returns
    * the same instance.
    */
   final AntiBotCore core;
   /**
    * Returned by getStorage; it is built with a reference to this object.
    */
   private final PluginHost serviceBridge;
   private final PluginLogger loggerAdapter;
   /**
    * Reported by isEnabled and written only by load, reload and disable from static flags; enable
    * never changes it.
    */
   private boolean loaded;

   /**
    * PluginHost and AntiBotCore both receive this before loggerAdapter is assigned, so any call
    * from their constructors back into getPermissions returns null.
    */
   public VelocityAntiBotBootstrap(VelocityLoader loader, String pluginId) {
      this.loader = loader;
      this.serviceBridge = new PluginHost(this);
      this.core = new AntiBotCore(pluginId, loader.getVersion(), this);
      this.loggerAdapter = new Slf4jLogAdapter(loader.getLogger());
   }

   public void load() {
      // The flag is set before core.start(), so isEnabled already reflects it while the core
      // starts, and it stays set if start throws.
      loaded = loadFlag != 0;
      core.start();
   }

   @Override
   public void reload() {
      // Only refreshes the enabled flag from enableFlag; the core itself is not touched here.
      loaded = enableFlag != 0;
   }

   public void disable() {
      // The core is stopped before the flag changes, so isEnabled still reports the earlier value
      // during shutdown.
      core.stop();
      loaded = disableFlag != 0;
   }

   public void enable() {
      // Starts the core's second phase without touching loaded.
      core.start2();
   }

   public BotTaskScheduler getSharedState() {
      // The cast throws ClassCastException if the core's mode object is not a BotTaskScheduler;
      // getChannel goes through this method too.
      return (BotTaskScheduler) core.getMode();
   }

   public ChannelRegistrationHandler getSettings() {
      return (ChannelRegistrationHandler) core.getSettings2();
   }

   @Override
   public ConfigView getConfigManager() {
      // Same object as getSettings, seen through the ConfigView interface, so the same cast rule
      // applies.
      return getSettings();
   }

   protected PluginTask[] newHolderArray() {
      // The runtime element type is EntryDescriptor, so storing any other PluginTask subtype in
      // the returned array throws ArrayStoreException; the length comes from the static arraySize.
      return new EntryDescriptor[arraySize];
   }

   @Override
   public String toString() {
      return core.toString();
   }

   // 0: backend server addresses with ports, 1: port the proxy is bound to
   @Override
   public Object resolve(int option) {
      // Unknown options return null, and so does option 0 when the proxy has no registered
      // servers.
      switch (option) {
         case 0:
            // The raw Collection is cast per element in the loop, so an element that is not a
            // RegisteredServer fails there with ClassCastException.
            Collection servers = getProxy().getAllServers();
            if (servers != null && !servers.isEmpty()) {
               StringBuilder builder = new StringBuilder();
               for (RegisteredServer server : (Collection<RegisteredServer>) servers) {
                  InetSocketAddress address = server.getServerInfo().getAddress();
                  int resultId;
                  String formatted;
                  if (!address.isUnresolved()) {
                     InetAddress inetAddress = address.getAddress();
                     // Loopback, wildcard or any address matched by one of the three IpRange
                     // constants gets localCode; every other resolved address gets externalCode.
                     resultId = !inetAddress.isLoopbackAddress()
                              && !inetAddress.isAnyLocalAddress()
                              && !IpRange.ANY_V4.matches(inetAddress)
                              && !IpRange.ANY_V6.matches(inetAddress)
                              && !IpRange.ANY_ADDRESS.matches(inetAddress)
                           ? externalCode
                           : localCode;
                     formatted = inetAddress.getHostAddress();
                  } else {
                     resultId = unresolvedCode;
                     String host = address.getHostName();
                     if (host != null) {
                        try {
                           // InetAddress.getByName does a blocking name lookup on the calling
                           // thread, once per unresolved server on every call.
                           formatted = InetAddress.getByName(host).getHostAddress();
                        } catch (UnknownHostException e) {
                           // When the lookup fails, the raw host name is kept as the formatted
                           // text.
                           resultId = lookupFailCode;
                           formatted = host;
                        }
                     } else {
                        resultId = nullHostCode;
                        formatted = host;
                     }
                  }

                  // A separator is appended only when text already exists, so it appears between
                  // entries and never before the first.
                  if (builder.length() > 0) {
                     builder.append(decryptSite0(sourceMaskJ & keyMaskK, keyMaskL));
                  }

                  // Only a zero code prints the address itself; any non-zero code puts fixed
                  // decrypted text in its place, and the port is still appended after it.
                  if (resultId != 0) {
                     builder.append(decryptSite1(reversedMin, keyMaskN));
                  } else {
                     builder.append(formatted);
                  }

                  // Decrypted text between the address part and the port, followed by the numeric
                  // port.
                  builder.append(decryptSite2(pageSizeFlag, keyMaskP ^ keyMaskQ));
                  builder.append(address.getPort());
               }

               return builder.toString();
            }
            break;
         case 1:
            // The int port is autoboxed to Integer to fit the Object return type.
            return getProxy().getBoundAddress().getPort();
         default:
            break;
      }
      return null;
   }

   @Override
   public Object getPlugin() {
      return getLoader();
   }

   @Override
   public String getName2() {
      return loader.getVersion();
   }

   protected void reloadPlatform() {
      // Each platform hook forwards to the core's module only when isModuleLoaded is true;
      // otherwise it does nothing.
      if (core.isModuleLoaded()) {
         core.getModule().reloadPlatform();
      }
   }

   protected void stopPlatform() {
      if (core.isModuleLoaded()) {
         core.getModule().stopPlatform();
      }
   }

   protected void startPlatform() {
      if (core.isModuleLoaded()) {
         core.getModule().startPlatform();
      }
   }

   protected void shutdownPlatform() {
      if (core.isModuleLoaded()) {
         core.getModule().shutdownPlatform();
      }
   }

   @Override
   public AntiBotCore getDelegate() {
      return core;
   }

   public VelocityLoader getLoader() {
      return loader;
   }

   @Override
   public PluginStorage getStorage() {
      return serviceBridge;
   }

   @Override
   public File getFile() {
      return loader.getDataDirectory();
   }

   @Override
   public String getIdentifier() {
      return core.pluginId;
   }

   @Override
   public PluginLogger getPermissions() {
      // Despite its name, returns the logger adapter built in the constructor.
      return loggerAdapter;
   }

   public ProxyServer getProxy() {
      return loader.getServer();
   }

   @Override
   public TaskScheduler getChannel() {
      return getSharedState();
   }

   @Override
   public boolean isEnabled() {
      return loaded;
   }

   /**
    * Static values for the lifecycle flags, result codes, array sizes and the int/long arguments
    * passed to the decrypt sites, set in declarations or in the static block.
    */
   private static int pageSizeFlag;
   private static int cacheSize;
   private static int unresolvedCode;
   private static String[] encryptedStrings;
   private static int nullHostCode;
   private static String[] decryptedStrings;
   private static int bufferSize;
   /**
    * Declaration initializers like this one run before the static block, in textual order.
    */
   private static int arraySize = Integer.reverse(0);
   private static long keyMaskQ;
   private static long keyMaskL;
   private static long keyMaskP;
   private static int reversedMin;
   private static int localCode;
   private static int keyMaskK;
   /**
    * With int operands, x >>> n | x << -n (written here with ~n + 1, which equals -n) is a right
    * rotation, the same as Integer.rotateRight; Java uses only the low five bits of the shift
    * distance, and & ~0 leaves the value unchanged.
    */
   private static int loadFlag = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
   private static int enableFlag;
   private static long keySeed;
   private static int externalCode;
   private static long keyMaskN;
   private static int lookupFailCode;
   private static int disableFlag = Integer.reverse(0);
   private static int sourceMaskJ;

   static {
      // The same rotation pattern computes each int below; Integer.reverse and Long.reverse
      // reverse the bit order of their argument.
      enableFlag = (0 >>> 227 | 0 << -227) & ~0;
      localCode = 65536 >>> 208 | 65536 << -208;
      externalCode = 0 >>> 36 | 0 << -36;
      unresolvedCode = Integer.reverse(0);
      nullHostCode = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
      lookupFailCode = 262144 >>> 50 | 262144 << ~50 + 1;
      sourceMaskJ = Integer.reverse(0);
      keyMaskK = -1 >>> 24 | -1 << ~24 + 1;
      keyMaskL = Long.reverse(3311728925248230803L);
      reversedMin = Integer.reverse(Integer.MIN_VALUE);
      keyMaskN = Long.reverse(3311728925248230803L);
      pageSizeFlag = (4 >>> 65 | 4 << ~65 + 1) & ~0;
      keyMaskP = Long.reverse(-3461684914316995181L);
      keyMaskQ = Long.reverse(-2161727821137838080L);
      cacheSize = 96 >>> 133 | 96 << -133;
      bufferSize = 24576 >>> 237 | 24576 << -237;
      // Both tables must exist before loadEncryptedStrings writes into encryptedStrings; their
      // lengths bound the indexes that a() accepts.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[bufferSize];
      // Runs last because it fills encryptedStrings; anything it throws escapes class
      // initialization.
      loadEncryptedStrings();
   }

   // Bootstrap for the string call sites: links them to the static decryptor "a"
   private static Object linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class by name and descriptor, adapts it with asType to
         // the requested call type, and wraps it in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(VelocityAntiBotBootstrap.class,
                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(HintText.A("", (byte)94, 65),
                         VelocityAntiBotBootstrap.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message includes the
         // requested name and type, with the original exception as cause.
         throw new RuntimeException(ConfigMessage.E("", (byte)94, 69) + name
                 + BootstrapMessages.B("", (byte)94, 66) + type.toString(), e);
      }
   }

   // Fills the table of encrypted strings that the decryptor reads from
   private static void loadEncryptedStrings() {
      try {
         // The DES key is keySeed XORed with a fixed constant; a() derives its key from its seed
         // argument in the same way.
         keySeed = -3915471258850316301L;
         long key = keySeed ^ 0x49b0489e39035b90L;
         // Cipher and key factory are obtained by algorithm name; if either name is unavailable,
         // the exception reaches the catch below.
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // The 64-bit key is split big-endian: byte 0 is the top eight bits, and byte i is taken
         // by shifting left 8·i bits and then right 56, so i = 1 yields the second-highest byte.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The loop body runs once, with index 0, and fills table slots 0 to 2.
         for (int index = 0; index < 1; index++) {
            switch(index) {
               case 0:
                  encryptedStrings[0] = HintText.C("", (byte)68, 67);
                  encryptedStrings[1] = EncodedTextF.F("", (byte)68, 70);
                  encryptedStrings[2] = EncodedTextE.D("", (byte)68, 68);
                  break;
               case 1:
                  encryptedStrings[0] = EncodedTextE.B("", (byte)68, 66);
                  encryptedStrings[1] = ErrorTextTable.C("", (byte)68, 67);
                  encryptedStrings[2] = CipherStrings.A("", (byte)68, 65);
                  break;
               case 2:
                  encryptedStrings[0] = ProtocolStrings.C("", (byte)68, 67);
                  break;
               case 4:
                  encryptedStrings[0] = EncodedTextI.F("", (byte)68, 70);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         // Rethrows the original throwable without wrapping; in a static initializer, a non-Error
         // reaches callers as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key mixes the caller's seed with two constants, so different seeds give different DES
      // keys for the same slot.
      long key = seed ^ 0x47L ^ 0x49b0489e39035b90L;
      // The check and the store are not synchronized, so concurrent first calls may each decrypt
      // the same slot and write it.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The exception is replaced by a RuntimeException that carries no cause.
            throw new RuntimeException(EncodedTextA.C("", (byte)71, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // An index outside the table throws ArrayIndexOutOfBoundsException, and an empty
         // encrypted slot makes the Base64 decode throw NullPointerException.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked throwable escape undeclared; the RuntimeException return
      // type exists only so callers can write throw rethrow(...).
      throw (T) thrown;
   }

   private static String decryptSite0(int t, long v0) {
      AtomicReferenceArray array = CallSiteLinker.cells;
      // Cell 0 caches this site's linked CallSite, or the LinkageError from linking it, so linking
      // happens at most once.
      CallSiteLinker result = (CallSiteLinker)array.get(0);
      if (result == null) {
         try {
            // A BootstrapMethodError from site(), or an error cached by bootstrapHandle, is a
            // LinkageError and is stored here, so later calls rethrow it without relinking.
            result = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            result = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)result.get();
         MethodHandle handle = site.getTarget();
         // invokeExact needs exactly (int, long)String; site() has already checked the target
         // against stringSiteType, so a mismatch fails at link time instead.
         return (String)handle.invokeExact(t, v0);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      AtomicReferenceArray array = CallSiteLinker.cells;
      // Cell 1 holds the bootstrap method handle that all three decrypt sites share.
      CallSiteLinker result = (CallSiteLinker)array.get(1);
      if (result == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(VelocityAntiBotBootstrap.class, "", bootstrapType());
            result = CallSiteLinker.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted to the matching LinkageError before
            // caching, so every cached failure has one type.
            result = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            result = CallSiteLinker.keep(1, null, error);
         }
      }

      // get() rethrows a cached error on every call instead of returning null.
      return (MethodHandle)result.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType stringSiteType() {
      // Must stay identical to the (int, long) argument shape and String result used by the three
      // invokeExact calls.
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static String decryptSite1(int t, long v0) {
      AtomicReferenceArray array = CallSiteLinker.cells;
      // Same linking scheme as decryptSite0, but with its own cell, 2.
      CallSiteLinker result = (CallSiteLinker)array.get(2);
      if (result == null) {
         try {
            result = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            result = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         CallSite site = (CallSite)result.get();
         MethodHandle handle = site.getTarget();
         return (String)handle.invokeExact(t, v0);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptSite2(int t, long v0) {
      AtomicReferenceArray array = CallSiteLinker.cells;
      // Same linking scheme again, using cell 3.
      CallSiteLinker result = (CallSiteLinker)array.get(3);
      if (result == null) {
         try {
            result = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            result = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         CallSite site = (CallSite)result.get();
         MethodHandle handle = site.getTarget();
         return (String)handle.invokeExact(t, v0);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, so each cell records one
    * outcome permanently.
    */
   private static final class CallSiteLinker {
      /**
       * One cell each for decryptSite0, the bootstrap handle, decryptSite1 and decryptSite2.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored result; a racing thread gets that stored
         // winner back, so all threads share one call site.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // A result that is not a CallSite, or whose target type differs from the requested
            // type, throws here and is then wrapped in BootstrapMethodError by the catch below.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // Requires a bootstrap whose first parameter is a Lookup; the result is passed through
            // an identity handle of the class given as argument 2, which converts it to that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class type = (Class)arguments[2];
               return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their matching errors, and other
         // exceptions become IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as rethrow(); it never returns normally.
         throw (T) thrown;
      }
   }
}
