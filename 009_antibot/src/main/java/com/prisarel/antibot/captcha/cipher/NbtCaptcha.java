/*
 * Holds one piece of text as a value that reads and writes itself through data streams using the
 * two-byte-length modified UTF-8 form, and that compares and hashes by that text. Its fixed
 * strings (a default text, a description, a hint, a describe prefix and a read-error prefix) are
 * kept encrypted in a five-slot table filled during class initialization. Each accessor resolves a
 * lazily linked call site held in one cell of CallSiteLinkage's shared atomic array. That call
 * site targets the static decryptor, which decrypts one slot on first use and caches the result in
 * decodedLiterals.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.Cipher17;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.Cipher11;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.ProtocolTextDecoder;
import com.prisarel.antibot.Cipher6;
import com.prisarel.antibot.ChannelTextDecoder;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.Cipher20;
import com.prisarel.antibot.Cipher5;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ProtocolStrings;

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

/**
 * Equality, hashing and writing use the raw text field, while display methods go through getText,
 * which substitutes a decrypted default.
 */
public class NbtCaptcha extends BaseValue {
   /**
    * May be null: getText then returns literal slot 1 instead.
    */
   public final String text;
   private static long prefixLong = Long.reverse(7970201602693315391L);
   /**
    * Shift counts are taken mod 32: -1 >>> 131 shifts by 3 and -1 << -131 shifts by 29, and their
    * OR is all ones, so maskB is -1 and maskA & maskB equals maskA.
    */
   private static int maskB = (-1 >>> 131 | -1 << ~131 + 1) & ~0;
   /**
    * Both shift counts are multiples of 32 and shift by 0, so delimiterChar is 34, which describe
    * appends as a char.
    */
   private static int delimiterChar = 34 >>> 192 | 34 << -192;
   private static long cellKeyLong = Long.reverse(7970201602693315391L);
   private static int cellKeyInt = Integer.reverse(-1073741824);
   private static long seedLongB = Long.reverse(1008806316530991104L);
   private static long codeLongA = Long.reverse(6961395286162324287L);
   /**
    * Integer.reverse moves bit 31 to bit 0, so codeIntC is 1, the slot index used for the default
    * text.
    */
   private static int codeIntC = Integer.reverse(Integer.MIN_VALUE);
   private static long textSeedLong = Long.reverse(7970201602693315391L);
   private static int codeIntB = Integer.reverse(536870912);
   /**
    * Reversing bit 30 gives bit 1, so maskA is 2, the slot index used for the describe prefix;
    * likewise codeIntB is 4, typeCode is 8 and cellKeyInt is 3.
    */
   private static int maskA = Integer.reverse(1073741824);
   private static int typeCode = Integer.reverse(268435456);
   private static int equalResult = Integer.reverse(Integer.MIN_VALUE);
   /**
    * Shifting zero yields 0, so unequalResult & 1 is 0 (false), while equalResult reverses to 1
    * (true).
    */
   private static int unequalResult = 0 >>> 205 | 0 << -205;
   private static int errorCode = Integer.reverse(0);
   private static long errorSeedA = Long.reverse(6961395286162324287L);
   private static long errorSeedB = Long.reverse(1008806316530991104L);
   /**
    * 0xA0000000 reversed sets bits 0 and 2, so both caches hold 5 slots, indices 0 to 4.
    */
   private static int decodedCacheSize = Integer.reverse(-1610612736);
   private static int encodedCacheSize = Integer.reverse(-1610612736);
   private static long keyLong;
   private static String[] encryptedLiterals;
   private static String[] decodedLiterals;

   static {
      decodedLiterals = new String[decodedCacheSize];
      encryptedLiterals = new String[encodedCacheSize];
      decryptStrings();
   }

   private static void decryptStrings() {
      try {
         keyLong = -226003324382750458L;
         // The DES key is the XOR of keyLong with a constant; its eight bytes are laid out most
         // significant first.
         long key = keyLong ^ 0xb9f0c3af8539dbafL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int index = 1; index < 8; index++) {
            // Shifting left by index*8 and then right by 56 isolates byte index from the top; for
            // example, index 1 takes bits 55 to 48.
            keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte zero IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // With rounds equal to 1, only this case executes and fills all five slots that
                  // the accessors index.
                  encryptedLiterals[0] = StringDecoderE.reveal("", (byte) 38, 67);
                  encryptedLiterals[1] = ProtocolStrings.unmask("", (byte) 38, 69);
                  encryptedLiterals[2] = Cipher17.decrypt("", (byte) 38, 65);
                  encryptedLiterals[3] = StringDecoderB2.decipher("", (byte) 38, 68);
                  encryptedLiterals[4] = Cipher6.decipher("", (byte) 38, 68);
                  break;
               case 1:
                  encryptedLiterals[0] = Cipher11.unmask("", (byte) 38, 69);
                  encryptedLiterals[1] = ProtocolTextDecoder.decode("", (byte) 38, 66);
                  encryptedLiterals[2] = ChannelTextDecoder.restore("", (byte) 38, 70);
                  encryptedLiterals[3] = StringDecoderB.decrypt("", (byte) 38, 65);
                  encryptedLiterals[4] = ErrorTextDecoder.decipher("", (byte) 38, 68);
                  break;
               case 2:
                  encryptedLiterals[0] = ProtocolStrings.decode("", (byte) 38, 66);
                  break;
               case 4:
                  encryptedLiterals[0] = StringDecoderB.decrypt("", (byte) 38, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Because rethrow's type parameter is inferred as unchecked, any Throwable escapes as is,
         // and during class initialization an exception surfaces as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the literal at the given index; linked to by name through the bootstrap method.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Each caller passes its own seed, and XORing it with 0x70 and the shared constant yields
      // that slot's DES key.
      long key = seed ^ 0x70L ^ 0xb9f0c3af8539dbafL;
      // Decryption runs only on the first request for a slot, and later calls return the cached
      // string.
      if (NbtCaptcha.decodedLiterals[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Cipher5.restore("", (byte) 81, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
         }
         // Decrypt mode with a zero IV, matching the setup in decryptStrings.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64, so it is decoded to bytes, decrypted, and then read back as
         // UTF-8.
         NbtCaptcha.decodedLiterals[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedLiterals[index])),
               StandardCharsets.UTF_8);
      }
      return NbtCaptcha.decodedLiterals[index];
   }

   // Bootstrap for the dynamic call sites: links them to the literal decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found method to the requested call-site type, so a mismatch fails
         // here and is reported with the name and type below.
         return new MutableCallSite(lookup.findStatic(NbtCaptcha.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(Cipher20.restore("", (byte) 87, 70),
                     NbtCaptcha.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 87, 66) + name
               + StringDecoderF.unmask("", (byte) 87, 69) + type.toString(), e);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap, and a lookup failure is stored as a LinkageError
    * so that every later call rethrows it instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NbtCaptcha.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Reads a two-byte length followed by modified UTF-8, and an IOException is turned into a
    * CaptchaText value rather than thrown.
    */
   public static BaseValue readFrom(DataInputStream stream) {
      try {
         String text = stream.readUTF();
         return new NbtCaptcha(text);
      } catch (IOException e) {
         // errorCode reverses to 0, so the message is prefixed by literal slot 0.
         return new CaptchaText(readErrorPrefix(errorCode, errorSeedA ^ errorSeedB) + e.getMessage());
      }
   }

   private static String readErrorPrefix(int code, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            // site() invokes the bootstrap with lookup, name and linkType and checks that the
            // resulting target has exactly (int, long)String.
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         // invokeExact needs the static types to match the checked target type exactly, hence the
         // cast to String and the int and long arguments.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   public NbtCaptcha(String text) {
      this.text = text;
   }

   public String getText() {
      // Falls back to literal slot 1 when no text was read or given.
      return this.text != null ? this.text : getText(codeIntC, textSeedLong);
   }

   private static String getText(int code, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   public String getDescription() {
      // cellKeyInt is 3, so this returns literal slot 3 through cell 5.
      return getDescription(cellKeyInt, cellKeyLong);
   }

   private static String getDescription(int code, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   @Override
   public String describe() {
      // Joins literal slot 2, the current text and char 34 into one string.
      return describe(maskA & maskB, prefixLong) + getText() + (char) delimiterChar;
   }

   private static String describe(int code, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   @Override
   public int getPacketId() {
      // Integer.reverse of bit 28 yields 8.
      return typeCode;
   }

   @Override
   public String getName() {
      return this.getText();
   }

   @Override
   public String getHint() {
      // Slot 4, and its key seed is the XOR of two stored longs.
      return getHint(codeIntB, codeLongA ^ seedLongB);
   }

   private static String getHint(int code, long seed) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   @Override
   public String translate(String text) {
      // Ignores the argument and always returns this value's text.
      return this.getText();
   }

   @Override
   public boolean matches(String text) {
      // Compares against getText(), so a null field compares via the default literal, and a null
      // argument gives false.
      return this.getText().equals(text);
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Writes the raw field, and writeUTF throws UTFDataFormatException when the encoded form
      // exceeds 65535 bytes.
      writeUtf(stream, text);
   }

   static void skipUtf(DataInputStream stream) {
      try {
         // Reads the two-byte length prefix that writeUTF emits and skips that many bytes, and an
         // IOException is swallowed, leaving the stream wherever reading stopped.
         int length = stream.readShort();
         stream.skipBytes(length);
      } catch (IOException e) {
      }

   }

   static void writeUtf(DataOutputStream stream, String value) throws IOException {
      stream.writeUTF(value);
   }

   @Override
   public boolean equals(Object other) {
      // Same reference gives equalResult & 1, which is true; a non-NbtCaptcha or different text
      // gives unequalResult & 1, which is false; equal text otherwise gives true.
      return this != other && (!(other instanceof NbtCaptcha)
            || !((NbtCaptcha) other).text.equals(text)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Hashes the same field that equals compares, keeping equal values on equal hashes.
      return this.text.hashCode();
   }

   /**
    * Casting to the inferred T lets checked throwables pass without being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Lazily linked call site or method handle, stored once per cell.
   private static final class CallSiteLinkage {
      /**
       * Cell 0 serves describe, 1 the bootstrap handle, 2 the hint, 3 the read-error prefix, 4 the
       * default text and 5 the description.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first store wins, and rereading the cell hands every racing thread the
         // winner's entry.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every access, so a cell that failed to link never yields a
       * value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, and the call site must match it exactly,
            // as invokedynamic linkage requires.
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
            // Requires at least two parameters with a leading Lookup, then passes the bootstrap's
            // result through identity on the class in arguments[2].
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
         // Prefers an existing LinkageError cause; otherwise it maps by type, so
         // NoSuchMethodException becomes NoSuchMethodError and unmatched types fall back to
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Rethrows the throwable unchanged without checked-exception declarations; its
       * RuntimeException return type only lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
