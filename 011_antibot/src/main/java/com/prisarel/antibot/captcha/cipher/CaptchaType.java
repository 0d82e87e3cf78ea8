/*
 * Holds a single short code as a tag: it is read and written as a two-byte short through Data
 * streams, and equality, hashing and most queries depend only on that code. Its describing texts
 * are kept encrypted and turned into strings only when first asked for. The static initializer
 * works out constant indices, flags and keys, allocates the text arrays and then fills
 * encryptedTexts, which must happen before any text is requested. Each text accessor goes through
 * a per-slot method that links a MutableCallSite once through the bootstrap c, caches it in
 * Linkage.cells, and invokes it with an index and an XORed key; the decrypted result is cached in
 * decryptedTexts.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderF4;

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
 * Two instances are equal exactly when their codes match, and hashCode returns the code, so the
 * two agree.
 */
public class CaptchaType extends Tag {
  private static int typeId;
  private static String[] encryptedTexts;
  private static int labelIndex;
  private static int flagOnNonZero;
  private static int headerIndex;
  private static long detailsKeyA;
  private static long labelKeyA;
  private static int unequalResult;
  private static int specialOnZero;
  private static int specialOnNonZero;
  private static int encryptedCount;
  private static long readErrorKeyB;
  private static long headerKeyA;
  private static int flagOnZero;
  private static int decryptedCount;
  private static long detailsKeyB;
  private static long headerKeyB;
  private static long labelKeyB;
  private static int equalResult;
  private static String[] decryptedTexts;
  private static long readErrorKeyA;
  /**
   * Both shifts of zero give zero, so the read-error text uses slot 0.
   */
  private static int readErrorIndex = (0 >>> 56 | 0 << -56) & ~0;
  public final short code;
  private static long seed;
  private static int detailsIndex;

  static {
    // Each of the four key pairs is built from the same two constants, so all four accessors pass
    // the same XORed key and differ only in their index.
    readErrorKeyA = Long.reverse(3585348623039139018L);
    readErrorKeyB = Long.reverse(6629298651489370112L);
    // Reversing the bits of Integer.MIN_VALUE moves its single top bit to bit 0, so detailsIndex
    // is 1.
    detailsIndex = Integer.reverse(Integer.MIN_VALUE);
    detailsKeyA = Long.reverse(3585348623039139018L);
    detailsKeyB = Long.reverse(6629298651489370112L);
    // Int shift distances use only their low five bits: 44 becomes 12 and -44 becomes 20. So 8192
    // >>> 12 is 2, and 8192 << 20 is 2^33, which overflows to 0. labelIndex is therefore 2.
    labelIndex = 8192 >>> 44 | 8192 << -44;
    labelKeyA = Long.reverse(3585348623039139018L);
    labelKeyB = Long.reverse(6629298651489370112L);
    // 179 masks to 19 and -179 masks to 13. 1572864 is 3·2^19, so the right shift gives 3 and the
    // left shift gives 3·2^32, which is 0. headerIndex is therefore 3.
    headerIndex = (1572864 >>> 179 | 1572864 << ~179 + 1) & ~0;
    headerKeyA = Long.reverse(3585348623039139018L);
    headerKeyB = Long.reverse(6629298651489370112L);
    // Reversing 2^30 gives 2^1, so getId reports 2.
    typeId = Integer.reverse(1073741824);
    specialOnNonZero = Integer.reverse(Integer.MIN_VALUE);
    specialOnZero = Integer.reverse(0);
    // flagOnNonZero and specialOnNonZero come out as 1, and flagOnZero and specialOnZero as 0.
    // Only bit 0 is tested later.
    flagOnNonZero = (1 >>> 0 | 1 << ~0 + 1) & ~0;
    flagOnZero = (0 >>> 98 | 0 << ~98 + 1) & ~0;
    // equalResult is 1 and unequalResult is 0, and equals reads bit 0 of whichever one applies.
    equalResult = Integer.reverse(Integer.MIN_VALUE);
    unequalResult = (0 >>> 189 | 0 << -189) & ~0;
    // 2^29 reversed is 2^2, and 2^19 >>> 17 is 4 while the left shift overflows to 0, so both
    // arrays have four slots, covering indices 0 to 3.
    decryptedCount = Integer.reverse(536870912);
    encryptedCount = 524288 >>> 113 | 524288 << -113;
    decryptedTexts = new String[decryptedCount];
    encryptedTexts = new String[encryptedCount];
    loadEncryptedTexts();
  }

  public short getCode() {
    return this.code;
  }

  /**
   * Reads exactly two bytes. If there are too few bytes or the stream fails, it returns an
   * EncryptedText holding slot 0's text followed by the exception message, instead of throwing.
   */
  public static Tag read(DataInputStream input) {
    try {
      return new CaptchaType(input.readShort());
    } catch (IOException e) {
      return new EncryptedText(readErrorSite(readErrorIndex, readErrorKeyA ^ readErrorKeyB) + e.getMessage());
    }
  }

  // Decrypts the string at the given index once and caches it; looked up by name from c().
  private static String a(int k, long s) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with two more constants, so the value that reaches the cipher is
    // the XOR of keyA, keyB and both constants.
    long key = s ^ 0x3aL ^ 0x1d07cd30ab64282eL;
    // Each slot is decrypted at most once per stored result; later calls return the cached string
    // without touching the cipher.
    if (decryptedTexts[k] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        // The cipher and key factory are created afresh for every slot on its first use. A failure
        // to create either is wrapped in a RuntimeException.
        cipher = Cipher.getInstance(
            new String(new byte[]{
                (byte) (50 + 18), 69, (byte) (25 + 58), (byte) (2 + 45), (byte) (50 + 17), (byte) (35 + 31),
                (byte) (3 + 64), (byte) (5 + 42), (byte) (54 + 26), (byte) (69 + 6), (byte) (57 + 10), (byte) (36 + 47),
                (byte) (4 + 49), (byte) (52 + 28), (byte) (25 + 72), (byte) (12 + 88), (byte) (31 + 69), (byte) (102 + 3),
                110, (byte) (5 + 98)},
                StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(
            new String(new byte[]{
                (byte) (48 + 20),
                (byte) (62 + 7),
                83
            }, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoderD2.decodeMessage("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u0107\u0106\u0116\u011b\u010b\u0111\u010b\u00da\u011a\u010f\u0122\u00de\u044b\u0454\u0464\u0465\u0479\u047d\u044a\u0473\u0472\u045c\u0470\u045e\u0483\u0463\u0482", (byte) 9, 66));
      }

      // The eight key bytes are the long in big-endian order. For key 0x0102030405060708, i = 1
      // shifts left by 8, which puts 0x02 at the top, and >>> 56 brings it down, giving bytes 01
      // through 08.
      final byte[] keycode = new byte[8];
      keycode[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keycode[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keycode)), new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted and read as UTF-8. A wrong key or a damaged
      // text throws BadPaddingException or IllegalBlockSizeException up through the call site.
      decryptedTexts[k] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTexts[k])), StandardCharsets.UTF_8);
    }
    return decryptedTexts[k];
  }

  public CaptchaType(short code) {
    this.code = code;
  }

  @Override
  public int hashCode() {
    return this.code;
  }

  @Override
  public boolean equals(Object other) {
    // If other is this instance, the test is false and the result is equalResult & 1, which is
    // true. A CaptchaType with the same code also takes that branch. A null, a different class or
    // a different code gives unequalResult & 1, which is false.
    return this != other && (!(other instanceof CaptchaType) || ((CaptchaType) other).code != this.code) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
  }

  @Override
  public String describeHeader() {
    return headerSite(headerIndex, headerKeyA ^ headerKeyB);
  }

  @Override
  public boolean checkFlag(boolean flag) {
    // The argument is not consulted; the result is true for any nonzero code and false for code 0.
    return getCode() != 0 ? (flagOnNonZero & 1) != 0 : (flagOnZero & 1) != 0;
  }

  // Bootstrap method: links each call site to a(int, long).
  private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
    try {
      // The target's method type comes from a descriptor decoded at runtime. asType adapts it to
      // the requested type t, and Linkage.site later checks that the result matches siteType
      // exactly.
      return new MutableCallSite(l.findStatic(CaptchaType.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decodeDescriptor("\u0512\u0534\u0536\u0516\u053a\u0559\u0551\u0567\u0553\u0522\u0560\u0556\u0564\u055e\u0527\u054c\u056e\u056d\u0565\u056b\u0565\u053a", (byte) 46, 70), CaptchaType.class.getClassLoader())).asType(t));
    } catch (Exception ex) {
      // The error message includes the requested name n and type t.
      throw new RuntimeException(StringDecoderF4.decodeMessage("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0151\u0150\u0160\u0165\u0155\u015b\u0155\u0124\u0164\u0159\u016c\u0128\u0495\u049e\u04ae\u04af\u04c3\u04c7\u0494\u04bd\u04bc\u04a6\u04ba\u04a8\u04cd\u04ad\u04cc\u0143", (byte) 46, 65) + n + CipherStringDecoder.decodeMessage("\u0524", (byte) 46, 70) + t.toString(), ex);
    }
  }

  @Override
  public String describeDetails() {
    // Slot 1's text is followed by the numeric code.
    return detailsSite(detailsIndex, detailsKeyA ^ detailsKeyB) + getCode();
  }

  @Override
  public void writeTo(DataOutputStream output) throws IOException {
    // Writes the same two-byte form that read consumes, so reading back what was written yields an
    // equal instance.
    output.writeShort(getCode());
  }

  private static void loadEncryptedTexts() {
    try {
      CaptchaType.seed = 5994559409729930124L;
      // The key is derived from the seed here. Inside a() the key is the caller's value XORed with
      // 0x3a and the same constant.
      long key = CaptchaType.seed ^ 0x1d07cd30ab64282eL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (68 + 1),
          (byte) (80 + 3), (byte) (35 + 12), (byte) (30 + 37), (byte) (54 + 12), (byte) (64 + 3),
          (byte) (36 + 11), (byte) (72 + 8), 75, (byte) (11 + 56), (byte) (33 + 50), (byte) (8 + 45),
          (byte) (28 + 52), (byte) (16 + 81), (byte) (46 + 54), (byte) (44 + 56), (byte) (40 + 65),
          (byte) (25 + 85), 103}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (53 + 30)},
          StandardCharsets.UTF_8));
      byte[] keycode = new byte[8];
      keycode[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keycode[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keycode)), new IvParameterSpec(new byte[8]));
      // With count fixed at 1, the loop runs only for index 0, so case 0 alone fills the four
      // slots, 0 through 3, using the helper decoders.
      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedTexts[0] = StringDecoderD2.decodeCipherText("\u0554\u055a\u056e\u0547\u0565\u0570\u0561\u055e\u0532\u056e\u054c\u0540\u0551\u0536\u0568\u0571\u0548\u0547\u0546\u055c\u0580\u0568\u053f\u056f\u0582\u055f\u053d\u055b\u057c\u053a\u0572\u0547\u058c\u0546\u0543\u0587\u0560\u0542\u0566\u0562\u055d\u0563\u0594\u055f\u056b\u0590\u057a\u058c\u056d\u0578\u0559\u0595\u056f\u0578\u0565\u0566",
                (byte) 54, 70);
            encryptedTexts[1] = StringDecoderJ.decodeCipherText("\u0547\u0548\u0567\u0546\u056f\u054b\u0523\u056e\u0560\u0568\u0530\u053a",
                (byte) 54, 69);
            encryptedTexts[2] = StringDecoderB3.decodeCipherText("\u0536\u0529\u054c\u0556\u0537\u0563\u0542\u053e\u056b\u0555\u0562\u0531\u0572\u0571\u0545\u0579\u0554\u0546\u0567\u057e\u057c\u0558\u0545\u0546",
                (byte) 54, 69);
            encryptedTexts[3] = StringDecoderC.decodeCipherText("\u012f\u0122\u0145\u014f\u0130\u015c\u013b\u0137\u0164\u014e\u015b\u012a\u016b\u016a\u013e\u0172\u014d\u013f\u0160\u0177\u0175\u0151\u013e\u013f",
                (byte) 54, 65);
            break;
          case 1:
            encryptedTexts[0] = StringDecoderB4.decodeCipherText("\u04b9\u04bf\u04d3\u04ac\u04ca\u04d5\u04c6\u04c3\u0497\u04d3\u04b1\u04a5\u04b6\u049b\u04cd\u04d6\u04ad\u04ac\u04ab\u04c1\u04e5\u04cd\u04a4\u04d4\u04e7\u04c4\u04a2\u04c0\u04e1\u049f\u04d7\u04ac\u04f1\u04ab\u04a8\u04ec\u04c5\u04a7\u04cb\u04c7\u04c2\u04c8\u04fa\u04c7\u04eb\u04f5\u04f8\u04be\u04bd\u04bb\u04b9\u04f7\u04e4\u04d9\u04df\u0505\u0509\u04de\u04e7\u04d4\u04fe\u0504\u050d\u04fc",
                (byte) 54, 68);
            encryptedTexts[1] = DescriptorDecoder.decodeCipherText("\u048f\u048f\u04c6\u04d1\u04d1\u0492\u04b3\u04d5\u04d6\u04aa\u04a6\u049f",
                (byte) 54, 67);
            encryptedTexts[2] = StringDecoderF3.decodeCipherText("\u012f\u0122\u0145\u014f\u0130\u015c\u013b\u0137\u0164\u014e\u015b\u0144\u0151\u015b\u014b\u014a\u014a\u0174\u0151\u015f\u0130\u0177\u013e\u013f",
                (byte) 54, 66);
            encryptedTexts[3] = StringDecoder14.decodeCipherText("\u0536\u0529\u054c\u0556\u0537\u0563\u0542\u053e\u056b\u0555\u055f\u0533\u0546\u0569\u0535\u0542\u0571\u0558\u0551\u0567\u0538\u0548\u0545\u0546",
                (byte) 54, 69);
            break;
          case 2:
            encryptedTexts[0] = CipherStringDecoder.decodeCipherText("\u0137\u0146\u012e\u011d\u0165\u0142\u0128\u0145\u012b\u013f\u0158\u0133",
                (byte) 54, 65);
            break;
          case 4:
            encryptedTexts[0] = StringDecoderB2.decodeCipherText("\u0524\u0562\u056b\u053b\u0521\u0566\u0539\u0549\u0550\u052c\u052b\u0567\u0535\u054a\u0531\u0564\u054f\u052e\u0546\u0554\u0556\u055b\u057e\u056c\u0557\u0580\u0557\u0587\u0560\u0545\u0556\u0566",
                (byte) 54, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Any failure, checked or not, is rethrown unchanged and so escapes the static initializer.
      throw rethrow(thrown);
    }
  }

  @Override
  public boolean isSpecial() {
    // True for a nonzero code and false for 0, since bit 0 of specialOnNonZero is 1 and bit 0 of
    // specialOnZero is 0.
    return getCode() != 0 ? (specialOnNonZero & 1) != 0 : (specialOnZero & 1) != 0;
  }

  @Override
  public short coerce(short value) {
    // Ignores value and always returns this tag's own code.
    return getCode();
  }

  @Override
  public short getValue() {
    return getCode();
  }

  public String getLabel() {
    return labelSite(labelIndex, labelKeyA ^ labelKeyB);
  }

  @Override
  public int getId() {
    return typeId;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // Type erasure turns this cast into an unchecked throw of the original Throwable, so checked
    // exceptions pass through without being declared. The RuntimeException return type lets
    // callers write throw rethrow(t).
    throw (T) t;
  }

  private static String readErrorSite(int index, long key) {
    // Cell 0 holds this accessor's call site. The first caller links it through the bootstrap
    // handle, and a LinkageError is stored in the cell so that later calls rethrow it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the call to match (int, long) to String exactly. The String cast and
      // the argument types here provide that.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Exceptions from decryption are rethrown as they are, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to c. Reflective failures are turned into the matching LinkageError
    // before they are stored.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(CaptchaType.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // These match the parameters c declares, so findStatic can locate it.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    // The same type is requested for every call site and is checked against each linked target.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String headerSite(int index, long key) {
    // Same linking pattern as readErrorSite, using cell 2 for the header text.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

  private static String detailsSite(int index, long key) {
    // Same linking pattern, using cell 3 for the details text.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

  private static String labelSite(int index, long key) {
    // Same linking pattern, using cell 4 for the label text.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

  // Lazily resolved call sites and handles, or the error raised while linking them.
  private static final class Linkage {
    /**
     * Cell 0 holds the read-error site, 1 the bootstrap handle, and 2 to 4 the header, details and
     * label sites.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first value stored wins. A thread that loses the race gets the winner's entry back, so
      // every caller sees the same site or the same error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored linking error is thrown again on every access, not only the first.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the MethodType, so arguments[2] is the type
        // the site must have.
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
        // Checked exceptions from the bootstrap are wrapped, while Errors, including the ones
        // raised just above, pass through unchanged.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap that takes at least two parameters, with a Lookup first. The result
        // is passed through an identity handle of type arguments[2], which converts it to that
        // type.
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
      // A LinkageError cause is returned directly. Otherwise the error type follows the exception
      // kind: access maps to IllegalAccessError, a missing method to NoSuchMethodError, a missing
      // field to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
      // The cause is the original exception's cause when it has one, and otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Uses the same unchecked-rethrow approach as rethrow.
      throw (T) thrown;
    }
  }
}
