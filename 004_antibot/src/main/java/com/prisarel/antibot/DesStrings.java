/*
 * Acts as a payload-less packet whose toString returns a string decrypted on demand. The static
 * initializer sizes the ciphertext and plaintext tables and fills the ciphertext slot. toString
 * then goes through callDecrypt, which links a MutableCallSite on first use and invokes its target
 * with a slot index and a key. That target, a, turns the key into a DES key, decrypts the slot's
 * Base64 text and caches the plaintext per slot. Linkage stores the linked call site and bootstrap
 * handle, or the error from linking them, in an atomic two-slot array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class DesStrings implements Packet, PacketDecoder2 {

    /**
     * XORed with keyPartA in toString to form the key handed to the decryption method.
     */
    private static long keyPartB;
    /**
     * Slot index that toString asks to decrypt.
     */
    private static int stringIndex = 0 >>> 188 | 0 << ~188 + 1;
    /**
     * Base64 ciphertext per slot, filled by initStrings; decryptedStrings caches the plaintext for
     * the same slot and stays null until its first decryption.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    /**
     * The two counts are the lengths given to the tables in the static block.
     */
    private static int encryptedCount;
    private static int decryptedCount;
    /**
     * Set in initStrings and XORed with a fixed mask to form the key prepared there.
     */
    private static long keySeed;
    private static long keyPartA = Long.reverse(-3386072627904386621L);

    // Bootstrap method that links a mutable call site to the static method a.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The looked-up method is adapted with asType to the requested call-site type, so the
      // invokeExact in callDecrypt matches exactly; any lookup failure becomes a RuntimeException
      // whose message includes the requested name and type.
      try {
         return new MutableCallSite(
            lookup
               .findStatic(
                  DesStrings.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DescriptorTexts.decode("", (byte) 110, 68), DesStrings.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(ErrorTextsA.decodeError("", (byte) 110, 69) + name
               + ErrorTextsB.decodeError("", (byte) 110, 67) + type.toString(), e);
      }
   }

    private static void initStrings() {
        // Runs from the static initializer after both tables exist, and stores the ciphertext in
        // slot 0, which a later reads; any throwable escapes unchanged through rethrow.
        try {
            keySeed = -4352825344713932661L;
            long key = keySeed ^ 0x53ad6dc5f74ac556L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are the long in big-endian order: byte 0 is the top eight bits, and
            // byte i is the long shifted left by 8*i and then right by 56, so i = 1 yields bits 55
            // to 48.
            keyBytes[0] = (byte) (key >>> 56);

            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Decryption uses a zero-filled eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // With count at 1 the loop visits index 0 only, so case 0 is the branch that stores
            // the text.
            for (int count = 1, index = 0; index < count; index++) {
                switch (index) {
                    case 0 -> {
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 58, 65);
                        continue;
                    }
                    case 1 -> {
                        encryptedStrings[0] = BootstrapTextsH.decode("", (byte) 58, 70);
                        continue;
                    }
                    case 2 -> {
                        encryptedStrings[0] = ErrorTextsA.decode("", (byte) 58, 68);
                        continue;
                    }
                    case 4 -> {
                        encryptedStrings[0] = BootstrapTextsH.decode("", (byte) 58, 70);
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed masks, and the result supplies the DES key
        // bytes below.
        key ^= 30L;
        key ^= 0x53ad6dc5f74ac556L;
        // Decryption happens once per slot, and later calls return the cached plaintext.
        if (decryptedStrings[index] == null) {
            String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(transformation);
                keyFactory = SecretKeyFactory.getInstance(algorithm);
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextsA.decodeError("", (byte) 67, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int offset = 1; offset < 8; offset++) {
                keyBytes[offset] = (byte) (key << offset * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in the same
            // slot.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The packet carries no payload, so reading and writing do nothing and getType reports EMPTY.
     */
    @Override
    public void readFrom(ByteBuf buf, ProtocolVersion version) {
    }

    @Override
    public void writeTo(ByteBuf buf, ProtocolVersion version) {
    }

    @Override
    public PacketType getType() {
        return PacketType.EMPTY;
    }

    @Override
    public String toString() {
        return callDecrypt(stringIndex, keyPartA ^ keyPartB);
    }

    // Links the call site on first use and invokes its target, like an invokedynamic instruction.
    private static String callDecrypt(int index, long key) {
        // Slot 0 caches the call site; null means it is not linked yet, and a linking error is
        // cached too, so each later call rethrows that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only if the slot is still empty, so when threads race, all of them
                // use whichever result was stored first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

      try {
         // invokeExact needs the target type to be exactly (int, long)String, which site checks
         // against decryptType before the site is cached.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle in the same way; reflective failures are
        // converted into the matching LinkageError by failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(DesStrings.class, "", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        // get throws the cached LinkageError if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The unchecked generic cast lets a checked throwable leave without being declared; the method
     * never returns, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

    static {
      // The tables must exist before initStrings writes slot 0 and before any call to a.
      keyPartB = Long.reverse(8646911284551352320L);
      decryptedCount = (512 >>> 137 | 512 << ~137 + 1) & ~0;
      encryptedCount = (33554432 >>> 153 | 33554432 << -153) & ~0;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   // Caches a linked value, or the error raised while linking it, per slot.
   private static final class Linkage {
      /**
       * Two slots: index 0 holds the call site and index 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty slot, and reading the slot afterwards returns
         // whichever Linkage won.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are the lookup, the name and the type. The result must be a CallSite
            // whose target type equals arguments[2], otherwise ClassCastException or
            // WrongMethodTypeException is thrown; those and any other non-Error become
            // BootstrapMethodError, while Errors pass through as they are.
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
            // The bootstrap must take at least two parameters with a Lookup first; its result is
            // passed through the identity of the class in arguments[2], which casts it to that
            // class.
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
         // A LinkageError cause is returned directly. Otherwise the error kind follows the
         // exception: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         // IncompatibleClassChangeError.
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

         // The cause is the exception's own cause when present, otherwise the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Rethrows any throwable unchanged by the same unchecked cast as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
