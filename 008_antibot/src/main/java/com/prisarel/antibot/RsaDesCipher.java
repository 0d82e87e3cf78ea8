/*
 * Provides key parsing and Cipher helpers: public keys from X.509 bytes, private keys from PKCS#8
 * bytes, and byte-array transforms that can Base64-encode or decode at the edges. Algorithm names,
 * transformation names and error messages come from callSite0 to callSite7. Each of these is
 * lazily linked, through the bootstrap c, to a static method of this class taking (int, long) and
 * returning String. The static initializer must finish first: it sets every index, seed and
 * length, sizes the two string arrays, fills encryptedStrings through initStringTable and only
 * then creates secureRandom. The shared publicKey field is set only by loadPublicKey, and the four
 * methods that use it read it as it stands.
 */
package com.prisarel.antibot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaDesCipher {
   static int encryptMode;
   /**
    * Base64 text per slot, filled by initStringTable and read by a(int, long), which decrypts slot
    * index with the key derived from its seed.
    */
   static String[] encryptedStrings;
   static int encryptErrorSiteIndex;
   static int decryptErrorSiteIndex;
   static long decryptSeedB;
   static int publicKeyIndex;
   static int saltSourceOffset;
   static int stringCacheSize;
   static long encryptSeedB;
   static long seedB2;
   static long publicKeySeedB;
   static int privateKeyIndex;
   static int algorithmIndex;
   /**
    * Rotating zero by any distance gives zero, and masking with ~0 keeps every bit, so this field
    * starts at 0.
    */
   static int resourceIndex = (0 >>> 136 | 0 << -136) & ~0;
   static int transformIndex;
   static long decryptSeedA;
   static long publicKeySeedA;
   static int rsaAlgorithmIndex;
   static int rsaTransformIndex;
   static long publicKeySeedC;
   static long privateKeySeedA;
   static int headerLength;
   static long desSeedA;
   static int saltLength;
   static int encryptedStringCount;
   static int paddedLength;
   static long encryptSeedC;
   static int streamIndex;
   static int saltSourceOffset2;
   static long desKeySeed;
   static int nullStreamIndex;
   static long rsaTransformSeed;
   static int decryptMode;
   static int paddedSourceOffset;
   static int paddedTargetOffset;
   static int publicKeyErrorIndex;
   /**
    * Final, so it is assigned exactly once, as the last step of the static initializer;
    * encryptPadded draws its salt bytes from it.
    */
   static final SecureRandom secureRandom;
   /**
    * Cache parallel to encryptedStrings by index: a null slot means not yet decrypted, and a
    * filled slot is returned as it is by later calls, whatever seed they pass.
    */
   static String[] decryptedStrings;
   /**
    * Stays null until loadPublicKey succeeds; the methods that pass it to a Cipher do not load it
    * themselves.
    */
   static PublicKey publicKey;
   static long privateKeySeedB;

   // Indices, seeds, lengths and cipher modes used by the methods below.
   static {
      // Each x >>> n | x << ~n + 1 pair is a right rotation by n, taken mod 32 for int, since ~n +
      // 1 equals -n in two's complement; Integer.reverse and Long.reverse mirror the bit order.
      publicKeyIndex = -1 >>> 114 | -1 << ~114 + 1;
      publicKeySeedA = Long.reverse(-1580070086605432376L);
      // Integer.reverse(0) is 0, so both stream indices address the single element of the
      // singleton list used in loadPublicKey.
      streamIndex = Integer.reverse(0);
      nullStreamIndex = Integer.reverse(0);
      publicKeyErrorIndex = 536870912 >>> 221 | 536870912 << ~221 + 1;
      publicKeySeedB = Long.reverse(-8929944678474081848L);
      publicKeySeedC = Long.reverse(7926335344172072960L);
      algorithmIndex = Integer.reverse(1073741824);
      rsaAlgorithmIndex = -1 >>> 55 | -1 << -55;
      desSeedA = Long.reverse(-1580070086605432376L);
      privateKeyIndex = Integer.reverse(-1073741824);
      privateKeySeedB = Long.reverse(-1580070086605432376L);
      encryptErrorSiteIndex = Integer.reverse(536870912);
      privateKeySeedA = Long.reverse(-8929944678474081848L);
      seedB2 = Long.reverse(7926335344172072960L);
      paddedLength = Integer.reverse(536870912);
      saltLength = (1048576 >>> 18 | 1048576 << -18) & ~0;
      saltSourceOffset = Integer.reverse(0);
      paddedSourceOffset = Integer.reverse(0);
      saltSourceOffset2 = Integer.reverse(0);
      paddedTargetOffset = Integer.reverse(536870912);
      rsaTransformIndex = Integer.reverse(-1610612736);
      rsaTransformSeed = Long.reverse(-1580070086605432376L);
      decryptMode = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
      decryptErrorSiteIndex = 50331648 >>> 23 | 50331648 << ~23 + 1;
      decryptSeedA = Long.reverse(-8929944678474081848L);
      decryptSeedB = Long.reverse(7926335344172072960L);
      headerLength = (64 >>> 228 | 64 << ~228 + 1) & ~0;
      transformIndex = Integer.reverse(-536870912);
      encryptSeedB = Long.reverse(-8929944678474081848L);
      encryptSeedC = Long.reverse(7926335344172072960L);
      encryptMode = 33554432 >>> 56 | 33554432 << -56;
      stringCacheSize = Integer.reverse(268435456);
      encryptedStringCount = (4096 >>> 169 | 4096 << ~169 + 1) & ~0;
      // Both lengths are set above, so the arrays can be allocated here, and they must exist
      // before initStringTable writes into encryptedStrings.
      decryptedStrings = new String[stringCacheSize];
      encryptedStrings = new String[encryptedStringCount];
      // A failure inside initStringTable escapes unchanged through rethrow and fails class
      // initialization, so the class cannot be used afterwards.
      initStringTable();
      secureRandom = new SecureRandom();
   }

   /**
    * Base64 text of encryptWrapped applied to payload with the current publicKey, which
    * loadPublicKey must already have set.
    */
   public static String encodeWithPublicKey(byte[] payload) {
      return encryptToBase64(payload, publicKey);
   }

   /**
    * The KeyFactory algorithm name comes from callSite0; the bytes must be an X.509
    * SubjectPublicKeyInfo encoding or generatePublic throws InvalidKeySpecException.
    */
   public static PublicKey parsePublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return KeyFactory.getInstance(callSite0(algorithmIndex & rsaAlgorithmIndex, desSeedA)).generatePublic(new X509EncodedKeySpec(encoded));
   }

   /**
    * Bootstrap for the call sites: it looks up a static method of this class whose name and
    * descriptor are built from a byte array and Decoder3.decode, adapts it with asType to the
    * requested type and wraps it in a MutableCallSite. The name argument is used only in the error
    * message.
    */
   static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // asType must succeed for the (int, long) String type from callSiteType, or the exception
         // below is thrown, which Linkage.site then turns into a BootstrapMethodError.
         return new MutableCallSite(caller.findStatic(RsaDesCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder3.decode("\u051a\u053c\u053e\u051e\u0542\u0561\u0559\u056f\u055b\u052a\u0568\u055e\u056c\u0566\u052f\u0554\u0576\u0575\u056d\u0573\u056d\u0542", (byte)54, 70), RsaDesCipher.class.getClassLoader()))
            .asType(type));
      } catch (Exception e) {
         // Any lookup or conversion failure becomes a RuntimeException whose message ends with the
         // requested name and type, keeping the cause.
         throw new RuntimeException(CountDecoder.decodeString("\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u0491\u04c4\u04b5\u04c5\u04bf\u049e\u04ba\u04a5\u04bf\u049a\u04be\u04ac\u0144", (byte)54, 66) + name + CountDecoder.decodeText("\u0491", (byte)54, 67) + type.toString(), e);
      }
   }

   /**
    * Bad Base64 text surfaces as IllegalArgumentException from the decoder before any cipher work;
    * otherwise the bytes go to decryptWrapped.
    */
   public static byte[] decodeAndDecrypt(String encoded, Key key) {
      return decryptWrapped(Base64.getDecoder().decode(encoded), key);
   }

   /**
    * Builds a buffer paddedLength bytes longer than data, puts saltLength random bytes at
    * paddedSourceOffset and data at paddedTargetOffset, then runs the result through decryptRaw.
    * Both copies must fit, or arraycopy throws IndexOutOfBoundsException. With a 10-byte data
    * array and paddedLength, saltLength and paddedTargetOffset all 4, the buffer is 14 bytes: salt
    * in 0 to 3, data in 4 to 13.
    */
   public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      byte[] padded = new byte[data.length + paddedLength];
      byte[] salt = new byte[saltLength];
      // Fresh salt on every call, so the same data and key give a different input buffer each
      // time.
      secureRandom.nextBytes(salt);
      // Both source offsets are Integer.reverse(0), which is 0, so the whole salt and the whole
      // data array are copied.
      System.arraycopy(salt, saltSourceOffset, padded, paddedSourceOffset, salt.length);
      System.arraycopy(data, saltSourceOffset2, padded, paddedTargetOffset, data.length);
      return decryptRaw(padded, key);
   }

   /**
    * Same as decodeAndDecrypt with publicKey, so it also needs loadPublicKey to have run.
    */
   public static byte[] decryptWithPublicKey(String encoded) {
      return decodeAndDecrypt(encoded, publicKey);
   }

   /**
    * Returns the plaintext for slot index, decrypting it on first use and caching it in
    * decryptedStrings. The key is the 8 bytes of seed ^ 118 ^ a fixed mask, most significant byte
    * first. A cached slot is returned without looking at seed, so the first seed used for an index
    * decides its value.
    */
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long seedKey = seed ^ 118L ^ 0xea0bf62c4c08c670L;
      // There is no locking: concurrent first calls for one index may each decrypt the slot and
      // store their own result.
      if (decryptedStrings[index] == null) {
         Cipher cipher = null;
         SecretKeyFactory factory = null;

         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(16 + 52),
                     (byte)(66 + 3),
                     (byte)(73 + 10),
                     (byte)(36 + 11),
                     (byte)(30 + 37),
                     (byte)(64 + 2),
                     (byte)(11 + 56),
                     (byte)(3 + 44),
                     80,
                     (byte)(58 + 17),
                     (byte)(56 + 11),
                     (byte)(8 + 75),
                     (byte)(23 + 30),
                     (byte)(77 + 3),
                     (byte)(14 + 83),
                     (byte)(33 + 67),
                     (byte)(32 + 68),
                     (byte)(69 + 36),
                     (byte)(81 + 29),
                     103
                  },
                  StandardCharsets.UTF_8
               )
            );
            factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(25 + 44), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the Cipher or key factory is reported as a RuntimeException
            // without the original cause.
            throw new RuntimeException(ErrorStrings.decode("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08a5\u08d8\u08c9\u08d9\u08d3\u08b2\u08ce\u08b9\u08d3\u08ae\u08d2\u08c0", (byte)67, 69));
         }

         // Splits seedKey big-endian: byte 0 is bits 63 to 56, and for i from 1 to 7 the left
         // shift by 8i drops the higher bytes and >>> 56 brings byte i down. For seedKey
         // 0x0102030405060708 the array is 01 02 03 04 05 06 07 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(seedKey << i * 8 >>> 56));
         }

         // DESKeySpec needs at least 8 bytes, which this array has exactly.
         DESKeySpec spec = new DESKeySpec(keyBytes);
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fixed 8-byte array of zeros, so every slot
         // uses the same IV.
         cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
         // Throws if encryptedStrings[index] is null or its ciphertext has a bad length or
         // padding; nothing is cached then, so a later call tries again.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Runs data through one Cipher call with the transformation from callSite1 and opmode
    * decryptMode; a new Cipher is obtained on every call, so no Cipher instance is shared.
    */
   public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance(callSite1(rsaTransformIndex, rsaTransformSeed));
      cipher.init(decryptMode, key);
      return cipher.doFinal(data);
   }

   /**
    * Lazily loads publicKey from a resource stream named by callSite2, parses it with
    * parsePublicKey and caches it. The stream is closed on both the success and the failure path,
    * as try-with-resources would do. Security and I/O failures become a RuntimeException with the
    * cause attached.
    */
   public static PublicKey loadPublicKey() {
      if (publicKey == null) {
         try {
            // resourceIndex is 0, so the and gives 0 whatever publicKeyIndex holds.
            InputStream input = StreamUtils2.getResourceStream(callSite2(resourceIndex & publicKeyIndex, publicKeySeedA));

            try {
               publicKey = parsePublicKey(StreamUtils2.readAllBytes(input));
            } catch (Throwable thrown) {
               // singletonList accepts only index 0, and nullStreamIndex is 0, so this is a null
               // check on input before closing; the original throwable is rethrown after the
               // close.
               if (Collections.singletonList(input).get(nullStreamIndex) != null) {
                  input.close();
               }
               throw thrown;
            }

            // Same null check on the success path; an IOException from close is wrapped below like
            // a read failure.
            if (Collections.singletonList(input).get(streamIndex) != null) {
               input.close();
            }
         } catch (GeneralSecurityException | IOException e) {
            // The two seeds are combined with XOR before being passed to the call site.
            throw new RuntimeException(callSite3(publicKeyErrorIndex, publicKeySeedB ^ publicKeySeedC), e);
         }
      }

      return publicKey;
   }

   /**
    * PKCS#8 counterpart of parsePublicKey, with the KeyFactory algorithm name from callSite4; the
    * result is returned, not stored.
    */
   public static PrivateKey parsePrivateKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return KeyFactory.getInstance(callSite4(privateKeyIndex, privateKeySeedB)).generatePrivate(new PKCS8EncodedKeySpec(encoded));
   }

   /**
    * Hides checked exceptions from callers: every checked exception encryptPadded declares is a
    * GeneralSecurityException and becomes a RuntimeException with the cause, while unchecked ones
    * such as IndexOutOfBoundsException pass unchanged.
    */
   public static byte[] encryptWrapped(byte[] data, Key key) {
      try {
         return encryptPadded(data, key);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(callSite5(encryptErrorSiteIndex, privateKeySeedA ^ seedB2), e);
      }
   }

   /**
    * Mirror of decryptRaw, using the transformation from callSite6 and opmode encryptMode.
    */
   public static byte[] encryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      Cipher cipher = Cipher.getInstance(callSite6(transformIndex, encryptSeedB ^ encryptSeedC));
      cipher.init(encryptMode, key);
      return cipher.doFinal(data);
   }

   /**
    * Applies decryptWrapped with the cached publicKey; there is no Base64 step.
    */
   public static byte[] decryptPublic(byte[] payload) {
      return decryptWrapped(payload, publicKey);
   }

   /**
    * Same wrapping as encryptWrapped, here around encryptTrimmed, which goes through encryptRaw.
    */
   public static byte[] decryptWrapped(byte[] data, Key key) {
      try {
         return encryptTrimmed(data, key);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(callSite7(decryptErrorSiteIndex, decryptSeedA ^ decryptSeedB), e);
      }
   }

   /**
    * Applies encryptWrapped with the cached publicKey and returns raw bytes, unlike
    * encodeWithPublicKey.
    */
   public static byte[] encryptPublic(byte[] payload) {
      return encryptWrapped(payload, publicKey);
   }

   /**
    * The chain is encryptWrapped, then encryptPadded, then decryptRaw; the resulting bytes become
    * padded Base64 text.
    */
   public static String encryptToBase64(byte[] data, Key key) {
      return Base64.getEncoder().encodeToString(encryptWrapped(data, key));
   }

   /**
    * Fills encryptedStrings from the decode helpers and runs from the static initializer. It also
    * derives a DES key from desKeySeed the same way as a(int, long), but without the extra 118
    * mask, and initializes a Cipher with it. Any Throwable is rethrown unchanged through rethrow.
    */
   static void initStringTable() {
      try {
         desKeySeed = 1412324803388262433L;
         long seedKey = desKeySeed ^ 0xea0bf62c4c08c670L;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)(66 + 2),
                  (byte)(59 + 10),
                  (byte)(32 + 51),
                  (byte)(42 + 5),
                  (byte)(8 + 59),
                  66,
                  (byte)(42 + 25),
                  (byte)(29 + 18),
                  (byte)(51 + 29),
                  (byte)(10 + 65),
                  (byte)(62 + 5),
                  (byte)(67 + 16),
                  53,
                  (byte)(72 + 8),
                  (byte)(37 + 60),
                  (byte)(33 + 67),
                  (byte)(55 + 45),
                  (byte)(14 + 91),
                  (byte)(71 + 39),
                  (byte)(11 + 92)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(26 + 42), 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(seedKey << i * 8 >>> 56));
         }

         DESKeySpec spec = new DESKeySpec(keyBytes);
         cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
         int size = 1;

         for (int round = 0; round < size; round++) {
            switch (round) {
               case 0:
                  // Writes slots 0 to 7, so encryptedStrings must hold at least eight entries or
                  // an ArrayIndexOutOfBoundsException reaches the catch below.
                  encryptedStrings[0] = ConfigStrings.decode(
                     "\u04d5\u04d8\u04e0\u04b0\u04e1\u04c9\u04a7\u04b5\u04dd\u04a8\u04ee\u04a9\u04e9\u04e3\u04c9\u04aa\u04f1\u04e2\u04ae\u04b2\u04b1\u04d2\u04bf\u04c0", (byte)61, 68
                  );
                  encryptedStrings[1] = Decoder8.decode(
                     "\u055c\u0554\u0542\u055e\u0564\u0562\u0564\u0546\u0554\u054b\u0567\u053d\u0566\u0553\u055b\u0560\u0539\u0577\u0544\u0571\u053e\u0541\u0575\u0559\u056a\u0563\u0549\u057c\u0548\u057f\u0582\u0580\u058b\u0549\u0594\u0561\u0561\u0590\u0562\u056d\u0566\u0563\u0574\u0561",
                     (byte)61,
                     70
                  );
                  encryptedStrings[2] = CipherMessageDecoder.decode("\u015a\u013c\u016b\u012e\u0147\u014d\u0149\u0172\u0143\u016f\u0133\u0141", (byte)61, 65);
                  encryptedStrings[3] = ExceptionStrings.decode("\u015a\u013c\u016b\u012e\u0147\u014d\u0149\u0172\u0143\u016f\u0133\u0141", (byte)61, 65);
                  encryptedStrings[4] = StringDecoder10.decode(
                     "\u04cf\u04c7\u04b5\u04d1\u04d7\u04d5\u04d7\u04b9\u04c7\u04be\u04dc\u04e8\u04ad\u04f1\u04ec\u04af\u04e9\u04ef\u04b5\u04cb\u04ea\u04d2\u04b2\u04c4\u04d1\u04d0\u04b1\u04ed\u04d1\u04cb\u04c0\u04f0\u04ee\u04e4\u04f1\u0504\u04fd\u04c1\u04fd\u04cb\u04df\u04ef\u04eb\u04d4",
                     (byte)61,
                     67
                  );
                  encryptedStrings[5] = Decoder6.decode("\u015a\u013c\u016b\u012e\u0147\u014d\u0149\u0172\u0143\u016f\u0133\u0141", (byte)61, 65);
                  encryptedStrings[6] = Decoder15.decode(
                     "\u04cf\u04c7\u04b5\u04d1\u04d7\u04d5\u04d7\u04b9\u04c7\u04be\u04d9\u04cb\u04f1\u04ed\u04f1\u04f3\u04ec\u04d0\u04ea\u04c3\u04eb\u04d2\u04b6\u04c6\u04ef\u04fb\u04b8\u04e0\u04d0\u04f3\u04cc\u0502\u04dd\u04be\u0500\u04f1\u04f5\u04c4\u04c1\u04dd\u04dc\u04fb\u04ce\u04d4",
                     (byte)61,
                     68
                  );
                  encryptedStrings[7] = DecryptorA.decode("\u04cd\u04af\u04de\u04a1\u04ba\u04c0\u04bc\u04e5\u04b6\u04e2\u04a6\u04b4", (byte)61, 67);
                  break;
               case 1:
                  encryptedStrings[0] = ChatStrings.decode(
                     "\u0562\u0565\u056d\u053d\u056e\u0556\u0534\u0542\u056a\u0535\u057d\u0552\u0572\u0538\u056d\u0582\u0577\u057d\u0563\u0542\u0555\u0575\u054c\u054d", (byte)61, 69
                  );
                  encryptedStrings[1] = Decoder10.decode(
                     "\u055c\u0554\u0542\u055e\u0564\u0562\u0564\u0546\u0554\u054b\u0567\u053d\u0566\u0553\u055b\u0560\u0539\u0577\u0544\u0571\u053e\u0541\u0575\u0559\u056a\u0563\u0549\u057c\u0548\u057f\u0582\u0580\u054a\u056f\u056a\u0554\u0573\u058d\u0553\u058c\u0554\u0597\u056d\u0588\u059b\u0590\u056b\u0590\u0562\u0571\u0579\u0586\u0574\u056f\u056c\u056d",
                     (byte)61,
                     70
                  );
                  encryptedStrings[2] = MessageDecoderF.decode("\u04c5\u04d4\u049d\u04c0\u04b2\u04bf\u04ba\u04e1\u04c9\u04aa\u04b7\u04b4", (byte)61, 67);
                  encryptedStrings[3] = StringDecoder1.decode("\u056a\u0543\u0569\u0573\u0571\u0549\u056a\u054b\u056e\u0553\u0548\u0541", (byte)61, 70);
                  encryptedStrings[4] = Decryptor.decode(
                     "\u04cf\u04c7\u04b5\u04d1\u04d7\u04d5\u04d7\u04b9\u04c7\u04be\u04dc\u04e8\u04ad\u04f1\u04ec\u04af\u04e9\u04ef\u04b5\u04cb\u04ea\u04d2\u04b2\u04c4\u04d1\u04d0\u04b1\u04ed\u04d1\u04cb\u04c0\u04f0\u04e5\u04c3\u04c4\u0503\u04c5\u0507\u04d6\u04fc\u050d\u04ec\u04ca\u04d4",
                     (byte)61,
                     68
                  );
                  encryptedStrings[5] = StringDecoder1.decode("\u0532\u0565\u054e\u0544\u0541\u056c\u054c\u0558\u0566\u0552\u053b\u0541", (byte)61, 70);
                  encryptedStrings[6] = DescriptorDecoder.decode(
                     "\u055c\u0554\u0542\u055e\u0564\u0562\u0564\u0546\u0554\u054b\u0566\u0558\u057e\u057a\u057e\u0580\u0579\u055d\u0577\u0550\u0578\u055f\u0543\u0553\u057c\u0588\u0545\u056d\u055d\u0580\u0559\u058f\u0567\u0551\u057c\u054b\u0552\u056b\u0593\u056f\u0575\u0570\u059a\u0561",
                     (byte)61,
                     70
                  );
                  encryptedStrings[7] = MessageDecoderF.decodeString("\u04a4\u04d3\u04a3\u04bb\u04d6\u04a8\u04a8\u04b6\u04a3\u04ad\u04b7\u04b4", (byte)61, 68);
                  break;
               case 2:
                  encryptedStrings[0] = DecryptorA.decodeString("\u0129\u0146\u0172\u016f\u0141\u0168\u012e\u0174\u014e\u0179\u0133\u014e\u016a\u0171\u0172\u0157\u0177\u017a\u0142\u0159\u0159\u017b\u0179\u0178\u0147\u0145\u0159\u016a\u0185\u016c\u0168\u0149", (byte)61, 66);
                  break;
               case 4:
                  encryptedStrings[0] = CountDecoder.decode("\u016a\u013d\u015c\u0132\u0133\u0160\u0147\u0131\u016f\u0146\u0177\u014f\u015e\u016c\u0178\u017e\u015e\u014f\u0141\u017b\u0138\u015a\u017b\u0163\u0161\u0182\u0167\u015f\u0176\u015c\u014f\u0179", (byte)61, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow never returns; writing throw lets the compiler treat this path as ending.
         throw rethrow(thrown);
      }
   }

   /**
    * Runs encryptRaw and drops the first headerLength bytes. If the output is shorter than
    * headerLength, copyOfRange throws IllegalArgumentException, and if the lengths are equal the
    * result is empty. For a 20-byte output and a headerLength of 4, bytes 4 to 19 are returned, 16
    * in all.
    */
   public static byte[] encryptTrimmed(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      byte[] encrypted = encryptRaw(data, key);
      return Arrays.copyOfRange(encrypted, headerLength, encrypted.length);
   }

   /**
    * The unchecked cast to T is erased, so any throwable, checked or not, leaves this method
    * unchanged without a matching throws clause; the RuntimeException return type only lets
    * callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Each call site is linked once through c(...) and then resolves the cached string.
   private static String callSite0(int index, long seed) {
      // Cell 0 holds this site, and a null cell means it is not linked yet. A LinkageError from
      // linking is cached too, so every later call rethrows it from get() without retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Linkage.site calls c with this class's lookup, the name and the (int, long) String
            // type, and checks that the returned target has exactly that type; keep stores only
            // the first result if two threads race.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the static types at the call to match exactly, so the String cast and
         // the int and long arguments must stay as written.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked exceptions included, without wrapping
         // it.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle for c; a missing or inaccessible c is turned into the matching
    * LinkageError by failure, and that error is cached.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // bootstrapType must match the signature of c exactly, (Lookup, String, MethodType)
            // returning Object, or findStatic throws NoSuchMethodException.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RsaDesCipher.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type each call site must have; Linkage.site compares it with the target's type.
    */
   private static MethodType callSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String callSite1(int index, long seed) {
      // Same scheme as callSite0 using cell 2; callSite2 to callSite7 use cells 3 to 8, so the
      // array in Linkage needs nine cells.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite2(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite3(int index, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // The name differs from the other sites, but c uses the name only in its error
            // message, so this links to the same target.
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite4(int index, long seed) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite5(int index, long seed) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite6(int index, long seed) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String callSite7(int index, long seed) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Caches linked call sites and handles, or the error raised while linking them.
   private static final class Linkage {
      /**
       * Nine cells: 0 for callSite0, 1 for the bootstrap handle, 2 to 8 for callSite1 to
       * callSite7. Cells are written once and never cleared.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null keeps the first value stored; the return reads the cell back, so a
       * losing thread uses the winner's entry rather than its own.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown again on every access rather than linking again.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2].
       * Errors pass through as they are; any other throwable, including the RuntimeException from
       * c, is wrapped in a BootstrapMethodError, which is a LinkageError that the callers cache.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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

      /**
       * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
       * and passes the result through an identity handle for the class in arguments[2], which
       * casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
       * as it is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
       * map to their Error counterparts, and anything else maps to IncompatibleClassChangeError.
       * The new error's cause is the original cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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
       * The same erased-cast rethrow as the outer rethrow, used to pass a call site target's
       * throwable on unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
