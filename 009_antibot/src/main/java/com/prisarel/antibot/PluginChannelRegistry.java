/*
 * Registers and unregisters Bukkit plugin messaging channels for the plugin returned by
 * PluginProvider, and rejects arguments of the wrong type with IllegalArgumentException. Each
 * exception message comes from a decryptStringN method, which lazily links a call site through the
 * bootstrap method c; that call site's target, a, Base64-decodes and DES-decrypts one entry of
 * encodedStrings and caches the text by index. The static initializer must finish first, because
 * it sets the seeds and keys, sizes cache and encodedStrings, and fills encodedStrings through
 * initStrings. CallSiteCache keeps each link result, or its failure, once per slot, so later calls
 * reuse it.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class PluginChannelRegistry extends ChannelHandler2<ChannelIdentifier2> {
   private static int stringCount;
   /**
    * Integer.reverse(0) is 0, so the null-listener message is string index 0. This initializer and
    * nullKeyA's run before the static block, which sits later in the class.
    */
   private static int nullSeed = Integer.reverse(0);
   private static int classSeed;
   private static long nullKeyB;
   private static long channelKeyB;
   private static long desKey;
   private static long classKey;
   private static long nullKeyA = Long.reverse(-6536256595139139284L);
   private static int badTypeMask;
   private static int channelSeed;
   private static int cacheLength;
   private static long badTypeKey;
   /**
    * Holds Base64 ciphertext by index, while cache holds the decrypted text at the same index and
    * stays null until the first lookup.
    */
   private static String[] encodedStrings;
   private static String[] cache;
   private static int badTypeSeed;
   private static int classMask;
   private static long channelKeyA;

   /**
    * The constructor only forwards the identifier to ChannelHandler2.
    */
   public PluginChannelRegistry(ChannelIdentifier2 id) {
      super(id);
   }

   @Override
   public void notifyPeer(Object channel, Object listener) {
      // The listener is checked before the channel, so a null listener is reported even when the
      // channel is also invalid.
      if (listener == null) {
         throw new IllegalArgumentException(decryptString1(nullSeed, nullKeyA ^ nullKeyB));
      } else if (!(listener instanceof PluginMessageListener)) {
         // badTypeSeed is Integer.reverse(Integer.MIN_VALUE) = 1 and badTypeMask is
         // Integer.reverse(-1) = -1, so the AND leaves index 1. The listener's canonical name is
         // appended, and for an anonymous or local class that name is null and shows as "null".
         throw new IllegalArgumentException(decryptString2(badTypeSeed & badTypeMask, badTypeKey) + listener.getClass().getCanonicalName());
      } else if (!(channel instanceof String)) {
         // channelSeed is Integer.reverse(0x40000000) = 2, so this message is index 2.
         throw new IllegalArgumentException(decryptString3(channelSeed, channelKeyA ^ channelKeyB));
      } else {
         String channelId = (String)channel;
         Plugin plugin = PluginProvider.getPlugin();
         Messenger messenger = plugin.getServer().getMessenger();
         // The two directions are checked separately, so a channel already registered one way only
         // gets the other direction added.
         if (!messenger.isOutgoingChannelRegistered(plugin, channelId)) {
            messenger.registerOutgoingPluginChannel(plugin, channelId);
         }

         // If the incoming side is already registered for this plugin, the listener passed here is
         // not attached and the earlier registration stays.
         if (!messenger.isIncomingChannelRegistered(plugin, channelId)) {
            messenger.registerIncomingPluginChannel(plugin, channelId, (PluginMessageListener)listener);
         }
      }
   }

   @Override
   public void onMessage(Object payload) {
      // Throws for every payload, null included.
      throw new UnsupportedOperationException();
   }

   @Override
   public void onDisconnect(Object channel) {
      if (!(channel instanceof String)) {
         // classSeed is Integer.reverse(0xC0000000) = 3 and classMask is -1, so this is index 3.
         throw new IllegalArgumentException(decryptString0(classSeed & classMask, classKey));
      } else {
         String channelId = (String)channel;
         Plugin plugin = PluginProvider.getPlugin();
         Messenger messenger = plugin.getServer().getMessenger();
         // Unlike notifyPeer, nothing checks the registration state first. Incoming is removed
         // before outgoing.
         messenger.unregisterIncomingPluginChannel(plugin, channelId);
         messenger.unregisterOutgoingPluginChannel(plugin, channelId);
      }
   }

   // Bootstrap method: links a call site to the string lookup method a(int, long).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // findStatic resolves a static method of this class from a descriptor decoded at run
         // time, and asType adapts it to the requested type, which the decryptString methods pass
         // as siteType(), (int,long)String. The name argument is used only in the error message.
         return new MutableCallSite(
            lookup.findStatic(
                  PluginChannelRegistry.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     TextCipher.decode(
                        "\u04df\u0501\u0503\u04e3\u0507\u0526\u051e\u0534\u0520\u04ef\u052d\u0523\u0531\u052b\u04f4\u0519\u053b\u053a\u0532\u0538\u0532\u0507",
                        (byte)86,
                        67
                     ),
                     PluginChannelRegistry.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or type failure becomes a RuntimeException that carries name and type.
         // CallSiteCache.site then wraps it in BootstrapMethodError.
         throw new RuntimeException(
            MessageCipher.decode(
                  "\u018e\u019b\u019a\u015d\u019d\u0199\u0194\u019d\u01a8\u0197\u0164\u0197\u01a5\u01ac\u01a2\u019c\u01aa\u01b0\u016c\u04ff\u04f0\u04f1\u04e9\u0500\u0509\u04fa\u04ff\u0504\u0507\u0510\u0508\u04f3\u0185",
                  (byte)86,
                  66
               )
               + name
               + TextDecoder.decode("\u0165", (byte)86, 65)
               + type.toString(),
            e
         );
      }
   }

   /**
    * Called once from the static block, after encodedStrings has been allocated.
    */
   private static void initStrings() {
      try {
         desKey = 3789418152458277541L;
         // XORs desKey with the same mask that a applies to its seed.
         long key = desKey ^ 0xd0003efddb072b9eL;
         // The transformation name is built from a byte array at run time.
         Cipher cipher = Cipher.getInstance(
            new String(new byte[]{(byte)(49 + 19), (byte)(23 + 46), (byte)(51 + 32), (byte)(20 + 27), (byte)(16 + 51), (byte)(59 + 7), (byte)(23 + 44), (byte)(5 + 42), (byte)(38 + 42), (byte)(48 + 27), (byte)(29 + 38), (byte)(10 + 73), (byte)(14 + 39), (byte)(13 + 67), 97, (byte)(6 + 94), (byte)(65 + 35), (byte)(72 + 33), (byte)(30 + 80), (byte)(102 + 1)}, StandardCharsets.UTF_8)
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(14 + 54), 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Packs the key big-endian: byte i is ((key << 8i) >>> 56). For example, key
         // 0x0102030405060708 gives bytes 1 through 8; at i = 1 the left shift drops 0x01, so 0x02
         // lands in the top byte.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs once, at index 0, and fills slots 0 to 3, which a later
         // reads by index.
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  // Each slot comes from a separate decoder class with its own numeric arguments.
                  // The result must be Base64 text, because a decodes it before decrypting.
                  encodedStrings[0] = Cipher15.decode(
                     "\u053b\u0520\u051b\u053b\u050c\u054c\u053e\u054e\u0555\u0542\u0532\u0546\u055a\u053b\u051a\u0556\u0550\u0551\u051f\u052b\u0523\u055b\u0561\u0538\u0520\u0543\u0524\u052a\u0524\u0546\u051f\u0520\u0539\u054b\u055b\u055e\u053c\u0547\u055d\u0545\u0573\u0557\u0563\u053e",
                     (byte)26,
                     69
                  );
                  encodedStrings[1] = Cipher7.decode(
                     "\u00e6\u012c\u00e4\u0125\u0118\u011c\u0103\u00ec\u0110\u0115\u012b\u00f3\u00f2\u0107\u0111\u0112\u0108\u0116\u0112\u0115\u0109\u010d\u013b\u0117\u011c\u013b\u011f\u0111\u0136\u0145\u013a\u0120",
                     (byte)26,
                     66
                  );
                  encodedStrings[2] = Cipher6.decode(
                     "\u0464\u0478\u043d\u043a\u0439\u0451\u047b\u045e\u0464\u0483\u043e\u047a\u0481\u0479\u0465\u0480\u0447\u047a\u0440\u0457\u045a\u045b\u0483\u046b\u045e\u048d\u047f\u0495\u0492\u0457\u0490\u0487\u045a\u048f\u049b\u0496\u0475\u04a2\u0496\u04a0\u049b\u045b\u0494\u046b",
                     (byte)26,
                     68
                  );
                  encodedStrings[3] = Cipher13.decode(
                     "\u0464\u0478\u043d\u043a\u0439\u0451\u047b\u045e\u0464\u0483\u043e\u047a\u0481\u0479\u0465\u0480\u0447\u047a\u0440\u0457\u045a\u045b\u0483\u046b\u045e\u048d\u047f\u0495\u0492\u0457\u0490\u0487\u045a\u048f\u049b\u0496\u0475\u04a2\u0496\u04a0\u049b\u045b\u0494\u046b",
                     (byte)26,
                     67
                  );
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderK.decode(
                     "\u053b\u0520\u051b\u053b\u050c\u054c\u053e\u054e\u0555\u0542\u0532\u0546\u055a\u053b\u051a\u0556\u0550\u0551\u051f\u052b\u0523\u055b\u0561\u0538\u0520\u0543\u0524\u052a\u0524\u0546\u051f\u0520\u0549\u055b\u0572\u056d\u052b\u056c\u0553\u052d\u0572\u0540\u0551\u053e",
                     (byte)26,
                     70
                  );
                  encodedStrings[1] = TextCipher.decodeAlternate(
                     "\u00e6\u012c\u00e4\u0125\u0118\u011c\u0103\u00ec\u0110\u0115\u012b\u00f3\u00f2\u0107\u0111\u0112\u0108\u0116\u0112\u0115\u0109\u0111\u013b\u010c\u0117\u013e\u0133\u0115\u0136\u0109\u0109\u013a",
                     (byte)26,
                     66
                  );
                  encodedStrings[2] = StringDecoderB2.decode(
                     "\u0464\u0478\u043d\u043a\u0439\u0451\u047b\u045e\u0464\u0483\u043e\u047a\u0481\u0479\u0465\u0480\u0447\u047a\u0440\u0457\u045a\u045b\u0483\u046b\u045e\u048d\u047f\u0495\u0492\u0457\u0490\u0487\u0493\u0488\u0466\u0479\u0478\u0480\u045d\u0476\u0476\u0457\u049c\u046b",
                     (byte)26,
                     67
                  );
                  encodedStrings[3] = Cipher6.decodeAlternate(
                     "\u0114\u0128\u00ed\u00ea\u00e9\u0101\u012b\u010e\u0114\u0133\u00ee\u012a\u0131\u0129\u0115\u0130\u00f7\u012a\u00f0\u0107\u010a\u010b\u0133\u011b\u010e\u013d\u012f\u0145\u0142\u0107\u0140\u0137\u0123\u0106\u0117\u0107\u013b\u0147\u0147\u0146\u012d\u0127\u0144\u011b",
                     (byte)26,
                     66
                  );
                  break;
               case 2:
                  encodedStrings[0] = ProtocolTextDecoder.decode(
                     "\u0517\u051f\u0532\u053d\u0531\u0549\u054f\u0513\u0549\u052f\u0525\u0559\u054e\u0548\u052d\u052c\u0558\u0557\u0555\u0560\u053a\u053c\u0529\u052a",
                     (byte)26,
                     70
                  );
                  break;
               case 4:
                  encodedStrings[0] = StringCipher.decode("\u00fb\u00fb\u0123\u0125\u00ec\u0129\u00ef\u00e9\u0123\u0127\u0120\u00fb", (byte)26, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets checked crypto exceptions leave unwrapped. The JVM then reports any
         // non-Error thrown from a static initializer as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by name from c(...).
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Callers pass index 0 to 3 and a seed made by XORing reversed constants. The cache length
      // is 4, so a larger index throws ArrayIndexOutOfBoundsException.
      long key = seed ^ 122L ^ 0xd0003efddb072b9eL;
      if (cache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A new Cipher and key factory are built on each cache miss. A cached hit skips all of
            // this.
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{(byte)(63 + 5), (byte)(38 + 31), 83, (byte)(9 + 38), 67, (byte)(2 + 64), (byte)(20 + 47), (byte)(2 + 45), (byte)(38 + 42), (byte)(53 + 22), (byte)(46 + 21), (byte)(42 + 41), (byte)(52 + 1), (byte)(29 + 51), (byte)(40 + 57), (byte)(20 + 80), (byte)(50 + 50), (byte)(11 + 94), (byte)(84 + 26), (byte)(89 + 14)},
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(24 + 45), (byte)(22 + 61)}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to get either algorithm becomes an unchecked RuntimeException.
            throw new RuntimeException(
               Cipher12.decode(
                  "\u01a8\u01b5\u01b4\u0177\u01b7\u01b3\u01ae\u01b7\u01c2\u01b1\u017e\u01b1\u01bf\u01c6\u01bc\u01b6\u01c4\u01ca\u0186\u0519\u050a\u050b\u0503\u051a\u0523\u0514\u0519\u051e\u0521\u052a\u0522\u050d",
                  (byte)99,
                  65
               )
            );
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Decodes Base64, decrypts, and reads the bytes as UTF-8. Padding or key errors propagate
         // as the declared checked exceptions and reach the decryptString catch blocks.
         cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   /**
    * T is inferred as RuntimeException at the call site, so the compiler treats the throw as
    * unchecked while the original object is thrown. The return type lets callers write "throw
    * rethrow(...)" so the compiler sees control end there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each decryptString method lazily links its own call site through the bootstrap method c(...).
   private static String decryptString0(int seed, long key) {
      // Slot 0 holds this method's call site. bootstrapHandle uses slot 1, and decryptString1 to 3
      // use slots 2 to 4.
      PluginChannelRegistry.CallSiteCache linked = PluginChannelRegistry.CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // site calls c with this class's lookup, a name and siteType(). A BootstrapMethodError
            // from site is a LinkageError, so it is caught and stored, and every later call
            // rethrows it.
            linked = PluginChannelRegistry.CallSiteCache.keep(
               0, PluginChannelRegistry.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null
            );
         } catch (LinkageError error) {
            linked = PluginChannelRegistry.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs an exact type match. The String cast and the int/long arguments give
         // (int,long)String, equal to siteType(), which site has already checked against the
         // target.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         // pass rethrows exceptions from a and the cached LinkageError without wrapping them.
         throw PluginChannelRegistry.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Resolves c once into slot 1, shared by all four decryptString methods.
      PluginChannelRegistry.CallSiteCache linked = PluginChannelRegistry.CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = PluginChannelRegistry.CallSiteCache.keep(
               1, MethodHandles.lookup().findStatic(PluginChannelRegistry.class, "c", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // failure turns the reflective exception into a LinkageError, so it can be cached and
            // rethrown the same way as a link error.
            linked = PluginChannelRegistry.CallSiteCache.keep(1, null, PluginChannelRegistry.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = PluginChannelRegistry.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match c's parameters and Object return, or findStatic fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // Must match a's (int,long) parameters and String return, because c adapts a to this type.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptString1(int seed, long key) {
      // Same pattern as decryptString0, using slot 2. It serves the null-listener message.
      PluginChannelRegistry.CallSiteCache linked = PluginChannelRegistry.CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = PluginChannelRegistry.CallSiteCache.keep(
               2, PluginChannelRegistry.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null
            );
         } catch (LinkageError error) {
            linked = PluginChannelRegistry.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw PluginChannelRegistry.CallSiteCache.pass(thrown);
      }
   }

   private static String decryptString2(int seed, long key) {
      // Same pattern, slot 3, for the wrong-listener-type message.
      PluginChannelRegistry.CallSiteCache linked = PluginChannelRegistry.CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = PluginChannelRegistry.CallSiteCache.keep(
               3, PluginChannelRegistry.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null
            );
         } catch (LinkageError error) {
            linked = PluginChannelRegistry.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw PluginChannelRegistry.CallSiteCache.pass(thrown);
      }
   }

   private static String decryptString3(int seed, long key) {
      // Same pattern, slot 4, for the non-String channel message in notifyPeer.
      PluginChannelRegistry.CallSiteCache linked = PluginChannelRegistry.CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = PluginChannelRegistry.CallSiteCache.keep(
               4, PluginChannelRegistry.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null
            );
         } catch (LinkageError error) {
            linked = PluginChannelRegistry.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
      } catch (Throwable thrown) {
         throw PluginChannelRegistry.CallSiteCache.pass(thrown);
      }
   }

   static {
      nullKeyB = Long.reverse(6773413839565225984L);
      badTypeSeed = Integer.reverse(Integer.MIN_VALUE);
      badTypeMask = Integer.reverse(-1);
      badTypeKey = Long.reverse(-339303507877336788L);
      channelSeed = Integer.reverse(1073741824);
      // channelKeyA and channelKeyB get the same inputs as nullKeyA and nullKeyB, so the channel
      // message uses the same key. classKey likewise equals badTypeKey.
      channelKeyA = Long.reverse(-6536256595139139284L);
      channelKeyB = Long.reverse(6773413839565225984L);
      classSeed = Integer.reverse(-1073741824);
      classMask = Integer.reverse(-1);
      classKey = Long.reverse(-339303507877336788L);
      // shift distances wrap modulo 32, so both sizes come out as 4
      cacheLength = (536870912 >>> 187 | 536870912 << -187) & ~0;
      // For 16384 = 2^14, 44 mod 32 = 12 gives 2^14 >>> 12 = 4, and -44 mod 32 = 20 moves the bit
      // to position 34, past the int, leaving 0. For cacheLength, 187 mod 32 = 27 gives 2^29 >>>
      // 27 = 4, and the left shift by 5 also gives 0.
      stringCount = 16384 >>> 44 | 16384 << -44;
      // Both arrays must exist before initStrings runs, since it writes encodedStrings[0..3] and a
      // reads and writes cache.
      cache = new String[cacheLength];
      encodedStrings = new String[stringCount];
      initStrings();
   }

   /**
    * Each instance is an immutable record for one slot and holds either a value or the
    * LinkageError raised while producing it.
    */
   private static final class CallSiteCache {
      /**
       * Five slots: 0 and 2 to 4 hold call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<PluginChannelRegistry.CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static PluginChannelRegistry.CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet from null means the first record stored wins. Racing callers read back
         // that winner, so all threads share one result per slot.
         cells.compareAndSet(index, null, new PluginChannelRegistry.CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         // A stored error is thrown on every call, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrapMethod, Object... arguments) {
         try {
            // The arguments are (lookup, name, type), so arguments[2] is the requested MethodType
            // checked below.
            Object site = bootstrapMethod.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
         try {
            if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         // A cause that is already a LinkageError is returned as is.
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            // Defaults to IncompatibleClassChangeError, replaced by a more specific error when the
            // exception type matches one of the checks below.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            // The cause is the reflective exception's own cause if it has one, and otherwise the
            // exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as the outer rethrow, so callers can write "throw pass(...)".
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T)exception;
      }
   }
}
