/*
 * Unloads a BungeeCord plugin from the running proxy by calling its onDisable, closing its log
 * handlers, unregistering its listeners, commands and scheduled tasks, stopping its executor and
 * threads, and stripping it from the private collections of PluginManager through reflection
 * before closing its class loader. Each failing step is logged and unloading goes on with the next
 * step. Log text comes from decryptSiteN methods, which lazily link a CallSite per site through
 * CallSiteLinkage and call a(index, key). That method decrypts a Base64 entry of encodedStrings
 * and caches it in decodedStrings. The static initializer sizes both arrays and fills
 * encodedStrings, so it must finish before any unload runs.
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
   private static int keyIntI;
   private static int keyIntH;
   private static long cipherKey;
   private static String[] decodedStrings;
   private static int keyIntK;
   private static long keyLongAb;
   private static String[] encodedStrings;
   private static int keyIntV;
   private static int keyIntU;
   private static long keyLongM;
   private static int keyIntB2;
   private static long keyLongG;
   private static long keyLongE;
   private static int keyIntAd;
   private static long keyLongAe;
   private static int keyIntY;
   private static int keyIntL;
   private static int encodedCount;
   private static int keyIntF;
   private static long keyLongAh;
   private static long keyLongJ;
   private static int keyIntR;
   private static long keyLongT;
   private static int keyIntZ;
   private static int decodedCount;
   private static long keyLongQ;
   private static int keyIntAc;
   private static int keyIntS;
   private static long keyLongAa;
   private static int keyIntA2 = Integer.reverse(0);
   private static int keyIntW;
   private static int keyIntAf;
   private static int keyIntP;
   private static long keyLongD;
   private static int keyIntAi;
   private static long keyLongX;
   private static long keyLongN;
   private static int keyIntAg;
   private static int keyIntO;

   // Looked up by name from createCallSite, so the name has to stay "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is folded with fixed constants; the result is then split into the eight
      // DES key bytes below, so a different key argument gives different plaintext for the same
      // entry.
      long mixedKey = key ^ 2L ^ 0x6ec36b2f4f9a9a9fL;
      // Each index is decrypted at most once per stored result; later calls with that index return
      // the cached string and ignore the key argument.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextVault.restore("", (byte) 26, 70));
         }

         // Splits the 64-bit mixedKey into eight big-endian bytes: byte 0 is the top byte, and for
         // position 1 the value is shifted left by 8 and then right by 56, giving the
         // second-highest byte, and so on down to the lowest byte at position 7.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(mixedKey >>> 56);

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)(int)(mixedKey << position * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the DES key comes from the bytes above through the key
         // factory.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text, so it is decoded to raw ciphertext first and the
         // decrypted bytes are read back as UTF-8.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Builds the CallSite that decryptSiteN invokes: it resolves a static method of this class by
    * name and descriptor, then adapts it with asType to the caller's requested type, so the later
    * invokeExact with (int, long) returning String matches exactly.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         byte[] targetName = new byte[]{97};
         return new MutableCallSite(
            lookup.findStatic(
                  PluginUnloader.class,
                  new String(targetName, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(TextStore.unmask("", (byte) 110, 66), PluginUnloader.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure is wrapped with the requested name and type in the
         // message, so a broken link can be traced to its site.
         throw new RuntimeException(TextCache.unscramble("", (byte) 110, 69) + name + TextBank.decode("", (byte) 110, 67) + type.toString(), e);
      }
   }

   /**
    * Steps run in a fixed order and each risky group has its own catch, so one failure is logged
    * with the plugin name and does not stop the remaining cleanup.
    */
   public static void unloadPlugin(Plugin plugin) {
      PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
      // The loader is captured first because it serves as the ownership test for threads and
      // commands below, and it is closed last.
      ClassLoader classLoader = plugin.getClass().getClassLoader();

      // onDisable and handler closing share one try, so if onDisable throws, the log handlers stay
      // open and the error is logged.
      try {
         plugin.onDisable();

         for(Handler handler : plugin.getLogger().getHandlers()) {
            handler.close();
         }
      } catch (Throwable e) {
         ErrorLogger.log(decryptSite0(keyIntB2, keyLongD ^ keyLongE) + plugin.getDescription().getName(), e, new Object[keyIntF]);
      }

      // Public API cleanup runs before the reflective steps, so the plugin's listeners, commands
      // and tasks are gone even if reflection later fails.
      pluginManager.unregisterListeners(plugin);
      pluginManager.unregisterCommands(plugin);
      ProxyServer.getInstance().getScheduler().cancel(plugin);
      // shutdownNow interrupts the plugin's executor workers and drops queued tasks without
      // waiting for them.
      plugin.getExecutorService().shutdownNow();

      // getAllStackTraces gives a snapshot of live threads; a thread counts as the plugin's only
      // when its Thread class itself was loaded by the plugin's loader.
      for(Thread thread : Thread.getAllStackTraces().keySet()) {
         if (thread.getClass().getClassLoader() == classLoader) {
            try {
               thread.interrupt();
               // join waits at most keyLongG milliseconds; a thread still alive after that is
               // interrupted once more and then left running.
               thread.join(keyLongG);
               if (thread.isAlive()) {
                  thread.interrupt();
               }
            } catch (Throwable e) {
               ErrorLogger.log(
                  decryptSite1(keyIntH & keyIntI, keyLongJ) + plugin.getDescription().getName(),
                  e,
                  new Object[keyIntK]
               );
            }
         }
      }

      try {
         // Reads a private PluginManager map by reflection and removes any command whose class
         // came from the plugin's loader, which covers entries the earlier unregisterCommands call
         // left behind.
         Field commandsField = PluginManager.class.getDeclaredField(decryptSite2(keyIntL, keyLongM ^ keyLongN));
         commandsField.setAccessible(keyIntO != 0);
         Map commands = (Map)commandsField.get(pluginManager);
         Iterator iterator = commands.entrySet().iterator();

         // Removal goes through the iterator, so the map is changed during the walk without a
         // ConcurrentModificationException.
         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (((Command)entry.getValue()).getClass().getClassLoader() == classLoader) {
               iterator.remove();
            }
         }
      } catch (Throwable e) {
         ErrorLogger.log(decryptSite3(keyIntP, keyLongQ) + plugin.getDescription().getName(), e, new Object[keyIntR]);
      }

      try {
         // Collection.remove on values() drops one entry whose value equals the plugin, removing
         // it from this map.
         Field field = PluginManager.class.getDeclaredField(decryptSite4(keyIntS, keyLongT));
         field.setAccessible(keyIntU != 0);
         ((Map)field.get(pluginManager)).values().remove(plugin);
         // removeAll on each Multimap drops every value stored under the plugin as key, in a
         // single call per map.
         field = PluginManager.class.getDeclaredField(decryptSite5(keyIntV & keyIntW, keyLongX));
         field.setAccessible(keyIntY != 0);
         ((Multimap)field.get(pluginManager)).removeAll(plugin);
         field = PluginManager.class.getDeclaredField(decryptSite6(keyIntZ, keyLongAa ^ keyLongAb));
         field.setAccessible(keyIntAc != 0);
         ((Multimap)field.get(pluginManager)).removeAll(plugin);
      } catch (Throwable e) {
         ErrorLogger.log(decryptSite7(keyIntAd, keyLongAe) + plugin.getDescription().getName(), e, new Object[keyIntAf]);
      }

      // Only a URLClassLoader can be closed here, which releases the files it holds; any other
      // loader type is left as is.
      if (classLoader instanceof URLClassLoader) {
         try {
            ((URLClassLoader)classLoader).close();
         } catch (Throwable e) {
            ErrorLogger.log(decryptSite8(keyIntAg, keyLongAh) + plugin.getDescription().getName(), e, new Object[keyIntAi]);
         }
      }
   }

   /**
    * Fills encodedStrings, which a reads from, so it must run after the static block has created
    * that array.
    */
   private static void initEncodedStrings() {
      try {
         cipherKey = 5109491765745179638L;
         // Uses the same key folding and byte split as a, with cipherKey as the fixed input.
         long mixedKey = cipherKey ^ 0x6ec36b2f4f9a9a9fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(mixedKey >>> 56);

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)(int)(mixedKey << position * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with the same key setup as in a.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // rounds is 1, so the loop runs only round 0 and fills entries 0 to 8.
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch(round) {
               case 0:
                  encodedStrings[0] = TextBlobs.decipher("", (byte) 25, 68);
                  encodedStrings[1] = TextFragments.decode("", (byte) 25, 67);
                  encodedStrings[2] = TextShards.unscramble("", (byte) 25, 69);
                  encodedStrings[3] = TextPieces.decode("", (byte) 25, 67);
                  encodedStrings[4] = TextParts.decipher("", (byte) 25, 68);
                  encodedStrings[5] = TextChunks.decipher("", (byte) 25, 68);
                  encodedStrings[6] = TextSlices.unmask("", (byte) 25, 66);
                  encodedStrings[7] = TextSegments.decode("", (byte) 25, 67);
                  encodedStrings[8] = TextParts.unmask("", (byte) 25, 66);
                  break;
               case 1:
                  encodedStrings[0] = TextScraps.decode("", (byte) 25, 67);
                  encodedStrings[1] = TextBits.decode("", (byte) 25, 67);
                  encodedStrings[2] = TextCrumbs.unmask("", (byte) 25, 66);
                  encodedStrings[3] = TextPortions.reveal("", (byte) 25, 65);
                  encodedStrings[4] = TextFragments.reveal("", (byte) 25, 65);
                  encodedStrings[5] = TextVault.decipher("", (byte) 25, 68);
                  encodedStrings[6] = TextSnippets.decode("", (byte) 25, 67);
                  encodedStrings[7] = TextExcerpts.restore("", (byte) 25, 70);
                  encodedStrings[8] = TextFlakes.unmask("", (byte) 25, 66);
                  break;
               case 2:
                  encodedStrings[0] = TextShreds.unscramble("", (byte) 25, 69);
                  break;
               case 4:
                  encodedStrings[0] = TextParcels.reveal("", (byte) 25, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable undeclared) {
         // Any throwable, checked ones included, leaves through rethrow unchanged instead of being
         // wrapped.
         throw rethrow(undeclared);
      }
   }

   /**
    * Generic throws T lets the compiler infer an unchecked type at the call site, so a checked
    * throwable is thrown without being declared; it never returns, and the RuntimeException return
    * type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 caches this site's linkage; linking happens on the first call only, and a LinkageError
    * is stored so that every later call rethrows that same error without retrying.
    */
   private static String decryptSite0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               0,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type; CallSiteLinkage.site has
         // already checked that the target's type equals decryptType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged, so errors from the target reach the caller as
         // they were thrown.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * The bootstrap handle is shared by all decryptSiteN methods and cached in cell 1, so it is
    * looked up at most once; a reflective failure is turned into the matching LinkageError by
    * failure and stored.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     PluginUnloader.class,
                     "",
                     lookupType()
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Type of the bootstrap, (Lookup, String, MethodType) returning Object, which matches
    * createCallSite.
    */
   private static MethodType lookupType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type each site's target must have exactly; site() compares the linked target against this
    * value.
    */
   private static MethodType decryptType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decryptSite0, but using cell 2; each decryptSiteN owns a separate cell from 0 and 2
    * to 9, so sites link on their own.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               2,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 3.
    */
   private static String decryptSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               3,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 4.
    */
   private static String decryptSite3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               4,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 5.
    */
   private static String decryptSite4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               5,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 6.
    */
   private static String decryptSite5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               6,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 7.
    */
   private static String decryptSite6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               7,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 8.
    */
   private static String decryptSite7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               8,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, cell 9, the last of the ten cells.
    */
   private static String decryptSite8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               9,
               CallSiteLinkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      // Static fields are computed with Integer.reverse, Long.reverse and rotations; the form x
      // >>> n | x << -n (with ~n + 1 equal to -n) is a right rotation by n mod 32.
      keyIntB2 = Integer.reverse(0);
      keyLongD = Long.reverse(8059860075137800034L);
      keyLongE = Long.reverse(4611686018427387904L);
      keyIntF = Integer.reverse(0);
      keyLongG = Long.reverse(855683929200394240L);
      keyIntH = 128 >>> 199 | 128 << -199;
      keyIntI = (-1 >>> 245 | -1 << ~245 + 1) & ~0;
      keyLongJ = Long.reverse(3448174056710412130L);
      keyIntK = Integer.reverse(0);
      keyIntL = (65536 >>> 207 | 65536 << ~207 + 1) & ~0;
      keyLongM = Long.reverse(8059860075137800034L);
      keyLongN = Long.reverse(4611686018427387904L);
      keyIntO = (1073741824 >>> 94 | 1073741824 << -94) & ~0;
      keyIntP = Integer.reverse(-1073741824);
      keyLongQ = Long.reverse(3448174056710412130L);
      keyIntR = Integer.reverse(0);
      keyIntS = Integer.reverse(536870912);
      keyLongT = Long.reverse(3448174056710412130L);
      keyIntU = (33554432 >>> 121 | 33554432 << ~121 + 1) & ~0;
      keyIntV = Integer.reverse(-1610612736);
      keyIntW = Integer.reverse(-1);
      keyLongX = Long.reverse(3448174056710412130L);
      keyIntY = Integer.reverse(Integer.MIN_VALUE);
      keyIntZ = 6144 >>> 170 | 6144 << ~170 + 1;
      keyLongAa = Long.reverse(8059860075137800034L);
      keyLongAb = Long.reverse(4611686018427387904L);
      keyIntAc = Integer.reverse(Integer.MIN_VALUE);
      keyIntAd = Integer.reverse(-536870912);
      keyLongAe = Long.reverse(3448174056710412130L);
      keyIntAf = Integer.reverse(0);
      keyIntAg = (4096 >>> 169 | 4096 << ~169 + 1) & ~0;
      keyLongAh = Long.reverse(3448174056710412130L);
      keyIntAi = 0 >>> 46 | 0 << -46;
      decodedCount = (301989888 >>> 217 | 301989888 << -217) & ~0;
      encodedCount = Integer.reverse(-1879048192);
      // Both arrays must exist before initEncodedStrings writes entries and before any call to a,
      // so this allocation and the call below stay last.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }

   /**
    * Holds one linking result per cell, either a value or the LinkageError raised while producing
    * it, so each result is computed once and replayed.
    */
   private static final class CallSiteLinkage {
      /**
       * Ten cells: 0 and 2 to 9 for the decryptSiteN methods, 1 for the shared bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first result for a cell stick; racing threads then read back
       * that same stored linkage, so all callers see one outcome.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every access, so a failed link keeps failing the same
       * way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals arguments[2], the requested MethodType; Errors pass through as is and any other
       * throwable becomes a BootstrapMethodError.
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

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
       * result through an identity handle of the class in arguments[2], which casts it to that
       * type.
       */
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
       * Maps a reflective exception to the matching LinkageError: for example
       * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
       * IllegalAccessError, and any other type becomes IncompatibleClassChangeError; a cause that
       * is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the original failure stays visible in the trace.
            return (LinkageError)error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the decryptSiteN methods to pass
       * target exceptions through without wrapping.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
