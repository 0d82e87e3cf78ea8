/*
 * Inspects inbound Netty messages for one packet class and, once the player state reports
 * verified, passes that packet's string and int field values to the settings object, then always
 * forwards the message onward. The class and field names for the reflective lookup are produced at
 * class load by decrypting Base64 text with keys built through DESKeySpec. The static initializer
 * fills the encrypted table first. Each later lookup goes through a lazily bootstrapped call site
 * whose linkage, or linkage failure, is cached in a fixed slot of an atomic array. Decrypted text
 * is memoized per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotFilterHandler extends ChannelDuplexHandler {
   static int oneIndex;
   static int stringFieldSlot;
   /**
    * Receives the field values of every matching packet through handlePacket.
    */
   final HandlerSettings manager;
   /**
    * Decryption cache indexed like encryptedStrings; its size comes from decryptedCacheSize, 4.
    */
   static String[] decryptedStrings;
   static int lookupCount;
   static int errorSlot;
   static int decryptedCacheSize;
   static long classNameSeed;
   static long signatureSeed;
   static BukkitReflection.FieldAccessor<Integer> intFieldAccessor;
   static long messageKey;
   /**
    * Base64 ciphertexts, four entries written by initCiphers before any decryption reads them.
    */
   static String[] encryptedStrings;
   static long fieldNameSeed;
   static long messageSeed;
   static long seedLong;
   static int encryptedCount;
   static int fieldNameMask;
   /**
    * Gates handling: packets are only passed on while isVerified returns true.
    */
   final PlayerSender playerState;
   static BukkitReflection.FieldAccessor<String> stringFieldAccessor;
   static int classNameKey;
   /**
    * Stays null if the static lookup fails, and then channelRead never matches a message.
    */
   static Class<?> packetClass;
   static int messageIndex;
   static int fieldNameKey;
   static long cipherKeySeed;
   static int intFieldSlot;
   static int zeroIndex;

   static {
      // Integer.reverse mirrors the bits, so 0 stays 0, Integer.MIN_VALUE (only the top bit)
      // becomes 1, 1073741824 (bit 30) becomes 2 and 536870912 (bit 29) becomes 4; these give the
      // slot indices and the cache size.
      errorSlot = Integer.reverse(0);
      signatureSeed = Long.reverse(-8609102052604451757L);
      seedLong = Long.reverse(-1441151880758558720L);
      decryptedCacheSize = Integer.reverse(536870912);
      // Each (x >>> n | x << -n) expression is a right rotation, and Java uses only the low five
      // bits of an int shift count: 164 acts as 4, so 64 gives 4; 131072 rotated by 16 gives 2; 0
      // stays 0; 98304 rotated by 15 gives 3. The trailing & ~0 changes nothing.
      encryptedCount = (64 >>> 164 | 64 << ~164 + 1) & ~0;
      lookupCount = (131072 >>> 208 | 131072 << ~208 + 1) & ~0;
      zeroIndex = (0 >>> 171 | 0 << ~171 + 1) & ~0;
      classNameKey = Integer.reverse(Integer.MIN_VALUE);
      classNameSeed = Long.reverse(7243568635739694163L);
      oneIndex = Integer.reverse(Integer.MIN_VALUE);
      fieldNameKey = Integer.reverse(1073741824);
      // Rotating -1 leaves every bit set, so the mask is -1 and fieldKey below equals
      // fieldNameKey, 2.
      fieldNameMask = -1 >>> 115 | -1 << -115;
      fieldNameSeed = Long.reverse(7243568635739694163L);
      stringFieldSlot = Integer.reverse(0);
      intFieldSlot = Integer.reverse(0);
      messageIndex = (98304 >>> 15 | 98304 << ~15 + 1) & ~0;
      messageSeed = Long.reverse(-8609102052604451757L);
      messageKey = Long.reverse(-1441151880758558720L);
      // Both tables must exist before initCiphers writes entries and before any decryption reads
      // or caches them.
      decryptedStrings = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedCount];
      initCiphers();

      try {
         String[] names = new String[lookupCount];
         // Slot 0 gets the text decrypted with key 1 and slot 1 the text decrypted with key 2;
         // both names go together to BukkitReflection.getClass.
         names[zeroIndex] = decryptClassName(classNameKey, classNameSeed);
         int fieldKey = fieldNameKey & fieldNameMask;
         long fieldSeed = fieldNameSeed;
         names[oneIndex] = decryptFieldName(fieldKey, fieldSeed);
         packetClass = BukkitReflection.getClass(names);
         // Both accessors are requested with index 0 for their field type on the resolved class.
         stringFieldAccessor = BukkitReflection.getField(packetClass, String.class, stringFieldSlot);
         intFieldAccessor = BukkitReflection.getField(packetClass, Integer.TYPE, intFieldSlot);
      } catch (Exception e) {
         // Lookup failures are logged rather than thrown, so the class still loads; packetClass or
         // the accessors stay null, and channelRead then either never matches or logs the
         // resulting exception.
         int index = messageIndex;
         long seed = messageSeed;
         // messageSeed and messageKey are reversals of the same constants as signatureSeed and
         // seedLong, so this XOR gives the same key as channelRead, here with index 3.
         long key = messageKey;
         ConsoleLogger.error(decryptErrorMessage(index, seed ^ key), e);
      }
   }

   /**
    * Bootstrap that finds a static method of this class by a decoded name and descriptor and wraps
    * it in a MutableCallSite. Any lookup or type failure becomes a RuntimeException naming the
    * requested name and type.
    */
   static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      Object callSite;
      try {
         MethodHandle target = lookup.findStatic(BotFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeKeyed("", (byte)38, 66), BotFilterHandler.class.getClassLoader()));
         // asType adapts the found handle to the requested call type; an incompatible type throws
         // and lands in the catch.
         callSite = new MutableCallSite(target.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(LinkMessageDecoder.decode("", (byte)38, 70) + name + DescriptorDecoder.decodeKeyed("", (byte)38, 66) + type.toString(), e);
      }

      return callSite;
   }

   static void initCiphers() {
      try {
         cipherKeySeed = -3880072133114961647L;
         long key = cipherKeySeed ^ 0x97b0ab902f21b723L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Bytes go most significant first: shifting left by 8*i and then right by 56 isolates
         // byte i, so a key 0x0102030405060708 yields bytes 1, 2, ... 8.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // fills the encrypted string table; only the first round runs
         int rounds = 1;
         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = EntryDecoder.decode("", (byte)53, 70);
                  encryptedStrings[1] = SlotDecoder.decode("", (byte)53, 70);
                  encryptedStrings[2] = RowDecoder.decodeMasked("", (byte)53, 67);
                  encryptedStrings[3] = CellDecoder.decodeMasked("", (byte)53, 67);
                  break;
               case 1:
                  encryptedStrings[0] = ChunkDecoder.decode("", (byte)53, 70);
                  encryptedStrings[1] = DescriptorDecoder.decodeShifted("", (byte)53, 65);
                  encryptedStrings[2] = RowDecoder.decode("", (byte)53, 70);
                  encryptedStrings[3] = PieceDecoder.decodeShifted("", (byte)53, 65);
                  break;
               case 2:
                  encryptedStrings[0] = PartDecoder.decodeMasked("", (byte)53, 67);
                  break;
               case 4:
                  encryptedStrings[0] = FragmentDecoder.decodeMixed("", (byte)53, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped, so a setup failure aborts class
         // initialization.
         throw sneakyThrow(thrown);
      }
   }

   // resolved by name from createCallSite
   private static String a(int index, long keySalt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The salt is mixed with 55 and a fixed constant. The 64-bit result is split into eight key
      // bytes in the same most-significant-first order as in initCiphers.
      long n = keySalt ^ 55L ^ 0x97b0ab902f21b723L;
      // Decryption runs only on the first request for an index; later calls return the cached
      // text.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherMessageDecoder.decode("", (byte)33, 70));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(n >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(n << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey key = factory.generateSecret(spec);
         IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, key, paramSpec);
         // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; index must
         // be 0 to 3 for both tables.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
      try {
         // Exact class identity is required, so subclasses of the packet class are not handled.
         if (msg.getClass() == packetClass && this.playerState.isVerified()) {
            String channelId = stringFieldAccessor.get(msg);
            int readableBytes = intFieldAccessor.get(msg);
            this.manager.handlePacket(this.playerState, channelId, readableBytes);
         }
      } catch (Exception e) {
         int errorSlotValue = errorSlot;
         long signatureBlend = signatureSeed ^ seedLong;
         // Same key as the static initializer's error path, but with index 0.
         ConsoleLogger.error(decryptMessage(errorSlotValue, signatureBlend), e);
      } finally {
         // Runs on every path, so this handler never drops or consumes a message, whether it
         // matched, failed or was ignored.
         super.channelRead(ctx, msg);
      }
   }

   public BotFilterHandler(HandlerSettings manager, PlayerSender playerState) {
      this.manager = manager;
      this.playerState = playerState;
   }

   /**
    * T is inferred as RuntimeException at each call and the cast is erased, so a checked throwable
    * escapes undeclared. The return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 0 caches this call site. On first use the bootstrap is invoked and its result checked.
    * Later calls reuse the stored site and invoke its target with the key and seed.
    */
   private static String decryptClassName(int key, long seed) {
      CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (cached == null) {
         try {
            // site invokes the bootstrap handle with this class's lookup, a name and the
            // (int,long)String type, and rejects a call site of any other type.
            cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // The failure is cached too, so every later call rethrows the same error without
            // retrying the bootstrap.
            cached = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String shape, so the argument types and the
         // String cast must match it.
         return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // Rethrows the target's throwable unchanged.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle shared by all four decrypt lookups.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (cached == null) {
         try {
            cached = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(BotFilterHandler.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to the matching LinkageError before caching, so
            // get can rethrow them unchecked.
            cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   /**
    * (Lookup, String, MethodType)Object, the shape createCallSite has.
    */
   private static MethodType bootstrapType() {
      Class[] parts = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parts);
   }

   private static MethodType siteType() {
      Class[] parts = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parts);
   }

   /**
    * Same caching pattern as decryptClassName, using slot 2.
    */
   private static String decryptFieldName(int key, long seed) {
      CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (cached == null) {
         try {
            cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same caching pattern, using slot 3.
    */
   private static String decryptErrorMessage(int key, long seed) {
      CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (cached == null) {
         try {
            cached = CallSiteLinkage.keep(
               3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same caching pattern, using slot 4.
    */
   private static String decryptMessage(int key, long seed) {
      CallSiteLinkage cached = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (cached == null) {
         try {
            cached = CallSiteLinkage.keep(
               4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            cached = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * One cached result per linkage slot: either a value or the LinkageError that linking raised.
    */
   private static final class CallSiteLinkage {
      /**
       * Slots 0, 2, 3 and 4 hold call sites and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs an entry only into an empty slot, so under a race the first
         // writer wins and every caller gets the stored entry, which may not be the one just
         // built.
         cells.compareAndSet(cell, (CallSiteLinkage)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is rethrown on every access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // args is lookup, name and type, so args[2] is the requested MethodType the target
               // must equal.
               if (!((CallSite)result).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               }

               return result;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Here args[2] must be a Class; the identity handle of that type casts the
               // bootstrap result and throws on a mismatch.
               Object result = MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
               return result;
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError already underneath is returned as is. Otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         // anything else becomes IncompatibleClassChangeError.
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // Chains the underlying cause when there is one, else the reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used by the decrypt lookups.
       */
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T) cause;
      }
   }
}
