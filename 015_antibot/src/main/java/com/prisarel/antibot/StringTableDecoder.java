/*
 * Registers and unregisters Bukkit plugin message channels for the plugin returned by
 * context.getLoader(), and keeps an encrypted table of message strings. The static initializer
 * allocates both string arrays and then calls initStrings, which fills encodedStrings with Base64
 * text. a(index, key) decrypts one entry with a DES key built from its key argument and caches the
 * plaintext in decodedStrings. Error text for bad arguments comes from helpers that link a call
 * site on first use and store it, or the linkage error, in a Linkage cell. Later calls then reuse
 * that cell.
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

public class StringTableDecoder extends BotCheckBase<AbstractBukkitBootstrap> {
   private static int channelMessageIndex;
   private static int decodedCount;
   private static long channelMessageKey;
   private static long keySeed;
   private static long nameMessageKey;
   private static long nullMessageKey;
   private static int nameMessageIndex;
   private static long nameMessageMask;
   /**
    * Base64 ciphertexts, filled by initStrings and read by a at the same index as decodedStrings.
    */
   private static String[] encodedStrings;
   private static int encodedCount;
   private static int nullMessageIndex = (0 >>> 33 | 0 << ~33 + 1) & ~0;
   private static int listenerMessageIndex;
   private static int listenerMessageMask;
   private static long listenerMessageKey;
   /**
    * Plaintext cache for a. A null entry means that index has not been decrypted yet.
    */
   private static String[] decodedStrings;

   static {
      nullMessageKey = Long.reverse(-3104804685496888745L);
      listenerMessageIndex = Integer.reverse(Integer.MIN_VALUE);
      listenerMessageMask = Integer.reverse(-1);
      listenerMessageKey = Long.reverse(-3104804685496888745L);
      nameMessageIndex = (16 >>> 195 | 16 << ~195 + 1) & ~0;
      nameMessageKey = Long.reverse(8424410360571581015L);
      nameMessageMask = Long.reverse(-6917529027641081856L);
      channelMessageIndex = 24576 >>> 109 | 24576 << ~109 + 1;
      channelMessageKey = Long.reverse(-3104804685496888745L);
      decodedCount = Integer.reverse(536870912);
      encodedCount = Integer.reverse(536870912);
      // Both arrays must exist before initStrings runs, because it writes into encodedStrings.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   @Override
   public void handle(Object value) {
      // This check does not process values; any call to handle fails.
      throw new UnsupportedOperationException();
   }

   // Links a call site to the static string lookup method "a".
   private static Object bootstrapEncode(MethodHandles.Lookup lookup, String name, MethodType type) {
      // asType adapts the found handle to the requested type, so the call site's target type
      // equals that type, which Linkage.site then checks. Any lookup failure becomes a
      // RuntimeException whose message includes the call-site name and type.
      try {
         return new MutableCallSite(lookup.findStatic(StringTableDecoder.class,
               new String(new byte[] {'a'}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorTable.descriptor("",
               (byte) 120, 67), StringTableDecoder.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkErrorText.message("",
               (byte) 120, 70) + name + LinkErrorSuffixText.message("", (byte) 120, 70)
               + type.toString(), e);
      }
   }

   // Decrypts a string table entry on first use and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 5 and with a fixed mask before it becomes key material.
      long mixedKey = key ^ 5L ^ 0x6c37dd04e1872b27L;
      // Decryption runs only while the entry is still null, so each index is normally decrypted
      // once and served from the cache afterwards.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // If the cipher or key factory cannot be obtained, the RuntimeException carries
            // decoded message text but no cause.
            throw new RuntimeException(CipherErrorText.message("",
                  (byte) 59, 65));
         }
         // The long is split big-endian into eight key bytes. For mixedKey 0x0102030405060708, n =
         // 1 shifts left by 8 to 0x0203040506070800, and >>> 56 yields 0x02, so keyBytes becomes
         // {1, 2, 3, 4, 5, 6, 7, 8}.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         for (int n = 1; n < 8; n++) {
            keyBytes[n] = (byte) (int) (mixedKey << n * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, then decrypted, then read as UTF-8. A wrong key or corrupt
         // entry throws one of the declared crypto exceptions to the caller, and nothing is
         // cached.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   @Override
   public void unregister(Object channel) {
      // Only a String channel name is accepted. Anything else, including null, fails before the
      // plugin or messenger is touched.
      if (!(channel instanceof String)) {
         throw new IllegalArgumentException(channelTypeMessage(channelMessageIndex, channelMessageKey));
      }
      String name = (String) channel;
      Plugin plugin = context.getLoader();
      Messenger messenger = plugin.getServer().getMessenger();
      // Both directions are unregistered without checking first, unlike register.
      messenger.unregisterIncomingPluginChannel(plugin, name);
      messenger.unregisterOutgoingPluginChannel(plugin, name);
   }

   public StringTableDecoder(AbstractBukkitBootstrap bootstrap) {
      super(bootstrap);
   }

   private static void initStrings() {
      try {
         keySeed = -1564226928525600978L;
         // The seed is XORed with the same mask that a applies, then split into key bytes the same
         // way.
         long key = keySeed ^ 0x6c37dd04e1872b27L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int n = 1; n < 8; n++) {
            keyBytes[n] = (byte) (int) (key << n * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         // With passes set to 1 the loop runs once, with pass 0, which stores four entries taken
         // from segment sources.
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encodedStrings[0] = FirstSegmentSource.entry("",
                        (byte) 122, 68);
                  encodedStrings[1] = ByteStringHelper.entry("",
                        (byte) 122, 67);
                  encodedStrings[2] = SharedSegmentSource.entry("",
                        (byte) 122, 68);
                  encodedStrings[3] = FourthSegmentSource.entry("",
                        (byte) 122, 69);
                  break;
               case 1:
                  encodedStrings[0] = SharedSegmentSource.fallbackEntry("",
                        (byte) 122, 66);
                  encodedStrings[1] = AlternateSegmentSource.fallbackEntry("",
                        (byte) 122, 66);
                  encodedStrings[2] = SharedSegmentSource.fallbackEntry("",
                        (byte) 122, 66);
                  encodedStrings[3] = AlternateTailSource.entry("",
                        (byte) 122, 69);
                  break;
               case 2:
                  encodedStrings[0] = ThirdPassSource.entry("",
                        (byte) 122, 68);
                  break;
               case 4:
                  encodedStrings[0] = FifthPassSource.entry("",
                        (byte) 122, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable undeclared) {
         // sneakyThrow rethrows the original throwable unchanged, even a checked one. Thrown from
         // the static initializer, it reaches the first user of the class as
         // ExceptionInInitializerError.
         throw sneakyThrow(undeclared);
      }
   }

   @Override
   public void register(Object channel, Object listener) {
      // The null check must come first, because the type-error message below calls
      // listener.getClass().
      if (listener == null) {
         throw new IllegalArgumentException(message1(nullMessageIndex, nullMessageKey));
      }
      if (!(listener instanceof PluginMessageListener)) {
         throw new IllegalArgumentException(message2(listenerMessageIndex & listenerMessageMask, listenerMessageKey)
               + listener.getClass().getCanonicalName());
      }
      if (!(channel instanceof String)) {
         throw new IllegalArgumentException(message3(nameMessageIndex, nameMessageKey ^ nameMessageMask));
      }
      String name = (String) channel;
      Plugin plugin = context.getLoader();
      Messenger messenger = plugin.getServer().getMessenger();
      // Each direction is registered only if it is not already registered. A repeat call is
      // therefore harmless, but a second listener for an already registered incoming channel is
      // not installed.
      if (!messenger.isOutgoingChannelRegistered(plugin, name)) {
         messenger.registerOutgoingPluginChannel(plugin, name);
      }
      if (!messenger.isIncomingChannelRegistered(plugin, name)) {
         messenger.registerIncomingPluginChannel(plugin, name, (PluginMessageListener) listener);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to T throws the throwable unwrapped. The RuntimeException return type
      // only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }

   private static String channelTypeMessage(int index, long key) {
      // Cell 0 serves this helper, cell 1 holds the bootstrap handle, and cells 2 to 4 serve
      // message1 to message3.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError is stored in the cell, so later calls rethrow that same error instead
            // of linking again.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String type. Linkage.site has already
         // checked that the target type equals messageType(), and the String cast matches the
         // return type.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Failures from the target or from a stored linkage error propagate unwrapped.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Reflective failures are converted by Linkage.failure into a LinkageError and cached
            // like any other linkage failure.
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(StringTableDecoder.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The same parameter list as bootstrapEncode, which returns Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType messageType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Follows the same link-once-then-invoke steps as channelTypeMessage, using cell 2.
    */
   private static String message1(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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
    * Follows the same steps using cell 3.
    */
   private static String message2(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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
    * Follows the same steps using cell 4.
    */
   private static String message3(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

   // Lazily linked call sites and handles, one cell each.
   private static final class Linkage {
      /**
       * Five cells, one per lazily linked value in the enclosing class.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      /**
       * Exactly one of value and error is meaningful, and get checks error first.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first Linkage stored in a cell. Re-reading the cell makes
         // racing threads all use that winner, not their own result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A cached failure is thrown again on every access.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must return a CallSite whose target type equals arguments[2], the
            // requested MethodType. Otherwise the ClassCastException or WrongMethodTypeException
            // is wrapped in BootstrapMethodError.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A cause that is already a LinkageError is returned directly, so the original error
         // surfaces unchanged.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // The exception type picks the error. IncompatibleClassChangeError is the default, and
         // access, method and field cases get their matching errors. For example, a
         // NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         // exception.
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Like sneakyThrow, this throws the given throwable unchanged, whatever its checked
         // status.
         throw (T) thrown;
      }
   }
}
