/*
 * Serves as the abstract base for NBT tag values: it holds the shared tag-type id constants and
 * the shared empty list and compound instances, and gives subclasses many small helper methods.
 * Texts such as labels, suffixes and error messages come from eight resolveString helpers. Each
 * helper links a call site on first use through the handle from bootstrapHandle and caches it in
 * its own slot of CallSiteCache.cells. bootstrapStatic builds a MutableCallSite whose target is
 * the static method a, which Base64-decodes an entry of encodedNames, decrypts it and memoizes the
 * text in names. The static initializer must run first, because it sizes both arrays, fills
 * encodedNames through initConstants and derives every index and key the helpers pass in.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoder11;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class Tag {
   /**
    * Like the other TAG_ constants, this is assigned only near the end of the static block, by
    * copying the matching raw id field after initConstants has returned.
    */
   public static final int TAG_BYTE;
   /**
    * Created as the very last step of the static block, so code that runs earlier in class
    * initialization sees null here.
    */
   public static final TagType EMPTY_END;
   private static int suffixIndexBits;
   private static long namedKey;
   private static int rawByteId;
   private static long mismatchKeyPart;
   private static long unsupportedKey;
   private static int emptyByteLength;
   private static int flagT;
   private static int namedIndexMask;
   public static final int TAG_LONG;
   private static int emptyIntLength;
   private static int flagB;
   private static int emptyLongLength;
   private static int flagA;
   private static int flagP;
   private static int rawEndId;
   private static int flagO;
   private static int flagName;
   private static long valueKeyPart;
   private static int flagR;
   public static final int TAG_BYTE_ARRAY;
   private static int prefixIndex;
   private static long childKey;
   private static int rawByteArrayId;
   private static long suffixKey;
   private static int rawLongId;
   public static final int TAG_SHORT;
   public static final int TAG_COMPOUND;
   private static int mismatchIndex;
   private static int unsupportedIndexBits;
   private static int builderCapacity;
   private static int rawListId;
   private static int suffixIndexMask;
   private static int rawIntId;
   /**
    * Memo of decrypted texts, indexed like encodedNames. A null slot means a has not yet produced
    * that entry.
    */
   private static String[] names;
   private static int intValue;
   private static long mismatchKeyMask;
   public static final int TAG_LONG_ARRAY;
   public static final int TAG_END;
   private static int lineBreak;
   private static long prefixKeyMask;
   public static final int TAG_FLOAT;
   private static int rawLongArrayId;
   private static int flagC;
   private static int namedIndexBits;
   private static int childIndexMask;
   /**
    * The single compound returned by getEmptyCompound to every caller.
    */
   private static final NbtCompound emptyMap;
   /**
    * This declaration initializer runs before the static block because it comes earlier in the
    * text. Reversing 0 gives 0.
    */
   private static int flagS = Integer.reverse(0);
   private static int rawCompoundId;
   private static int rawShortId;
   public static final int TAG_INT;
   private static long valueKeyMask;
   /**
    * Holds the long from which initConstants derives its key bytes. Despite the name, it holds no
    * decoded text.
    */
   private static long decodedCache;
   private static int rawStringId;
   private static int rawDoubleId;
   private static int flagStr;
   private static int rawIntArrayId;
   private static long prefixKeyPart;
   private static int shortValue;
   private static int childIndexBits;
   private static int valueIndex;
   public static final int TAG_INT_ARRAY;
   private static long labelKey;
   private static int labelIndexMask;
   private static final NbtList emptyList;
   /**
    * Base64 input for a. initConstants fills slots 0 to 7 during static initialization, so a must
    * not run before that.
    */
   private static String[] encodedNames;
   private static int labelIndexBits;
   private static int unsupportedIndexMask;
   private static int intCode;
   public static final int TAG_STRING;
   private static int decryptedCount;
   private static int encryptedCount;
   public static final int TAG_DOUBLE;
   public static final int TAG_LIST;
   private static int rawFloatId;
   private static int emptyListElementType;

   /**
    * Returns its argument unchanged. The other as and pass methods and self behave the same way.
    */
   public long asLong(long q) {
      return q;
   }

   /**
    * emptyByteLength is 0 rotated, which is still 0, so each call returns a new zero-length array
    * rather than a shared one.
    */
   public byte[] createByteArray() {
      return new byte[emptyByteLength];
   }

   public byte[] asBytes(byte[] t) {
      return t;
   }

   public long[] createLongArray() {
      return new long[emptyLongLength];
   }

   /**
    * The argument is ignored. flagA is set to 0 in the static block, so this returns false. The
    * other hasFlag methods follow the same pattern with their own fields.
    */
   public boolean hasFlagA(int a) {
      return flagA != 0;
   }

   public void appendTo(StringBuilder sb) {
      // Writes the name, then the value with no separator, then lineBreak cast to a char. toString
      // gives the same text without the trailing break.
      sb.append(this.getName()).append(this.getValue()).append((char) lineBreak);
   }

   public int[] asInts(int[] t) {
      return t;
   }

   public boolean hasFlagB(int b) {
      return flagB != 0;
   }

   public Tag createChild(int key) {
      // The key argument does not affect the result. childIndexBits reverses 0xE0000000 to 7 and
      // childIndexMask is all ones, so every call wraps names slot 7 in a new NbtString.
      return new NbtString(resolveString0(childIndexBits & childIndexMask, childKey));
   }

   /**
    * Each concrete tag serializes itself to the stream, and any IOException from the stream
    * propagates to the caller.
    */
   public abstract void write(DataOutputStream output) throws IOException;

   protected Tag() {
   }

   public int passInt(int p) {
      return p;
   }

   public String getLabel() {
      // labelIndexBits reverses 1 << 30 to 2, and labelIndexMask is -1 rotated, which is still all
      // ones, so this reads names slot 2.
      return resolveString1(labelIndexBits & labelIndexMask, labelKey);
   }

   // Looked up by name from bootstrapStatic, so the name must stay "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two fixed values to get the 64-bit value whose eight bytes
      // become the key material.
      long keyToCheck = key ^ 0x45L ^ 0x9fc498a76be32593L;
      // Decrypts only on the first request for a slot and returns the memo after that. Nothing
      // locks this check, so two threads may both decrypt a slot, and the later write replaces the
      // earlier one.
      if (names[index] == null) {
         Cipher cipher;
         SecretKeyFactory kf;
         // If either algorithm lookup fails, a RuntimeException is thrown without the original
         // exception as its cause.
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            kf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.deobfuscate("", (byte)29, 69));
         }

         // Splits the long big-endian. Byte 0 is bits 63 to 56. For each i from 1 to 7, shifting
         // left by 8i and then right by 56 isolates byte i, so i = 1 gives bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyToCheck >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyToCheck << i * 8 >>> 56));
         }

         SecretKey secretKey = kf.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, ivSpec);
         // A malformed entry makes the Base64 decoder throw IllegalArgumentException, and bad
         // padding throws BadPaddingException. In both cases the slot stays null, so the next call
         // tries again.
         names[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedNames[index])), StandardCharsets.UTF_8);
      }

      return names[index];
   }

   public boolean hasFlagT() {
      return flagT != 0;
   }

   public String getSuffix() {
      // suffixIndexBits reverses 0xC0000000 to 3, and the mask is all ones, so this reads names
      // slot 3.
      return this.resolveString2(suffixIndexBits & suffixIndexMask, suffixKey);
   }

   public NbtList getEmptyList() {
      return emptyList;
   }

   public long getZeroLong() {
      return 0L;
   }

   /**
    * Finds a by name using a method descriptor produced at run time, wraps it in a MutableCallSite
    * and adapts it to the requested type with asType. Any failure becomes a RuntimeException whose
    * message includes the requested name and type.
    */
   private static Object bootstrapStatic(Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(Tag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder15.decrypt("", (byte)70, 65), Tag.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderD.decrypt("", (byte)70, 65) + name + StringDecoder13.unscramble("", (byte)70, 68) + type.toString(), e);
      }
   }

   public abstract String getName();

   public String passString(String s) {
      return s;
   }

   public double getZeroDouble() {
      return 0.0;
   }

   public float asFloat(float f) {
      return f;
   }

   public String getValue() {
      // valueIndex is 1, the reverse of Integer.MIN_VALUE. The key is the XOR of two stored halves
      // and is recomputed on every call.
      return resolveString3(valueIndex, valueKeyPart ^ valueKeyMask);
   }

   public void throwUnsupported(int code, TagType ctx) {
      // Never returns normally. Both arguments are ignored, and the Error carries names slot 6,
      // since unsupportedIndexBits reverses 0x60000000 to 6.
      throw new Error(resolveString4(unsupportedIndexBits & unsupportedIndexMask, unsupportedKey));
   }

   public boolean hasFlagO() {
      return flagO != 0;
   }

   public long[] asLongs(long[] t) {
      return t;
   }

   public int getIntValue() {
      return intValue;
   }

   /**
    * The tag argument plays no part in the result, which depends only on flagStr being nonzero.
    */
   public boolean hasFlagStr(String tag) {
      return flagStr != 0;
   }

   public boolean hasFlagR() {
      return flagR != 0;
   }

   public String toStringBuilt() {
      // builderCapacity is 1 << 19 reversed, which is 4096. The output is the prefix from names
      // slot 0 followed by the name, the value and the line break.
      StringBuilder sb = new StringBuilder(builderCapacity);
      this.appendWithName(sb, this.resolveString5(prefixIndex, prefixKeyPart ^ prefixKeyMask));
      return sb.toString();
   }

   public int[] createIntArray() {
      return new int[emptyIntLength];
   }

   public boolean asBoolean(boolean b) {
      return b;
   }

   public boolean hasFlagS() {
      return flagS != 0;
   }

   public short asShort(short s) {
      return s;
   }

   public int getIntCode() {
      return intCode;
   }

   /**
    * Builds key bytes from decodedCache the same way a does, sets up a cipher in decrypt mode, and
    * then fills encodedNames. Any Throwable, checked or not, escapes through rethrow. Because this
    * runs inside the static initializer, such a failure makes class initialization fail.
    */
   private static void initConstants() {
      try {
         decodedCache = -4057322714521548746L;
         long keyToCheck = decodedCache ^ 0x9fc498a76be32593L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyToCheck >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyToCheck << i * 8 >>> 56));
         }

         SecretKey key = kf.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, key, ivSpec);

         // The body runs once with i equal to 0, so the case 0 branch writes slots 0 through 7.
         // That matches the 8 slots the static block gives encodedNames.
         for(int i = 0; i < 1; ++i) {
            switch(i) {
               case 0:
                  encodedNames[0] = CipherTextDecoderOne.reveal("", (byte)66, 70);
                  encodedNames[1] = StringDecoder2.decode("", (byte)66, 67);
                  encodedNames[2] = StringDecoderA3.decrypt("", (byte)66, 65);
                  encodedNames[3] = StringDecryptorD.decipher("", (byte)66, 66);
                  encodedNames[4] = StringDecoder17.reveal("", (byte)66, 70);
                  encodedNames[5] = StringDecoderJ.unscramble("", (byte)66, 68);
                  encodedNames[6] = StringDecoderA2.unscramble("", (byte)66, 68);
                  encodedNames[7] = StringDecoder2.decipher("", (byte)66, 66);
                  break;
               case 1:
                  encodedNames[0] = StringDecoderC.decode("", (byte)66, 67);
                  encodedNames[1] = StringDecoder16.deobfuscate("", (byte)66, 69);
                  encodedNames[2] = StringDecoder11.reveal("", (byte)66, 70);
                  encodedNames[3] = StringDecoderA2.decode("", (byte)66, 67);
                  encodedNames[4] = StringDecoder2.reveal("", (byte)66, 70);
                  encodedNames[5] = StringDecoderJ.reveal("", (byte)66, 70);
                  encodedNames[6] = StringDecoderA.decipher("", (byte)66, 66);
                  encodedNames[7] = StringDecoderF.deobfuscate("", (byte)66, 69);
                  break;
               case 2:
                  encodedNames[0] = StringDecoderA.decipher("", (byte)66, 66);
                  break;
               case 4:
                  encodedNames[0] = StringDecoder7.reveal("", (byte)66, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable e) {
         // rethrow declares a RuntimeException return type so that throw rethrow(e) compiles, but
         // it actually throws e itself, unchanged.
         throw rethrow(e);
      }
   }

   public int passIntAlt(int p) {
      return p;
   }

   public float getZeroFloat() {
      return 0.0F;
   }

   public short getShortValue() {
      // shortValue is stored as an int, and the cast keeps its low 16 bits. With the value 0 from
      // the static block, this returns 0.
      return (short)shortValue;
   }

   public Tag createNamed(String key) {
      // The key argument is ignored. namedIndexBits reverses 1 << 29 to 4, so every call wraps
      // names slot 4.
      return new NbtString(resolveString6(namedIndexBits & namedIndexMask, namedKey));
   }

   public void appendWithName(StringBuilder sb, String prefix) {
      // The prefix must come before appendTo, and toStringBuilt relies on this order.
      sb.append(prefix);
      this.appendTo(sb);
   }

   public boolean hasFlagC(int c) {
      return flagC != 0;
   }

   public boolean hasFlagName(String tag) {
      return flagName != 0;
   }

   public NbtCompound getEmptyCompound() {
      return emptyMap;
   }

   public Tag self() {
      return this;
   }

   public void throwMismatch(String who, Tag ctx) {
      // Never returns normally, and both arguments are ignored. mismatchIndex reverses 0xA0000000,
      // whose bits 31 and 29 become bits 0 and 2, giving names slot 5.
      throw new Error(resolveString7(mismatchIndex, mismatchKeyPart ^ mismatchKeyMask));
   }

   public boolean hasFlagP() {
      return flagP != 0;
   }

   @Override
   public String toString() {
      return this.getName() + this.getValue();
   }

   public double asDouble(double d) {
      return d;
   }

   static {
      // An expression of the form x >>> n | x << -n rotates x right by n, with shift distances
      // taken mod 32, and ~n + 1 equals -n. When x is 0 or -1, the value is unchanged, and & ~0
      // also leaves a value as it is. So every flag here is 0 and every mask is all ones.
      flagName = 0 >>> 243 | 0 << -243;
      flagStr = (0 >>> 58 | 0 << ~58 + 1) & ~0;
      builderCapacity = Integer.reverse(524288);
      prefixIndex = Integer.reverse(0);
      prefixKeyPart = Long.reverse(7787721816977346019L);
      prefixKeyMask = Long.reverse(-6773413839565225984L);
      // 0x50000000 has bits 30 and 28 set, which reverse to bits 1 and 3, so lineBreak is 10.
      // appendTo casts it to a char, giving a line feed.
      lineBreak = Integer.reverse(1342177280);
      valueIndex = Integer.reverse(Integer.MIN_VALUE);
      valueKeyPart = Long.reverse(7787721816977346019L);
      valueKeyMask = Long.reverse(-6773413839565225984L);
      flagR = Integer.reverse(0);
      labelIndexBits = Integer.reverse(1073741824);
      labelIndexMask = -1 >>> 22 | -1 << -22;
      labelKey = Long.reverse(-3597378041015267869L);
      flagO = 0 >>> 116 | 0 << ~116 + 1;
      intCode = Integer.reverse(0);
      shortValue = Integer.reverse(0);
      intValue = Integer.reverse(0);
      suffixIndexBits = Integer.reverse(-1073741824);
      suffixIndexMask = (-1 >>> 241 | -1 << -241) & ~0;
      suffixKey = Long.reverse(-3597378041015267869L);
      emptyByteLength = 0 >>> 26 | 0 << ~26 + 1;
      emptyIntLength = (0 >>> 58 | 0 << ~58 + 1) & ~0;
      emptyLongLength = 0 >>> 161 | 0 << -161;
      flagP = Integer.reverse(0);
      flagT = Integer.reverse(0);
      flagA = Integer.reverse(0);
      flagB = 0 >>> 227 | 0 << -227;
      flagC = (0 >>> 145 | 0 << -145) & ~0;
      namedIndexBits = Integer.reverse(536870912);
      namedIndexMask = (-1 >>> 221 | -1 << ~221 + 1) & ~0;
      namedKey = Long.reverse(-3597378041015267869L);
      mismatchIndex = Integer.reverse(-1610612736);
      mismatchKeyPart = Long.reverse(7787721816977346019L);
      mismatchKeyMask = Long.reverse(-6773413839565225984L);
      unsupportedIndexBits = Integer.reverse(1610612736);
      unsupportedIndexMask = -1 >>> 212 | -1 << ~212 + 1;
      unsupportedKey = Long.reverse(-3597378041015267869L);
      childIndexBits = Integer.reverse(-536870912);
      childIndexMask = (-1 >>> 249 | -1 << -249) & ~0;
      childKey = Long.reverse(-3597378041015267869L);
      // decryptedCount reverses 1 << 28 to 1 << 3, which is 8. encryptedCount rotates 1 right by
      // 157, and 157 mod 32 is 29, which also gives 8. So both arrays have one slot for each
      // resolve index from 0 to 7.
      decryptedCount = Integer.reverse(268435456);
      encryptedCount = 1 >>> 157 | 1 << ~157 + 1;
      rawCompoundId = Integer.reverse(1342177280);
      rawIntArrayId = Integer.reverse(-805306368);
      rawByteArrayId = 917504 >>> 209 | 917504 << -209;
      rawListId = 150994944 >>> 248 | 150994944 << -248;
      rawShortId = Integer.reverse(1073741824);
      rawByteId = Integer.reverse(Integer.MIN_VALUE);
      rawIntId = Integer.reverse(-1073741824);
      // With distances taken mod 32, 4 >>> 223 is 4 >>> 31, which is 0, and 4 << -223 is 4 << 1,
      // which is 8. So rawStringId is 8.
      rawStringId = 4 >>> 223 | 4 << -223;
      rawLongArrayId = (100663296 >>> 87 | 100663296 << -87) & ~0;
      rawDoubleId = Integer.reverse(1610612736);
      rawEndId = Integer.reverse(0);
      rawFloatId = Integer.reverse(-1610612736);
      rawLongId = (262144 >>> 208 | 262144 << ~208 + 1) & ~0;
      emptyListElementType = Integer.reverse(0);
      // Both arrays must exist before initConstants writes encodedNames and before any resolve
      // helper reaches a.
      names = new String[decryptedCount];
      encodedNames = new String[encryptedCount];
      initConstants();
      // The TAG_ constants copy the raw ids only after initConstants returns. If it throws, class
      // initialization fails and none of them is set.
      TAG_COMPOUND = rawCompoundId;
      TAG_INT_ARRAY = rawIntArrayId;
      TAG_BYTE_ARRAY = rawByteArrayId;
      TAG_LIST = rawListId;
      TAG_SHORT = rawShortId;
      TAG_BYTE = rawByteId;
      TAG_INT = rawIntId;
      TAG_STRING = rawStringId;
      TAG_LONG_ARRAY = rawLongArrayId;
      TAG_DOUBLE = rawDoubleId;
      TAG_END = rawEndId;
      TAG_FLOAT = rawFloatId;
      TAG_LONG = rawLongId;
      // Element type 0 comes from reversing 0, and the list is backed by Collections.emptyList().
      // getEmptyList hands this one instance to every caller.
      emptyList = new NbtList(emptyListElementType, Collections.emptyList());
      emptyMap = new NbtCompound();
      EMPTY_END = new EndTagType();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the type variable is erased, so no check happens and thrown leaves unchanged
      // even when it is a checked exception. The call never returns.
      throw (T)thrown;
   }

   private static String resolveString0(int p0, long p1) {
      // Cell 0 holds this helper's linked call site. The first call links it through
      // bootstrapHandle. A LinkageError during linking is cached, so every later call rethrows it
      // from get instead of trying to link again.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(0, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's symbolic type to be exactly (int, long)String, which the
         // String cast and the int and long arguments supply. Any other type raises
         // WrongMethodTypeException. Exceptions from the target pass through unchanged via pass.
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 is reserved for the bootstrap handle, so the resolve helpers use cell 0 and cells 2
      // to 8. failure converts reflective errors into the matching LinkageError, which is then
      // cached like any other linking error.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cache = Tag.CallSiteCache.keep(1, null, Tag.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)cache.get();
   }

   private static MethodType bootstrapType() {
      // The shape (Lookup, String, MethodType)Object, which matches the three arguments that site
      // passes to the bootstrap.
      Class<?>[] args = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, args);
   }

   private static MethodType stringType() {
      // The shape (int, long)String, which matches a's parameters. site checks the linked target's
      // type against it.
      Class<?>[] args = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, args);
   }

   private static String resolveString1(int p0, long p1) {
      // Same steps as resolveString0 but with cell 2, used by getLabel.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(2, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString2(int p0, long p1) {
      // Same steps with cell 3, used by getSuffix.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(3);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(3, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString3(int p0, long p1) {
      // Same steps with cell 4, used by getValue.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(4);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(4, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString4(int p0, long p1) {
      // Same steps with cell 5, used by throwUnsupported.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(5);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(5, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString5(int p0, long p1) {
      // Same steps with cell 6, used by toStringBuilt.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(6);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(6, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString6(int p0, long p1) {
      // Same steps with cell 7, used by createNamed.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(7);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(7, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   private static String resolveString7(int p0, long p1) {
      // Same steps with cell 8, used by throwMismatch, which is the last of the nine cells.
      Tag.CallSiteCache cache = Tag.CallSiteCache.cells.get(8);
      if (cache == null) {
         try {
            cache = Tag.CallSiteCache.keep(8, Tag.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            cache = Tag.CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)cache.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Tag.CallSiteCache.<RuntimeException>pass(thrown);
      }
   }

   /**
    * An immutable holder for either a linked value or the LinkageError raised while linking it,
    * with one per slot of cells.
    */
   private static final class CallSiteCache {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<Tag.CallSiteCache> cells = new AtomicReferenceArray<>(9);

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Tag.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first stored entry wins. A thread that lost the race
         // gets the winner's entry back, so all callers share one value or one error per cell.
         cells.compareAndSet(cell, null, new Tag.CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // The error takes precedence, so an entry built with a LinkageError rethrows that same
         // error object on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // args are the lookup, name and type. The result must be a CallSite whose target type
            // equals args[2], or a ClassCastException or WrongMethodTypeException is thrown, and
            // the catch below wraps it in BootstrapMethodError. Errors pass through unwrapped.
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return (CallSite)result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Accepts only a bootstrap with at least two parameters whose first is Lookup. The
            // result goes through an identity handle for the class in args[2], which converts it
            // to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is returned as is. Otherwise the default
         // IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         // NoSuchFieldError according to the exception type. The new error's cause is the original
         // cause or, if there is none, the exception itself.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               failure = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               failure = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               failure = new NoSuchFieldError(error.getMessage());
            }

            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Uses the same erased-cast technique as rethrow, so the helpers can rethrow any
         // Throwable from invokeExact without declaring it.
         throw (T)thrown;
      }
   }
}
