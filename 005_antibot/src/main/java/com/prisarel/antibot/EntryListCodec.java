/*
 * Reads and writes a list of ListEntry records on a Netty ByteBuf, prefixed by a 16-bit count.
 * Each entry's address is always encoded, while its name and integer extra field are present only
 * when the protocol version reaches thresholds held in static fields. read sizes the array from
 * the count and fills it; write checks the count against maxEntries and then writes the same
 * layout. The static initializer derives those thresholds and the table sizes, then fills
 * encryptedStrings. The error message in write is built through linkedStringOne and
 * linkedStringTwo, which link a MutableCallSite to method a once and keep the outcome in
 * CallSiteLinkage.cells; a decrypts one table slot on first use and caches the text.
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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class EntryListCodec implements PacketCodec2 {
   private static int nameVersion;
   private static int propertyVersion;
   private static int firstIndex;
   private static int absentValue;
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   /**
    * Filled by read or by the all-args constructor; write reads it without a null check, so it
    * must be set before write is called.
    */
   @Getter
   private ListEntry[] entries;
   /**
    * Upper bound on the entry count that write accepts.
    */
   private static int maxEntries;
   private static long desSeed;
   private static int siteSeed;
   private static long xorKeyOne;
   private static long xorKeyTwo;
   private static int siteMarker;
   private static long xorKeyThree;
   private static long xorKeyFour;
   private static int errorCodeOne;
   private static int errorCodeTwo;
   private static int loopStart;
   private static int labelVersion;
   private static int extraVersion;
   private static int cacheSize;
   private static int encryptedSize;

   @Override
   public void read(ByteBuf buf, int protocolVersion) {
      // An unsigned short gives 0 to 65535; a count of 0 yields an empty array and the loop body
      // never runs.
      int size = buf.readUnsignedShort();
      this.entries = new ListEntry[size];

      for(int i = firstIndex; i < size; ++i) {
         IpAddress address = IpAddress.read(buf, protocolVersion);
         // Below nameVersion no name is on the wire, so the entry keeps null; below
         // propertyVersion, extra falls back to absentValue.
         String name = protocolVersion >= nameVersion ? BufferCodec.readString(buf) : null;
         int extra = protocolVersion >= propertyVersion ? BufferCodec.readVarInt(buf) : absentValue;
         this.entries[i] = new ListEntry(address, name, extra);
      }

   }

   @Override
   public void write(ByteBuf buf, int protocolVersion) {
      if (this.entries.length > maxEntries) {
         // The message joins two linked strings with the actual count and the two error codes;
         // each key argument is an XOR of a pair of static longs.
         throw new IllegalArgumentException(linkedStringOne(siteSeed, xorKeyOne ^ xorKeyTwo) + this.entries.length + linkedStringTwo(siteMarker, xorKeyThree ^ xorKeyFour) + errorCodeOne + errorCodeTwo);
      } else {
         // writeShort keeps only the low 16 bits, so the count must stay within what read's
         // unsigned short can hold.
         buf.writeShort(this.entries.length);
         ListEntry[] entries = this.entries;
         int length = entries.length;
         for(int i = loopStart; i < length; ++i) {
            ListEntry entry = entries[i];
            entry.address.writeTo(buf, protocolVersion);
            // write gates the name and the extra field on labelVersion and extraVersion, which are
            // separate fields from the nameVersion and propertyVersion thresholds that read uses.
            if (protocolVersion >= labelVersion) {
               BufferCodec.writeString(buf, entry.name);
            }

            if (protocolVersion >= extraVersion) {
               BufferCodec.writeVarInt(buf, entry.extra);
            }
         }
      }
   }

   // Resolved by name ("a") from bootstrapCallSite; decrypts and caches a string constant.
   private static String a(int value, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The per-call key is XORed with two fixed constants to form the 64 bits of DES key
      // material.
      long keyBits = key ^ 0x2dL ^ 0x2916462bc6acea22L;
      // Decryption happens only when this slot is still null; later calls with the same value
      // return the cached text.
      if (decryptedStrings[value] == null) {
         Cipher des;
         SecretKeyFactory factory;
         try {
            des = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 125, 66));
         }

         byte[] rawKey = new byte[8];
         // Bytes are taken big-endian: 0x0102030405060708L yields rawKey {1, 2, 3, 4, 5, 6, 7, 8},
         // since each shift moves byte i to the top before the unsigned shift by 56.
         rawKey[0] = (byte) ((int) (keyBits >>> 56));
         for (int i = 1; i < rawKey.length; ++i) {
            rawKey[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey secretKey = factory.generateSecret(keySpec);
         // An all-zero 8-byte IV, so the same key and input always decrypt to the same text.
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         des.init(2, secretKey, ivParameterSpec);
         // The stored entry is Base64 text; it is decoded to bytes, decrypted, then read as UTF-8.
         decryptedStrings[value] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[value])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[value];
   }

   /**
    * Finds static method a with the looked-up descriptor and adapts it with asType to the call
    * site's type; any failure is rethrown with the requested name and type appended.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
      try {
         return new MutableCallSite(lookup.findStatic(EntryListCodec.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderEight.decode("", (byte) 31, 70), EntryListCodec.class.getClassLoader())).asType(methodType));
      } catch (Exception e) {
         throw new RuntimeException(DescriptorDecoder.decode("", (byte) 31, 67) + name + StringCipherF.decode("", (byte) 31, 67) + methodType.toString(), e);
      }
   }

   /**
    * Derives key material from desSeed in the same way as a. Because enc is 1, the loop runs only
    * i = 0, so only case 0 runs and fills slots 0 and 1.
    */
   private static void initEncryptedStrings() {
      try {
         desSeed = -2196815613057591282L;
         long keyBits = desSeed ^ 0x2916462bc6acea22L;
         Cipher des = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] rawKey = new byte[8];
         rawKey[0] = (byte) ((int) (keyBits >>> 56));
         for (int i = 1; i < rawKey.length; ++i) {
            rawKey[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(rawKey);
         SecretKey secretKey = factory.generateSecret(keySpec);
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         des.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
         int enc = 1;for (int i = 0; i < enc; ++i) {
            switch (i) {
                case 0:
                    encryptedStrings[0] = DecoderSix.decode("", (byte) 56, 68);
                    encryptedStrings[1] = StringCipherGamma.decode("", (byte) 56, 65);
                    break;
                case 1:
                    encryptedStrings[0] = MessageDecoder8.decode("", (byte) 56, 65);
                    encryptedStrings[1] = DecoderFour.decode("", (byte) 56, 68);
                    break;
                case 2:
                    encryptedStrings[0] = MessageDecoder8.decodeAlternate("", (byte) 56, 66);
                    break;
                case 4:
                    encryptedStrings[0] = MessageDecoder10.decode("", (byte) 56, 70);
                    break;
            }
        }
      } catch (Throwable thrown) {
         // Rethrown unchecked; an exception escaping the static initializer surfaces as
         // ExceptionInInitializerError, and the class cannot be used.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable unchecked.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Values come from bit reversal here, and elsewhere from x >>> n | x << -n, which is a
      // rotate right by n mod 32 for an int.
      nameVersion = Integer.reverse(-1073741824);
      propertyVersion = Integer.reverse(1610612736);
      firstIndex = 0 >>> 236 | 0 << ~236 + 1;
      absentValue = (-1 >>> 174 | -1 << -174) & ~0;
      maxEntries = 134215680 >>> 139 | 134215680 << ~139 + 1;
      siteSeed = Integer.reverse(0);
      xorKeyOne = Long.reverse(8077721926575505799L);
      xorKeyTwo = Long.reverse(-5476377146882523136L);
      siteMarker = Integer.reverse(Integer.MIN_VALUE);
      xorKeyThree = Long.reverse(8077721926575505799L);
      xorKeyFour = Long.reverse(-5476377146882523136L);
      errorCodeOne = -268433409 >>> 59 | -268433409 << ~59 + 1;
      errorCodeTwo = (65536 >>> 176 | 65536 << -176) & ~0;
      loopStart = 0 >>> 116 | 0 << -116;
      labelVersion = 12 >>> 66 | 12 << -66;
      extraVersion = 98304 >>> 142 | 98304 << ~142 + 1;
      cacheSize = (32 >>> 164 | 32 << ~164 + 1) & ~0;
      encryptedSize = 8 >>> 194 | 8 << -194;
      // a indexes decryptedStrings and encryptedStrings with the same value, so that value must be
      // below both cacheSize and encryptedSize.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedSize];
      initEncryptedStrings();
   }

   /**
    * Holds either a linked value or the LinkageError from linking it. Cell 0 serves
    * linkedStringOne, cell 1 bootstrapHandle and cell 2 linkedStringTwo.
    */
   private static final class CallSiteLinkage {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first outcome stored; racing callers all get that same stored
         // cell back.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every call, so a site that failed to link keeps failing
       * the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap and accepts only a CallSite whose target type equals args[2], the
       * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap must take at least two parameters, the first a Lookup; the result is
            // then passed through identity for the class in args[2], which casts it to that class.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Prefers a LinkageError cause. Otherwise it maps the exception type to the matching error,
       * with IncompatibleClassChangeError as the default, and keeps the original cause.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
         if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
         }
         if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
         }
         if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
         }
         error.initCause(exception.getCause() == null ? exception : exception.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
   /**
    * Resolves a static method shaped like bootstrapType once, then caches either the handle or the
    * mapped linkage error in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EntryListCodec.class, "", bootstrapType()), null);
         } catch (java.lang.ReflectiveOperationException error) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linkage.get();
   }
   private static MethodType bootstrapType() {
      // Matches bootstrapCallSite's shape: (Lookup, String, MethodType) returning Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }
   private static MethodType stringSiteType() {
      // (int, long) returning String, the shape of method a.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }
   private static String linkedStringOne(int value, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String type, which the parameter types and the
         // String cast supply; anything the target throws is rethrown unchanged through pass.
         return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(value, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }
   private static String linkedStringTwo(int value, long key) {
      // Same flow as linkedStringOne, but with its own cell 2, so each site links and caches
      // independently.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(value, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }
}
