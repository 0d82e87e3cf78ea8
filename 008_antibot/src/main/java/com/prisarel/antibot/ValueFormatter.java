/*
 * Builds display text for a long by choosing a prefix string from a ladder of thresholds and
 * appending the number. Each prefix is fetched through one of the siteA to siteG helpers. On first
 * use, each helper links a MutableCallSite through the createCallSite bootstrap, and that call
 * site targets method a. Method a Base64-decodes an entry of encodedStrings, decrypts it under a
 * DES key derived from the call's long argument, and caches the text in decodedCache. Class
 * initialization must run loadStrings before any helper is called, and the static block placed
 * ahead of the sentinel field guarantees that order.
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

public class ValueFormatter {

    /**
     * Each x >>> n | x << -n expression here rotates x right by n bits, and Long.reverse and
     * Integer.reverse flip the bit order; the int results serve as cache indexes, for example
     * fullMask is -1 and zeroBase is 0.
     */
    static long seedA = Long.reverse(-2537993063317530281L);
    static long limitA = Long.reverse(3422735716801576960L);
    static int flagA = 1048576 >>> 148 | 1048576 << -148 & ~0;
    static long seedB = Long.reverse(-2537993063317530281L);
    static long limitB = Long.reverse(4296434044511453184L);
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2; in the same way maskA is 3 and indexA is 4.
     */
    static int shortIndex = Integer.reverse(1073741824);
    static long seedC = Long.reverse(-2537993063317530281L);
    static long limitC = Long.reverse(7309342195222315008L);
    static int maskA = Integer.reverse(-1073741824);
    static long keyD = Long.reverse(5244227092778686807L);
    static long keyE = Long.reverse(-7782220156096217088L);
    static long limitD = Long.reverse(3654671097611157504L);
    static int indexA = Integer.reverse(536870912);
    static long seedE = Long.reverse(-2537993063317530281L);
    static int indexB = 1342177280 >>> 92 | 1342177280 << ~92 + 1 & ~0;
    static long keyF = Long.reverse(5244227092778686807L);
    static long keyG = Long.reverse(-7782220156096217088L);
    static int arrayStart = Integer.reverse(0);
    /**
     * Both lengths are Integer.reverse(0xE0000000), which is 7, so both string tables have slots 0
     * to 6.
     */
    static int arrayLength = Integer.reverse(-536870912);
    static int bootLength = Integer.reverse(-536870912);
    static int fullMask = -1 >>> 122 | -1 << -122;
    static int zeroBase = 0 >>> 83 | 0 << ~83 + 1 & ~0;
    /**
     * 3145728 rotated right by 19 bits gives 6, the last slot, used by the sentinel.
     */
    static int afKeyA = 3145728 >>> 83 | 3145728 << ~83 + 1;
    static long afKeyB = Long.reverse(5244227092778686807L);
    static long afKeyC = Long.reverse(-7782220156096217088L);
    /**
     * Set by loadStrings during class initialization, before any string is decrypted.
     */
    static long keySeed;

    /**
     * The total is a long, so int elements cannot overflow it; {2147483647, 1} sums to 2147483648,
     * and an empty array gives 0.
     */
    public static long sumValues(AtomicIntegerArray array) {
      long total = 0;
      // arrayStart is Integer.reverse(0), which is 0, so every element is included.
      for (int i = arrayStart; i < array.length(); i++) {
        total += (long)array.get(i);
      }
      return total;
    }

    // Bootstrap for the string call sites: binds the decrypting method, looked up by name, to the requested type.
    static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
        // asType adapts the found handle to the type the caller asked for, and the MutableCallSite
        // keeps that handle as its target.
        return new MutableCallSite(lookup.findStatic(ValueFormatter.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderD2.decodeBeta("", (byte) 119, 66),
          ValueFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
        // The caller's name and type are added to the message so that a failed link can be traced
        // to its site.
        throw new RuntimeException(StringDecoderC.decodeEpsilon("", (byte) 119, 69) + name + StringDecoderJ.decodeEpsilon("", (byte) 119, 69) + type.toString(), e);
      }
    }

    /**
     * encodedStrings holds the Base64 input and decodedCache holds the text decrypted from it at
     * the same index; both have 7 slots.
     */
    static String[] encodedStrings = new String[bootLength];
    static String[] decodedCache = new String[arrayLength];

    /**
     * Fills encodedStrings and prepares a decrypting cipher; any failure, checked or not, escapes
     * through rethrow and fails class initialization.
     */
    static void loadStrings() {
      keySeed = -1542006377910836462L;
      long actualKey = keySeed ^ 0xa28b5fe261b83ff5L;

      String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
      try {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        // Splits the key big-endian into 8 bytes; the key 0x0102030405060708 gives the bytes 01
        // through 08.
        keyBytes[0] = (byte)(actualKey >>> 56 & 0xFF);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte)(actualKey << i * 8 >>> 56 & 0xFF);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

        // With count at 1, the loop runs only step 0.
        int count = 1;
        for (int step = 0; step < count; step++) {
          switch (step) {
            case 0:
              // Step 0 fills all seven slots, which method a later reads by index.
              encodedStrings[0] = StringDecoderN.decodeEpsilon("", (byte) 43, 69);
              encodedStrings[1] = StringDecoderC.decodeGamma("", (byte) 43, 67);
              encodedStrings[2] = StringDecoderF.decodeEpsilon("", (byte) 43, 69);
              encodedStrings[3] = StringDecoderN.decodeEpsilon("", (byte) 43, 69);
              encodedStrings[4] = CipherFailureFactory.decodeZeta("", (byte) 43, 70);
              encodedStrings[5] = CipherMessageDecoder.decodeEpsilon("", (byte) 43, 69);
              encodedStrings[6] = MessageDecoderE.decodeBeta("", (byte) 43, 66);
              break;
            case 1:
              encodedStrings[0] = MessageDecoderE.decodeAlpha("", (byte) 43, 65);
              encodedStrings[1] = StringDecoderD.decodeBeta("", (byte) 43, 66);
              encodedStrings[2] = StringDecoderH.decodeBeta("", (byte) 43, 66);
              encodedStrings[3] = StringDecoderF.decodeGamma("", (byte) 43, 67);
              encodedStrings[4] = StringDecoderD2.decodeEpsilon("", (byte) 43, 69);
              encodedStrings[5] = DecryptorA.decodeGamma("", (byte) 43, 67);
              encodedStrings[6] = StringDecoderH.decodeAlpha("", (byte) 43, 65);
              break;
            case 2:
              encodedStrings[0] = StringDecoderA.decodeZeta("", (byte) 43, 70);
              break;
            case 4:
              encodedStrings[0] = DecryptorA.decodeDelta("", (byte) 43, 68);
              break;
            default:
              break;
          }
        }
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    static {
      // This block is placed before the sentinel initializer so that the tables are filled before
      // siteA runs.
      loadStrings();
    }

    /**
     * Computed once during class initialization from slot 6; the key is the XOR of afKeyB and
     * afKeyC.
     */
    static final String sentinel = siteA(afKeyA, afKeyB ^ afKeyC);

    /**
     * Checks the bounds in order and the first one the value falls under decides the prefix. Each
     * branch reads a different slot: 0, 1, 2, 3, 4 or 5.
     */
    public static String formatValue(long value) {
      if (value <= 0L) {
        // zeroBase & fullMask is 0 & -1, which is 0. Zero and negative values get the prefix
        // alone, with no number after it.
        return siteB(zeroBase & fullMask, seedA);
      }
      if (value < limitA) {
        // flagA is 1048576 rotated right by 20, which is 1. Here the number is appended by plain
        // string concatenation, not by formatLong.
        return siteC(flagA, seedB) + value;
      }

      String number = TextConstants.formatLong(value);
      if (value < limitB) {
        return siteD(shortIndex, seedC) + number;
      }
      if (value < limitC) {
        return siteE(maskA, keyD ^ keyE) + number;
      }
      if (value < limitD) {
        return siteF(indexA, seedE) + number;
      }

      // indexB is 0x50000000 rotated right by 28, which is 5. This covers every value at or above
      // limitD.
      return siteG(indexB, keyF ^ keyG) + number;
    }

    // Target of createCallSite, which resolves it by this name; decrypts and caches the string at the given index.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Folds the call's key with two constants to get the DES key. Each index is passed its own
      // key by its helper, so a key and an index only work as the pair the helpers supply.
      Cipher cipher; SecretKeyFactory factory; long actualKey = (key ^ 0x29L) ^ 0xa28b5fe261b83ff5L;
      // Decryption happens only on the first request for an index; later calls return the cached
      // string.
      if (decodedCache[idx] == null) {
        try {
          cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw new RuntimeException(CipherMessageDecoder.decodeBeta("", (byte) 32, 66));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(actualKey >>> 56 & 0xFF);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte)(actualKey << i * 8 >>> 56 & 0xFF);
        }

        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
        // Decodes from Base64 first, then decrypts, then reads the result as UTF-8.
        decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decodedCache[idx];
    }

    /**
     * Because of erasure, the cast to T is unchecked, so checked exceptions pass through
     * undeclared; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

    /**
     * Cell 0 holds this helper's call site, and cell 1 is reserved for the bootstrap handle. Each
     * helper from siteB to siteG uses its own cell, 2 through 7.
     */
    private static String siteA(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          // A LinkageError from linking is stored too, so every later call rethrows that same
          // error instead of trying to link again.
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        // invokeExact needs the exact type (int, long)String. The String cast and the int and long
        // argument types must match siteType, or the call throws WrongMethodTypeException.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Looks up the bootstrap method once and caches either the handle or the failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ValueFormatter.class, "", bootstrapType()),
            null);
        } catch (ReflectiveOperationException error) {
          // Reflective failures are turned into matching LinkageErrors so that they can be cached
          // alongside the others.
          linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * This is the standard bootstrap shape for a call site: Lookup, name and type in, and a
     * CallSite returned as Object.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as siteA, but it uses cell 2 and serves the non-positive branch of
     * formatValue.
     */
    private static String siteB(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Uses cell 3.
     */
    private static String siteC(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Uses cell 4.
     */
    private static String siteD(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Uses cell 5.
     */
    private static String siteE(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Uses cell 6.
     */
    private static String siteF(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Uses cell 7, which is the last of the 8 cells.
     */
    private static String siteG(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    // Links each call site once and remembers either the result or the linkage error.
    private static final class Linkage {
      /**
       * One cell for each site: cell 1 is the bootstrap handle and the others are call sites.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
        // compareAndSet keeps whichever result was stored first. A thread that loses the race
        // returns the winner's entry, so all callers share one outcome.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      /**
       * Returns the stored value, or throws the stored error.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * arguments are the Lookup, the name and the MethodType, so arguments[2] is the type the
       * site must have.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          // The target's type must equal the requested type exactly, or the later invokeExact
          // would fail.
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
       * A LinkageError cause is returned as is; otherwise the exception type picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the fallback.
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
        // The chain keeps the deepest known cause, or the exception itself when it has none.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }

      /**
       * This is the same unchecked rethrow as rethrow, so call-site exceptions reach the caller
       * unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
}
