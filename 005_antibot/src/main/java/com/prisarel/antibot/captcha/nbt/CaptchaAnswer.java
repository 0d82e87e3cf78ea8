/*
 * Models a string-valued NBT tag that holds captcha answer text. Instances are built directly or
 * by read (via readUTF), written with writeUTF, and compared by their text. The fixed strings the
 * class returns (default text, type name, label, value prefix and read-error prefix) sit encrypted
 * in a five-slot table that initStrings fills during class initialization. Each getter passes an
 * index and key to a linker method, which lazily builds and caches a call site in Linkage and
 * invokes the decrypting method a through it. Method a decrypts each slot once and caches the
 * result. The static block must therefore finish before any getter runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoder4;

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
 * The final text field is set only in the constructor, and all static state below is shared by
 * every instance.
 */
public class CaptchaAnswer extends NbtTag {
   /**
    * Both shifted operands are 0, so this is 0, the table slot read in read for the error prefix.
    */
   private static int errorSeedIndex = 0 >>> 150 | 0 << ~150 + 1;
   /**
    * Unlike the other keys, this one is passed to linkErrorText as it is, not as the XOR of two
    * fields.
    */
   private static long errorSeedValue = Long.reverse(-1926117882841844547L);
   /**
    * Each getter passes its index plus the XOR of its A and B key fields. Every A field and every
    * B field is initialised from the same pair of constants, so all four getters pass the same
    * combined key.
    */
   private static int defaultIndex;
   private static long defaultKeyA;
   private static long defaultKeyB;
   private static int prefixIndex;
   private static long prefixKeyA;
   private static long prefixKeyB;
   private static int separator;
   private static int labelIndex;
   private static long labelKeyA;
   private static long labelKeyB;
   private static int hintIndex;
   private static long hintKeyA;
   private static long hintKeyB;
   private static int priority;
   /**
    * equals reads only the low bit of these two flags.
    */
   private static int equalFlag;
   private static int notEqualFlag;
   /**
    * Sizes of decryptedStrings and encryptedStrings; both evaluate to 5 in the static block.
    */
   private static int cacheSize;
   private static int encryptedCount;
   // Decrypted strings, filled on first use
   private static String[] decryptedStrings;
   // Base64 encoded, encrypted strings
   private static String[] encryptedStrings;
   /**
    * Set in initStrings and folded with the same constant that a uses.
    */
   private static long keySeed;

   /**
    * May be null, in which case getText substitutes the decrypted default string.
    */
   public final String text;

   static {
      // The reversed constants give 1 for default, 2 for prefix, 3 for label and 4 for hint; with
      // errorSeedIndex at 0, each of the five slots is used by exactly one caller.
      defaultIndex = Integer.reverse(Integer.MIN_VALUE);
      defaultKeyA = Long.reverse(-4808421644358961987L);
      defaultKeyB = Long.reverse(6341068275337658368L);
      prefixIndex = Integer.reverse(1073741824);
      prefixKeyA = Long.reverse(-4808421644358961987L);
      prefixKeyB = Long.reverse(6341068275337658368L);
      separator = Integer.reverse(1140850688);
      labelIndex = Integer.reverse(-1073741824);
      labelKeyA = Long.reverse(-4808421644358961987L);
      labelKeyB = Long.reverse(6341068275337658368L);
      hintIndex = Integer.reverse(536870912);
      hintKeyA = Long.reverse(-4808421644358961987L);
      hintKeyB = Long.reverse(6341068275337658368L);
      // 131072 is 2^17. Rotating right by 46 mod 32 = 14 gives 8, and the left shift pushes the
      // bit past bit 31, adding 0. The result, 8, is what typeId returns.
      priority = (131072 >>> 46 | 131072 << -46) & ~0;
      equalFlag = Integer.reverse(Integer.MIN_VALUE);
      notEqualFlag = Integer.reverse(0);
      // 81920 is 5·2^14 and rotates right by 14 to 5. Likewise 1280 is 5·2^8 and rotates right by
      // 136 mod 32 = 8 to 5.
      cacheSize = (81920 >>> 110 | 81920 << -110) & ~0;
      encryptedCount = (1280 >>> 136 | 1280 << -136) & ~0;
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays exist, since it writes into encryptedStrings.
      initStrings();
   }

   public CaptchaAnswer(String text) {
      this.text = text;
   }

   // Bootstrap for the string call sites: binds them to the decrypting method "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the (int, long) to String type requested by the
         // linker. A failed lookup becomes a RuntimeException whose message includes the site name
         // and type.
         return new MutableCallSite(lookup.findStatic(CaptchaAnswer.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder4.reveal("", (byte) 116, 68),
                     CaptchaAnswer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderD.unmask("", (byte) 116, 66) + name
               + CipherErrorMessages.decode("", (byte) 116, 65) + type.toString(), e);
      }
   }

   // Decrypts and caches the string at the given index
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is folded with two constants before use; initStrings applies the same
      // 64-bit constant to keySeed, but without 0x1a.
      long mixedKey = key ^ 0x1aL ^ 0xd7ae1345c2f37e68L;
      // Once a slot is cached, later calls return it and ignore the key argument. Racing threads
      // may both decrypt, but they store identical text.
      if (CaptchaAnswer.decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The original exception is not attached as a cause.
            throw new RuntimeException(StringDecoderC3.recover("", (byte) 7, 70));
         }
         // The 64-bit key is split big-endian: byte b is obtained by shifting left b·8 bits and
         // keeping the top 8. For example, 0x0102030405060708 yields the bytes 1 through 8.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte) (int) (mixedKey << b * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads the eight bytes just built.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot is Base64-decoded, decrypted and read as UTF-8.
         CaptchaAnswer.decryptedStrings[index] = new String(
               cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return CaptchaAnswer.decryptedStrings[index];
   }

   public String getText() {
      // Falls back to the decrypted string in slot 1.
      return this.text != null ? this.text : linkText(defaultIndex, defaultKeyA ^ defaultKeyB);
   }

   @Override
   public String asString() {
      return this.getText();
   }

   @Override
   public int typeId() {
      return priority;
   }

   @Override
   public String getTypeName() {
      // Decrypts slot 4.
      return linkTypeName(hintIndex, hintKeyA ^ hintKeyB);
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // writeUTF emits a two-byte length followed by modified UTF-8, the layout that read and
      // skipString consume.
      writeString(stream, this.text);
   }

   static void skipString(DataInputStream stream) {
      try {
         // Reads the length prefix written by writeString and skips that many bytes. An
         // IOException is discarded, so callers get no signal if skipping stopped.
         stream.skipBytes(stream.readShort());
      } catch (IOException e) {
      }

   }

   public String getLabel() {
      // Decrypts slot 3.
      return linkLabel(labelIndex, labelKeyA ^ labelKeyB);
   }

   @Override
   public String getValueText() {
      // Joins the slot 2 prefix, the effective text (including the default) and the separator
      // character.
      return linkValueText(prefixIndex, prefixKeyA ^ prefixKeyB) + this.getText() + (char)separator;
   }

   @Override
   public String resolve(String key) {
      // The key argument plays no part; every key resolves to the same text.
      return this.getText();
   }

   @Override
   public boolean matches(String value) {
      // Compares the effective text, so a null text matches the default string, whereas equals
      // compares the raw field.
      return this.getText().equals(value);
   }

   static void writeString(DataOutputStream stream, String value) throws IOException {
      stream.writeUTF(value);
   }

   public static NbtTag read(DataInputStream stream) {
      try {
         return new CaptchaAnswer(stream.readUTF());
      } catch (IOException e) {
         // On an IOException, this returns a different tag built from the slot 0 prefix plus the
         // exception message, so callers always get a tag instead of an exception.
         return new StringDecryptor2(linkErrorText(errorSeedIndex, errorSeedValue) + e.getMessage());
      }
   }

   @Override
   public int hashCode() {
      // Uses the same field as equals, so equal tags share a hash.
      return this.text.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         // equalFlag is 1, so this and the text-match branch yield true; notEqualFlag is 0, so the
         // last branch yields false.
         return (equalFlag & 1) != 0;
      } else if (other instanceof CaptchaAnswer && ((CaptchaAnswer)other).text.equals(this.text)) {
         return (equalFlag & 1) != 0;
      } else {
         return (notEqualFlag & 1) != 0;
      }
   }

   // Fills the encrypted string table; only the first case runs
   private static void initStrings() {
      try {
         CaptchaAnswer.keySeed = -4815203792151600451L;
         long mixedKey = CaptchaAnswer.keySeed ^ 0xd7ae1345c2f37e68L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte) (int) (mixedKey << b * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int chunks = 1;
         for (int chunk = 0; chunk < chunks; chunk++) {
            switch (chunk) {
               case 0:
                  // Fills slots 0 to 4 during class initialization, before any getter can ask for
                  // them.
                  encryptedStrings[0] = StringDecoder26.unmask("", (byte) 70, 66);
                  encryptedStrings[1] = StringDecoderE.recover("", (byte) 70, 70);
                  encryptedStrings[2] = Base64Decoder.restore("", (byte) 70, 69);
                  encryptedStrings[3] = MessageDecoder.decode("", (byte) 70, 65);
                  encryptedStrings[4] = ErrorMessages.reveal("", (byte) 70, 68);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderC.recover("", (byte) 70, 70);
                  encryptedStrings[1] = ErrorMessages.unmask("", (byte) 70, 66);
                  encryptedStrings[2] = ErrorStrings.recover("", (byte) 70, 70);
                  encryptedStrings[3] = StringDecoderC.decode("", (byte) 70, 65);
                  encryptedStrings[4] = StringDecoderE2.unscramble("", (byte) 70, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder26.unscramble("", (byte) 70, 67);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoder06.unmask("", (byte) 70, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Checked cipher exceptions leave unchanged through rethrow. Because this runs in the
         // static initializer, the failure aborts loading of the class.
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable escapes without wrapping or a throws clause. The
      // RuntimeException return type lets callers write throw.
      throw (T) thrown;
   }

   private static String linkLabel(int index, long key) {
      // Cell 0 holds this method's call site. On the first call the site is built through the
      // bootstrap handle, and a LinkageError is cached in its place, so every later call rethrows
      // it without retrying.
      Object linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the static types here to match linkCallType exactly, which the
         // String cast and the (int, long) arguments provide.
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkTypeName(int index, long key) {
      // Same pattern with cell 2. Each linker owns its own cell, so the sites never overwrite one
      // another.
      Object linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkText(int index, long key) {
      // Cell 3, used by getText.
      Object linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkValueText(int index, long key) {
      // Cell 4, used by getValueText.
      Object linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String linkErrorText(int index, long key) {
      // Cell 5, used by read.
      Object linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      Object linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Looks up the static bootstrap in this class with the (Lookup, String, MethodType) to
            // Object signature. Cell 1 holds the result and is shared by all five linkers.
            MethodHandle handle = MethodHandles.lookup().findStatic(CaptchaAnswer.class, "", linkBootstrapType());
            linked = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into matching LinkageErrors so that they can be
            // cached like the other errors.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType linkBootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType linkCallType() {
      return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
   }

   // Lazily linked call sites and handles, one cell each
   private static final class Linkage {
      /**
       * Six cells: 0 label, 1 bootstrap handle, 2 type name, 3 text, 4 value text, 5 error text.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The compare-and-set from null lets the first stored result win when threads race.
         // Reading the cell back makes a losing thread adopt the winner's value.
         cells.compareAndSet(cell, (Linkage)null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is rethrown on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the requested MethodType
            // that the target is checked against.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors propagate unchanged, while anything else is wrapped in BootstrapMethodError,
            // as the JVM does when invokedynamic linkage fails.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap that takes a Lookup first and at least two parameters, and
            // treats arguments[2] as the result Class. The identity handle casts the result to
            // that class, throwing ClassCastException on a mismatch.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Class<?> type = (Class<?>)arguments[2];
               Object result = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity(type).invoke(result);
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
         // An existing LinkageError cause is returned as is. Otherwise
         // IncompatibleClassChangeError is the default, and the later instanceof checks override
         // it for the more specific reflective failures.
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

            LinkageError linkageError = (LinkageError)error;
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            Object cause = thrown.getCause() == null ? thrown : (Throwable)thrown.getCause();
            linkageError.initCause((Throwable)cause);
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Works like rethrow: the erased cast lets any throwable escape unwrapped.
         throw (T)thrown;
      }
   }
}
