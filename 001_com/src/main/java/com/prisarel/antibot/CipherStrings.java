/*
 * Decrypts one embedded string when the class initializes and publishes it as decodedLabel, next
 * to two int constants and the class-load time. The static block runs initStrings, which puts the
 * Base64 text from EncodedLabelSource into encodedStrings[0]. decodedLabel then calls
 * decodeLabelSite. That method reaches the decrypting method a through a call site built by the
 * bootstrap method c, and a caches the plaintext in decodedStrings. CallSiteLinker cells store the
 * bootstrap handle and the linked call site, or the LinkageError that stopped them, so linking is
 * tried at most once.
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

public class CipherStrings {

  /**
   * Java masks int shift distances to five bits, so the rotation yields 0 for labelIndex, and
   * reversing -1 leaves labelMask at -1. The index passed from decodedLabel is therefore 0 & -1 =
   * 0.
   */
  private static int labelIndex = (0 >>> 86 | 0 << ~86 + 1) & ~0, labelMask = Integer.reverse(-1);
  private static long labelSeed = Long.reverse(1268144444153517924L);
  /**
   * Rotation by masked distances: 150 & 31 = 22 gives 25165824 >>> 22 = 6, while the left shift by
   * 10 pushes every set bit out. The value is 6.
   */
  private static int messageKeyGValue = (25165824 >>> 150 | 25165824 << ~150 + 1) & ~0;
  /**
   * 114 & 31 = 18, so 262144 >>> 18 = 1, and the left shift by 14 overflows to 0. The value is 1.
   */
  private static int messageOffsetValue = 262144 >>> 114 | 262144 << ~114 + 1;
  /**
   * Both lengths rotate to 1 (2 >>> 1 = 1 and 268435456 >>> 28 = 1, with the left shifts
   * overflowing to 0). Only index 0 is valid, and any other index passed to a throws
   * ArrayIndexOutOfBoundsException.
   */
  private static String[] decodedStrings = new String[2 >>> 129 | 2 << ~129 + 1], encodedStrings = new String[(268435456 >>> 28 | 268435456 << ~28 + 1) & ~0];
  private static long cipherKey;

  static {
    // Must stay between the array fields above and decodedLabel below. Static initializers run in
    // text order, so encodedStrings[0] has to be filled before decodedLabel is computed.
    initStrings();
  }

  /**
   * Evaluated during class initialization. Any decrypt or link failure here surfaces from the
   * first use of the class.
   */
  public static final String decodedLabel = decodeLabelSite(labelIndex & labelMask, labelSeed);
  public static final int messageKeyG = messageKeyGValue;
  public static final int messageOffsetB = messageOffsetValue;
  /**
   * Captured once, when the class initializes.
   */
  public static final long startMillis = System.currentTimeMillis();

  // Fills the table of encrypted strings; only the first entry is ever reached.
  private static void initStrings() {
    try {
      cipherKey = 2804587758073059815L;
      // The key is packed big-endian into eight bytes below. For example, 0x0102030405060708 would
      // give the bytes 01 through 08.
      long key = cipherKey ^ 0xD70987679B1803CDL;
      Cipher cipher;
      SecretKeyFactory keyFactory;
      cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (16 + 53), (byte) (49 + 34), (byte) (13 + 34), (byte) (12 + 55), (byte) (27 + 39), (byte) (53 + 14), (byte) (2 + 45), (byte) (42 + 38), (byte) (71 + 4), (byte) (25 + 42), (byte) (35 + 48), (byte) (10 + 43), (byte) (44 + 36), (byte) (81 + 16), (byte) (82 + 18), (byte) (6 + 94), (byte) (40 + 65), 0 + 110, 2 + 101}, StandardCharsets.UTF_8));
      keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{0 + 68, 0 + 69, (byte) (26 + 57)}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i*8 discards the higher bytes, and the unsigned shift by 56 then leaves
        // byte i counted from the most significant end.
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 0 + 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encodedStrings[0] = EncodedLabelSource.decode("\u016d\u017d\u017a\u0173\u017d\u01a2\u015d\u017a\u0176\u0179\u0172\u016f", (byte) 84, 65);
            break;
          case 1:
            encodedStrings[0] = EncodedAltSource.decode("\u04e8\u0520\u0505\u0515\u050d\u050d\u04ed\u0505\u051a\u04e9\u052b\u0532\u0510\u0528\u0508\u0517\u0522\u052c\u052f\u0518\u0530\u052d\u0504\u0505", (byte) 84, 67);
            break;
          case 2:
            encodedStrings[0] = EncodedSpareSource.decode("\u0566\u0585\u0581\u056b\u0580\u054b\u0586\u055a\u0587\u0583\u0565\u056c\u056f\u056c\u0570\u0552\u0573\u058d\u0570\u0587\u0577\u057d\u059a\u0577\u0557\u0599\u05a2\u059d\u056f\u0563\u059f\u0579", (byte) 84, 70);
            break;
          case 4:
            encodedStrings[0] = EncodedReserveSource.decode("\u0506\u0517\u0517\u051a\u0507\u04e5\u0505\u0510\u052f\u0523\u050e\u0516\u052d\u0529\u0516\u0501\u0529\u0532\u0510\u0519\u0516\u0520\u050c\u053c\u0535\u051f\u051c\u051d\u0526\u0515\u0510\u053d", (byte) 84, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // Any failure, checked or not, leaves initStrings unchanged in type and aborts class
      // initialization.
      throw rethrow(throwable);
    }
  }

  // Looked up by the name "a"; decrypts and caches the string at the given index.
  private static String a(int index, long labelSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // XOR with 111 and then the same constant used in initStrings. The key therefore depends on
    // the labelSeed argument, not on cipherKey.
    long key = labelSeed ^ 111L ^ 0xD70987679B1803CDL;
    // The null check makes decryption happen once per index. Later calls return the cached
    // plaintext.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (5 + 63), (byte) (31 + 38), (byte) (27 + 56), (byte) (28 + 19), 0 + 67, (byte) (2 + 64), (byte) (17 + 50), (byte) (11 + 36), (byte) (39 + 41), (byte) (39 + 36), (byte) (33 + 34), (byte) (54 + 29), (byte) (17 + 36), (byte) (67 + 13), (byte) (68 + 29), (byte) (63 + 37), (byte) (39 + 61), (byte) (68 + 37), (byte) (32 + 78), (byte) (36 + 67)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (63 + 5), 0 + 69, 83}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(CipherFailureText.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u04a9\u0494\u0476\u04a8\u0487\u0480\u04af\u04a8\u047b\u04a6", (byte) 39, 66));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The table entry is Base64 text. It is decoded to bytes, decrypted with the zero IV, and
      // read back as UTF-8.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  // Bootstrap method, looked up by the name "c"; binds a call site to the decrypting method.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found handle to the type the caller requested. A MutableCallSite then
      // holds that adapted handle as its target.
      return new MutableCallSite(lookup.findStatic(CipherStrings.class, new String(new byte[]{0 + 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderDescriptorText.decode("\u0535\u0557\u0559\u0539\u055d\u057c\u0574\u058a\u0576\u0545\u0583\u0579\u0587\u0581\u054a\u056f\u0591\u0590\u0588\u058e\u0588\u055d", (byte) 81, 70), CipherStrings.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      // The message joins the decoded prefix, the requested name, a decoded separator and the
      // requested type, and keeps the lookup failure as its cause.
      throw new RuntimeException(BootstrapFailureText.decode("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u04fd\u04e8\u04ca\u04fc\u04db\u04d4\u0503\u04fc\u04cf\u04fa\u0178", (byte) 81, 65) + name + TypeSeparatorText.decode("\u0547", (byte) 81, 69) + type.toString(), exception);
    }
  }

  /**
   * T is erased, so the cast does nothing at runtime and checked throwables escape without being
   * declared. The return type only lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String decodeLabelSite(int index, long labelSeed) {
    // Cell 0 holds the linked call site, or the error from linking it. On later calls this skips
    // the bootstrap.
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives this lookup, the name and the (int, long) String type, in the
        // same order as c's parameters.
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(labelHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) String. CallSiteLinker.site
      // checks this when linking.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, labelSeed);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodHandle labelHandle() {
    // Cell 1 caches the handle to c, so the reflective lookup is done at most once.
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CipherStrings.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective exceptions become the matching LinkageError, so get can throw them without a
        // checked clause.
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decodeType() {
    Class<?>[] parameters = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static final class CallSiteLinker {
    /**
     * Index 0 holds the call site and index 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps whichever entry is stored first. A thread that loses the race reads
      // back the winner, so every caller sees the same value or error.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A stored failure is thrown again on every call instead of retrying the link.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, so a site whose target type differs is
        // rejected.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      // A cause that is already a LinkageError is returned as is.
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      // IncompatibleClassChangeError is the default. Each later instanceof check replaces it with
      // the more specific error.
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof java.lang.IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      // The cause is the original cause if there is one, otherwise the reflective exception
      // itself.
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * This works the same way as rethrow in the outer class: after erasure it throws the throwable
     * unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
