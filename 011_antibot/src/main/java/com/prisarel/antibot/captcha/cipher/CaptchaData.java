/*
 * Models a tag that carries a list of ints. read() parses a big-endian int count followed by that
 * many ints, and writeTo() emits the same layout, so the two round-trip; equality and hashing
 * follow the array contents. Its descriptive strings (error prefix, key name, header, details
 * label) are not literals. Each comes from one of four indyString methods, which link a
 * MutableCallSite once through the bootstrap c(), cache it in a Linkage cell, and call a target
 * that decrypts a Base64 entry held in a static array and caches the plaintext per slot. The
 * static block must finish before any of those strings is requested, because the decryption
 * indexes the arrays it creates and fills.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.CipherDecoder;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorDecoder2;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Tag holding an array of ints.
 */
public class CaptchaData extends CaptchaBase {

  /**
   * Every numeric constant here is built from a literal with Long.reverse, Integer.reverse or a
   * pair of shifts. Java masks int shift distances to five bits, so x >>> n | x << -n is a
   * rotation. The flag fields are later tested only on bit 0.
   */
  private static long keyPartB = Long.reverse(6485183463413514240L);
  private static int lengthFlag = 134217728 >>> 59 | 134217728 << -59;
  private static int trueFlag = (1073741824 >>> 94 | 1073741824 << -94) & ~0;
  private static int shortFlag = 0 >>> 247 | 0 << ~247 + 1;
  private static int tag = Integer.reverse(-805306368);
  private static int decryptedCount = Integer.reverse(536870912);
  private static int encryptedCount3 = 2 >>> 127 | 2 << ~127 + 1;
  /**
   * Assigned only in initEncryptedStrings, where it seeds the key bytes.
   */
  private static long decryptKey;
  private static long keyPartA = Long.reverse(1232361994890015065L);
  private static long lengthSalt = Long.reverse(5411702449089835353L);
  private static int countMaskA = (512 >>> 41 | 512 << -41) & ~0;
  private static long nameSalt = Long.reverse(5411702449089835353L);
  /**
   * Base64 ciphertexts indexed by the methodNumber passed to a(). Sized by encryptedCount3 and
   * filled during class initialization.
   */
  private static String[] encryptedStrings3;
  private static long errorSalt = Long.reverse(5411702449089835353L);
  private static int maskAll = -1 >>> 205 | -1 << ~205 + 1;
  private static int errorOffset = Integer.reverse(0);
  private static int countMask = -1 >>> 76 | -1 << ~76 + 1;
  private static int nameMaskB = Integer.reverse(-1);
  private static int falseFlag = Integer.reverse(0);
  private static int nameMask = Integer.reverse(1073741824);
  private static int keyMask = Integer.reverse(-1073741824);
  private static int entrySize = Integer.reverse(536870912);
  private static int zeroIndex = Integer.reverse(0);
  private static int baseIndex = Integer.reverse(0);
  /**
   * Lazily filled plaintext cache, parallel to encryptedStrings3. A null slot means that entry has
   * not been decrypted yet.
   */
  private static String[] decryptedStrings3;

  /**
   * The reference is final, but callers that receive this array through the accessors share it and
   * can change its contents.
   */
  public final int[] values;

  public CaptchaData(int[] values) {
    this.values = values;
  }

  @Override
  public int hashCode() {
    // Content-based, matching equals, which compares arrays with Arrays.equals.
    return Arrays.hashCode(values);
  }

  /**
   * Never throws. A negative length or a truncated stream yields an InvalidTag whose message is
   * the decrypted prefix followed by the IOException message.
   */
  public static CaptchaBase read(DataInputStream stream) {
    try {
      int length = stream.readInt();
      if (length < 0) {
        throw new IOException("Negative length: " + length);
      }
      // The initial capacity is capped at 1024, so a huge declared length cannot force a huge
      // allocation before any data arrives. For length 3000 the array grows 1024 → 2048 → 3000 as
      // reads succeed.
      int[] values = new int[Math.min(length, 1024)];
      for (int i = baseIndex; i < length; i++) {
        if (i == values.length) {
          // The doubling is computed in long so it cannot overflow before Math.min clamps it to
          // the declared length.
          values = Arrays.copyOf(values, (int) Math.min(length, values.length * 2L));
        }
        values[i] = stream.readInt();
      }
      return new CaptchaData(values);
    } catch (IOException e) {
      return new InvalidTag(indyString0(errorOffset & maskAll, errorSalt) + e.getMessage());
    }
  }

  @Override
  public void writeTo(DataOutputStream stream) throws IOException {
    // Writes the count and then each int, the same layout read() consumes.
    stream.writeInt(values.length);
    for (int zero = zeroIndex; zero < values.length; zero++) {
      stream.writeInt(values[zero]);
    }
  }

  /**
   * Skips a stored array without materializing it: it reads the count and skips count * entrySize
   * bytes. IOExceptions are swallowed, so the caller cannot tell a short stream from success.
   */
  static void skipEntries(DataInputStream stream) {
    try {
      stream.skipBytes(stream.readInt() * entrySize);
    } catch (IOException ignore) {
    }
  }

  @Override
  public int[] toArray() {
    // Returns the backing array itself, as getValues and getIntArray also do, so writes through it
    // change this tag's hash and equality.
    return values;
  }

  @Override
  public boolean supportsCount(int count) {
    // True or false depends on whether the array holds at least count elements, and on bit 0 of
    // lengthFlag or shortFlag respectively.
    return values.length >= count ? (lengthFlag & 0x01) != 0 : (shortFlag & 0x01) != 0;
  }

  @Override
  public int[] getValues(int[] intArray) {
    return values;
  }

  @Override
  public boolean equals(Object obj) {
    // Identity or a CaptchaData with equal contents selects trueFlag; anything else selects
    // falseFlag. Only bit 0 of the chosen flag decides the result.
    return this != obj && (!(obj instanceof CaptchaData)
        || !Arrays.equals(((CaptchaData) obj).values, values)) ? (falseFlag & 0x01) != 0
        : (trueFlag & 0x01) != 0;
  }

  public String getKeyName() {
    // The second argument is the XOR of two stored longs rather than a single salt. It feeds the
    // same (int,long)String target as the other accessors.
    return indyString1(keyMask, keyPartA ^ keyPartB);
  }

  @Override
  public int getId() {
    // Returns the rotated constant tag, fixed for all instances.
    return tag;
  }

  @Override
  public String describeHeader() {
    return indyString3(nameMask & nameMaskB, nameSalt);
  }

  @Override
  public String describeDetails() {
    // Appends the array length to a decrypted label, for example label + 3 for a three-element
    // tag.
    return indyString2(countMaskA & countMask, lengthSalt) + values.length;
  }

  static {
    // Field initializers have already run by this point, so the counts are set before the arrays
    // are sized and filled.
    decryptedStrings3 = new String[decryptedCount];
    encryptedStrings3 = new String[encryptedCount3];
    initEncryptedStrings();
  }

  public int[] getIntArray() {
    return values;
  }

  private static void initEncryptedStrings() {
    try {
      decryptKey = -7309843305475581816L;
      // XORs the stored key with the same constant that a() uses when deriving its keys.
      long key = decryptKey ^ 0xeb359208142f3c38L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (58 + 10), (byte) (36 + 33),
          (byte) (53 + 30), (byte) (18 + 29), (byte) (2 + 65), (byte) (16 + 50), (byte) (4 + 63),
          (byte) (11 + 36), (byte) (3 + 77), (byte) (40 + 35), 67, (byte) (33 + 50), 53, (byte) (40 + 40),
          (byte) (74 + 23), (byte) (20 + 80), (byte) (32 + 68), (byte) (3 + 102), (byte) (58 + 52),
          (byte) (85 + 18)}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (19 + 49), 69,
          (byte) (43 + 40)}, StandardCharsets.UTF_8));
      // Splits the long into eight big-endian bytes. For key 0x0102030405060708, cdata becomes
      // {1,2,3,4,5,6,7,8}; byte i is obtained by shifting it to the top and then down 56 bits.
      byte[] cdata = new byte[8];
      cdata[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++) {
        cdata[i] = (byte)((key << (i * 8)) >>> 56);
      }
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(cdata));
      // An all-zero IV, identical to the one a() uses, so both sides decrypt alike.
      IvParameterSpec spec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
      int idx = 0;
      int len = 1;
      // With len fixed at 1 the loop body runs once, for idx 0, and only case 0 stores entries.
      while (idx < len) {
        switch (idx) {
          case 0:
            encryptedStrings3[0] = StringDecoderB3.decode("\u0490\u0460\u046d\u049b\u0466\u0475\u045b\u0499\u0494\u0497\u046c\u04a2\u049c\u046d\u0473\u04a4\u0467\u0462\u049c\u0477\u0469\u04a0\u045f\u047b\u0499\u047d\u0469\u0493\u048a\u048a\u048e\u0468\u0470\u0480\u048c\u0491\u048f\u04b2\u0493\u0499\u047e\u0499\u049b\u04b5\u04a4\u04bc\u049a\u0494\u0485\u04a2\u0484\u049e\u0486\u049e\u04be\u049c\u04c5\u04d0\u049c\u04d2\u049d\u04b3\u04d0\u04a1", (byte)0x23, 0x43);
            encryptedStrings3[1] = StringDecoder14.decode("\u0516\u052c\u0547\u0552\u0555\u0535\u055f\u052c\u0550\u0551\u0554\u0527", (byte)0x23, 0x45);
            encryptedStrings3[2] = DescriptorDecoder.decode("\u0492\u0472\u0453\u0470\u047b\u0455\u0471\u0476\u049e\u049a\u049e\u0496\u0499\u045e\u047f\u0482\u0478\u0461\u0467\u0479\u0481\u04aa\u0471\u0472", (byte)0x23, 0x44);
            encryptedStrings3[3] = StringDecoderF3.decode("\u0139\u0119\u00fa\u0117\u0122\u00fc\u0118\u011d\u0145\u0141\u0145\u013d\u0140\u0105\u0126\u0129\u011f\u0108\u010e\u0120\u0128\u0151\u0118\u0119", (byte)0x23, 0x41);
            break;

          case 1:
            encryptedStrings3[0] = StringDecoderF4.decode("\u0490\u0460\u046d\u049b\u0466\u0475\u045b\u0499\u0494\u0497\u046c\u04a2\u049c\u046d\u0473\u04a4\u0467\u0462\u049c\u0477\u0469\u04a0\u045f\u047b\u0499\u047d\u0469\u0493\u048a\u048a\u048e\u0468\u0470\u0480\u048c\u0491\u048f\u04b2\u0493\u0499\u047e\u0499\u049b\u04b5\u04a4\u04bc\u049a\u0494\u0485\u04a2\u0484\u049e\u0486\u049d\u04ae\u04ae\u04cd\u04c8\u049a\u04aa\u048f\u04bd\u0490\u04d0", (byte)0x23, 0x43);
            encryptedStrings3[1] = StringDecoderE2.decode("\u013c\u011b\u0112\u0129\u0131\u011c\u012d\u0132\u0100\u00fd\u0110\u010d", (byte)0x23, 0x42);
            encryptedStrings3[2] = StringDecoderB3.decodeText("\u0553\u0533\u0514\u0531\u053c\u0516\u0532\u0537\u055f\u055b\u055d\u0544\u052f\u055f\u0541\u0550\u0569\u0565\u056b\u055b\u055c\u0548\u0544\u0542\u0549\u0547\u0529\u056d\u0563\u0527\u0572\u0578", (byte)0x23, 0x45);
            encryptedStrings3[3] = DescriptorDecoder.decodeText("\u0553\u0533\u0514\u0531\u053c\u0516\u0532\u0537\u055f\u055b\u055f\u054e\u055c\u055a\u0523\u055c\u0537\u0561\u0547\u054c\u0535\u056b\u0532\u0533", (byte)0x23, 0x45);
            break;

          case 2:
            encryptedStrings3[0] = DescriptorDecoder2.decode("\u0474\u044a\u044b\u0458\u0457\u045a\u047d\u0487\u045d\u0480\u0453\u0459\u0495\u046f\u0485\u045f\u0461\u049a\u0472\u047a\u04a3\u0484\u0471\u0472", (byte)0x23, 0x43);
            break;

          case 4:
            encryptedStrings3[0] = StringDecoderB.decode("\u0531\u0539\u0546\u0549\u053a\u054b\u0558\u0511\u054e\u052c\u0542\u0527", (byte)0x23, 0x45);
            break;
        }
        idx += 1;
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchecked, which aborts class initialization.
      throw rethrow(thrown);
    }
  }

  /**
   * Caches the outcome of one linkage step per cell: either a resolved object or the LinkageError
   * raised while resolving it.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first stored outcome. Threads racing to link the same cell
      // therefore all read back one shared Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every later call instead of retrying the linkage.
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
     * CallSite whose target type equals the requested type. Errors pass through unchanged, and any
     * other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arg) {
      try {
        Object result = bootstrap.invokeWithArguments(arg);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(arg[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
     * parameters. Its result is passed through an identity handle of the class in arg[2], which
     * casts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arg) {
      try {
        if (bootstrap.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (!(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arg[2]).invoke(
            bootstrap.invokeWithArguments(arg));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype. If the cause is already a
     * LinkageError, that cause is returned as is. Otherwise the new error's cause is the
     * underlying cause, or the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException argm) {
      if (argm.getCause() instanceof LinkageError) {
        return (LinkageError) argm.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(argm.getMessage());
      if (argm instanceof IllegalAccessException) {
        failure = new IllegalAccessError(argm.getMessage());
      }
      if (argm instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(argm.getMessage());
      }
      if (argm instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(argm.getMessage());
      }
      failure.initCause(argm.getCause() == null ? argm : argm.getCause());
      return failure;
    }

    /**
     * The unchecked generic cast lets any throwable, including checked ones, propagate without
     * wrapping.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw ((T) t);
    }
  }

  /**
   * The (Lookup, String, MethodType) → Object signature that bootstrapHandle uses to find c().
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {
        MethodHandles.Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(Object.class, types);
  }

  // Looked up by name ("c") in bootstrapHandle().
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Binds a static method of this class by name and descriptor, then uses asType to adapt it
      // to the requested type. Any lookup failure becomes a RuntimeException carrying the
      // requested name and type.
      return new MutableCallSite(lookup.findStatic(CaptchaData.class,
          new String(new byte[] {
              97
          }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.decode("\u04b2\u04d4\u04d6\u04b6\u04da\u04f9\u04f1\u0507\u04f3\u04c2\u0500\u04f6\u0504\u04fe\u04c7\u04ec\u050e\u050d\u0505\u050b\u0505\u04da", (byte)0x47, 0x43),
              CaptchaData.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(CipherDecoder.decode("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u0500\u04ff\u050f\u0514\u0504\u050a\u0504\u04d3\u0513\u0508\u051b\u04d7\u085a\u0852\u0867\u0873\u0848\u0857\u084f\u0879\u086a\u086f\u04ed", (byte)0x47, 0x44) + name + StringDecoderF4.decodeText("\u053d", (byte)0x47, 0x45) + type.toString(), e);
    }
  }

  @SuppressWarnings("all")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // Same unchecked rethrow used by the static initializer, so checked crypto exceptions escape
    // without a throws clause.
    throw ((T) t);
  }

  /**
   * The (int, long) → String type that every indyString call site must match exactly, because
   * invokeExact performs no conversion.
   */
  private static MethodType decryptType() {
    Class<?>[] types = {
        int.class, long.class
    };
    return MethodType.methodType(String.class, types);
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to c() shared by all four call sites. Cells 0, 2, 3 and 4 hold the
    // call sites themselves.
    Linkage l = Linkage.cells.get(1);
    if (l == null) {
      try {
        l = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaData.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static String indyString0(int methodNumber, long argument) {
    Linkage l = Linkage.cells.get(0);
    if (l == null) {
      try {
        l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        l = Linkage.keep(0, null, e);
      }
    }
    try {
      // The cast to String and the (int, long) argument types make the symbolic type match
      // decryptType exactly; otherwise invokeExact throws WrongMethodTypeException.
      return (String) ((CallSite)l.get()).getTarget().invokeExact(methodNumber, argument);
    } catch (Throwable t) {
      // Exceptions from the target propagate unwrapped.
      throw Linkage.pass(t);
    }
  }

  /**
   * Same pattern as indyString0, cached in cell 2 and used by getKeyName.
   */
  private static String indyString1(int methodNumber, long argument) {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        l = Linkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite)l.get()).getTarget().invokeExact(methodNumber, argument);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same pattern, cached in cell 3 and used by describeDetails.
   */
  private static String indyString2(int methodNumber, long argument) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        l = Linkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite)l.get()).getTarget().invokeExact(methodNumber, argument);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Same pattern, cached in cell 4 and used by describeHeader.
   */
  private static String indyString3(int methodNumber, long argument) {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError e) {
        l = Linkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite)l.get()).getTarget().invokeExact(methodNumber, argument);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Looked up by name ("a") from the call site bootstrap c().
  private static String a(int methodNumber, long argument)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The per-call key depends on the caller's argument, so each caller's salt selects its own
    // key. The key is split into bytes just as in the static initializer.
    long key = argument ^ 0x5A ^ 0xeb359208142f3c38L;
    // methodNumber must be a valid index into both arrays, or an ArrayIndexOutOfBoundsException
    // results. After the first successful decryption of a slot, later calls return the cached text
    // without touching the cipher.
    if (decryptedStrings3[methodNumber] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {(byte) (32 + 36), (byte) (56 + 13),
            (byte) (41 + 42), 47, (byte) (59 + 8), (byte) (57 + 9), (byte) (19 + 48), (byte) (33 + 14),
            (byte) (46 + 34), (byte) (35 + 40), (byte) (44 + 23), (byte) (70 + 13), (byte) (27 + 26),
            (byte) (55 + 25), 97, (byte) (74 + 26), (byte) (53 + 47), (byte) (26 + 79), (byte) (71 + 39),
            (byte) (74 + 29)}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (34 + 35), 83},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CipherDecoder.decode("\u04ba\u04c7\u04c6\u0489\u04c9\u04c5\u04c0\u04c9\u04d4\u04c3\u0490\u04c3\u04d1\u04d8\u04ce\u04c8\u04d6\u04dc\u0498\u04cd\u04cc\u04dc\u04e1\u04d1\u04d7\u04d1\u04a0\u04e0\u04d5\u04e8\u04a4\u0827\u081f\u0834\u0840\u0815\u0824\u081c\u0846\u0837\u083c", (byte)0x36, 0x44));
      }
      byte[] cdata = new byte[8];
      cdata[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++) {
        cdata[i] = (byte)((key << (i * 8)) >>> 56);
      }
      SecretKey secretKey = factory.generateSecret(new DESKeySpec(cdata));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // The Base64-decoded entry is decrypted and the bytes are read as UTF-8. A wrong key or IV
      // surfaces as BadPaddingException or as garbled text.
      decryptedStrings3[methodNumber] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[methodNumber])), StandardCharsets.UTF_8);
    }
    return decryptedStrings3[methodNumber];
  }
}
