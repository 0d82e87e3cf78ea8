/*
 * Wraps a javax.crypto Cipher as a BufferTransformer that encrypts or decrypts the readable bytes
 * of Netty buffers. The constructor picks the mode, then gets the key algorithm and transformation
 * names through lazily linked dynamic call sites. Those sites resolve to method a, which decrypts
 * entries of a table filled by the static initializer and caches the results. processInto appends
 * the output to a target buffer, while processToBuffer returns a new heap buffer. The nested
 * Manager keeps the linked sites and any linkage failure in three atomic cells, so each is linked
 * at most once.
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

public class CipherCodec implements BufferTransformer {
   private static int outputOffset = (0 >>> 165 | 0 << -165) & ~0;
   private static int inputOffset = (0 >>> 186 | 0 << ~186 + 1) & ~0;
   /**
    * Integer.reverse moves the sign bit to bit 0, giving 1, the value of Cipher.ENCRYPT_MODE.
    */
   private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
   /**
    * Shift counts keep only their low five bits: 155 becomes 27, so 268435456 (2^28) >>> 27 is 2,
    * and the left shift by 5 pushes the bit past bit 31 to 0; the result 2 matches
    * Cipher.DECRYPT_MODE.
    */
   private static int decryptMode = ((268435456 >>> 155 | 268435456 << ~155 + 1) & ~0);
   private static int algorithmSelector = (0 >>> 129 | 0 << ~129 + 1) & ~0;
   /**
    * 226 reduces to 2 and -226 to 30, so the halves 0x3FFFFFFF and 0xC0000000 combine to -1;
    * masking algorithmSelector (0) with it leaves slot index 0.
    */
   private static int keyMask = ((-1 >>> 226 | -1 << -226) & ~0);
   private static long DES_KEY_BITS = Long.reverse(-8528800422329432989L);
   private static long stringKey;
   /**
    * Evaluates to 1, so the transformation name comes from slot 1 of the string table.
    */
   private static int transformSelector = Integer.reverse(Integer.MIN_VALUE);
   private static long TRANSFORM_KEY_A = Long.reverse(-7952339670026009501L);
   private static long TRANSFORM_KEY_B = Long.reverse(1729382256910270464L);
   /**
    * Both counts come to 2 (2^27 >>> 26 here, reverse of 2^30 below), sizing the cache and the
    * encoded table for the two entries initEncodedStrings fills.
    */
   private static int stringCount = ((134217728 >>> 218 | 134217728 << -218) & ~0);
   private static int encodedCount = Integer.reverse(1073741824);
   private static String[] decodedStrings = new String[stringCount];
   private static String[] encodedStrings = new String[encodedCount];
   private static int altInputOffset = Integer.reverse(0);
   /**
    * Set up once in the constructor with a fixed mode, key and IV, then reused by both buffer
    * methods.
    */
   private final Cipher cipher;

   // Bootstrap method of the dynamic call sites; looked up by name and links them to the string decoder "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds the static decoder using the decoded descriptor, adapts it with asType to the
         // requested type and wraps it in a MutableCallSite.
         return new MutableCallSite(lookup.findStatic(CipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("\u00f5\u0117\u0119\u00f9\u011d\u013c\u0134\u014a\u0136\u0105\u0143\u0139\u0147\u0141\u010a\u012f\u0151\u0150\u0148\u014e\u0148\u011d", (byte)39, 65), CipherCodec.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup failure becomes a RuntimeException whose message ends with the requested
         // name and type.
         throw new RuntimeException(StringDecoderTwo.decode("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u07e3\u07f2\u07f5\u0806\u07f8\u07fa\u07e6\u080b\u047f", (byte)39, 67) + name + DescriptorStrings.decode("\u0107", (byte)39, 66) + type.toString(), e);
      }
   }

   // Decrypts and caches the encoded string of the given slot.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The cipher key bytes come from this mixed value, not from the raw argument.
      long mixedKey = key ^ 0x18L ^ 0x2812b4497bb4d01aL;
      // Only the first request for a slot decrypts; later calls return the cached string.
      if (decodedStrings[index] == null) {
         Cipher decryptor;
         SecretKeyFactory keyFactory;
         try {
            decryptor = Cipher.getInstance(new String(new byte[]{(byte)(13 + 55), (byte)(13 + 56), (byte)(67 + 16), (byte)(29 + 18), (byte)(65 + 2), 66, (byte)(18 + 49), (byte)(45 + 2), (byte)(39 + 41), (byte)(57 + 18), (byte)(17 + 50), (byte)(19 + 64), 53, (byte)(35 + 45), (byte)(6 + 91), (byte)(52 + 48), (byte)(75 + 25), (byte)(49 + 56), (byte)(38 + 72), (byte)(98 + 5)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(41 + 28), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ArrayDecoder.decode("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04c0\u04cf\u04d2\u04e3\u04d5\u04d7\u04c3\u04e8", (byte)68, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         // Byte i is (mixedKey << 8i) >>> 56, most significant first: for i = 1 the left shift
         // drops the top byte and >>> 56 keeps bits 55..48.
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first 8 bytes of keyBytes.
         decryptor.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table holds Base64 text, which is decoded to bytes, decrypted and read back as
         // UTF-8.
         decodedStrings[index] = new String(decryptor.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   // Fills the table of encoded strings that "a" decrypts on demand.
   private static void initEncodedStrings() {
      try {
         stringKey = -4169669939445512823L;
         // Key derivation and the byte split below follow the same steps as method a.
         long key = stringKey ^ 0x2812b4497bb4d01aL;
         Cipher decryptor = Cipher.getInstance(new String(new byte[]{(byte)(59 + 9), (byte)(6 + 63), (byte)(42 + 41), (byte)(18 + 29), (byte)(41 + 26), (byte)(35 + 31), (byte)(18 + 49), (byte)(44 + 3), (byte)(67 + 13), 75, (byte)(59 + 8), (byte)(40 + 43), (byte)(18 + 35), (byte)(14 + 66), (byte)(63 + 34), (byte)(23 + 77), (byte)(46 + 54), 105, (byte)(58 + 52), (byte)(55 + 48)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(36 + 33), (byte)(62 + 21)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         decryptor.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1 the loop body runs once, for slot 0, which fills both table entries.
         int count = 1;

         for(int slot = 0; slot < count; ++slot) {
            switch(slot) {
            case 0:
               encodedStrings[0] = EnumIoDefinition.decode("\u016e\u0173\u0177\u0151\u015f\u017c\u0170\u016e\u0177\u0186\u017a\u016b", (byte)82, 66);
               encodedStrings[1] = KeyStringDecoder.decode("\u0521\u051f\u04f7\u050f\u04df\u0515\u0504\u04f7\u04e3\u0500\u0523\u051d\u0527\u0528\u051a\u0533\u051f\u0528\u04f3\u0517\u04f3\u052b\u0530\u0525\u04ee\u053b\u0519\u04fe\u04fb\u0511\u0510\u0539", (byte)82, 68);
               break;
            case 1:
               encodedStrings[0] = IndexStringDecoder.decode("\u055f\u0564\u0562\u055c\u057c\u0587\u058a\u0559\u0585\u0558\u054c\u0556", (byte)82, 70);
               encodedStrings[1] = EncodedBlockDecoder.decode("\u0199\u0197\u016f\u0187\u0157\u018d\u017c\u016f\u015b\u0178\u019b\u0195\u019f\u01a0\u0192\u01ab\u0197\u01a0\u016b\u018f\u016b\u01a9\u0182\u01a8\u016f\u016f\u01b4\u018b\u01b7\u01a7\u01a2\u01a4\u0198\u01ac\u0197\u01c0\u01b9\u01a9\u01ba\u019c\u017b\u01c0\u019e\u018b", (byte)82, 66);
               break;
            case 2:
               encodedStrings[0] = StringDecoderF2.decode("\u015a\u0167\u016d\u0194\u0195\u016e\u015e\u018f\u016e\u0173\u01a4\u019c\u0161\u0192\u019f\u0169\u0166\u01a9\u0181\u016c\u018d\u0189\u0176\u0177", (byte)82, 65);
               break;
            case 4:
               encodedStrings[0] = MessageDecoder.decode("\u04ff\u0517\u04e3\u0515\u0513\u0521\u052b\u04f7\u0506\u04f9\u0520\u0528\u0507\u0504\u04e4\u050b\u0513\u04f3\u0514\u0504\u0527\u0501\u04fe\u04ff", (byte)82, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // The original exception is thrown unchanged; during class initialization a non-Error
         // surfaces as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   public CipherCodec(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      int mode = encrypt ? encryptMode : decryptMode;
      // The key algorithm name comes from table slot 0, which the static initializer must already
      // have filled.
      SecretKeySpec spec = new SecretKeySpec(key, getAlgorithmName(algorithmSelector & keyMask, DES_KEY_BITS));
      this.cipher = Cipher.getInstance(getTransformationName(transformSelector, TRANSFORM_KEY_A ^ TRANSFORM_KEY_B));
      // Key and IV lengths must suit the resolved algorithm, or init throws.
      this.cipher.init(mode, spec, new IvParameterSpec(iv));
   }

   @Override
   public void processInto(ByteBuf source, ByteBuf target) {
      try {
         int readableBytes = source.readableBytes();
         // The input array is read from inputOffset (0) for readableBytes bytes.
         byte[] input = PooledBufferCodec.copyToThreadBuffer(source);
         byte[] output = (byte[])PooledBufferCodec.outputBuffer.get();
         int outputSize = this.cipher.getOutputSize(readableBytes);
         // Grows the shared output array to getOutputSize and stores it back, so later calls reuse
         // the larger array instead of reallocating.
         if (output.length < outputSize) {
            output = new byte[outputSize];
            PooledBufferCodec.outputBuffer.set(output);
         }

         // doFinal returns the count it wrote, so only that many bytes, from offset 0, reach
         // target.
         target.writeBytes(output, outputOffset, this.cipher.doFinal(input, inputOffset, readableBytes, output));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public ByteBuf processToBuffer(ByteBufAllocator allocator, ByteBuf source) {
      try {
         int readableBytes = source.readableBytes();
         byte[] input = PooledBufferCodec.copyToThreadBuffer(source);
         // A heap buffer is needed because array() and arrayOffset() expose its backing array for
         // doFinal to write into directly.
         ByteBuf result = allocator.heapBuffer(this.cipher.getOutputSize(readableBytes));
         // writerIndex is set to the bytes produced, so the result holds exactly the output; the
         // caller owns the returned buffer.
         result.writerIndex(this.cipher.doFinal(input, altInputOffset, readableBytes, result.array(), result.arrayOffset()));
         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The generic cast is erased, so any Throwable, checked ones included, is thrown as is; the
    * RuntimeException return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String getAlgorithmName(int selector, long key) {
      // Cell 0 holds the site for algorithm names; the first caller links it, and a LinkageError
      // is stored so later calls rethrow it instead of retrying.
      Manager linked = (Manager)Manager.cells.get(0);
      if (linked == null) {
         try {
            // The name passed here is used by c only in its error message.
            linked = Manager.keep(0, Manager.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Manager.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call to match siteType exactly, (int, long) returning String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(selector, key);
      } catch (Throwable thrown) {
         throw Manager.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to c that both call sites use for linking.
      Manager linked = (Manager)Manager.cells.get(1);
      if (linked == null) {
         try {
            linked = Manager.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError before being cached.
            linked = Manager.keep(1, null, Manager.failure(error));
         } catch (LinkageError error) {
            linked = Manager.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String getTransformationName(int selector, long key) {
      // Cell 2 holds the site for transformation names, linked and cached the same way as cell 0.
      Manager linked = (Manager)Manager.cells.get(2);
      if (linked == null) {
         try {
            linked = Manager.keep(2, Manager.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = Manager.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(selector, key);
      } catch (Throwable thrown) {
         throw Manager.pass(thrown);
      }
   }

   static {
      // Runs at class load, so the table is filled before any constructor resolves names.
      initEncodedStrings();
   }

   // Lazily linked call sites and their linkage failures.
   private static final class Manager {
      /**
       * Cells: 0 algorithm-name site, 1 bootstrap handle, 2 transformation-name site.
       */
      static final AtomicReferenceArray<Manager> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Manager(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Manager keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored entry; a racing thread's entry is dropped and
         // it returns the winner's, so all callers share one result.
         cells.compareAndSet(cell, null, new Manager(value, error));
         return (Manager)cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every use.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The bootstrap must return a CallSite whose target type equals the requested type in
            // arguments[2].
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors propagate unchanged, and anything else is wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only bootstraps taking a Lookup first and at least two parameters; identity
            // over the class in arguments[2] casts the result to that type.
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
         LinkageError error;
         // A LinkageError cause is returned directly rather than wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
            return error;
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override earlier ones, so NoSuchMethodException yields
            // NoSuchMethodError; the default is IncompatibleClassChangeError.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause, or the exception itself when it has none.
            Object cause = thrown.getCause();
            if (cause == null) {
               cause = thrown;
            }

            error.initCause((Throwable)cause);
            return error;
         }
      }

      /**
       * Same erased-cast rethrow as the outer class, so call-site failures pass through unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
