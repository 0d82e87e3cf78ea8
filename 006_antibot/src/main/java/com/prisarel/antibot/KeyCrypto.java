/*
 * Loads public and private keys from encoded bytes or a file, and encrypts and decrypts byte
 * arrays with a given Key, adding a random prefix before encryption and stripping a prefix after
 * decryption. Algorithm names and error messages are not literals. Each one comes from a
 * resolveName method that links a CallSite once through bootstrap; its target is a(int, long),
 * which decrypts one entry of encryptedStrings and caches it in decryptedCache. The static
 * initializer must run first: it sets the numeric fields, sizes both string arrays and fills
 * encryptedStrings. CallSiteCache holds, per slot, either the linked object or the LinkageError
 * from linking.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyCrypto {
   /**
    * Each int and long field below is either a mask or seed combined before a resolveName call, or
    * a size or offset used in the byte work; they are set in the static block or in field
    * initializers.
    */
   private static int pubKeyOffset;
   private static long keyFactoryAlgA;
   private static long stringKeySeed;
   private static int cipherAlgSeed;
   private static int blockCipherMaskB;
   private static int pubKeyAlgMask = 0 >>> 138 | 0 << ~138 + 1;
   private static int privKeyMask;
   private static int saltDestOffset;
   private static int saltLength;
   private static int cipherAlgMask;
   private static int keyFactoryMask;
   private static long cipherNameSeed;
   private static long keyFactorySeed;
   private static int cipherMode;
   /**
    * Filled lazily by a(int, long): slot i holds the plain text of encryptedStrings[i] once it is
    * first asked for, and null means not yet decrypted.
    */
   private static String[] decryptedCache;
   private static int decryptErrorMask;
   private static long blockCipherSeed;
   private static int minDecryptLength;
   private static int pubKeyMask = -1 >>> 246 | -1 << -246;
   private static int decryptedCacheSize;
   private static int readBufferSize;
   private static long decryptErrorSeed;
   private static int saltSrcOffset;
   private static int encryptErrorMask;
   private static int payloadDestOffset;
   private static int paddedLengthExtra;
   private static long encryptErrorSeed;
   private static int zeroOffset;
   private static long encryptErrorKey;
   private static int decryptedStartOffset;
   private static long keyFactoryAlgB = Long.reverse(3016323121394334329L);
   private static int lengthErrorMask;
   private static int emptyReadMarker;
   private static int blockCipherMode;
   private static int zeroReadOffset;
   private static int encryptedStringsSize;
   private static int blockCipherMaskA;
   /**
    * Holds Base64 text written by loadEncryptedStrings; it is sized by the same expression as
    * decryptedCache, since a(int, long) indexes both arrays with one index.
    */
   private static String[] encryptedStrings;
   private static int payloadSrcOffset;

   static {
      // Static field initializers and static blocks run in textual order, so pubKeyAlgMask,
      // pubKeyMask and keyFactoryAlgB, declared above, are already set when this block starts.
      readBufferSize = Integer.reverse(524288);
      zeroReadOffset = Integer.reverse(0);
      emptyReadMarker = Integer.reverse(-1);
      zeroOffset = Integer.reverse(0);
      privKeyMask = Integer.reverse(Integer.MIN_VALUE);
      keyFactoryMask = (-1 >>> 220 | -1 << -220) & ~0;
      keyFactoryAlgA = Long.reverse(3016323121394334329L);
      encryptErrorMask = Integer.reverse(1073741824);
      encryptErrorSeed = Long.reverse(-3036514777791612295L);
      encryptErrorKey = Long.reverse(-288230376151711744L);
      paddedLengthExtra = (16 >>> 34 | 16 << ~34 + 1) & ~0;
      // saltLength, payloadDestOffset and decryptedStartOffset come from the same expression and
      // so hold one value: the salt fills exactly the bytes before the payload, and decryptPayload
      // strips that many bytes.
      saltLength = Integer.reverse(536870912);
      saltSrcOffset = Integer.reverse(0);
      saltDestOffset = 0 >>> 52 | 0 << -52;
      payloadSrcOffset = 0 >>> 222 | 0 << ~222 + 1;
      payloadDestOffset = Integer.reverse(536870912);
      cipherAlgMask = 12 >>> 162 | 12 << ~162 + 1;
      cipherAlgSeed = (-1 >>> 207 | -1 << ~207 + 1) & ~0;
      cipherNameSeed = Long.reverse(3016323121394334329L);
      cipherMode = (512 >>> 73 | 512 << ~73 + 1) & ~0;
      decryptErrorMask = Integer.reverse(536870912);
      decryptErrorSeed = Long.reverse(3016323121394334329L);
      minDecryptLength = 8388608 >>> 181 | 8388608 << ~181 + 1;
      lengthErrorMask = (10 >>> 193 | 10 << ~193 + 1) & ~0;
      pubKeyOffset = -1 >>> 176 | -1 << -176;
      keyFactorySeed = Long.reverse(3016323121394334329L);
      decryptedStartOffset = Integer.reverse(536870912);
      blockCipherMaskA = Integer.reverse(1610612736);
      blockCipherMaskB = Integer.reverse(-1);
      blockCipherSeed = Long.reverse(3016323121394334329L);
      blockCipherMode = (4096 >>> 139 | 4096 << ~139 + 1) & ~0;
      decryptedCacheSize = Integer.reverse(-536870912);
      encryptedStringsSize = Integer.reverse(-536870912);
      // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings and before
      // any a(int, long) call reads decryptedCache, so these lines stay above the call.
      decryptedCache = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedStringsSize];
      // Any failure while loading is rethrown unchanged through rethrow; an exception escaping a
      // static initializer makes class initialization fail.
      loadEncryptedStrings();
   }

   /**
    * Parses PKCS#8 encoded private key bytes with a KeyFactory whose algorithm name is resolved at
    * run time; malformed bytes raise InvalidKeySpecException.
    */
   public static PrivateKey loadPrivateKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return KeyFactory.getInstance(resolveName0(privKeyMask & keyFactoryMask, keyFactoryAlgA))
         .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
   }

   public static byte[] processBlock(byte[] data, Key key)
      throws InvalidKeyException,
         NoSuchAlgorithmException,
         BadPaddingException,
         IllegalBlockSizeException,
         NoSuchPaddingException {
      // A new Cipher is created on each call, so calls on different threads share no Cipher state;
      // the mode comes from blockCipherMode.
      Cipher cipher = Cipher.getInstance(resolveName1(blockCipherMaskA & blockCipherMaskB, blockCipherSeed));
      cipher.init(blockCipherMode, key);
      return cipher.doFinal(data);
   }

   public static byte[] decryptPayload(byte[] data, Key key)
      throws InvalidKeyException,
         NoSuchAlgorithmException,
         BadPaddingException,
         IllegalBlockSizeException,
         NoSuchPaddingException {
      // Short input is rejected before any cipher work. The message is a resolved prefix followed
      // by the actual length. IllegalArgumentException is not a GeneralSecurityException, so
      // decrypt lets it through unwrapped.
      if (data.length < minDecryptLength) {
         throw new IllegalArgumentException(resolveName2(lengthErrorMask & pubKeyOffset, keyFactorySeed) + data.length);
      } else {
         byte[] decrypted = processBlock(data, key);
         // Drops the leading decryptedStartOffset bytes, the prefix that encryptPadded places
         // before the payload, and returns the rest as a new array.
         return Arrays.copyOfRange(decrypted, decryptedStartOffset, decrypted.length);
      }
   }

   public static byte[] encrypt(byte[] data, Key key) {
      try {
         // Checked security failures are wrapped in a RuntimeException with a resolved message and
         // the original as cause, so callers need no throws clause.
         return encryptPadded(data, key);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(resolveName3(encryptErrorMask, encryptErrorSeed ^ encryptErrorKey), e);
      }
   }

   // Bootstrap for the string call sites; binds them to the decryption method a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found handle to the type the call site requests; if the types cannot
         // be adapted, the exception is caught below.
         return new MutableCallSite(lookup.findStatic(KeyCrypto.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(MethodDescriptors.decode(new String(), (byte)71, 68),
                  KeyCrypto.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message names the requested site and its type, with the original exception as
         // cause.
         throw new RuntimeException(EncodedStrings04.extract(new String(), (byte)71, 69) + name
               + MessageParts.fetch(new String(), (byte)71, 70) + type.toString(), e);
      }
   }

   // Looked up by name from the bootstrap method, so the name must stay.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key mixes the caller's seed with two fixed constants, so each index must be paired
      // with the seed its text was stored under; another seed gives another key.
      long keyBits = seed ^ 0x3fL ^ 0x98a03dd128a9418L;
      // Decrypts only on the first request for an index; later calls return the cached String.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.fetch(new String(), (byte)38, 70));
         }

         byte[] keyBytes = new byte[8];
         // Splits the 64-bit value into eight bytes, most significant first. For keyBits
         // 0x0102030405060708, byte 0 is 0x01; at i = 3 the left shift by 24 puts 0x04 on top, so
         // byte 3 is 0x04.
         keyBytes[0] = (byte)(keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         // The IV is eight zero bytes, so the result depends only on the derived key and the
         // stored text.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64: it is decoded to bytes, decrypted, read as UTF-8 and cached
         // before return.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   public static PublicKey loadPublicKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
      // Same pattern as loadPrivateKey, but for X.509 encoded public key bytes, using its own
      // resolved algorithm name.
      return KeyFactory.getInstance(resolveName4(pubKeyAlgMask & pubKeyMask, keyFactoryAlgB))
         .generatePublic(new X509EncodedKeySpec(keyBytes));
   }

   public static PrivateKey loadPrivateKeyFile(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
      // try-with-resources closes the stream even when reading or key parsing throws.
      try (FileInputStream input = new FileInputStream(file)) {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[readBufferSize];

         int read;
         // Each pass appends only the count that read reports, so a short final chunk adds no
         // stale bytes left in the buffer from an earlier pass.
         while ((read = input.read(buffer, zeroReadOffset, buffer.length)) != emptyReadMarker) {
            output.write(buffer, zeroOffset, read);
         }

         return loadPrivateKey(output.toByteArray());
      }
   }

   public static byte[] processWithKey(byte[] data, Key key)
      throws InvalidKeyException,
         NoSuchAlgorithmException,
         BadPaddingException,
         IllegalBlockSizeException,
         NoSuchPaddingException {
      // Counterpart of processBlock with its own algorithm name and mode; encryptPadded sends its
      // output through here.
      Cipher cipher = Cipher.getInstance(resolveName5(cipherAlgMask & cipherAlgSeed, cipherNameSeed));
      cipher.init(cipherMode, key);
      return cipher.doFinal(data);
   }

   public static byte[] decrypt(byte[] data, Key key) {
      try {
         return decryptPayload(data, key);
      } catch (GeneralSecurityException e) {
         // Same wrapping as encrypt, except that the message seed is passed directly instead of
         // being XORed with a second key.
         throw new RuntimeException(resolveName6(decryptErrorMask, decryptErrorSeed), e);
      }
   }

   // Prefixes the data with random bytes before encrypting it.
   public static byte[] encryptPadded(byte[] data, Key key)
      throws InvalidKeyException,
         NoSuchAlgorithmException,
         BadPaddingException,
         IllegalBlockSizeException,
         NoSuchPaddingException {
      // The array is paddedLengthExtra bytes longer than data. The salt goes at saltDestOffset and
      // the payload at payloadDestOffset.
      byte[] padded = new byte[data.length + paddedLengthExtra];
      byte[] salt = new byte[saltLength];
      // The salt is filled from SecureUtils.random on each call, so equal inputs pass different
      // bytes to the cipher.
      SecureUtils.random.nextBytes(salt);
      System.arraycopy(salt, saltSrcOffset, padded, saltDestOffset, salt.length);
      System.arraycopy(data, payloadSrcOffset, padded, payloadDestOffset, data.length);
      return processWithKey(padded, key);
   }

   /**
    * Fills encryptedStrings from the decoder helpers; decryption is left to a(int, long), which
    * rebuilds its key from its own seed whenever a slot is still empty.
    */
   private static void loadEncryptedStrings() {
      try {
         stringKeySeed = -7035324880949855317L;
         // Derives key bytes the same way a(int, long) does, from stringKeySeed and without the
         // extra 0x3f term.
         long keyBits = stringKeySeed ^ 0x98a03dd128a9418L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // rounds is 1, so only case 0 runs, and it fills slots 0 to 6.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = DecoderFour.load(new String(), (byte)121, 67);
                  encryptedStrings[1] = CipherStringsNine.read(new String(), (byte)121, 65);
                  encryptedStrings[2] = EncodedStrings04.fetch(new String(), (byte)121, 70);
                  encryptedStrings[3] = DecoderSix.fetch(new String(), (byte)121, 70);
                  encryptedStrings[4] = Decoder.read(new String(), (byte)121, 65);
                  encryptedStrings[5] = CipherStringsNine.read(new String(), (byte)121, 65);
                  encryptedStrings[6] = EncodedStrings05.decode(new String(), (byte)121, 68);
                  break;
               case 1:
                  encryptedStrings[0] = EncodedStrings10.decode(new String(), (byte)121, 68);
                  encryptedStrings[1] = CipherStringsTwo.read(new String(), (byte)121, 65);
                  encryptedStrings[2] = DecoderTen.decode(new String(), (byte)121, 68);
                  encryptedStrings[3] = CipherStringsSix.fetch(new String(), (byte)121, 70);
                  encryptedStrings[4] = DecoderEight.extract(new String(), (byte)121, 69);
                  encryptedStrings[5] = Decoder.extract(new String(), (byte)121, 69);
                  encryptedStrings[6] = DecoderNine.extract(new String(), (byte)121, 69);
                  break;
               case 2:
                  encryptedStrings[0] = CipherStringsFive.decode(new String(), (byte)121, 68);
                  break;
               case 3:
               default:
                  continue;
               case 4:
                  encryptedStrings[0] = CipherStringsFour.load(new String(), (byte)121, 67);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original Throwable, checked or not, without wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so the original Throwable is thrown as it is while checked-exception
    * rules do not apply; the RuntimeException return type only lets callers write throw
    * rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links slot 0 once: the first call runs the bootstrap and stores the CallSite or the
    * LinkageError in CallSiteCache, and every later call reuses that entry.
    */
   private static String resolveName0(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(0, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's type, (int, long) returning String, to equal the target's
         // type exactly; CallSiteCache.site has already checked the target against siteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         // Any failure, including a cached LinkageError, propagates unchanged.
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   /**
    * Slot 1 holds the bootstrap handle shared by all resolveName methods. A
    * ReflectiveOperationException is turned into the matching LinkageError by failure before it is
    * cached.
    */
   private static MethodHandle bootstrapHandle() {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(
               1, MethodHandles.lookup().findStatic(KeyCrypto.class, new String(), bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = KeyCrypto.CallSiteCache.keep(1, null, KeyCrypto.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] args = new Class[3];
      args[0] = MethodHandles.Lookup.class;
      args[1] = String.class;
      args[2] = MethodType.class;
      return MethodType.methodType(Object.class, args);
   }

   /**
    * The type of every string call site: (int, long) returning String, the same as a(int, long).
    */
   private static MethodType siteType() {
      Class<?>[] args = new Class[2];
      args[0] = int.class;
      args[1] = long.class;
      return MethodType.methodType(String.class, args);
   }

   /**
    * Same as resolveName0 but on slot 2; resolveName2 to resolveName6 use slots 3 to 7, so each
    * method keeps its own linked site.
    */
   private static String resolveName1(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(2, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static String resolveName2(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(3, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static String resolveName3(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(4, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static String resolveName4(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(5, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static String resolveName5(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(6, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static String resolveName6(int cacheId, long seed) {
      KeyCrypto.CallSiteCache linked = KeyCrypto.CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = KeyCrypto.CallSiteCache.keep(7, KeyCrypto.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(), siteType()), null);
         } catch (LinkageError error) {
            linked = KeyCrypto.CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheId, seed);
      } catch (Throwable thrown) {
         throw KeyCrypto.CallSiteCache.pass(thrown);
      }
   }

   private static final class CallSiteCache {
      /**
       * Eight slots: 0 and 2 to 7 for the resolveName methods, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<KeyCrypto.CallSiteCache> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static KeyCrypto.CallSiteCache keep(int slot, Object value, LinkageError error) {
         // Only the first store into an empty slot wins; a thread that loses the race gets back
         // the winner's entry, so all callers see one result.
         cells.compareAndSet(slot, null, new KeyCrypto.CallSiteCache(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A failed link is remembered: the same LinkageError is thrown again on each later use
         // instead of linking again.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are (Lookup, name, MethodType), as passed to the bootstrap handle; args[2] is the
       * expected site type.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object site = handle.invokeWithArguments(args);
            // Rejects a bootstrap result that is not a CallSite or whose target type differs from
            // the requested one, so the callers' invokeExact types always match.
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other Throwable becomes a BootstrapMethodError
            // with that Throwable as its cause.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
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
       * Uses a LinkageError cause directly. Otherwise it picks the LinkageError subclass matching
       * the reflective exception, defaulting to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(error.getMessage());
            }

            // The cause is the underlying cause if there is one, else the exception itself, so the
            // original stack trace survives.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
         }
      }

      /**
       * The same unchecked rethrow as KeyCrypto.rethrow, used by the resolveName methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
