/*
 * Holds a captcha payload as raw bytes inside a length-prefixed packet: readFrom parses an int
 * length and that many bytes, and writeTo emits the same layout. Its label, display name, value
 * prefix and read-error prefix are stored encrypted. Each is fetched through a lazily linked call
 * site whose target is the static decryptor a, which decrypts on first use and caches the text.
 * The static initializer must size and allocate both string arrays before initStrings fills the
 * encrypted slots. CallSiteCache keeps the linked handles, or any linking failure, in five shared
 * atomic slots.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.ErrorStringDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.CommandTextDecoder;
import com.prisarel.antibot.HostTextDecoder;
import com.prisarel.antibot.ConfigTextDecoder;

import java.io.ByteArrayOutputStream;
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

public class BinaryCaptchaData extends Packet {
   /**
    * Evaluates to 4 in the static initializer; it sizes decodedStrings.
    */
   private static int decodedSize;
   /**
    * Evaluates to 0, so the read-error prefix is string slot 0.
    */
   private static int errorSiteIndex;
   private static String[] decodedStrings;
   private static long keySeed;
   private static long labelSiteKey;
   private static int equalResult;
   private static int unequalResult;
   /**
    * Exposed as-is by getData, createByteArray and process, so callers share the same array.
    */
   public final byte[] data;
   private static int nameSiteMask;
   /**
    * The initializer rotates 229376 right by 15 places, giving 7.
    */
   private static int packetId;
   private static int fitResult;
   private static int encryptedSize;
   private static int errorSiteMask;
   private static long errorSiteKey;
   /**
    * Always 0, so readBytes fills each chunk from its start.
    */
   private static int readOffset = Integer.reverse(0);
   private static String[] encryptedStrings;
   private static int noFitResult;
   private static int labelSiteIndex;
   private static long nameSiteKey;
   private static int valueSiteIndex;
   private static int nameSiteIndex;
   private static long valueSiteKey;

   @Override
   public int getPacketId() {
      return packetId;
   }

   public byte[] getData() {
      return this.data;
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.data);
   }

   @Override
   public boolean equals(Object other) {
      // With equalResult 1 and unequalResult 0, this is true for the same reference or another
      // BinaryCaptchaData with equal bytes, and false for null or any other type.
      return this != other && (!(other instanceof BinaryCaptchaData) || !Arrays.equals(((BinaryCaptchaData)other).data, this.data)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
   }

   // Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is a mix of the caller's long and fixed constants, so every call site must pass
      // the matching long or DES decryption fails.
      long derivedKey = key ^ 47L ^ 0x8775B794D6CE5224L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ByteStringDecoder.decodeZeta("", (byte)4, 70));
         }

         // Splits the derived long into 8 big-endian bytes for DESKeySpec: byte 0 is bits 63..56,
         // and byte i is the i-th byte from the top.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(derivedKey >>> 56);

         for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)(derivedKey << 8 * i >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The decrypted text is cached per index, so later calls with the same index skip the
         // cipher, even if they pass a different key.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Reads an int length and skips that many bytes; an IOException, including one from the length
    * read, is swallowed and leaves the stream wherever it stopped.
    */
   static void skipBlock(DataInputStream in) {
      try {
         in.skipBytes(in.readInt());
      } catch (IOException e) {
      }
   }

   public BinaryCaptchaData(byte[] data) {
      this.data = data;
   }

   @Override
   public byte[] createByteArray() {
      return this.getData();
   }

   @Override
   public boolean canFit(int chunkSize) {
      // fitResult is 1 and noFitResult is 0, so this is true when the payload length is at least
      // chunkSize; 10 bytes against a chunk of 8 gives true.
      return this.getData().length >= chunkSize ? (fitResult & 1) != 0 : (noFitResult & 1) != 0;
   }

   @Override
   public void writeTo(DataOutputStream out) throws IOException {
      // The int length prefix lets readFrom rebuild the exact array.
      out.writeInt(this.getData().length);
      out.write(this.getData());
   }

   @Override
   public byte[] process(byte[] chunkData) {
      return this.getData();
   }

   public String getLabel() {
      // Index 2 selects the label string.
      return siteLabel(labelSiteIndex, labelSiteKey);
   }

   @Override
   public String getDisplayName() {
      // nameSiteIndex is 3 and nameSiteMask is -1, so the AND leaves 3.
      return siteDisplayName(nameSiteIndex & nameSiteMask, nameSiteKey);
   }

   @Override
   public String getValueText() {
      // Appends the byte count to the decrypted prefix; a 300-byte payload ends in "300".
      return siteValueText(valueSiteIndex, valueSiteKey) + this.data.length;
   }

   public static Packet readFrom(DataInputStream in) {
      try {
         int length = in.readInt();
         // Rejects negative lengths before allocation; the IOException is caught below and becomes
         // an error message.
         if (length < 0) {
            throw new IOException("Negative length: " + length);
         }

         byte[] bytes = readBytes(in, length);
         return new BinaryCaptchaData(bytes);
      } catch (IOException e) {
         // Any read failure, such as a stream ending before length bytes, yields a CaptchaMessages
         // packet instead of throwing.
         return new CaptchaMessages(siteErrorPrefix(errorSiteIndex & errorSiteMask, errorSiteKey) + e.getMessage());
      }
   }

   private static byte[] readBytes(DataInputStream in, int length) throws IOException {
      // Caps the starting capacity at 8192, so a large claimed length does not allocate its full
      // size before the bytes actually arrive.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      byte[] chunk = new byte[8192];
      int remaining = length;
      // Reads in chunks of at most 8192 bytes; a length of 20000 reads 8192, 8192, then 3616.
      while (remaining > 0) {
         int count = Math.min(remaining, chunk.length);
         // readFully throws EOFException if the stream ends early, which readFrom reports as an
         // error.
         in.readFully(chunk, readOffset, count);
         out.write(chunk, 0, count);
         remaining -= count;
      }

      return out.toByteArray();
   }

   /**
    * Throws the given throwable unchecked by casting it to the generic type, so checked exceptions
    * escape without a throws clause.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static Object bootstrap(MethodHandles.Lookup callerLookup, String name, MethodType type) {
      try {
         // Looks up the static decryptor by name with a decoded descriptor, then adapts it with
         // asType to the requested call-site type.
         return new MutableCallSite(callerLookup.findStatic(BinaryCaptchaData.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decodeBeta("", (byte)108, 66), BinaryCaptchaData.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // A lookup failure is wrapped with the requested name and type in the message.
         throw new RuntimeException(ByteStringDecoder.decodeZeta("", (byte)108, 70) + name + DescriptorDecoder.decodeBeta("", (byte)108, 66) + type.toString(), e);
      }
   }

   private static String siteDisplayName(int index, long key) {
      // Slot 0 caches this call site; on the first call it is linked and stored, and later calls
      // reuse it.
      BinaryCaptchaData.CallSiteCache linked = BinaryCaptchaData.CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = BinaryCaptchaData.CallSiteCache.keep(0, BinaryCaptchaData.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            // A linking error is cached too, so every later call rethrows the same error rather
            // than retrying.
            linked = BinaryCaptchaData.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly (int, long)String, which
         // CallSiteCache.site checks during linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target throws, including the checked crypto exceptions of a,
         // without wrapping.
         throw BinaryCaptchaData.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the handle to the bootstrap method that the four string sites share.
      BinaryCaptchaData.CallSiteCache linked = BinaryCaptchaData.CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = BinaryCaptchaData.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BinaryCaptchaData.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are converted to the matching LinkageError before caching.
            linked = BinaryCaptchaData.CallSiteCache.keep(1, null, BinaryCaptchaData.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = BinaryCaptchaData.CallSiteCache.keep(1, null, error);
         }
      }

      // get rethrows a cached error instead of returning null.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the signature of bootstrap: Lookup, name and type in, Object out.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringIntLongType() {
      // The (int, long)String shape of a, which each call site is linked to.
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String siteErrorPrefix(int index, long key) {
      // Slot 2 holds the read-error prefix site used by readFrom.
      BinaryCaptchaData.CallSiteCache linked = BinaryCaptchaData.CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = BinaryCaptchaData.CallSiteCache.keep(2, BinaryCaptchaData.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = BinaryCaptchaData.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BinaryCaptchaData.CallSiteCache.pass(thrown);
      }
   }

   private static String siteLabel(int index, long key) {
      // Slot 3 holds the label site.
      BinaryCaptchaData.CallSiteCache linked = BinaryCaptchaData.CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = BinaryCaptchaData.CallSiteCache.keep(3, BinaryCaptchaData.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
         } catch (LinkageError error) {
            linked = BinaryCaptchaData.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BinaryCaptchaData.CallSiteCache.pass(thrown);
      }
   }

   private static String siteValueText(int index, long key) {
      // Slot 4 holds the value-text site.
      BinaryCaptchaData.CallSiteCache linked = BinaryCaptchaData.CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = BinaryCaptchaData.CallSiteCache.keep(
               4, BinaryCaptchaData.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null
            );
         } catch (LinkageError error) {
            linked = BinaryCaptchaData.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw BinaryCaptchaData.CallSiteCache.pass(thrown);
      }
   }

   private static void initStrings() {
      try {
         BinaryCaptchaData.keySeed = 2956645953624138427L;
         // Derives the DES key the same way as a, but with no per-call mix.
         long key = BinaryCaptchaData.keySeed ^ 0x8775B794D6CE5224L;
         Cipher cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)(key << 8 * i >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With one stage, the loop runs only case 0, filling slots 0 to 3.
         int stages = 1;
         for (int stage = 0; stage < stages; stage++) {
            switch (stage) {
               case 0:
                  encryptedStrings[0] = CommandTextDecoder.decodeDelta("", (byte)5, 68);
                  encryptedStrings[1] = StringDecoderD.decodeBeta("", (byte)5, 66);
                  encryptedStrings[2] = StringDecoderH.decodeAlpha("", (byte)5, 65);
                  encryptedStrings[3] = StringDecoderC.decodeBeta("", (byte)5, 66);
                  break;
               case 1:
                  encryptedStrings[0] = CommandTextDecoder.decodeAlpha("", (byte)5, 65);
                  encryptedStrings[1] = KeyStringDecoder.decodeAlpha("", (byte)5, 65);
                  encryptedStrings[2] = ConfigTextDecoder.decodeGamma("", (byte)5, 67);
                  encryptedStrings[3] = StringDecoderD.decodeGamma("", (byte)5, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ErrorStringDecoder.decodeBeta("", (byte)5, 66);
                  break;
               case 4:
                  encryptedStrings[0] = HostTextDecoder.decodeGamma("", (byte)5, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Exceptions escape unchecked, so a failure here aborts class initialization.
         throw rethrowUnchecked(thrown);
      }
   }

   static {
      // Each index and mask is derived by shifts or bit reversal; rotating all-ones gives a mask
      // of -1, which leaves its index unchanged.
      errorSiteIndex = Integer.reverse(0);
      errorSiteMask = -1 >>> 8 | -1 << -8;
      errorSiteKey = Long.reverse(2974409911438938260L);
      // A rotate right by 199, which is 7 modulo 32, turns 128 into 1.
      valueSiteIndex = 128 >>> 199 | 128 << ~199 + 1;
      valueSiteKey = Long.reverse(2974409911438938260L);
      // A rotate right by 235, which is 11 modulo 32, turns 4096 into 2.
      labelSiteIndex = 4096 >>> 235 | 4096 << ~235 + 1;
      labelSiteKey = Long.reverse(2974409911438938260L);
      nameSiteIndex = Integer.reverse(-1073741824);
      nameSiteMask = -1 >>> 26 | -1 << ~26 + 1;
      nameSiteKey = Long.reverse(2974409911438938260L);
      packetId = (229376 >>> 239 | 229376 << ~239 + 1) & ~0;
      // A rotate right by 24 turns 16777216 into 1.
      fitResult = (16777216 >>> 24 | 16777216 << -24) & ~0;
      noFitResult = Integer.reverse(0);
      // Reversing Integer.MIN_VALUE gives 1.
      equalResult = Integer.reverse(Integer.MIN_VALUE);
      unequalResult = Integer.reverse(0);
      decodedSize = 8 >>> 1 | 8 << ~1 + 1;
      encryptedSize = Integer.reverse(536870912);
      // Both arrays must exist before initStrings writes to encryptedStrings.
      decodedStrings = new String[decodedSize];
      encryptedStrings = new String[encryptedSize];
      initStrings();
   }

   private static final class CallSiteCache {
      /**
       * One cell per site: 0 display name, 1 bootstrap handle, 2 error prefix, 3 label, 4 value
       * text.
       */
      static final AtomicReferenceArray<BinaryCaptchaData.CallSiteCache> cells = new AtomicReferenceArray<>(5);
      /**
       * Holds a CallSite or MethodHandle, or null when error is set.
       */
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BinaryCaptchaData.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored entry, so racing threads all end up with the
         // same cached result.
         cells.compareAndSet(cell, null, new BinaryCaptchaData.CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and checks the result; arguments[2] must be
       * the expected MethodType.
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
       * Requires a bootstrap taking a Lookup first and at least two parameters, then casts its
       * result to the class in arguments[2].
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
       * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
       * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // An existing LinkageError cause is reused as-is.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // Keeps the root cause, or the exception itself if it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
