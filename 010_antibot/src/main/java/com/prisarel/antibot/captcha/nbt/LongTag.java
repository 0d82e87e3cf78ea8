/*
 * Holds one signed 64-bit value as a captcha packet tag, read and written as eight big-endian
 * bytes and exposed as a number, a boolean and text. Its text pieces (an error prefix, a value
 * prefix, a label and a type name) come from a four-slot table of Base64 strings. The static block
 * computes indices and keys and fills that table. Each text getter then goes through a lazily
 * linked call site whose bootstrap c binds to a, which decrypts one entry with a DES key and
 * caches it. CallSiteCache keeps one linked site or handle per cell, shared by all threads, and
 * the first stored result wins.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoder1;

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

public class LongTag extends CaptchaPacket2 {
   /**
    * Base64 ciphertexts, four slots long once the static block runs, written by initTables and
    * read by index in a.
    */
   private static String[] encryptedStrings4;
   private static int equalsSameFlag;
   private static long cipherKey;
   /**
    * Per-index cache of decrypted text, parallel to encryptedStrings4; a null slot means it has
    * not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int decryptedCount;
   private static long gSeed;
   /**
    * Evaluates to 4 in the static block, because 2^27 rotated right by 25 bits gives 4.
    */
   private static int typeId;
   private static int encryptedCount3;
   private static long errorSeed;
   private static int errorOffset;
   private static int trueFlagBool;
   private static int gOffset;
   private static long fSeed;
   private static int gMask;
   private static int zeroFlag;
   private static int fOffset;
   private static int nonZeroFlag;
   private static int falseFlagBool;
   private static int hMask;
   private static long hSeed;
   private static int fMask;
   private static int hOffset;
   private static int equalsDiffFlag;
   /**
    * The wrapped value, fixed at construction, so equals and hashCode stay stable.
    */
   public final long value;

   // Bootstrap for the string call sites; links them to the static method "a" (looked up by name).
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // findStatic resolves a with the decoded descriptor, and asType adapts it to the
         // requested call-site type, so invokeExact at the call site must match that type exactly.
         return new MutableCallSite(lookup.findStatic(LongTag.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ArrayDecoder.unscramble("\u04e2\u0504\u0506\u04e6\u050a\u0529\u0521\u0537\u0523\u04f2\u0530\u0526\u0534\u052e\u04f7\u051c\u053e\u053d\u0535\u053b\u0535\u050a", (byte)87, 68), LongTag.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is wrapped with the site's name and type, so a link
         // error shows which site failed.
         throw new RuntimeException(MethodDescriptorDecoder.decode("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u01a3\u01a2\u01b2\u01b7\u01a7\u01ad\u01a7\u0176\u01b6\u01ab\u01be\u017a\u050a\u050f\u0501\u04ea\u0519\u0511\u0507\u04f3\u051d\u0508\u0516\u051e\u0192", (byte)87, 66) + name + StringDecoderF2.deobfuscate("\u054d", (byte)87, 69) + type.toString(), e);
      }
   }

   @Override
   public int getType() {
      // Always 4, the value set in the static block.
      return typeId;
   }

   public long getValue() {
      return this.value;
   }

   /**
    * Needs encryptedStrings4 to exist already, so the static block calls it last; run earlier, the
    * writes below would hit a null array.
    */
   private static void initTables() {
      try {
         cipherKey = -4114831957025468440L;
         long key = cipherKey ^ 0x5e27af814dc64bb1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (58 + 11), 83, (byte) (10 + 37), (byte) (11 + 56), (byte) (65 + 1), (byte) (37 + 30), (byte) (11 + 36), (byte) (44 + 36), (byte) (8 + 67), (byte) (45 + 22), (byte) (29 + 54), (byte) (39 + 14), (byte) (12 + 68), (byte) (59 + 38), (byte) (67 + 33), (byte) (16 + 84), (byte) (59 + 46), 110, (byte) (102 + 1)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, (byte) (26 + 57)}, StandardCharsets.UTF_8));
         byte[] keyBytes;
         keyBytes = new byte[8];
         // Big-endian bytes of the derived key
         keyBytes[0] = (byte)((int)(key >>> 56));

         // Each byte takes its own eight bits: shifting left by i*8 and then right by 56 isolates
         // them, so i=1 gives bits 55..48 and i=7 gives bits 7..0.
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1, the loop runs once with index 0, and the case 0 branch writes all four
         // table slots.
         int count = 1;

         int next;
         for(int index = 0; index < count; index = next) {
            next = index + 1;
            switch(index) {
            case 0:
               encryptedStrings4[0] = StringDecoder17.unscramble("\u048e\u045a\u046d\u0472\u0485\u045e\u0478\u0494\u045f\u0497\u049a\u0476\u0488\u0497\u048e\u04ac\u0499\u046a\u046c\u0494\u04a9\u04a5\u048c\u04a7\u04a6\u048e\u04b8\u0477\u04b7\u04bd\u0488\u04af\u049f\u0478\u049a\u04c4\u04ba\u04bb\u049b\u04ba\u04a8\u0484\u04a1\u049a\u0494\u048d\u04a9\u04a5\u0488\u0488\u049e\u049f\u04a8\u04c3\u049a\u049b", (byte)38, 68);
               encryptedStrings4[1] = ByteStringDecoder.reveal("\u0552\u055d\u0547\u0528\u0555\u0516\u054a\u054a\u054e\u055b\u052d\u052a", (byte)38, 70);
               encryptedStrings4[2] = ArrayDecoder.unscramble("\u0457\u047f\u0499\u0472\u0477\u04a2\u0463\u04a7\u0497\u047d\u0480\u0482\u045e\u0469\u048b\u0479\u048e\u0487\u04b3\u049f\u049c\u04a3\u047a\u047b", (byte)38, 68);
               encryptedStrings4[3] = MessageDecoder.unscramble("\u0457\u047f\u0499\u0472\u0477\u04a2\u0463\u04a7\u0497\u047d\u0480\u0482\u045e\u0469\u048b\u0479\u048e\u0487\u04b3\u049f\u049c\u04a3\u047a\u047b", (byte)38, 68);
               break;
            case 1:
               encryptedStrings4[0] = StringDecoder112.reveal("\u0549\u0515\u0528\u052d\u0540\u0519\u0533\u054f\u051a\u0552\u0555\u0531\u0543\u0552\u0549\u0567\u0554\u0525\u0527\u054f\u0564\u0560\u0547\u0562\u0561\u0549\u0573\u0532\u0572\u0578\u0543\u056a\u055a\u0533\u0555\u057f\u0575\u0576\u0556\u0575\u0563\u053f\u055a\u0570\u0586\u0573\u055c\u057c\u0566\u0561\u0589\u0565\u0566\u058e\u0555\u0556", (byte)38, 70);
               encryptedStrings4[1] = ExceptionMessages.decrypt("\u049b\u0482\u0492\u049f\u04a1\u0490\u049b\u0466\u0462\u0472\u04a4\u046f", (byte)38, 67);
               encryptedStrings4[2] = StringDecoder07.decode("\u00fb\u0123\u013d\u0116\u011b\u0146\u0107\u014b\u013b\u0121\u0122\u0105\u012e\u0143\u0142\u0130\u0151\u0112\u0141\u0137\u0146\u0121\u011e\u011f", (byte)38, 66);
               encryptedStrings4[3] = StringDecoderA2.deobfuscate("\u0512\u053a\u0554\u052d\u0532\u055d\u051e\u0562\u0552\u0538\u053c\u051e\u053d\u0520\u0561\u055c\u055b\u0568\u056e\u0525\u052f\u0548\u0535\u0536", (byte)38, 69);
               break;
            case 2:
               encryptedStrings4[0] = StringDecoderA2.decode("\u0103\u00fc\u0125\u011c\u0113\u011e\u013f\u0107\u0142\u0104\u011e\u0122\u0106\u011e\u014f\u010d\u0129\u0144\u0121\u0114\u0128\u0118\u0126\u0113\u0130\u0115\u011e\u0128\u014d\u014b\u014f\u015e", (byte)38, 66);
               break;
            default:
               break;
            case 4:
               encryptedStrings4[0] = StringDecoderA.decrypt("\u047a\u047e\u0479\u0499\u048c\u047c\u0462\u047e\u049c\u047a\u047f\u0486\u04a6\u0476\u0478\u048f\u046e\u0468\u04ae\u0492\u046e\u047d\u047a\u047b", (byte)38, 67);
            }
         }

      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked ones included, instead of wrapping
         // it.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * A read needs eight bytes; on an IOException, including end of stream with fewer than eight
    * left, it returns an EncryptedText instead of throwing.
    */
   public static CaptchaPacket2 read(DataInputStream stream) {
      CaptchaPacket2 tag;
      try {
         tag = new LongTag(stream.readLong());
      } catch (IOException e) {
         // The text is the decrypted entry at index 0 (errorOffset reverses to 0) followed by the
         // exception message.
         tag = new EncryptedText(decryptError(errorOffset, errorSeed) + e.getMessage());
      }

      return tag;
   }

   @Override
   public boolean isFlagged() {
      boolean result;
      // nonZeroFlag evaluates to 1 and zeroFlag to 0, so this returns value != 0; for example, 8
      // >>> 195 shifts by 195 & 31 = 3, giving 1, while 8 << -195 shifts by 29 and overflows to 0.
      if (this.getValue() != 0L) {
         result = (nonZeroFlag & 1) != 0;
      } else {
         result = (zeroFlag & 1) != 0;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Long shift distances use the low six bits, so 96 acts as 32 and & binds tighter than |.
      // The expression is (value & 0xFFFFFFFFL) | 0xFFFFFFFF00000000L, and the int cast keeps only
      // the low 32 bits: value 0x100000005L hashes to 5, the same as (int) value.
      return (int)(this.value & -1L >>> 96 | -1L << 96);
   }

   public LongTag(long value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      // equalsDiffFlag is 0 and equalsSameFlag is 1, so the result is true for the same reference
      // or for another LongTag with the same value. Null and other types fail instanceof and give
      // false, and equal values also give equal hash codes.
      if (this != other && (!(other instanceof LongTag) || ((LongTag)other).value != this.value)) {
         result = (equalsDiffFlag & 1) != 0;
      } else {
         result = (equalsSameFlag & 1) != 0;
      }

      return result;
   }

   @Override
   public String getValueText() {
      // fOffset reverses to 1 and fMask rotates to -1, so index 1 is used; the value is appended
      // in decimal.
      return decryptValuePrefix(fOffset & fMask, fSeed) + this.getValue();
   }

   @Override
   public long getValueFor(long fallback) {
      // The fallback is never used, because a value is always present.
      return this.getValue();
   }

   @Override
   public String getTypeName() {
      // hOffset rotates 48 right by 4 to get 3, and hMask is -1, so index 3 is used.
      return decryptTypeName(hOffset & hMask, hSeed);
   }

   @Override
   public boolean asBooleanWith(boolean fallback) {
      boolean result;
      // trueFlagBool evaluates to 1 and falseFlagBool to 0, so any nonzero value is true and the
      // fallback is ignored.
      if (this.getValue() != 0L) {
         result = (trueFlagBool & 1) != 0;
      } else {
         result = (falseFlagBool & 1) != 0;
      }

      return result;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Writes the same eight big-endian bytes that read consumes, so a round trip keeps the
      // value.
      stream.writeLong(this.getValue());
   }

   @Override
   public long getLongValue() {
      return this.getValue();
   }

   // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The four getters all pass the same seed, so every index decrypts with the same DES key.
      long derivedKey = key ^ 0x1fL ^ 0x5e27af814dc64bb1L;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A new cipher and key factory are built on each cache miss, and setup failures become
            // a RuntimeException.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), 69, (byte) (42 + 41), (byte) (25 + 22), (byte) (11 + 56), (byte) (52 + 14), (byte) (33 + 34), (byte) (28 + 19), (byte) (74 + 6), (byte) (54 + 21), (byte) (20 + 47), (byte) (75 + 8), 53, (byte) (15 + 65), (byte) (7 + 90), (byte) (54 + 46), (byte) (79 + 21), (byte) (23 + 82), (byte) (96 + 14), (byte) (92 + 11)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.decrypt("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u04b5\u04b4\u04c4\u04c9\u04b9\u04bf\u04b9\u0488\u04c8\u04bd\u04d0\u048c\u081c\u0821\u0813\u07fc\u082b\u0823\u0819\u0805\u082f\u081a\u0828\u0830", (byte)46, 67));
         }

         byte[] keyBytes = new byte[8];
         // Splits the key into eight big-endian bytes, the same way initTables does.
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8; bad padding or key
         // errors propagate as the checked exceptions declared above.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings4[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   public String getLabel() {
      // gOffset rotates 65536 right by 15 to get 2, and gMask is -1, so index 2 is used.
      return decryptLabel(gOffset & gMask, gSeed);
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decryptError(int index, long key) {
      // Cell 0 holds this getter's call site. The first call links it through the bootstrap handle
      // with an (int, long) to String type, and a LinkageError is stored so that later calls
      // rethrow the same error.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // The String cast and the int and long arguments make the call's type match the site
         // exactly, as invokeExact requires.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, unchanged.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle to c, shared by all four sites; a ReflectiveOperationException is
      // converted into the matching LinkageError before it is stored.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LongTag.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches c's signature: it takes a Lookup, a String and a MethodType and returns Object.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      // Matches the (int, long) arguments and String result of a, and site compares the linked
      // target against this type.
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptValuePrefix(int index, long key) {
      // The same lazy link-then-invoke steps as decryptError, kept in cell 2.
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decryptTypeName(int index, long key) {
      // The same steps, kept in cell 3.
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decryptLabel(int index, long key) {
      // The same steps, kept in cell 4.
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   static {
      // Int shifts use the low five bits, so x >>> n | x << -n is a rotate. Every seed below is
      // the same reversed long.
      errorSeed = Long.reverse(-1156782064877131933L);
      errorOffset = Integer.reverse(0);
      fOffset = Integer.reverse(Integer.MIN_VALUE);
      fMask = -1 >>> 79 | -1 << -79;
      fSeed = Long.reverse(-1156782064877131933L);
      gOffset = 65536 >>> 79 | 65536 << ~79 + 1;
      gMask = (-1 >>> 123 | -1 << ~123 + 1) & ~0;
      gSeed = Long.reverse(-1156782064877131933L);
      hOffset = 48 >>> 196 | 48 << 60;
      hMask = Integer.reverse(-1);
      hSeed = Long.reverse(-1156782064877131933L);
      typeId = 134217728 >>> 185 | 134217728 << 71;
      nonZeroFlag = (8 >>> 195 | 8 << ~195 + 1) & ~0;
      zeroFlag = 0 >>> 203 | 0 << 53;
      trueFlagBool = 1024 >>> 170 | 1024 << 86;
      falseFlagBool = 0 >>> 243 | 0 << ~243 + 1;
      equalsSameFlag = Integer.reverse(Integer.MIN_VALUE);
      equalsDiffFlag = (0 >>> 173 | 0 << 83) & ~0;
      // Reversing 536870912 (bit 29) gives 4 (bit 2), so both tables have four slots.
      decryptedCount = Integer.reverse(536870912);
      encryptedCount3 = Integer.reverse(536870912);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings4 = new String[encryptedCount3];
      // Must come after both arrays are allocated, because it writes into encryptedStrings4.
      initTables();
   }

   // Lazily linked call sites and handles, each stored once per cell together with any linkage error.
   private static final class CallSiteCache {
      /**
       * Five cells: 0 is the error site, 1 the bootstrap handle, 2 the value-prefix site, 3 the
       * type-name site and 4 the label site.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // Installs a value only when the cell is still empty. A thread that loses the race gets
         // the winner's entry, so all callers see one result per cell.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored link failure is rethrown on every access, not retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the expected MethodType;
            // the result must be a CallSite whose target type equals it.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, and any other throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only bootstraps whose first parameter is a Lookup; the identity handle on
            // the class in arguments[2] casts the bootstrap result to that class.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError result;
         // A LinkageError cause is returned as-is; otherwise the error type follows the exception
         // kind, with IncompatibleClassChangeError as the default.
         if (thrown.getCause() instanceof LinkageError) {
            result = (LinkageError)thrown.getCause();
         } else {
            LinkageError error;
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

            // The cause becomes the original cause if there is one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            result = error;
         }

         return result;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Rethrows the throwable unwrapped, letting callers write throw pass(...) in any method.
         throw (T) thrown;
      }
   }
}
