package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class EncryptedPayload implements Packet {

  private static long keySeed = Long.reverse(-8520018457447621107L);
  private static long keyBase;
  private static long keyHigh;
  private static long keyLow;

  private final byte[] payload;
  private final String message;

  private static int keyIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
  private static int stringIndex;

  private static int encryptedCount;
  private static String[] encryptedStrings;

  private static int decryptedCount;
  private static String[] decryptedStrings;

  @Override
  public PacketType getType() {
    return PacketType.keyLongD;
  }

  @Override
  public void encode(ByteBuf buffer, PacketContext context) {
    // When the context is at least THRESHOLD and message equals table string 0, a different table
    // string (slot stringIndex) is written instead; otherwise message goes out unchanged.
    BufferHelper.writeString(buffer, context.isAtLeast(PacketContext.THRESHOLD) && callDecryptString(keyIndex, keySeed).equals(message) ? callDecryptStringIndexed(stringIndex, keyHigh ^ keyLow) : message);
    // The whole array is written with no length prefix, so a reader must know where payload ends.
    buffer.writeBytes(payload);
  }

  public EncryptedPayload(String message, byte[] payload) {
    this.message = message;
    this.payload = payload;
  }

  static {
    // Int shifts use only the low 5 bits, so this is 16384 >>> 14 | 16384 << 18; the left part
    // overflows to 0 and stringIndex becomes 1.
    stringIndex = (16384 >>> 46 | 16384 << -46) & ~0;
    keyHigh = Long.reverse(-2755410934413386227L);
    keyLow = Long.reverse(5764607523034234880L);
    // Same rotate pattern: 2^29 >>> 28 is 2 and 2^29 << 4 overflows to 0, so decryptedCount is 2,
    // matching encryptedCount (reverse of 2^30 is 2).
    decryptedCount = 536870912 >>> 92 | 536870912 << ~92 + 1;
    encryptedCount = Integer.reverse(1073741824);
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Must run after both arrays are allocated, since it fills encryptedStrings.
    initStringTable();
  }

  private static void initStringTable() {
    try {
      keyBase = -5730821483412110437L;
      long key = keyBase ^ 0xA0557C93690BE75FL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (19 + 50),
          (byte) (29 + 54), (byte) (6 + 41), (byte) (34 + 33), (byte) (26 + 40), (byte) (64 + 3),
          (byte) (13 + 34), (byte) (60 + 20), 75, (byte) (5 + 62), (byte) (66 + 17), (byte) (13 + 40),
          (byte) (5 + 75), (byte) (77 + 20), 100, (byte) (57 + 43), (byte) (49 + 56), (byte) (60 + 50),
          (byte) (11 + 92)}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Key bytes are taken most significant first, e.g. 0x0102030405060708 gives
      // {1,2,3,4,5,6,7,8}.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((key << i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = StringVault.open("\u0520\u0555\u0563\u055b\u055f\u0547\u0522\u0528\u0543\u0539\u0526\u0527\u0566\u054a\u0546\u054d\u052d\u052b\u0531\u0562\u0563\u0550\u053d\u053e",
                (byte) 103, 67);
            encryptedStrings[1] = CharShifter.shift("\u055d\u0561\u0524\u052f\u0531\u0562\u0560\u053c\u0544\u0535\u053f\u052b\u0544\u0567\u054e\u0560\u054b\u0541\u0560\u0544\u0531\u0576\u053d\u053e",
                (byte) 103, 68);
            break;
          case 1:
            encryptedStrings[0] = TextScrambler.unscramble("\u0559\u058e\u059c\u0594\u0598\u0580\u055b\u0561\u057c\u0572\u055e\u0597\u0571\u0586\u0563\u05a7\u0581\u05ae\u05a5\u058a\u059a\u059f\u0576\u0577",
                (byte) 103, 69);
            encryptedStrings[1] = KeyedText.unmask("\u01c0\u01c4\u0187\u0192\u0194\u01c5\u01c3\u019f\u01a7\u0198\u01a0\u0183\u0191\u0189\u01ce\u01d3\u01b7\u01ca\u01a9\u01b8\u01d7\u01b5\u01b3\u01d1\u01ae\u01c0\u01ce\u01dc\u01de\u01af\u01bb\u01d5",
                (byte) 103, 65);
            break;
          case 2:
            encryptedStrings[0] = KeyedText.unmix("\u017e\u01a3\u017a\u01bf\u0193\u0193\u01c1\u019e\u01b7\u01a8\u01b1\u019b\u01c4\u01c2\u01a6\u01b5\u01a7\u01a0\u01d0\u01a4\u0190\u01aa\u01b4\u01b4\u01df\u01b9\u01dc\u01d5\u01a1\u01ad\u01a3\u01d0",
                (byte) 103, 66);
            break;
          case 4:
            encryptedStrings[0] = StringVault.reveal("\u052e\u052d\u0545\u051d\u0541\u0555\u0537\u0521\u0541\u0537\u0527\u0541\u054a\u053c\u056b\u054f\u0544\u0573\u056a\u0556\u0556\u0538\u0535\u054e\u0533\u0575\u0537\u0575\u057c\u0553\u0572\u0578",
                (byte) 103, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Rethrows the original exception, checked or not, without wrapping; a failure here aborts
      // class initialisation.
      throw sneakyThrow(t);
    }
  }

  // Bootstrap for the string call sites; resolved by name through a method handle lookup
  @SuppressWarnings("unused")
  private static Object c(MethodHandles.Lookup lookup, String s, MethodType methodType) {
    try {
      // asType adapts the found handle to the requested type so it passes the type check in site.
      return new MutableCallSite(lookup.findStatic(EncryptedPayload.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DescriptorText.resolve("\u012b\u014d\u014f\u012f\u0153\u0172\u016a\u0180\u016c\u013b\u0179\u016f\u017d\u0177\u0140\u0165\u0187\u0186\u017e\u0184\u017e\u0153",
              (byte) 66, 66), EncryptedPayload.class.getClassLoader())).asType(methodType));
    } catch (Exception exception) {
      // The site name and type are included only to identify which site failed; c does not
      // otherwise use the name.
      throw new RuntimeException(MessageText.decipher("\u0561\u056e\u056d\u0530\u0570\u056c\u0567\u0570\u057b\u056a\u0537\u056a\u0578\u057f\u0575\u056f\u057d\u0583\u053f\u08d4\u08db\u08cf\u08c5\u08a9\u08de\u08d9\u08ac\u08b9\u08ba\u08bb\u08ce\u08bd\u08dc\u08dd\u055a",
          (byte) 66, 70) + s + StringVault.unwrap("\u0538", (byte) 66, 70) + methodType.toString(), exception);
    }
  }

  // Looked up by name from the bootstrap method
  private static String a(int idx, long keyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The decryption key depends on keyId, so each caller must pass the keyId that matches its
    // slot.
    long magic = keyId ^ 0xAL ^ 0xA0557C93690BE75FL;
    // Each slot is decrypted at most once and then reused; idx must be 0 or 1, or the array access
    // throws.
    if (decryptedStrings[idx] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), 69, (byte) (63 + 20),
            (byte) (29 + 18), (byte) (61 + 6), (byte) (18 + 48), 67, (byte) (18 + 29), (byte) (73 + 7),
            (byte) (50 + 25), (byte) (26 + 41), (byte) (69 + 14), (byte) (15 + 38), (byte) (39 + 41),
            (byte) (18 + 79), (byte) (23 + 77), (byte) (21 + 79), (byte) (77 + 28), (byte) (61 + 49),
            (byte) (49 + 54)}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), 69, 83}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorText.decrypt("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u0875\u087c\u0870\u0866\u084a\u087f\u087a\u084d\u085a\u085b\u085c\u086f\u085e\u087d\u087e",
            (byte) 78, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (magic >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((magic << i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[idx];
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast is erased, so the throwable leaves unchanged and the compiler needs no throws
    // clause for checked types.
    throw (T) t;
  }

  /**
   * Cell 0 caches the first string site, cell 1 the bootstrap handle, cell 2 the indexed string
   * site.
   */
  private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);

  private static final class CallSiteCache {
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // Only the first stored result wins; a losing thread returns the winner's entry, so every
      // caller sees the same outcome.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every later call; linking is never retried.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType; a target of any other type is rejected before it is
        // cached.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        // Errors pass through as-is; anything else becomes a BootstrapMethodError, a LinkageError,
        // so callers cache it as a failure.
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // A LinkageError cause is returned directly; otherwise the most specific matching subclass
      // replaces the default IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static String callDecryptString(int index, long keyId) {
    CallSiteCache cache = cells.get(0);
    if (cache == null) {
      try {
        // The name argument is used by c only in its error message.
        cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String shape, so the String cast and the int and
      // long argument types must stay as they are.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, keyId);
    } catch (Throwable throwable) {
      // Checked exceptions from the decryption, such as BadPaddingException, leave unchanged
      // rather than wrapped.
      throw CallSiteCache.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = cells.get(1);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedPayload.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType decryptStringType() {
    Class<?>[] types = {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  private static String callDecryptStringIndexed(int index, long keyId) {
    CallSiteCache cache = cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptStringType()), null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, keyId);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

}
