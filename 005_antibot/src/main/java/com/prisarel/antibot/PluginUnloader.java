/*
 * Unloads a BungeeCord plugin at runtime from outside the plugin itself. unloadPlugin disables the
 * plugin and closes its logger handlers, unregisters its listeners, commands, scheduled tasks and
 * executor, interrupts threads whose class came from the plugin's class loader, reflectively
 * removes the plugin from the plugin manager's internal maps, and finally closes the class loader.
 * The disable, per-thread, command-map, registry and loader-close steps each catch and log their
 * own failure with the plugin's name, so later steps still run; the unregister calls between them
 * are not guarded. Log messages and reflective field names come from an encrypted string table
 * that the static initializer fills. Each decryptSite method reaches it through a cached call site
 * that ends in a(int, long), which decrypts one entry and caches it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader {

   /**
    * Start index for the loop that closes the plugin logger's handlers.
    */
   private static int firstHandler = Integer.reverse(0);

   /**
    * Written once by loadStrings before the key is derived; a(int, long) takes its own seed as a
    * parameter with the same name, which shadows this field.
    */
   private static long keySeed;

   /**
    * Each log message in unloadPlugin takes a group of fields like this one: a table index, a key
    * (sometimes XORed with a mask at the call site), and the length of the empty argument array
    * passed to ConsoleLogger.error.
    */
   private static int disableErrorIndex = 0 >>> 243 | 0 << -243;
   private static long disableErrorKey = Long.reverse(-6044894736910172738L);
   private static long disableErrorMask = Long.reverse(7061644215716937728L);
   private static int disableErrorArgs = Integer.reverse(0);

   /**
    * Passed to Thread.join(long), so the value is a wait in milliseconds for each matched thread.
    */
   private static long joinTimeout = Long.reverse(855683929200394240L);

   private static int interruptErrorIndex = 32 >>> 69 | 32 << -69;
   private static long interruptErrorKey = Long.reverse(-6044894736910172738L);
   private static long interruptErrorMask = Long.reverse(7061644215716937728L);
   private static int interruptErrorArgs = 0 >>> 127 | 0 << -127;

   /**
    * The field-name lookups use the same index/key pattern; the Accessible value is turned into a
    * boolean with != 0 before it reaches setAccessible.
    */
   private static int commandFieldIndex = Integer.reverse(1073741824);
   private static long commandFieldKey = Long.reverse(-3594936539620622914L);
   private static int commandFieldAccessible = Integer.reverse(Integer.MIN_VALUE);

   private static int commandErrorIndex = 98304 >>> 143 | 98304 << ~143 + 1;
   private static long commandErrorKey = Long.reverse(-3594936539620622914L);
   private static int commandErrorArgs = Integer.reverse(0);

   private static int pluginFieldIndex = Integer.reverse(536870912);
   /**
    * ANDed with pluginFieldIndex at the call site, so the index sent to decryptSite4 is the
    * bitwise AND of the two.
    */
   private static int pluginFieldIndexMask = Integer.reverse(-1);
   private static long pluginFieldKey = Long.reverse(-3594936539620622914L);
   private static int pluginFieldAccessible = (512 >>> 233 | 512 << -233) & ~0;

   private static int firstMultimapIndex = Integer.reverse(-1610612736);
   private static int firstMultimapIndexMask = Integer.reverse(-1);
   private static long firstMultimapKey = Long.reverse(-3594936539620622914L);
   private static int firstMultimapAccessible = Integer.reverse(Integer.MIN_VALUE);

   private static int secondMultimapIndex = 393216 >>> 80 | 393216 << -80;
   private static long secondMultimapKey = Long.reverse(-6044894736910172738L);
   private static long secondMultimapMask = Long.reverse(7061644215716937728L);
   private static int secondMultimapAccessible = Integer.reverse(Integer.MIN_VALUE);

   private static int registryErrorIndex = Integer.reverse(-536870912);
   private static int registryErrorIndexMask = Integer.reverse(-1);
   private static long registryErrorKey = Long.reverse(-3594936539620622914L);
   private static int registryErrorArgs = Integer.reverse(0);

   private static int closeErrorIndex = Integer.reverse(268435456);
   private static long closeErrorKey = Long.reverse(-6044894736910172738L);
   private static long closeErrorMask = Long.reverse(7061644215716937728L);
   private static int closeErrorArgs = (0 >>> 41 | 0 << ~41 + 1) & ~0;

   /**
    * Lengths of the two string tables below; any index passed to a(int, long) must be below both,
    * or the array access throws.
    */
   private static int decryptedSize = (288 >>> 37 | 288 << -37) & ~0;
   private static int encryptedSize = Integer.reverse(-1879048192);

   // Decrypted strings, filled lazily by a(int, long)
   private static String[] decrypted = new String[decryptedSize];
   // Encrypted Base64 strings, filled by loadStrings()
   private static String[] encrypted = new String[encryptedSize];

   static {
      // Runs once when the class initializes, so the encrypted table is filled before any
      // decryptSite call can read from it.
      loadStrings();
   }

   private static void loadStrings() {
      try {
         // The key bytes are derived the same way as in a(int, long), which also XORs in 0x46
         // before this constant.
         keySeed = 9060375664701225013L;
         long keyMaterial = keySeed ^ 0xa600b55a2c399cefL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyMaterial >>> 56);
         // Splits the 64-bit key material into 8 bytes, most significant first; for
         // 0x0102030405060708 the array becomes 01, 02, 03, 04, 05, 06, 07, 08.
         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (keyMaterial << index * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int batches = 1;
         for (int batch = 0; batch < batches; batch++) {
            switch (batch) {
               case 0:
                  // Each slot receives a Base64 string produced by a helper decoder; a(int, long)
                  // later decodes and decrypts the slot on demand.
                  encrypted[0] = MessageDecoder7.deobfuscate("", (byte) 59, 68);
                  encrypted[1] = DecoderOne.decrypt("", (byte) 59, 65);
                  encrypted[2] = TextDecoder.decode("", (byte) 59, 66);
                  encrypted[3] = StringDecryptor3.reveal("", (byte) 59, 70);
                  encrypted[4] = StringCipherGamma.decrypt("", (byte) 59, 65);
                  encrypted[5] = PhraseDecoder.decrypt("", (byte) 59, 65);
                  encrypted[6] = StringCipherBeta.unscramble("", (byte) 59, 67);
                  encrypted[7] = StringDecryptor2.decrypt("", (byte) 59, 65);
                  encrypted[8] = TokenDecoder.decrypt("", (byte) 59, 65);
                  break;
               case 1:
                  encrypted[0] = StringDecryptor2.decode("", (byte) 59, 66);
                  encrypted[1] = SymbolDecoder.deobfuscate("", (byte) 59, 68);
                  encrypted[2] = WordDecoder.decode("", (byte) 59, 66);
                  encrypted[3] = MessageDecoder7.unscramble("", (byte) 59, 67);
                  encrypted[4] = StringDecryptor3.deobfuscate("", (byte) 59, 68);
                  encrypted[5] = DecoderTwo.reveal("", (byte) 59, 70);
                  encrypted[6] = MessageDecoder7.reveal("", (byte) 59, 70);
                  encrypted[7] = DecoderOne.reveal("", (byte) 59, 70);
                  encrypted[8] = LabelDecoder.deobfuscate("", (byte) 59, 68);
                  break;
               case 2:
                  encrypted[0] = Base64Decoder.unscramble("", (byte) 59, 67);
                  break;
               case 4:
                  encrypted[0] = StringCipherBeta.reveal("", (byte) 59, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable throwable) {
         // rethrow lets a checked exception leave the static initializer unwrapped by this method,
         // so the class fails to initialize and any later use of it fails.
         throw rethrow(throwable);
      }
   }

   // Bootstrap for the string call sites: binds them to a(int, long)
   private static Object bootstrap(MethodHandles.Lookup callsiteLookup, String producerName, MethodType type) {
      // Builds a MutableCallSite around a static method of this class, adapted with asType to the
      // type the caller asked for. CallSiteLinkage.site then checks that this type matches
      // exactly.
      try {
         return new MutableCallSite(callsiteLookup.findStatic(PluginUnloader.class,
                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(TextDecoder.decode("",
                 (byte) 87, 66), PluginUnloader.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         // Lookup failures become a RuntimeException whose message includes the requested name and
         // type, with the cause kept.
         throw new RuntimeException(NoticeDecoder.unscramble("",
                 (byte) 87, 67) + producerName + HintDecoder.reveal("", (byte) 87, 70)
                 + type.toString(), exception);
      }
   }

   /**
    * The plugin instance must still be loaded: its class loader, logger, description and executor
    * are all read here.
    */
   public static void unloadPlugin(Plugin plugin) {
      PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
      // Captured before anything is torn down; every later step uses it to pick out the threads
      // and commands that belong to the plugin.
      ClassLoader classLoader = plugin.getClass().getClassLoader();

      try {
         // onDisable and the handler closing share one try, so an exception in onDisable skips
         // closing the handlers but not the rest of the unload.
         plugin.onDisable();
         Handler[] handlers = plugin.getLogger().getHandlers();
         int length = handlers.length;
         for (int index = firstHandler; index < length; index++) {
            handlers[index].close();
         }
      } catch (Throwable throwable) {
         // The key argument is the XOR of the key and mask fields; the decrypted prefix is
         // followed by the plugin's name.
         ConsoleLogger.error(decryptSite0(disableErrorIndex, disableErrorKey ^ disableErrorMask)
                 + plugin.getDescription().getName(), throwable, new Object[disableErrorArgs]);
      }

      // These four calls are outside any try, so an exception here aborts the rest of the unload,
      // including the thread, registry and class-loader steps.
      pluginManager.unregisterListeners(plugin);
      pluginManager.unregisterCommands(plugin);
      ProxyServer.getInstance().getScheduler().cancel(plugin);
      // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
      // finish.
      plugin.getExecutorService().shutdownNow();

      // Matches on the class loader of each Thread object's own class. A plain java.lang.Thread
      // that runs a plugin Runnable has the platform's loader, so it is not picked up here.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (thread.getClass().getClassLoader() == classLoader) {
            try {
               thread.interrupt();
               // Waits up to joinTimeout for the thread to stop after the first interrupt; one
               // that is still alive gets a second interrupt but is not waited on again.
               thread.join(joinTimeout);
               if (thread.isAlive()) {
                  thread.interrupt();
               }
            } catch (Throwable throwable) {
               // A failure on one thread is logged and the loop moves on to the next thread.
               ConsoleLogger.error(decryptSite1(interruptErrorIndex, interruptErrorKey ^ interruptErrorMask)
                       + plugin.getDescription().getName(), throwable, new Object[interruptErrorArgs]);
            }
         }
      }

      try {
         // The decrypted name is that of a declared PluginManager field holding a Map whose values
         // are Command objects.
         Field field = PluginManager.class.getDeclaredField(decryptSite2(commandFieldIndex, commandFieldKey));
         field.setAccessible(commandFieldAccessible != 0);
         // Removal goes through the iterator so the map can shrink while it is walked without a
         // ConcurrentModificationException.
         Iterator iterator = ((Map) field.get(pluginManager)).entrySet().iterator();
         while (iterator.hasNext()) {
            // Drops every command whose class came from the plugin's loader, whatever name it was
            // registered under.
            if (((Command) ((Map.Entry) iterator.next()).getValue()).getClass().getClassLoader() == classLoader) {
               iterator.remove();
            }
         }
      } catch (Throwable throwable) {
         ConsoleLogger.error(decryptSite3(commandErrorIndex, commandErrorKey) + plugin.getDescription().getName(),
                 throwable, new Object[commandErrorArgs]);
      }

      try {
         // Three reflective edits share one try: if one field lookup or cast fails, the edits
         // after it are skipped and a single error is logged.
         Field plugins = PluginManager.class.getDeclaredField(decryptSite4(pluginFieldIndex & pluginFieldIndexMask, pluginFieldKey));
         plugins.setAccessible(pluginFieldAccessible != 0);
         ((Map) plugins.get(pluginManager)).values().remove(plugin);
         Field firstMultimap = PluginManager.class.getDeclaredField(decryptSite5(firstMultimapIndex & firstMultimapIndexMask, firstMultimapKey));
         firstMultimap.setAccessible(firstMultimapAccessible != 0);
         ((Multimap) firstMultimap.get(pluginManager)).removeAll(plugin);
         Field secondMultimap = PluginManager.class.getDeclaredField(decryptSite6(secondMultimapIndex, secondMultimapKey ^ secondMultimapMask));
         secondMultimap.setAccessible(secondMultimapAccessible != 0);
         ((Multimap) secondMultimap.get(pluginManager)).removeAll(plugin);
      } catch (Throwable throwable) {
         ConsoleLogger.error(decryptSite7(registryErrorIndex & registryErrorIndexMask, registryErrorKey)
                 + plugin.getDescription().getName(), throwable, new Object[registryErrorArgs]);
      }

      // Closing comes last because a closed URLClassLoader can no longer load classes or
      // resources, and the earlier steps may still run plugin code that needs them. Other loader
      // types are left open.
      if (classLoader instanceof URLClassLoader) {
         try {
            ((URLClassLoader) classLoader).close();
         } catch (Throwable throwable) {
            ConsoleLogger.error(decryptSite8(closeErrorIndex, closeErrorKey ^ closeErrorMask)
                    + plugin.getDescription().getName(), throwable, new Object[closeErrorArgs]);
         }
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int keyIndex, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
           InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key material mixes the caller's seed with two constants before it is split into DES
      // key bytes.
      long keyMaterial = keySeed ^ 0x46L ^ 0xa600b55a2c399cefL;
      // Only the first request for an index builds a cipher; later calls return the cached text.
      // The check is not synchronized, so two threads may each decrypt the same entry and store
      // equal strings.
      if (decrypted[keyIndex] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception cause) {
            // Failure to obtain the cipher or key factory is reported with a message from the
            // table and without the original exception.
            throw new RuntimeException(StringCipherGamma.decrypt("", (byte) 60, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyMaterial >>> 56);
         // Same big-endian split as in loadStrings: byte i is bits 63-8i down to 56-8i of the key
         // material.
         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored string is Base64-decoded, decrypted, and read as UTF-8; a wrong key or
         // corrupt entry throws BadPaddingException or IllegalBlockSizeException to the caller.
         decrypted[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[keyIndex])),
                 StandardCharsets.UTF_8);
      }

      return decrypted[keyIndex];
   }

   /**
    * Because generics are erased, the cast does nothing at runtime, so any Throwable, checked or
    * not, leaves here unchanged. The RuntimeException return type only lets callers write throw
    * rethrow(...); the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   /**
    * Cell 0 holds this site's linkage. Once it has been built, or has failed with a LinkageError,
    * every later call reuses that result. invokeExact needs the target type to be exactly (int,
    * long) String, which CallSiteLinkage.site checks.
    */
   private static String decryptSite0(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever the decrypting target throws, including checked exceptions from a(int, long),
         // passes through unchanged.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of the bootstrap method that every decryptSite method shares. A
    * reflective lookup failure is converted to a LinkageError and cached, so it is thrown again on
    * every later use.
    */
   private static MethodHandle decryptHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1,
                    MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()),
                    null);
         } catch (ReflectiveOperationException error) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static MethodType bootstrapType() {
      // This is the standard three-argument bootstrap shape: lookup, name, type.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // Matches the (int, long) String signature that a(int, long) has and that every invokeExact
      // call site uses.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decryptSite0 with cell 2; cells 2 to 9 belong to decryptSite1 to
    * decryptSite8.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite2(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite3(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite4(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite5(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite6(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite7(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decryptSite8(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError that linking produced, one per slot of cells.
    * get() replays the error, so a failed link stays failed.
    */
   private static final class CallSiteLinkage {

      /**
       * Ten slots: 0 and 2 to 9 for the call sites, 1 for the shared bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty slot. If two threads race, the loser's object is
         // dropped and both return whatever the winner stored.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type, in that order, which is why arguments[2] is the
       * expected type. A result that is not a CallSite, or whose target type differs, is rejected.
       * Errors pass through as they are; anything else is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise the exception maps
       * to the matching error: IllegalAccessException gives IllegalAccessError,
       * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
       * NoSuchFieldError, and any other type gives IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

         // The new error keeps the original exception's cause if it has one, and otherwise the
         // exception itself, so the stack trace still shows what failed.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same erasure-based rethrow as the outer rethrow method, used to pass on what a call-site
       * target throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
