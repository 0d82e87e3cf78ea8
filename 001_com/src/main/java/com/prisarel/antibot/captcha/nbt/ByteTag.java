/*
 * Holds a one-byte tag value as an int, writing it with DataOutputStream.writeByte and reading it
 * back with DataInputStream.readByte, while its label texts come from an encrypted string table.
 * The tag name, describe prefix, suffix and read-error prefix are fetched through four lazily
 * linked call sites. All four resolve, through one shared bootstrap handle, to the static decoder
 * a(int, long). The static initializer must run first: it sets the key fields, sizes both string
 * arrays and loads the ciphertexts, and only then can a call site decode anything. Linkage results
 * and decoded strings are cached after their first successful lookup.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.ErrorMessages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ByteTag extends NbtTag {

  /**
   * The value is kept as an int although only its low 8 bits are written, and equals and hashCode
   * compare the full int.
   */
  public final int value;

  public ByteTag(int value) {
    this.value = value;
  }

  public String getTagName() {
    // The id and key for the tag name are built from typeId and keyA ^ keyB and passed to the
    // decoder through call-site slot 2.
    return tagNameSite(typeId, keyA ^ keyB);
  }

  @Override
  public String describe() {
    // The decoded prefix is joined with the decimal value, so a value of 5 gives the prefix
    // followed by "5".
    return describeSite(flagA & maskB, seedB) + getValue();
  }

  @Override
  public void write(DataOutputStream os) throws IOException {
    // writeByte keeps only the low 8 bits, so a value of 300 is written as 44 and reads back as
    // 44.
    os.writeByte(getValue());
  }

  /**
   * Read failures do not propagate: an IOException becomes a CaptchaMessage whose text is a
   * decoded prefix plus the exception message, so the caller always gets an NbtTag.
   */
  public static NbtTag read(DataInputStream is) {
    try {
      // readByte sign-extends, so an input byte 0xFF gives a tag whose value is -1, not 255.
      return new ByteTag(is.readByte());
    } catch (IOException e) {
      return new CaptchaMessage(decryptSite(offsetA & maskA, seedA) + e.getMessage());
    }
  }

  @Override
  public int adjustInt(int value) {
    // The argument is ignored and the stored value is returned unchanged.
    return getValue();
  }

  @Override
  public int getSizeQ() {
    return getValue();
  }

  @Override
  public boolean hasFlagO() {
    // Any nonzero value counts as set, including negative values such as the -1 read from 0xFF.
    return getValue() != 0;
  }

  public int getValue() {
    return value;
  }

  @Override
  public boolean acceptBool(boolean value) {
    // As in hasFlagO, the boolean argument plays no part in the result.
    return getValue() != 0;
  }

  @Override
  public int getId() {
    return 1;
  }

  @Override
  public String getSuffix() {
    return suffixSite(maskC & maskD, seedC);
  }

  @Override
  public boolean equals(Object obj) {
    // Only another ByteTag with the same int value is equal, which matches hashCode returning that
    // value.
    return this == obj || ((obj instanceof ByteTag) && (((ByteTag) obj).value == value));
  }

  @Override
  public int hashCode() {
    return value;
  }

  /** STRING DECRYPTION **/
  private static int maskA = 0;
  private static long seedA = 0;
  private static int offsetA = 0;
  private static int flagA = 0;
  private static int maskB = 0;
  private static long seedB = 0;
  private static int typeId = 0;
  private static long keyA = 0;
  private static long keyB = 0;

  private static int maskC = 0;
  private static long seedC = 0;

  private static int maskD = 0;

  private static long cipherKey;
  private static int encryptedCount;
  private static int decodedCount;
  /**
   * encryptedStrings holds Base64 ciphertexts indexed by the id passed to a, and decodedStrings2
   * caches the plaintext under the same id.
   */
  private static String[] encryptedStrings;
  private static String[] decodedStrings2;

  static {
    // The key and mask fields are set here rather than where they are declared, and their
    // combinations at the call sites, such as offsetA & maskA, become the id and key passed to a.
    maskA = Integer.reverse(-1);
    seedA = Long.reverse(-8596953760664780011L);
    offsetA = Integer.reverse(0);
    flagA = Integer.reverse(-2147483648);
    maskB = Integer.reverse(-1);
    seedB = Long.reverse(-8596953760664780011L);
    typeId = Integer.reverse(1073741824);
    keyA = Long.reverse(7255716927679365909L);
    keyB = Long.reverse(-1441151880758558720L);
    maskC = (int) (393216 >>> 49 | 393216 << ~49 + 1);
    seedC = Long.reverse(-8596953760664780011L);
    maskD = Integer.reverse(-1);
    decodedCount = (int) (33554432 >>> 247 | 33554432 << ~247 + 1);
    encryptedCount = Integer.reverse(536870912);
    // Both arrays are allocated before initStrings2 runs because it writes ciphertexts into
    // encryptedStrings by index; decodedStrings2 starts with every entry null, which a reads as
    // not yet decoded.
    decodedStrings2 = new String[decodedCount];
    encryptedStrings = new String[encryptedCount];
    initStrings2();
  }

  private static void initStrings2() {
    try {
      final long keyB = 0x19057b435a803dcL;
      cipherKey = -6286892527048028890L;
      long k = cipherKey ^ keyB;
      javax.crypto.Cipher cipher =
          javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      javax.crypto.SecretKeyFactory secKeyFactory =
          javax.crypto.SecretKeyFactory.getInstance(
              new String(new byte[] {}, StandardCharsets.UTF_8));

      byte[] keyData = new byte[8];
      // The long is split big-endian: the top byte goes first, and each later byte is shifted to
      // the top and then down, so k = 0x0102030405060708 gives the bytes 01 through 08 in order.
      keyData[0] = (byte) (k >>> (8 * (8 - (0 + 1))));
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) (k << (8 * i) >>> 56);
      }

      cipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          secKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyData)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      int rounds = 1;
      // With rounds fixed at 1, only case 0 runs, filling encryptedStrings slots 0 to 3, and the
      // other cases are not reached.
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encryptedStrings[0] = MessageStrings.C("", (byte) '\u0069', 'C');
            encryptedStrings[1] = ChatStringDecoder.D("", (byte) '\u0069', 'D');
            encryptedStrings[2] = CipherErrorTextDecoder.C("", (byte) '\u0069', 'C');
            encryptedStrings[3] = StringDecoder01.F("", (byte) '\u0069', 'F');
            break;
          case 1:
            encryptedStrings[0] = ButtonStrings.E("", (byte) '\u0069', 'E');
            encryptedStrings[1] = MessageStrings.D("", (byte) '\u0069', 'D');
            encryptedStrings[2] = ChatStringDecoder.C("", (byte) '\u0069', 'C');
            encryptedStrings[3] = ArrayTextDecoder.A("", (byte) '\u0069', 'A');
            break;
          case 2:
            encryptedStrings[0] = CipherStringsD.F("", (byte) '\u0069', 'F');
            break;
          case 4:
            encryptedStrings[0] = CipherStringsD.D("", (byte) '\u0069', 'D');
            break;
          default:
            break;
        }
      }
    } catch (java.lang.Throwable $ex) {
      // Any failure, checked or not, leaves the static initializer unwrapped through sneakyThrow,
      // so initialization of the class fails.
      throw sneakyThrow($ex);
    }
  }

  // Resolved by name from bootstrap(), so the name has to stay.
  private static String a(int id, long keyPair)
      throws java.security.InvalidAlgorithmParameterException,
          java.security.InvalidKeyException,
          java.security.spec.InvalidKeySpecException,
          javax.crypto.BadPaddingException,
          javax.crypto.IllegalBlockSizeException {
    // The key comes from two XORs, first with 0x37 and then with the same constant used in
    // initStrings2, so the caller's packed value must already carry both masks.
    long k = (keyPair) ^ 0x37L;
    final long keyB = 0x19057b435a803dcL;
    k = k ^ keyB;
    // Decoding runs only on the first request for an id, and later calls return the cached string.
    // The id must be a valid index into both arrays, otherwise ArrayIndexOutOfBoundsException is
    // thrown.
    if (decodedStrings2[id] == null) {
      javax.crypto.Cipher cipher;
      javax.crypto.SecretKeyFactory secKeyFactory;
      try {
        cipher =
            javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secKeyFactory =
            javax.crypto.SecretKeyFactory.getInstance(
                new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failed cipher or key-factory lookup becomes an unchecked RuntimeException with a
        // decoded message, and the cause is not attached.
        throw new RuntimeException(ErrorMessages.D("", (byte) '\u001a', 'D'));
      }

      // This is the same big-endian split as in initStrings2, so one packed long yields eight DES
      // key bytes, from most to least significant.
      byte[] keyData = new byte[8];
      keyData[0] = (byte) (k >>> (8 * (8 - (0 + 1))));
      for (int i = 1; i < 8; i++) {
        keyData[i] = (byte) (k << (8 * i) >>> 56);
      }

      cipher.init(
          javax.crypto.Cipher.DECRYPT_MODE,
          secKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyData)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // The ciphertext is Base64-decoded, decrypted with an all-zero IV and read as UTF-8. A key
      // or padding mismatch surfaces as one of the checked exceptions declared on a.
      decodedStrings2[id] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])),
              StandardCharsets.UTF_8);
    }

    return decodedStrings2[id];
  }

  /**
   * The cast to the erased type variable T rethrows the throwable without wrapping, so no throws
   * clause is needed; the RuntimeException return type only lets callers write throw
   * sneakyThrow(x).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Each slot holds one linkage outcome, either the linked object or the LinkageError that linking
   * raised. Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites for
   * decryptSite, tagNameSite, describeSite and suffixSite.
   */
  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet from null lets the first thread to finish linking win. A losing thread drops
      // its own result and returns the stored cell, so every caller sees the same site or error.
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      // A cached error is rethrown on every later use, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the name and the MethodType, in that order, which is why
        // arguments[2] is compared with the target type.
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The returned call site must already have exactly the requested type; a site with another
        // signature is rejected, not adapted.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. Its result is then
        // cast through an identity handle to the class in arguments[2], and a mismatch throws
        // ClassCastException.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is. Otherwise the reflective exception is mapped to
      // the matching error, for example NoSuchMethodException to NoSuchMethodError, with
      // IncompatibleClassChangeError as the default.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static MethodHandle bootstrapHandle() {
    // The bootstrap handle is looked up once and shared by all four site methods, and a lookup
    // failure is cached in slot 1 and rethrown by get.
    CallSiteLinkage linage = CallSiteLinkage.cells.get(1);
    if (linage == null) {
      MethodHandle bootstrap;
      try {
        bootstrap = MethodHandles.lookup().findStatic(ByteTag.class, "", bootstrapType());
        linage = CallSiteLinkage.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException error) {
        linage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linage.get();
  }

  private static Object bootstrap(
      MethodHandles.Lookup caller, java.lang.String name, MethodType type) {
    java.lang.invoke.MutableCallSite site = null;
    try {
      // This looks up the static method a using a descriptor decoded at run time, and the handle
      // is then adapted with asType to the requested type, here (int, long) returning String.
      MethodHandle target =
          caller.findStatic(
              ByteTag.class,
              new String(new byte[] {'a'}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  ButtonStrings.E("", (byte) '\u0017', 'E'),
                  ByteTag.class.getClassLoader()));

      site = new java.lang.invoke.MutableCallSite(target.asType(type));
    } catch (Exception failure) {
      // A lookup or adaptation failure is reported with the requested name and type in the message
      // and the original exception as its cause.
      throw new java.lang.RuntimeException(
          StringDecoderD.A("", (byte) '\u0017', 'A')
              + name
              + StringDecoder01.D("", (byte) '\u0017', 'D')
              + type.toString(),
          failure);
    }

    return site;
  }

  private static MethodType bootstrapType() {
    // The parameter order must match the bootstrap method's signature exactly, or the findStatic
    // lookup in bootstrapHandle fails.
    Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, args);
  }

  private static MethodType decryptType() {
    // Every site method calls invokeExact with (int, long) returning String, and a target of any
    // other shape would throw WrongMethodTypeException.
    Class<?>[] args = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, args);
  }

  private static String decryptSite(int type, long keyB) {
    // Slot 0 is linked on first use, and later calls go straight to the cached site.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
    if (cell == null) {
      try {
        MethodHandle handle = bootstrapHandle();
        MethodType methodType = decryptType();
        cell =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(handle, MethodHandles.lookup(), "", methodType),
                null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      CallSite site = (CallSite) cell.get();
      // invokeExact needs the static types at this call to be exactly (int, long) returning
      // String, which the String cast and the int and long parameters supply. Throwables from the
      // target are rethrown unwrapped by pass.
      return (String) site.getTarget().invokeExact(type, keyB);
    } catch (Throwable failure) {
      throw CallSiteLinkage.pass(failure);
    }
  }

  private static String tagNameSite(int type, long keyB) {
    // The linkage steps match decryptSite but are cached in slot 2, and each site method owns its
    // own slot so the sites never overwrite each other.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
    if (cell == null) {
      try {
        MethodHandle handle = bootstrapHandle();
        MethodType methodType = decryptType();
        cell =
            CallSiteLinkage.keep(
                2,
                CallSiteLinkage.site(handle, MethodHandles.lookup(), "", methodType),
                null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      CallSite site = (CallSite) cell.get();
      return (String) site.getTarget().invokeExact(type, keyB);
    } catch (Throwable failure) {
      throw CallSiteLinkage.pass(failure);
    }
  }

  private static String describeSite(int type, long keyB) {
    // Slot 3 serves describe, and its prefix is decoded from flagA & maskB with seedB.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
    if (cell == null) {
      try {
        MethodHandle handle = bootstrapHandle();
        MethodType methodType = decryptType();
        cell =
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(handle, MethodHandles.lookup(), "", methodType),
                null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(3, null, error);
      }
    }

    try {
      CallSite site = (CallSite) cell.get();
      return (String) site.getTarget().invokeExact(type, keyB);
    } catch (Throwable failure) {
      throw CallSiteLinkage.pass(failure);
    }
  }

  private static String suffixSite(int type, long keyB) {
    // Slot 4 serves getSuffix, and it decodes from maskC & maskD with seedC.
    CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
    if (cell == null) {
      try {
        MethodHandle handle = bootstrapHandle();
        MethodType methodType = decryptType();
        cell =
            CallSiteLinkage.keep(
                4,
                CallSiteLinkage.site(handle, MethodHandles.lookup(), "", methodType),
                null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(4, null, error);
      }
    }

    try {
      CallSite site = (CallSite) cell.get();
      return (String) site.getTarget().invokeExact(type, keyB);
    } catch (Throwable failure) {
      throw CallSiteLinkage.pass(failure);
    }
  }
  /** END OF DECRYPTION **/

}
