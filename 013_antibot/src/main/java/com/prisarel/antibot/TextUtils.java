/*
 * Supplies lenient number parsing that falls back to a caller's default, a ratio helper and a
 * character test; the last two use static values set in the class initializer. The initializer
 * sets those values, allocates the encodedStrings and decodedStrings caches and fills entries,
 * then computes background through siteString0. siteString0 and siteString1 each link a
 * MutableCallSite on first use. To do so, bootstrapHandle resolves c, IndyLinkage.site runs it,
 * and the resulting site or LinkageError is stored once in IndyLinkage.cells. a decrypts one
 * encodedStrings entry with a DES key derived from its long argument and caches the text in
 * decodedStrings.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextUtils {

  private static final String background;

  /**
   * Null or unparsable text gives y instead of an exception; examples are "", " 5" with its space,
   * or a value beyond the long range. y may itself be null.
   */
  public static Long parseLongOrDefault(final String x, final Long y) {
    if (x == null) {
      return y;
    }

    try {
      return Long.valueOf(x);
    } catch (NumberFormatException ex) {
      return y;
    }
  }

  /**
   * Delegates with a null default, so any failure to parse yields null.
   */
  public static @Nullable Short parseShort(final String x) {
    return parseShortOrDefault(x, null);
  }

  public static Double parseDoubleOrDefault(final String x, final Double y) {
    if (x == null) {
      return y;
    }

    try {
      return Double.valueOf(x);
    } catch (NumberFormatException ex) {
      return y;
    }
  }

  public static double ratio(final long x, final long y) {
    // x is widened to double before the multiplication, so a y of 0 gives infinity or NaN rather
    // than an ArithmeticException.
    return x * scale/y;
  }

  public static @Nullable Integer parseInteger(final String x) {
    return parseIntegerOrDefault(x, null);
  }

  public static Short parseShortOrDefault(final String x, final Short y) {
    if (x == null) {
      return y;
    }

    // Short.valueOf rejects values outside -32768 to 32767, so "40000" returns y.
    try {
      return Short.valueOf(x);
    } catch (NumberFormatException ex) {
      return y;
    }
  }

  public static @Nullable Long parseLong(final String x) {
    return parseLongOrDefault(x, null);
  }

  public static boolean isMarkedChar(final char x) {
    // The searched string comes through siteString1, which links its call site on the first call.
    // A char found at an index above notFoundIndex selects matchFlag; otherwise fallbackFlag is
    // used.
    if (siteString1(charSetIndex, xorKeyA ^ xorKeyB).indexOf(x) > notFoundIndex) {
      // Only the lowest bit of each flag decides the answer.
      return (matchFlag & 1) != 0;
    }

    return (fallbackFlag & 1) != 0;
  }

  public static @Nullable Double parseDouble(final String x) {
    return parseDoubleOrDefault(x, null);
  }

  public static Integer parseIntegerOrDefault(final String x, final Integer y) {
    if (x == null) {
      return y;
    }

    try {
      return Integer.valueOf(x);
    } catch (NumberFormatException ex) {
      return y;
    }
  }

  private static long xorKeyA;
  private static long xorKeyB;
  private static int charSetIndex;

  private static long desKeySeed;

  // Decrypts the encoded string at the given index once and caches the result.
  private static String a(final int x, final long y) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key is y combined with fixed constants by XOR, so each y selects one key. It is computed
    // even when the slot is already cached.
    long rawDesKey = y ^ 0xfL ^ 0xd3ce14fb9477c2bcL;
    // A filled slot skips all cipher work. With no synchronization, two threads can both see null
    // and both decrypt before either stores.
    if (decodedStrings[x] == null) {
      Cipher cipher;
      SecretKeyFactory factory;

      try {
        cipher = Cipher.getInstance(new String(new byte[] { (byte) (13 + 55), (byte) (7 + 62), (byte) (22 + 61), (byte) (28 + 19), (byte) (44 + 23), (byte) (4 + 62), (byte) (17 + 50), (byte) (13 + 34), (byte) (37 + 43), (byte) (10 + 65), 67, 83, (byte) (22 + 31), (byte) (50 + 30), (byte) (95 + 2), (byte) (55 + 45), (byte) (78 + 22), (byte) (44 + 61), (byte) (60 + 50), (byte) (56 + 47) }, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (70 + 13) }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or the key factory becomes an unchecked RuntimeException.
        throw new RuntimeException(MessageDecoder.decode("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u04ae\u04a4\u04ab\u04b1\u04b8\u04a5\u04b9\u04bd\u04ab\u04ba\u04a9\u04c2\u04b9\u04a1",(byte)46, 66));
      }

      SecretKey secretKey;
      byte[] keyData = new byte[8];
      // The long is split big-endian into eight bytes. For i = 1, shifting left by 8 and then
      // unsigned right by 56 leaves bits 55 to 48.
      keyData[0] = (byte) (rawDesKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyData[i] = (byte) ((rawDesKey << (i * 8)) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyData);
      secretKey = factory.generateSecret(keySpec);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);

      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      // The stored text is Base64, decoded to bytes before decryption, and the plaintext is read
      // as UTF-8.
      byte[] encryptedText = Base64.getDecoder().decode(encodedStrings[x]);
      decodedStrings[x] = new String(cipher.doFinal(encryptedText), StandardCharsets.UTF_8);
    }

    return decodedStrings[x];
  }

  private static String[] encodedStrings;
  private static int fallbackFlag;
  private static double scale;
  private static int notFoundIndex;
  private static int keyIndex;
  private static String[] decodedStrings;
  private static int matchFlag;
  private static long decryptKey;
  private static int encodedCacheSize;
  private static int decodedCacheSize;
  private static int keyMask;

  // Call-site bootstrap: binds to the static method named "a" of this class.
  private static Object c(final MethodHandles.Lookup x, final String y, final MethodType z) {
    try {
      // Looks up a static method of this class whose name and descriptor are built at runtime. It
      // then adapts the method with asType to z, so the later type check in IndyLinkage.site sees
      // exactly z.
      MethodHandle bootstrapMethod = x.findStatic(TextUtils.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipher2.decode("\u011F\u0141\u0143\u0123\u0147\u0166\u015E\u0174\u0160\u012F\u016D\u0163\u0171\u016B\u0134\u0159\u017B\u017A\u0172\u0178\u0172\u0147",(byte)60, 66), TextUtils.class.getClassLoader()));
      return new MutableCallSite(bootstrapMethod.asType(z));
    } catch (Exception e) {
      // Any lookup or adaptation failure is wrapped with y and z added to the message, keeping the
      // original exception as the cause.
      throw new RuntimeException(StringDecoderB2.decode("\u04CC\u04D9\u04D8\u049B\u04DB\u04D7\u04D2\u04DB\u04E6\u04D5\u04A2\u04D5\u04E3\u04EA\u04E0\u04DA\u04E8\u04EE\u04AA\u083C\u0832\u0839\u083F\u0846\u0833\u0847\u084B\u0839\u0848\u0837\u0850\u0847\u082F\u04C4",(byte)60, 68) + y + CipherStrings.decode("\u0532", (byte)60, 69) + z.toString(), e);
    }
  }

  static {
    // These assignments must come first, because the array sizes, the key values and the final
    // siteString0 call all read them.
    charSetIndex = Integer.reverse(0);
    xorKeyA = Long.reverse(3770247392718787910L);
    xorKeyB = Long.reverse(-1152921504606846976L);
    notFoundIndex = Integer.reverse(-1);
    matchFlag = Integer.reverse(Integer.MIN_VALUE);
    fallbackFlag = Integer.reverse(0);
    scale = Double.longBitsToDouble(Long.reverse(39426L));
    decodedCacheSize = (16 >>> 195 | 16 << -195) & ~0;
    encodedCacheSize = Integer.reverse(1073741824);
    keyIndex = 8 >>> 3 | 8 << ~3 + 1;
    keyMask = Integer.reverse(-1);
    decryptKey = Long.reverse(-4300203139529140922L);
    // Both caches are allocated before any entry is filled, since a reads and writes them by
    // index.
    decodedStrings = new String[decodedCacheSize];
    encodedStrings = new String[encodedCacheSize];
      try {
    desKeySeed = 7109242576061418028L;
    long key0 = desKeySeed ^ 0xd3ce14fb9477c2bcL;
          Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (20+48), (byte) (5+64), (byte) (36+47), (byte) (22+25), (byte) (25+42), (byte) (9+57), (byte) (38+29), (byte) (9+38), 80, (byte) (51+24), (byte) (21+46), (byte) (29+54), (byte) (37+16), (byte) (48+32), (byte) (20+77), (byte) (43+57), (byte) (59+41), 105, (byte) (109+1), (byte) (58+45) }, StandardCharsets.UTF_8));
          SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (65+4), 83 }, StandardCharsets.UTF_8));
          byte[] keyData = new byte[8];
          keyData[0] = (byte) (key0 >>> 56);
          for (int i = 1; i < 8; ++i) {
            keyData[i] = (byte) ((key0 << (i * 8)) >>> 56);
          }
          cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

          // With eKeysLen at 1, only case 0 runs. It fills encodedStrings slots 0 and 1, so that
          // array needs at least two entries or an ArrayIndexOutOfBoundsException aborts class
          // loading.
          int eKeysLen = 1;
          for (int i = 0; i < eKeysLen; ++i) {
            switch (i) {
              case 0:
                encodedStrings[0] = StringDecryptorH.decode("\u01C3\u01B4\u01B2\u01A1\u01E3\u01A9\u01B7\u01D7\u01DF\u01F2\u01AA\u01E3\u01B2\u01EE\u01CA\u01E5\u01B3\u01D1\u01E6\u01DC\u01B5\u01FB\u01C2\u01C3",(byte)120,65);
                encodedStrings[1] = DescriptorDecoder.decode("\u0571\u0562\u0560\u054F\u0591\u0557\u0565\u0585\u058D\u05A0\u0558\u0591\u0560\u059C\u0578\u0593\u0561\u057F\u0594\u058A\u0563\u05A9\u0570\u0571",(byte)120,68);
                break;
              case 1:
                encodedStrings[0] = StringUnmasker.decode("\u01C3\u01B4\u01B2\u01A1\u01E3\u01A9\u01B7\u01D7\u01DF\u01F2\u01AB\u01E8\u01E1\u01E4\u01E9\u01E2\u01B6\u01F1\u01C4\u01EF\u01EF\u01FB\u01C2\u01C3",(byte)120,65);
                encodedStrings[1] = TextUnscrambler.decode("\u0571\u0562\u0560\u054F\u0591\u0557\u0565\u0585\u058D\u05A0\u0559\u0557\u055D\u0581\u059B\u055B\u0574\u0581\u0578\u059D\u0595\u0599\u0570\u0571",(byte)120,67);
                break;
              case 2:
                encodedStrings[0] = StringDescrambler.decode("\u058B\u0593\u0582\u0581\u0562\u0567\u055A\u057A\u0597\u0572\u057B\u0577\u0583\u0560\u059C\u0583\u0580\u0560\u0588\u05A2\u0578\u0583\u0570\u0571",(byte)120,68);
                break;
              case 4:
                encodedStrings[0] = LiteralDecoder.decode("\u056A\u0585\u0565\u0567\u058E\u0567\u0584\u055C\u0598\u058F\u05A0\u057B\u0571\u0578\u0593\u0586\u0583\u057C\u0565\u0589\u0561\u05A0\u057E\u0576\u059E\u05A9\u05A1\u0569\u058F\u05B4\u056A\u0567",(byte)120,67);
                break;
              default:
                break;
            }
          }
      } catch (Throwable ex) {
        // Any failure, checked or not, is rethrown unchanged. The JVM then wraps non-Error
        // throwables in ExceptionInInitializerError, so the class fails to load.
        throw rethrow(ex);
      }

    // Runs last, so every field and both caches are set before the linked target runs. keyIndex &
    // keyMask and decryptKey become its int and long arguments.
    background = siteString0(keyIndex & keyMask, decryptKey);
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, so checked throwables escape undeclared.
    // Callers write "throw rethrow(ex)" so the compiler treats that path as ending.
    throw (T) thrown;
  }

  private static String siteString0(int p0, long p1) {
    // Slot 0 of IndyLinkage.cells holds this call site, and the first call links it. A
    // LinkageError is stored in the slot instead, so later calls rethrow the same error without
    // relinking.
    IndyLinkage linkage = IndyLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3E80", siteStringType()), null);
      } catch (LinkageError err) {
        linkage = IndyLinkage.keep(0, null, err);
      }
    }

    try {
      // invokeExact requires the target type to be exactly (int, long) returning String.
      // IndyLinkage.site has already checked this against siteStringType.
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to c. A reflective failure is converted into the matching
    // LinkageError before it is stored.
    IndyLinkage linkage = IndyLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(TextUtils.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(err));
      } catch (LinkageError err) {
        linkage = IndyLinkage.keep(1, null, err);
      }
    }

    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType siteStringType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  private static String siteString1(int p0, long p1) {
    // Follows the same scheme as siteString0 but uses its own slot 2, so the two sites link
    // independently.
    IndyLinkage linkage = IndyLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3E80", siteStringType()), null);
      } catch (LinkageError err) {
        linkage = IndyLinkage.keep(2, null, err);
      }
    }

    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable thrown) {
      throw IndyLinkage.pass(thrown);
    }
  }

  // Lazily resolved linkage results, cached once per slot.
  private static final class IndyLinkage {
    /**
     * Holds one slot per lazily linked value: slots 0 and 2 hold call sites, and slot 1 holds the
     * bootstrap handle.
     */
    static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever result lands first. Racing threads therefore all return the
     * same stored linkage, even if each built its own.
     */
    static IndyLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new IndyLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap is called with lookup, name and type. Its result must be a CallSite whose
        // target type equals arguments[2].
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Accepts only a bootstrap with at least two parameters and a Lookup first. Its result is
        // passed through an identity handle for the class in arguments[2], which converts or casts
        // the result to that type.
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
      // A LinkageError cause is returned as is. Otherwise the exception kind picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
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
      // The cause is set to the original's cause when there is one, and to the original exception
      // otherwise.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Performs the same unchecked rethrow as TextUtils.rethrow, so linking and invocation
      // failures surface with their original type.
      throw (T) thrown;
    }
  }

}
