/*
 * Implements PlayerSession by holding a HandlerChain, a KeySource and a lower and upper bound.
 * resolve passes a packet context to the chain and throws IllegalArgumentException when no handler
 * comes back. The exception text comes from invokeSite, which lazily links a MutableCallSite
 * through bootstrap c to the static method a and calls it with a slot index and a seed. The static
 * initializer sizes the arrays and fills encoded first, so a can Base64-decode and decrypt
 * encoded[index] once and keep the plaintext in cache. CallSiteLinkage slots keep the first linked
 * handle or linking error, and later calls reuse it.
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

public class EncryptedStrings2 implements PlayerSession {
   private final HandlerChain source;
   private final int upperBound;
   /**
    * Used only in resolve, XORed with seedA to form the seed that a turns into its key.
    */
   private static long seedB = Long.reverse(1729382256910270464L);
   /**
    * Set in initEncoded, then XORed with a constant to form the 64-bit value split into key bytes.
    */
   private static long cipherKey;
   private static int cacheSize = Integer.reverse(-2147483648);
   private final int lowerBound;
   /**
    * Plaintext per index, filled lazily by a; a null entry means that index has not been decrypted
    * yet.
    */
   private static String[] cache;
   /**
    * Base64 ciphertext per index that a decrypts; written by initEncoded while the class
    * initializes.
    */
   private static String[] encoded;
   private final KeySource secrets;
   private static int siteIndex = Integer.reverse(0);
   private static int encodedCount = 33554432 >>> 249 | 33554432 << ~249 + 1 & ~0;
   private static long seedA = Long.reverse(-7214261195795828330L);

   static {
      // Both arrays must exist before initEncoded runs, because it writes into encoded.
      cache = new String[cacheSize];
      encoded = new String[encodedCount];
      initEncoded();
   }

   /**
    * Stores the arguments as given, with no null or range checks on the bounds.
    */
   public EncryptedStrings2(HandlerChain source, KeySource secrets, int lowerBound, int upperBound) {
      this.source = source;
      this.secrets = secrets;
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
   }

   public KeySource getSecrets() {
      return this.secrets;
   }

   /** Bootstrap for the string call site; looked up by name as "c". */
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(
            EncryptedStrings2.class,
            new String(new byte[]{97}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(
               StringDecoderA.decode(
                  "\u04fd\u051f\u0521\u0501\u0525\u0544\u053c\u0552\u053e\u050d\u054b\u0541\u054f\u0549\u0512\u0537\u0559\u0558\u0550\u0556\u0550\u0525",
                  (byte)96,
                  68
               ),
               EncryptedStrings2.class.getClassLoader()
            )
         );
         // asType adapts the found method to the caller's requested type, and invokeSite later
         // requires that type to equal decryptType exactly.
         return new MutableCallSite(target.asType(type));
      } catch (Exception failure) {
         // The message carries the requested name and type, and the original exception is kept as
         // the cause.
         throw new RuntimeException(
            DescriptorDecoder.decodeMessage(
               "\u01a2\u01af\u01ae\u0171\u01b1\u01ad\u01a8\u01b1\u01bc\u01ab\u0178\u01ab\u01b9\u01c0\u01b6\u01b0\u01be\u01c4\u0180\u050a\u050f\u04fd\u050d\u0515\u0516\u0516\u051a\u0516\u0195",
               (byte)96,
               66
            )
               + name
               + StringDecoderA2.decode("\u0556", (byte)96, 69)
               + type.toString(),
            failure
         );
      }
   }

   public EncodedPacket resolve(PacketContext context) {
      EncodedPacket packet = this.source.selectHandler(context);
      if (packet == null) {
         // The message is decrypted only on this failure path, from slot siteIndex with the XOR of
         // the two seeds.
         throw new IllegalArgumentException(invokeSite(siteIndex, seedA ^ seedB));
      } else {
         return packet;
      }
   }

   private static void initEncoded() {
      try {
         cipherKey = 7606067202081654745L;
         // Same constant that a XORs into its seed, so both places derive key bytes the same way.
         long key = cipherKey ^ 0xc56c3545d2dc7d90L;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)(12 + 56), 69, (byte)(76 + 7), (byte)(41 + 6), (byte)(61 + 6), (byte)(19 + 47), (byte)(12 + 55),
                  (byte)(28 + 19), (byte)(25 + 55), (byte)(22 + 53), (byte)(25 + 42), (byte)(81 + 2), (byte)(25 + 28),
                  (byte)(50 + 30), 97, (byte)(10 + 90), (byte)(11 + 89), (byte)(75 + 30), (byte)(98 + 12), (byte)(55 + 48)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
            new String(
               new byte[]{(byte)(60 + 8), 69, (byte)(57 + 26)}, StandardCharsets.UTF_8
            )
         );
         // Splits the long into bytes, most significant first; for 0x0102030405060708 the array
         // becomes 01, 02, ..., 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 moves byte i to the top, and >>> 56 then keeps only that byte.
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes its key from the first 8 bytes of
         // keyBytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1, the loop runs only index 0, so only the case 0 branch assigns
         // encoded[0].
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encoded[0] = StringDecoderH.decode(
                     "\u015f\u0140\u0120\u013f\u0145\u012d\u011c\u0143\u0144\u0139\u015e\u0133\u0125\u013b\u0162\u0168\u013d\u0170\u016f\u0168\u0169\u0133\u0141\u014f\u0158\u0143\u0149\u0132\u016e\u0138\u0148\u017e\u015b\u014d\u0150\u017f\u015e\u0181\u017b\u014f\u0148\u0155\u015d\u0143\u0146\u0187\u0164\u017b\u0170\u0159\u017f\u0149\u0154\u0173\u0184\u016b\u014a\u0194\u016b\u0171\u0192\u019c\u0192\u0196",
                     (byte)52,
                     65
                  );
                  break;
               case 1:
                  encoded[0] = StringDecoderB.decode(
                     "\u015f\u0140\u0120\u013f\u0145\u012d\u011c\u0143\u0144\u0139\u015e\u0133\u0125\u013b\u0162\u0168\u013d\u0170\u016f\u0168\u0169\u0133\u0141\u014f\u0158\u0143\u0149\u0132\u016e\u0138\u0148\u017e\u015b\u014d\u0150\u017f\u015e\u0181\u017b\u014f\u0148\u0155\u015d\u0143\u0146\u0187\u0164\u017b\u0170\u0159\u017f\u0149\u0154\u017e\u015e\u0191\u018c\u016e\u0186\u016f\u0166\u016c\u017b\u0155\u0197\u0189\u017b\u018c\u018d\u015f\u0191\u0176\u0191\u0164\u017a\u016f",
                     (byte)52,
                     66
                  );
                  break;
               case 2:
                  encoded[0] = DescriptorDecoder.decode(
                     "\u04b5\u04b8\u04ad\u049e\u0487\u04cf\u04cc\u04cf\u04d2\u04bc\u0492\u048e\u04d2\u04c9\u0497\u04d5\u0495\u04b9\u04d3\u04b5\u049d\u04a7\u04a4\u04a5",
                     (byte)52,
                     68
                  );
                  break;
               case 4:
                  encoded[0] = StringDecoderH2.decode(
                     "\u053f\u0549\u0563\u0547\u056b\u0547\u0547\u052f\u053f\u056c\u0545\u055e\u053e\u056c\u0545\u052e\u052b\u054e\u054a\u0558\u053b\u057c\u0543\u0544", (byte)52, 70
                  );
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any failure without wrapping; thrown from a static initializer, a non-Error
         // surfaces as ExceptionInInitializerError and leaves the class unusable.
         throw sneakyThrow(thrown);
      }
   }

   public int getUpperBound() {
      return this.upperBound;
   }

   public int getLowerBound() {
      return this.lowerBound;
   }

   /** Decrypts and caches the string at the given index; looked up by name as "a" from bootstrap c. */
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Undoes the XORs applied to the caller's seed so the key bytes match the ones the
      // ciphertext needs.
      seed = seed ^ 24L;
      seed ^= 0xc56c3545d2dc7d90L;
      // Decrypts only on the first request for an index; later calls return the cached string.
      if (cache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     68, (byte)(55 + 14), (byte)(28 + 55), (byte)(33 + 14), (byte)(40 + 27), (byte)(61 + 5), (byte)(27 + 40),
                     (byte)(40 + 7), 80, (byte)(57 + 18), (byte)(14 + 53), (byte)(55 + 28), (byte)(27 + 26), (byte)(50 + 30),
                     (byte)(16 + 81), (byte)(73 + 27), (byte)(88 + 12), (byte)(3 + 102), (byte)(25 + 85), (byte)(25 + 78)
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(
               new String(
                  new byte[]{(byte)(44 + 24), (byte)(21 + 48), 83}, StandardCharsets.UTF_8
               )
            );
         } catch (Exception failure) {
            throw new RuntimeException(
               ErrorMessageDecoder.decode(
                  "\u04cc\u04d9\u04d8\u049b\u04db\u04d7\u04d2\u04db\u04e6\u04d5\u04a2\u04d5\u04e3\u04ea\u04e0\u04da\u04e8\u04ee\u04aa\u0834\u0839\u0827\u0837\u083f\u0840\u0840\u0844\u0840", (byte)60, 68
               )
            );
         }

         // Same most-significant-first split as in initEncoded.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // A wrong seed or damaged text fails here with BadPaddingException or
         // IllegalBlockSizeException, and invokeSite passes that failure on to its caller.
         cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   /**
    * The caller's context infers T as an unchecked type, so checked exceptions pass without a
    * throws clause; the return type lets callers write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /** Links the string call site through bootstrap c on first use and invokes it. */
   private static String invokeSite(int index, long seed) {
      // Slot 0 holds the linked CallSite, so linking happens on the first call only.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // Goes through bootstrapHandle, then checks the call site's type against decryptType
            // before caching it.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(
               bootstrapHandle(),
               MethodHandles.lookup(),
               "\u3e80",
               decryptType()), null);
         } catch (LinkageError failure) {
            // Stores the linking error so every later call rethrows that same error instead of
            // linking again.
            linked = CallSiteLinkage.keep(0, null, failure);
         }
      }

      try {
         // invokeExact needs the exact type (int, long)String, which the int and long arguments
         // and the String cast supply.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // Rethrows the target's failure unchanged, including checked crypto exceptions from a.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the handle to bootstrap c, found by name with bootstrapType.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings2.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            // Reflective failures are turned into LinkageErrors so they can be cached and rethrown
            // like any other linking error.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
         } catch (LinkageError failure) {
            linked = CallSiteLinkage.keep(1, null, failure);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType decryptType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   /** Holds, per slot, either the linked value or the error raised while linking it. */
   private static final class CallSiteLinkage {
      /**
       * Two slots: 0 for the call site, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first store into an empty slot wins; a thread that loses a race drops its own
         // value and returns the winner's.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link never yields null.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /** Runs the bootstrap and checks that the returned call site has the expected type. */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments holds lookup, name and expected type, in the order the bootstrap declares.
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the expected MethodType; a target of any other type is rejected.
            if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         // A LinkageError cause is returned as is; otherwise the exception's subtype picks the
         // error, for example a cause-less NoSuchMethodException becomes a NoSuchMethodError whose
         // cause is that exception.
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         }
         LinkageError translated = new IncompatibleClassChangeError(failure.getMessage());
         if (failure instanceof IllegalAccessException) {
            translated = new IllegalAccessError(failure.getMessage());
         }
         if (failure instanceof NoSuchMethodException) {
            translated = new NoSuchMethodError(failure.getMessage());
         }
         if (failure instanceof NoSuchFieldException) {
            translated = new NoSuchFieldError(failure.getMessage());
         }
         translated.initCause(failure.getCause() == null ? failure : failure.getCause());
         return translated;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as sneakyThrow, applied to failures from the linked target.
         throw (T)thrown;
      }
   }
}
