/*
 * Produces one decrypted string constant when the class loads, reached through a call site that is
 * linked on demand. The static initializer seeds the code fields, fills encodedStrings through
 * loadEncodedStrings, and then calls invokeDecode. That call links a MutableCallSite through
 * bootstrap c and invokes the resulting handle with an index and a key. The linked method derives
 * an eight-byte DES key from the long, decrypts the Base64 entry and caches the text in
 * decodedCache. Linkage keeps each link result, or its error, in one of two atomic cells, so each
 * cell is settled once.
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

public class StringDecryptor6 {
  public static final int PRIMARY_CODE;
  public static final int SECONDARY_CODE;
  public static final String DECODED_TEXT;
  public static final long LOAD_TIME;
  private static int primaryCodeSeed;
  private static int secondaryCodeSeed;
  private static int textIndex;
  private static long textKey;
  private static long keySeed;
  private static String[] encodedStrings;
  private static String[] decodedCache;
  /**
   * The pattern (x >>> n | x << ~n + 1) rotates x right by n mod 32, because ~n + 1 equals -n, and
   * & ~0 leaves the value unchanged; here 197 mod 32 is 5, so 32 rotated right by 5 gives a cache
   * of 1 slot.
   */
  private static int cacheSize = (32 >>> 197 | 32 << ~197 + 1) & ~0;
  /**
   * Integer.reverse moves the single top bit of MIN_VALUE to bit 0, giving 1, which matches the
   * one slot that loadEncodedStrings fills.
   */
  private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);

  static {
    // The same rotation as cacheSize: 41 mod 32 is 9, so 512 rotated right by 9 gives 1.
    primaryCodeSeed = (512 >>> 41 | 512 << ~41 + 1) & ~0;
    // Reversing 1610612736 moves its bits 29 and 30 to bits 2 and 1, giving 6.
    secondaryCodeSeed = Integer.reverse(1610612736);
    textIndex = (0 >>> 41 | 0 << ~41 + 1) & ~0;
    textKey = Long.reverse(8622853863753182696L);
    decodedCache = new String[cacheSize];
    encodedStrings = new String[encodedCount];
    // This must run after both arrays are allocated and before invokeDecode, because the
    // decrypting method reads encodedStrings by index.
    loadEncodedStrings();
    PRIMARY_CODE = primaryCodeSeed;
    SECONDARY_CODE = secondaryCodeSeed;
    DECODED_TEXT = invokeDecode(textIndex, textKey);
    LOAD_TIME = System.currentTimeMillis();
  }

  // Decrypts the encoded entry at the given index once and caches the result
  private static String a(int index, long l)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // Both XORs are applied on every call, so callers pass a key that is pre-masked;
    // loadEncodedStrings applies the same 0x5445059cf1ab3f68L mask to its own seed.
    l ^= 14;
    l ^= 0x5445059cf1ab3f68L;
    // Each index is decrypted only the first time it is asked for, and later calls return the
    // cached string.
    if (decodedCache[index] == null) {
      javax.crypto.Cipher Instance;
      javax.crypto.SecretKeyFactory kF;
      try {
        Instance =
            javax.crypto.Cipher.getInstance(
                new String(
                    new byte[] {
                      (byte) (30 + 38),
                      (byte) (21 + 48),
                      (byte) (12 + 71),
                      (byte) (23 + 24),
                      (byte) (38 + 29),
                      (byte) (42 + 24),
                      (byte) (5 + 62),
                      (byte) (9 + 38),
                      (byte) (76 + 4),
                      (byte) (62 + 13),
                      (byte) (52 + 15),
                      (byte) (14 + 69),
                      (byte) 53,
                      (byte) (46 + 34),
                      (byte) (44 + 53),
                      (byte) (67 + 33),
                      (byte) (83 + 17),
                      (byte) 105,
                      (byte) (14 + 96),
                      (byte) (58 + 45)
                    },
                    StandardCharsets.UTF_8));
        kF =
            javax.crypto.SecretKeyFactory.getInstance(
                new String(new byte[] {(byte) 68, (byte) 69, (byte) (22 + 61)}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Any failure to obtain the cipher or the key factory is turned into an unchecked
        // exception, so the method's callers only ever see the crypto exceptions it declares.
        throw new RuntimeException(
            CipherErrorDecoder.decode(
                "\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0836\u0821\u0803\u0835\u0814\u080d\u083c\u0835\u0808\u0833",
                (byte) 55,
                67));
      }
      // Splits the long into big-endian bytes; for example, 0x0102030405060708L gives k = {1, 2,
      // 3, 4, 5, 6, 7, 8}.
      byte[] k = new byte[8];
      k[0] = (byte) (byte) (l >>> 56 << 0 >>> 0);
      int i = 1;
      for (; i < 8; ++i) {
        // Shifting left by i * 8 brings byte i, counted from the top, into the highest position,
        // and >>> 56 then moves it down to the low byte.
        k[i] = (byte) (byte) (l << i * 8 >>> 56 << 0 >>> 0);
      }
      Instance.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          kF.generateSecret(new javax.crypto.spec.DESKeySpec(k)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // The entry is decoded from Base64 first, then decrypted, then read as UTF-8; a null or
      // malformed entry fails here and nothing is cached.
      decodedCache[index] =
          new String(Instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  private static void loadEncodedStrings() {
    try {
      keySeed = 1708897105044657632L;
      // The key is derived the same way as in the decrypting method, from a fixed seed XORed with
      // the shared mask, and the bytes are split in the same big-endian order.
      long key = keySeed;
      key ^= 0x5445059cf1ab3f68L;
      javax.crypto.Cipher Instance =
          javax.crypto.Cipher.getInstance(
              new String(
                  new byte[] {
                    (byte) (20 + 48),
                    (byte) (44 + 25),
                    (byte) (32 + 51),
                    (byte) (22 + 25),
                    (byte) (6 + 61),
                    (byte) (36 + 30),
                    (byte) (8 + 59),
                    (byte) (20 + 27),
                    (byte) (65 + 15),
                    (byte) 75,
                    (byte) (34 + 33),
                    (byte) (66 + 17),
                    (byte) (12 + 41),
                    (byte) (18 + 62),
                    (byte) (22 + 75),
                    (byte) (3 + 97),
                    (byte) (67 + 33),
                    (byte) 105,
                    (byte) (37 + 73),
                    (byte) (84 + 19)
                  },
                  StandardCharsets.UTF_8));
      javax.crypto.SecretKeyFactory kF =
          javax.crypto.SecretKeyFactory.getInstance(
              new String(new byte[] {(byte) (28 + 40), (byte) (9 + 60), (byte) 83}, StandardCharsets.UTF_8));
      byte[] k = new byte[8];
      k[0] = (byte) (byte) (key >>> 56 << 0 >>> 0);
      for (int i = 1; i < 8; ++i) {
        k[i] = (byte) (byte) (key << i * 8 >>> 56 << 0 >>> 0);
      }
      Instance.init(
          Cipher.DECRYPT_MODE,
          kF.generateSecret(new DESKeySpec(k)),
          new IvParameterSpec(new byte[8]));
      // The loop runs only for slot 0, so only the first case assigns encodedStrings[0].
      for (int slot = 0; slot < 1; ++slot) {
        switch (slot) {
          case 0:
            encodedStrings[0] =
                PayloadDecoder.decode(
                    "\u0176\u0187\u0154\u0187\u016a\u015a\u0176\u017a\u017f\u016e\u0164\u0155",
                    (byte) 71,
                    65);
            break;
          case 1:
            encodedStrings[0] =
                AlternatePayloadDecoder.decode(
                    "\u0176\u0185\u0147\u0153\u0153\u0181\u018b\u0145\u016d\u0149\u0170\u017b\u0173\u014c\u0192\u017d\u0172\u014d\u0173\u018e\u0185\u0163\u0160\u0161",
                    (byte) 71,
                    66);
            break;
          case 2:
            encodedStrings[0] =
                StringDecoderA.decode(
                    "\u0573\u055b\u0554\u056c\u054d\u054f\u0557\u0560\u0573\u057d\u055a\u053f\u0583\u0547\u0564\u055e\u0566\u058d\u0562\u0583\u0587\u0559\u0556\u0557",
                    (byte) 71,
                    70);
            break;
          case 4:
            encodedStrings[0] =
                FallbackPayloadDecoder.decode(
                    "\u0177\u0141\u0170\u0180\u0146\u0146\u013e\u014a\u0184\u0182\u017c\u0148\u017c\u0164\u0153\u0191\u0187\u0198\u016d\u0151\u0188\u0173\u0160\u0161",
                    (byte) 71,
                    66);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable without wrapping it. Because this runs inside the static
      // initializer, the JVM reports a non-Error failure as ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  // Bootstrap that links a call site to the decrypting method "a"
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Looks up a static method of this class from the decoded name and descriptor, adapts it to
      // the requested type with asType, and wraps it in a call site whose target can be replaced
      // later.
      return new MutableCallSite(
          lookup.findStatic(
              StringDecryptor6.class,
              new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  DescriptorDecoder.decode(
                      "\u0147\u0169\u016b\u014b\u016f\u018e\u0186\u019c\u0188\u0157\u0195\u018b\u0199\u0193\u015c\u0181\u01a3\u01a2\u019a\u01a0\u019a\u016f",
                      (byte) 80,
                      65),
                  StringDecryptor6.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      // The message carries the requested name and type, and the lookup failure is kept as the
      // cause.
      throw new RuntimeException(
          LinkErrorDecoder.decode(
              "\u0182\u018f\u018e\u0151\u0191\u018d\u0188\u0191\u019c\u018b\u0158\u018b\u0199\u01a0\u0196\u0190\u019e\u01a4\u0160\u04fb\u04e6\u04c8\u04fa\u04d9\u04d2\u0501\u04fa\u04cd\u04f8\u0176",
              (byte) 80,
              65)
              + name
              + MessagePartDecoder.decode("\u0546", (byte) 80, 69)
              + type.toString(),
          e);
    }
  }

  // Throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the compiler treats the throw as unchecked while the original
    // throwable is thrown as it is. The RuntimeException return type lets callers write "throw
    // rethrow(x)".
    throw (T) thrown;
  }

  private static String invokeDecode(int index, long key) {
    // Cell 0 holds the linked call site. The first call bootstraps it, and a LinkageError is
    // stored so that every later call rethrows that same error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call shape (int, long) returning String to match the target exactly;
      // site has already checked the target against decodeType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle for bootstrap c, whose signature must equal bootstrapType.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(StringDecryptor6.class, "c", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError, so they are stored and
        // rethrown like a linkage failure.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    return ((MethodHandle) linked.get());
  }

  private static MethodType bootstrapType() {
    Class<?>[] array = new Class<?>[3];
    array[0] = MethodHandles.Lookup.class;
    array[1] = String.class;
    array[2] = MethodType.class;
    return MethodType.methodType(Object.class, array);
  }

  private static MethodType decodeType() {
    Class<?>[] array = new Class<?>[2];
    array[0] = int.class;
    array[1] = long.class;
    return MethodType.methodType(String.class, array);
  }

  // Holds the outcome of linking a call site: either the linked value or the error
  private static final class Linkage {
    private final Object value;
    private final LinkageError error;
    /**
     * Index 0 is the decoding call site and index 1 is the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first stored result. Reading the cell back returns that
      // winner even when another thread stored first.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every access instead of retrying the link.
     */
    private Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    private static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // Errors pass through unchanged, and any other throwable is wrapped in
        // BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    private static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters. Its result is passed
        // through an identity handle of the class in arguments[2], which converts it to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    private static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly. Otherwise IncompatibleClassChangeError is the
      // default, and the later checks replace it with the more specific subtype.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError) thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if ((thrown instanceof IllegalAccessException)) {
          error = new IllegalAccessError(thrown.getMessage());
        }
        if ((thrown instanceof NoSuchMethodException)) {
          error = new NoSuchMethodError(thrown.getMessage());
        }
        if ((thrown instanceof NoSuchFieldException)) {
          error = new NoSuchFieldError(thrown.getMessage());
        }
        // The cause becomes the original exception's cause when it has one, and otherwise the
        // exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Works like rethrow, but is scoped to Linkage for failures raised while invoking the linked
     * target.
     */
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
