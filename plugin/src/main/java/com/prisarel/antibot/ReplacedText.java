/*
 * Holds a prefix and suffix pair whose fixed text pieces are decrypted at run time. Class setup
 * fills encryptedTable with Base64 ciphertext. Each of five decrypt helpers links a call site
 * once, through a cached bootstrap handle, and invokes its target with an int index and a long
 * key. The decrypting method caches plaintext per index in decryptCache. create uses two such
 * strings for a replacement, and toString splices three of them around the prefix and suffix.
 * CallSiteCache keeps either the linked object or the linkage error for each slot, so a failed
 * link fails the same way on every later call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReplacedText {

  final String prefix;

  final String suffix;

  /**
   * The int fields below are passed, alone or ANDed in pairs, as the index argument of the decrypt
   * helpers in create and toString. The long fields are passed as the key argument. Shift counts
   * beyond the type width wrap modulo 32 for int and modulo 64 for long.
   */
  static int maskA = 0 >>> 130 | 0 << ~130 + 1;

  static int maskB = Integer.reverse(-1);

  static long keyD = Long.reverse(7479764219262943749L);

  static int maskE = Integer.reverse(Integer.MIN_VALUE);

  static int maskF = -1 >>> 210 | -1 << -210;

  static long keyG = Long.reverse(7479764219262943749L);

  static int offsetH = Integer.reverse(1073741824);

  static long keyI = Long.reverse(7479764219262943749L);

  static int maskJ = Integer.reverse(-1073741824);

  static int maskK = (-1 >>> 175 | -1 << ~175 + 1) & ~0;

  static long keyL = Long.reverse(7479764219262943749L);

  static int offsetM = (2 >>> 159 | 2 << -159) & ~0;

  /**
   * Assigned only inside init, before the key bytes are derived from it.
   */
  static long seed;

  static long keyN = Long.reverse(-4770026767184805371L);

  static long keyO = Long.reverse(-2738188573441261568L);

  /**
   * Lengths of the two parallel arrays below. Any index given to the decrypting method must lie
   * below both, or an ArrayIndexOutOfBoundsException follows.
   */
  static int cacheSize = (1280 >>> 72 | 1280 << ~72 + 1) & ~0;

  static int encryptedSize = 671088640 >>> 123 | 671088640 << -123;

  /**
   * Plaintext per index, filled lazily. Once an entry is set, it is returned for that index
   * whatever long is passed later.
   */
  static String[] decryptCache = new String[cacheSize];

  /**
   * Base64 ciphertext per index, written by init during class setup.
   */
  static String[] encryptedTable = new String[encryptedSize];

  static {
    // Static initializers run in textual order, so both arrays above already exist when init
    // writes into encryptedTable. Moving this block above them would leave that array null.
    init();
  }

  // Looked up by name from the call site bootstrap.
  private static String a(int key, long cipherIndex)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The passed long is XORed with two constants to form the 64-bit key material, so the same
    // long always yields the same key.
    long secret = cipherIndex ^ 0x5b ^ 0xca9b6a752e3548a6L;
    // Decryption happens only on the first request for an index. The check is not synchronized, so
    // concurrent first calls may each decrypt and store.
    if (decryptCache[key] == null) {
      int i;
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ignore) {
        // A failure to obtain the cipher or the key factory becomes a RuntimeException with a
        // decoded message, without the original exception as its cause.
        throw new RuntimeException(StringDecoderD2.decodeEntry("", (byte) 72, 70));
      }
      // Splits the 64-bit value into 8 bytes, most significant first. Shifting left by i*8 and
      // then right by 56 isolates byte i from the top, so 0x0102030405060708 gives the bytes 1
      // through 8.
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (secret >>> 56);
      for (i = 1; i < 8; i++) {
        bytes[i] = (byte) ((secret << i * (Byte.SIZE)) >>> 56);
      }
      SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(bytes));
      // Decryption uses a new 8-byte IV of zeros, matching the setup in init.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // The Base64 text is decoded, decrypted in a single doFinal and read as UTF-8 before
      // caching. Padding or block-size failures propagate as the checked exceptions declared on
      // the method.
      decryptCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[key])), StandardCharsets.UTF_8);
    }
    return decryptCache[key];
  }

  /**
   * Wraps a static method of this class, found by a byte-built name and a decoded descriptor, in a
   * MutableCallSite. asType adapts the method to the type the caller asked for. Any lookup failure
   * becomes a RuntimeException whose message includes the requested name and type.
   */
  static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(
          caller
              .findStatic(
                  ReplacedText.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringDecoderJ2.decodeString("", (byte) 91, 66), ReplacedText.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderJ2.decodeMessage("", (byte) 91, 68) + name + DescriptorDecoder.decodeEntry("", (byte) 91, 70) + type.toString(), e);
    }
  }

  /**
   * Runs once during class initialization: it seeds the key material, prepares a cipher in decrypt
   * mode, then fills encryptedTable.
   */
  static void init() {
    try {
      // This seed is XORed with the same long constant that the decrypting method uses.
      seed = -6898921778829151299L;

      long secret = seed ^ 0xca9b6a752e3548a6L;
      int i;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

      byte[] bytes = new byte[8];
      bytes[0] = (byte) (secret >>> 56);
      for (i = 1; i < 8; i++) {
        bytes[i] = (byte) ((secret << i * (Byte.SIZE)) >>> 56);
      }
      SecretKey secretKey;
      secretKey = secretKeyFactory.generateSecret(new DESKeySpec(bytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

      // With count fixed at 1, the loop runs only index 0, so only case 0 executes and fills
      // entries 0 through 4.
      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedTable[0] = StringCipherF.decodeEntry("", (byte) 27, 70);
            encryptedTable[1] = StringDecoderB2.decodeString("", (byte) 27, 66);
            encryptedTable[2] = StringDecoderTwo.decodeText("", (byte) 27, 67);
            encryptedTable[3] = StringDecoderJ.decodeString("", (byte) 27, 66);
            encryptedTable[4] = DecoderZeta.decodeValue("", (byte) 27, 69);
            break;
          case 1:
            encryptedTable[0] = StringDecoderF3.decodeValue("", (byte) 27, 69);
            encryptedTable[1] = StringDecoderTwo.decode("", (byte) 27, 65);
            encryptedTable[2] = StringDecoderN.decodeString("", (byte) 27, 66);
            encryptedTable[3] = StringDecoderF2.decodeEntry("", (byte) 27, 70);
            encryptedTable[4] = StringDecoder12.decodeString("", (byte) 27, 66);
            break;
          case 2:
            encryptedTable[0] = StringDecoderC.decodeValue("", (byte) 27, 69);
            break;
          case 4:
            encryptedTable[0] = StringDecryptor8.decodeEntry("", (byte) 27, 70);
            break;
          default:
            break;
        }
      }
    } catch (Throwable e) {
      // Any failure is rethrown unchanged. Class initialization then fails, and later uses of
      // ReplacedText raise NoClassDefFoundError.
      throw rethrowUnchecked(e);
    }
  }

  /**
   * Casting to the inferred type variable lets a checked Throwable escape without a throws clause.
   * The method never returns; the RuntimeException return type only lets callers write throw
   * rethrowUnchecked(e) so the compiler sees the branch end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable)
      throws T {
    throw (T) throwable;
  }

  public ReplacedText(String prefix, String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
  }

  /**
   * Replaces every occurrence of one decrypted string with another in suffix. It then builds an
   * instance whose prefix is that result and whose suffix is the given prefix, so the two
   * arguments swap roles. A null suffix throws NullPointerException from replace.
   */
  public static ReplacedText create(String prefix, String suffix) {
    return new ReplacedText(
        suffix.replace(decryptOne(maskA & maskB, keyD), decryptTwo(maskE & maskF, keyG)), prefix);
  }

  public String getPrefix() {
    return prefix;
  }

  public String getSuffix() {
    return suffix;
  }

  /**
   * Builds, in order: first decrypted piece, prefix, second piece, suffix, third piece. The last
   * key is the XOR of two long fields.
   */
  @Override
  public String toString() {

    return decryptThree(
            offsetH,
            keyI)
        + getPrefix()
        + decryptFour(
            maskJ & maskK,
            keyL)
        + getSuffix()
        + decryptFive(
            offsetM,
            keyN ^ keyO);
  }

  // Each call site is linked once through the bootstrap method and cached in its own cell.
  private static String decryptOne(int index, long key) {
    // Slot 0 belongs to this helper. Slot 1 holds the bootstrap handle and slots 2 to 5 the other
    // helpers, six cells in all.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        // link rejects any call site whose target type differs from (int, long) to String, so the
        // invokeExact below always matches.
        linked = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        // The LinkageError is stored rather than thrown here, so this call and every later one
        // rethrow that same error from get.
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Failures from the target, checked or not, leave without wrapping.
      throw CallSiteCache.sneaky(thrown);
    }
  }

  /**
   * Resolves once a static method of this class shaped (Lookup, String, MethodType) to Object, and
   * caches it in slot 1. toError turns reflective failures into the matching LinkageError so they
   * are cached like the others.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1,
            MethodHandles.lookup().findStatic(ReplacedText.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCache.keep(1, null, CallSiteCache.toError(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptTwo(int index, long key) {
    // Same linking pattern as decryptOne, using slot 2.
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.sneaky(thrown);
    }
  }

  private static String decryptThree(int index, long key) {
    // Same pattern, using slot 3.
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.sneaky(thrown);
    }
  }

  private static String decryptFour(int index, long key) {
    // Same pattern, using slot 4.
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.sneaky(thrown);
    }
  }

  private static String decryptFive(int index, long key) {
    // Same pattern, using slot 5; its key comes from two XORed longs in toString.
    CallSiteCache linked = CallSiteCache.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.sneaky(thrown);
    }
  }

  /**
   * Every call to keep passes either a value or an error, with the other null. get uses this to
   * decide whether to return or throw.
   */
  private static final class CallSiteCache {
    /**
     * One cell per slot, 0 to 5. A null cell means that slot is not linked yet.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps the first pair stored. A thread that loses the race gets the winner's
      // pair, so all callers share one call site or one error per slot.
      cells.compareAndSet(slot, null, new CallSiteCache(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap handle with the lookup, name and type, then requires a CallSite whose
     * target type equals the requested type. The ClassCastException and WrongMethodTypeException
     * thrown here, like any other non-Error failure, come out wrapped in BootstrapMethodError.
     * Errors pass through unchanged.
     */
    static Object link(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        Object result = bootstrapMethod.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap handle with at least two parameters, the first a Lookup. It runs that
     * handle, then passes the result through an identity handle for the Class in arguments[2],
     * which casts it. A cast failure surfaces as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
        return identity.invoke(bootstrapMethod.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to the like-named Error, and anything
     * else maps to IncompatibleClassChangeError. The new error's cause is the original cause, or
     * the exception itself when there is none.
     */
    static LinkageError toError(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        result = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(exception.getMessage());
      }
      result.initCause(exception.getCause() == null ? exception : exception.getCause());
      return result;
    }

    /**
     * Same unchecked rethrow as rethrowUnchecked, used by the decrypt helpers.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
