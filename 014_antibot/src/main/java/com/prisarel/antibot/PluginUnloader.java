/*
 * Removes a loaded BungeeCord plugin from the running proxy. unloadPlugin disables it, closes its
 * log handlers, unregisters its listeners, commands, scheduled tasks and executor, and stops
 * threads whose class came from its class loader. It then strips the plugin from PluginManager's
 * private maps by reflection and closes its loader, with each stage in its own try/catch so a
 * failure is logged with the plugin name and the next stage still runs. The field names and log
 * prefixes come from per-use helpers that link a MutableCallSite through bootstrap to a(), which
 * decrypts and caches entries that the static initializer loads into a table.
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
    * The *Accessible ints act as booleans: any nonzero value passes true to setAccessible, and
    * zero passes false.
    */
   private static int pluginsFieldAccessible;
   private static long threadMessageMask;
   private static int classLoaderArgsLength;
   private static int registryMessageIndex;
   private static long commandsMessageMask;
   private static int pluginsFieldIndex;
   private static long commandsFieldKey;
   private static long classLoaderMessageMask;
   private static int firstMultimapFieldAccessible;
   /**
    * Base64 ciphertexts indexed by string number, filled by loadEncryptedStrings during class
    * initialization and read by a().
    */
   private static String[] encryptedStrings;
   private static int threadArgsLength;
   /**
    * Assigned in loadEncryptedStrings before it derives its key from this value.
    */
   private static long keySeed;
   private static int secondMultimapFieldIndexMask;
   private static int secondMultimapFieldIndex;
   private static int disableMessageIndex;
   private static int decryptedCount;
   private static long registryMessageKey;
   private static int registryMessageIndexMask;
   private static long classLoaderMessageKey;
   private static int secondMultimapFieldAccessible;
   private static int registryArgsLength;
   private static int firstMultimapFieldIndex;
   /**
    * Cache parallel to encryptedStrings; a null slot means that index has not been decrypted yet,
    * so each string is decrypted at most once per successful call.
    */
   private static String[] decryptedStrings;
   private static int commandsFieldIndex;
   private static long threadMessageKey;
   private static long disableMessageMask;
   /**
    * Start index for the logger handler close loop in unloadPlugin.
    */
   private static int firstHandlerIndex = (0 >>> 230 | 0 << -230) & ~0;
   private static int commandsArgsLength;
   private static int disableArgsLength;
   /**
    * Upper bound in milliseconds for each thread join; by the Thread.join contract a value of zero
    * would wait without limit.
    */
   private static long threadJoinMillis;
   private static long pluginsFieldKey;
   private static long commandsMessageKey;
   private static int commandsMessageIndex;
   private static int encryptedCount;
   private static long commandsFieldMask;
   private static int commandsFieldAccessible;
   private static long disableMessageKey;
   private static int classLoaderMessageIndex;
   private static int threadMessageIndex;
   private static long firstMultimapFieldKey;
   private static long secondMultimapFieldKey;
   private static long pluginsFieldMask;

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is mixed with two constants, so the same index always yields the same key
      // bytes for the same argument.
      long derivedKey = key ^ 0x76L ^ 0x8a386c03324d2cc9L;
      // Decryption happens only on a cache miss; later calls with this index return the stored
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // The cipher and key factory are looked up by names built from byte arrays; any lookup
            // failure becomes a RuntimeException whose message comes from a table.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ResourceKeyTable.decode("", (byte) 44, 66));
         }

         // Splits the 64-bit key into eight bytes, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);

         // For position p the left shift by 8p drops the higher bytes and the right shift by 56
         // keeps the next one; for 0x0102030405060708, position 1 gives 0x02 and position 7 gives
         // 0x08.
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes and
         // the IV is a fixed eight-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8 before
         // caching it.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
               StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Bootstrap that links a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves a static method of this class from a byte-built name and a descriptor restored
         // from a table, adapts it to the call site's requested type with asType, and wraps it in
         // a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(PluginUnloader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTable.restore("", (byte) 53, 70), PluginUnloader.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown with the requested name and type appended,
         // keeping the original exception as the cause.
         throw new RuntimeException(ErrorTextTable.restore("", (byte) 53, 70) + name + FormatTable.expand("", (byte) 53, 69) + type.toString(), e);
      }
   }

   /**
    * The plugin's class loader is captured first because later stages identify threads and
    * commands by comparing their class loader to it.
    */
   public static void unloadPlugin(Plugin plugin) {
      PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
      ClassLoader classLoader = plugin.getClass().getClassLoader();

      try {
         // onDisable runs before anything is unregistered so the plugin can still use its own
         // listeners, scheduler and executor while shutting down.
         plugin.onDisable();
         Handler[] handlers = plugin.getLogger().getHandlers();
         int length = handlers.length;

         // Closing the handlers releases whatever they hold open, such as log files; an exception
         // from onDisable skips this loop but not the stages below.
         for (int index = firstHandlerIndex; index < length; index++) {
            handlers[index].close();
         }
      } catch (Throwable e) {
         // The failure is logged with the plugin's name and unloading continues.
         Logger2.log(disableFailureMessage(disableMessageIndex, disableMessageKey ^ disableMessageMask) + plugin.getDescription().getName(), e, new Object[disableArgsLength]);
      }

      // Listeners, commands and scheduled tasks are removed through the public API before the
      // reflective cleanup below handles anything these calls leave behind.
      pluginManager.unregisterListeners(plugin);
      pluginManager.unregisterCommands(plugin);
      ProxyServer.getInstance().getScheduler().cancel(plugin);
      // shutdownNow interrupts running executor tasks and drops queued ones without waiting for
      // them to finish.
      plugin.getExecutorService().shutdownNow();

      // getAllStackTraces is used as a snapshot of every live thread in the JVM.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         // Only threads whose own class was defined by the plugin's loader match; a thread's
         // class, not the code it runs, decides the match.
         if (thread.getClass().getClassLoader() == classLoader) {
            try {
               thread.interrupt();
               // Waits up to threadJoinMillis for the interrupted thread to end; a thread still
               // alive afterwards is interrupted a second time but not waited on again.
               thread.join(threadJoinMillis);
               if (thread.isAlive()) {
                  thread.interrupt();
               }
            } catch (Throwable e) {
               Logger2.log(threadFailureMessage(threadMessageIndex, threadMessageKey ^ threadMessageMask) + plugin.getDescription().getName(), e, new Object[threadArgsLength]);
            }
         }
      }

      try {
         // Reads a private map of PluginManager by a field name produced by commandsFieldName.
         Field commandsField = PluginManager.class.getDeclaredField(commandsFieldName(commandsFieldIndex, commandsFieldKey ^ commandsFieldMask));
         commandsField.setAccessible(commandsFieldAccessible != 0);
         // The entry set is walked with an explicit iterator so that iterator.remove can delete
         // entries during the walk without a ConcurrentModificationException.
         Iterator iterator = ((Map) commandsField.get(pluginManager)).entrySet().iterator();

         while (iterator.hasNext()) {
            Command command = (Command) ((Map.Entry) iterator.next()).getValue();
            if (command.getClass().getClassLoader() == classLoader) {
               // Removes every command whose class came from the plugin's loader, including any
               // that unregisterCommands did not remove.
               iterator.remove();
            }
         }
      } catch (Throwable e) {
         Logger2.log(commandsFailureMessage(commandsMessageIndex, commandsMessageKey ^ commandsMessageMask) + plugin.getDescription().getName(), e, new Object[commandsArgsLength]);
      }

      try {
         // The field read here maps keys to plugin objects; values().remove deletes only the first
         // entry whose value equals this plugin.
         Field pluginsField = PluginManager.class.getDeclaredField(pluginsFieldName(pluginsFieldIndex, pluginsFieldKey ^ pluginsFieldMask));
         pluginsField.setAccessible(pluginsFieldAccessible != 0);
         ((Map) pluginsField.get(pluginManager)).values().remove(plugin);
         // For each of the two multimap fields, removeAll(plugin) drops every value stored under
         // the plugin key.
         Field firstMultimapField = PluginManager.class.getDeclaredField(firstMultimapFieldName(firstMultimapFieldIndex, firstMultimapFieldKey));
         firstMultimapField.setAccessible(firstMultimapFieldAccessible != 0);
         ((Multimap) firstMultimapField.get(pluginManager)).removeAll(plugin);
         // The index is masked before the lookup, and the key is passed without a mask, unlike the
         // commands and plugins field lookups.
         Field secondMultimapField = PluginManager.class.getDeclaredField(secondMultimapFieldName(secondMultimapFieldIndex & secondMultimapFieldIndexMask, secondMultimapFieldKey));
         secondMultimapField.setAccessible(secondMultimapFieldAccessible != 0);
         ((Multimap) secondMultimapField.get(pluginManager)).removeAll(plugin);
      } catch (Throwable e) {
         // One handler covers all three map removals, so a failure on the first field skips the
         // two that follow.
         Logger2.log(registryFailureMessage(registryMessageIndex & registryMessageIndexMask, registryMessageKey) + plugin.getDescription().getName(), e, new Object[registryArgsLength]);
      }

      // The loader is closed last so no earlier stage needs it afterwards; only a URLClassLoader
      // is closed, other loader types are left open.
      if (classLoader instanceof URLClassLoader) {
         try {
            ((URLClassLoader) classLoader).close();
         } catch (Throwable e) {
            Logger2.log(classLoaderFailureMessage(classLoaderMessageIndex, classLoaderMessageKey ^ classLoaderMessageMask) + plugin.getDescription().getName(), e, new Object[classLoaderArgsLength]);
         }
      }
   }

   static {
      // Each helper call gets an index and a key, usually formed as key ^ mask at the call site;
      // all of them must be assigned before unloadPlugin runs.
      disableMessageIndex = Integer.reverse(0);
      disableMessageKey = Long.reverse(-4465084893745010598L);
      disableMessageMask = Long.reverse(7926335344172072960L);
      disableArgsLength = Integer.reverse(0);
      threadJoinMillis = Long.reverse(855683929200394240L);
      threadMessageIndex = 16384 >>> 14 | 16384 << -14;
      threadMessageKey = Long.reverse(-4465084893745010598L);
      threadMessageMask = Long.reverse(7926335344172072960L);
      threadArgsLength = Integer.reverse(0);
      commandsFieldIndex = 256 >>> 7 | 256 << ~7 + 1;
      commandsFieldKey = Long.reverse(-4465084893745010598L);
      commandsFieldMask = Long.reverse(7926335344172072960L);
      commandsFieldAccessible = Integer.reverse(Integer.MIN_VALUE);
      commandsMessageIndex = Integer.reverse(-1073741824);
      commandsMessageKey = Long.reverse(-4465084893745010598L);
      commandsMessageMask = Long.reverse(7926335344172072960L);
      commandsArgsLength = Integer.reverse(0);
      pluginsFieldIndex = Integer.reverse(536870912);
      pluginsFieldKey = Long.reverse(-4465084893745010598L);
      pluginsFieldMask = Long.reverse(7926335344172072960L);
      pluginsFieldAccessible = 67108864 >>> 250 | 67108864 << -250;
      firstMultimapFieldIndex = Integer.reverse(-1610612736);
      firstMultimapFieldKey = Long.reverse(-6050351962579425190L);
      firstMultimapFieldAccessible = (65536 >>> 208 | 65536 << -208) & ~0;
      secondMultimapFieldIndex = (6144 >>> 234 | 6144 << -234) & ~0;
      secondMultimapFieldIndexMask = Integer.reverse(-1);
      secondMultimapFieldKey = Long.reverse(-6050351962579425190L);
      secondMultimapFieldAccessible = (8388608 >>> 247 | 8388608 << -247) & ~0;
      registryMessageIndex = (939524096 >>> 155 | 939524096 << -155) & ~0;
      registryMessageIndexMask = -1 >>> 225 | -1 << ~225 + 1;
      registryMessageKey = Long.reverse(-6050351962579425190L);
      registryArgsLength = Integer.reverse(0);
      classLoaderMessageIndex = Integer.reverse(268435456);
      classLoaderMessageKey = Long.reverse(-4465084893745010598L);
      classLoaderMessageMask = Long.reverse(7926335344172072960L);
      classLoaderArgsLength = Integer.reverse(0);
      // The two tables are sized separately; a() reads the same index from both, so any index used
      // must fit in each.
      decryptedCount = 150994944 >>> 248 | 150994944 << -248;
      encryptedCount = Integer.reverse(-1879048192);
      // The arrays must exist before loadEncryptedStrings writes into encryptedStrings, which is
      // why that call comes last.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      loadEncryptedStrings();
   }

   // Fills the table of encrypted strings.
   private static void loadEncryptedStrings() {
      try {
         // Sets keySeed and derives an eight-byte key the same way a() does.
         keySeed = 6491299068674510915L;
         long derivedKey = keySeed ^ 0x8a386c03324d2cc9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With passes set to 1, only the pass 0 branch runs, filling entries 0 through 8 from the
         // tables.
         int passes = 1;

         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
            case 0:
               encryptedStrings[0] = DescriptorTable.decode("", (byte) 112, 66);
               encryptedStrings[1] = MessageTable.resolve("", (byte) 112, 67);
               encryptedStrings[2] = PhraseTable.read("", (byte) 112, 65);
               encryptedStrings[3] = LabelTable.decode("", (byte) 112, 66);
               encryptedStrings[4] = TokenTable.read("", (byte) 112, 65);
               encryptedStrings[5] = LabelTable.expand("", (byte) 112, 69);
               encryptedStrings[6] = FormatTable.expand("", (byte) 112, 69);
               encryptedStrings[7] = SymbolTable.expand("", (byte) 112, 69);
               encryptedStrings[8] = NameTable.expand("", (byte) 112, 69);
               break;
            case 1:
               encryptedStrings[0] = EntryTable.resolve("", (byte) 112, 67);
               encryptedStrings[1] = CaptionTable.fetch("", (byte) 112, 68);
               encryptedStrings[2] = NoticeTable.read("", (byte) 112, 65);
               encryptedStrings[3] = CaptionTable.decode("", (byte) 112, 66);
               encryptedStrings[4] = ValueTable.decode("", (byte) 112, 66);
               encryptedStrings[5] = ValueTable.resolve("", (byte) 112, 67);
               encryptedStrings[6] = ResourceKeyTable.resolve("", (byte) 112, 67);
               encryptedStrings[7] = PhraseTable.read("", (byte) 112, 65);
               encryptedStrings[8] = TermTable.resolve("", (byte) 112, 67);
               break;
            case 2:
               encryptedStrings[0] = FormatTable.restore("", (byte) 112, 70);
               break;
            case 4:
               encryptedStrings[0] = WordTable.resolve("", (byte) 112, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure during loading propagates from the static initializer, which the JVM
         // reports as an ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * Throws the given throwable unchanged; the unchecked cast lets a checked exception leave
    * without a throws clause, and the return type lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0; the first call links a call site through bootstrapHandle and caches it, and
    * later calls reuse that site.
    */
   private static String disableFailureMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The arguments passed to the bootstrap are a lookup of this class, an empty name and
            // the (int, long) -> String type from decryptType.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // A linking error is cached in the cell too, so every later call rethrows the same
            // error instead of linking again.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) -> String signature, which Linkage.site checked
         // when linking.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Exceptions from the target, checked ones included, propagate unchanged to
         // unloadPlugin's catch blocks.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of the bootstrap method, resolved once and shared by all ten
    * helpers.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted to the matching LinkageError so it can be cached
            // and rethrown like other link failures.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches bootstrap's signature: (Lookup, String, MethodType) -> Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every linked call site must have: (int, long) -> String, the same shape as a().
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as disableFailureMessage, using cell 2.
    */
   private static String threadFailureMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 3; its result is used as a PluginManager field name.
    */
   private static String commandsFieldName(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 4.
    */
   private static String commandsFailureMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 5.
    */
   private static String pluginsFieldName(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 6.
    */
   private static String firstMultimapFieldName(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 7.
    */
   private static String secondMultimapFieldName(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 8.
    */
   private static String registryFailureMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 9, the last of the ten cells.
    */
   private static String classLoaderFailureMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell per use.
   private static final class Linkage {
      /**
       * Ten cells, numbered 0 to 9, one for the bootstrap handle and one for each helper; a null
       * cell means not linked yet.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      /**
       * Exactly one of value and error is meaningful: error is non-null only when linking failed.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell, so when two threads race the first stored
         // result wins and both return it.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A cached failure is thrown again on every use.
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
       * whose target has exactly the requested type, which is arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters, then passes its result through an identity handle of the type in arguments[2],
       * which casts it to that class.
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
       * A LinkageError cause is returned as is; otherwise the exception type picks the error, for
       * example NoSuchMethodException gives NoSuchMethodError and other types give
       * IncompatibleClassChangeError.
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
         // The cause is set to the inner cause when one exists, otherwise to the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer class's rethrow, used so invokeExact's Throwable
       * reaches callers unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
