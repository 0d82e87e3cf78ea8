/*
 * Wraps a store, a delegate and two counters as a ConnectionResult, and turns a failed page lookup
 * into an exception whose message is decrypted when first needed. Class initialization fills the
 * encrypted-text table; findPage then goes through siteCall, which links a MutableCallSite through
 * the bootstrap handle and invokes its target with an index and a key. That target XORs the key
 * with fixed masks, builds a DES key from its eight bytes, decrypts the Base64 text for that index
 * and caches the plain string. Linkage results and failures sit in two atomic cells, so the first
 * one stored is reused by every later call.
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

public class StringVault implements ConnectionResult {
  private final int index;
  private final int pageCount;
  private final CompositeHandler store;
  private final PageEntry delegate;

  public StringVault(CompositeHandler store, PageEntry delegate, int index, int pageCount) {
    this.store = store;
    this.delegate = delegate;
    this.index = index;
    this.pageCount = pageCount;
  }

  @Override
  public int getIndex() {
    return this.index;
  }

  @Override
  public int getPageCount() {
    return this.pageCount;
  }

  @Override
  public PageEntry getDelegate() {
    return this.delegate;
  }

  @Override
  public Packet2 findPage(ChunkType type) {
    Packet2 result = store.select(type);
    if (result == null) {
      // The message key passed in is keyA ^ keyC; a applies its own further XOR before building
      // the DES key.
      throw new IllegalArgumentException(siteCall(errorIndex, keyA ^ keyC));
    }
    return result;
  }

  /**
   * Integer.reverse(0) is 0, so the error message comes from table slot 0.
   */
  private static int errorIndex = Integer.reverse(0);
  private static long keyA = Long.reverse(-7520553528697365314L);
  /**
   * Assigned inside initEncryptedStrings, so it stays 0 until the static block runs.
   */
  private static long keyB;
  private static long keyC = Long.reverse(-3026418949592973312L);
  /**
   * Rotate-right form x >>> n | x << -n, with ~n + 1 equal to -n and int shift counts taken mod
   * 32.
   */
  private static int cacheSize = 512 >>> 233 | 512 << ~233 + 1;
  /**
   * Reversing Integer.MIN_VALUE moves its single set bit to bit 0, giving 1.
   */
  private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
  /**
   * Uses the same slot numbers as encryptedStrings; a null entry means that slot has not been
   * decrypted yet.
   */
  private static String[] decryptedCache = new String[cacheSize];
  private static String[] encryptedStrings = new String[encryptedCount];

  static {
    // Static initialization follows source order, so this runs after the arrays above exist;
    // placed earlier it would find them null. A failure here leaves class initialization as
    // ExceptionInInitializerError.
    initEncryptedStrings();
  }

  private static void initEncryptedStrings() {
    try {
      keyB = 9023935894406923753L;
      // The same mask is XORed into the key inside a.
      long key = keyB ^ 0x47c45a87f0da81c0L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (27 + 42),
          (byte) (43 + 40), (byte) (36 + 11), (byte) (13 + 54), (byte) (60 + 6), (byte) (56 + 11),
          (byte) (31 + 16), (byte) (52 + 28), 75, (byte) (19 + 48), (byte) (49 + 34), (byte) (43 + 10),
          (byte) (53 + 27), (byte) (20 + 77), (byte) (10 + 90), (byte) (19 + 81), 105, (byte) (42 + 68),
          (byte) (41 + 62)}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (15 + 68)}, StandardCharsets.UTF_8));
      byte[] keyByte = new byte[8];
      // Splits the long big-endian: byte 0 takes bits 63..56, and each later byte i shifts the
      // long left by 8*i so its bits reach the top byte before the same mask and shift;
      // 0x0102030405060708 gives bytes 01, 02, up to 08.
      keyByte[0] = (byte) ((key & 0xFF00000000000000L) >>> 56);
      for (int i = 1; i < keyByte.length; i ++) {
        keyByte[i] = (byte) ((key << i * 8 & 0xFF00000000000000L) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyByte);
      // An eight-byte IV of zeros, one DES block long; a builds the same IV.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(keySpec), iv);
      // Each index picks a case whose decoder writes into slot 0; an index without a case leaves
      // the table unchanged.
      for (int i = 0; i < encryptedCount; i ++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = StringObf8Decoder.decode("\u04eb\u04af\u04f1\u04ce\u04c1\u04cb\u04c6\u04b6\u04ea\u04e9\u04e6\u04fd\u04c0\u04c0\u04e3\u04f0\u0500\u04bd\u04c1\u04de\u04e6\u04f8\u04dd\u04c4\u04e1\u050e\u04e9\u04e6\u04f1\u0500\u04c9\u0501\u04ec\u0508\u04e7\u0513\u0516\u04d7\u051b\u0505\u0504\u04eb\u04d0\u04fc\u04ed\u04d3\u04f9\u04eb\u04d6\u051a\u0501\u04e2\u0501\u051d\u0507\u0508\u04f4\u04fd\u04f7\u04e5\u052e\u050c\u0533\u0510",
                (byte) 66, 67);
            break;
          case 1:
            encryptedStrings[0] = SpareStringDecoder.decode("\u0173\u0137\u0179\u0156\u0149\u0153\u014e\u013e\u0172\u0171\u016e\u0185\u0148\u0148\u016b\u0178\u0188\u0145\u0149\u0166\u016e\u0180\u0165\u014c\u0169\u0196\u0171\u016e\u0179\u0188\u0151\u0189\u0174\u0190\u016f\u019b\u019e\u015f\u01a3\u018d\u018c\u0173\u0158\u0184\u0175\u015b\u0181\u0173\u015e\u01a2\u0189\u016a\u0189\u01ae\u016c\u01b2\u01aa\u017d\u018e\u0177\u016e\u01a2\u019b\u01b4",
                (byte) 66, 65);
            break;
          case 2:
            encryptedStrings[0] = AlternateStringDecoder.decode("\u0165\u0136\u0171\u0151\u017d\u0141\u013c\u0155\u0160\u0174\u0181\u0152\u015d\u017c\u0159\u016b\u0169\u015a\u014a\u018a\u0183\u0159\u0156\u0157",
                (byte) 66, 65);
            break;
          case 4:
            encryptedStrings[0] = ExtraStringDecoder.decode("\u0562\u0533\u0558\u0578\u0569\u054a\u0559\u0554\u054e\u0532\u055a\u0582\u057d\u053c\u055c\u0553\u0587\u057d\u053b\u0544\u0573\u058a\u0551\u0552",
                (byte) 66, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable undeclared) {
      // rethrow lets checked exceptions leave without a throws clause; its RuntimeException return
      // type only lets the call follow the throw keyword.
      throw rethrow(undeclared);
    }
  }

  // Looked up by name from the bootstrap method c.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with 0x6b and the mask from initEncryptedStrings, so from findPage
    // the DES key comes from keyA ^ keyC ^ 0x6b ^ that mask.
    key = key ^ 0x6bL ^ 0x47c45a87f0da81c0L;
    // No lock is taken, so concurrent first calls may each decrypt the slot and store their own
    // string. index must lie within both arrays or an ArrayIndexOutOfBoundsException is thrown.
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (29 + 40), 83,
            (byte) (21 + 26), 67, (byte) (49 + 17), (byte) (22 + 45), (byte) (24 + 23), (byte) (62 + 18),
            (byte) (57 + 18), (byte) (43 + 24), (byte) (7 + 76), (byte) (16 + 37), (byte) (2 + 78),
            (byte) (54 + 43), (byte) (89 + 11), (byte) (82 + 18), (byte) (56 + 49), (byte) (101 + 9),
            (byte) (29 + 74)}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (16 + 53), 83}, StandardCharsets.UTF_8));
      } catch (Exception exc) {
        // A missing cipher or key factory becomes an unchecked exception with a decoded message.
        throw new RuntimeException(StringDecryptor5.decode("\u01dc\u01e9\u01e8\u01ab\u01eb\u01e7\u01e2\u01eb\u01f6\u01e5\u01b2\u01e5\u01f3\u01fa\u01f0\u01ea\u01f8\u01fe\u01ba\u0544\u0549\u0537\u0547\u054f\u0550\u0550\u0554\u0550",
            (byte) 125, 65));
      }
      // Same big-endian split of the long into eight key bytes as in initEncryptedStrings.
      byte[] keyByte = new byte[8];
      keyByte[0] = (byte) ((key & 0xFF00000000000000L) >>> 56);
      for (int i = 1; i < keyByte.length; i ++) {
        keyByte[i] = (byte) ((key << (i * 8) & 0xFF00000000000000L) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyByte);
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(keySpec), iv);
      // If doFinal throws, for example BadPaddingException on a key that does not match, nothing
      // is cached and the next call tries again.
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  // Bootstrap method; looked up by name from bootstrapHandle.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Finds a static method of this class by a name and descriptor built at run time, adapts it to
    // the requested type with asType and wraps it in a MutableCallSite; a failed asType also lands
    // in the catch below.
    try {
      return new MutableCallSite(lookup.findStatic(StringVault.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u049d\u04bf\u04c1\u04a1\u04c5\u04e4\u04dc\u04f2\u04de\u04ad\u04eb\u04e1\u04ef\u04e9\u04b2\u04d7\u04f9\u04f8\u04f0\u04f6\u04f0\u04c5",
              (byte) 64, 68), StringVault.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // The message joins a decoded prefix, the requested name, a decoded separator and the type,
      // and keeps the lookup failure as its cause.
      throw new RuntimeException(LinkMessageDecoder.decode("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04ca\u04cf\u04bd\u04cd\u04d5\u04d6\u04d6\u04da\u04d6\u0155",
          (byte) 64, 65) + name + SeparatorDecoder.decode("\u04af", (byte) 64, 68)
          + type.toString(), e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast lets any Throwable be thrown unchecked, with T inferred at the call site.
    throw (T) thrown;
  }

  // Links the decrypting call site once and invokes it.
  private static String siteCall(int index, long key) {
    // Cell 0 holds the linked call site, or the LinkageError raised while linking it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // c uses the name only in its error message; siteType must equal the target type that
        // Linkage.site checks, String(int, long).
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        // The error is stored too, so every later call rethrows it instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static types int, long and the String cast to match the target type
      // exactly, or it throws WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Whatever a threw, checked exceptions included, is rethrown without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to c, or the failure to find it.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(StringVault.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception becomes the matching LinkageError so get can throw it
        // unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    // Lookup, name and type, the argument order that siteCall passes through Linkage.site.
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    // Matches a's parameters and return type; c adapts a's handle to this type.
    return MethodType.methodType(String.class, parameters);
  }

  private static final class Linkage {
    /**
     * Cell 0 holds the call site from siteCall, cell 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored; a thread that loses the race returns the
      // winner's entry, so all callers share one linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown on every call and never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The result must be a CallSite whose target type equals arguments[2], the requested
        // MethodType; otherwise ClassCastException or WrongMethodTypeException is raised and then
        // wrapped below.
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
        // The bootstrap must take at least two parameters, the first a Lookup.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // invoke casts the bootstrap's result to the Class in arguments[2], throwing
        // ClassCastException when it is not an instance.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is returned as is; otherwise the exception type picks
      // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
      // IncompatibleClassChangeError.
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
      // The cause is the original cause when there is one, else the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
