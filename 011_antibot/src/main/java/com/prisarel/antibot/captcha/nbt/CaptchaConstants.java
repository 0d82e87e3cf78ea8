/*
 * Holds one 64-bit value that is read and written as a single long, and answers its boolean checks
 * by whether that value is nonzero. Its text pieces (an error prefix, a label, a header and a
 * detail prefix) are kept only in encoded form. The static initializer sizes the tables and fills
 * the encoded one. Each text method goes through a callSite helper, which links a MutableCallSite
 * once via bootstrap c to the decrypting method a. LinkCell stores each linked site, or its
 * linkage failure, in a fixed slot so later calls reuse it, and a caches each decrypted entry in
 * decodedStrings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageTextQ;
import com.prisarel.antibot.MessageTextV;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageTextG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorDecoder2;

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
 * Extends CaptchaCursor, so every override here answers a cursor query from the single stored
 * long; methods that take an argument ignore it.
 */
public class CaptchaConstants extends CaptchaCursor {
   private static int encodedCount;
   private static long cipherKey4;
   private static int stringMask;
   private static int equalFlags;
   private static int toStringIndex;
   private static int flagBits;
   /**
    * Rotating zero gives zero, so the read-error prefix is entry 0 of the string tables.
    */
   private static int errorIndex = (0 >>> 192 | 0 << ~192 + 1) & ~0;
   private static int zeroFlags;
   private static long stringKey;
   private static int stringIndex;
   private static int nonZeroFlags;
   private static int unequalFlags;
   private static int typeMask;
   private static long toStringKeyB;
   private static int trueFlags;
   private static String[] decodedStrings;
   private static long errorKeyB;
   private static int decodedCount;
   private static long toStringKeyA;
   private static long typeKey;
   /**
    * Paired with errorKeyB; only their XOR is passed to a, which XORs it again before building the
    * key bytes.
    */
   private static long errorKeyA = Long.reverse(3842153086847270233L);
   private static int falseFlags;
   private static String[] encodedStrings;
   private static int typeIndex;
   /**
    * The only per-instance state; equals, hashCode and every value getter derive from it alone.
    */
   public final long value;

   /**
    * Consumes exactly eight bytes. On an IOException it returns an InvalidTag instead of throwing,
    * and the tag message is decrypted entry 0 followed by the exception's message.
    */
   public static CaptchaCursor read(DataInputStream stream) {
      try {
         return new CaptchaConstants(stream.readLong());
      } catch (IOException e) {
         // The error prefix comes from the same lazily linked path as the other texts, so a
         // linkage failure surfaces here as an error rather than as an InvalidTag.
         return new InvalidTag(callSite0((int)errorIndex, (long)(errorKeyA ^ errorKeyB)) + e.getMessage());
      }
   }

   /**
    * The argument is not consulted. trueFlags works out to 1 and falseFlags to 0, so this returns
    * true exactly when the value is nonzero: for example 7 gives true and 0 gives false.
    */
   @Override
   public boolean checkFlag(boolean flag) {
      return this.getValue() != 0L ? (trueFlags & 1) != 0 : (falseFlags & 1) != 0;
   }

   @Override
   public long longValue() {
      return this.getValue();
   }

   /**
    * Writes the same eight bytes that read consumes, so a written value reads back unchanged.
    */
   @Override
   public void writeTo(DataOutputStream stream) throws IOException {
      stream.writeLong(this.getValue());
   }

   // Fills the encrypted string table that a(int, long) decrypts on demand.
   private static void initEncryptedStrings() {
      try {
         // Stores a key seed here and mixes it with the same constant that a XORs into its key.
         cipherKey4 = -7296451125634905428L;
         long key = cipherKey4 ^ 0xd67c9f102262a00bL;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)68,
                  (byte)(55 + 14),
                  (byte)(47 + 36),
                  (byte)(43 + 4),
                  (byte)(16 + 51),
                  (byte)(59 + 7),
                  (byte)(39 + 28),
                  (byte)(13 + 34),
                  (byte)80,
                  (byte)(2 + 73),
                  (byte)(57 + 10),
                  (byte)(17 + 66),
                  (byte)(5 + 48),
                  (byte)(7 + 73),
                  (byte)(50 + 47),
                  (byte)(19 + 81),
                  (byte)(80 + 20),
                  (byte)(17 + 88),
                  (byte)(97 + 13),
                  (byte)(14 + 89)
               },
               StandardCharsets.UTF_8
            )
         );
         // The key bytes below are unpacked big-endian from the long: byte 0 is the top eight bits
         // and byte k is bits 63-8k down to 56-8k, taken by shifting left k*8 then unsigned right
         // 56.
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(27 + 41), (byte)69, (byte)(50 + 33)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the result depends only
         // on the key and the input.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // The loop runs rounds times with round counting from 0; each case writes the encoded
         // table slots through one of the helper decoders.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Slots 0 to 3 match the indices the accessors pass to a: 0 is the error prefix,
                  // 1 the detail prefix, 2 the label and 3 the header.
                  encodedStrings[0] = StringDecoderJ.decode("\u0521\u0516\u04eb\u0502\u04de\u0526\u0525\u0528\u04fb\u04e4\u04e5\u04e7\u051d\u04f6\u052d\u04fc\u04ef\u050a\u051e\u04ef\u0528\u0532\u050c\u0507\u050b\u04f2\u0518\u04f3\u050e\u0507\u0519\u053e\u052b\u051c\u0538\u0512\u0518\u051d\u0500\u0513\u0529\u0545\u0529\u0522\u0529\u053e\u0541\u0502\u053b\u051e\u0531\u0523\u050c\u0544\u051b\u051c", (byte)81, 68);
                  encodedStrings[1] = ErrorDecoder2.decode("\u04da\u04db\u0524\u04e0\u050d\u0501\u051c\u0508\u04f3\u04ea\u0507\u04f0", (byte)81, 68);
                  encodedStrings[2] = StringDecoderD.unscramble("\u0194\u0176\u017c\u0153\u0197\u0191\u0177\u019e\u0161\u0180\u0175\u0197\u019d\u0177\u0171\u0180\u0164\u01a5\u018a\u0185\u01a2\u0177\u0174\u0175", (byte)81, 65);
                  encodedStrings[3] = StringDecoderD2.decode("\u051b\u04fd\u0503\u04da\u051e\u0518\u04fe\u0525\u04e8\u0507\u04fc\u051e\u0524\u04fe\u04f8\u0507\u04eb\u052c\u0511\u050c\u0529\u04fe\u04fb\u04fc", (byte)81, 68);
                  break;
               case 1:
                  encodedStrings[0] = DescriptorDecoder.unmask("\u0586\u057b\u0550\u0567\u0543\u058b\u058a\u058d\u0560\u0549\u054a\u054c\u0582\u055b\u0592\u0561\u0554\u056f\u0583\u0554\u058d\u0597\u0571\u056c\u0570\u0557\u057d\u0558\u0573\u056c\u057e\u05a3\u0590\u0581\u059d\u0577\u057d\u0582\u0565\u0578\u058e\u05aa\u058d\u057f\u05ad\u0586\u0586\u0588\u05b6\u0589\u05a0\u0575\u058a\u05b9\u0580\u0581", (byte)81, 70);
                  encodedStrings[1] = ErrorMessages.unmask("\u0572\u0544\u0569\u0582\u058a\u055e\u0574\u058c\u054d\u0563\u055c\u0555", (byte)81, 70);
                  encodedStrings[2] = StringDecoderA.decrypt("\u051b\u04fd\u0503\u04da\u051e\u0518\u04fe\u0525\u04e8\u0507\u04fe\u0525\u04ff\u051f\u04eb\u04ec\u052a\u04ec\u0502\u0527\u04ec\u050e\u04fb\u04fc", (byte)81, 67);
                  encodedStrings[3] = MessageTextQ.decode("\u051b\u04fd\u0503\u04da\u051e\u0518\u04fe\u0525\u04e8\u0507\u04fe\u04f9\u050c\u0504\u052e\u04f0\u052e\u0533\u04ec\u04ff\u0535\u04fe\u04fb\u04fc", (byte)81, 68);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderG.decrypt("\u04d7\u04ea\u0517\u0522\u04f6\u04e4\u0514\u0528\u051f\u051a\u0500\u0526\u04e4\u0509\u04e6\u04ee\u04f1\u051c\u050f\u0503\u04e7\u0527\u0500\u050b\u0513\u0532\u0518\u051c\u0507\u051d\u04f1\u0514", (byte)81, 67);
                  break;
               case 4:
                  encodedStrings[0] = MessageTextV.decrypt("\u0513\u04f3\u0521\u0503\u0523\u04df\u0512\u0524\u04f6\u051a\u0517\u04fd\u04ec\u0509\u050b\u052c\u0521\u0501\u052f\u04ee\u0502\u0534\u04fb\u04fc", (byte)81, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Lets a checked exception from the cipher setup escape a static initializer unwrapped;
         // the JVM then reports it wrapped in ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   @Override
   public boolean hasBit() {
      // nonZeroFlags reverses to 1 and zeroFlags rotates to 0, so this also reports whether the
      // value is nonzero.
      return this.getValue() != 0L ? (nonZeroFlags & 1) != 0 : (zeroFlags & 1) != 0;
   }

   public String getLabel() {
      // stringIndex reverses to 2, and stringMask rotates all-ones into all-ones, so the masked
      // index stays 2.
      return callSite1((int)(stringIndex & stringMask), (long)stringKey);
   }

   @Override
   public boolean equals(Object other) {
      // The ternary picks equalFlags (1) when the same instance or the same value is seen,
      // otherwise unequalFlags (0). Values 5 and 5 are equal; 5 and 6 are not.
      return this == other || other instanceof CaptchaConstants && ((CaptchaConstants)other).value == this.value
         ? (equalFlags & 1) != 0
         : (unequalFlags & 1) != 0;
   }

   @Override
   public int hashCode() {
      // Keeps only the low 32 bits, so 0x100000005L hashes to 5, the same as 5L; that still agrees
      // with equals, which compares the full value.
      return (int)this.value;
   }

   public CaptchaConstants(long value) {
      this.value = value;
   }

   @Override
   public String describeHeader() {
      // typeIndex reverses to 3 and the all-ones typeMask leaves it at 3, so the header is entry
      // 3.
      return callSite2((int)(typeIndex & typeMask), (long)typeKey);
   }

   static {
      // Field initializers and this block run in textual order, so every index, key and table size
      // is set before initEncryptedStrings runs at the end.
      errorKeyB = Long.reverse(-6629298651489370112L);
      toStringIndex = Integer.reverse(Integer.MIN_VALUE);
      toStringKeyA = Long.reverse(3842153086847270233L);
      toStringKeyB = Long.reverse(-6629298651489370112L);
      stringIndex = Integer.reverse(1073741824);
      stringMask = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
      stringKey = Long.reverse(-7975292335372911271L);
      typeIndex = Integer.reverse(-1073741824);
      typeMask = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
      typeKey = Long.reverse(-7975292335372911271L);
      flagBits = Integer.reverse(536870912);
      nonZeroFlags = Integer.reverse(Integer.MIN_VALUE);
      zeroFlags = (0 >>> 253 | 0 << ~253 + 1) & ~0;
      trueFlags = (1048576 >>> 116 | 1048576 << ~116 + 1) & ~0;
      falseFlags = (0 >>> 116 | 0 << ~116 + 1) & ~0;
      equalFlags = (256 >>> 168 | 256 << ~168 + 1) & ~0;
      unequalFlags = (0 >>> 24 | 0 << ~24 + 1) & ~0;
      // Rotating Integer.MIN_VALUE right by 189 mod 32 = 29 gives 4, and encodedCount rotates 8192
      // to 4 as well, so both tables have four slots for indices 0 to 3.
      decodedCount = (Integer.MIN_VALUE >>> 189 | Integer.MIN_VALUE << ~189 + 1) & ~0;
      encodedCount = (8192 >>> 75 | 8192 << -75) & ~0;
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initEncryptedStrings();
   }

   // Bootstrap for the string call sites; links them to the static method named a.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the site type passed in, which is what LinkCell.site
         // then compares against the requested type.
         return new MutableCallSite(lookup.findStatic(CaptchaConstants.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderG.unscramble("\u00f5\u0117\u0119\u00f9\u011d\u013c\u0134\u014a\u0136\u0105\u0143\u0139\u0147\u0141\u010a\u012f\u0151\u0150\u0148\u014e\u0148\u011d",
               (byte)39, 65), CaptchaConstants.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any lookup or descriptor failure becomes an unchecked exception that names the
         // requested site and its type. LinkCell.site rewraps it as BootstrapMethodError.
         throw new RuntimeException(MessageTextG.decrypt("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u04a0\u049f\u04af\u04b4\u04a4\u04aa\u04a4\u0473\u04b3\u04a8\u04bb\u0477\u0807\u080c\u07fe\u07e7\u0816\u080e\u0804\u07f0\u081a\u0805\u0813\u081b\u048f",
               (byte)39, 67) + name
               + StringDecoderD.decode("\u0464", (byte)39, 68)
               + type.toString(), e);
      }
   }

   public long getValue() {
      return this.value;
   }

   @Override
   public String describeDetails() {
      // toStringIndex reverses to 1. The key is the same XOR as for the error prefix, so only the
      // index selects the text, which is followed by the decimal value.
      return callSite3((int)toStringIndex, (long)(toStringKeyA ^ toStringKeyB)) + this.getValue();
   }

   /**
    * The fallback is never used, because a value is always present.
    */
   @Override
   public long valueFor(long fallback) {
      return this.getValue();
   }

   @Override
   public int getId() {
      // Integer.reverse(536870912) moves bit 29 to bit 2, so every instance reports 4.
      return flagBits;
   }

   // Found by name through the bootstrap method c; decrypts and caches one string.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Undoes the mixing done by the callers. The 37 and the constant must match what the encoded
      // table was built with, or doFinal fails on padding.
      key = key ^ 37L ^ 0xd67c9f102262a00bL;
      // Only the first request for an index decrypts; later calls return the cached string. The
      // check and the store are not synchronized, so two threads may both decrypt, though they
      // store the same result.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(33 + 35),
                     (byte)(15 + 54),
                     (byte)(59 + 24),
                     (byte)(9 + 38),
                     (byte)(6 + 61),
                     (byte)66,
                     (byte)(44 + 23),
                     (byte)(24 + 23),
                     (byte)(44 + 36),
                     (byte)(5 + 70),
                     (byte)(35 + 32),
                     (byte)(7 + 76),
                     (byte)(35 + 18),
                     (byte)(53 + 27),
                     (byte)(78 + 19),
                     (byte)(68 + 32),
                     (byte)(98 + 2),
                     (byte)(84 + 21),
                     (byte)(102 + 8),
                     (byte)103
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(28 + 41), (byte)83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.reveal("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u018b\u018a\u019a\u019f\u018f\u0195\u018f\u015e\u019e\u0193\u01a6\u0162\u04f2\u04f7\u04e9\u04d2\u0501\u04f9\u04ef\u04db\u0505\u04f0\u04fe\u0506", (byte)75, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text; decoding it gives the cipher bytes, and the plaintext
         // is read as UTF-8.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * T is inferred as RuntimeException at the call site, so any throwable, checked or not, is
    * rethrown unwrapped; the declared return only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Uses LinkCell slot 0. Linking happens on first call, and a LinkageError is cached in the
    * slot, so every later call rethrows that same error.
    */
   private static String callSite0(int index, long key) {
      LinkCell linked = LinkCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types (int, long) to String to match the site type
         // exactly; the casts at each call keep that match.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Slot 1 holds the handle to bootstrap c, shared by all four call sites. A lookup failure is
    * turned into a LinkageError and cached there.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell linked = LinkCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(CaptchaConstants.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as callSite0 but in slot 2, so each text accessor links and caches its own site.
    */
   private static String callSite1(int index, long key) {
      LinkCell linked = LinkCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Slot 3, used for the header text.
    */
   private static String callSite2(int index, long key) {
      LinkCell linked = LinkCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Slot 4, used for the detail prefix; slots 0 to 4 use all five cells.
    */
   private static String callSite3(int index, long key) {
      LinkCell linked = LinkCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static final class LinkCell {
      /**
       * Five slots: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only succeeds on an empty slot, so when threads race the first stored cell
       * wins and every caller gets back that stored cell, not its own.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return cells.get(cell);
      }

      /**
       * A failed link is replayed by throwing the stored error on every get.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are lookup, name and type, so arguments[2] is the requested site type. An Error
       * passes through unchanged; any other throwable becomes BootstrapMethodError.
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
       * Requires a bootstrap taking at least two parameters with a Lookup first. identity of
       * arguments[2] as a class forces the bootstrap result through that type, so a mismatch
       * throws and is wrapped.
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
       * The later checks override the earlier ones, and anything that matches none of them stays
       * IncompatibleClassChangeError. The new error's cause is the exception's own cause when it
       * has one, or else the exception itself.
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
       * The same unchecked-rethrow trick as rethrow, so a throwable from an invoked target reaches
       * the caller with its original type.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
