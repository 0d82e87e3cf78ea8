/*
 * Encrypts and decrypts byte arrays with a public-key style cipher, adding a random prefix before
 * encryption and cutting the same number of bytes off after decryption, with Base64 and
 * unchecked-exception wrappers on top. The public key is read lazily from a resource through
 * StringCrypto and cached in a static field, which the key-less convenience methods read directly.
 * Cipher and key-factory algorithm names, the resource name and the error messages come from an
 * eight-slot table of Base64 text. The static initializer fills that table, and `a` decodes and
 * caches slots on demand. Each name is fetched through a method-handle call site that is linked on
 * first use and kept in a Linkage cell.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaCipherHelper {

  /**
   * Assigned only inside getPublicKey, so it stays null until that method has run once; the
   * WithPublicKey methods pass this field as it is, so call getPublicKey before them.
   */
  private static PublicKey publicKey;

  /**
   * Each index/seed group feeds one lookup method: the index picks the table slot, and the two
   * reversed longs are XORed to form the seed.
   */
  private static int encryptTransformIndex = 5;
  private static long encryptTransformSeedA = Long.reverse(1508629210729515095L);
  private static long encryptTransformSeedB = Long.reverse(1729382256910270464L);
  /**
   * Passed straight to Cipher.init, where 1 is Cipher.ENCRYPT_MODE.
   */
  private static int encryptMode = 1;

  /**
   * Layout of the buffer that gets encrypted: with these values a 10-byte payload becomes a
   * 14-byte buffer, bytes 0 to 3 random and bytes 4 to 13 the payload; the offsets must keep the
   * prefix and the payload from overlapping inside paddedLength plus the payload length.
   */
  private static int paddedLength = 4;
  private static int randomLength = 4;
  private static int randomSourceOffset = 0;
  private static int randomTargetOffset = 0;
  private static int payloadSourceOffset = 0;
  private static int payloadTargetOffset = 4;

  private static int privateKeyTransformIndex = 3;
  private static long privateKeyAlgorithmSeed = Long.reverse(932168458426091607L);

  /**
   * Equal to randomLength, so decryptTrimmed removes exactly the prefix that
   * encryptWithRandomPadding added; change both together.
   */
  private static int decryptSkipLength = 4;
  private static int decryptTransformIndex = 7;
  private static long decryptTransformSeedA = Long.reverse(1508629210729515095L);
  private static long decryptTransformSeedB = Long.reverse(1729382256910270464L);
  /**
   * 2 is Cipher.DECRYPT_MODE.
   */
  private static int decryptMode = 2;

  private static int encryptErrorIndex = 4;
  private static long encryptErrorMessageSeedA = Long.reverse(1508629210729515095L);
  private static long encryptErrorMessageSeedB = Long.reverse(1729382256910270464L);

  private static int resourceIndex = 0;
  private static long resourceNameSeedA = Long.reverse(1508629210729515095L);
  private static long resourceNameSeedB = Long.reverse(1729382256910270464L);

  private static int keyLoadErrorIndex = 1;
  private static long keyLoadErrorSeed = Long.reverse(932168458426091607L);

  private static int publicKeyTransformIndex = 2;
  /**
   * ANDing with -1 leaves the index unchanged (2 & -1 = 2).
   */
  private static int publicKeyMask = -1;
  private static long publicKeyAlgorithmSeed = Long.reverse(932168458426091607L);

  private static int decryptErrorIndex = 6;
  private static long decryptErrorSeedA = Long.reverse(1508629210729515095L);
  private static long decryptErrorSeedB = Long.reverse(1729382256910270464L);

  /**
   * Both tables have eight slots, and every index field above is in the range 0 to 7.
   */
  private static int decodedStringCount = 8;
  private static int encodedStringCount = 8;

  private static long desKeySeed;

  /**
   * Lazily filled cache of decoded text, parallel to encodedStrings slot for slot; a null entry
   * means not yet decoded.
   */
  private static String[] decodedStrings;
  private static String[] encodedStrings;

  private static final SecureRandom random;

  static {
    // The arrays must exist before initStringTable writes into encodedStrings.
    decodedStrings = new String[decodedStringCount];
    encodedStrings = new String[encodedStringCount];

    initStringTable();
    random = new SecureRandom();
  }

  /**
   * A single doFinal call, so the input has to fit in one operation for the chosen cipher and key;
   * no prefix is added here.
   */
  public static byte[] encrypt(byte[] bytes, Key key)
      throws InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    // The transformation name is looked up again on every call; only the first call pays for
    // linking the call site.
    Cipher c = Cipher.getInstance(encryptTransformation(encryptTransformIndex, encryptTransformSeedA ^ encryptTransformSeedB));
    c.init(encryptMode, key);
    return c.doFinal(bytes);
  }

  public static String encryptToBase64(byte[] bytes, Key key) {
    byte[] bytesEncrypted = encryptOrThrow(bytes, key);
    return Base64.getEncoder().encodeToString(bytesEncrypted);
  }

  public static byte[] encryptWithRandomPadding(byte[] bytes, Key key)
      throws InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    // The buffer length is paddedLength plus the payload length, so an empty payload still yields
    // a 4-byte buffer of only random bytes.
    byte[] bytesToEncrypt = new byte[paddedLength + bytes.length];
    byte[] prefix = new byte[randomLength];
    random.nextBytes(prefix);
    System.arraycopy(prefix, randomSourceOffset, bytesToEncrypt, randomTargetOffset, prefix.length);
    System.arraycopy(bytes, payloadSourceOffset, bytesToEncrypt, payloadTargetOffset, bytes.length);
    return encrypt(bytesToEncrypt, key);
  }

  public static PrivateKey loadPrivateKey(byte[] bytes)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    KeyFactory k = KeyFactory.getInstance(privateKeyAlgorithm(privateKeyTransformIndex, privateKeyAlgorithmSeed));
    return k.generatePrivate(new PKCS8EncodedKeySpec(bytes));
  }

  public static byte[] decryptTrimmed(byte[] bytes, Key key)
      throws InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    // If the plaintext is exactly 4 bytes the result is empty; if it is shorter, copyOfRange
    // throws a runtime exception.
    byte[] bytesDecrypted = decrypt(bytes, key);
    return Arrays.copyOfRange(
        bytesDecrypted, decryptSkipLength, bytesDecrypted.length);
  }

  public static byte[] decrypt(byte[] bytes, Key key)
      throws InvalidKeyException,
          NoSuchAlgorithmException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    Cipher c = Cipher.getInstance(decryptTransformation(decryptTransformIndex, decryptTransformSeedA ^ decryptTransformSeedB));
    c.init(decryptMode, key);
    return c.doFinal(bytes);
  }

  /**
   * Encrypts with the random prefix and turns any checked security exception into a
   * RuntimeException that keeps the original as its cause, so callers need no throws clause.
   */
  public static byte[] encryptOrThrow(byte[] bytes, Key key) {
    try {
      return RsaCipherHelper.encryptWithRandomPadding(bytes, key);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(encryptFailureMessage(encryptErrorIndex, encryptErrorMessageSeedA ^ encryptErrorMessageSeedB), e);
    }
  }

  /**
   * Base64 text of the prefixed ciphertext under the cached public key.
   */
  public static String encryptWithPublicKey(byte[] bytes) {
    return encryptToBase64(bytes, publicKey);
  }

  public static byte[] encryptWithPublicKeyRaw(byte[] bytes) {
    return encryptOrThrow(bytes, publicKey);
  }

  /**
   * Decrypts and strips the 4-byte prefix, wrapping checked failures the same way as
   * encryptOrThrow.
   */
  public static byte[] decryptOrThrow(byte[] bytes, Key key) {
    try {
      return RsaCipherHelper.decryptTrimmed(bytes, key);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(decryptFailureMessage(decryptErrorIndex, decryptErrorSeedA ^ decryptErrorSeedB), e);
    }
  }

  public static byte[] decryptWithPublicKey(byte[] bytes) {
    return decryptOrThrow(bytes, publicKey);
  }

  /**
   * Malformed Base64 throws IllegalArgumentException from the decoder, which is not wrapped by
   * decryptOrThrow.
   */
  public static byte[] decryptBase64(String bytesBase64, Key key) {
    return decryptOrThrow(Base64.getDecoder().decode(bytesBase64), key);
  }

  public static byte[] decryptWithPublicKeyBase64(String bytesBase64) {
    return decryptBase64(bytesBase64, publicKey);
  }

  public static PublicKey getPublicKey() {
    if (publicKey == null) {
      // The resource name comes from table slot 0; try-with-resources closes the stream whether or
      // not loading succeeds.
      try (InputStream is = StringCrypto.getResource(publicKeyResource(resourceIndex, resourceNameSeedA ^ resourceNameSeedB))) {
        publicKey = loadPublicKey(StringCrypto.readAll(is));
      } catch (GeneralSecurityException | IOException e) {
        // On failure publicKey is left null, so a later call tries the load again.
        throw new RuntimeException(keyLoadFailureMessage(keyLoadErrorIndex, keyLoadErrorSeed), e);
      }
    }

    return publicKey;
  }

  public static PublicKey loadPublicKey(byte[] bytes)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    // The input must be X.509-encoded key bytes; loadPrivateKey expects PKCS#8 instead.
    KeyFactory k = KeyFactory.getInstance(publicKeyAlgorithm(publicKeyTransformIndex & publicKeyMask, publicKeyAlgorithmSeed));
    return k.generatePublic(new X509EncodedKeySpec(bytes));
  }

  // Links a call site to the string decoder method found by name.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(RsaCipherHelper.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(CallSiteStrings.bootstrapDescriptor("",
              (byte) 42, 69), RsaCipherHelper.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkErrorPrefix.text("",
          (byte) 42, 67) + name + LinkErrorSeparator.text("", (byte) 42, 68) + type.toString(),
          e);
    }
  }

  /**
   * Seeds the string table: derives an 8-byte DES key and sets up a decrypting cipher, then stores
   * the Base64 text for each slot; the text is only decoded later, by `a`.
   */
  private static void initStringTable() {
    try {
      desKeySeed = -1580215000233019608L;
      long key = desKeySeed ^ 0xa5893e0d585f7edbL;
      Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // The long is split big-endian: byte 0 holds bits 63 to 56, and byte i is taken by shifting
      // left 8·i bits and then right 56, so index 1 gives bits 55 to 48.
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
      }
      // Mode 2 is decryption, with a zero IV of 8 bytes.
      c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // passCount is 1, so the loop runs only with pass 0, which fills slots 0 through 7.
      int passCount = 1;
      for (int pass = 0; pass < passCount; pass++) {
        switch (pass) {
          case 0:
            encodedStrings[0] = FirstSlotStrings.firstSlot("", (byte) 94, 65);
            encodedStrings[1] = SharedSlotStrings.secondSlot("", (byte) 94, 70);
            encodedStrings[2] = ThirdSlotString.entry("", (byte) 94, 65);
            encodedStrings[3] = FourthSlotString.entry("", (byte) 94, 65);
            encodedStrings[4] = FirstSlotStrings.fifthSlot("", (byte) 94, 66);
            encodedStrings[5] = SixthSlotString.entry("", (byte) 94, 65);
            encodedStrings[6] = SeventhSlotString.entry("", (byte) 94, 67);
            encodedStrings[7] = SharedSlotStrings.eighthSlot("", (byte) 94, 69);
            break;
          case 1:
            encodedStrings[0] = CallSiteStrings.altFirstSlot("", (byte) 94, 66);
            encodedStrings[1] = CallSiteStrings.altSecondSlot("", (byte) 94, 68);
            encodedStrings[2] = SharedSlotStrings.altThirdSlot("", (byte) 94, 68);
            encodedStrings[3] = AltFourthSlotString.entry("", (byte) 94, 67);
            encodedStrings[4] = AltFifthSlotString.entry("", (byte) 94, 69);
            encodedStrings[5] = AltSixthSlotString.entry("", (byte) 94, 68);
            encodedStrings[6] = AltSeventhSlotString.entry("", (byte) 94, 68);
            encodedStrings[7] = AltEighthSlotString.entry("", (byte) 94, 68);
            break;
          case 2:
            encodedStrings[0] = SharedSlotStrings.spareFirstSlot("", (byte) 94, 67);
            break;
          case 4:
            encodedStrings[0] = ReserveSlotString.entry("", (byte) 94, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable undeclared) {
      // Rethrows any throwable from setup without wrapping it, so it fails class initialization.
      throw rethrow(undeclared);
    }
  }

  // Decodes and caches the string at the given table slot; found by name from bootstrap.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key source depends on the caller's seed mixed with two fixed constants, so a slot only
    // decodes correctly with the seed that matches its text.
    long key = seed ^ 0x18L ^ 0xa5893e0d585f7edbL;
    // Once a slot is decoded the cached string is returned, even if a later call passes a
    // different seed.
    if (decodedStrings[index] == null) {
      Cipher c;
      SecretKeyFactory skf;
      try {
        c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[]{},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Only a message is thrown here; the exception from getInstance is not attached as a
        // cause.
        throw new RuntimeException(CipherSetupError.text("", (byte) 11, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the slot, decrypts it with the derived key and zero IV, and reads the
      // result as UTF-8.
      decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  /**
   * T is inferred as an unchecked type at the call site, so a checked throwable passes through
   * without a throws clause; the RuntimeException return type only lets callers write throw
   * rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Cell 0 holds this method's linked call site; a linking failure is stored too, so every later
   * call rethrows the same LinkageError instead of trying to link again.
   */
  private static String encryptTransformation(int index, long seed) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) → String type; the cast and the argument types
      // match siteType, and any other shape throws WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 is shared by every lookup method and holds the handle for the bootstrap method;
   * reflective failures are turned into matching LinkageErrors before they are stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(RsaCipherHelper.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the bootstrap signature (Lookup, String, MethodType) → Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Target type of every call site, (int, long) → String, which matches the decoder's parameters.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same linking pattern as encryptTransformation, using cell 2.
   */
  private static String privateKeyAlgorithm(int index, long seed) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 3.
   */
  private static String decryptTransformation(int index, long seed) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 4.
   */
  private static String encryptFailureMessage(int index, long seed) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 5.
   */
  private static String publicKeyResource(int index, long seed) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 6.
   */
  private static String keyLoadFailureMessage(int index, long seed) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 7.
   */
  private static String publicKeyAlgorithm(int index, long seed) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Same pattern, using cell 8; cells 0 to 8 fill the nine-element array.
   */
  private static String decryptFailureMessage(int index, long seed) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

  /**
   * Holds a linked value or the error from linking it, one per cell, so each link is attempted
   * only once and its outcome is kept.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only installs into an empty cell, so when threads race, the first Linkage
     * stored wins and every caller gets that same one back from cells.get.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
     * CallSite whose target type equals the requested type (arguments[2]); Errors pass through
     * unchanged and any other throwable becomes a BootstrapMethodError.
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
     * Checks that the bootstrap takes a Lookup first and at least two parameters, then casts its
     * result to the Class given in arguments[2] through an identity handle.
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
     * Maps a reflective exception to the matching LinkageError, with IncompatibleClassChangeError
     * as the default, and uses an existing LinkageError cause as it is. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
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
     * Same unchecked rethrow as rethrow, kept inside Linkage for the lookup methods' catch blocks.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
