/*
 * Command-line entry point: given a file path, it reads a gzip-compressed captcha tree through
 * CaptchaSerialNode and prints its rendered text; with no arguments it prints two decrypted
 * messages to standard error instead. Those messages come from two Base64 ciphertexts stored
 * during class initialization and decrypted lazily by a(). Callers reach a() through call sites
 * produced by the bootstrap method c and held, with the bootstrap handle, in Linkage's three-slot
 * cache. The static block must finish first, since both a() and main depend on the arrays and keys
 * it sets.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.Decoder11;
import com.prisarel.antibot.Decoder10;
import com.prisarel.antibot.MessageDecoderE;
import com.prisarel.antibot.CountDecoder;
import com.prisarel.antibot.BitDecoder;
import com.prisarel.antibot.ChainDecoder;
import com.prisarel.antibot.Decryptor;
import com.prisarel.antibot.StringDecoderD2;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
  /**
   * Integer.reverse(0) is 0, the cache index used for the first message.
   */
  public static int zeroArg;

  public static long xorKeyLong;

  /**
   * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1.
   */
  public static int intKey;

  /**
   * Integer.reverse(-1) stays -1, so intKey & intMask is 1, the index of the second message.
   */
  public static int intMask;

  public static long xorKeyLong2;

  public static long xorMaskLong;

  /**
   * Set inside initEncryptedStrings rather than in the static block, then XORed with the same
   * constant a() uses.
   */
  public static long desKeySeed;

  /**
   * Holds 2 after the static block; indexes passed to a() must stay below it.
   */
  public static int cacheSize;

  /**
   * Filled lazily by a(); a null entry means that index has not been decrypted yet.
   */
  public static String[] decryptedCache;

  public static int encryptedSize;

  /**
   * Base64 ciphertext per index, read by a() and filled by initEncryptedStrings.
   */
  public static String[] encryptedStrings;

  /**
   * Integer.reverse(0) is 0, so file mode reads the first command-line argument.
   */
  public static int fileArgIndex;

  // Bootstrap method for the call sites below; binds them to the static method "a".
  public static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
    try {
      // The handle found here is adapted with asType to the requested call-site type, which
      // Linkage.site then checks against the type it passed in; methodName affects only the error
      // message.
      return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChainDecoder.decode("\u0523\u0545\u0547\u0527\u054b\u056a\u0562\u0578\u0564\u0533\u0571\u0567\u0575\u056f\u0538\u055d\u057f\u057e\u0576\u057c\u0576\u054b", (byte) 63, 70), DumpNBT.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // Lookup or descriptor-parsing failures become a RuntimeException naming the requested site,
      // which Linkage.site wraps in BootstrapMethodError.
      throw new RuntimeException(Decoder11.decode("\u0160\u016d\u016c\u012f\u016f\u016b\u0166\u016f\u017a\u0169\u0136\u0169\u0177\u017e\u0174\u016e\u017c\u0182\u013e\u0173\u0172\u0182\u0187\u0177\u017d\u0177\u0146\u0186\u017b\u018e\u014a\u0160\u0192\u018b\u018f\u016e\u0163\u0176\u015d", (byte) 63, 65) + methodName + StringDecoderD2.decode("\u0137", (byte) 63, 66) + methodType.toString(), e);
    }
  }

  // Decrypts the encrypted string at the given index once and caches the result.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Two fixed XORs turn the caller's value into the 64-bit cipher key; the second constant also
    // appears in initEncryptedStrings.
    key ^= 0x7cL;
    key ^= 0xa1e444476d3c3e84L;
    // Each index is decrypted at most once; later calls return the cached string without touching
    // the cipher.
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        // Transformation and key-factory names are built from byte arrays at run time; any lookup
        // failure is rethrown unchecked.
        cipher = Cipher.getInstance(new String(new byte[] { (byte) (17 + 51), 69, (byte) (64 + 19),
            (byte) (31 + 16), (byte) (31 + 36), (byte) (32 + 34), (byte) (36 + 31), 47, (byte) (7 + 73),
            (byte) (6 + 69), (byte) (3 + 64), (byte) (17 + 66), (byte) (24 + 29), (byte) (47 + 33),
            (byte) (49 + 48), (byte) (60 + 40), (byte) (50 + 50), (byte) (64 + 41), (byte) (56 + 54),
            (byte) (101 + 2) }, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (18 + 50), (byte) (60 + 9), 83 }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CountDecoder.decode("\u0589\u0596\u0595\u0558\u0598\u0594\u058f\u0598\u05a3\u0592\u055f\u0592\u05a0\u05a7\u059d\u0597\u05a5\u05ab\u0567\u059c\u059b\u05ab\u05b0\u05a0\u05a6\u05a0\u056f\u05af\u05a4\u05b7\u0573\u0589\u05bb\u05b4\u05b8\u0597\u058c\u059f", (byte) 106, 70));
      }
      // Splits the key big-endian: byte i is the key shifted left by 8*i, then its top 8 bits
      // kept. Key 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec and the IV is eight zero
      // bytes.
      cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8; padding or
      // block-size errors propagate as the declared checked exceptions.
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedCache[index];
  }

  public static void main(String[] args) throws IOException {
    // Any argument selects file mode; extra arguments beyond args[fileArgIndex] are ignored.
    if (args.length > 0) {
      // Streams are layered file, gzip, data, and closed innermost first; on failure, close errors
      // are added as suppressed to the primary exception so it is not lost.
      FileInputStream fileInputStream = new FileInputStream(args[fileArgIndex]);
      Throwable throwable = null;
      try {
        GZIPInputStream gZIPInputStream = new GZIPInputStream(fileInputStream);
        Throwable throwable1 = null;
        try {
          DataInputStream dataInputStream = new DataInputStream(gZIPInputStream);
          Throwable throwable2 = null;
          try {
            // Any read or render failure propagates out of main after all three streams are
            // closed.
            CaptchaRenderer captchaRenderer = CaptchaSerialNode.read(dataInputStream);
            System.out.println(captchaRenderer.buildText());
          } catch (Throwable throwable3) {
            throwable2 = throwable3;
            throw throwable3;
          } finally {
            if (dataInputStream != null)
              if (throwable2 != null) {
                try {
                  dataInputStream.close();
                } catch (Throwable throwable3) {
                  throwable2.addSuppressed(throwable3);
                } 
              } else {
                dataInputStream.close();
              }  
          } 
        } catch (Throwable throwable2) {
          throwable1 = throwable2;
          throw throwable2;
        } finally {
          if (gZIPInputStream != null)
            if (throwable1 != null) {
              try {
                gZIPInputStream.close();
              } catch (Throwable throwable2) {
                throwable1.addSuppressed(throwable2);
              } 
            } else {
              gZIPInputStream.close();
            }  
        } 
      } catch (Throwable throwable1) {
        throwable = throwable1;
        throw throwable1;
      } finally {
        if (fileInputStream != null)
          if (throwable != null) {
            try {
              fileInputStream.close();
            } catch (Throwable throwable1) {
              throwable.addSuppressed(throwable1);
            } 
          } else {
            fileInputStream.close();
          }  
      } 
      // The messages below are printed only when no argument is given.
      return;
    } 
    // Index 0 with key xorKeyLong ^ xorKeyLong2; the key reaches a() unchanged through the call
    // site.
    System.err.println(invokeDecryptA(zeroArg, xorKeyLong ^ xorKeyLong2));
    // Index 1 (1 & -1) with key xorMaskLong; both indexes fit the two-slot arrays.
    System.err.println(invokeDecryptB(intKey & intMask, xorMaskLong));
  }

  static {
    zeroArg = Integer.reverse(0);
    xorKeyLong = Long.reverse(-7148433305983997114L);
    xorKeyLong2 = Long.reverse(4467570830351532032L);
    intKey = Integer.reverse(Integer.MIN_VALUE);
    intMask = Integer.reverse(-1);
    xorMaskLong = Long.reverse(-6716087741756429498L);
    // Int shift counts use only the low five bits, so >>> 49 acts as >>> 17 and << -49 as << 15;
    // 262144 (2^18) gives 2 | 0 = 2.
    cacheSize = (262144 >>> 49 | 262144 << -49) & ~0;
    // Reversing moves bit 30 to bit 1, giving 2 entries.
    encryptedSize = Integer.reverse(1073741824);
    fileArgIndex = Integer.reverse(0);
    decryptedCache = new String[cacheSize];
    encryptedStrings = new String[encryptedSize];
    // Runs after both arrays exist, since it writes into encryptedStrings.
    initEncryptedStrings();
  }

  public static void initEncryptedStrings() {
    try {
      desKeySeed = 7121600593698083641L;
      // Only the shared XOR constant is applied here, not the extra 0x7c that a() applies first.
      long desKey = desKeySeed ^ 0xa1e444476d3c3e84L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (14 + 54), (byte) (44 + 25),
          (byte) (72 + 11), (byte) (46 + 1), 67, (byte) (10 + 56), (byte) (26 + 41), (byte) (10 + 37),
          (byte) (9 + 71), (byte) (54 + 21), (byte) (42 + 25), (byte) (50 + 33), (byte) (48 + 5),
          (byte) (51 + 29), 97, (byte) (48 + 52), (byte) (46 + 54), (byte) (5 + 100), (byte) (12 + 98),
          (byte) (55 + 48) }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (24 + 44), 69, 83 }, StandardCharsets.UTF_8));
      byte[] desKeyBytes = new byte[8];
      desKeyBytes[0] = (byte)(int)(desKey >>> 56L);
      for (int i = 1; i < 8; i++)
        desKeyBytes[i] = (byte)(int)(desKey << i * 8 >>> 56L); 
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
      for (int k = 1, j = 0; j < k; j++) {
        switch (j) {
          case 0:
            // Fills both ciphertext slots from decoded constants; a() relies on these entries
            // being non-null.
            encryptedStrings[0] = MessageDecoderE.decode("\u0425\u0432\u0424\u0405\u0429\u0424\u042e\u03f3\u0428\u0428\u03f6\u0411\u043b\u041e\u0432\u0415\u041a\u0414\u0435\u0430\u0434\u041b\u0438\u0428\u044d\u041e\u0424\u0450\u0418\u0441\u0422\u043f\u042b\u0449\u044a\u0447\u0420\u040f\u0435\u042b\u044e\u045d\u0450\u0423", (byte) 2, 67);
            encryptedStrings[1] = Decryptor.decode("\u03eb\u03e7\u0415\u0402\u0412\u0433\u0430\u041c\u043d\u0407\u0408\u042c\u0416\u0442\u03fa\u040e\u03fe\u043b\u0427\u041f\u0436\u0439\u0414\u0443\u042b\u044d\u044e\u0445\u0424\u040d\u0441\u041d\u044a\u041e\u0455\u044d\u0448\u0447\u044d\u0443\u0447\u044d\u044f\u0440\u041a\u043f\u042d\u0453\u0461\u045c\u0452\u0465\u043d\u0441\u042e\u042f", (byte) 2, 68);
            break;
          case 1:
            encryptedStrings[0] = MessageDecoderE.decrypt("\u0425\u0432\u0424\u0405\u0429\u0424\u042e\u03f3\u0428\u0428\u03f6\u0411\u043b\u041e\u0432\u0415\u041a\u0414\u0435\u0430\u0434\u041b\u0438\u0428\u044d\u041e\u0424\u0450\u0418\u0441\u0422\u043f\u043e\u044a\u044d\u0427\u0451\u044c\u044f\u0414\u042d\u0450\u041d\u0423", (byte) 2, 68);
            encryptedStrings[1] = BitDecoder.decode("\u03eb\u03e7\u0415\u0402\u0412\u0433\u0430\u041c\u043d\u0407\u0408\u042c\u0416\u0442\u03fa\u040e\u03fe\u043b\u0427\u041f\u0436\u0439\u0414\u0443\u042b\u044d\u044e\u0445\u0424\u040d\u0441\u041d\u044a\u041e\u0455\u044d\u0448\u0447\u044d\u0443\u0447\u044d\u044f\u043e\u042d\u0457\u0432\u044d\u043e\u0417\u0460\u043e\u0422\u0431\u042e\u042f", (byte) 2, 67);
            break;
          case 2:
            encryptedStrings[0] = Decoder10.decode("\u03ef\u03f1\u0405\u0437\u0436\u0428\u03ec\u040e\u040d\u043e\u0436\u040d\u0437\u042f\u0422\u0412\u042f\u0403\u043f\u0431\u041d\u0427\u0434\u03fd\u0437\u044c\u0417\u0444\u042f\u041d\u0446\u0405", (byte) 2, 67);
            break;
          case 4:
            encryptedStrings[0] = Decryptor.decrypt("\u00f5\u00af\u00d3\u00ee\u0100\u00d4\u00f8\u00d0\u00d0\u00bf\u00d8\u00f7\u00d0\u00e9\u0100\u00e4\u00ca\u00d9\u00f7\u0101\u00ca\u010f\u00d6\u00d7", (byte) 2, 65);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable thrown) {
      // Any failure, checked or not, leaves unchanged; thrown from the static block, it fails
      // class initialization, with non-Error throwables wrapped in ExceptionInInitializerError.
      throw rethrow(thrown);
    } 
  }

  /**
   * The generic cast lets a checked Throwable escape without a throws clause; the RuntimeException
   * return type only lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Links slot 0 on first use, then invokes the current target with exactly (int, long) returning
   * String, as invokeExact requires; a linkage failure is cached and rethrown on every later call.
   */
  private static String invokeDecryptA(int classLinkage, long methodLinkage) {
    AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
    Linkage linkage = atomicReferenceArray.get(0);
    if (linkage == null)
      try {
        // The name argument reaches c but appears only in its error text.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError virtualGuard) {
        linkage = Linkage.keep(0, null, virtualGuard);
      }  
    try {
      MethodHandle virtualAction = ((CallSite)linkage.get()).getTarget();
      return (String)virtualAction.invokeExact(classLinkage, methodLinkage);
    } catch (Throwable virtualFailure) {
      // Throwables from the target, including a()'s checked crypto exceptions, are rethrown
      // unchanged.
      throw Linkage.pass(virtualFailure);
    } 
  }

  /**
   * Caches the handle to c in slot 1, shared by both call sites; a reflective failure is converted
   * to a LinkageError and cached, so later calls fail the same way.
   */
  private static MethodHandle bootstrapHandle() {
    AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
    Linkage linkage = atomicReferenceArray.get(1);
    if (linkage == null)
      try {
        MethodHandle virtualAction = MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType());
        linkage = Linkage.keep(1, virtualAction, null);
      } catch (ReflectiveOperationException virtualGuard) {
        linkage = Linkage.keep(1, null, Linkage.failure(virtualGuard));
      } catch (LinkageError virtualAction) {
        linkage = Linkage.keep(1, null, virtualAction);
      }  
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static MethodType decryptType() {
    Class<?>[] parameterTypes = { int.class, long.class };
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same steps as invokeDecryptA, but on slot 2, so the two sites link and cache independently.
   */
  private static String invokeDecryptB(int classLinkage, long methodLinkage) {
    AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
    Linkage linkage = atomicReferenceArray.get(2);
    if (linkage == null)
      try {
        linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError virtualGuard) {
        linkage = Linkage.keep(2, null, virtualGuard);
      }  
    try {
      MethodHandle virtualAction = ((CallSite)linkage.get()).getTarget();
      return (String)virtualAction.invokeExact(classLinkage, methodLinkage);
    } catch (Throwable virtualFailure) {
      throw Linkage.pass(virtualFailure);
    } 
  }
  /**
   * Write-once holder: each slot keeps either a value or the LinkageError met while producing it.
   */
  private static final class Linkage {
    /**
     * Slot 0 holds the first call site, slot 1 the bootstrap handle, slot 2 the second call site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored entry; a thread that loses the race drops its own and
     * returns the winner's, so every caller sees one result per slot.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      AtomicReferenceArray<Linkage> atomicReferenceArray = cells;
      Linkage linkage = new Linkage(value, error);
      atomicReferenceArray.compareAndSet(slot, null, linkage);
      return atomicReferenceArray.get(slot);
    }

    /**
     * Throws the stored error instead of returning, so a failed link is never retried.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }

    /**
     * The arguments are (lookup, name, type); the result must be a CallSite whose target type
     * equals site[2], else it is rejected. Errors pass through and other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle action, Object... site) {
      try {
        Object object = action.invokeWithArguments(site);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        CallSite callSite = (CallSite)object;
        if (!callSite.getTarget().type().equals(site[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable virtualFailure) {
        throw new BootstrapMethodError(virtualFailure);
      } 
    }

    /**
     * Requires at least two parameters with Lookup first, invokes the handle with the site
     * arguments and converts the result to the class in site[2] through an identity handle.
     */
    static Object constant(MethodHandle action, Object... site) {
      try {
        if (action.type().parameterCount() < 2 || 
          action.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Object applied = action.invokeWithArguments(site);
        MethodHandle identity = MethodHandles.identity((Class<?>)site[2]);
        return identity.invoke(applied);
      } catch (Error error) {
        throw error;
      } catch (Throwable virtualFailure) {
        throw new BootstrapMethodError(virtualFailure);
      } 
    }

    /**
     * A LinkageError cause is returned as is; otherwise the three listed reflective exceptions map
     * to their matching Error and anything else to IncompatibleClassChangeError, with the original
     * cause, or the exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException virtualFailure) {
      LinkageError error;
      if (virtualFailure.getCause() instanceof LinkageError)
        return (LinkageError)virtualFailure.getCause(); 
      error = new IncompatibleClassChangeError(virtualFailure.getMessage());
      if (virtualFailure instanceof IllegalAccessException) {
        IllegalAccessError access = new IllegalAccessError(virtualFailure.getMessage());
        error = access;
      } 
      if (virtualFailure instanceof NoSuchMethodException) {
        NoSuchMethodError method = new NoSuchMethodError(virtualFailure.getMessage());
        error = method;
      } 
      if (virtualFailure instanceof NoSuchFieldException) {
        NoSuchFieldError field = new NoSuchFieldError(virtualFailure.getMessage());
        error = field;
      } 
      error.initCause((virtualFailure.getCause() == null) ? virtualFailure : virtualFailure.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used for failures from invoking a target.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
