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

public class EncryptedStrings {

  private static int shiftG = (-1 >>> 201 | -1 << ~201 + 1) & ~0;
  private static int maskC = Integer.reverse(0);
  private static int maskD = -1 >>> 118 | -1 << -118;
  private static int highMask = -2147483646 >>> 31 | -2147483646 << -31;
  private static int encryptedCount = Integer.reverse(-536870912);
  private static int seedI = Integer.reverse(1073741824);
  private static int lowMask = 3145728 >>> 51 | 3145728 << -51;
  private static int maskL = -2147483647 >>> 63 | -2147483647 << ~63 + 1;
  private static int maskR = Integer.reverse(-1);
  private static int maskU = (-1 >>> 71 | -1 << -71) & ~0;
  private static int tableSize = -536870912 >>> 61 | -536870912 << -61;
  private static long keyBits;
  private static String[] decodedCache;
  private static String[] encryptedTable;

  private static int maskF = (16 >>> 36 | 16 << -36) & ~0;
  private static int maskO = Integer.reverse(536870912);
  private static long seedH = Long.reverse(1322128432865899098L);
  private static long seedM = Long.reverse(-983714576347794854L);
  private static long seedE = Long.reverse(1322128432865899098L);
  private static long seedP = Long.reverse(1322128432865899098L);
  private static long seedN = Long.reverse(-2305843009213693952L);
  private static long seedV = Long.reverse(1322128432865899098L);
  private static long seedK = Long.reverse(-2305843009213693952L);
  private static long seedJ = Long.reverse(-983714576347794854L);
  private static long seedS = Long.reverse(1322128432865899098L);
  public static final String decodedA;
  public static final String decodedB;
  public static final String decodedC;
  public static final String decodedD;
  public static final String decodedE;
  public static final String decodedF;
  public static final String decodedG;


  // Links a call site to the static decryptor a(int, long).
  private static Object bootstrap(MethodHandles.Lookup caller, String name,
      MethodType stringMethodType) {
    try {
      return new MutableCallSite(caller
          .findStatic(EncryptedStrings.class,
              new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  DebugTextDecoder.decode("", (byte) 26, 65),
                  EncryptedStrings.class.getClassLoader()))
          .asType(stringMethodType));
    } catch (Exception e) {
      throw new RuntimeException(FailureTextDecoder.decode("", (byte) 26, 66)
          + name + ErrorMessages.decode("", (byte) 26, 68)
          + stringMethodType.toString(), e);
    }
  }

  private static void initEncryptedTable() {
    try {
      keyBits = 6507233208967666255L;
      long keyBytes = keyBits ^ 0x82b0cc1d750c1a6eL;
      Cipher cipher =
          Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory
          .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      // The DES key is the eight bytes of the long, most significant first.
      byte[] key;
      key = new byte[8];
      for (int i = 0; i < 8; i++) {
        key[i] = (byte) (int) (keyBytes << i * 8 >>> 56);
      }

      cipher.init(Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      int tableLength = 1;
      for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
        switch (tableIndex) {
          case 0 -> {
            encryptedTable[0] = DescriptorDecoder.decode("", (byte) 28, 67);
            encryptedTable[1] = BootstrapErrorSuffix.decode("", (byte) 28, 66);
            encryptedTable[2] =
                CipherErrorMessages.decode("", (byte) 28, 66);
            encryptedTable[3] = StringDecoder06.decode("",
                (byte) 28, 67);
            encryptedTable[4] =
                ErrorStringDecoder.decode("", (byte) 28, 69);
            encryptedTable[5] = HintStringDecoder.decode("",
                (byte) 28, 68);
            encryptedTable[6] = FieldNameStrings.decode("",
                (byte) 28, 67);

          }

          case 1 -> {
            encryptedTable[0] = DescriptorDecoder.decrypt("", (byte) 28, 65);
            encryptedTable[1] =
                MethodNameStrings.decode("", (byte) 28, 70);
            encryptedTable[2] =
                MethodNameStrings.decrypt("", (byte) 28, 68);
            encryptedTable[3] = FieldNameStrings
                .decrypt("", (byte) 28, 70);
            encryptedTable[4] = StringDecoderE
                .decode("", (byte) 28, 70);
            encryptedTable[5] =
                DebugTextDecoder.decrypt("", (byte) 28,
                    70);
            encryptedTable[6] = MessageDecoder.decode("",
                (byte) 28, 65);

          }

          case 2 -> encryptedTable[0] =
              ActionStrings.decode("", (byte) 28, 67);
          case 4 -> encryptedTable[0] =
              FailureTextDecoder.decrypt("", (byte) 28, 70);
          default -> {
          }

        }

      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }

  }

  private static String a(int index, long variant)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    long mixedKey = (variant ^ 7L) ^ 0x82b0cc1d750c1a6eL;
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher
            .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory
            .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(
            ConfigStringDecoder.decode("", (byte) 1, 68));
      }
      byte[] key;
      key = new byte[8];
      for (int i = 0; i < 8; i++) {
        key[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      decodedCache[index] = new String(
          cipher.doFinal(
              Base64.getDecoder().decode(encryptedTable[index])),
          StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  // Throws a checked throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T {
    throw (T) thrown;
  }


  static {
    decodedCache = new String[tableSize];
    encryptedTable = new String[encryptedCount];
    EncryptedStrings.initEncryptedTable();
    decodedA = siteA(maskC & maskD, seedE);
    decodedB = siteB(maskF & shiftG, seedH);
    decodedC = siteC(seedI, seedJ ^ seedK);
    decodedD = siteD(maskL, seedM ^ seedN);
    decodedE = siteE(maskO, seedP);
    decodedG = siteG(highMask & maskR, seedS);
    decodedF = siteF(lowMask & maskU, seedV);
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value,
                        LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite site)) {
          throw new ClassCastException();
        }
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(handle.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error =
          new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null
          ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable)
        throws T {
      throw (T) throwable;
    }
  }

  private static String siteA(int index, long variant) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
            EncryptedStrings.class,
            "", EncryptedStrings.bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class,
        String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringCallType() {
    Class<?>[] parameters = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String siteB(int index, long variant) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String siteC(int index, long variant) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String siteD(int index, long variant) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String siteE(int index, long variant) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String siteG(int index, long variant) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static String siteF(int index, long variant) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(EncryptedStrings.bootstrapHandle(),
                MethodHandles.lookup(), "",
                EncryptedStrings.stringCallType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget()
          .invokeExact(index, variant);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
}
