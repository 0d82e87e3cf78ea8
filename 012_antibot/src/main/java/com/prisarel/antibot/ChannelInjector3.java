/*
 * A one-shot Netty inbound handler: when its channel becomes active it inserts
 * PacketUnwrapHandler.INSTANCE right after the handler named by the bridge, then removes itself.
 * The name given to the new handler comes from resolveString, which calls through a lazily linked
 * call site whose target is a static method of this class. That method decrypts a Base64 DES
 * ciphertext from encryptedStrings and caches the text in decryptedStrings. The static initializer
 * sizes both arrays and fills the ciphertext before any instance can run, and the nested Linkage
 * class caches the call site, the bootstrap handle or the error from linking them in atomic cells.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

class ChannelInjector3 extends ChannelInboundHandlerAdapter {
   private static long seed;
   /**
    * Shift distances are masked to five bits, so both shifts of zero give zero; index 0 is also
    * the only slot that initStrings fills.
    */
   private static int nameIndex = 0 >>> 76 | 0 << -76;
   private static String[] decryptedStrings;
   private static long stringKey;
   /**
    * Supplies the pipeline name after which the new handler is placed, so that handler must
    * already be in the pipeline when channelActive runs.
    */
   final BotChannelHandler bridge;
   private static int cacheSize;
   private static int encryptedCount;
   private static String[] encryptedStrings;

   private static void initStrings() {
      try {
         seed = -4927977373631286745L;
         long key = seed ^ 0x8982f6981ac123c5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Spreads the 64-bit key over the eight DES key bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // count is 1, so the loop body runs once with index 0, and only the case 0 branch stores
         // a value, into encryptedStrings[0].
         int count = 1;
         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = PrimaryStringDecoder.decode("",
                        (byte) 109, 65);
                  break;
               case 1:
                  encryptedStrings[0] = SecondaryStringDecoder.decode("",
                        (byte) 109, 65);
                  break;
               case 2:
                  encryptedStrings[0] = FallbackStringDecoder.decode("",
                        (byte) 109, 66);
                  break;
               case 4:
                  encryptedStrings[0] = ReserveStringDecoder.decode("",
                        (byte) 109, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure is rethrown without wrapping; because this runs during class
         // initialization, the JVM wraps a non-Error in ExceptionInInitializerError and the class
         // cannot then be used.
         throw rethrow(thrown);
      }
   }

   public void channelActive(ChannelHandlerContext ctx) {
      // The new handler is added before this one is removed, and remove(this) makes the injection
      // happen once per channel; fireChannelActive is not called here, so this method does not
      // pass the event on.
      ctx.pipeline().addAfter(this.bridge.handlerName, resolveString(nameIndex, stringKey), PacketUnwrapHandler.INSTANCE);
      ctx.pipeline().remove(this);
   }

   // Bootstrap for the dynamic call site; binds it to the string lookup method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target is adapted with asType to the call site's type, so a target that asType
         // cannot convert fails here.
         return new MutableCallSite(lookup.findStatic(ChannelInjector3.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
               (byte) 0, 66), ChannelInjector3.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or conversion failure becomes a RuntimeException whose message includes the
         // requested name and type, with the original exception as its cause.
         throw new RuntimeException(BootstrapMessageDecoder.decode("",
               (byte) 0, 65) + name + TypeMessageDecoder.decode("", (byte) 0, 65)
               + type.toString(), e);
      }
   }

   /**
    * Decrypts and memoizes the string at index. The caller's key is XORed with fixed constants to
    * form the 64-bit DES key, which is spread into eight bytes as in initStrings. A null slot
    * means not yet decrypted, so only the first call for an index decodes and decrypts; two
    * threads racing on first use compute the same text. index must be below both array lengths,
    * which are 1, or an ArrayIndexOutOfBoundsException results.
    */
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x1eL ^ 0x8982f6981ac123c5L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or the key factory becomes an unchecked exception,
            // and the original is not attached as its cause.
            throw new RuntimeException(CipherMessageDecoder.decode("",
                  (byte) 10, 69));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   ChannelInjector3(BotChannelHandler bridge) {
      this.bridge = bridge;
   }

   /**
    * The unchecked cast to E lets checked exceptions escape without a throws clause; the
    * RuntimeException return type lets callers write throw rethrow(...), though the method never
    * returns.
    */
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      throw (E) thrown;
   }

   /**
    * On first use, links the call site in cell 0 by invoking the bootstrap handle with this
    * class's lookup and the (int, long) -> String type; a LinkageError from that step is stored
    * and rethrown by every later call. invokeExact needs exactly these static types: an int and a
    * long argument and a String cast on the result.
    */
   private static String resolveString(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever the target throws, including the checked exceptions of a, passes through
         // unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Resolves the handle of this class's static bootstrap method, typed (Lookup, String,
    * MethodType) -> Object, and caches it in cell 1; a reflective failure is turned into the
    * matching LinkageError and cached in the same way.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(ChannelInjector3.class, "", bootstrapType()),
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
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static final class Linkage {
      /**
       * Cell 0 holds the call site and cell 1 the bootstrap handle; each cell is written once, by
       * the first keep that finds it null.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * If two threads link at once, compareAndSet keeps the first stored result and both return
       * it, so every caller sees the same value or error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is rethrown on every call, not retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
       * type differs, raises an exception that is not an Error and so is wrapped in
       * BootstrapMethodError; Errors pass through as they are.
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
       * Requires a bootstrap with at least two parameters and a Lookup first. Its result goes
       * through an identity handle of the class in arguments[2], which casts or converts it to
       * that type.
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
       * Maps a reflective exception to the LinkageError of the same kind, such as
       * NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError as the
       * default; a cause that is already a LinkageError is returned as it is.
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      // The order matters: both arrays must exist before initStrings writes encryptedStrings[0].
      // Integer.reverse(-2147483648) moves the sign bit to bit 0, so cacheSize is 1.
      stringKey = Long.reverse(-7183573509481547299L);
      cacheSize = Integer.reverse(-2147483648);
      // Only the low five bits of a shift distance count: 512 >>> 105 shifts by 9 to give 1, and
      // 512 << -105 shifts by 23, overflowing to 0, so encryptedCount is 1.
      encryptedCount = 512 >>> 105 | 512 << ~105 + 1;
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }
}
