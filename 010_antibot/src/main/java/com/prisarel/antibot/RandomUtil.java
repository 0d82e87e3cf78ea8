/*
 * Supplies random helpers and builds error messages from encrypted text. The static initializer
 * fills encodedStrings before any use. a Base64-decodes an entry, decrypts it with a key built
 * through DESKeySpec from its long argument, and caches the text by index. Each of the three
 * message helpers used by randomInRange links a call site once through the handle cached by
 * bootstrapHandle, keeps the site or its linkage error in a Linkage slot, then invokes the target
 * with an index and a key.
 */
package com.prisarel.antibot;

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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtil {

  private static final Random random = new Random();
  /**
   * randomChars draws from SecureRandom, while nextIntBelow, randomInRange and sharedRandom use
   * the plain Random; all threads share both instances.
   */
  private static final SecureRandom secureRandom = new SecureRandom();

  /**
   * encodedStrings holds Base64 ciphertext written by the static initializer, and decodedCache
   * holds the plaintext at the same index once a has decrypted it.
   */
  private static String[] encodedStrings = new String[Integer.reverse(0b11000000000000000000000000000000)];
  private static String[] decodedCache = new String[Integer.reverse(0b11000000000000000000000000000000)];
  /**
   * XORed with a fixed mask in initEncodedStrings to form the key bytes.
   */
  private static long desKeyBits = 6633337331167449447L;

  /**
   * Characters are picked with repetition, so the result has exactly randomLength characters and
   * may repeat some of them.
   */
  public static String randomStringOf(String s, int randomLength) {
    return randomChars(s.toCharArray(), randomLength);
  }

  public static String randomChars(char[] chars, int randomLength) {
    StringBuilder sb = new StringBuilder();
    // Each pass appends one uniformly chosen character; a randomLength of zero or less gives an
    // empty string.
    for (int i = Integer.reverse(0b00000000000000000000000000000000); i < randomLength; i++) {
      // An empty array makes nextInt(0) throw IllegalArgumentException on the first pass.
      sb.append(chars[secureRandom.nextInt(chars.length)]);
    }
    return sb.toString();
  }

  // Resolved by name from the bootstrap method; decrypts the encoded string at the given index once and caches it.
  private static String a(int index, long baseEncryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

    // The key is derived on every call but used only when the cache slot is still empty.
    long key = baseEncryptionKey ^ 0x5eL ^ 0x3cf200633f727974L;

    // The check is not synchronized, so two threads may both decrypt the same slot, and the later
    // write replaces the earlier one.
    if (decodedCache[index] == null) {
      Cipher decryptionCipher;
      SecretKeyFactory factory;
      try {
        decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder07.decode("", (byte) 99, 67));
      }

      // Convert the long key to a byte array
      byte[] keyBytes = new byte[8];
      // Splits the key big-endian: byte 0 is the top eight bits, and for each later i, shifting
      // left by 8 * i and then right by 56 isolates the next byte down; for example,
      // 0x0102030405060708 gives bytes 01 through 08.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (8 * i) >>> 56);
      }

      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = factory.generateSecret(desKeySpec);
      decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // Base64 decoding comes first, and a malformed entry throws IllegalArgumentException, which
      // is not a GeneralSecurityException and so passes through decodeString unchanged.
      decodedCache[index] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }

    return decodedCache[index];
  }

  /**
   * intVal widens to long and becomes the base key for a; checked crypto exceptions leave through
   * rethrow without wrapping.
   */
  public static String decodeString(StringKeys stringKeys, int intVal) {
    try {
      return a(stringKeys.index, intVal);
    } catch (GeneralSecurityException e) {
      throw rethrow(e);
    }
  }

  // Bootstrap for the message call sites; binds them to the string decryption method.
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      // Finds a static method of this class by name and descriptor, adapts it with asType to the
      // type the call site asks for, and wraps it in a MutableCallSite whose target can later be
      // replaced.
      return new MutableCallSite(lookup.findStatic(RandomUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 8, 68), RandomUtil.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // Any lookup or adaptation failure is rethrown with the site name and the requested type
      // added to the message, keeping the original as its cause.
      throw new RuntimeException(MessageStrings.decodeMessage("", (byte) 8, 70) + name + DetailMessageDecoder.decode("", (byte) 8, 68) + methodType.toString(), e);
    }
  }

  static {
    // Runs at class initialization, so encodedStrings is filled before any call to a; a failure
    // that is not an Error surfaces as ExceptionInInitializerError.
    initEncodedStrings();
  }

  private static void initEncodedStrings() {
    Cipher decryptionCipher;
    SecretKeyFactory secretKeyFactory;
    try {
      long key = RandomUtil.desKeyBits ^ 0x3cf200633f727974L;

      decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (8 * i) >>> 56);
      }

      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey desKey = secretKeyFactory.generateSecret(desKeySpec);
      decryptionCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

      int heloo = 1;
      for (int r = 0; r < heloo; r++) {
          switch (r) {
              case 0:
                  // Fills the first slots with text that a later Base64-decodes and decrypts on
                  // first use.
                  encodedStrings[0] = StringDecoderTwo.decode("", (byte) 14, 70);
                  encodedStrings[1] = StringDecoderF2.decode("", (byte) 14, 69);
                  encodedStrings[2] = DescriptorStrings.decode("", (byte) 14, 68);
                  break;
              case 1:
                  encodedStrings[0] = StringDecoder1.decode("", (byte) 14, 65);
                  encodedStrings[1] = StringDecoder17.decode("", (byte) 14, 67);
                  encodedStrings[2] = StringDecoder02.decode("", (byte) 14, 68);
                  break;
              case 2:
                  encodedStrings[0] = StringDecoderG.decode("", (byte) 14, 68);
                  break;
              case 4:
                  encodedStrings[0] = MessageStrings.decode("", (byte) 14, 68);
                  break;
          }
      }
    } catch (Throwable t) {
      // Checked exceptions leave the initializer as they are, without wrapping.
      throw rethrow(t);
    }
  }

  /**
   * T is inferred as an unchecked type at each call site, so checked exceptions escape without
   * being declared; the return type lets callers write throw rethrow(t), so the compiler treats
   * the branch as ended.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  public static int nextIntBelow(int max) {
    // A zero bound returns 0 rather than letting Random.nextInt throw; a negative bound still
    // throws IllegalArgumentException.
    return max == 0 ? 0 : random.nextInt(max);
  }

  /**
   * Returns a random integer between the two bounds; the bounds are swapped
   * when given in reverse order.
   *
   * @param min the inclusive lower bound.
   * @param max the exclusive upper bound.
   * @return a random integer from min (inclusive) to max (exclusive).
   */
  public static int randomInRange(int min, int max) {
    // Equal bounds, a negative min and a non-positive max are all rejected before the swap, so the
    // swap only sees distinct non-negative values; for example, (5, 2) becomes min 2, max 5 and
    // returns 2, 3 or 4.
    if (min == max) {
      throw new IllegalArgumentException(sameBoundsMessage(0, Long.reverse(-7166553266931994566L)));
    } else if (min < 0) {
      throw new IllegalArgumentException(negativeMinMessage(1, Long.reverse(-1834291308125327302L) ^ Long.reverse(8791026472627208192L)));
    } else if (max <= 0) {
      throw new IllegalArgumentException(nonPositiveMaxMessage(2, Long.reverse(-1834291308125327302L) ^ Long.reverse(8791026472627208192L)));
    }

    if (min > max) {
      int t = max;
      max = min;
      min = t;
    }

    // max - min cannot overflow, because both values are non-negative at this point.
    return min + nextIntBelow(max - min);
  }

  /**
   * Returns the shared instance itself, so callers' draws advance the same sequence that
   * nextIntBelow uses.
   */
  public static Random sharedRandom() {
    return random;
  }

  /**
   * Holds one lazily produced result or the linkage error raised while producing it; cells has one
   * slot per linked item, and shown code never replaces a slot once it is set.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object object, LinkageError error) {
      // compareAndSet keeps whichever result lands first, so a thread that lost the race discards
      // its own and returns the stored one, and every thread sees the same value or error.
      Linkage.cells.compareAndSet(cell, null, new Linkage(object, error));
      return Linkage.cells.get(cell);
    }

    /**
     * A stored error is rethrown on each use, so a failed link fails the same way every time and
     * is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Invokes the bootstrap with the lookup, name and type, and checks that the result is a
     * CallSite whose target type equals arguments[2]; Errors pass through, and any other throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);

        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return object;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Accepts only bootstraps with at least two parameters that take a Lookup first, and passes
     * the result through an identity handle of the class in arguments[2], which fails when the
     * result does not fit that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is reused as it is; otherwise NoSuchFieldException maps to
     * NoSuchFieldError, NoSuchMethodException to NoSuchMethodError, IllegalAccessException to
     * IllegalAccessError and anything else to IncompatibleClassChangeError, with the cause set to
     * the original cause or to the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      Object object;

      if (thrown.getCause() instanceof LinkageError) {
        object = (LinkageError) thrown.getCause();
      } else {
        object = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          object = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          object = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          object = new NoSuchFieldError(thrown.getMessage());
        }

        ((Error) object).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      }

      return (LinkageError) object;
    }

    /**
     * Same unchecked rethrow as rethrow; it lets the Throwable from invokeExact escape the message
     * methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static String sameBoundsMessage(int index, long key) {
    // Slot 0 links on first use: the bootstrap runs with this class's lookup and the (int, long)
    // to String type, and the site or the error is cached, with races settled in keep.
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(0, (Object) null, linkageError);
      }
    }

    try {
      // invokeExact needs exactly (int, long) returning String, so the cast on the result is part
      // of the call signature.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle, so all three message sites share one lookup; a
    // ReflectiveOperationException is turned into a LinkageError before it is cached.
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RandomUtil.class, "", bootstrapType()), (LinkageError) null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(1, (Object) null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(1, (Object) null, linkageError);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * Matches the shape of bootstrap: a Lookup, a String and a MethodType, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};

    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The type every message site exposes, matching the int and long parameters of a and its String
   * result.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};

    return MethodType.methodType(String.class, parameters);
  }

  private static String negativeMinMessage(int index, long key) {
    // Same linking as sameBoundsMessage, but in slot 2, so this message links only once.
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(2, (Object) null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static String nonPositiveMaxMessage(int index, long key) {
    // Same linking again in slot 3; each message has its own slot, so a failure in one does not
    // affect the others.
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
      } catch (LinkageError linkageError) {
        linked = Linkage.keep(3, (Object) null, linkageError);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

}
