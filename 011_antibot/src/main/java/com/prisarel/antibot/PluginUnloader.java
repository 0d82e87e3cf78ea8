/*
 * Detaches a BungeeCord plugin at runtime. unloadPlugin disables it, closes its log handlers,
 * unregisters its listeners, commands and scheduled tasks, and stops its executor and its own
 * thread subclasses. It then strips the plugin from the plugin manager's internal maps by
 * reflection and finally closes its class loader. Stages that sit in their own try block log a
 * failure through ConsoleLogger with the plugin's name and let later stages run. The message
 * prefixes and reflected field names come from stringSite0 to stringSite8, which link a call site
 * once, cache it in CallSiteCache and reach the decryptor a, which memoises Base64 DES text filled
 * in by the static initializer.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUnloader {
   /**
    * Cache indexed like encryptedStrings; a null slot means not yet decrypted. Its size,
    * stringCacheSize, works out to 9, one slot per stringSite method.
    */
   private static String[] decryptedStrings;
   /**
    * Assigned in initEncryptedStrings, not in the static block, just before it is used to derive
    * the DES key.
    */
   private static long decryptKey;
   /**
    * Long arguments like this one reach a as its key parameter; pairs such as fieldKeyA and
    * fieldKeyB are XORed at the call site first.
    */
   private static long unloadKeyA;
   private static int classLoaderKeyAD;
   private static int reverseKeyK;
   private static int shiftKeyS;
   private static long classLoaderKeyAC;
   private static long multimapKeyU;
   private static long mapKeyQ;
   private static long fieldKeyC;
   private static long unloadKeyB;
   private static int shiftKeyP;
   /**
    * Milliseconds handed to Thread.join for each plugin thread; Thread.join(0) waits without
    * limit, so a zero value would hang unloading on a thread that never ends.
    */
   private static long joinTimeout;
   private static int reverseKeyL;
   private static String[] encryptedStrings;
   private static long fieldKeyD;
   private static long fieldKeyA;
   /**
    * Integer.reverse(0) is 0, so the handler loop starts at the first handler.
    */
   private static int loopStart = Integer.reverse(0);
   private static int commandKeyA;
   private static int stringCacheSize;
   private static long classLoaderKeyAF;
   private static int multimapKeyW;
   private static long multimapKeyY;
   private static int multimapKeyX;
   private static int multimapFlagV;
   private static int classLoaderKeyAA;
   /**
    * Shifting 0 by any amount gives 0, so this is 0: the index stringSite0 passes on.
    */
   private static int zeroOffset = 0 >>> 220 | 0 << ~220 + 1 & -1;
   private static long classLoaderKeyAE;
   private static int encryptedStringCount;
   private static int classLoaderKeyAB;
   private static int reverseKeyO;
   private static long fieldKeyB;
   private static int mapFlagR;
   private static int listenerKeyA;
   private static long multimapKeyT;
   private static int multimapFlagZ;

   /**
    * Stages run in a fixed order: disable, release framework registrations, stop threads, purge
    * reflective registries, close the loader. Errors inside a try block are logged, not thrown, so
    * the caller cannot tell a partial unload from a full one.
    */
   public static void unloadPlugin(Plugin plugin) {
      PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
      // Captured first because later stages identify the plugin's threads and commands by
      // comparing against this loader.
      ClassLoader classLoader = plugin.getClass().getClassLoader();

      try {
         // onDisable and handler closing share one try, so if onDisable throws, no handler is
         // closed and the failure is logged with the index-0 message.
         plugin.onDisable();
         Handler[] handlers = plugin.getLogger().getHandlers();
         int back = handlers.length;

         for (int index = loopStart; index < back; index++) {
            Handler handler = handlers[index];
            handler.close();
         }
      } catch (Throwable th) {
         // stringSite0 receives zeroOffset (0), so the failure message is decrypted slot 0.
         ConsoleLogger.logError(stringSite0(zeroOffset, unloadKeyA) + plugin.getDescription().getName(), th);
      }

      // These five calls sit outside any try block; an exception from one propagates to the caller
      // and skips every remaining stage.
      pluginManager.unregisterListeners(plugin);
      pluginManager.unregisterCommands(plugin);
      ProxyServer.getInstance().getScheduler().cancel(plugin);
      // shutdownNow interrupts running tasks and discards queued ones rather than waiting for
      // them.
      plugin.getExecutorService().shutdownNow();
      // getAllStackTraces returns a new map of the threads alive at that moment, so threads
      // started after this point are not visited.
      Iterator threadIterator = Thread.getAllStackTraces().keySet().iterator();

      // Stop threads whose class was loaded by the plugin's class loader
      while (threadIterator.hasNext()) {
         Thread thread = (Thread)threadIterator.next();
         // Only threads whose runtime class came from the plugin's loader match; a plain
         // java.lang.Thread running plugin code has a bootstrap-loaded class and is skipped.
         if (thread.getClass().getClassLoader() == classLoader) {
            try {
               // Interrupt, wait up to joinTimeout ms, then interrupt once more if still alive;
               // nothing forces a stop, so a thread that ignores interrupts keeps running.
               thread.interrupt();
               thread.join(joinTimeout);
               if (thread.isAlive()) {
                  thread.interrupt();
               }
            } catch (Throwable threadError) {
               // Caught inside the loop, so a failure on one thread is logged with message index 1
               // (listenerKeyA = 2^19 >>> 19 = 1) and the other threads are still processed.
               ConsoleLogger.logError(stringSite1(listenerKeyA, unloadKeyB) + plugin.getDescription().getName(), threadError);
            }
         }
      }

      try {
         // commandKeyA is 256 >>> 7 = 2 (103 mod 32 = 7; the left shift overflows to 0), so the
         // field name is decrypted slot 2.
         Field listenersField = PluginManager.class.getDeclaredField(stringSite2(commandKeyA, fieldKeyA ^ fieldKeyB));
         // reverseKeyK is Integer.reverse(MIN_VALUE) = 1, so this passes true.
         listenersField.setAccessible(reverseKeyK != 0);
         // Every value is cast to Command; a non-Command value throws ClassCastException, caught
         // below, which leaves the remaining entries in place.
         Map listenersMap = (Map)listenersField.get(pluginManager);
         Iterator it = listenersMap.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            if (((Command)e.getValue()).getClass().getClassLoader() == classLoader) {
               // Removing through the iterator avoids ConcurrentModificationException while
               // walking the map.
               it.remove();
            }
         }
      } catch (Throwable commandError) {
         // reverseKeyL is reverse(0xC0000000) = 3, the message index for this stage.
         ConsoleLogger.logError(stringSite3(reverseKeyL, fieldKeyC ^ fieldKeyD) + plugin.getDescription().getName(), commandError);
      }

      try {
         // Index is 4 & -1 = 4. Collection.remove on values() drops only the first entry whose
         // value equals the plugin.
         Field pluginsMapField = PluginManager.class.getDeclaredField(stringSite4(reverseKeyO & shiftKeyP, mapKeyQ));
         // mapFlagR, like multimapFlagV and multimapFlagZ, is reverse(MIN_VALUE) = 1, so each
         // setAccessible receives true.
         pluginsMapField.setAccessible(mapFlagR != 0);
         ((Map)pluginsMapField.get(pluginManager)).values().remove(plugin);
         // Index 5 (10 >>> 1 = 5). Multimap.removeAll drops every value stored under the plugin
         // key; the three removals share one try, so a failure in one skips the later ones.
         pluginsMapField = PluginManager.class.getDeclaredField(stringSite5(shiftKeyS, multimapKeyT ^ multimapKeyU));
         pluginsMapField.setAccessible(multimapFlagV != 0);
         ((Multimap)pluginsMapField.get(pluginManager)).removeAll(plugin);
         // Index 6: 786432 >>> 17 gives 6, masked with multimapKeyX, which is -1.
         pluginsMapField = PluginManager.class.getDeclaredField(stringSite6(multimapKeyW & multimapKeyX, multimapKeyY));
         pluginsMapField.setAccessible(multimapFlagZ != 0);
         ((Multimap)pluginsMapField.get(pluginManager)).removeAll(plugin);
      } catch (Throwable registryError) {
         // Index 7: reverse(0xE0000000) = 7, masked with -1.
         ConsoleLogger.logError(stringSite7(classLoaderKeyAA & classLoaderKeyAB, classLoaderKeyAC) + plugin.getDescription().getName(), registryError);
      }

      // Closed last; once closed the loader cannot load further classes or resources from its
      // URLs, though classes already loaded keep working. Other loader types stay open.
      if (classLoader instanceof URLClassLoader) {
         try {
            ((URLClassLoader)classLoader).close();
         } catch (Throwable closeError) {
            // Index 8: 1024 >>> 7 = 8.
            ConsoleLogger.logError(stringSite8(classLoaderKeyAD, classLoaderKeyAE ^ classLoaderKeyAF) + plugin.getDescription().getName(), closeError);
         }
      }

   }

   // Links a call site to the string decryption method
   private static Object bootstrap(MethodHandles.Lookup caller, String targetName, MethodType type) {
      // asType adapts the found handle to the requested type and throws WrongMethodTypeException
      // if it cannot, which the catch below turns into a RuntimeException.
      try {
         MutableCallSite site = new MutableCallSite(caller.findStatic(PluginUnloader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decodeE(
               "",
               (byte)21,
               69
            ), PluginUnloader.class.getClassLoader())).asType(type)
         );
         return site;
      } catch (Exception ex) {
         // Only Exception is caught, so an Error from the lookup passes through unwrapped; the
         // message appends the target name and type for diagnosis.
         throw new RuntimeException(
            DescriptorDecoder.decodeF(
               "",
               (byte)21,
               70
            )
               + targetName
               + MessageTextD.decodeD(
                  "",
                  (byte)21,
                  68
               )
               + type.toString(),
            ex
         );
      }
   }

   /**
    * Cell 0 holds the linked site or its LinkageError; once an error is cached, every later call
    * rethrows that same error without relinking.
    */
   private static String stringSite0(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(0);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               0,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact demands the exact static type (int,long)String, so the String cast and the
         // argument types must match stringSiteType.
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         // Rethrows unchanged, checked exceptions included, without wrapping.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all nine string sites; a
    * ReflectiveOperationException is converted to a LinkageError so it can be cached like the
    * others.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache site = CallSiteCache.cells.get(1);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               1,
               MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException reflectiveError) {
            site = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            site = CallSiteCache.keep(1, null, linkageError);
         }
      }

      // Throws the cached error on every call if the lookup failed.
      return (MethodHandle)site.get();
   }

   private static MethodType bootstrapType() {
      // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      // Type every string site is linked with and checked against in CallSiteCache.site.
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as stringSite0 on cell 2; called with index 1 for thread-stop failures.
    */
   private static String stringSite1(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(2);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               2,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3; called with index 2 for the reflected field name.
    */
   private static String stringSite2(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(3);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               3,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4; called with index 3 for command-purge failures.
    */
   private static String stringSite3(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(4);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               4,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5; called with index 4 for the first registry field name.
    */
   private static String stringSite4(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(5);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               5,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6; called with index 5 for the second registry field name.
    */
   private static String stringSite5(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(6);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               6,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7; called with index 6 for the third registry field name.
    */
   private static String stringSite6(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(7);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               7,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8; called with index 7 for registry failures.
    */
   private static String stringSite7(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(8);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               8,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 9; called with index 8 for class-loader close failures.
    */
   private static String stringSite8(int index, long refs) {
      CallSiteCache site = CallSiteCache.cells.get(9);
      if (site == null) {
         try {
            site = CallSiteCache.keep(
               9,
               CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError error) {
            site = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)site.get()).getTarget().invokeExact(index, refs);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Generic cast is erased, so any throwable escapes undeclared; the RuntimeException return type
    * lets callers write throw rethrow(t), though it never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   // Looked up by name from the bootstrap method; decrypts and caches a string
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      byte keyMask = 77;
      // Mixes the caller's key with 77 and a fixed mask; the cache check comes after, so a cached
      // slot is returned whatever key is passed.
      long derivedKey = key ^ (long)keyMask ^ 0xCCFA35961CB2FF9CL;
      // Only the first call per index decrypts; an index outside 0..8 throws
      // ArrayIndexOutOfBoundsException.
      if (decryptedStrings[index] == null) {
         Cipher desCipher;
         SecretKeyFactory keySpecFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keySpecFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(
               MessageTextX.decodeD(
                  "",
                  (byte)53,
                  68
               )
            );
         }

         byte[] keyBytes = new byte[8];
         // Key bytes are derivedKey in big-endian order: 0x0102030405060708 gives
         // {1,2,3,4,5,6,7,8}; each step shifts the wanted byte to the top and then down to the low
         // eight bits.
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey key2 = keySpecFactory.generateSecret(keySpec);
         // Mode 2 is Cipher.DECRYPT_MODE.
         desCipher.init(2, key2, new IvParameterSpec(new byte[8]));
         // Base64 text is decoded, then decrypted; wrong padding surfaces as the declared
         // BadPaddingException.
         byte[] decodedValue = Base64.getDecoder().decode(encryptedStrings[index]);
         byte[] encryptedValue = desCipher.doFinal(decodedValue);
         // The decrypted bytes are read as UTF-8 and stored so later calls skip the cipher.
         decryptedStrings[index] = new String(encryptedValue, StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   static {
      // Keys are assigned before the arrays are built and filled, and initEncryptedStrings must
      // run last because it writes into encryptedStrings.
      unloadKeyA = Long.reverse(9164187287044810177L);
      joinTimeout = Long.reverse(855683929200394240L);
      // 51 mod 32 = 19 and 2^19 >>> 19 = 1; the left shift by 13 pushes the bit past 32 bits,
      // giving 0.
      listenerKeyA = 524288 >>> 51 | 524288 << ~51 + 1 & -1;
      unloadKeyB = Long.reverse(9164187287044810177L);
      commandKeyA = 256 >>> 103 | 256 << -103 & -1;
      fieldKeyA = Long.reverse(-3662064451706362431L);
      fieldKeyB = Long.reverse(-5620492334958379008L);
      reverseKeyK = Integer.reverse(Integer.MIN_VALUE);
      reverseKeyL = Integer.reverse(-1073741824);
      fieldKeyC = Long.reverse(-3662064451706362431L);
      fieldKeyD = Long.reverse(-5620492334958379008L);
      reverseKeyO = Integer.reverse(536870912);
      // -1 >>> 21 ORed with -1 << 11 covers every bit, so shiftKeyP is -1 and masks nothing.
      shiftKeyP = -1 >>> 149 | -1 << -149;
      mapKeyQ = Long.reverse(9164187287044810177L);
      mapFlagR = Integer.reverse(Integer.MIN_VALUE);
      shiftKeyS = 10 >>> 33 | 10 << -33;
      multimapKeyT = Long.reverse(-3662064451706362431L);
      multimapKeyU = Long.reverse(-5620492334958379008L);
      multimapFlagV = Integer.reverse(Integer.MIN_VALUE);
      multimapKeyW = 786432 >>> 145 | 786432 << ~145 + 1 & -1;
      multimapKeyX = Integer.reverse(-1);
      multimapKeyY = Long.reverse(9164187287044810177L);
      multimapFlagZ = Integer.reverse(Integer.MIN_VALUE);
      classLoaderKeyAA = Integer.reverse(-536870912);
      classLoaderKeyAB = Integer.reverse(-1);
      classLoaderKeyAC = Long.reverse(9164187287044810177L);
      classLoaderKeyAD = 1024 >>> 103 | 1024 << -103;
      classLoaderKeyAE = Long.reverse(-3662064451706362431L);
      classLoaderKeyAF = Long.reverse(-5620492334958379008L);
      // reverse(0x90000000) sets bits 0 and 3, so 9.
      stringCacheSize = Integer.reverse(-1879048192);
      // 0x12000000 >>> 25 is 9 and the left shift by 7 overflows to 0, so 9 as well.
      encryptedStringCount = 301989888 >>> 89 | 301989888 << ~89 + 1 & -1;
      decryptedStrings = new String[stringCacheSize];
      encryptedStrings = new String[encryptedStringCount];
      initEncryptedStrings();
   }

   private static void initEncryptedStrings() {
      try {
         decryptKey = -8960141423754234701L;
         long key = decryptKey;
         long derivedKey = key ^ 0xCCFA35961CB2FF9CL;
         Cipher desCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keySpecFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey key2 = keySpecFactory.generateSecret(keySpec);
         desCipher.init(2, key2, new IvParameterSpec(new byte[8]));
         // groupCount is 1, so the loop runs once with group 0 and fills slots 0..8, matching the
         // nine string sites.
         int groupCount = 1;
         int firstGroup = 0;

         for (int group = firstGroup; group < groupCount; group++) {
            switch (group) {
               case 0:
                  encryptedStrings[0] = LiteralDecoderOne.decodeB(
                     "",
                     (byte)100,
                     66
                  );
                  encryptedStrings[1] = MessageTextX.decodeD(
                     "",
                     (byte)100,
                     68
                  );
                  encryptedStrings[2] = MessageTextT.decodeC(
                     "",
                     (byte)100,
                     67
                  );
                  encryptedStrings[3] = ErrorDecoder.decodeE(
                     "",
                     (byte)100,
                     69
                  );
                  encryptedStrings[4] = ErrorDecoder.decodeC(
                     "",
                     (byte)100,
                     67
                  );
                  encryptedStrings[5] = StringDecoderL.decodeC(
                     "",
                     (byte)100,
                     67
                  );
                  encryptedStrings[6] = MessageTextQ.decodeE(
                     "",
                     (byte)100,
                     69
                  );
                  encryptedStrings[7] = ErrorMessageDecoder.decodeB(
                     "",
                     (byte)100,
                     66
                  );
                  encryptedStrings[8] = StringDecoderJ.decodeB(
                     "",
                     (byte)100,
                     66
                  );
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderC.decodeC(
                     "",
                     (byte)100,
                     67
                  );
                  encryptedStrings[1] = LiteralDecoderFive.decodeD(
                     "",
                     (byte)100,
                     68
                  );
                  encryptedStrings[2] = ChannelDecoder.decodeD(
                     "",
                     (byte)100,
                     68
                  );
                  encryptedStrings[3] = ErrorMessages.decodeE(
                     "",
                     (byte)100,
                     69
                  );
                  encryptedStrings[4] = StringDecoderD.decodeC(
                     "",
                     (byte)100,
                     67
                  );
                  encryptedStrings[5] = ErrorMessageDecoder.decodeA(
                     "",
                     (byte)100,
                     65
                  );
                  encryptedStrings[6] = MessageDecoder.decodeE(
                     "",
                     (byte)100,
                     69
                  );
                  encryptedStrings[7] = MessageTextK.decodeE(
                     "",
                     (byte)100,
                     69
                  );
                  encryptedStrings[8] = StringDecoderJ.decodeD(
                     "",
                     (byte)100,
                     68
                  );
                  break;
               case 2:
                  encryptedStrings[0] = MessageTextT.decodeA(
                     "",
                     (byte)100,
                     65
                  );
                  break;
               case 4:
                  encryptedStrings[0] = DescriptorDecoder.decodeD(
                     "",
                     (byte)100,
                     68
                  );
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked crypto exceptions included, leaves the static initializer; a
         // non-Error becomes ExceptionInInitializerError and the class is then unusable.
         throw rethrow(thrown);
      }
   }

   /**
    * Per-slot holder of either a linked value or the LinkageError that linking raised.
    */
   private static final class CallSiteCache {
      /**
       * Ten cells: 0 and 2..9 for stringSite0..8, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object v, LinkageError e) {
         this.value = v;
         this.error = e;
      }

      static CallSiteCache keep(int id, Object v, LinkageError e) {
         // compareAndSet keeps the first result stored, and returning cells.get means racing
         // threads all use that same winner.
         cells.compareAndSet(id, null, new CallSiteCache(v, e));
         return cells.get(id);
      }

      Object get() {
         // A cached error is rethrown on every access instead of retrying the link.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // args are (lookup, name, type), so args[2] is the requested MethodType.
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires at least two parameters with a Lookup first, else BootstrapMethodError.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // identity of args[2] converts the bootstrap result to that class; a mismatch
               // throws, which is then wrapped in BootstrapMethodError.
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A LinkageError cause is returned as is; otherwise each later instanceof check overrides
         // the default IncompatibleClassChangeError.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError ee = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               ee = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               ee = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               ee = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the original cause if there is one, else the exception itself, so the
            // reflective detail is kept.
            ee.initCause(e.getCause() == null ? e : e.getCause());
            return ee;
         }
      }

      /**
       * Same erased-cast rethrow as rethrow, used by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }
}
