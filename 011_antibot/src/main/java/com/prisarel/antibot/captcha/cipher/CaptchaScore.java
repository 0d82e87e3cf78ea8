/*
 * Represents a captcha result as one float score. The score can be written to a data stream and
 * read back, compared and hashed, and described in text. The text pieces are held as Base64 DES
 * ciphertext in encodedStrings, which the static initializer fills once. Each describe method
 * fetches its text through a lazily built MutableCallSite whose target is the static method a,
 * which decrypts an entry by index and caches the result in decodedStrings. Linkage stores, per
 * slot, either the linked object or the LinkageError met while linking, so each link is tried once
 * and later calls reuse that outcome.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.MessageTextK;
import com.prisarel.antibot.LabelDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.LiteralDecoderSeven;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.MessageTextD;
import com.prisarel.antibot.LiteralDecoderNine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

/**
 * The static fields feed the text lookups: each seed is an index into the string tables, and each
 * key or key-mask pair is passed on to a, so changing one changes which entry is decrypted or with
 * what key.
 */
public class CaptchaScore extends CaptchaBase {

  private static long textKey = Long.reverse(-1025186891916332457L);
  private static long textMask = Long.reverse(5892342135724749399L);
  /**
   * The shift pair rotates 131072 (2 to the 17th) right by 81 mod 32 = 17 bits, giving index 1,
   * the entry describeDetails reads.
   */
  private static int textSeed = 131072 >>> 81 | 131072 << ~81 + 1;
  private static long kindKey = Long.reverse(-1025186891916332457L);
  private static long kindMask = Long.reverse(-6917529027641081856L);
  /**
   * Integer.reverse moves bit 30 to bit 1, so kindSeed is 2.
   */
  private static int kindSeed = Integer.reverse(1073741824);
  private static long labelKey = Long.reverse(-1025186891916332457L);
  private static long labelMask = Long.reverse(-6917529027641081856L);
  /**
   * 96 rotated right by 69 mod 32 = 5 bits is 3; the trailing & ~0 leaves it unchanged.
   */
  private static int labelSeed = (96 >>> 69 | 96 << -69) & ~0;
  private static long decodeKey = Long.reverse(-6917529027641081856L);
  /**
   * Integer.reverse(0) is 0, so read failures use entry 0.
   */
  private static int decodeSeed = Integer.reverse(0);
  /**
   * 40 rotated right by 35 mod 32 = 3 bits is 5, the value getId reports.
   */
  private static int priority = (40 >>> 35 | 40 << -35) & ~0;
  /**
   * 256 rotated right by 200 mod 32 = 8 bits is 1, whose low bit makes equals return true;
   * unequalResult below is 0 and yields false.
   */
  private static int equalResult = (256 >>> 200 | 256 << ~200 + 1) & ~0;
  private static int unequalResult = Integer.reverse(0);

  /**
   * Integer.reverse moves bit 29 to bit 2, so both tables hold 4 entries and valid indexes are 0
   * to 3.
   */
  private static int decodedCount = Integer.reverse(536870912);
  private static int encodedCount = Integer.reverse(536870912);
  /**
   * A slot stays null until a decrypts that index.
   */
  private static String[] decodedStrings = new String[decodedCount];
  private static String[] encodedStrings = new String[encodedCount];
  private static long initKey = -1563576555476376689L;

  static {
    // Must run before any describe method or read failure, since a reads encodedStrings; a failure
    // here propagates out of class initialization.
    initEncryptedStrings();
  }


  /**
   * The only instance state; equals, hashCode and writeTo all depend on it.
   */
  public final float score;

  public CaptchaScore(float score) {
    this.score = score;
  }

  @Override
  public int getId() {
    return priority;
  }

  @Override
  public float asFloat() {
    return getScore();
  }

  @Override
  public float scale(float maxScore) {
    // maxScore is ignored; the stored score is returned unscaled.
    return getScore();
  }

  public String getKind() {
    return kindText(kindSeed, kindKey ^ kindMask);
  }

  @Override
  public String describeHeader() {
    return headerText(labelSeed, labelKey ^ labelMask);
  }

  @Override
  public String describeDetails() {
    // The score is appended with Java's default float-to-string conversion after the text at index
    // 1; the key passed here is textMask alone, not a key-mask XOR.
    return detailsText(textSeed, textMask) + getScore();
  }

  public float getScore() {
    return score;
  }

  @Override
  public void writeTo(DataOutputStream outputStream) throws IOException {
    // Writes four bytes, big-endian IEEE 754, which read expects as the next four bytes of its
    // stream.
    outputStream.writeFloat(this.getScore());
  }

  /**
   * Stream errors are not thrown: a short or failed read yields an InvalidTag whose message is the
   * text at index 0 followed by the exception message, so callers must check the returned type.
   */
  public static CaptchaBase read(DataInputStream inputStream) {
    try {
      return new CaptchaScore(inputStream.readFloat());
    } catch (IOException ex) {
      return new InvalidTag(readErrorText(decodeSeed, textKey ^ decodeKey) + ex.getMessage());
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The same reference gives true; otherwise the result is false for a non-CaptchaScore or a
    // differing score. Scores are compared with !=, so two distinct objects holding NaN are
    // unequal.
    return this != obj && (!(obj instanceof CaptchaScore)
            || ((CaptchaScore) obj).score != score) ? (unequalResult & 1) != 0
            : (equalResult & 1) != 0;
  }

  @Override
  public int hashCode() {
    return Float.floatToRawIntBits(score);
  }

  // decrypts the string at the given index once and caches it; looked up by name from the bootstrap
  private static String a(int encodedIdx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // SECRET KEY
    long targetKey = key ^ 5L ^ 0x8c3ceac2504433ebL;
    // The index must be 0 to 3 or the array access throws. An entry is decrypted only while its
    // slot is null, so later calls return the cached string without touching the cipher.
    if (decodedStrings[encodedIdx] == null) {
      Cipher desChipher;
      SecretKeyFactory secretKeyFactory;
      try {
        // Cipher and key factory come from the installed JCE providers; a missing algorithm is
        // rethrown as RuntimeException with a fixed message.
        desChipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(MessageTextD.B("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u0185\u0184\u0194\u0199\u0189\u018f\u0189\u0158\u0198\u018d\u01a0\u015c\u04ef\u04c3\u04e8\u04e5\u04e8\u04e4\u04f8\u04f9\u04ff\u04dd", (byte) 72, 66));
      }
      byte[] data = new byte[8];
      // Splits targetKey into eight bytes, most significant first: for 0x0102030405060708 the loop
      // yields 1, 2 through 8, the 8-byte form DESKeySpec takes.
      data[0] = (byte) (targetKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        data[i] = (byte) (targetKey << (i * 8) >>> 56);
      }
      // DECRYPT STRING
      desChipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
      // The ciphertext is Base64-decoded, decrypted with an all-zero IV, unpadded and read as
      // UTF-8; padding or block-size failures propagate as the declared checked exceptions.
      decodedStrings[encodedIdx] = new String(desChipher.doFinal(Base64.getDecoder().decode(encodedStrings[encodedIdx])), StandardCharsets.UTF_8);
    }
    return decodedStrings[encodedIdx];
  }

  private static void initEncryptedStrings() {
    try {
      // SECRET KEY
      long targetKey = initKey ^ 0x8c3ceac2504433ebL;
      Cipher desChipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
      byte[] data = new byte[8];
      data[0] = (byte) (targetKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        data[i] = (byte) (targetKey << (i * 8) >>> 56);
      }
      desChipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
      // nextIdx stays 1, so the loop makes a single pass with encodedIdx 0, and case 0 sets all
      // four entries.
      for (int encodedIdx = 0, nextIdx = 1; encodedIdx < nextIdx; ++encodedIdx) {
        switch (encodedIdx) {
          case 0:
            encodedStrings[0] = StringDecoderC.B("\u01a9\u01b4\u0185\u01b1\u01ad\u01b2\u017b\u0195\u01b7\u019f\u019f\u019a\u0183\u01bf\u019b\u01b3\u0190\u01a0\u0197\u018a\u01b6\u0189\u01c0\u01b9\u0189\u01b0\u01ab\u01a9\u01ae\u01bf\u018d\u01c6\u01a2\u01af\u01b4\u01d1\u01bd\u019c\u01b8\u0195\u01c1\u01b3\u01aa\u01dc\u01df\u01c4\u01bd\u01e6\u01dc\u01dd\u01be\u01ec\u01de\u01b5\u01b2\u01b3", (byte) 96, 66);
            encodedStrings[1] = MessageDecoder.B("\u01b3\u01b2\u01ad\u0187\u0185\u018c\u019a\u017c\u01b4\u018c\u0196\u0187", (byte) 96, 66);
            encodedStrings[2] = StringDecoderD2.D("\u0521\u052a\u050f\u050a\u052a\u0513\u0521\u050f\u0531\u052c\u0554\u0554\u0518\u054f\u0525\u0558\u0514\u0533\u054c\u054d\u0539\u0561\u0528\u0529", (byte) 96, 68);
            encodedStrings[3] = MessageTextK.D("\u0521\u052a\u050f\u050a\u052a\u0513\u0521\u050f\u0531\u052c\u0554\u0554\u0518\u054f\u0525\u0558\u0514\u0533\u054c\u054d\u0539\u0561\u0528\u0529", (byte) 96, 68);
            break;
          case 1:
            encodedStrings[0] = LiteralDecoderNine.A("\u01a9\u01b4\u0185\u01b1\u01ad\u01b2\u017b\u0195\u01b7\u019f\u019f\u019a\u0183\u01bf\u019b\u01b3\u0190\u01a0\u0197\u018a\u01b6\u0189\u01c0\u01b9\u0189\u01b0\u01ab\u01a9\u01ae\u01bf\u018d\u01c6\u01a2\u01af\u01b4\u01d1\u01bd\u019c\u01b8\u0195\u01c1\u01b3\u01ab\u01df\u01bd\u01cd\u01c4\u01d6\u01b7\u01ea\u01dc\u01db\u01da\u01ed\u01d7\u01b9\u01c6\u01eb\u01ec\u01dc\u01ca\u01e6\u01cd\u01ef", (byte) 96, 65);
            encodedStrings[1] = StringDecoderD.A("\u01a4\u01ae\u01a7\u0178\u01a6\u017a\u0177\u0188\u018f\u0193\u01b0\u0187", (byte) 96, 65);
            encodedStrings[2] = LabelDecoder.D("\u0521\u052a\u050f\u050a\u052a\u0513\u0521\u050f\u0531\u052c\u0553\u0559\u052b\u052d\u0513\u051c\u055b\u0559\u054d\u0531\u0553\u052b\u0528\u0529", (byte) 96, 68);
            encodedStrings[3] = LabelDecoder.E("\u0568\u0571\u0556\u0551\u0571\u055a\u0568\u0556\u0578\u0573\u059c\u059e\u0579\u05a0\u058b\u0571\u0560\u05a3\u05a2\u0578\u0589\u0582\u056f\u0570", (byte) 96, 69);
            break;
          case 2:
            encodedStrings[0] = StringDecoderB.B("\u01a5\u018d\u0183\u01a3\u019c\u0199\u01ab\u018c\u018d\u018f\u019f\u0195\u01ad\u01af\u0198\u01c4\u01b8\u0183\u01c6\u0183\u01b8\u0195\u0192\u0193", (byte) 96, 66);
            break;
          case 4:
            encodedStrings[0] = LabelDecoder.A("\u01b0\u0179\u018c\u01ad\u01b7\u016f\u0194\u017e\u018d\u017f\u0192\u01c1\u01b2\u01b4\u0185\u01a1\u0195\u01b6\u0197\u01c1\u0186\u01cd\u018d\u018f\u019f\u018b\u01a5\u01d4\u0192\u01c1\u01ce\u01b4", (byte) 96, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thr) {
      // rethrow lets checked throwables leave the initializer without wrapping, and the class then
      // fails to initialize.
      throw rethrow(thr);
    }
  }

  /**
   * Acts as a bootstrap method: it resolves the static method a by name and descriptor, adapts it
   * to the requested type with asType and wraps it in a MutableCallSite. The descriptor must match
   * a's (int, long) String signature for findStatic to succeed. name is used only in the error
   * message, and any lookup failure becomes a RuntimeException with the cause attached.
   */
  private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(
              caller.findStatic(
                      CaptchaScore.class,
                      new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                      MethodType.fromMethodDescriptorString(
                              LiteralDecoderSeven.B("\u00d7\u00f9\u00fb\u00db\u00ff\u011e\u0116\u012c\u0118\u00e7\u0125\u011b\u0129\u0123\u00ec\u0111\u0133\u0132\u012a\u0130\u012a\u00ff", (byte) 24, 66), CaptchaScore.class.getClassLoader()
                      )
              ).asType(type)
      );
    } catch (Exception e) {
      throw new RuntimeException(ErrorMessageDecoder.D("\u0460\u046d\u046c\u042f\u046f\u046b\u0466\u046f\u047a\u0469\u0436\u0469\u0477\u047e\u0474\u046e\u047c\u0482\u043e\u0473\u0472\u0482\u0487\u0477\u047d\u0477\u0446\u0486\u047b\u048e\u044a\u07dd\u07b1\u07d6\u07d3\u07d6\u07d2\u07e6\u07e7\u07ed\u07cb\u0460", (byte) 24, 68) + name + MessageTextX.C("\u0437", (byte) 24, 67) + type.toString(), e);
    }
  }

  /**
   * Throws thr as is. The unchecked cast to T lets a checked throwable pass undeclared, and the
   * RuntimeException return type only lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
    throw (T) thr;
  }

  /**
   * Takes the call site cached in cell 0, linking it on first use through boot and site with type
   * (int, long) String, then invokes its target with seed and key. A linkage failure is cached too
   * and rethrown by get on every call; exceptions from the target pass through unwrapped.
   */
  private static String detailsText(int seed, long key) {
    Linkage cs = Linkage.cells.get(0);
    if (cs == null) {
      try {
        cs = Linkage.keep(0, Linkage.site(boot(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError e) {
        cs = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long) String type, which c ensures through asType and
      // site checks.
      return (String) ((CallSite) cs.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  /**
   * Same pattern as detailsText, using cell 2.
   */
  private static String headerText(int seed, long key) {
    Linkage cs = Linkage.cells.get(2);
    if (cs == null) {
      try {
        cs = Linkage.keep(2, Linkage.site(boot(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError e) {
        cs = Linkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cs.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  /**
   * Same pattern as detailsText, using cell 3.
   */
  private static String readErrorText(int seed, long key) {
    Linkage cs = Linkage.cells.get(3);
    if (cs == null) {
      try {
        cs = Linkage.keep(3, Linkage.site(boot(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError e) {
        cs = Linkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cs.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  /**
   * Same pattern as detailsText, using cell 4.
   */
  private static String kindText(int seed, long key) {
    Linkage cs = Linkage.cells.get(4);
    if (cs == null) {
      try {
        cs = Linkage.keep(4, Linkage.site(boot(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError e) {
        cs = Linkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cs.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thr) {
      throw Linkage.pass(thr);
    }
  }

  // initialization of the call site link
  private static final class Linkage {

    /**
     * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites of the four text
     * methods.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    /**
     * Callers set either link or error, never both.
     */
    private final Object link;
    private final LinkageError error;

    Linkage(Object link, LinkageError error) {
      this.link = link;
      this.error = error;
    }


    static Linkage keep(int index, Object link, LinkageError error) {
      // compareAndSet keeps only the first stored Linkage, so threads racing on one slot all
      // return the same instance and a later outcome cannot replace an earlier one.
      cells.compareAndSet(index, null, new Linkage(link, error));
      return cells.get(index);
    }


    static Object site(MethodHandle boot, Object... args) {
      try {
        // args are the lookup, name and MethodType, in the order a bootstrap method takes them.
        Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target must have exactly the requested type, args[2], so the callers' invokeExact
        // cannot fail on type.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    /**
     * Requires a boot handle taking at least two parameters with Lookup first, then converts its
     * result to the class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2
                || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object values = boot.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(values);
      } catch (Error e) {
        throw e;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }


    /**
     * A LinkageError cause is returned as is; otherwise the exception maps to the matching error
     * subtype, defaulting to IncompatibleClassChangeError, with the original cause kept, or the
     * exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
      throw (T) thr;
    }

    Object get() {
      if (error != null) {
        // A failed link fails the same way on every call instead of being retried.
        throw error;
      }
      return link;
    }
  }

  /**
   * Returns the handle to c, found once and cached in cell 1; a reflective failure is converted by
   * failure and cached, so every later call throws the same LinkageError.
   */
  private static MethodHandle boot() {
    Linkage cs = Linkage.cells.get(1);
    if (cs == null) {
      try {
        MethodHandle m = MethodHandles.lookup().findStatic(CaptchaScore.class, "c", btype());
        cs = Linkage.keep(1, m, null);
      } catch (ReflectiveOperationException ex) {
        cs = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError e) {
        cs = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cs.get();
  }

  private static MethodType btype() {
    // The (Lookup, String, MethodType) Object shape must match c's signature for findStatic to
    // locate it.
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType siteType() {
    // Matches the (int seed, long key) String signature of a and of the four text methods.
    Class<?>[] types = {Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, types);
  }
}
