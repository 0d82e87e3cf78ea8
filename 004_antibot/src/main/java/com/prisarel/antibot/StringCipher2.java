/*
 * Builds this class's text constants and a profile table when the class initializes, and decrypts
 * Base64 ciphertext strings on demand with a cache per index. The static initializer fills
 * encryptedStrings first. It then calls the stringSite methods, which forward each (index, key)
 * pair through a lazily linked MutableCallSite to a decrypting method of this class. Each linked
 * call site, the bootstrap handle and any linkage failure are stored once in a fixed slot of
 * CallSiteLink.cells. The resulting strings feed two constants and three AuthProfile entries,
 * which hasSpec and specsOf pass to a ClassLoaderFactory.
 */
package com.prisarel.antibot;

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
 * All state is static and set once during class initialization; the stringSite methods and a share
 * the cache arrays and the CallSiteLink slots.
 */
public class StringCipher2 {
   /**
    * Set in the static initializer from stringSite1, with the key formed by XOR of keyF and keyG.
    */
   public static final String SHARED_TEXT;
   private static final String INTERNAL_TEXT;
   /**
    * The int and long fields from here to indexAv serve as index and key arguments in the static
    * initializer; several long keys are built by XOR of two fields.
    */
   private static int seedC;
   private static long keyD;
   private static int seedE;
   private static long keyF;
   private static long keyG;
   private static int maskH;
   private static int idxI;
   private static int offsetJ;
   private static long keyK;
   private static long keyL;
   private static int offsetM;
   private static long keyN;
   private static long keyO;
   private static int offsetP;
   private static long keyQ;
   private static int offsetR;
   private static long keyS;
   private static long keyT;
   private static int flagU;
   private static int indexV;
   private static int offsetW;
   private static int maskX;
   private static int maskY;
   private static long keyZ;
   private static int sizeAa;
   private static long keyAb;
   private static long keyAc;
   private static int maskAd;
   private static int maskAe;
   private static long keyAf;
   private static int offsetAg;
   private static long keyAh;
   private static long keyAi;
   private static int flagAj;
   private static int indexAk;
   private static int indexAl;
   private static int sizeAm;
   private static long keyAn;
   private static int offsetAo;
   private static long keyAp;
   private static int offsetAq;
   private static long keyAr;
   private static int offsetAs;
   private static long keyAt;
   private static int flagAu;
   private static int indexAv;
   /**
    * One slot per string index; null means that index has not been decrypted yet.
    */
   private static String[] decryptedCache;
   /**
    * Base64 ciphertexts indexed like decryptedCache, filled in the static initializer before any
    * string site is called.
    */
   private static String[] encryptedStrings;
   /**
    * Holds the AuthProfile entries; the same array reference goes to every ClassLoaderFactory
    * call.
    */
   private static final FileStorage[] profiles;

   // Resolved by name through the bootstrap method.
   private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed values, so the effective key differs from the
      // argument, and both call sites and ciphertexts must agree on this derivation.
      j ^= 2L;
      j ^= 0x4c05a2a5a4e69678L;
      // Decryption runs only on a cache miss; later calls for the same index return the stored
      // string even if a different key is passed.
      if (decryptedCache[i] == null) {
         Cipher c;
         SecretKeyFactory s;
         try {
            // Any lookup failure is replaced by a RuntimeException, so the cause of the failed
            // lookup is not kept.
            c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            s = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecryptorF.decode("", (byte)122, 65));
         }

         // Splits the long into eight bytes, most significant first; for j = 0x0102030405060708
         // the bytes are 1,2,3,4,5,6,7,8.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(j >>> 56));

         for(int idx = 1; idx < 8; ++idx) {
            // Shifting left by idx*8 moves byte idx to the top, and >>> 56 brings it down to the
            // low eight bits.
            keyBytes[idx] = (byte)((int)(j << idx * 8 >>> 56));
         }

         // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the same
         // text.
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE; the DESKeySpec reads the first eight key bytes.
         c.init(2, s.generateSecret(new DESKeySpec(keyBytes)), iv);
         // Malformed Base64 throws IllegalArgumentException from the decoder; cipher failures
         // surface as the declared checked exceptions.
         String ret = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
         decryptedCache[i] = ret;
      }

      return decryptedCache[i];
   }

   static {
      // Fields are set through Integer.reverse, Long.reverse and bit rotations; reversing twice
      // restores a value, so the stored numbers are the reversed forms of the literals.
      seedC = Integer.reverse(0);
      keyD = Long.reverse(-1384185160369105775L);
      seedE = Integer.reverse(Integer.MIN_VALUE);
      keyF = Long.reverse(-5995871178796493679L);
      keyG = Long.reverse(4611686018427387904L);
      maskH = Integer.reverse(-1073741824);
      idxI = Integer.reverse(0);
      // x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and int shifts use
      // only the low five bits; for n = 89 this is a rotation by 89 & 31 = 25.
      offsetJ = 67108864 >>> 89 | 67108864 << ~89 + 1;
      keyK = Long.reverse(-5995871178796493679L);
      keyL = Long.reverse(4611686018427387904L);
      offsetM = Integer.reverse(-1073741824);
      keyN = Long.reverse(-5995871178796493679L);
      keyO = Long.reverse(4611686018427387904L);
      offsetP = 67108864 >>> 152 | 67108864 << ~152 + 1;
      keyQ = Long.reverse(-1384185160369105775L);
      // AND with ~0, which is all one bits, leaves the rotated value unchanged.
      offsetR = (1073741825 >>> 254 | 1073741825 << ~254 + 1) & ~0;
      keyS = Long.reverse(-5995871178796493679L);
      keyT = Long.reverse(4611686018427387904L);
      // Rotating zero by any distance gives zero.
      flagU = 0 >>> 83 | 0 << -83;
      indexV = Integer.reverse(0);
      offsetW = (134217728 >>> 59 | 134217728 << ~59 + 1) & ~0;
      maskX = Integer.reverse(1610612736);
      maskY = Integer.reverse(-1);
      keyZ = Long.reverse(-1384185160369105775L);
      sizeAa = 896 >>> 71 | 896 << -71;
      keyAb = Long.reverse(-5995871178796493679L);
      keyAc = Long.reverse(4611686018427387904L);
      maskAd = (4096 >>> 9 | 4096 << -9) & ~0;
      maskAe = (-1 >>> 138 | -1 << -138) & ~0;
      keyAf = Long.reverse(-1384185160369105775L);
      offsetAg = Integer.reverse(-1879048192);
      keyAh = Long.reverse(-5995871178796493679L);
      keyAi = Long.reverse(4611686018427387904L);
      flagAj = Integer.reverse(0);
      indexAk = Integer.reverse(0);
      indexAl = Integer.reverse(1073741824);
      sizeAm = (5120 >>> 169 | 5120 << ~169 + 1) & ~0;
      keyAn = Long.reverse(-1384185160369105775L);
      offsetAo = Integer.reverse(-805306368);
      keyAp = Long.reverse(-1384185160369105775L);
      offsetAq = Integer.reverse(805306368);
      keyAr = Long.reverse(-1384185160369105775L);
      offsetAs = (851968 >>> 48 | 851968 << -48) & ~0;
      keyAt = Long.reverse(-1384185160369105775L);
      flagAu = 0 >>> 213 | 0 << -213;
      indexAv = (0 >>> 69 | 0 << ~69 + 1) & ~0;
      // numberOfIds sizes the decryption cache and numStrings sizes the ciphertext table; a
      // indexes both with the same i, so every index used must be below both lengths.
      int numberOfIds = (29360128 >>> 213 | 29360128 << -213) & ~0;
      int numStrings = Integer.reverse(1879048192);
      decryptedCache = new String[numberOfIds];
      encryptedStrings = new String[numStrings];

      // Any failure here reaches rethrow, and the JVM wraps a non-Error thrown from a static
      // initializer in ExceptionInInitializerError, so the class cannot be used afterwards.
      try {
         long data = 0L;
         // The key long starts at zero and is XORed twice, in the same way a derives its key.
         data ^= -8563406449617251531L;
         data ^= 0x4c05a2a5a4e69678L;
         Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory s = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(data >>> 56));

         for(int idx = 1; idx < 8; ++idx) {
            keyBytes[idx] = (byte)((int)(data << idx * 8 >>> 56));
         }

         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // This cipher is built and initialized for decryption with the same key and IV layout as
         // in a.
         c.init(2, s.generateSecret(new DESKeySpec(keyBytes)), iv);
         int passes = 1;

         // Fills encryptedStrings slot by slot from helper decoders, each given an empty string, a
         // byte and an int.
         for(int i1 = 0; i1 < passes; ++i1) {
            switch(i1) {
            case 0:
               encryptedStrings[0] = StringDecoderH.reveal("", (byte)79, 70);
               encryptedStrings[1] = CipherStringDecoderE.resolve("", (byte)79, 69);
               encryptedStrings[2] = StringDecoderH.resolve("", (byte)79, 69);
               encryptedStrings[3] = StringTableA.resolve("", (byte)79, 69);
               encryptedStrings[4] = CipherStringDecoderC.unwrap("", (byte)79, 66);
               encryptedStrings[5] = ErrorMessageDecoder.reveal("", (byte)79, 70);
               encryptedStrings[6] = StringDecoderI.reveal("", (byte)79, 70);
               encryptedStrings[7] = StringDecoderC3.decode("", (byte)79, 65);
               encryptedStrings[8] = ReflectionUtil.unmask("", (byte)79, 67);
               encryptedStrings[9] = ReflectionUtil.decode("", (byte)79, 65);
               encryptedStrings[10] = CaptchaTexts.unwrap("", (byte)79, 66);
               encryptedStrings[11] = StringDecoderB.unpack("", (byte)79, 68);
               encryptedStrings[12] = StringDecoderC.decode("", (byte)79, 65);
               encryptedStrings[13] = StringDecoderI.unpack("", (byte)79, 68);
               break;
            case 1:
               encryptedStrings[0] = ErrorMessages.resolve("", (byte)79, 69);
               encryptedStrings[1] = StringDecoderC3.reveal("", (byte)79, 70);
               encryptedStrings[2] = StringDecoderE.resolve("", (byte)79, 69);
               encryptedStrings[3] = StringDecoder10.unmask("", (byte)79, 67);
               encryptedStrings[4] = ErrorMessageDecoder.resolve("", (byte)79, 69);
               encryptedStrings[5] = StringDecoderG.unwrap("", (byte)79, 66);
               encryptedStrings[6] = StringDecoderC.resolve("", (byte)79, 69);
               encryptedStrings[7] = StringDecoderK.resolve("", (byte)79, 69);
               encryptedStrings[8] = StringDecoderC3.unmask("", (byte)79, 67);
               encryptedStrings[9] = StringDecoder9.resolve("", (byte)79, 69);
               encryptedStrings[10] = DescriptorTexts.resolve("", (byte)79, 69);
               encryptedStrings[11] = CaptchaTexts.resolve("", (byte)79, 69);
               encryptedStrings[12] = StringDecryptorP.decode("", (byte)79, 65);
               encryptedStrings[13] = StringDecoderB.resolve("", (byte)79, 69);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderI.unmask("", (byte)79, 67);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderE.reveal("", (byte)79, 70);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets checked throwables leave the initializer without being declared.
         throw rethrow(thrown);
      }

      // Must run after encryptedStrings is filled, because the call sites end in the decryptor
      // that reads that table.
      INTERNAL_TEXT = stringSite0((int)seedC, keyD);
      SHARED_TEXT = stringSite1((int)seedE, (long)keyF ^ (long)keyG);
      // The array length comes from maskH; the three indices written below must lie inside it.
      FileStorage[] profileArray = new FileStorage[maskH];
      // Each AuthProfile gets four site-resolved strings, a boolean that is true when its flag
      // field is nonzero, and an EncodedText array whose length comes from a field.
      profileArray[idxI] = new AuthProfile(stringSite2((int)offsetJ, (long)keyK ^ (long)keyL), stringSite3((int)offsetM, (long)keyN ^ (long)keyO), stringSite4((int)offsetP, keyQ), stringSite5((int)offsetR, (long)keyS ^ (long)keyT), flagU != 0, new EncodedText[indexV]);
      // The slot and the first string's index are each the AND of two mask fields.
      profileArray[offsetW] = new AuthProfile(stringSite6((int)maskX & (int)maskY, keyZ), stringSite7((int)sizeAa, (long)keyAb ^ (long)keyAc), stringSite8((int)maskAd & (int)maskAe, keyAf), stringSite9((int)offsetAg, (long)keyAh ^ (long)keyAi), flagAj != 0, new EncodedText[indexAk]);
      profileArray[indexAl] = new AuthProfile(stringSite10((int)sizeAm, keyAn), stringSite11((int)offsetAo, keyAp), stringSite12((int)offsetAq, keyAr), stringSite13((int)offsetAs, keyAt), flagAu != 0, new EncodedText[indexAv]);
      // Assigned only after all three entries are set, so hasSpec and specsOf see a complete
      // array.
      profiles = profileArray;
   }

   /**
    * Generic erasure turns the cast to T into a no-op, so any throwable passes unchecked; the
    * RuntimeException return type only lets callers write throw rethrow(t), and the method never
    * returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Delegates the match to the factory, giving it the shared profiles array.
    */
   public static boolean hasSpec(ClassLoaderFactory loader) {
      return loader.matchesAny(profiles);
   }

   /**
    * Delegates loader creation to the factory, giving it the same shared profiles array.
    */
   public static ByteArrayClassLoader specsOf(ClassLoaderFactory loader) {
      return loader.createLoader(profiles);
   }

   /**
    * Finds a static method of this class whose name and descriptor are computed at run time. It
    * adapts that method to the requested type with asType and wraps it in a MutableCallSite.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         String key = new String(new byte[]{97}, StandardCharsets.UTF_8);
         String src = StringDecoderK.decode("", (byte)108, 65);
         Class cls = StringCipher2.class;
         // Loading the descriptor with this class's loader lets any types named in it resolve
         // against this class.
         return new MutableCallSite(caller.findStatic((Class<?>)cls, key, MethodType.fromMethodDescriptorString(src, cls.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The failure message appends the requested name and type, and the original exception is
         // kept as the cause.
         throw new RuntimeException(StringDecoderC.reveal("", (byte)108, 70) + name + DescriptorDecoder2.decode("", (byte)108, 65) + type.toString(), e);
      }
   }

   /**
    * Links on first use the call site in cell 14, then forwards index and key to its target; every
    * stringSite method follows this pattern with its own cell.
    */
   private static String stringSite13(int index, long key) {
      int cell = 14;
      // A non-null cell holds either a linked call site or a stored linkage failure, so both cases
      // skip relinking.
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            // If two threads race, keep stores only the first result and both use the stored one.
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored as well, so each later call rethrows the same error
            // without retrying.
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         // invokeExact needs the target to be exactly (int, long)String, which CallSiteLink.site
         // checks while linking.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Throwables from the target pass through unwrapped and undeclared.
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same as stringSite13, using cell 13.
    */
   private static String stringSite12(int index, long key) {
      int cell = 13;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 12.
    */
   private static String stringSite11(int index, long key) {
      int cell = 12;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 11.
    */
   private static String stringSite10(int index, long key) {
      int cell = 11;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 10.
    */
   private static String stringSite9(int index, long key) {
      int cell = 10;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 9.
    */
   private static String stringSite8(int index, long key) {
      int cell = 9;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 8.
    */
   private static String stringSite7(int index, long key) {
      int cell = 8;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 7.
    */
   private static String stringSite6(int index, long key) {
      int cell = 7;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 6.
    */
   private static String stringSite5(int index, long key) {
      int cell = 6;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 5.
    */
   private static String stringSite4(int index, long key) {
      int cell = 5;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 4.
    */
   private static String stringSite3(int index, long key) {
      int cell = 4;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 3.
    */
   private static String stringSite2(int index, long key) {
      int cell = 3;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 2; cell 1 belongs to bootstrapHandle, which is why the numbers skip
    * one here.
    */
   private static String stringSite1(int index, long key) {
      int cell = 2;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, using cell 0; it is the first site called by the static initializer.
    */
   private static String stringSite0(int index, long key) {
      int cell = 0;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(cell, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * The (int, long)String type that every string site's call site target must match.
    */
   private static MethodType stringSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Resolves the bootstrap method handle once and keeps it in cell 1, shared by all string sites.
    */
   private static MethodHandle bootstrapHandle() {
      int cell = 1;
      CallSiteLink linked = (CallSiteLink)CallSiteLink.cells.get(cell);
      if (linked == null) {
         try {
            // The lookup takes the bootstrapType signature (Lookup, String, MethodType)Object.
            linked = CallSiteLink.keep(cell, MethodHandles.lookup().findStatic(StringCipher2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException problem) {
            // A reflective failure is turned into the matching LinkageError through failure, so
            // get rethrows it like an error raised during linking.
            linked = CallSiteLink.keep(cell, null, CallSiteLink.failure(problem));
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(cell, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The bootstrap signature: caller lookup, site name and requested type, returning the call site
    * as Object.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * An immutable holder that stores either a value or the LinkageError met while producing it.
    */
   private static final class CallSiteLink {
      /**
       * Fifteen slots: cell 0 and cells 2 to 14 for the fourteen string sites, and cell 1 for the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(15);
      final Object value;
      final LinkageError error;

      CallSiteLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first stored result wins; the return value is re-read so
       * losers get the winner's holder.
       */
      static CallSiteLink keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLink)null, new CallSiteLink(value, error));
         return (CallSiteLink)cells.get(cell);
      }

      /**
       * Rethrows the stored error on each access instead of returning a value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) as frame. It then requires a CallSite whose
       * target type equals frame[2], the requested MethodType.
       */
      static Object site(MethodHandle bootstrap, Object... frame) {
         try {
            Object site = bootstrap.invokeWithArguments(frame);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(frame[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup. It passes the
       * result through an identity handle for the class in frame[2], so a result of the wrong type
       * throws.
       */
      static Object constant(MethodHandle bootstrap, Object... frame) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)frame[2]).invoke(bootstrap.invokeWithArguments(frame));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError: its cause when that is already one,
       * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, and
       * IncompatibleClassChangeError for the rest.
       */
      static LinkageError failure(ReflectiveOperationException problem) {
         if (problem.getCause() instanceof LinkageError) {
            return (LinkageError)problem.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
               error = new IllegalAccessError(problem.getMessage());
            }

            if (problem instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(problem.getMessage());
            }

            if (problem instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(problem.getMessage());
            }

            // The new error's cause is the original cause when there is one, or else the
            // reflective exception itself.
            error.initCause(problem.getCause() == null ? problem : problem.getCause());
            return error;
         }
      }

      /**
       * Works like rethrow: it throws its argument unchecked and never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
