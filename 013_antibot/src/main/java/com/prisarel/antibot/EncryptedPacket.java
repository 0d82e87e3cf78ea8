/*
 * Writes a packet body made of one string and then raw payload bytes. For chunk types at least
 * MODERN, the string is compared with a decrypted value and, on a match, replaced by a second
 * decrypted value; otherwise the expected string is sent as given. Encrypted strings are stored
 * Base64-encoded in a static array that the static initializer fills. `a` decrypts an entry with a
 * DES key taken from a long, then caches it. decryptCall and decryptCallAlt reach `a` through call
 * sites built once by a bootstrap handle and kept in LinkageCache, so those arrays must exist
 * before either is called.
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

public class EncryptedPacket implements Packet {
   /**
    * The string written when no replacement applies, and also the value compared against the first
    * decrypted string.
    */
   private final String expected;
   /**
    * Raw bytes appended after the string, written unchanged with no length prefix.
    */
   private final byte[] payload;

   private static int decryptedCapacity;
   private static int encryptedCapacity;
   /**
    * Cache of plaintexts, indexed the same way as encryptedStrings; a null slot means that index
    * has not yet been decrypted.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 ciphertexts read by `a`; filled by initEncryptedStrings during class initialisation.
    */
   private static String[] encryptedStrings;
   private static long seedB;
   private static int maskA = Integer.reverse(0);
   private static int maskB = (-1 >>> 133 | -1 << -133) & ~0;
   private static long seedA;
   private static long cipherKey;
   private static int maskD;
   private static int maskC;

   public EncryptedPacket(String expected, byte[] payload) {
      this.expected = expected;
      this.payload = payload;
   }

   @Override
   public void write(ByteBuf buffer, ChunkType factory) {
      // Because `&&` short-circuits, older chunk types never trigger decryption, and a mismatch
      // also skips decryptCallAlt.
      String protocol = factory.isAtLeast(ChunkType.MODERN) && decryptCall(maskA & maskB, seedA).equals(this.expected) ? decryptCallAlt(maskC & maskD, seedB) : this.expected;
      // The string must come first so a reader can take its length-prefixed form before the
      // trailing payload.
      PacketBuffers.writeString(buffer, protocol);
      buffer.writeBytes(this.payload);
   }

   @Override
   public PacketType getType() {
      return PacketType.ENCRYPTED;
   }

   /**
    * Builds a DES decrypt cipher from cipherKey and fills slots of encryptedStrings; it indexes
    * the array directly, so it must run after the static block allocates it.
    */
   private static void initEncryptedStrings() {
      try {
         cipherKey = -7437663267913778533L;
         long l = cipherKey ^ 0x9860ea98e0d33ebaL;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // The key bytes are the long in big-endian order: index 0 takes bits 63..56, and for i =
         // 1 the shift left by 8 followed by >>> 56 isolates bits 55..48.
         keyBytes[0] = (byte) (l >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (l << i * 8 >>> 56);
         }
         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE, and an all-zero IV is used.
         cipher.init(2, secretKey, ivParameterSpec);
         int i = 1;
         for (int j = 0; j < i; j++) {
            switch (j) {
               case 0 -> {
                  encryptedStrings[0] = LabelDecoder.decrypt("", (byte) 45, 0x45);
                  encryptedStrings[1] = TextDecoder.reveal("", (byte) 45, 0x46);
               }
               case 1 -> {
                  encryptedStrings[0] = StringDecryptor.reveal("", (byte) 45, 0x46);
                  encryptedStrings[1] = ValueDecoder.decrypt("", (byte) 45, 0x45);
               }
               case 2 -> encryptedStrings[0] = LiteralDecoder.unscramble("", (byte) 45, 0x42);
               case 4 -> encryptedStrings[0] = ConstantDecoder.decrypt("", (byte) 45, 0x45);
            }
         }
      } catch (Throwable throwable) {
         // Rethrows checked exceptions unchanged instead of wrapping them, which a static
         // initializer could not otherwise declare.
         throw sneakyThrow(throwable);
      }
   }

   static {
      seedA = Long.reverse(-4369370490507619559L);
      maskC = Integer.reverse(-2147483648);
      maskD = Integer.reverse(-1);
      seedB = Long.reverse(-4369370490507619559L);
      decryptedCapacity = (131072 >>> 48 | 131072 << -48) & ~0;
      encryptedCapacity = 1048576 >>> 19 | 1048576 << -19;
      decryptedStrings = new String[decryptedCapacity];
      encryptedStrings = new String[encryptedCapacity];
      // Called last so that both arrays already exist when slots are written.
      initEncryptedStrings();
   }

   /**
    * Resolves a static method of this class by name and descriptor, adapts it to the requested
    * type and wraps it in a MutableCallSite; any lookup failure becomes a RuntimeException whose
    * message includes the requested name and type.
    */
   private static Object createCallSite(MethodHandles.Lookup paramLookup, String paraString,
         MethodType paramMethodType) {
      try {
         MethodHandle handle = paramLookup.findStatic(EncryptedPacket.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(ExceptionMessages.unscramble("", (byte) 106, 0x42),
                     EncryptedPacket.class.getClassLoader()));
         return new MutableCallSite(handle.asType(paramMethodType));
      } catch (Exception exception) {
         throw new RuntimeException(MessageDecoder.unmask("", (byte) 106, 0x43) + paraString + LabelDecoder.unmask("", (byte) 106, 0x43)
               + paramMethodType.toString(), exception);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The same derivation as in initEncryptedStrings, with the caller's key further XORed by
      // 0x58.
      long derived = key ^ 0x58L ^ 0x9860ea98e0d33ebaL;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(DescriptorStringDecoder.decode("", (byte) 43, 65));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (derived >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (derived << i * 8 >>> 56);
         }
         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivParameterSpec);
         // The ciphertext is Base64-decoded before doFinal, and the plaintext is read as UTF-8.
         byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
         decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * Links call site 0 on first use; if linking fails, the LinkageError is stored so every later
    * call rethrows the same error instead of retrying. invokeExact needs the exact (int,
    * long)String shape that decryptType supplies.
    */
   private static String decryptCall(int index, long key) {
      LinkageCache linked = LinkageCache.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError linkageError) {
            linked = LinkageCache.keep(0, null, linkageError);
         }
      }
      try {
         CallSite callSite = (CallSite) linked.get();
         return (String) callSite.getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw LinkageCache.pass(throwable);
      }
   }

   /**
    * Caches the bootstrap method handle in cell 1; a reflective failure is converted to a matching
    * LinkageError and cached as well.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCache linked = LinkageCache.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(
                  1,
                  MethodHandles.lookup().findStatic(EncryptedPacket.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            linked = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            linked = LinkageCache.keep(1, null, linkageError);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
      });
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, new Class[] {
            int.class, long.class
      });
   }

   /**
    * Identical to decryptCall but uses cell 2, so it owns a separate call site.
    */
   private static String decryptCallAlt(int index, long key) {
      LinkageCache linked = LinkageCache.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError linkageError) {
            linked = LinkageCache.keep(2, null, linkageError);
         }
      }
      try {
         CallSite callSite = (CallSite) linked.get();
         return (String) callSite.getTarget().invokeExact(index, key);
      } catch (Throwable throwable) {
         throw LinkageCache.pass(throwable);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T {
      throw (T) paramThrowable;
   }

   /**
    * One-shot holder for either a linked value or the error from linking; cells 0 and 2 hold call
    * sites and cell 1 holds the bootstrap handle.
    */
   private static final class LinkageCache {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);

      LinkageCache(Object v, LinkageError e) {
         this.value = v;
         this.error = e;
      }

      static LinkageCache keep(int i, Object v, LinkageError e) {
         // compareAndSet lets only the first writer store an entry, and returning the stored cell
         // makes racing threads share that one result.
         cells.compareAndSet(i, null, new LinkageCache(v, e));
         return cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type), then rejects a result that is not a
       * CallSite or whose target type differs from args[2]; Errors pass through, and any other
       * throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle boot, Object... args) {
         try {
            Object result = boot.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Requires the bootstrap to take at least two parameters with a Lookup first, then passes
       * its result through an identity handle of the class in args[2].
       */
      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Reuses a LinkageError cause when one exists; otherwise it picks the LinkageError subtype
       * that matches the exception class, falling back to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      /**
       * Throws its argument unchanged while the compiler sees only an unchecked return type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
}
