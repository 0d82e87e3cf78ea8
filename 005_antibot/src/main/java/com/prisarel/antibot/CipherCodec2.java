/*
 * Encrypts and decrypts Netty buffers with a JCE cipher. Each encoded message gets a fresh random
 * IV, written ahead of the ciphertext, and decoding reads that IV back before decrypting the rest.
 * The constructor gets its transformation and key-algorithm names from transformationName and
 * algorithmName. Both run through lazily built call sites whose bootstrap resolves to the static
 * decryptor a, which reads the tables that initStrings fills during static initialization. Each
 * instance reuses one Cipher and one IV array across calls, so calls on the same instance must not
 * overlap.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance owns a mutable Cipher and IV buffer, which copyInto and allocate re-initialize on
 * every call.
 */
public class CipherCodec2 implements BufferCodec2 {
   private final Cipher cipher;
   private final SecretKeySpec secretKey;
   private final byte[] iv;
   private final SecureRandom random;
   private static int transformIndex = Integer.reverse(0);
   private static long transformSeed = Long.reverse(5956795546747419588L);
   /**
    * Assigned in the static block, which runs after the initializers of the two fields above
    * because static initialization follows textual order.
    */
   private static long transformMask;
   private static int algorithmIndex;
   private static long algorithmSeed;
   private static long algorithmMask;
   private static int inputOffset;
   private static int outputOffset;
   /**
    * Both mode fields are passed straight to Cipher.init as the operation mode.
    */
   private static int encryptMode;
   private static int decryptMode;
   private static int inputStart;
   private static long stringKeySeed;
   /**
    * Base64 ciphertexts written by initStrings, while decryptedStrings caches each decoded result
    * under the same index and holds null until first use.
    */
   private static String[] encodedStrings;
   private static String[] decryptedStrings;
   private static int encodedStringCount;
   private static int decryptedStringCount;

   // Decrypts and caches the string at the given index; the bootstrap method looks this method up by its name.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is first XORed with fixed constants, so the DES key comes from the masked
      // value rather than the raw argument.
      key ^= 0x35L ^ 0xe124ef113a31bdaL;
      // There is no lock, so two threads can both decrypt the same index at once. Each stores an
      // equal string, so the cache stays consistent.
      if (decryptedStrings[index] == null) {
         Cipher stringCipher;
         SecretKeyFactory keyFactory;
         try {
            stringCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorText.decode("", (byte)102, 68));
         }

         // Key bytes are taken big-endian: for key 0x0102030405060708, byte 0 is 0x01 and byte i
         // is (key << 8i) >>> 56, giving 0x02 through 0x08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Opmode 2 is Cipher.DECRYPT_MODE.
         stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, read as UTF-8, then cached so later calls skip
         // the cipher entirely.
         decryptedStrings[index] = new String(stringCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * ivLength fixes the IV size for every message. If the cipher rejects that length, the failure
    * appears at Cipher.init inside copyInto or allocate, not here.
    */
   public CipherCodec2(SecureRandom random, byte[] secretKey, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
      this.random = random;
      this.cipher = Cipher.getInstance(transformationName(transformIndex, transformSeed ^ transformMask));
      this.secretKey = new SecretKeySpec(secretKey, algorithmName(algorithmIndex, algorithmSeed ^ algorithmMask));
      this.iv = new byte[ivLength];
   }

   @Override
   public void copyInto(ByteBuf in, ByteBuf out) {
      try {
         // A new IV is generated for every message and overwrites the shared array, so the
         // previous message's IV is lost.
         this.random.nextBytes(this.iv);
         this.cipher.init(encryptMode, this.secretKey, new IvParameterSpec(this.iv));
         // The IV goes first, so allocate can read exactly iv.length bytes before the ciphertext.
         out.writeBytes(this.iv);
         int readableBytes = in.readableBytes();
         byte[] data = BufferCodecWrapper.copyReadable(in);
         // The scratch array is reused between calls and replaced only when too small. For
         // example, a 64-byte scratch with an outputSize of 80 becomes a new 80-byte array, which
         // is stored back for later calls.
         byte[] scratch = (byte[])BufferCodecWrapper.writeScratch.get();
         int outputSize = this.cipher.getOutputSize(readableBytes);
         if (scratch.length < outputSize) {
            scratch = new byte[outputSize];
            BufferCodecWrapper.writeScratch.set(scratch);
         }

         // doFinal returns the count actually produced, and only that many bytes are copied,
         // because getOutputSize may overestimate.
         out.writeBytes(scratch, outputOffset, this.cipher.doFinal(data, inputOffset, readableBytes, scratch));
      } catch (Throwable thrown) {
         // Lets the cipher's checked exceptions escape without being declared on the interface
         // method.
         throw rethrow(thrown);
      }
   }

   @Override
   public ByteBuf allocate(ByteBufAllocator alloc, ByteBuf in) {
      try {
         // Consumes the leading IV. If fewer than iv.length bytes are readable, Netty throws
         // before any decryption happens.
         in.readBytes(this.iv);
         this.cipher.init(decryptMode, this.secretKey, new IvParameterSpec(this.iv));
         int readableBytes = in.readableBytes();
         byte[] data = BufferCodecWrapper.copyReadable(in);
         // A heap buffer is required because array() is written directly. Its capacity is an upper
         // bound, and writerIndex is then set to the real plaintext length.
         ByteBuf result = alloc.heapBuffer(this.cipher.getOutputSize(readableBytes));
         // arrayOffset is needed because a pooled heap buffer may start partway into a larger
         // backing array.
         result.writerIndex(this.cipher.doFinal(data, inputStart, readableBytes, result.array(), result.arrayOffset()));
         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Must run only after encodedStrings is allocated, since it writes slots 0 and 1 directly.
    */
   private static void initStrings() {
      try {
         stringKeySeed = 2584012590897386826L;
         long key = stringKeySeed ^ 0xe124ef113a31bdaL;
         Cipher stringCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // The loop runs only while step is below count. With count at 1, only case 0 executes,
         // filling both table slots.
         int count = 1;
         for(int step = 0; step < count; ++step) {
            switch(step) {
            case 0:
               encodedStrings[0] = StringCipherBeta.decode("", (byte)8, 65);
               encodedStrings[1] = StringDecryptor5.decode("", (byte)8, 69);
               break;
            case 1:
               encodedStrings[0] = DecoderTwo.decode("", (byte)8, 65);
               encodedStrings[1] = MessageDecoder8.decode("", (byte)8, 70);
               break;
            case 2:
               encodedStrings[0] = StringCipherGamma.decode("", (byte)8, 67);
               break;
            case 4:
               encodedStrings[0] = StringCipherGamma.decodeAlternate("", (byte)8, 70);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Finds a static method in this class by name and descriptor, adapts it to the requested type
    * with asType, and wraps it in a MutableCallSite. Lookup failures become a RuntimeException
    * naming the site and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle target = lookup.findStatic(CipherCodec2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)38, 69), CipherCodec2.class.getClassLoader())).asType(type);
         return new MutableCallSite(target);
      } catch (Exception e) {
         throw new RuntimeException(BootstrapErrorText.decode("", (byte)38, 66) + name + BootstrapDetailText.decode("", (byte)38, 65) + type.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Resolves the string through a lazily linked call site.
   private static String transformationName(int index, long key) {
      // Cell 0 caches either the built call site or the LinkageError from building it. Later calls
      // reuse that outcome instead of retrying.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // site() checks that the target type equals siteType, which the invokeExact below
            // depends on.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the exact (int, long) to String shape. The cast to String and the
         // argument types here must match siteType precisely.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the one bootstrap handle shared by both call sites.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            // Reflective failures are converted by failure into a matching LinkageError, so they
            // can be cached like other linkage errors.
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CipherCodec2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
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

   // Resolves the string through a lazily linked call site.
   private static String algorithmName(int index, long key) {
      // Cell 2 gives the algorithm name its own call site, built through the same bootstrap handle
      // as cell 0.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Holds either a resolved value or the LinkageError that prevented it. Cells 0 and 2 hold call
    * sites and cell 1 holds the bootstrap handle.
    */
   private static final class CallSiteLinker {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs a holder only into an empty cell. Racing threads all read back
         // whichever holder landed first, so every cell has one lasting outcome.
         cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is rethrown on every access, so a failed link keeps failing the same
            // way.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The result must be a CallSite whose target type equals arguments[2]. Errors pass through
       * unchanged, and anything else is wrapped in BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only bootstraps taking at least two parameters with a Lookup first. The
            // result is passed through identity for the class in arguments[2], which casts it to
            // that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         // default, and later instanceof checks replace it with a more specific error.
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
            return (LinkageError)error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      // Modes, offsets and name indexes must be set here before any constructor runs. The tables
      // are then sized before initStrings writes them, and encodedStringCount must be at least 2
      // for slots 0 and 1.
      transformMask = Long.reverse(-6052837899185946624L);
      algorithmIndex = Integer.reverse(Integer.MIN_VALUE);
      algorithmSeed = Long.reverse(5956795546747419588L);
      algorithmMask = Long.reverse(-6052837899185946624L);
      encryptMode = 1 >>> 0 | 1 << -0;
      outputOffset = Integer.reverse(0);
      inputOffset = 0 >>> 27 | 0 << -27 & -1;
      decryptMode = Integer.reverse(1073741824);
      inputStart = 0 >>> 30 | 0 << -30;
      decryptedStringCount = Integer.reverse(1073741824);
      encodedStringCount = Integer.reverse(1073741824);
      decryptedStrings = new String[decryptedStringCount];
      encodedStrings = new String[encodedStringCount];
      initStrings();
   }
}
