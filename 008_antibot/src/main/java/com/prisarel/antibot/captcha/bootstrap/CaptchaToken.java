/*
 * A tag that holds one long value, written and read as eight bytes. Its equality, enabled and bold
 * answers come from static flag fields that the static initializer sets. Its display texts (name,
 * body, tail and the read-error prefix) each go through their own cached call site. Each call site
 * resolves to the private method a, which decrypts one entry of encodedStrings7 with a key built
 * from the passed long and caches the result in decodedStrings7. The static initializer must size
 * both arrays and run initStrings before any text method is called.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderFive;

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

public class CaptchaToken extends NbtTag {
  public static int zeroFlags;

  public static int decodedCount2;

  public static int nonZeroFlags;

  public static int typeCode;

  public static String[] decodedStrings7;

  public static int equalFlags;

  public static long decryptKey;

  public static int nonZeroOpenFlags;

  public static int suffixIndex;

  public static int zeroOpenFlags;

  public static int descriptionIndex;

  /**
   * The single payload: hashCode, writeTo, getLongKey, transform and textTail all derive from it.
   */
  public final long value;

  public static int unequalFlags;

  public static int nameIndex;

  public static long nameKeyB;

  public static int encodedCount3;

  public static long errorKeyB;

  public static int errorIndex = Integer.reverse(0);

  public static long nameKeyA;

  public static long suffixKey;

  public static long descriptionKey;

  public static long errorKeyA;
  public static String[] encodedStrings7;

  /**
   * Looks up a static method of this class, adapts its handle to the requested type and wraps it
   * in a MutableCallSite. Any lookup failure becomes a RuntimeException whose message carries the
   * call's name and type.
   */
  public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(CaptchaToken.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.decode("", (byte) 123, 69), CaptchaToken.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(ErrorMessages.decode("", (byte) 123, 69) + name + StringDecoderC.decode("", (byte) 123, 70) + type.toString(), e);
    }
  }

  // Resolved by name from the bootstrap method, so the name must stay "a".
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's long is mixed with fixed constants before key bytes are taken from it. Callers
    // must pass the same key that encrypted the entry at index.
    key ^= 0x55L ^ 0x63796a49e39ea3a1L;
    // Decryption happens once per index; later calls return the cached string. An index outside
    // 0..3 throws ArrayIndexOutOfBoundsException, because both arrays have four entries.
    if (decodedStrings7[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderE2.decode("", (byte) 41, 65));
      }
      // Spreads the 64-bit key into eight big-endian bytes for DESKeySpec. For i = 1, the left
      // shift by 8 and unsigned shift by 56 leave the second-highest byte.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      // An all-zero IV is used. The same zero IV is used in initStrings.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Each stored entry is Base64 text; it is decoded to bytes, decrypted, then read as UTF-8.
      decodedStrings7[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings7[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings7[index];
  }

  @Override
  public void writeTo(DataOutputStream stream) throws IOException {
    // Writes exactly eight bytes, matching the single readLong in readFrom.
    stream.writeLong(getValue());
  }

  public CaptchaToken(long value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object object) {
    // With equalFlags at 1 and unequalFlags at 0, this returns true for the same object or another
    // CaptchaToken with the same value, and false otherwise.
    return (this != object && (
      !(object instanceof CaptchaToken) || ((CaptchaToken)object).value != this.value)) ? ((unequalFlags & 0x1) != 0) : ((equalFlags & 0x1) != 0);
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits, so 0x1_0000_0005L hashes to 5. Equal values still give equal
    // hashes, so this stays consistent with equals.
    return (int)this.value;
  }

  @Override
  public int getTypeId() {
    // typeCode is 4 after static initialization.
    return typeCode;
  }

  @Override
  public long getLongKey() {
    return getValue();
  }

  public String getName() {
    // The XOR of the two key halves is the key that a receives. errorKeyA and errorKeyB hold the
    // same values as these, but decodeError uses a different index.
    return decodeName(nameIndex, nameKeyA ^ nameKeyB);
  }

  @Override
  public boolean isEnabled(boolean correctToken) {
    // With nonZeroFlags 1 and zeroFlags 0, this is true exactly when the value is non-zero;
    // correctToken does not affect the result.
    return (getValue() != 0L) ? ((nonZeroFlags & 0x1) != 0) : ((zeroFlags & 0x1) != 0);
  }

  @Override
  public long transform(long codeX) {
    // Returns the stored value whatever codeX is.
    return getValue();
  }

  @Override
  public String textBody() {
    // Uses the same key as textTail but index 3 instead of 1, so the two texts come from different
    // encrypted entries.
    return decodeBody(descriptionIndex, descriptionKey);
  }

  @Override
  public String textTail() {
    // The value is appended in decimal, for example a suffix followed by 42.
    return decodeTail(suffixIndex, suffixKey) + getValue();
  }

  public long getValue() {
    return this.value;
  }

  @Override
  public boolean isBoldFlag() {
    // True exactly when the value is non-zero, because nonZeroOpenFlags is 1 and zeroOpenFlags is
    // 0.
    return (getValue() != 0L) ? ((nonZeroOpenFlags & 0x1) != 0) : ((zeroOpenFlags & 0x1) != 0);
  }

  public static NbtTag readFrom(DataInputStream stream) {
    try {
      // A stream that ends before eight bytes throws EOFException, which is an IOException and so
      // is handled below.
      return new CaptchaToken(stream.readLong());
    } catch (IOException ex) {
      // A read failure does not propagate. The caller gets a text tag with the decrypted error
      // prefix followed by the exception message, which may be the text null.
      return new NbtCaptchaText(decodeError(errorIndex, errorKeyA ^ errorKeyB) + ex.getMessage());
    }
  }

  public static void initStrings() {
    try {
      // The cipher set up here is built from the same fixed XOR constant that a applies to its
      // keys.
      decryptKey = 1901268538373826813L;
      long keyY = decryptKey ^ 0x63796a49e39ea3a1L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyY >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (keyY << index * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With stepCount at 1 the loop makes a single pass at step 0. That pass fills all four slots
      // of encodedStrings7, which a later decrypts on demand.
      int stepCount = 1;
      for (int step = 0; step < stepCount; step++) {
        switch (step) {
          case 0:
            encodedStrings7[0] = StringDecoderE3.decode("", (byte) 91, 69);
            encodedStrings7[1] = StringDecoderD.decode("", (byte) 91, 68);
            encodedStrings7[2] = StringCipherF.decode("", (byte) 91, 68);
            encodedStrings7[3] = StringDecoderJ.decode("", (byte) 91, 65);
            break;
          case 1:
            encodedStrings7[0] = StringDecoderFive.decode("", (byte) 91, 69);
            encodedStrings7[1] = StringDecoder12.decode("", (byte) 91, 68);
            encodedStrings7[2] = StringDecoderN2.decode("", (byte) 91, 67);
            encodedStrings7[3] = StringDecoderH.decode("", (byte) 91, 68);
            break;
          case 2:
            encodedStrings7[0] = StringDecoder12.decodeAlternate("", (byte) 91, 67);
            break;
          case 4:
            encodedStrings7[0] = StringDecoderE.decode("", (byte) 91, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows anything, including checked crypto exceptions, without wrapping, so a failure
      // here fails class initialization.
      throw rethrow(thrown);
    }
  }

  static {
    CaptchaToken.errorKeyA = Long.reverse(-4677086956107774376L);
    CaptchaToken.errorKeyB = Long.reverse(-6196953087261802496L);
    // These expressions evaluate to small ints: suffixIndex 1, nameIndex 2 (131072 shifted by 176
    // mod 32, which is 16, gives 2), descriptionIndex 3 and errorIndex 0. The four texts therefore
    // use distinct array slots.
    CaptchaToken.suffixIndex = Integer.reverse(-2147483648);
    CaptchaToken.suffixKey = Long.reverse(1519866131154028120L);
    CaptchaToken.nameIndex = 131072 >>> 176 | 131072 << -176;
    CaptchaToken.nameKeyA = Long.reverse(-4677086956107774376L);
    CaptchaToken.nameKeyB = Long.reverse(-6196953087261802496L);
    CaptchaToken.descriptionIndex = Integer.reverse(-1073741824);
    CaptchaToken.descriptionKey = Long.reverse(1519866131154028120L);
    // Integer.reverse moves bit 29 to bit 2, so typeCode and both array counts are 4.
    CaptchaToken.typeCode = Integer.reverse(536870912);
    // The flags evaluate to nonZeroOpenFlags 1, zeroOpenFlags 0, nonZeroFlags 1 and zeroFlags 0.
    // equalFlags is 1 (rotating the sign bit left by -191, which is 1 mod 32) and unequalFlags is
    // 0.
    CaptchaToken.nonZeroOpenFlags = 32 >>> 197 | 32 << -197;
    CaptchaToken.zeroOpenFlags = 0 >>> 119 | 0 << -119;
    CaptchaToken.nonZeroFlags = Integer.reverse(-2147483648);
    CaptchaToken.zeroFlags = 0 >>> 251 | 0 << -251;
    CaptchaToken.equalFlags = Integer.rotateLeft(-2147483648, -191);
    CaptchaToken.unequalFlags = Integer.reverse(0);
    CaptchaToken.decodedCount2 = Integer.reverse(536870912);
    CaptchaToken.encodedCount3 = Integer.reverse(536870912);
    CaptchaToken.decodedStrings7 = new String[CaptchaToken.decodedCount2];
    CaptchaToken.encodedStrings7 = new String[CaptchaToken.encodedCount3];
    // Must run last, because it writes into encodedStrings7, which is created just above.
    initStrings();
  }

  /**
   * Caches one linkage outcome per slot, either a value or the LinkageError from producing it.
   * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites for name, body,
   * error and tail.
   */
  private static final class CallSiteLinker {
    private static final AtomicReferenceArray<CallSiteLinker> cells;

    private final Object value;
    private final LinkageError error;

    private CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static CallSiteLinker keep(int slot, Object value, LinkageError error) {
      // The first stored result wins; a thread that loses the race discards its own and returns
      // the stored one.
      cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
      return cells.get(slot);
    }

    private Object get() {
      // A cached failure is rethrown on every use, so a failed link fails the same way each time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    private static Object site(MethodHandle bootstrap, Object... arguments) {
      Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        // The bootstrap must return a CallSite whose target type equals arguments[2]. Otherwise
        // the error is wrapped as BootstrapMethodError, while Errors pass through unchanged.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodType sourceType = ((CallSite) result).getTarget().type();
        if (!sourceType.equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return result;
    }

    private static Object constant(MethodHandle bootstrap, Object... arguments) {
      Object result;
      try {
        // The handle must take at least two parameters with a Lookup first. Its result is passed
        // through an identity handle for the class given as arguments[2].
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        result = MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return result;
    }

    /**
     * Maps reflective failures to the matching LinkageError: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A LinkageError cause is
     * returned as is.
     */
    private static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError)failure.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        error = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(failure.getMessage());
      }
      error.initCause((failure.getCause() == null) ? failure : failure.getCause());
      return error;
    }

    private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      // The unchecked cast lets any Throwable escape without being declared. The RuntimeException
      // return type only lets callers write throw.
      throw (T)error;
    }

    static {
      cells = new AtomicReferenceArray<CallSiteLinker>(5);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Matches the parameter and return types of bootstrap, which the lookup in bootstrapHandle
   * requires.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Matches a's signature (int, long) returning String; site checks the linked target against this
   * type.
   */
  private static MethodType siteType() {
    final Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null) {
      try {
        // Looks up a static method of this class with bootstrapType's signature; any failure is
        // cached as a LinkageError.
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CaptchaToken.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
      } catch (LinkageError failure) {
        linker = CallSiteLinker.keep(1, null, failure);
      }
    }
    return (MethodHandle)linker.get();
  }

  private static String decodeName(final int n0, final long n1) {
    // The first call links the call site and caches it in slot 0; later calls reuse it.
    CallSiteLinker linker = CallSiteLinker.cells.get(0);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        linker = CallSiteLinker.keep(0, null, failure);
      }
    }
    try {
      // invokeExact needs exactly (int, long)String, which site has already checked. Checked
      // exceptions from a are rethrown unchanged through pass.
      return (String)((CallSite)linker.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable failure) {
      throw CallSiteLinker.pass(failure);
    }
  }

  private static String decodeBody(final int n0, final long n1) {
    // Same linking as decodeName but cached in slot 2; body text is requested with
    // descriptionIndex.
    CallSiteLinker linker = CallSiteLinker.cells.get(2);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        linker = CallSiteLinker.keep(2, null, failure);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable failure) {
      throw CallSiteLinker.pass(failure);
    }
  }

  private static String decodeError(final int n0, final long n1) {
    // Slot 3 serves the read-error prefix, which is used only when readFrom fails.
    CallSiteLinker linker = CallSiteLinker.cells.get(3);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        linker = CallSiteLinker.keep(3, null, failure);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable failure) {
      throw CallSiteLinker.pass(failure);
    }
  }

  private static String decodeTail(final int n0, final long n1) {
    // Slot 4 serves the tail prefix that textTail joins to the value.
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null) {
      try {
        linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError failure) {
        linker = CallSiteLinker.keep(4, null, failure);
      }
    }
    try {
      return (String)((CallSite)linker.get()).getTarget().invokeExact(n0, n1);
    } catch (Throwable failure) {
      throw CallSiteLinker.pass(failure);
    }
  }
}
