/*
 * Holds a raw byte-array tag value that is written as a 4-byte length followed by the bytes, and
 * read back the same way. When a read fails, the result is an InvalidTag carrying a message
 * instead of a thrown exception. Each text output (read-error prefix, details, header, label)
 * comes from a small encrypted string table. The static initializer sets seed fields and fills
 * encodedStrings before any text is requested. Each text helper lazily links a call site through
 * bootstrap to a(int, long), which decrypts one entry and caches it in decryptedStrings2; Linkage
 * keeps each linked site, or its failure, per slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageTextQ;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageTextL;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.MessageTextK;
import com.prisarel.antibot.MessageTextG;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.LiteralDecoderSeven;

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

public class ConnectionGate extends CaptchaCursor {
   /**
    * Cache of decrypted texts, indexed like encodedStrings; each entry stays null until a(int,
    * long) fills it.
    */
   private static String[] decryptedStrings2;
   /**
    * Base64 text of the encrypted constants, filled by initEncryptedStrings and read by a(int,
    * long).
    */
   private static String[] encodedStrings;
   /**
    * The final reference cannot change, but the array contents can, and getData, getBytes and
    * toBytes all hand out this same array.
    */
   public final byte[] data;
   private static long cipherKey3;
   private static int equalFlag;
   private static long errorSeedLongB;
   private static long errorSeedLongA;
   private static int notEqualFlag;
   private static int readOffset;
   private static int fitsFlag;
   private static int encodedCount;
   private static int cacheSize;
   private static int typeId;
   private static int errorSeedInt;
   private static int fallbackFlag;
   private static int descSeedInt;
   private static long descSeedLong;
   private static int labelSeedIntA;
   private static int labelSeedIntB;
   private static long labelSeedLong;
   private static int nameSeedInt;
   private static long nameSeedLongA;
   private static long nameSeedLongB;

   static {
      // Int shift distances use only their low five bits, so a shift by 37 acts as a shift by 5;
      // rotating 0 gives 0, so readPayload starts filling at index 0.
      readOffset = (0 >>> 37 | 0 << -37) & ~0;
      // These rotations work out to table indexes: errorSeedInt 0, descSeedInt 1 (2^27 >>> 27 is
      // 1, and 2^27 << 5 overflows to 0), labelSeedIntA 2, nameSeedInt 3.
      errorSeedInt = (0 >>> 146 | 0 << ~146 + 1) & ~0;
      errorSeedLongA = Long.reverse(5386206991161210585L);
      errorSeedLongB = Long.reverse(1297036692682702848L);
      descSeedInt = (134217728 >>> 27 | 134217728 << -27) & ~0;
      descSeedLong = Long.reverse(6395013307692201689L);
      labelSeedIntA = (131072 >>> 240 | 131072 << ~240 + 1) & ~0;
      // Rotating -1 gives -1, so the mask in getLabel leaves labelSeedIntA unchanged.
      labelSeedIntB = -1 >>> 18 | -1 << -18;
      labelSeedLong = Long.reverse(6395013307692201689L);
      nameSeedInt = (805306368 >>> 252 | 805306368 << -252) & ~0;
      nameSeedLongA = Long.reverse(5386206991161210585L);
      nameSeedLongB = Long.reverse(1297036692682702848L);
      // Reversing 0xE0000000 sets bits 0 to 2, giving 7, which getId returns.
      typeId = Integer.reverse(-536870912);
      // fitsFlag and equalFlag reverse to 1, while fallbackFlag and notEqualFlag are 0; their low
      // bits become the true and false results in fitsLength and equals.
      fitsFlag = Integer.reverse(Integer.MIN_VALUE);
      fallbackFlag = Integer.reverse(0);
      equalFlag = Integer.reverse(Integer.MIN_VALUE);
      notEqualFlag = 0 >>> 11 | 0 << ~11 + 1;
      // Reversing 2^29 gives 4. encodedCount is also 4, because 256 >>> 6 is 4 and 256 << 26
      // overflows to 0, so both tables have slots 0 to 3.
      cacheSize = Integer.reverse(536870912);
      encodedCount = (256 >>> 38 | 256 << ~38 + 1) & ~0;
      decryptedStrings2 = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      // Must come after both arrays are allocated, because it writes into encodedStrings.
      initEncryptedStrings();
   }

   @Override
   public byte[] toBytes(byte[] bytes) {
      // The argument is ignored; the result is the stored array itself.
      return this.getData();
   }

   // Fills the table of encrypted string constants that a(int, long) decrypts on demand.
   private static void initEncryptedStrings() {
      try {
         cipherKey3 = -7246917039810020014L;
         long key = cipherKey3 ^ 0xd6e071261055e592L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         // Packs the key big-endian: for position i, shifting left by 8*i and then right by 56
         // isolates the i-th byte from the top. For example, 0x0102030405060708 becomes bytes 01
         // through 08.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int chunkCount = 1;

         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            switch(chunk) {
            case 0:
               // Fills all four slots that errorText, detailsText, labelText and headerText read
               // (indexes 0 to 3).
               encodedStrings[0] = MessageTextK.decodeString("", (byte)108, 66);
               encodedStrings[1] = MessageDecoder.decodeLiteral("", (byte)108, 70);
               encodedStrings[2] = MessageDecoder.decodeData("", (byte)108, 68);
               encodedStrings[3] = StringDecoderC.decodeData("", (byte)108, 68);
               break;
            case 1:
               encodedStrings[0] = ErrorMessageDecoder.decodeData("", (byte)108, 68);
               encodedStrings[1] = StringDecoderA.decodeMessage("", (byte)108, 69);
               encodedStrings[2] = MessageTextG.decodeString("", (byte)108, 66);
               encodedStrings[3] = MessageTextQ.decodeChars("", (byte)108, 67);
               break;
            case 2:
               encodedStrings[0] = LiteralDecoderSeven.decodeLiteral("", (byte)108, 70);
               break;
            case 4:
               encodedStrings[0] = MessageTextX.decodeLiteral("", (byte)108, 70);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         // Lets checked crypto exceptions leave the static initializer undeclared; any failure
         // there fails class initialization.
         throw rethrow(thrown);
      }
   }

   @Override
   public byte[] getBytes() {
      return this.getData();
   }

   @Override
   public void writeTo(DataOutputStream stream) throws IOException {
      // The length prefix is the same int that read consumes before the payload.
      stream.writeInt(this.getData().length);
      stream.write(this.getData());
   }

   public ConnectionGate(byte[] data) {
      // Keeps the caller's array reference; no copy is made here.
      this.data = data;
   }

   @Override
   public boolean fitsLength(int expectedLength) {
      // A 10-byte payload gives true for an expectedLength of 10 and false for 11.
      return this.getData().length >= expectedLength ? (fitsFlag & 1) != 0 : (fallbackFlag & 1) != 0;
   }

   public static CaptchaCursor read(DataInputStream in) {
      try {
         // A truncated stream makes readInt throw EOFException, which lands in the catch below.
         int length = in.readInt();
         byte[] bytes = readPayload(in, length);
         return new ConnectionGate(bytes);
      } catch (IOException exception) {
         // Callers must check for InvalidTag, since a failed read returns that text (slot 0) plus
         // the exception message instead of throwing.
         return new InvalidTag(errorText(errorSeedInt, errorSeedLongA ^ errorSeedLongB) + exception.getMessage());
      }
   }

   @Override
   public String describeDetails() {
      // Slot 1 text followed by the payload length.
      return detailsText(descSeedInt, descSeedLong) + this.data.length;
   }

   @Override
   public int hashCode() {
      // Content-based, matching equals, so equal payloads hash alike.
      return Arrays.hashCode(this.data);
   }

   // Reads the payload in growing steps so the buffer never outruns the data actually received.
   private static byte[] readPayload(DataInputStream in, int length) throws IOException {
      if (length < 0) {
         throw new IOException("Negative array length: " + length);
      }
      // Caps the first allocation at 8192 bytes, so a large declared length does not reserve
      // memory before data arrives.
      byte[] bytes = new byte[Math.min(length, 8192)];
      int filled = readOffset;
      while (filled < length) {
         if (filled == bytes.length) {
            // Doubles in long arithmetic to avoid int overflow, capped at length. For length
            // 20000: 8192, then 16384, then 20000.
            bytes = Arrays.copyOf(bytes, (int) Math.min((long) length, bytes.length * 2L));
         }
         // readFully throws EOFException if the stream ends early, and the partly filled buffer is
         // dropped.
         in.readFully(bytes, filled, bytes.length - filled);
         filled = bytes.length;
      }
      // A length of 0 skips the loop and returns an empty array.
      return bytes;
   }

   static void skipPayload(DataInputStream input) {
      try {
         // skipBytes may skip fewer bytes than asked, and an IOException is swallowed, so the
         // caller cannot tell that the skip fell short.
         input.skipBytes(input.readInt());
      } catch (IOException exception) {
      }

   }

   public byte[] getData() {
      return this.data;
   }

   // Bootstrap for the string call sites: links them to the static decryptor a(int, long).
   private static Object bootstrap(MethodHandles.Lookup caller, String dynamicName, MethodType type) {
      try {
         // asType adapts the found handle to the site's requested type; a MutableCallSite lets the
         // target be replaced later.
         return new MutableCallSite(caller.findStatic(ConnectionGate.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeString("", (byte)62, 66), ConnectionGate.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         // The message includes the site name and type to identify the failing link.
         throw new RuntimeException(LiteralDecoderSeven.decodeMessage("", (byte)62, 69) + dynamicName + MessageTextL.decodeText("", (byte)62, 65) + type.toString(), exception);
      }
   }

   @Override
   public String describeHeader() {
      // Slot 3 of the string table.
      return headerText(nameSeedInt, nameSeedLongA ^ nameSeedLongB);
   }

   // Decrypts and caches the string constant at the given index; the name is looked up reflectively.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes in 72 on top of the constant also used by initEncryptedStrings to form the DES key.
      long key = seed ^ 72L ^ 0xd6e071261055e592L;
      // After the first decryption of an index, later calls return the cached string without
      // touching the cipher.
      if (decryptedStrings2[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;

         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(MessageDecoder.decodeText("", (byte)119, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it, then reads the bytes as UTF-8.
         decryptedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings2[index];
   }

   @Override
   public int getId() {
      return typeId;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         // Identity short-circuits before any array comparison.
         return (equalFlag & 1) != 0;
      } else if (other instanceof ConnectionGate) {
         ConnectionGate gate = (ConnectionGate)other;
         // Compares contents, so two distinct arrays holding the same bytes make the tags equal.
         if (Arrays.equals(gate.data, this.data)) {
            return (equalFlag & 1) != 0;
         } else {
            return (notEqualFlag & 1) != 0;
         }
      } else {
         return (notEqualFlag & 1) != 0;
      }
   }

   public String getLabel() {
      // 2 & -1 is 2, so this selects slot 2.
      return labelText(labelSeedIntA & labelSeedIntB, labelSeedLong);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets the throwable propagate unchanged; returning RuntimeException lets
      // callers write throw rethrow(...).
      throw (T) thrown;
   }

   private static String errorText(int index, long seed) {
      // Linkage slots are not string indexes: 0 is this site, 1 the shared bootstrap handle, and 2
      // to 4 the details, header and label sites.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // Caches the failure, so every later call rethrows the same error through get.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly (int, long)String, which siteType supplies and createSite
         // checks.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // One bootstrap handle, cached in slot 1, is shared by all four text helpers.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(ConnectionGate.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Converts reflective failures to a LinkageError so they fit the Linkage error field.
            linked = Linkage.keep(1, null, Linkage.toError(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // Matches a(int, long), which returns String.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String detailsText(int index, long seed) {
      // Same lazy linking as errorText, using Linkage slot 2.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }
   }

   private static String headerText(int index, long seed) {
      // Same lazy linking, using Linkage slot 3.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }
   }

   private static String labelText(int index, long seed) {
      // Same lazy linking, using Linkage slot 4.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }
   }

   // Caches linked call sites (or the linkage error) per slot.
   private static final class Linkage {
      /**
       * Five slots: call sites in 0, 2, 3 and 4, and the bootstrap handle in 1.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int site, Object value, LinkageError error) {
         // The first writer wins; a racing thread's result is dropped and it returns the stored
         // entry, so all callers share one value per slot.
         cells.compareAndSet(site, null, new Linkage(value, error));
         return (Linkage)cells.get(site);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is thrown again on every call, not only the first.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... args) {
         try {
            // args are the lookup, the site name and the expected MethodType.
            Object var2 = bootstrap.invokeWithArguments(args);
            if (!(var2 instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               CallSite callSite = (CallSite)var2;
               // args[2] is the expected MethodType; a target of any other type is rejected.
               if (!callSite.getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return var2;
               }
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toError(ReflectiveOperationException error) {
         // Reuses an underlying LinkageError directly when one is the cause.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               linkageError = new IllegalAccessError(error.getMessage());
            }

            // The later checks override the earlier ones, so the most specific matching error type
            // is kept.
            if (error instanceof NoSuchMethodException) {
               linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               linkageError = new NoSuchFieldError(error.getMessage());
            }

            // Chains the original cause, or the reflective exception itself when it has none.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
         }
      }

      static <T extends Throwable> RuntimeException passThrough(Throwable exception) throws T {
         // Same unchecked-rethrow trick as rethrow, used for call-site invocation failures.
         throw (T) exception;
      }
   }
}
