/*
 * Formats a positive count as a prefix string plus the number, choosing the prefix by comparing
 * the value against four ascending thresholds, and also sums an AtomicIntegerArray into a long.
 * The prefix strings live in a table of Base64 ciphertexts that the static initializer fills. Each
 * stringSiteN method lazily links a MutableCallSite through bootstrap to the decrypting method,
 * then calls it with an index and key. The decrypting method derives an 8-byte DES key from that
 * key, decrypts the table entry and caches it in decodedStrings. The resolved call sites and
 * bootstrap handle are shared through the eight slots of LinkageCache.cells.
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimeFormatter {
  private static long lowBound;
  private static int highTextIndex;
  private static long lowTextKey;
  private static long midTextKey;
  private static int smallTextMask;
  private static long lowTextKeyMask;
  private static long upperTextKey;
  private static int zeroTextMask;
  private static long upperBound;
  private static long fixedStringKey;
  private static long highTextKey;
  private static long topBound;
  private static long zeroTextKey;
  private static int midTextMask;
  private static long highTextKeyMask;
  private static int upperTextIndex;
  private static long fixedStringKeyMask;
  private static int zeroTextIndex = 0 >>> 146 | 0 << -146;
  private static int smallTextIndex;
  private static int fixedStringIndex;
  private static int decodedCount;
  /**
   * Per-index cache of decrypted text; a null entry means the index has not been decrypted yet.
   */
  private static String[] decodedStrings;
  /**
   * Base64 ciphertexts, filled once by initEncodedStrings and indexed the same way as
   * decodedStrings.
   */
  private static String[] encodedStrings;
  private static long midBound;
  private static int encodedCount;
  private static int midTextIndex;
  /**
   * Decrypted once during class initialization, after the string table has been filled.
   */
  private static final String fixedString;
  private static int sumStartIndex;
  private static long seedKey;
  private static long smallTextKey;
  private static int upperTextMask;
  private static int lowTextIndex;

  static {
    // The masks, keys, indexes and bounds are computed with Integer.reverse, Long.reverse or
    // paired shifts; formatValue compares against the bounds and hands the indexes and keys to the
    // string sites.
    zeroTextMask = -1 >>> 14 | -1 << -14;
    zeroTextKey = Long.reverse(-1978427085798655680L);
    lowBound = Long.reverse(3422735716801576960L);
    smallTextIndex = Integer.reverse(Integer.MIN_VALUE);
    smallTextMask = -1 >>> 180 | -1 << -180;
    smallTextKey = Long.reverse(-1978427085798655680L);
    midBound = Long.reverse(4296434044511453184L);
    lowTextIndex = Integer.reverse(1073741824);
    lowTextKey = Long.reverse(2200913368401164608L);
    lowTextKeyMask = Long.reverse(-432345564227567616L);
    upperBound = Long.reverse(7309342195222315008L);
    midTextIndex = (192 >>> 230 | 192 << ~230 + 1) & ~0;
    midTextMask = Integer.reverse(-1);
    midTextKey = Long.reverse(-1978427085798655680L);
    topBound = Long.reverse(3654671097611157504L);
    upperTextIndex = Integer.reverse(536870912);
    upperTextMask = Integer.reverse(-1);
    upperTextKey = Long.reverse(-1978427085798655680L);
    highTextIndex = Integer.reverse(-1610612736);
    highTextKey = Long.reverse(2200913368401164608L);
    highTextKeyMask = Long.reverse(-432345564227567616L);
    sumStartIndex = Integer.reverse(0);
    decodedCount = Integer.reverse(-536870912);
    encodedCount = 7340032 >>> 84 | 7340032 << ~84 + 1;
    fixedStringIndex = -1073741824 >>> 61 | -1073741824 << ~61 + 1;
    fixedStringKey = Long.reverse(2200913368401164608L);
    fixedStringKeyMask = Long.reverse(-432345564227567616L);
    // Both arrays must exist before initEncodedStrings writes into them and before the stringSite0
    // call below reads them, so these steps must stay in this order.
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initEncodedStrings();
    // This decryption depends on encodedStrings already being filled by the call above.
    fixedString = stringSite0(fixedStringIndex, fixedStringKey ^ fixedStringKeyMask);
  }

  // Links a string call site to the decrypting method "a"
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Resolves a static method of this class by a name built from bytes and a descriptor from
    // BootstrapDescriptorText, then adapts it with asType to the type the caller requested so
    // invokeExact can match.
    try {
      return new MutableCallSite(lookup.findStatic(TimeFormatter.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("",
          (byte) 36, 70), TimeFormatter.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // Any lookup or descriptor failure is wrapped with the requested name and type in its
      // message.
      throw new RuntimeException(BootstrapErrorText.decode("",
          (byte) 36, 67) + name + BootstrapErrorSuffixText.decode("", (byte) 36, 69)
          + type.toString(), e);
    }
  }

  /**
   * Each element is widened to long before it is added, so the sum of two elements that are both
   * Integer.MAX_VALUE is 4294967294 rather than an overflowed int; an array no longer than
   * sumStartIndex yields 0.
   */
  public static long sumArray(AtomicIntegerArray array) {
    long sum = 0L;
    for (int i = sumStartIndex; i < array.length(); i++) {
      sum += (long) array.get(i);
    }
    return sum;
  }

  // Decrypts the string table entry at the given index once and caches it
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's seed is XORed with two fixed constants to give the 64-bit key material.
    long key = seed ^ 0x5FL ^ 0xE69B1D9B867FB63BL;
    // Only the first request for an index decrypts; every later request returns the cached string.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        // A fresh Cipher and SecretKeyFactory are obtained on each decryption rather than shared.
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain either engine surfaces as a RuntimeException without the original
        // cause attached.
        throw new RuntimeException(StringDecoderF.decode("", (byte) 82, 67));
      }
      // The key is split big-endian into eight bytes, so key 0x0102030405060708 gives bytes 01
      // through 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by 8*i drops the higher bytes, and the unsigned shift right by 56 then
        // keeps byte i.
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and read as UTF-8 before it is stored in the cache.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  public static String formatValue(long value) {
    // Zero and negative values return the decrypted text alone, with no number appended.
    if (value <= 0L) {
      return stringSite1(zeroTextIndex & zeroTextMask, zeroTextKey);
    }
    if (value < lowBound) {
      // Values below lowBound append the raw number through string concatenation rather than
      // ComponentFormatter.
      return stringSite2(smallTextIndex & smallTextMask, smallTextKey) + value;
    }
    // Formatted once here and reused by whichever of the remaining branches is taken.
    String s = ComponentFormatter.formatLong(value);
    // The bounds are tested in ascending order, so the first bound that exceeds the value picks
    // the prefix; a value at least midBound but below upperBound takes the stringSite4 text.
    if (value < midBound) {
      return stringSite3(lowTextIndex, lowTextKey ^ lowTextKeyMask) + s;
    }
    if (value < upperBound) {
      return stringSite4(midTextIndex & midTextMask, midTextKey) + s;
    }
    if (value < topBound) {
      return stringSite5(upperTextIndex & upperTextMask, upperTextKey) + s;
    }
    // Values at or above topBound fall through to this last prefix.
    return stringSite6(highTextIndex, highTextKey ^ highTextKeyMask) + s;
  }

  // Fills the encrypted string table; only the first group is reached
  private static void initEncodedStrings() {
    try {
      // The seed is stored in a static field before the key is derived from it.
      seedKey = 188499226314723704L;
      long key = seedKey ^ 0xE69B1D9B867FB63BL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int groupCount = 1;
      for (int group = 0; group < groupCount; group++) {
        switch (group) {
          // Fills slots 0 to 6 of the table, which are the indexes that the string sites decrypt.
          case 0:
            encodedStrings[0] = FirstCipherText.decode("",
                (byte) 67, 68);
            encodedStrings[1] = SecondCipherText.decode("",
                (byte) 67, 69);
            encodedStrings[2] = ThirdCipherText.decode("",
                (byte) 67, 65);
            encodedStrings[3] = FourthCipherText.decode("",
                (byte) 67, 70);
            encodedStrings[4] = FifthCipherText.decode("",
                (byte) 67, 68);
            encodedStrings[5] = SixthCipherText.decode("",
                (byte) 67, 69);
            encodedStrings[6] = SeventhCipherText.decode("",
                (byte) 67, 66);
            break;
          case 1:
            encodedStrings[0] = SpareFirstCipherText.decode("",
                (byte) 67, 70);
            encodedStrings[1] = SpareSecondCipherText.decode("",
                (byte) 67, 68);
            encodedStrings[2] = SpareThirdCipherText.decode("",
                (byte) 67, 65);
            encodedStrings[3] = SpareFourthCipherText.decode("",
                (byte) 67, 67);
            encodedStrings[4] = SpareFifthCipherText.decode("",
                (byte) 67, 65);
            encodedStrings[5] = SpareFifthCipherText.decode("",
                (byte) 67, 65);
            encodedStrings[6] = SpareSeventhCipherText.decode("",
                (byte) 67, 67);
            break;
          case 2:
            encodedStrings[0] = LateCipherText.decode("",
                (byte) 67, 67);
            break;
          case 4:
            encodedStrings[0] = SeventhCipherText.decodeAlternate("",
                (byte) 67, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Static initialization cannot declare checked exceptions, so any crypto failure is rethrown
      // unchanged through rethrow instead of being wrapped.
      throw rethrow(thrown);
    }
  }

  /**
   * The unchecked cast to T lets checked throwables escape without being declared; the method
   * never returns normally, and its return type only lets callers write "throw rethrow(...)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String stringSite0(int index, long key) {
    // Slot 0 holds this site's linked CallSite; the first call links it through bootstrapHandle,
    // and later calls reuse it.
    LinkageCache linked = LinkageCache.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        // A linkage failure is cached as well, so every later call rethrows the same error instead
        // of retrying.
        linked = LinkageCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long)String, which LinkageCache.site
      // checks when it links.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  /**
   * Slot 1 caches a handle to the static bootstrap method, and the string sites share it.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCache linked = LinkageCache.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(1,
            MethodHandles.lookup()
            .findStatic(TimeFormatter.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted to the matching LinkageError and cached, so a later
        // call to get rethrows that error.
        linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCache.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the (Lookup, String, MethodType) parameter list that bootstrap declares.
    Class<?>[] methodParams = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, methodParams);
  }

  private static MethodType stringSiteType() {
    // Matches the (int, long) signature of the decrypting method and of the invokeExact calls in
    // every string site.
    Class<?>[] methodParams = {int.class, long.class};
    return MethodType.methodType(String.class, methodParams);
  }

  private static String stringSite1(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 2.
    LinkageCache linked = LinkageCache.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  private static String stringSite2(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 3.
    LinkageCache linked = LinkageCache.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  private static String stringSite3(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 4.
    LinkageCache linked = LinkageCache.cells.get(4);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  private static String stringSite4(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 5.
    LinkageCache linked = LinkageCache.cells.get(5);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  private static String stringSite5(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 6.
    LinkageCache linked = LinkageCache.cells.get(6);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  private static String stringSite6(int index, long key) {
    // Works exactly like stringSite0, but caches its call site in slot 7.
    LinkageCache linked = LinkageCache.cells.get(7);
    if (linked == null) {
      try {
        linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCache.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw LinkageCache.pass(thrown);
    }
  }

  // Holds the linked value or linkage error of each call site
  private static final class LinkageCache {
    /**
     * Slots 0 and 2 to 7 hold the string sites and slot 1 holds the bootstrap handle; each slot is
     * written at most once.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    LinkageCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first result stored, so when threads race, the losing thread returns
     * the winner's entry instead of its own.
     */
    static LinkageCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCache(value, error));
      return cells.get(cell);
    }

    /**
     * An entry holds either a value or an error, and a cached error is thrown on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name and the requested type, in that order. The result
     * must be a CallSite whose target type equals that requested type. Errors pass through
     * unchanged, and any other throwable becomes a BootstrapMethodError.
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
     * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not a
     * Lookup, then casts the result through an identity handle for the class given as
     * arguments[2].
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is returned as it is; otherwise the exception type chooses
      // the error subclass, with IncompatibleClassChangeError as the default.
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
      // The new error's cause is the original cause when there is one, and otherwise the
      // reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Uses the same unchecked-cast throw as rethrow, so invocation failures reach callers
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
