/*
 * Reads, skips and writes tagged binary values identified by a one-byte type id. readPacket sends
 * ids 1 to 12 to each subtype's reader, and skipPayload moves past a value without building it.
 * For any other id, readPacket builds a CaptchaText from a string fetched through a lazily linked
 * MutableCallSite. The method behind that call site decrypts a Base64 entry of encryptedStrings3
 * with DES and caches the result in decryptedCache. Static initialization must allocate those
 * arrays and fill encryptedStrings3 before any lookup. Linkage results, failures included, are
 * kept once in a two-slot atomic array that every caller shares.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.DebugMessages;
import com.prisarel.antibot.Cipher2;
import com.prisarel.antibot.ProtocolTextDecoder;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.Cipher20;
import com.prisarel.antibot.Cipher5;
import com.prisarel.antibot.StringDecoderF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public abstract class CaptchaPacket extends AbstractCaptchaPacket {
   private static int skipCountOne;
   private static int skipCountTwo;
   private static int skipCountThree;
   private static int skipCountFour;
   private static int skipCountFive;
   private static int skipCountSix;
   /**
    * Sizes of decryptedCache and encryptedStrings3; any index passed to a must be below both.
    */
   private static int cacheSize;
   private static int encryptedSize;
   /**
    * Assigned in initStrings, where it is XORed with a fixed mask to form the DES key bits.
    */
   private static long cipherKey;
   /**
    * The fallback in readPacket XORs these two seeds and passes the result to a, so changing
    * either one changes the derived key.
    */
   private static long callSiteSeedA = Long.reverse(-5896226373510161836L);
   private static long callSiteSeedB = Long.reverse(6196953087261802496L);
   /**
    * Slot of decryptedCache and encryptedStrings3 that readPacket's fallback resolves.
    */
   private static int callSiteIndex = (0 >>> 225 | 0 << ~225 + 1) & ~0;
   private static String[] decryptedCache;
   private static String[] encryptedStrings3;

   static {
      // Payload widths, in bytes, of the fixed-size tags 1 to 6.
      skipCountOne = Integer.reverse(Integer.MIN_VALUE);
      skipCountTwo = (2048 >>> 74 | 2048 << ~74 + 1) & ~0;
      skipCountThree = Integer.reverse(536870912);
      skipCountFour = 8192 >>> 202 | 8192 << ~202 + 1;
      skipCountFive = 524288 >>> 145 | 524288 << ~145 + 1;
      skipCountSix = Integer.reverse(268435456);
      cacheSize = Integer.reverse(Integer.MIN_VALUE);
      encryptedSize = Integer.reverse(Integer.MIN_VALUE);
      // The arrays must exist before initStrings runs, because it writes encryptedStrings3[0].
      decryptedCache = new String[cacheSize];
      encryptedStrings3 = new String[encryptedSize];
      initStrings();
   }

   /**
    * writeByte keeps only the low 8 bits of getPacketId, so just the id byte is written here.
    */
   public void writeTo(DataOutputStream stream) throws IOException {
      stream.writeByte(this.getPacketId());
   }

   /**
    * Each subtype reports the id whose readPacket case builds it.
    */
   public abstract int getPacketId();

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }

   /**
    * Has the (Lookup, String, MethodType) shape of bootstrapType. It finds static method a by
    * name, adapts it to the requested type with asType and wraps it in a MutableCallSite.
    * methodName appears only in the error message, which also carries the type.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  CaptchaPacket.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(Cipher5.decode("", (byte)126, 70), CaptchaPacket.class.getClassLoader())
               )
               .asType(methodType)
         );
      } catch (Exception e) {
         throw new RuntimeException(DebugMessages.decode("", (byte)126, 67) + methodName + Cipher20.decode("", (byte)126, 67) + methodType.toString(), e);
      }
   }

   /**
    * The caller has already read the id byte, so the stream sits at the payload. Because byte is
    * signed, ids from 128 upward arrive negative and reach the default branch, as 0 and 13 do; no
    * exception is thrown for an unknown id.
    */
   public static CaptchaPacket readPacket(byte packetId, DataInputStream stream) {
      switch (packetId) {
         case 1:
            return ByteTag.readTag(stream);
         case 2:
            return ShortTag.read(stream);
         case 3:
            return IntTag.read(stream);
         case 4:
            return EncodedLong.readFrom(stream);
         case 5:
            return FloatValue.read(stream);
         case 6:
            return DoubleTag.read(stream);
         case 7:
            return ConnectionEvent.readFrom(stream);
         case 8:
            return TextCaptchaRenderer.readFrom(stream);
         case 9:
            return ListTag.read(stream);
         case 10:
            return Compound.read(stream);
         case 11:
            return IntArrayPacket.readValues(stream);
         case 12:
            return LongArrayPayload.read(stream);
         default:
            // packetId is appended as a decimal number, so an id of -1 adds "-1" after the
            // resolved string.
            return new CaptchaText(invokeCallSite(callSiteIndex, callSiteSeedA ^ callSiteSeedB) + packetId);
      }
   }

   /**
    * Ids 1 to 6 skip fixed widths, ids 7 to 12 hand off to each subtype's skipper, and any other
    * id skips nothing. An IOException is swallowed, and the count that skipBytes returns is not
    * checked, so the caller gets no signal about how far the stream moved.
    */
   static void skipPayload(byte packetId, DataInputStream stream) {
      try {
         switch (packetId) {
            case 1:
               stream.skipBytes(skipCountOne);
               break;
            case 2:
               stream.skipBytes(skipCountTwo);
               break;
            case 3:
               stream.skipBytes(skipCountThree);
               break;
            case 4:
               stream.skipBytes(skipCountFour);
               break;
            case 5:
               stream.skipBytes(skipCountFive);
               break;
            case 6:
               stream.skipBytes(skipCountSix);
               break;
            case 7:
               ConnectionEvent.skipBlock(stream);
               break;
            case 8:
               TextCaptchaRenderer.skipUtf(stream);
               break;
            case 9:
               ListTag.skip(stream);
               break;
            case 10:
               Compound.skipEntries(stream);
               break;
            case 11:
               IntArrayPacket.skipPayload(stream);
               break;
            case 12:
               LongArrayPayload.skipPayload(stream);
               break;
            default:
               break;
         }
      } catch (IOException ignored) {
      }
   }

   public CaptchaPacket copy() throws CloneNotSupportedException {
      // The cast relies on super.clone returning an object of the same runtime class.
      return (CaptchaPacket)super.clone();
   }

   private static void initStrings() {
      try {
         cipherKey = 3051406220438418549L;
         // XORing with the same mask used in a means a seed equal to cipherKey ^ 0x6a would give
         // the same key there.
         long keyBits = cipherKey ^ 0xc66f8a764eb258beL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyBits >>> 56);
         // Each step shifts left by 8*i to drop the higher bytes, then shifts right unsigned by 56
         // to keep one byte. For keyBits 0x0102030405060708 this gives 01, 02, …, 08, most
         // significant byte first.
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // The bound is 1, so only case 0 runs and fills the single slot that a later reads.
         for(int index = 0; index < 1; index++) {
            switch (index) {
               case 0:
                  encryptedStrings3[0] = ByteStringDecoder.decode("", (byte)73, 68);
                  break;
               case 1:
                  encryptedStrings3[0] = ProtocolTextDecoder.decode("", (byte)73, 68);
                  break;
               case 2:
                  encryptedStrings3[0] = StringDecoderF.decode("", (byte)73, 65);
                  break;
               case 4:
                  encryptedStrings3[0] = Cipher5.decode("", (byte)73, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Sends any throwable on unchanged, so class initialization fails if this step fails.
         throw rethrow(thrown);
      }
   }

   // Looked up by name from createCallSite.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Same key derivation as initStrings, except the seed is first XORed with 0x6a.
      long keyBits = seed ^ 0x6aL ^ 0xc66f8a764eb258beL;
      // Each index is decrypted only once. There is no lock, so two threads calling at the same
      // time may both decrypt, but both store the same value.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Cipher2.decode("", (byte)40, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyBits >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decode the stored text, DES-decrypt it, then read the bytes as UTF-8.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * T is inferred as an unchecked type at the call site, so checked exceptions pass through
    * without being declared. Callers write "throw rethrow(...)" so the compiler sees that the
    * method ends there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Links the call site lazily, then resolves the string for the given index and seed.
   private static String invokeCallSite(int index, long seed) {
      // Slot 0 holds the linked call site. The first caller links it, and a LinkageError is stored
      // too, so later calls rethrow that same error without trying to link again.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keepCell(0, CallSiteLinkage.linkSite(
               bootstrapHandle(),
               MethodHandles.lookup(),
               "",
               callSiteType()
            ), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keepCell(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type that callSiteType gives; the String
         // cast makes the call descriptor match it.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle, looked up by name with bootstrapType.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keepCell(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keepCell(1, null, CallSiteLinkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keepCell(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType callSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. A thread that loses the compareAndSet gets back the value already
         * stored, so every thread sees one result per slot.
         */
        static CallSiteLinkage keepCell(int index, Object value, LinkageError error) {
            CallSiteLinkage created = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, created);
            return cells.get(index);
        }

        /**
         * Rethrows a stored linkage failure on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are the lookup, the name and the expected MethodType. The result must be a
         * CallSite whose target type equals arguments[2]. Errors are rethrown as they are, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Throwable thrown) {
                if (thrown instanceof Error) {
                    throw (Error) thrown;
                }

                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with Lookup first. Its result is passed
         * through an identity handle for the class in arguments[2], which checks its type.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
                        MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Throwable thrown) {
                if (thrown instanceof Error) {
                    throw (Error) thrown;
                }

                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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

            // The cause is the original cause if there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as rethrow in the outer class, so invokeCallSite can
         * pass on any throwable from invokeExact.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
