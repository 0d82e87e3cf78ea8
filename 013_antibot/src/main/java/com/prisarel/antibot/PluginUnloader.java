/*
 * Tears a BungeeCord plugin down at runtime so its classes can be released. unloadPlugin disables
 * the plugin and closes its log handlers, then unregisters its listeners, commands and tasks. It
 * stops its executor and threads, removes leftover entries from the plugin manager's private maps
 * by reflection, and closes its URL class loader. The log messages and field names it needs are
 * held as Base64 DES ciphertext in encodedStrings. Each resolveStringN links a call site once
 * through bootstrap to a(int, long), which decrypts a string and caches it in decodedStrings, with
 * IndyLinkage holding the linked handles.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
import java.util.Map.Entry;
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

/**
 * Every member is static, so all callers share the same key fields, string tables and linkage
 * cells.
 */
public class PluginUnloader {
   /**
    * Each int/long pair below goes into one resolveStringN call: the int is the table index and
    * the long the key that a(int, long) turns into the DES key. Some pairs are combined first with
    * ^ or &, as in fieldKeyI ^ fieldKeyJ.
    */
   private static long logKeyLong;
   /**
    * Milliseconds unloadPlugin waits in Thread.join for each plugin thread. By Thread.join's
    * contract, 0 would wait without limit and a negative value throws IllegalArgumentException,
    * which the per-thread catch would log.
    */
   private static long joinTimeoutMillis;
   private static long threadLogKeyLong;
   private static long fieldKeyI;
   private static long fieldKeyJ;
   private static long fieldKeyM;
   private static long fieldKeyN;
   private static long fieldKeyP;
   private static long fieldKeyQ;
   private static long fieldKeyU;
   private static long fieldKeyX;
   private static long fieldKeyY;
   private static long fieldKeyAB;
   private static long urlKeyAE;
   private static int logKeyInt;
   private static int threadLogKeyInt;
   private static int fieldKeyH;
   /**
    * Read as a boolean: setAccessible gets true only when the value is non-zero.
    * listenersAccessibleFlag and the two multimap flags work the same way.
    */
   private static int commandsAccessibleFlag;
   private static int fieldKeyL;
   private static int fieldKeyO;
   private static int listenersAccessibleFlag;
   private static int fieldKeyS;
   private static int fieldKeyT;
   private static int multimapAccessibleFlagV;
   private static int fieldKeyW;
   private static int multimapAccessibleFlagZ;
   private static int fieldKeyAA;
   private static int urlLoaderKey;
   private static int urlLoaderKeyInt;
   /**
    * First log handler index that unloadPlugin closes. Every term shifts or masks 0, so the
    * expression is 0 and all handlers are closed.
    */
   private static int handlerStartIndex = 0 >>> 93 | 0 << -93 & ~0;
   /**
    * Assigned in initEncodedStrings and only XORed into a local key there.
    */
   private static long cipherKey;
   /**
    * Base64 ciphertext, indexed by the int that a(int, long) receives. It must be filled before
    * any resolveStringN runs.
    */
   private static String[] encodedStrings;
   /**
    * Plaintext cache parallel to encodedStrings; a null slot means the string has not been
    * decrypted yet.
    */
   private static String[] decodedStrings;

   // Fills the table of encrypted strings that a(int, long) decrypts on demand.
   private static void initEncodedStrings() {
      cipherKey = -3418208235246028621L;
      // The local key is cipherKey XOR a fixed mask, the same mask that a(int, long) applies to
      // its own key.
      long key = cipherKey ^ 0x7e86518a5f995fc5L;

      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits the long big-endian into eight bytes: slot k takes (key << 8k) >>> 56. For key
         // 0x0102030405060708, the slots are 01, 02, … 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int chunkIndex = 1; chunkIndex < 8; ++chunkIndex) {
            keyBytes[chunkIndex] = (byte)((int)(key << chunkIndex * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));
         int groupCount = 1;

         // Each group writes its own block of table slots. The loop runs groups 0 through
         // groupCount - 1.
         for(int group = 0; group < groupCount; ++group) {
            switch (group) {
               case 0:
                  encodedStrings[0] = StringDecoderEleven.deobfuscate("", (byte)99, 70);
                  encodedStrings[1] = StringDecoder08.decipher("", (byte)99, 68);
                  encodedStrings[2] = MessageCatalogA.unscramble("", (byte)99, 67);
                  encodedStrings[3] = DescriptorCatalog.decipher("", (byte)99, 68);
                  encodedStrings[4] = MessageCatalogE.deobfuscate("", (byte)99, 70);
                  encodedStrings[5] = MessageCatalogG.deobfuscate("", (byte)99, 70);
                  encodedStrings[6] = MessageCatalogV.decipher("", (byte)99, 68);
                  encodedStrings[7] = MessageCatalogF.decrypt("", (byte)99, 69);
                  encodedStrings[8] = MessageCatalogG.unscramble("", (byte)99, 67);
                  break;
               case 1:
                  encodedStrings[0] = DescriptorCatalog.decrypt("", (byte)99, 69);
                  encodedStrings[1] = MessageCatalogF.unmask("", (byte)99, 66);
                  encodedStrings[2] = MessageCatalogF.deobfuscate("", (byte)99, 70);
                  encodedStrings[3] = MessageCatalogM.decipher("", (byte)99, 68);
                  encodedStrings[4] = MessageCatalogS.deobfuscate("", (byte)99, 70);
                  encodedStrings[5] = ErrorMessageDecoder.decipher("", (byte)99, 68);
                  encodedStrings[6] = ExceptionMessages.decode("", (byte)99, 65);
                  encodedStrings[7] = MessageCatalogS.decode("", (byte)99, 65);
                  encodedStrings[8] = StringDecoderTwo.decipher("", (byte)99, 68);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderG.deobfuscate("", (byte)99, 70);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderD.decrypt("", (byte)99, 69);
            }
         }

      } catch (Throwable e) {
         // rethrow lets checked cipher exceptions leave unwrapped. Thrown during class
         // initialization, they surface to the caller as ExceptionInInitializerError.
         throw rethrow(e);
      }
   }

   // Bootstrap for the string call sites: binds them to a(int, long).
   private static Object bootstrap(Lookup caller, String name, MethodType type) {
      try {
         // findStatic needs the descriptor to match a(int, long) exactly. asType then adapts the
         // handle to the type the call site asked for, here (int, long)String from stringSiteType.
         MethodHandle handle = caller.findStatic(
                 PluginUnloader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogV.decode("", (byte)42, 65), PluginUnloader.class.getClassLoader())
         );
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         // The failure message carries the call-site name and requested type, so a mismatched
         // descriptor can be traced.
         throw new RuntimeException(MessageCatalogP.decrypt("", (byte)42, 69) + name + MessageCatalogG.decode("", (byte)42, 65) + type.toString(), e);
      }
   }

   /**
    * Each stage has its own try, so a failure is logged with the plugin's name and the later
    * stages still run.
    */
   public static void unloadPlugin(Plugin plugin) {
      PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
      // Captured first because threads and commands are matched against this loader, and it is
      // closed last.
      ClassLoader classLoader = plugin.getClass().getClassLoader();

      try {
         // onDisable and handler closing share one try, so an exception in onDisable skips the
         // handlers but unloading continues.
         plugin.onDisable();
         Handler[] handlers = plugin.getLogger().getHandlers();
         int length = handlers.length;

         for (int index = handlerStartIndex; index < length; ++index) {
            handlers[index].close();
         }
      } catch (Throwable e) {
         Logger2.error(resolveString0(logKeyInt, logKeyLong) + plugin.getDescription().getName(), e);
      }

      // The public API calls run first; the reflective passes below remove what they leave behind.
      pluginManager.unregisterListeners(plugin);
      pluginManager.unregisterCommands(plugin);
      ProxyServer.getInstance().getScheduler().cancel(plugin);
      // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
      // end.
      plugin.getExecutorService().shutdownNow();
      // Thread.getAllStackTraces returns a snapshot of live threads, so threads started after this
      // point are not visited.
      Iterator threadIterator = Thread.getAllStackTraces().keySet().iterator();

      while(threadIterator.hasNext()) {
         Thread thread = (Thread)threadIterator.next();
         // Matches only threads whose Thread subclass was loaded by the plugin's loader. A plain
         // Thread running a plugin Runnable has a class from outside the plugin and is left alone.
         if (thread.getClass().getClassLoader() == classLoader) {
            try {
               thread.interrupt();
               // The thread gets up to joinTimeoutMillis to finish. If it is still alive, it is
               // interrupted once more and then abandoned.
               thread.join(joinTimeoutMillis);
               if (thread.isAlive()) {
                  thread.interrupt();
               }
            } catch (Throwable e) {
               Logger2.error(resolveString1(threadLogKeyInt, threadLogKeyLong) + plugin.getDescription().getName(), e);
            }
         }
      }

      try {
         // The private field name is resolved at run time. A missing field throws
         // NoSuchFieldException, which the catch logs.
         Field declaredCmds = PluginManager.class.getDeclaredField(resolveString2(fieldKeyH, fieldKeyI ^ fieldKeyJ));
         declaredCmds.setAccessible(commandsAccessibleFlag != 0);
         // The map's values are cast to Command. Any other value type throws ClassCastException,
         // which ends this pass and is logged.
         Map cmds = (Map)declaredCmds.get(pluginManager);
         Iterator commandsIterator = cmds.entrySet().iterator();

         while(commandsIterator.hasNext()) {
            Entry entry = (Entry)commandsIterator.next();
            Command cmd = (Command)entry.getValue();
            if (cmd.getClass().getClassLoader() == classLoader) {
               // Removing through the entry-set iterator deletes the mapping from the manager's
               // map without ConcurrentModificationException.
               commandsIterator.remove();
            }
         }
      } catch (Throwable e) {
         Logger2.error(resolveString3(fieldKeyL, fieldKeyM ^ fieldKeyN) + plugin.getDescription().getName(), e);
      }

      try {
         Field declaredEvents = PluginManager.class.getDeclaredField(resolveString4(fieldKeyO, fieldKeyP ^ fieldKeyQ));
         declaredEvents.setAccessible(listenersAccessibleFlag != 0);
         Map events = (Map)declaredEvents.get(pluginManager);
         // Collection.remove on the values view drops only the first mapping whose value equals
         // the plugin.
         events.values().remove(plugin);
         Field staleListenersField = PluginManager.class.getDeclaredField(resolveString5(fieldKeyS & fieldKeyT, fieldKeyU));
         staleListenersField.setAccessible(multimapAccessibleFlagV != 0);
         Multimap staleListeners = (Multimap)staleListenersField.get(pluginManager);
         // removeAll(plugin) drops every value stored under the plugin key.
         staleListeners.removeAll(plugin);
         Field staleEventSubsField = PluginManager.class.getDeclaredField(resolveString6(fieldKeyW, fieldKeyX ^ fieldKeyY));
         staleEventSubsField.setAccessible(multimapAccessibleFlagZ != 0);
         Multimap staleEventSubs = (Multimap)staleEventSubsField.get(pluginManager);
         staleEventSubs.removeAll(plugin);
      } catch (Throwable e) {
         Logger2.error(resolveString7(fieldKeyAA, fieldKeyAB) + plugin.getDescription().getName(), e);
      }

      // Closing the loader releases its jar. Classes already loaded stay usable, but new class or
      // resource lookups through it fail.
      if (classLoader instanceof URLClassLoader) {
         try {
            ((URLClassLoader)classLoader).close();
         } catch (Throwable e) {
            Logger2.error(resolveString8(urlLoaderKey & urlLoaderKeyInt, urlKeyAE) + plugin.getDescription().getName(), e);
         }
      }

   }

   // Decrypts and caches the string at the given index; the name is looked up by the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Decrypts the slot only on its first request; later calls return the cached plaintext from
      // decodedStrings.
      Cipher cipher = null;
      SecretKeyFactory skf = null;
      // The call's key is XORed with 12 and the same mask used in initEncodedStrings to give the
      // DES key.
      long decryptionKey = key ^ 12L ^ 0x7e86518a5f995fc5L;
      if (decodedStrings[index] == null) {
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(MessageCatalogU.decrypt("", (byte)18, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(decryptionKey >>> 56));

         for(int chunkIndex = 1; chunkIndex < 8; ++chunkIndex) {
            keyBytes[chunkIndex] = (byte)((int)(decryptionKey << chunkIndex * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         cipher.init(2, skf.generateSecret(spec), new IvParameterSpec(new byte[8]));
         // Base64 decoding gives the raw ciphertext. DES-CBC decrypts it, and the bytes are read
         // as UTF-8.
         byte[] encryptedData = Base64.getDecoder().decode(encodedStrings[index]);
         decodedStrings[index] = new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * The type parameter is inferred as RuntimeException, so the cast is unchecked and any
    * Throwable, checked or not, is thrown as is.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
      throw (T)cause;
   }

   /**
    * Resolves through linkage cell 0. The other resolvers use cells 2 to 9, and cell 1 holds the
    * bootstrap handle.
    */
   private static String resolveString0(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(0);
      if (linkage == null) {
         try {
            // On first use, bootstrapHandle is invoked with a lookup, an empty name and
            // stringSiteType to build the call site. keep stores the result so it is linked only
            // once.
            linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A failed link is stored too, so every later call rethrows the same LinkageError
            // without retrying.
            linkage = IndyLinkage.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         // invokeExact needs the target to be exactly (int, long)String. IndyLinkage.site already
         // checked this when it linked the site.
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         // pass rethrows the throwable unchanged, so errors from a(int, long) reach unloadPlugin's
         // catch blocks.
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Shared by all resolvers, the handle is looked up once and cached in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      IndyLinkage linkage = IndyLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError so get() can rethrow
            // them later.
            linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long)String shape that every string call site must have, matching a(int, long).
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Like resolveString0 but uses cell 2; unloadPlugin uses it for the per-thread failure message.
    */
   private static String resolveString1(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(2, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 3; it gives the name of the command map field.
    */
   private static String resolveString2(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(3, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 4; it gives the log prefix for a failed command pass.
    */
   private static String resolveString3(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(4, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 5; it gives the name of the event map field.
    */
   private static String resolveString4(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(5, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 6; its index comes from fieldKeyS & fieldKeyT rather than one field.
    */
   private static String resolveString5(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(6, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 7; it gives the name of the second multimap field.
    */
   private static String resolveString6(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(7, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 8; it gives the log prefix for a failed listener pass.
    */
   private static String resolveString7(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(8);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(8, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   /**
    * Cell 9; its index comes from urlLoaderKey & urlLoaderKeyInt.
    */
   private static String resolveString8(int encodedIndex, long encodedKey) {
      IndyLinkage linkage = IndyLinkage.cells.get(9);
      if (linkage == null) {
         try {
            linkage = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = IndyLinkage.keep(9, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (String)site.getTarget().invokeExact(encodedIndex, encodedKey);
      } catch (Throwable throwable) {
         throw IndyLinkage.pass(throwable);
      }
   }

   static {
      // All key fields are assigned before the string tables, and initEncodedStrings runs last
      // because it writes into encodedStrings.
      logKeyInt = Integer.reverse(0);
      logKeyLong = Long.reverse(-207698235615606517L);
      joinTimeoutMillis = Long.reverse(855683929200394240L);
      threadLogKeyInt = 256 >>> 136 | 256 << ~136 + 1 & ~0;
      threadLogKeyLong = Long.reverse(-207698235615606517L);
      fieldKeyH = Integer.reverse(1073741824);
      fieldKeyI = Long.reverse(-3666462749436147445L);
      fieldKeyJ = Long.reverse(3458764513820540928L);
      commandsAccessibleFlag = Integer.reverse(Integer.MIN_VALUE);
      fieldKeyL = Integer.reverse(-1073741824);
      fieldKeyM = Long.reverse(-3666462749436147445L);
      fieldKeyN = Long.reverse(3458764513820540928L);
      fieldKeyO = Integer.reverse(536870912);
      fieldKeyP = Long.reverse(-3666462749436147445L);
      fieldKeyQ = Long.reverse(3458764513820540928L);
      listenersAccessibleFlag = 4 >>> 194 | 4 << -194;
      fieldKeyS = Integer.reverse(-1610612736);
      fieldKeyT = -1 >>> 141 | -1 << -141;
      fieldKeyU = Long.reverse(-207698235615606517L);
      multimapAccessibleFlagV = 524288 >>> 83 | 524288 << ~83 + 1;
      fieldKeyW = 48 >>> 163 | 48 << ~163 + 1;
      fieldKeyX = Long.reverse(-3666462749436147445L);
      fieldKeyY = Long.reverse(3458764513820540928L);
      multimapAccessibleFlagZ = 1 >>> 192 | 1 << -192;
      fieldKeyAA = Integer.reverse(-536870912);
      fieldKeyAB = Long.reverse(-207698235615606517L);
      urlLoaderKey = 512 >>> 102 | 512 << ~102 + 1 & ~0;
      urlLoaderKeyInt = -1 >>> 61 | -1 << -61;
      urlKeyAE = Long.reverse(-207698235615606517L);
      // Both tables must be long enough for every index the resolvers pass; a shorter table throws
      // ArrayIndexOutOfBoundsException on first use.
      decodedStrings = new String[2359296 >>> 242 | 2359296 << -242 & ~0];
      encodedStrings = new String[Integer.reverse(-1879048192)];
      initEncodedStrings();
   }

   // Lazily linked call sites and method handles, kept together with any linkage error.
   private static final class IndyLinkage {
      /**
       * Ten cells: 0 and 2 to 9 hold call sites for the resolvers, and 1 holds the bootstrap
       * handle.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first value stored. When two threads race, both get back the
       * winner from cells.get.
       */
      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the linked value, or rethrows the stored linkage failure on every call.
       */
      Object get() {
         if (error != null) {
            throw error;
         }

         return value;
      }

      static Object site(MethodHandle bootstrap, Object ... args) {
         try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }

            // args[2] is the requested MethodType, since callers pass (lookup, name, type). A
            // target of any other type is rejected before invokeExact could fail.
            if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return value;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object ... args) {
         try {
            // Requires at least two parameters with a Lookup first, the minimum shape of a
            // bootstrap method.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            Object value = bootstrap.invokeWithArguments(args);
            // Passing the value through identity on the Class in args[2] casts it to that type, or
            // fails if it does not fit.
            return MethodHandles.identity((Class<?>)args[2]).invoke(value);
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Maps reflective exceptions to the errors the JVM would raise: for example,
       * NoSuchMethodException becomes NoSuchMethodError. An existing LinkageError cause is
       * returned as is.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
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

            // The new error's cause is the original's cause when there is one, otherwise the
            // original exception itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
         }
      }

      /**
       * Same unchecked rethrow as the outer class, so resolvers can throw any Throwable without
       * declaring it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T)cause;
      }
   }
}
