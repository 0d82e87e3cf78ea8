/*
 * Bridges a Velocity plugin loader to the anti-bot core. The constructor wires the loader, a
 * platform adapter, a logger adapter and an AntiBotCacheLoader, and the lifecycle methods forward
 * to that core while toggling the enabled flag. The on* hooks reach the core's console only when
 * the core reports itself secure. getOption returns either a summary of the proxy's backend
 * servers or the bound port. Fixed text pieces in that summary come from a DES-decrypted string
 * table, reached through lazily linked method handles whose call sites, bootstrap handle and link
 * failures are cached once in the Linkage cells.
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

public class VelocityBootstrap implements LoaderBootstrap, PluginWrapper, PacketForwarder {

   /**
    * Holds decrypted text per index, filled lazily by a(); its length of 3 matches
    * encryptedStrings, so each stored entry has one cache slot.
    */
   private static String[] stringCache;
   private static int disableFlag;
   private static int reloadFlag;
   private static long keyF;
   private static int cacheSize;
   private static int publicCode;
   private static int unresolvedCode;
   private static int tagCode;
   private static int nullHostCode;
   private static int arraySize;
   private static long keyE;
   private static int localCode;
   private static long keyC;
   private static int maskA;
   private static String[] encryptedStrings;
   private static int unknownCode;
   private static int maskB;
   private static long keyA;
   private static int maskC;
   private static int encryptedSize;
   /**
    * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1, so load() sets
    * enabled to true.
    */
   private static int loadFlag = Integer.reverse(Integer.MIN_VALUE);
   private static long keyB;
   private static long keyD;

   /**
    * Receives every lifecycle call and supplies the console, scheduler and delegate that the
    * accessors below cast and return.
    */
   final AntiBotCacheLoader core;
   private final VelocityAdapter platformAccess;
   private final VelocityLoader loader;
   private final AntiBotLogger logger;
   /**
    * Set true by load() and false by disable() and reload(); read only through isEnabled().
    */
   private boolean enabled;

   // The constants are stored in scrambled form and unscrambled here.
   static {
      // Integer.reverse(0) is 0, so disable() and reload() both clear enabled.
      disableFlag = Integer.reverse(0);
      // Every shift of 0 stays 0, so createArray() gets length 0.
      arraySize = (0 >>> 186 | 0 << -186) & ~0;
      reloadFlag = Integer.reverse(0);
      // localCode, unknownCode and nullHostCode come out as 1, and publicCode and unresolvedCode
      // as 0; getOption hides the host for any nonzero code.
      localCode = Integer.reverse(Integer.MIN_VALUE);
      publicCode = Integer.reverse(0);
      unresolvedCode = Integer.reverse(0);
      // Int shift distances use only their low five bits: 230 acts as 6 and -230 as 26, so 64 >>>
      // 6 is 1 while 64 << 26 overflows to 0, leaving 1.
      nullHostCode = 64 >>> 230 | 64 << -230;
      unknownCode = Integer.reverse(Integer.MIN_VALUE);
      maskA = (0 >>> 238 | 0 << ~238 + 1) & ~0;
      // reverse(-1) is -1, so maskA & maskB in getOption is 0, the first table index.
      maskB = Integer.reverse(-1);
      keyA = Long.reverse(-6548922206976230133L);
      // Here 214 acts as 22 and -214 as 10, so 2^22 >>> 22 gives 1 and the left shift overflows to
      // 0; maskC is table index 1.
      maskC = 4194304 >>> 214 | 4194304 << ~214 + 1;
      keyB = Long.reverse(-1937236188548842229L);
      keyC = Long.reverse(4611686018427387904L);
      // Bit 30 reversed lands on bit 1, giving table index 2.
      tagCode = Integer.reverse(1073741824);
      keyD = Long.reverse(-1937236188548842229L);
      keyE = Long.reverse(4611686018427387904L);
      // Bits 31 and 30 reversed land on bits 0 and 1, giving 3 cache slots.
      cacheSize = Integer.reverse(-1073741824);
      // 0x300000 >>> 20 is 3 and the left shift by 12 overflows to 0, giving 3 slots to match the
      // cache.
      encryptedSize = (3145728 >>> 20 | 3145728 << -20) & ~0;
      stringCache = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      // Must run after both arrays are created, because it writes into encryptedStrings.
      loadEncryptedStrings();
   }

   public VelocityBootstrap(VelocityLoader velocityLoader, String pluginName, ResourceVerifier resourceVerifier) {
      this.loader = velocityLoader;
      // The adapter is given this instance so it can call back into the bootstrap.
      this.platformAccess = new VelocityAdapter(this);
      this.core = new AntiBotCacheLoader(pluginName, velocityLoader.getVersion(), resourceVerifier, this);
      this.logger = new LoggerAdapter(velocityLoader.getLogger());
   }

   public void load() {
      this.enabled = loadFlag != 0;
      this.core.start2();
   }

   public void enable() {
      this.core.start();
   }

   /**
    * Shuts the core down first, then clears enabled, since disableFlag is 0.
    */
   public void disable() {
      this.core.shutdown();
      this.enabled = disableFlag != 0;
   }

   @Override
   public void reload() {
      // Only clears enabled, because reloadFlag is 0; no core method is called.
      this.enabled = reloadFlag != 0;
   }

   /**
    * Each on* hook forwards to the core's console only when isSecure() holds; otherwise it does
    * nothing.
    */
   protected void onUpdate() {
      if (this.core.isSecure()) {
         this.core.getConsole().onUpdate();
      }
   }

   /**
    * Returns a BotProfile array typed as StorageLocation[]. With arraySize 0 it is empty, and by
    * array covariance storing a non-BotProfile element would raise ArrayStoreException.
    */
   protected StorageLocation[] createArray() {
      return new BotProfile[arraySize];
   }

   protected void onStart() {
      if (this.core.isSecure()) {
         this.core.getConsole().onStart();
      }
   }

   /**
    * A reload maps to the console's start(), and onStop below maps to reset().
    */
   protected void onReload() {
      if (this.core.isSecure()) {
         this.core.getConsole().start();
      }
   }

   protected void onStop() {
      if (this.core.isSecure()) {
         this.core.getConsole().reset();
      }
   }

   @Override
   public File getFile() {
      return this.loader.getDataDirectory();
   }

   @Override
   public Object getOption(int option) {
      // Option 0 yields the server summary and option 1 the bound port. Any other option, and
      // option 0 with null or no registered servers, returns null.
      switch (option) {
         case 0:
            Collection<RegisteredServer> servers = this.getProxyServer().getAllServers();
            if (servers != null && !servers.isEmpty()) {
               StringBuilder builder = new StringBuilder();

               // Each server adds a separator (except before the first), then its IP or a
               // placeholder text, then a tag text, then its port.
               for (RegisteredServer server : servers) {
                  InetSocketAddress address = server.getServerInfo().getAddress();
                  int addressCode;
                  String hostAddress;
                  if (!address.isUnresolved()) {
                     InetAddress inetAddress = address.getAddress();
                     // Loopback, wildcard and the three IpRange presets count as local (code 1);
                     // any other resolved address is public (code 0).
                     addressCode =
                           !inetAddress.isLoopbackAddress()
                                       && !inetAddress.isAnyLocalAddress()
                                       && !IpRange.secondPreset.contains(inetAddress)
                                       && !IpRange.firstPreset.contains(inetAddress)
                                       && !IpRange.thirdPreset.contains(inetAddress)
                                 ? publicCode
                                 : localCode;
                     hostAddress = inetAddress.getHostAddress();
                  } else {
                     // An unresolved address starts at code 0 and is looked up by name. A null
                     // host name gives code 1, and a failed lookup gives code 1 while keeping the
                     // raw name.
                     addressCode = unresolvedCode;
                     hostAddress = address.getHostName();
                     if (hostAddress == null) {
                        addressCode = nullHostCode;
                     } else {
                        try {
                           hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                        } catch (UnknownHostException e) {
                           addressCode = unknownCode;
                        }
                     }
                  }

                  if (builder.length() > 0) {
                     // Separator text from table index 0 goes only between entries, so a single
                     // server gets no leading separator.
                     builder.append(decryptSiteA(maskA & maskB, keyA));
                  }

                  if (addressCode != 0) {
                     builder.append(decryptSiteB(maskC, keyB ^ keyC));
                  } else {
                     builder.append(hostAddress);
                  }

                  // Tag text from table index 2 always sits directly before the port.
                  builder.append(decryptSiteC(tagCode, keyD ^ keyE));
                  builder.append(address.getPort());
               }

               return builder.toString();
            }
            break;
         case 1:
            // The port the proxy itself listens on, boxed as an Integer.
            return this.getProxyServer().getBoundAddress().getPort();
      }

      return null;
   }

   @Override
   public String getName2() {
      return this.core.ownerName;
   }

   @Override
   public String getVersion() {
      return this.loader.getVersion();
   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   @Override
   public AntiBotLogger getServerInfo() {
      return this.logger;
   }

   @Override
   public ChannelHandler2 getConsole() {
      return this.platformAccess;
   }

   @Override
   public TaskScheduler getSettings2() {
      return this.getScheduler();
   }

   @Override
   public Object getVelocityLoaderObject() {
      return this.getVelocityLoader();
   }

   public VelocityLoader getVelocityLoader() {
      return this.loader;
   }

   public ProxyServer getProxyServer() {
      return this.loader.getServer();
   }

   public ChannelRegistrationHandler getPlugin2() {
      // Casts the core's delegate, so a delegate of another type throws ClassCastException here
      // and in getMessageChannel().
      return (ChannelRegistrationHandler) this.core.getDelegate2();
   }

   @Override
   public MessageChannel getMessageChannel() {
      return this.getPlugin2();
   }

   @Override
   public AntiBotCacheLoader getDelegate() {
      return this.core;
   }

   public TaskScheduler2 getScheduler() {
      // Casts the core's scheduler; getSettings2() goes through this same cast.
      return (TaskScheduler2) this.core.getTaskScheduler();
   }

   @Override
   public String toString() {
      return this.core.toString();
   }

   /**
    * Builds a MutableCallSite targeting the static lookup method of this class, with its
    * descriptor adapted by asType to the requested type. Any failure becomes a RuntimeException
    * whose message carries the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  VelocityBootstrap.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DescriptorCipherText.unwrap("", (byte)122, 68), VelocityBootstrap.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorText.decode("", (byte)122, 67) + name + BootstrapErrorDetailText.reveal("", (byte)122, 65) + type.toString(), e);
      }
   }

   /**
    * Fills encryptedStrings once at class load. Any throwable, checked or not, escapes unwrapped
    * through rethrow; during static initialisation the JVM reports exceptions as
    * ExceptionInInitializerError.
    */
   private static void loadEncryptedStrings() {
      try {
         keyF = -3405352494611449689L;
         long key = keyF ^ 0xe13406ba4dd19338L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // The key's eight bytes are taken most significant first: shifting left by 8*i drops the
         // higher bytes and >>> 56 keeps the next one, so 0x0102030405060708 yields 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         keyBytes[1] = (byte)(key << 8 >>> 56);
         keyBytes[2] = (byte)(key << 16 >>> 56);
         keyBytes[3] = (byte)(key << 24 >>> 56);
         keyBytes[4] = (byte)(key << 32 >>> 56);
         keyBytes[5] = (byte)(key << 40 >>> 56);
         keyBytes[6] = (byte)(key << 48 >>> 56);
         keyBytes[7] = (byte)(key << 56 >>> 56);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With one round, the loop body runs for round 0, which fills all three slots.
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = LeadCipherText.unmask("", (byte)22, 66);
                  encryptedStrings[1] = MiddleCipherText.unwrap("", (byte)22, 68);
                  encryptedStrings[2] = TailCipherText.decode("", (byte)22, 67);
                  break;
               case 1:
                  encryptedStrings[0] = BackupLeadCipherText.reveal("", (byte)22, 65);
                  encryptedStrings[1] = BackupMiddleCipherText.unwrap("", (byte)22, 68);
                  encryptedStrings[2] = BackupTailCipherText.decode("", (byte)22, 67);
                  break;
               case 2:
                  encryptedStrings[0] = TailCipherText.recover("", (byte)22, 70);
                  break;
               case 4:
                  encryptedStrings[0] = SpareCipherText.recover("", (byte)22, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Looked up by name from bootstrap(); decrypts and caches one entry of encryptedStrings.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed mixed with 2 and the fixed mask gives the DES key. The key is used only on a
      // cache miss, so a later call with a different seed for the same index still returns the
      // first cached text.
      long key = seed ^ 2L ^ 0xe13406ba4dd19338L;
      // Decrypts only on first use of an index: Base64-decode the stored text, DES-decrypt it,
      // then read the bytes as UTF-8.
      if (stringCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A cipher or key factory lookup failure becomes an unchecked error with its own
            // message, without the original cause.
            throw new RuntimeException(CipherErrorText.restore("", (byte)40, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         keyBytes[1] = (byte)(key << 8 >>> 56);
         keyBytes[2] = (byte)(key << 16 >>> 56);
         keyBytes[3] = (byte)(key << 24 >>> 56);
         keyBytes[4] = (byte)(key << 32 >>> 56);
         keyBytes[5] = (byte)(key << 40 >>> 56);
         keyBytes[6] = (byte)(key << 48 >>> 56);
         keyBytes[7] = (byte)(key << 56 >>> 56);
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return stringCache[index];
   }

   /**
    * Erasure makes the cast a no-op, so any throwable, checked ones included, leaves unwrapped.
    * The RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each decryptSite method owns one Linkage cell (A uses 0, B uses 2, C uses 3) and links it on
    * first call through bootstrapHandle(). A LinkageError during linking is stored, so later calls
    * rethrow it and never retry.
    */
   private static String decryptSiteA(int index, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which site() checked against
         // siteType() at link time.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decryptSiteB(int index, long seed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decryptSiteC(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of this class's bootstrap method. Reflective failures are turned
    * into the matching LinkageError and cached like any other link failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(1, lookup.findStatic(VelocityBootstrap.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrap(Lookup, String, MethodType) returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long) to String shape that every call site target must have.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * One immutable result per cell, holding either a value or the LinkageError that linking
    * produced.
    */
   private static final class Linkage {
      /**
       * Four cells: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored. A thread that loses the race gets the
         // winner's Linkage back, so all callers share one outcome.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Rethrows the stored error on every access, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type, in that order. The result must be a CallSite
       * whose target type equals arguments[2], or linking fails. Errors pass through unchanged and
       * other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the exception class picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
       * IncompatibleClassChangeError, and the original exception becomes the cause when it has
       * none of its own.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as rethrow(), used for failures raised by invoking a linked
       * target.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
