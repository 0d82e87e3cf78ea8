/*
 * Registers and unregisters Bukkit plugin message channels for the plugin returned by
 * PluginHolder, and builds the error messages for bad arguments from DES-encrypted text. The
 * static initializer sets the per-message key fields, allocates both string arrays and then calls
 * initStrings to fill encodedStrings, so the arrays exist before any message is built. Each
 * message method links a call site through bootstrapHandle and bootstrap, caches it in a Linkage
 * cell, then invokes it with an index and a seed to reach a. a decrypts that index once and keeps
 * the text in decryptedCache.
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

/**
 * Implements the handler's three operations; unsupported throws for every argument.
 */
public class PluginChannelBridge extends BaseChannelHandler<ChannelContext> {
   /**
    * cacheSize sizes decryptedCache and encodedCount sizes encodedStrings; a reads both arrays
    * with the same index.
    */
   private static int cacheSize;
   private static long listenerTypeMask;
   private static long unregisterKey;
   private static long unregisterMask;
   /**
    * Base64 ciphertext per index, written by initStrings and decoded by a.
    */
   private static String[] encodedStrings;
   private static int unregisterIndex;
   private static long nullListenerMask;
   private static long listenerTypeKey;
   private static int encodedCount;
   private static long channelTypeKey;
   private static int listenerTypeIndex;
   private static int channelTypeIndex;
   private static long nullListenerKey;
   private static long stringSeed;
   private static int nullListenerIndex = (0 >>> 166 | 0 << -166) & ~0;
   private static long channelTypeMask;
   /**
    * Plaintext per index, null until a first decrypts that slot.
    */
   private static String[] decryptedCache;

   static {
      // Each message has an index, a key and a mask, and callers pass key ^ mask as the seed. All
      // four keys share one literal and all four masks share another, so every message gets the
      // same seed and differs only by index.
      nullListenerKey = Long.reverse(5792318040531406160L);
      nullListenerMask = Long.reverse(1585267068834414592L);
      listenerTypeIndex = (512 >>> 73 | 512 << -73) & ~0;
      listenerTypeKey = Long.reverse(5792318040531406160L);
      listenerTypeMask = Long.reverse(1585267068834414592L);
      channelTypeIndex = (Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << ~30 + 1) & ~0;
      channelTypeKey = Long.reverse(5792318040531406160L);
      channelTypeMask = Long.reverse(1585267068834414592L);
      unregisterIndex = Integer.reverse(-1073741824);
      unregisterKey = Long.reverse(5792318040531406160L);
      unregisterMask = Long.reverse(1585267068834414592L);
      cacheSize = (16777216 >>> 150 | 16777216 << -150) & ~0;
      encodedCount = 64 >>> 196 | 64 << -196;
      // Both arrays must exist before initStrings writes into encodedStrings.
      decryptedCache = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      initStrings();
   }

   public PluginChannelBridge(ChannelContext context) {
      super(context);
   }

   @Override
   public void registerChannel(Object object, Object object1) {
      // The null check comes first so that the getClass call in the next message can't fail.
      // Because the listener is checked before the channel, a call with both arguments wrong
      // reports the listener error.
      if (object1 == null) {
         throw new IllegalArgumentException(nullListenerMessage(nullListenerIndex, nullListenerKey ^ nullListenerMask));
      }
      if (!(object1 instanceof PluginMessageListener)) {
         // The listener's canonical class name is appended. Bukkit can't use a non-listener object
         // as a listener.
         throw new IllegalArgumentException(listenerTypeMessage(listenerTypeIndex, listenerTypeKey ^ listenerTypeMask)
               + object1.getClass().getCanonicalName());
      }
      if (!(object instanceof String)) {
         throw new IllegalArgumentException(channelTypeMessage(channelTypeIndex, channelTypeKey ^ channelTypeMask));
      }
      String channel = (String)object;
      Plugin plugin = PluginHolder.getPlugin();
      Messenger messenger = plugin.getServer().getMessenger();
      // Each direction is registered only when it is missing, so repeating a call is harmless. If
      // the incoming channel already exists, a second call with a different listener keeps the
      // first listener.
      if (!messenger.isOutgoingChannelRegistered(plugin, channel)) {
         messenger.registerOutgoingPluginChannel(plugin, channel);
      }

      if (!messenger.isIncomingChannelRegistered(plugin, channel)) {
         messenger.registerIncomingPluginChannel(plugin, channel, (PluginMessageListener)object1);
      }
   }

   @Override
   public void unsupported(Object object) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void unregisterChannel(Object object) {
      // A null channel also fails instanceof, so it gets the same IllegalArgumentException.
      if (!(object instanceof String)) {
         throw new IllegalArgumentException(unregisterChannelTypeMessage(unregisterIndex, unregisterKey ^ unregisterMask));
      }
      String channel = (String)object;
      Plugin plugin = PluginHolder.getPlugin();
      Messenger messenger = plugin.getServer().getMessenger();
      // Both directions are removed without checking that they were registered first.
      messenger.unregisterIncomingPluginChannel(plugin, channel);
      messenger.unregisterOutgoingPluginChannel(plugin, channel);
   }

   // Decrypts the encoded string at the given index once and caches the result.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key comes from the seed XORed with two constants, so equal seeds give equal keys.
      long key = seed ^ 0x68L ^ 0x9d7f71d1e899e03aL;
      // Only the first call for an index decrypts; later calls return the cached string.
      if (decryptedCache[index] == null) {
         Cipher desCipher;
         SecretKeyFactory desFactory;
         try {
            desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherText.decode("", (byte)75, 70));
         }
         // The key is split big-endian into 8 bytes. For key 0x0102030405060708 the bytes are 01,
         // 02, 03, 04, 05, 06, 07, 08: byte i is the top byte left after shifting left by i*8
         // bits.
         byte[] bytes = new byte[8];
         bytes[0] = (byte)(int)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            bytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         desCipher.init(2, desFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
         // The slot is Base64-decoded, decrypted and read as UTF-8, then stored so no index is
         // decrypted twice.
         decryptedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedCache[index];
   }

   private static void initStrings() {
      try {
         // stringSeed is set here, before any other method uses it.
         stringSeed = 770238653821502986L;
         long key = stringSeed ^ 0x9d7f71d1e899e03aL;
         Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] bytes = new byte[8];
         bytes[0] = (byte)(int)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            bytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }
         desCipher.init(2, desFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
         // With stageCount at 1, only stage 0 runs, and it fills slots 0 to 3 of encodedStrings.
         int stageCount = 1;
         for (int stage = 0; stage < stageCount; stage++) {
            switch (stage) {
               case 0:
                  encodedStrings[0] = EncodedText.decode("", (byte)53, 70);
                  encodedStrings[1] = ScrambledText.decipher("", (byte)53, 68);
                  encodedStrings[2] = MaskedText.decode("", (byte)53, 70);
                  encodedStrings[3] = PackedText.decipher("", (byte)53, 68);
                  break;
               case 1:
                  encodedStrings[0] = ShiftedText.unscramble("", (byte)53, 66);
                  encodedStrings[1] = XorText.unmask("", (byte)53, 65);
                  encodedStrings[2] = KeyedText.unmask("", (byte)53, 65);
                  encodedStrings[3] = SealedText.unscramble("", (byte)53, 66);
                  break;
               case 2:
                  encodedStrings[0] = HiddenText.decipher("", (byte)53, 68);
                  break;
               case 4:
                  encodedStrings[0] = CodedText.decipher("", (byte)53, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any throwable, including checked crypto exceptions, leaves unchanged. Because this runs
         // inside the static initializer, the JVM reports anything that is not an Error as
         // ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   // Bootstrap for the call sites that resolve the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup callerClass, String dynamicMethodName, MethodType dynamicMethodType) {
      try {
         // Looks up a static method of this class with the descriptor's type, and uses asType to
         // adapt it to the requested call-site type. It is wrapped in a MutableCallSite.
         return new MutableCallSite(callerClass.findStatic(PluginChannelBridge.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorText.decipher("", (byte)66, 68),
                     PluginChannelBridge.class.getClassLoader()))
               .asType(dynamicMethodType));
      } catch (Exception e) {
         // The failure is rethrown with the requested name and type in the message and the
         // original exception as its cause.
         throw new RuntimeException(CodedText.decode("", (byte)66, 70) + dynamicMethodName
               + HiddenText.decode("", (byte)66, 70) + dynamicMethodType.toString(), e);
      }
   }

   /**
    * Because the cast to T is erased, a checked throwable is rethrown without being declared. The
    * RuntimeException return type lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links once into Linkage cell 0. A LinkageError is stored too, so later calls rethrow the same
    * error instead of linking again. invokeExact needs the exact (int, long) String shape, which
    * Linkage.site checks against decryptType.
    */
   private static String nullListenerMessage(int index, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The handle goes in cell 1, and every message method shares it. Reflective failures are
    * converted into LinkageErrors by Linkage.failure, so they can be stored like the other cells'
    * errors.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(PluginChannelBridge.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // This must match bootstrap's (Lookup, String, MethodType) parameters and Object return, or
      // findStatic fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // This matches a's parameters and the (int, long) arguments that every message method passes
      // to invokeExact.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same flow as nullListenerMessage, using cell 2.
    */
   private static String listenerTypeMessage(int index, long seed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

   /**
    * Same flow as nullListenerMessage, using cell 3.
    */
   private static String channelTypeMessage(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
    * Same flow as nullListenerMessage, using cell 4.
    */
   private static String unregisterChannelTypeMessage(int index, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Holds a linked value or the error raised while linking it.
   private static final class Linkage {
      /**
       * Cells 0, 2, 3 and 4 hold message call sites and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer wins. A thread that loses the race reads back the winner's entry,
         // so every caller of a cell sees the same site or error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A failed link is rethrown on every access instead of being retried.
            throw error;
         }
         return value;
      }

      /**
       * The arguments are lookup, name and type, so arguments[2] is the MethodType that the call
       * site's target must equal. Errors pass through, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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

      /**
       * Rejects a bootstrap with fewer than two parameters or without Lookup first. It then passes
       * the result through an identity handle of the class in arguments[2], which converts it to
       * that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is, without wrapping.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         // IncompatibleClassChangeError is the fallback, and the more specific checks below
         // replace it.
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
         // The cause is the original exception's cause if it has one, otherwise the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Uses the same erased-cast rethrow as sneakyThrow, so an invoked target's throwable reaches
       * the caller unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
