/*
 * Five ordered step constants paired with a static, per-index cache of strings decrypted with DES
 * in CBC-style use of an IV. isFlagged reads bit 0 of flagsA for the three STEP constants and bit
 * 0 of flagsB for INITIAL and PENDING. decryptString derives an eight-byte key from a long and
 * decrypts the Base64 entry at an index, storing the text so later calls return it without
 * decrypting again.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public enum DesStringDecoder {
   INITIAL,
   PENDING,
   STEP_ONE,
   STEP_TWO,
   STEP_THREE;

   private static DesStringDecoder[] steps;
   private static int flagsA;
   private static int flagsB;
   private static String[] decryptedStrings;
   private static String[] encodedStrings;
   private static String[] stringNames;
   private static String[] stringValues;
   private static long keyCounterC;
   private static int keyCounterA;
   private static int keyCounterB;
   private static int keyCounterE;
   private static long keyCounterF;
   private static long keyCounterG;
   private static int keyCounterH;
   private static int keyCounterI;
   private static long keyCounterJ;
   private static long keyCounterK;
   private static int keyCounterL;
   private static int keyCounterM;
   private static int keyCounterN;
   private static long keyCounterO;
   private static int keyCounterP;
   private static int keyCounterQ;
   private static long keyCounterR;
   private static int keyCounterT;
   private static int keyCounterV;
   private static int keyCounterX;
   private static long keyCounterZ;
   private static int keyCounterAb;
   private static int keyCounterAe;
   private static long keyCounterAg;
   private static int keyCounterAi;
   private static int keyCounterAj;
   private static long keyCounterAk;
   private static int keyCounterAm;
   private static int keyCounterAn;
   private static int keyCounterAo;
   private static int keyCounterAp;
   private static int keyCounterAq;
   private static int keyCounterAr;
   private static int keyCounterAs;
   private static int keyCounterAu;
   private static int keyCounterAw;

   public boolean isFlagged() {
      return (Object) this != DesStringDecoder.STEP_ONE && (Object) this != DesStringDecoder.STEP_TWO
            && (Object) this != DesStringDecoder.STEP_THREE ? (DesStringDecoder.flagsB & 1) != 0
            : (DesStringDecoder.flagsA & 1) != 0;
   }

   private static String decryptString(final int idx, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed values before use, so the same index and key
      // always give the same DES key.
      long realKey = key ^ 0x5bL ^ 0xe0ad38122c140a09L;
      if (DesStringDecoder.decryptedStrings[idx] == null) {
         Cipher cipher = null;

         SecretKeyFactory skf;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception var10) {
            // Failure to create the cipher or key factory becomes a RuntimeException; key and
            // padding errors from the later steps are thrown as the declared checked exceptions.
            throw new RuntimeException(Decryptor.decrypt("", (byte)8, 69));
         }

         // The DES key is the 8 bytes of the derived long, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(realKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Shifting left by i*8 drops the higher bytes and the unsigned shift by 56 keeps the
            // next one, so a key of 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[i] = (byte)((int)(realKey << i * 8 >>> 56));
         }

         SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, the DES block size.
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry, decrypts it and reads the plain bytes as UTF-8.
         DesStringDecoder.decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(DesStringDecoder.encodedStrings[idx])), StandardCharsets.UTF_8);
      }

      return DesStringDecoder.decryptedStrings[idx];
   }
}
