/*
 * Holds one signed 16-bit NBT value and reads, writes, compares and describes it, while its text
 * outputs come from a four-slot table of encrypted strings decrypted on first use. The static
 * initializer computes indices and flags, sizes the decoded and encrypted arrays, then calls keyD
 * to fill the encrypted slots. Each text method goes through its own siteX helper, which links a
 * MutableCallSite once via bootstrapHandle and bootstrap, caches it in a Linkage cell, and invokes
 * it with an index and key. Linked call sites and link errors are stored first-writer-wins, so
 * later calls reuse the same site or rethrow the same error.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder04;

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
 * The serialized form is two bytes, high byte first, as written by writeShort and read back by
 * readShort.
 */
public class ShortTag extends NbtTag {

   private static int encryptedSize;
   private static int valueTextIndex;
   private static int notEqualFlag;
   private static int typeNameIndex;
   public final short value;
   private static int nonZeroBooleanFlag;
   private static int equalFlag;
   private static long toSnbtKey;
   /**
    * Slot 0 of the string table, since Integer.reverse(0) is 0.
    */
   private static int readErrorIndex = Integer.reverse(0);
   private static long valueTextKey;
   private static int toSnbtIndex;
   private static long valueTextMask;
   private static long readErrorMask;
   private static String[] encrypted;
   /**
    * Key and mask fields are combined with XOR by the caller, so the long passed on is key ^ mask,
    * not either field alone.
    */
   private static long readErrorKey = Long.reverse(7784709444884854066L);
   private static long typeNameMask;
   private static int nonZeroHasValueFlag;
   private static int tagTypeId;
   private static int zeroBooleanFlag;
   private static int decodedSize;
   private static int zeroHasValueFlag;
   private static long typeNameKey;
   /**
    * Cache of decrypted strings, the same length as encrypted; a null slot means the string is not
    * yet decrypted.
    */
   private static String[] decoded;
   private static long stringKey;


   @Override
   public String getTypeName() {
      // Passes slot 3 and the XOR of its key and mask to the linked call site.
      return siteTypeName(typeNameIndex, typeNameKey ^ typeNameMask);
   }

   @Override
   public int typeId() {
      return tagTypeId;
   }
   
   static {
	      // Each expression below is a fixed constant. Int shift distances are taken mod 32, so
	      // 2097152 >>> 52 shifts by 20 giving 2, and 2097152 << -52 shifts by 12, overflowing to
	      // 0, making toSnbtIndex 2.
	      readErrorMask = Long.reverse(-5620492334958379008L);
	      valueTextIndex = Integer.reverse(Integer.MIN_VALUE);
	      valueTextKey = Long.reverse(7784709444884854066L);
	      valueTextMask = Long.reverse(-5620492334958379008L);
	      toSnbtIndex = 2097152 >>> 52 | 2097152 << -52;
	      toSnbtKey = Long.reverse(-2447468908500912846L);
	      // Shifting 3 by 128 or by -128 shifts by 0, so typeNameIndex is 3; the indices 0 to 3
	      // each fit the four-slot arrays.
	      typeNameIndex = 3 >>> 128 | 3 << ~128 + 1;
	      typeNameKey = Long.reverse(7784709444884854066L);
	      typeNameMask = Long.reverse(-5620492334958379008L);
	      tagTypeId = (524288 >>> 82 | 524288 << -82) & ~0;
	      // The flags resolve to 1 for the non-zero and equal cases and to 0 for the zero and
	      // not-equal cases. The methods below test only bit 0.
	      nonZeroHasValueFlag = Integer.reverse(Integer.MIN_VALUE);
	      zeroHasValueFlag = 0 >>> 146 | 0 << ~146 + 1;
	      nonZeroBooleanFlag = (1048576 >>> 212 | 1048576 << -212) & ~0;
	      zeroBooleanFlag = Integer.reverse(0);
	      equalFlag = (1 >>> 192 | 1 << ~192 + 1) & ~0;
	      notEqualFlag = 0 >>> 205 | 0 << ~205 + 1;
	      // 4096 >>> 74 shifts by 10 giving 4, and Integer.reverse(536870912) moves bit 29 to bit
	      // 2, also 4, so both arrays get four slots.
	      decodedSize = (4096 >>> 74 | 4096 << ~74 + 1) & ~0;
	      encryptedSize = Integer.reverse(536870912);
	      decoded = new String[decodedSize];
	      encrypted = new String[encryptedSize];
	      // keyD must run after encrypted is allocated, since it writes into that array.
	      keyD();
	   }

   /**
    * Throws any Throwable unchanged; the unchecked generic cast lets checked exceptions escape
    * without a throws clause, and the return type lets callers write throw rethrow0(t).
    */
   private static <T extends Throwable> RuntimeException rethrow0(Throwable t) throws T {
	      throw (T)t;
	   }

	   /**
	    * The (Lookup, String, MethodType) shape matches the three arguments Linkage.site passes to
	    * the bootstrap.
	    */
	   private static MethodType bootstrapType() {
	      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
	      return MethodType.methodType(Object.class, parameters);
	   }

	   /**
	    * Every text call site has the shape (int index, long key) returning String, which the
	    * siteX helpers rely on for invokeExact.
	    */
	   private static MethodType decodeType() {
	      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
	      return MethodType.methodType(String.class, parameters);
	   }

	   /**
	    * Resolves a static method of this class by a name and a descriptor, adapts it to the
	    * requested type with asType, and wraps it in a MutableCallSite. A lookup failure becomes a
	    * RuntimeException naming the requested name and type.
	    */
	   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	      try {
	         return new MutableCallSite(
	            lookup.findStatic(
	               ShortTag.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder12.E("", (byte)11, 69), ShortTag.class.getClassLoader())
	            ).asType(type)
	         );
	      } catch (Exception exception) {
	         throw new RuntimeException(StringDecoderK.F("", (byte)11, 70) + name + StringDecoderC.F("", (byte)11, 70) + type.toString(), exception);
	      }
	   }

	   private static MethodHandle bootstrapHandle() {
	      // Cell 1 holds the bootstrap handle; cells 0, 2, 3 and 4 hold the four call sites.
	      Linkage linked = (Linkage)Linkage.cells.get(1);
	      if (linked == null) {
	         try {
	            linked = Linkage.keep(
	               1, MethodHandles.lookup().findStatic(ShortTag.class, "", bootstrapType()), null
	            );
	         } catch (ReflectiveOperationException error) {
	            // Reflective failures are converted to the matching LinkageError so the cell can
	            // cache the failure and rethrow it on every later call.
	            linked = Linkage.keep(1, null, Linkage.failure(error));
	         } catch (LinkageError error) {
	            linked = Linkage.keep(1, null, error);
	         }
	      }

	      // Throws the cached error if linking failed earlier.
	      return (MethodHandle)linked.get();
	   }

	   private static String siteTypeName(int index, long key) {
	      // Concurrent first calls may each build a site, but keep stores only the first, and
	      // every caller uses that one.
	      Linkage linked = Linkage.cells.get(0);
	      if (linked == null) {
	         try {
	            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
	         } catch (LinkageError error) {
	            linked = Linkage.keep(0, null, error);
	         }
	      }

	      try {
	         // invokeExact needs the exact (int, long)String type, which Linkage.site checked when
	         // linking; the String cast is part of that type.
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
	      } catch (Throwable thrown) {
	         // Rethrows whatever the target threw, including checked crypto exceptions, without
	         // wrapping.
	         throw Linkage.pass(thrown);
	      }
	   }

	   /**
	    * Links and invokes the same way as siteTypeName, using cell 2.
	    */
	   private static String siteToSnbt(int index, long key) {
	      Linkage linked = Linkage.cells.get(2);
	      if (linked == null) {
	         try {
	            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
	         } catch (LinkageError error) {
	            linked = Linkage.keep(2, null, error);
	         }
	      }

	      try {
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
	      } catch (Throwable thrown) {
	         throw Linkage.pass(thrown);
	      }
	   }

	   /**
	    * Links and invokes the same way as siteTypeName, using cell 3.
	    */
	   private static String siteValueText(int index, long key) {
	      Linkage linked = Linkage.cells.get(3);
	      if (linked == null) {
	         try {
	            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
	         } catch (LinkageError error) {
	            linked = Linkage.keep(3, null, error);
	         }
	      }

	      try {
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
	      } catch (Throwable thrown) {
	         throw Linkage.pass(thrown);
	      }
	   }

	   /**
	    * Links and invokes the same way as siteTypeName, using cell 4, and gives read its error
	    * prefix.
	    */
	   private static String siteError(int index, long key) {
	      Linkage linked = Linkage.cells.get(4);
	      if (linked == null) {
	         try {
	            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
	         } catch (LinkageError error) {
	            linked = Linkage.keep(4, null, error);
	         }
	      }

	      try {
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
	      } catch (Throwable thrown) {
	         throw Linkage.pass(thrown);
	      }
	   }

	   // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
	   private static final class Linkage {

	      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
	      final Object value;
	      final LinkageError error;


	      Linkage(Object value, LinkageError error) {
	         this.value = value;
	         this.error = error;
	      }

	      static Linkage keep(int cell, Object value, LinkageError error) {
	         // compareAndSet from null makes the first stored result final; a losing caller reads
	         // back the winner, which may be an error.
	         cells.compareAndSet(cell, null, new Linkage(value, error));
	         return (Linkage)cells.get(cell);
	      }

	      Object get() {
	         if (this.error != null) {
	            throw this.error;
	         } else {
	            return this.value;
	         }
	      }

	      /**
	       * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
	       * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and
	       * other throwables are wrapped in BootstrapMethodError.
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
	            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
	               // The identity handle of type arguments[2] casts the bootstrap result to that
	               // class.
	               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	            } else {
	               throw new BootstrapMethodError();
	            }
	         } catch (Error error) {
	            throw error;
	         } catch (Throwable thrown) {
	            throw new BootstrapMethodError(thrown);
	         }
	      }

	      /**
	       * Returns a LinkageError cause directly when present. Otherwise it maps the exception to
	       * the matching error, with later checks overriding the IncompatibleClassChangeError
	       * default.
	       */
	      static LinkageError failure(ReflectiveOperationException thrown) {
	         if (thrown.getCause() instanceof LinkageError) {
	            return (LinkageError)thrown.getCause();
	         } else {
	            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
	            if (thrown instanceof IllegalAccessException) {
	               error = new IllegalAccessError(thrown.getMessage());
	            }

	            if (thrown instanceof NoSuchMethodException) {
	               error = new NoSuchMethodError(thrown.getMessage());
	            }

	            if (thrown instanceof NoSuchFieldException) {
	               error = new NoSuchFieldError(thrown.getMessage());
	            }

	            // Keeps the original cause if set, else the exception itself.
	            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	            return (LinkageError)error;
	         }
	      }

	      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	         throw (T)thrown;
	      }

	   }
  
   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
	      // keyD uses the same XOR constant; here the caller's key is also XORed with 0x4d before
	      // splitting.
	      long keyMaterial = key ^ 0x4dL ^ 0xdb32378382c1726aL;
	      // Decrypts each slot at most once per thread race; later calls return the cached string.
	      // Without locking, two threads may both decrypt, storing equal results.
	      if (decoded[index] == null) {
	         Cipher cipher;
	         SecretKeyFactory keyFactory;
	         try {
	            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	         } catch (Exception exception) {
	            throw new RuntimeException(CipherMessages.C("", (byte)100, 67));
	         }
 
	         // Splits keyMaterial into 8 big-endian bytes, so 0x0102030405060708 gives 01, 02 and
	         // so on up to 08.
	         byte[] keyBytes = new byte[8];
	         keyBytes[0] = (byte)((int)(keyMaterial >>> 56));

	         for(int position = 1; position < 8; ++position) {
	            keyBytes[position] = (byte)((int)(keyMaterial << position * 8 >>> 56));
	         }
 
	         // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the eight
	         // bytes, and the IV is eight zero bytes.
	         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
	         // The slot's text is Base64-decoded, then decrypted, then read as UTF-8.
	         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
	      }
 
	      return decoded[index];
	   }

   private static void keyD() {
	      try {
	         stringKey = 5525564544726536246L;
	         // Key bytes are built as in a, but without the extra 0x4d XOR.
	         long keyMaterial = stringKey ^ 0xdb32378382c1726aL;
	         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	         byte[] keyBytes = new byte[8];
	         keyBytes[0] = (byte)((int)(keyMaterial >>> 56));

	         for(int position = 1; position < 8; ++position) {
	            keyBytes[position] = (byte)((int)(keyMaterial << position * 8 >>> 56));
	         }

	         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
	         // With count at 1, the loop runs once and takes case 0, which fills all four slots
	         // the indices address.
	         int count = 1;

	         for(int part = 0; part < count; ++part) {
	            switch(part) {
	            case 0:
	               encrypted[0] = StringDecoderG.F("", (byte)88, 70);
	               encrypted[1] = StringDecoderK.E("", (byte)88, 69);
	               encrypted[2] = Base64Decoder.B("", (byte)88, 66);
	               encrypted[3] = ErrorMessageDecoder.C("", (byte)88, 67);
	               break;
	            case 1:
	               encrypted[0] = StringDecoder06.D("", (byte)88, 68);
	               encrypted[1] = StringDecoder03.E("", (byte)88, 69);
	               encrypted[2] = StringDecoder152.C("", (byte)88, 67);
	               encrypted[3] = StringDecoder04.D("", (byte)88, 68);
	               break;
	            case 2:
	               encrypted[0] = ErrorStrings.F("", (byte)88, 70);
	               break;
	            case 4:
	               encrypted[0] = CipherMessages.B("", (byte)88, 66);
	               break;
	            default:
	               break;
	            }
	         }
	      } catch (Throwable thrown) {
	         // Thrown during class initialization, an Error surfaces as itself and any other
	         // throwable as ExceptionInInitializerError.
	         throw rethrow0(thrown);
	      }
	   }
   
   public ShortTag(short val) {
      this.value = val;
   }

   public short getValue() {
      return this.value;
   }

   public String toSnbt() {
      return siteToSnbt(toSnbtIndex, toSnbtKey);
   }

   @Override
   public short getShortValue() {
      return this.getValue();
   }

   @Override
   public boolean asBoolean(boolean defaultValue) {
	      // Returns true exactly when the value is non-zero, because nonZeroBooleanFlag is 1 and
	      // zeroBooleanFlag is 0; defaultValue is not read.
	      return this.getValue() != 0 ? (nonZeroBooleanFlag & 1) != 0 : (zeroBooleanFlag & 1) != 0;
   }
   
   @Override
   public void write(DataOutputStream out) throws IOException {
      // Writes two bytes, high byte first; writeShort uses only the low 16 bits of the widened
      // int.
      out.writeShort((int)this.getValue());
   }

   /**
    * Reads two big-endian bytes into a new ShortTag.
    */
   public static NbtTag read(DataInputStream in) {
      try {
         return new ShortTag(in.readShort());
      } catch (IOException exception) {
         // On an IOException such as end of stream, returns a StringDecryptor2 holding the slot 0
         // text plus the exception message instead of throwing, so callers must check the returned
         // type.
         return new StringDecryptor2(siteError(readErrorIndex, readErrorKey ^ readErrorMask) + exception.getMessage());
      }
   }

   @Override
   public short withValue(short val) {
      return this.getValue();
   }
   
   @Override
   public boolean equals(Object o) {
	      // Gives true for the same instance or another ShortTag with an equal value, and false
	      // for null or other types, since equalFlag is 1 and notEqualFlag is 0.
	      return this != o && (!(o instanceof ShortTag) || ((ShortTag)o).value != this.value) ? (notEqualFlag & 1) != 0 : (equalFlag & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Returning the value itself keeps hashCode consistent with equals, so -5 hashes to -5.
      return value;
   }

   @Override
   public String getValueText() {
      // Gives the slot 1 text followed by the decimal value, so value 300 ends in "300".
      return siteValueText(valueTextIndex, valueTextKey ^ valueTextMask) + this.getValue();
   }

   @Override
   public boolean hasValue() {
	   // Gives true exactly when the value is non-zero, so 0 reports no value.
	   return this.getValue() != 0 ? (nonZeroHasValueFlag & 1) != 0 : (zeroHasValueFlag & 1) != 0;
   }

}
