/*
 * Keeps one encrypted string, decrypts it on demand through a call site built by hand, and uses
 * the result as the name of a resource to read. The static initializer sizes both string arrays
 * and then calls initialize, which fills encryptedStrings[0]. readResource calls linkSite. On
 * first use, linkSite gets the bootstrap handle from linkHandle, turns it into a CallSite through
 * Linkage.site, and invokes that site's target with an index and a long key. The bootstrap c binds
 * the target to a static method of this class whose (int, long) String shape matches a, which
 * decrypts and caches each slot. Linkage keeps the call site and the bootstrap handle, or the
 * error met while making them, in two shared slots.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder3 {

  /**
   * Both arrays use the same slot index: encryptedStrings holds the Base64 ciphertext set by
   * initialize, and decryptedStrings caches the plaintext that a produces for that slot.
   */
  private static String[] encryptedStrings;
  private static String[] decryptedStrings;

  private static long keySeed;

  /**
   * XORed with pathMask to form the long key that readResource passes through linkSite to the
   * decrypting target.
   */
  private static final long seedMask = Long.reverse(5166958928866864269L);
  private static final long pathMask = Long.reverse(-5764607523034234880L);

  /**
   * Evaluates to 1: 128 >>> 7 is 1, and 128 << -7 shifts by 25, which pushes the single set bit
   * past bit 31 and gives 0.
   */
  private static final int streamFlag = (128 >>> 7 | 128 << ~7 + 1) & ~0;
  /**
   * This index and the five below it evaluate to 0 because shifting 0 gives 0, and 0 is the only
   * valid index into a one-element list.
   */
  private static final int readerIndex = 0 >>> 181 | 0 << -181;
  private static final int streamIndex = 0 >>> 89 | 0 << -89;
  private static final int innerReaderIndex = (0 >>> 46 | 0 << -46) & ~0;
  private static final int resultStreamIndex = Integer.reverse(0);
  private static final int errorStreamIndex = (0 >>> 22 | 0 << -22) & ~0;
  private static final int stringIndex = (0 >>> 224 | 0 << -224) & ~0;
  /**
   * Reversing the bits of Integer.MIN_VALUE moves its single top bit to bit 0, so the plaintext
   * cache has one slot.
   */
  private static final int cacheSize = Integer.reverse(Integer.MIN_VALUE);
  /**
   * 131072 is 2^17 and 209 mod 32 is 17, so the right shift gives 1; the left shift by 15 moves
   * the bit out of the int and gives 0, so this array also has one slot.
   */
  private static final int encryptedCount = 131072 >>> 209 | 131072 << ~209 + 1;

  static {
    // Both arrays must exist before initialize runs, because initialize writes
    // encryptedStrings[0].
    decryptedStrings = new String[cacheSize];
    encryptedStrings = new String[encryptedCount];
    initialize();
  }

  private static void initialize() {
    try {
      keySeed = -5677310540471521822L;
      // Key bytes are taken from this long in big-endian order: byte 0 is the top byte, and
      // shifting left by i*8 and then right by 56 isolates byte i.
      long key_ = keySeed ^ 0xa2913e448611a351L;

      // initialize cipher
      Cipher cipher = Cipher.getInstance(new String(new byte[]{
          (byte) (7 + 61),
          (byte) (33 + 36),
          83,
          (byte) (3 + 44),
          (byte) (42 + 25),
          66,
          (byte) (33 + 34),
          (byte) (7 + 40),
          (byte) (45 + 35),
          (byte) (32 + 43),
          (byte) (19 + 48),
          (byte) (49 + 34),
          (byte) (47 + 6),
          (byte) (42 + 38),
          (byte) (51 + 46),
          (byte) (97 + 3),
          (byte) (19 + 81),
          (byte) (68 + 37),
          (byte) (57 + 53),
          (byte) (18 + 85)
      }, StandardCharsets.UTF_8));
      // a builds its transformation and algorithm names from the same byte values as this setup.
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
          (byte)68,
          (byte)69,
          (byte)83
      }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key_ >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key_ << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      // only the first case is reached, all of them fill slot 0
      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] =
                StringDecoder19.decode(
                    "\u00da\u00bb\u0102\u00d4\u00cc\u00d1\u00d2\u00f9\u00c7\u00fe\u00e9\u00eb\u00ff\u00cb\u0107\u00c9\u00ca\u00e9\u00ef\u0102\u00e1\u00d1\u00e2\u0103\u00eb\u010e\u010e\u010f\u00ed\u0108\u010b\u00fc",
                    (byte) 4,
                    66);
            break;
          case 1:
            encryptedStrings[0] =
                StringDecoder4.decode(
                    "\u0513\u04f4\u053b\u050d\u0505\u050a\u050b\u0532\u0500\u0537\u0522\u0524\u0538\u0504\u0540\u0502\u0503\u0522\u0528\u053b\u051a\u050d\u0522\u052b\u0519\u051e\u054d\u052e\u0545\u0514\u053f\u050e",
                    (byte) 4,
                    69);
            break;
          case 2:
            encryptedStrings[0] =
                ExceptionMessageDecoder2.decode(
                    "\u00d6\u00cd\u0102\u00d9\u00f7\u00e6\u00f6\u00e6\u00e6\u00e5\u00c5\u00d8\u00ea\u00f5\u010b\u0103\u00e2\u00e3\u00e7\u0104\u00fc\u0103\u00da\u00db",
                    (byte) 4,
                    66);
            break;
          case 4:
            encryptedStrings[0] =
                KeyStrings.decode(
                    "\u041b\u0438\u041c\u0425\u042f\u040e\u03f6\u0434\u03fe\u0433\u0433\u0417\u0404\u0431\u0446\u0412\u0428\u0413\u0406\u043f\u0407\u042f\u0439\u043c\u042a\u0432\u0426\u041f\u0440\u0452\u040a\u0435",
                    (byte) 4,
                    67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Any failure, checked or not, leaves through rethrow unwrapped, so class initialization
      // fails on the original throwable.
      throw rethrow(t);
    }
  }

  @Nullable
  public static ResourceLine readResource() {
    try {
      // The resource name is the string returned by the linked call site for index 0, keyed by
      // seedMask ^ pathMask; the flag passed is true because streamFlag is 1.
      InputStream stream = ResourceUtil.openResource(linkSite(stringIndex, seedMask ^ pathMask), streamFlag != 0);
      // A null stream returns null: the guard's singletonList of null yields null, so close is
      // skipped.
      if (stream == null) {
        if (Collections.singletonList(stream).get(resultStreamIndex) != null) {
          stream.close();
        }
        return null;
      }
      ResourceLine line;
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
          // Only the first line is read and parsed; an empty resource makes readLine() return
          // null, which goes to ResourceLine.parse as is.
          line = ResourceLine.parse(reader.readLine());
        } catch (Throwable e) {
          // On a read or parse failure the reader is closed first, and then the outer catch closes
          // the stream and rethrows the same throwable.
          if (Collections.singletonList(reader).get(innerReaderIndex) != null) {
            reader.close();
          }
          throw e;
        }
        if (Collections.singletonList(reader).get(readerIndex) != null) {
          reader.close();
        }
      } catch (Throwable e) {
        if (Collections.singletonList(stream).get(errorStreamIndex) != null) {
          stream.close();
        }
        throw e;
      }
      // Closing the reader already closes the wrapped stream; this second close runs only on the
      // success path.
      if (Collections.singletonList(stream).get(streamIndex) != null) {
        stream.close();
      }
      return line;
    } catch (
        IOException e) {
      // An IOException from opening, reading or closing is wrapped unchecked, with the original
      // kept as cause.
      throw new RuntimeException(e);
    }
  }

  // looked up by name from the call site bootstrap
  private static String a(int idx, long rng) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key mixes the caller's value with 0xd and the constant used in initialize. Once a slot
    // is cached, rng no longer affects the result.
    long key = rng ^ 0xdL ^ 0xa2913e448611a351L;
    // idx must be 0, because both arrays have one element; any other index throws
    // ArrayIndexOutOfBoundsException before decryption starts.
    if (decryptedStrings[idx] == null) {

      // initialize cipher
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{
            (byte) (66 + 2),
            (byte) (14 + 55),
            (byte) (64 + 19),
            (byte) (38 + 9),
            (byte) (38 + 29),
            (byte) (63 + 3),
            (byte) (62 + 5),
            (byte) (13 + 34),
            (byte) (72 + 8),
            (byte) (72 + 3),
            (byte) (49 + 18),
            83,
            (byte) (37 + 16),
            (byte) (21 + 59),
            (byte) (43 + 54),
            (byte) (76 + 24),
            (byte) (55 + 45),
            (byte) (94 + 11),
            (byte) (23 + 87),
            (byte) (6 + 97)
        }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            (byte)68,
            (byte)69,
            (byte)83
        }, StandardCharsets.UTF_8));

      } catch (Exception e) {
        // A lookup failure for the cipher or key factory becomes an unchecked exception with a
        // decoded message; the original exception is not attached.
        throw new RuntimeException(StringCrypt.decode(
            "\u016c\u0179\u0178\u013b\u017b\u0177\u0172\u017b\u0186\u0175\u0142\u0175\u0183\u018a\u0180\u017a\u0188\u018e\u014a\u04d4\u04c3\u04d1\u04dc\u04c9\u04d6\u04e3\u04e4\u04dd\u04d9\u04e0",
            (byte) 69,
            65));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // The Base64 text from encryptedStrings[idx] is decoded to bytes, decrypted in one doFinal
      // call, and read as UTF-8 before it is cached.
      decryptedStrings[idx] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[idx];
  }

  // bootstrap method, looked up by name
  private static Object c(MethodHandles.Lookup lookup, String name,
      MethodType type) {
    try {
      // name plays no part in the lookup. The target is a static method of this class, found by a
      // one-character name and a descriptor decoded at run time, and asType adapts it to the
      // requested type, which Linkage.site then checks.
      return new MutableCallSite(lookup.findStatic(StringDecoder3.class, new String(new byte[]{
              (byte)97
          }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(ArrayStringHelper.decode(
              "\u00bd\u00df\u00e1\u00c1\u00e5\u0104\u00fc\u0112\u00fe\u00cd\u010b\u0101\u010f\u0109\u00d2\u00f7\u0119\u0118\u0110\u0116\u0110\u00e5",
              (byte) 11,
              65), StringDecoder3.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // The message joins decoded text, the requested name and the requested type, and keeps the
      // original exception as cause.
      throw new RuntimeException(
          DecoderUtils.decode(
              "\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u0460\u044f\u045d\u0468\u0455\u0462\u046f\u0470\u0469\u0465\u046c\u00ed",
              (byte) 11,
              66) +
              name +
              DigestStringHelper.decode("\u0410", (byte) 11, 67) +
              type.toString(),
          e);
    }
  }

  /**
   * The cast to T is erased, so any Throwable is thrown as is. Callers write throw rethrow(t) only
   * to satisfy the compiler, because this method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T {
    throw (T) t;
  }

  private static String linkSite(int n0, long n1) {
    // Slot 0 caches the linked call site. A link failure is cached there too, so every later call
    // rethrows the same LinkageError from get().
    var call = Linkage.cells
        .get(0);
    if (call == null) {
      try {
        // The bootstrap handle receives the current lookup, a name string and decryptType, the
        // same three arguments a JVM bootstrap receives.
        call = Linkage.keep(0,
            Linkage.site(
                linkHandle(),
                MethodHandles.lookup(),
                "\u3e80",
                decryptType()
            ), null);
      } catch (LinkageError err) {
        call = Linkage.keep(0, null, err);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) String, which Linkage.site has
      // already checked. Anything thrown by the target passes through Linkage.pass unwrapped.
      return (String) ((CallSite) call.get()).getTarget().invokeExact(
          n0,
          n1);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }

  private static MethodHandle linkHandle() {
    // Slot 1 caches the bootstrap MethodHandle. Reflective failures are turned into a LinkageError
    // by failure and cached the same way as a success.
    var binding = Linkage.cells.get(1);
    if (binding == null) {
      try {
        binding = Linkage.keep(1,
            MethodHandles
                .lookup()
                .findStatic(StringDecoder3.class,
                    new String(new byte[]{
                        (byte)99
                    }, StandardCharsets.UTF_8),
                    bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        binding = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {
        binding = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) binding.get();
  }

  @SuppressWarnings("RedundantCast")
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[]{
        (Class<?>) MethodHandles.Lookup.class,
        (Class<?>) String.class,
        (Class<?>) MethodType.class
    };
    return MethodType.methodType((Class<?>) Object.class, args);
  }

  @SuppressWarnings("RedundantCast")
  private static MethodType decryptType() {
    Class<?>[] args =
        new Class<?>[]{
            (Class<?>) int.class,
            (Class<?>) long.class
        };
    return MethodType.methodType((Class<?>) String.class, args);
  }

  /**
   * An immutable holder for either a linked value or the LinkageError met while linking it, stored
   * in the two shared cells.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(
            2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet succeeds only for the first writer of an empty slot. Because the method
     * returns cells.get(slot), racing threads all use that first entry, whether it holds a value
     * or an error.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(
          slot,
          null,
          new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2], the
     * requested MethodType. Errors pass through, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result =
            handle
                .invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (((CallSite) result)
            .getTarget()
            .type()
            .equals(args[2])) {
          return result;
        } else {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The handle must take at least two parameters, the first a Lookup. Its result goes through an
     * identity handle for the class in args[2], so a value of the wrong type fails as a
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0)
            != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result =
            handle
                .invokeWithArguments(args);
        return MethodHandles
            .identity(((Class<?>) args[2]))
            .invoke(result);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
     */
    static LinkageError failure(
        ReflectiveOperationException e) {
      LinkageError failure;
      if (e.getCause() instanceof LinkageError) {
        return
            (LinkageError) e.getCause();
      }
      failure = new IncompatibleClassChangeError(e.getMessage());
      failure =
          e instanceof IllegalAccessException
              ? new IllegalAccessError(e.getMessage())
              : failure;
      failure =
          e instanceof NoSuchMethodException
              ? new NoSuchMethodError(e.getMessage())
              : failure;
      failure =
          e instanceof NoSuchFieldException
              ? new NoSuchFieldError(e.getMessage())
              : failure;
      // The new error's cause is the original exception's cause when there is one, and the
      // reflective exception itself otherwise.
      failure.initCause(
          e.getCause() == null ? e : e.getCause());
      return failure;
    }

    /**
     * The same erased-cast rethrow as the outer rethrow; linkSite uses it so that the target's
     * exceptions escape unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
