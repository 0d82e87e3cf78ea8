/*
 * Wraps a length-prefixed byte array as an NBT tag that can be written, read back, compared and
 * hashed by content. The static initializer sizes two four-slot string tables and fills the
 * encoded one. The label, type name, value prefix and read-error prefix strings come from per-site
 * call sites. Each site, on first use, links through a bootstrap handle to the DES-decrypting
 * method, which decodes a table slot once and caches it. Linkage results and linkage errors are
 * stored once per cell, so every later call reuses the same outcome.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE2;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BytePayload extends NbtTag {
   /**
    * Decrypted strings by slot; a null entry means the slot has not been decoded yet, and it is
    * filled on first request.
    */
   private static String[] decodedCache;
   /**
    * Base64 ciphertexts by slot, written once by initTables and read by the decrypting method.
    */
   private static String[] encodedTexts;
   private static int decodedCacheSize;
   private static int encodedTextsSize;
   /**
    * Rotating zero by any amount still gives 0, so this is the start index for the read loop.
    */
   private static int zeroOffset = ((0 >>> 79 | 0 << ~79 + 1) & ~0);
   /**
    * Raw payload; getters and serialization hand out this same array reference, so callers that
    * change it change the tag.
    */
   public final byte[] data;
   /**
    * Table slot for the prefix that read puts on error messages.
    */
   private static int errorInt = ((0 >>> 79 | 0 << -79) & ~0);
   /**
    * Paired with errorLongB; read passes their XOR as the seed for the error-prefix slot.
    */
   private static long errorLongA;
   private static long errorLongB;
   /**
    * Slot and seed (valueLong) for the text that getValueText puts before the byte count.
    */
   private static int valueInt;
   private static long valueLong;
   /**
    * Slot for getLabel; its seed is labelLongA XOR labelLongB.
    */
   private static int labelInt;
   private static long labelLongA;
   private static long labelLongB;
   /**
    * Slot for getTypeName; its seed is typeNameLongA XOR typeNameLongB.
    */
   private static int typeNameInt;
   private static long typeNameLongA;
   private static long typeNameLongB;
   /**
    * Returned by typeId; the rotation set in the static block evaluates to 7.
    */
   private static int typeCode;
   /**
    * Only bit 0 of these four flags is read: trueFlag and equalFlag reverse Integer.MIN_VALUE to
    * 1, while falseFlag and notEqualFlag evaluate to 0.
    */
   private static int trueFlag;
   private static int falseFlag;
   private static int equalFlag;
   private static int notEqualFlag;
   /**
    * Set inside initTables before the table key is derived from it.
    */
   private static long cipherKey;

   static {
      errorLongA = Long.reverse(148589432384925733L);
      errorLongB = Long.reverse(-1008806316530991104L);
      valueInt = Integer.reverse(Integer.MIN_VALUE);
      valueLong = Long.reverse(-1148447260297777115L);
      labelInt = Integer.reverse(1073741824);
      labelLongA = Long.reverse(148589432384925733L);
      labelLongB = Long.reverse(-1008806316530991104L);
      typeNameInt = Integer.reverse(-1073741824);
      typeNameLongA = Long.reverse(148589432384925733L);
      typeNameLongB = Long.reverse(-1008806316530991104L);
      typeCode = 58720256 >>> 87 | 58720256 << -87;
      trueFlag = Integer.reverse(Integer.MIN_VALUE);
      falseFlag = 0 >>> 56 | 0 << ~56 + 1;
      equalFlag = Integer.reverse(Integer.MIN_VALUE);
      notEqualFlag = Integer.reverse(0);
      // Reversing 536870912 (bit 29) moves the bit to position 2, so each table holds 4 slots,
      // matching indexes 0 to 3 used below.
      decodedCacheSize = Integer.reverse(536870912);
      encodedTextsSize = Integer.reverse(536870912);
      // Both arrays must exist before initTables runs, because it writes encodedTexts and the
      // decrypting method later fills decodedCache.
      decodedCache = new String[decodedCacheSize];
      encodedTexts = new String[encodedTextsSize];
      initTables();
   }

   public BytePayload(byte[] data) {
      this.data = data;
   }

   /**
    * Returns the stored array itself, without copying it.
    */
   public byte[] getBytes() {
      return this.data;
   }

   @Override
   public byte[] createByteArray() {
      return this.getBytes();
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      stream.writeInt(this.getBytes().length);
      stream.write(this.getBytes());
   }

   @Override
   public byte[] transform(byte[] bytes) {
      return this.getBytes();
   }

   @Override
   public boolean lengthAtLeast(int length) {
      return this.getBytes().length >= length ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
   }

   public String getLabel() {
      return labelSite(labelInt, labelLongA ^ labelLongB);
   }

   @Override
   public String getTypeName() {
      return typeNameSite(typeNameInt, typeNameLongA ^ typeNameLongB);
   }

   @Override
   public String getValueText() {
      return valueTextSite(valueInt, valueLong) + this.data.length;
   }

   @Override
   public int typeId() {
      return typeCode;
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.data);
   }

   @Override
   public boolean equals(Object other) {
      return this != other && (!(other instanceof BytePayload) || !Arrays.equals(((BytePayload)other).data, this.data))
         ? (notEqualFlag & 1) != 0
         : (equalFlag & 1) != 0;
   }

   /**
    * Reads the length prefix and skips that many bytes. Any IOException is swallowed, so a
    * truncated stream ends the skip without an error reaching the caller.
    */
   static void skipPayload(DataInputStream stream) {
      try {
         stream.skipBytes(stream.readInt());
      } catch (IOException ignored) {
      }
   }

   /**
    * Failures do not propagate: a negative length, a short stream or any other IOException becomes
    * an ErrorPacket holding the decoded prefix plus the exception message.
    */
   public static NbtTag read(DataInputStream stream) {
      try {
         int length = stream.readInt();
         byte[] bytes = readPayloadBytes(stream, length);
         return new BytePayload(bytes);
      } catch (IOException ex) {
         return new ErrorPacket(errorPrefixSite(errorInt, errorLongA ^ errorLongB) + ex.getMessage());
      }
   }

   // Reads the payload in growing chunks so the buffer only grows with the bytes actually received.
   private static byte[] readPayloadBytes(DataInputStream stream, int length) throws IOException {
      // A negative prefix is rejected here, and read then turns the exception into an ErrorPacket.
      if (length < 0) {
         throw new IOException("Negative length: " + length);
      }
      // The first buffer holds at most 8192 bytes, so a large declared length does not allocate
      // memory before data arrives. Length 0 gives an empty array and the loop is skipped.
      byte[] bytes = new byte[Math.min(length, 8192)];
      int filled = zeroOffset;
      while (filled < length) {
         // The buffer doubles, capped at the declared length. For length 20000 it reads 8192,
         // grows to 16384 and reads 8192, then grows to 20000 and reads the last 3616 bytes.
         if (filled == bytes.length) {
            bytes = Arrays.copyOf(bytes, (int)Math.min((long)length, bytes.length * 2L));
         }
         int chunk = bytes.length - filled;
         // readFully blocks until the chunk is complete and throws EOFException if the stream ends
         // first, so the returned array is always exactly length bytes.
         stream.readFully(bytes, filled, chunk);
         filled += chunk;
      }
      return bytes;
   }

   // Decrypts the encoded text at the given index once and caches the result.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is mixed with fixed constants to form the 64-bit DES key, so each call site's
      // seed must match the slot it asks for.
      long key = seed ^ 0x4fL ^ 0x740671e937eb2615L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC4.decodeMessage("", (byte)108, 70));
         }
         byte[] keyBytes = new byte[8];

         // Splits the key into eight bytes, most significant first: byte i is bits 63-8i down to
         // 56-8i.
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes. The Base64 text in the slot
         // is decoded, decrypted and stored as UTF-8.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
      }
      return decodedCache[index];
   }

   // Links the string call sites to the static decrypting method above.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(
            BytePayload.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.decode("", (byte)39, 67), BytePayload.class.getClassLoader())
         );
         return new MutableCallSite(handle.asType(type));
      } catch (Exception ex) {
         throw new RuntimeException(StringDecoder26.decodeMessage("", (byte)39, 67) + name + StringDecoderE2.decodeMessage("", (byte)39, 68) + type.toString(), ex);
      }
   }

   private static void initTables() {
      try {
         cipherKey = -6625791807694835648L;
         // Derives the key in the same way as the decrypting method, then initializes the cipher
         // for decryption before the table is filled.
         long key = cipherKey ^ 0x740671e937eb2615L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];

         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With one round only case 0 runs, and it fills all four slots of encodedTexts.
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch(round) {
               case 0:
                  encodedTexts[0] = StringDecoder03.decryptA("", (byte)73, 65);
                  encodedTexts[1] = StringDecoderD.decode("", (byte)73, 66);
                  encodedTexts[2] = StringDecoderC.decode("", (byte)73, 66);
                  encodedTexts[3] = CipherMessages.decode("", (byte)73, 69);
                  break;
               case 1:
                  encodedTexts[0] = StringDecoder15.decode("", (byte)73, 65);
                  encodedTexts[1] = StringDecoderC2.decode("", (byte)73, 67);
                  encodedTexts[2] = Base64Decoder.decode("", (byte)73, 70);
                  encodedTexts[3] = ErrorStrings.decode("", (byte)73, 68);
                  break;
               case 2:
                  encodedTexts[0] = StringDecoderA2.decode("", (byte)73, 66);
                  break;
               case 4:
                  encodedTexts[0] = StringDecoderC4.decode("", (byte)73, 65);
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, including checked exceptions, so a
         // class-initialization failure keeps its real cause.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T lets a checked throwable escape without a throws clause; the declared
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 1 holds the bootstrap handle shared by all four string sites. A failed lookup is stored
    * as a LinkageError, so every later call throws that same error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1, MethodHandles.lookup().findStatic(BytePayload.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the bootstrap signature: Lookup, String and MethodType in, Object out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Shape of every string site: slot index and seed in, String out; invokeExact below needs this
    * exact type.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 0; the other site methods repeat this pattern with cells 2, 3 and 4.
    */
   private static String valueTextSite(int index, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // The cast to String is required because invokeExact matches the call's static types
         // against the target type exactly.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String errorPrefixSite(int index, long seed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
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

   private static String labelSite(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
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

   private static String typeNameSite(int index, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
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

   // Lazily linked call sites and handles, one cell per site.
   private static final class Linkage {
      /**
       * Five cells: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first thread's result stick; a thread that loses the race
       * returns the winner's entry, so all callers see one linkage per cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Replays a stored linkage failure on every access instead of retrying it.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Arguments are lookup, name and type. The result must be a CallSite whose target type
       * equals the requested type. Errors pass through as they are; other throwables are wrapped
       * in BootstrapMethodError.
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

      /**
       * Requires a bootstrap taking a Lookup first and at least two parameters. The result goes
       * through an identity handle for the class in arguments[2], which checks its type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Keeps an existing LinkageError cause. Otherwise it maps the reflective exception to the
       * matching error type, with IncompatibleClassChangeError as the default, and attaches the
       * cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      /**
       * Same unchecked rethrow as the outer class, used so that invokeExact failures leave the
       * site methods unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
