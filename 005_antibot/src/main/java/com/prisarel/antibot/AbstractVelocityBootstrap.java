/*
 * Connects a Velocity loader to the anti-bot core and answers the core's platform questions. The
 * constructor wires the loader, an AntiBotProxyHandler, an AntiBotBootstrap core and a logger
 * adapter. load, enable and disable forward to the core in that order of the lifecycle. The notify
 * and tick methods pass events on only while the core is active. describeServers reports the
 * backend servers and the bound port. Its text pieces come from a static table that is decrypted
 * lazily through cached call sites and a DES cipher.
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
 * Subclasses supply only the proxy commands. Every other platform query is answered here from the
 * loader or the shared core.
 */
public abstract class AbstractVelocityBootstrap implements LoaderBootstrap, DatabaseType, PacketSink {
   /**
    * Set by load, reload and disable from the static flag constants. It has no other writer, so
    * isEnabled reflects the most recent of those three calls.
    */
   private boolean enabled;
   /**
    * Cache of decrypted strings, filled on first use by a and indexed like encryptedStrings.
    */
   private static String[] decodedStrings;
   private static int decodedCount;
   private final MessageLogger logger;
   private static int disabledFlag;
   private static long keyA;
   private static int hostSeparatorIndex;
   private static int portSeparatorMask;
   private static long cipherKey;
   private static int lookupFailFlag;
   /**
    * Base64 cipher text that a decrypts; reset fills it during static initialisation.
    */
   private static String[] encryptedStrings;
   private static int noHostFlag;
   /**
    * Package-visible so that code in this package can reach the core without going through
    * getCore.
    */
   final AntiBotBootstrap core;
   /**
    * Handed out by getDescription. It receives this bootstrap, so it can call back into the
    * platform methods.
    */
   private final AntiBotProxyHandler hooks;
   private static int portMask;
   private static int localAddressFlag;
   private static long separatorKey;
   private static int separatorIndex;
   private static int unresolvedFlag;
   private static long portKey;
   private static int enabledFlag;
   private static int encryptedCount;
   private final VelocityLoader loader;
   private static long keyB;
   private static int remoteAddressFlag;
   /**
    * Works out to 1: 524288 is 2^19, the shift by 51 uses 51 mod 32 = 19 and gives 1, and the
    * shift by -51 uses 13 and pushes the bit out. load therefore sets enabled to true.
    */
   private static int loadFlag = 524288 >>> 51 | 524288 << ~51 + 1;

   static {
      // disabledFlag and enabledFlag come out as 0, so disable and reload both store false.
      disabledFlag = (0 >>> 78 | 0 << ~78 + 1) & ~0;
      enabledFlag = Integer.reverse(0);
      // Integer.reverse(MIN_VALUE) is 1 and reverse(0) is 0. This gives remoteAddressFlag = 1,
      // localAddressFlag = 0, unresolvedFlag = 0 and noHostFlag = 1, which describeServers
      // compares against 0.
      remoteAddressFlag = Integer.reverse(Integer.MIN_VALUE);
      localAddressFlag = Integer.reverse(0);
      unresolvedFlag = (0 >>> 208 | 0 << ~208 + 1) & ~0;
      noHostFlag = Integer.reverse(Integer.MIN_VALUE);
      // Shifts by 204 and -204 act as 12 and 20, so 4096 >>> 12 is 1 and 4096 << 20 overflows to
      // 0. lookupFailFlag is 1.
      lookupFailFlag = 4096 >>> 204 | 4096 << -204;
      // separatorIndex is 0 and hostSeparatorIndex is 1. separatorKey and portKey are built from
      // the same constant, so they are equal.
      separatorIndex = (0 >>> 69 | 0 << ~69 + 1) & ~0;
      separatorKey = Long.reverse(5096191843931110810L);
      hostSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
      keyA = Long.reverse(772736201655434650L);
      keyB = Long.reverse(5476377146882523136L);
      // Shifts by 155 and -155 act as 27 and 5, which gives 2 | 0 = 2. portMask works out to -1,
      // so portSeparatorMask & portMask passed to decodeSite2 is 2.
      portSeparatorMask = (268435456 >>> 155 | 268435456 << ~155 + 1) & ~0;
      portMask = (-1 >>> 140 | -1 << ~140 + 1) & ~0;
      portKey = Long.reverse(5096191843931110810L);
      // Both counts work out to 3, giving three table slots, one for each decode index 0, 1 and 2
      // used by describeServers.
      decodedCount = Integer.reverse(-1073741824);
      encryptedCount = (3145728 >>> 116 | 3145728 << ~116 + 1) & ~0;
      decodedStrings = new String[decodedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run after the arrays are allocated because reset writes into encryptedStrings.
      reset();
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * The core is built last but one because it receives this object and the loader's version. The
    * logger adapter wraps the loader's logger.
    */
   public AbstractVelocityBootstrap(VelocityLoader loader, String name, ResourceLocator resourceLocator) {
      this.loader = loader;
      this.hooks = new AntiBotProxyHandler(this);
      this.core = new AntiBotBootstrap(name, loader.getVersion(), resourceLocator, this);
      this.logger = new LoggerAdapter2(loader.getLogger());
   }

   public void enable() {
      this.core.start2();
   }

   @Override
   public Object describeServers(int placeholder) {
      // Selector 0 yields a text list of backend servers, selector 1 the proxy's bound port. Any
      // other selector, or a null or empty server list, yields null.
      switch (placeholder) {
         case 0:
            Collection<RegisteredServer> servers = this.getProxy().getAllServers();
            if (servers != null && !servers.isEmpty()) {
               StringBuilder builder = new StringBuilder();

               for (RegisteredServer server : servers) {
                  InetSocketAddress address = server.getServerInfo().getAddress();
                  String host;
                  int flags;
                  if (!address.isUnresolved()) {
                     InetAddress addr = address.getAddress();
                     // A resolved address gets flag 0, and so its literal host is printed, only
                     // when it is not loopback, not the any-local address and not in any of the
                     // three CidrRange ranges. Otherwise it gets 1 and its host is masked.
                     flags = !addr.isLoopbackAddress() && !addr.isAnyLocalAddress() && !CidrRange.DEFAULT_RANGE.contains(addr) && !CidrRange.SECOND_RANGE.contains(addr) && !CidrRange.THIRD_RANGE.contains(addr)
                        ? localAddressFlag
                        : remoteAddressFlag;
                     host = addr.getHostAddress();
                  } else {
                     // An unresolved address starts at 0. It becomes 1 when it has no host name or
                     // the lookup fails. A successful lookup keeps 0 and prints the resolved IP
                     // without the range checks above.
                     flags = unresolvedFlag;
                     host = address.getHostName();
                     if (host == null) {
                        flags = noHostFlag;
                     } else {
                        try {
                           host = InetAddress.getByName(host).getHostAddress();
                        } catch (UnknownHostException e) {
                           flags = lookupFailFlag;
                        }
                     }
                  }

                  // The table entry 0 string goes only between entries, never before the first
                  // one.
                  if (builder.length() > 0) {
                     builder.append(decodeSite0(separatorIndex, separatorKey));
                  }

                  if (flags != 0) {
                     builder.append(decodeSite1(hostSeparatorIndex, keyA ^ keyB));
                  } else {
                     builder.append(host);
                  }

                  // The table entry 2 string always goes before the port, whatever the flag.
                  builder.append(decodeSite2(portSeparatorMask & portMask, portKey));
                  builder.append(address.getPort());
               }

               return builder.toString();
            }
            break;
         case 1:
            return this.getProxy().getBoundAddress().getPort();
         default:
            break;
      }
      return null;
   }

   @Override
   public MessageLogger getLogger3() {
      return this.logger;
   }

   @Override
   public File getDataDirectory() {
      return this.loader.getDataDirectory();
   }

   @Override
   public TaskScheduler2 getSettings(boolean createIfAbsent) {
      return this.getSettingsHandle(createIfAbsent);
   }

   @Override
   public StorageConfig getServerHandle() {
      return this.getClassLoader3();
   }

   @Override
   public String getVersion() {
      return this.core.name;
   }

   public ProxyServer getProxy() {
      return this.loader.getServer();
   }

   /**
    * The cast assumes the core's session object is a ChannelManager. Any other type throws
    * ClassCastException.
    */
   public ChannelManager getClassLoader3() {
      return (ChannelManager)this.core.requireSession();
   }

   @Override
   public String getVersion2() {
      return this.loader.getVersion();
   }

   // Fills the table of encrypted string constants.
   private static void reset() {
      try {
         cipherKey = 6466468868716141904L;
         // The local variable shadows the static field. The effective key is the stored constant
         // XORed with a second constant, the same one that a mixes into its seeds.
         long cipherKey = com.prisarel.antibot.AbstractVelocityBootstrap.cipherKey ^ 0x995ecd844d4fab5aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(cipherKey >>> 56);
         int index = 1;

         while (true) {
            if (index >= 8) {
               // Mode 2 is Cipher.DECRYPT_MODE. The cipher is only initialised here, and the table
               // entries below come from the separate decrypt helpers.
               cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               // With block fixed at 1 the inner loop runs once, with counter 0, and then returns.
               int block = 1;
               int counter = 0;

               while (true) {
                  if (counter >= block) {
                     return;
                  }

                  switch (counter) {
                     case 0:
                        encryptedStrings[0] = DecoderFour.decrypt("", (byte)98, 65);
                        encryptedStrings[1] = StringCipherF.decrypt("", (byte)98, 67);
                        encryptedStrings[2] = MessageDecoder10.decrypt("", (byte)98, 70);
                        break;
                     case 1:
                        encryptedStrings[0] = MessageDecoder8.decrypt("", (byte)98, 65);
                        encryptedStrings[1] = MessageDecoder6.decrypt("", (byte)98, 68);
                        encryptedStrings[2] = DecoderThree.decrypt("", (byte)98, 67);
                        break;
                     case 2:
                        encryptedStrings[0] = DecoderEleven.decrypt("", (byte)98, 68);
                     case 3:
                     default:
                        break;
                     case 4:
                        encryptedStrings[0] = MessageDecoder10.decryptAlternate("", (byte)98, 69);
                  }

                  counter++;
               }
            }

            // The key bytes are filled most significant first. For index 1 the shift left by 8
            // drops the top byte, and >>> 56 then keeps what was the second-highest byte.
            keyBytes[index] = (byte)(cipherKey << index * 8 >>> 56);
            index++;
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped. Because this runs from the static
         // initialiser, the class fails to initialise.
         throw rethrow(thrown);
      }
   }

   @Override
   public Object getPlugin() {
      return this.getLoader();
   }

   public void disable() {
      this.core.close();
      // disabledFlag is 0, so this always stores false after the core is closed.
      this.enabled = disabledFlag != 0;
   }

   // Decrypts and caches the string at the given index; linked by name from bootstrap.
   private static String a(int siteIndex, long seed)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
      // The per-call seed is XORed with 0x32 and the shared constant to form the 64-bit DES key.
      // The three decodeSite callers pass separatorKey, keyA ^ keyB and portKey.
      long key = seed ^ 0x32L ^ 0x995ecd844d4fab5aL;
      // Decryption and the cipher setup happen only on the first request for an index, and later
      // calls return the cached string.
      if (decodedStrings[siteIndex] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DecoderTen.decrypt("", (byte)33, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            // The key long is split into eight bytes in big-endian order, as in reset.
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted and read as UTF-8 before being cached.
         decodedStrings[siteIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[siteIndex])), StandardCharsets.UTF_8);
      }

      return decodedStrings[siteIndex];
   }

   protected void onTick() {
      if (this.core.isActive()) {
         this.core.getPending().onTick();
      }
   }

   // Links a call site to the string decryptor.
   private static Object bootstrap(MethodHandles.Lookup query, String expectedOwner, MethodType resolvedType) {
      try {
         // Looks up a static method of this class, using a descriptor that is itself decrypted.
         // asType adapts it to the requested type, and the adapted handle becomes the target of a
         // new MutableCallSite.
         return new MutableCallSite(
            query.findStatic(com.prisarel.antibot.AbstractVelocityBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTwo.decrypt("", (byte)3, 70), com.prisarel.antibot.AbstractVelocityBootstrap.class.getClassLoader()))
               .asType(resolvedType)
         );
      } catch (Exception e) {
         // The error message includes the requested owner and type so that a failed link can be
         // traced.
         throw new RuntimeException(DecoderNine.decrypt("", (byte)3, 67) + expectedOwner + DecoderTwelve.decrypt("", (byte)3, 70) + resolvedType.toString(), e);
      }
   }

   public VelocityTaskScheduler getSettingsHandle(boolean createIfAbsent) {
      // The cast assumes core.selectModule returns a VelocityTaskScheduler for either flag value.
      return (VelocityTaskScheduler)this.core.selectModule(createIfAbsent);
   }

   protected void notifyStop() {
      // The core's pending handler is reached only while the core is active. Before load or after
      // close the event is dropped.
      if (this.core.isActive()) {
         this.core.getPending().onStop();
      }
   }

   @Override
   public AntiBotBootstrap getCore() {
      return this.core;
   }

   protected void notifyReload() {
      if (this.core.isActive()) {
         this.core.getPending().onReload();
      }
   }

   @Override
   public String toString() {
      return this.core.toString();
   }

   public void load() {
      // loadFlag is 1, so enabled is true before the core's initialize runs.
      this.enabled = loadFlag != 0;
      this.core.initialize();
   }

   @Override
   public BotCheckHandler getDescription() {
      return this.hooks;
   }

   @Override
   public void reload() {
      // enabledFlag is 0, so reload leaves enabled false.
      this.enabled = enabledFlag != 0;
   }

   protected abstract ProxyCommand[] createCommands();

   protected void notifyShutdown() {
      if (this.core.isActive()) {
         this.core.getPending().onShutdown();
      }
   }

   public VelocityLoader getLoader() {
      return this.loader;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception leave a method that does not declare it. The
      // declared return type lets callers write throw rethrow(x).
      throw (T)thrown;
   }

   /**
    * Call sites are cached per caller: slot 0 here, slot 2 for decodeSite1, slot 3 for
    * decodeSite2, and slot 1 holds the shared bootstrap handle.
    */
   private static String decodeSite0(int index, long cipher) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later call throws the same error
            // without linking again.
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly (int, long)String.
         // CallSiteLinkage.site has already checked this against decodeSiteType.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, cipher);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Finds the static linking method once and caches it in slot 1. A reflective failure is turned
    * into the matching LinkageError and cached in its place.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(com.prisarel.antibot.AbstractVelocityBootstrap.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      // Must match the parameters of bootstrap, (Lookup, String, MethodType), with an Object
      // result.
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType decodeSiteType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   private static String decodeSite1(int index, long cipher) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, cipher);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeSite2(int index, long cipher) {
      CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, cipher);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      /**
       * Slot 1 holds the bootstrap handle. Slots 0, 2 and 3 hold call sites, each slot written
       * once.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
         // Only the first writer to an empty slot wins. A thread that loses the race gets the
         // stored winner rather than its own value.
         cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
         return cells.get(idx);
      }

      Object get() {
         // A stored error is thrown again on every get, so a failed link keeps failing in the same
         // way.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            // The bootstrap's result must be a CallSite whose target type equals args[2], the
            // requested type. Other Errors pass through unchanged, and any other throwable is
            // wrapped in BootstrapMethodError.
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the error
         // subtype, with IncompatibleClassChangeError as the fallback, and the error keeps the
         // underlying cause.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as the outer rethrow, so the decodeSite methods rethrow the
         // target's exceptions unwrapped.
         throw (T)thrown;
      }
   }
}
