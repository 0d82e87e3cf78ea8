/*
 * Encrypts and decrypts byte payloads with a public-key cipher: encryption puts four random salt
 * bytes in front of the data, and decryption strips them off again. Base64 wrappers and wrappers
 * that use the cached publicKey sit on top. Algorithm names, the key resource name and error
 * messages are not literals. Each comes from a lazily linked call site kept in a Linkage cell,
 * whose target is method a. Method a decrypts an entry of encryptedStrings and caches the text in
 * decodedStrings, so the static initializer must fill encryptedStrings before any of these strings
 * is requested.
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
import java.security.spec.EncodedKeySpec;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaKeyCipher {

  /**
   * Plaintext cache indexed by string id 0–7, written lazily by a; a null slot means that id has
   * not been decrypted yet.
   */
  private static final String[] decodedStrings = new String[8];
  /**
   * Base64 ciphertexts, indexed like decodedStrings, filled once by initEncryptedStrings during
   * class initialization.
   */
  private static final String[] encryptedStrings = new String[8];
  /**
   * Shared source of the four salt bytes drawn on every encryption.
   */
  private static final SecureRandom secureRandom;
  /**
   * Assigned only by loadPublicKey; the convenience wrappers read this field directly, so they use
   * null until loadPublicKey has run.
   */
  private static PublicKey publicKey;
  private static long stringKeySeed;

  static {
    // The string table must exist before any lookup through a, and error messages depend on such
    // lookups, so it is filled before anything else.
    initEncryptedStrings();
    secureRandom = new SecureRandom();
  }

  /**
   * Salted encryption under the cached key; the salt is added by encryptWithSalt, reached through
   * encrypt.
   */
  public static byte[] encryptWithPublicKey(byte[] data) {
    return encrypt(data, publicKey);
  }

  /**
   * Same cached key as the encrypt wrapper; the four-byte salt is removed from the result.
   */
  public static byte[] decryptWithPublicKey(byte[] data) {
    return decrypt(data, publicKey);
  }

  /**
   * Returns the salted ciphertext as Base64 text.
   */
  public static String encryptString(byte[] data) {
    return encryptToBase64WithKey(data, publicKey);
  }

  /**
   * Checked GeneralSecurityExceptions become an unchecked RuntimeException with the original as
   * cause; the message is string id 4.
   */
  public static byte[] encrypt(byte[] input, Key key) {
    try {
      return encryptWithSalt(input, key);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(encryptErrorMessage(4,
          Long.reverse(7980289482465219856L) ^ Long.reverse(7638104968020361216L)), e);
    }
  }

  /**
   * Builds the block [s0 s1 s2 s3 input...]; for example, a 10-byte input becomes 14 bytes before
   * encryption, and the fresh salt makes equal inputs produce different blocks.
   */
  public static byte[] encryptWithSalt(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] data = new byte[input.length + 4];
    byte[] salt = new byte[4];

    // prefix the payload with random salt bytes
    secureRandom.nextBytes(salt);
    System.arraycopy(salt, 0, data, 0, salt.length);
    System.arraycopy(input, 0, data, 4, input.length);

    // The whole salted block must fit one cipher operation, because no chunking is done here.
    return rsaEncrypt(data, key);
  }

  public static String encryptToBase64WithKey(byte[] data, Key key) {
    return Base64.getEncoder().encodeToString(encrypt(data, key));
  }

  /**
   * Lazy load: the first call reads the resource named by string id 0, parses it as an X.509 key
   * and caches it, and later calls return the cached key; there is no locking, so concurrent first
   * calls may each parse and assign.
   */
  public static PublicKey loadPublicKey() {
    if (publicKey == null) {
      try (InputStream input = StreamUtils.openResource(publicKeyResource(0,
          Long.reverse(7980289482465219856L) ^ Long.reverse(7638104968020361216L)))) {
        publicKey = parsePublicKey(StreamUtils.readFully(input));
      } catch (GeneralSecurityException | IOException e) {
        // Resource, read and key-spec failures all surface as RuntimeException with message id 1.
        throw new RuntimeException(loadErrorMessage(1, Long.reverse(342184514444858640L)), e);
      }
    }
    return publicKey;
  }

  /**
   * Expects X.509 SubjectPublicKeyInfo bytes; the key algorithm name is string id 2.
   */
  public static PublicKey parsePublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
    KeyFactory keyFactory = KeyFactory.getInstance(publicKeyAlgorithm(2, Long.reverse(342184514444858640L)));
    EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
    return keyFactory.generatePublic(keySpec);
  }

  /**
   * Expects PKCS#8 bytes and uses string id 3 as the algorithm; the result is returned only, never
   * stored in a field.
   */
  public static PrivateKey parsePrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
    KeyFactory keyFactory = KeyFactory.getInstance(privateKeyAlgorithm(3, Long.reverse(342184514444858640L)));
    EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
    return keyFactory.generatePrivate(keySpec);
  }

  /**
   * A new Cipher is created on each call (transformation string id 5), so no cipher state is
   * shared between calls or threads.
   */
  public static byte[] rsaEncrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(encryptTransformation(5,
        Long.reverse(7980289482465219856L) ^ Long.reverse(7638104968020361216L)));
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(data);
  }

  /**
   * Inverse of encryptString: Base64-decodes, decrypts with the cached key and removes the salt.
   */
  public static byte[] decryptString(String data) {
    return decryptBase64(data, publicKey);
  }

  public static byte[] decryptBase64(String data, Key key) {
    return decrypt(Base64.getDecoder().decode(data), key);
  }

  /**
   * Same wrapping as encrypt, with message id 6.
   */
  public static byte[] decrypt(byte[] data, Key key) {
    try {
      return decryptPayload(data, key);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(decryptErrorMessage(6, Long.reverse(342184514444858640L)), e);
    }
  }

  public static byte[] decryptPayload(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // If the decrypted block is shorter than four bytes, copyOfRange throws
    // IllegalArgumentException because its start exceeds its end.
    byte[] decrypted = rsaDecrypt(data, key);
    // drop the salt prefix
    return Arrays.copyOfRange(decrypted, 4, decrypted.length);
  }

  /**
   * Transformation is string id 7; a fresh Cipher is used per call, as in rsaEncrypt.
   */
  public static byte[] rsaDecrypt(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(decryptTransformation(7,
        Long.reverse(7980289482465219856L) ^ Long.reverse(7638104968020361216L)));
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher.doFinal(data);
  }

  // Looked up by name from the call-site bootstrap; decrypts and caches a string.
  private static String a(int decodedStrIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with two fixed constants; the second mask is the same one
    // initEncryptedStrings applies to its seed.
    long key2 = key ^ 0x56L ^ 0x1d0eb9fe280f64b0L;
    // Only the first request for an index decrypts; there is no synchronization, so racing threads
    // may both decrypt and write the slot.
    if (decodedStrings[decodedStrIndex] == null) {
      Cipher cipher;
      SecretKeyFactory factory;

      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain either algorithm instance is reported as a RuntimeException whose
        // message is built by a helper decoder.
        throw new RuntimeException(StringDecoderC3.unwrap("", (byte) 102, 69));
      }

      // Prepare 8-byte key
      byte[] keyBytes = new byte[8];
      // Splits key2 big-endian into eight bytes: shifting left by 8x drops the higher bytes and
      // >>>56 keeps the next one, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
      keyBytes[0] = (byte) (key2 >>> 56);
      for (int x = 1; x < 8; x++) {
        keyBytes[x] = (byte) (key2 << x * 8 >>> 56);
      }

      // Initialize cipher
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = factory.generateSecret(keySpec);

      // Fixed IV of eight zero bytes; initEncryptedStrings uses the same IV.
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

      // The stored entry is Base64-decoded, decrypted and read as UTF-8 before caching.
      byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[decodedStrIndex]));
      decodedStrings[decodedStrIndex] = new String(decrypted, StandardCharsets.UTF_8);
    }
    return decodedStrings[decodedStrIndex];
  }

  /**
   * Derives a key from the seed exactly as a derives one from its argument, then fills the eight
   * encryptedStrings slots from helper decoders.
   */
  private static void initEncryptedStrings() {
    try {
      stringKeySeed = 623754033080171894L;
      long key = stringKeySeed ^ 0x1d0eb9fe280f64b0L;

      Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = f.generateSecret(keySpec);
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      c.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

      // With count fixed at 1 the loop runs only for i = 0, so case 0 supplies all eight entries.
      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0: {
            encryptedStrings[0] = StringDecoderC.reveal("", (byte) 10, 70);
            encryptedStrings[1] = StringDecoder7.unscramble("", (byte) 10, 66);
            encryptedStrings[2] = ChannelStringsG.unshift("", (byte) 10, 67);
            encryptedStrings[3] = StringDecoder7.unpack("", (byte) 10, 68);
            encryptedStrings[4] = ChannelStringsA.reveal("", (byte) 10, 70);
            encryptedStrings[5] = StringDecoderG.unmask("", (byte) 10, 65);
            encryptedStrings[6] = ChannelStringsB.unpack("", (byte) 10, 68);
            encryptedStrings[7] = MethodDescriptorDecoder.unmask("", (byte) 10, 65);
          }

          break;

          case 1: {
            encryptedStrings[0] = ChannelStringsB.reveal("", (byte) 10, 70);
            encryptedStrings[1] = ConnectionLimiter.reveal("", (byte) 10, 70);
            encryptedStrings[2] = StringDecoderG.unshift("", (byte) 10, 67);
            encryptedStrings[3] = StringDecoder.unpack("", (byte) 10, 68);
            encryptedStrings[4] = ChannelStringsC.unpack("", (byte) 10, 68);
            encryptedStrings[5] = StringDecoder8.unwrap("", (byte) 10, 69);
            encryptedStrings[6] = ChannelStringsC.unpack("", (byte) 10, 68);
            encryptedStrings[7] = ConnectionLimiter.unscramble("", (byte) 10, 66);
          }

          break;

          case 2: {
            encryptedStrings[0] = StringDecoderC3.reveal("", (byte) 10, 70);
          }

          break;

          case 4: {
            encryptedStrings[0] = ChannelStringsF.unwrap("", (byte) 10, 69);
          }

          break;

          default:
            break;
        }
      }
    } catch (Throwable e) {
      // Any Throwable, checked or not, leaves unchanged through rethrow; from the static
      // initializer a non-Error surfaces as ExceptionInInitializerError.
      throw rethrow(e);
    }
  }

  /**
   * Resolves a static method of this class whose descriptor is decoded at run time, adapts it to
   * the requested type and wraps it in a MutableCallSite; failures report the site name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(RsaKeyCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(AddressFilter.unscramble("", (byte) 102, 66),
              RsaKeyCipher.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(ChannelStringsE.unmask("", (byte) 102, 65) + name
          + ChannelStringsF.reveal("", (byte) 102, 70) + type.toString(), e);
    }
  }

  /**
   * The cast to T is erased, so the throwable propagates without wrapping; the return type lets
   * callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Every string accessor follows this pattern with its own cell: the first call links a call site
   * through bootstrapHandle with the (int, long) to String shape, and later calls reuse the cell,
   * including a cached LinkageError.
   */
  private static String encryptErrorMessage(int id, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // If two threads link at once, keep keeps the first stored result and both continue with
        // it.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String type, which Linkage.site has already
      // verified against stringSiteType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle to the bootstrap method; reflective lookup failures are converted by
   * failure into a LinkageError and cached like any other link error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(RsaKeyCipher.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Mirrors the bootstrap signature (Lookup, String, MethodType) returning Object.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Shape shared by every string site: an int id and a long key in, a String out.
   */
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  /**
   * Cell 2; supplies the resource name loadPublicKey opens.
   */
  private static String publicKeyResource(int id, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 3; message for key-loading failures.
   */
  private static String loadErrorMessage(int id, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 4; message for decryption failures.
   */
  private static String decryptErrorMessage(int id, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 5; key algorithm used by parsePublicKey.
   */
  private static String publicKeyAlgorithm(int id, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6; key algorithm used by parsePrivateKey.
   */
  private static String privateKeyAlgorithm(int id, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 7; transformation used by rsaEncrypt.
   */
  private static String encryptTransformation(int id, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8; transformation used by rsaDecrypt.
   */
  private static String decryptTransformation(int id, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Holds the outcome of one lazy link: in the shown callers a Linkage carries either a value or
   * an error, never both; cell 1 holds the bootstrap handle and cells 0 and 2–8 hold string call
   * sites.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty slot, and the reread makes every caller see the
      // single winning entry.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A recorded failure is rethrown on every later access rather than retrying the link.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Requires the bootstrap to return a CallSite whose target type equals arguments[2], the
     * requested MethodType; Errors pass through and anything else becomes a BootstrapMethodError.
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
     * Checks that the bootstrap takes at least two parameters with a Lookup first, then passes its
     * result through an identity handle of the Class in arguments[2], which casts it to that type.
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
     * Maps reflective exceptions to matching errors: IllegalAccessException to IllegalAccessError,
     * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
     * anything else to IncompatibleClassChangeError; a LinkageError cause is returned as is.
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
      // Chains the original's cause when there is one, otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same erased-cast rethrow as rethrow, used to pass call-site failures out unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
