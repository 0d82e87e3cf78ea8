package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

@Getter
public class ScanReport {

  private final String title;
  private final String description;
  private final List<String> tags;
  @Nullable
  private final Path file;

  private static long desKeySeed;
  private static String[] encryptedStrings;
  private static String[] decryptedStrings;
  private static int encryptedCount;
  private static int decryptedCount;
  private static long pathKeyB;
  private static long pathKeyA;
  private static long countKeyB;
  private static long countKeyA;
  private static long labelKeyB;
  private static int tagMaskB;
  private static long labelKeyA;
  private static int tagMaskA;
  private static int pathMask;
  private static long tagKeyC;
  private static int countMask;
  private static int labelOffset = (0 >>> 141 | 0 << -141) & ~0;
  private static int flagMaskB;
  private static int flagMaskA;
  private static long flagKey;

  @Override
  @Generated
  public String toString() {
    return new StringBuilder()
        .append(linkedString0(labelOffset, labelKeyA ^ labelKeyB))
        .append(title)
        .append(linkedString1(tagMaskA & tagMaskB, tagKeyC))
        .append(description)
        .append(linkedString2(countMask, countKeyA ^ countKeyB))
        .append(tags)
        .append(linkedString3(pathMask, pathKeyA ^ pathKeyB))
        .append(file)
        .append(linkedString4(flagMaskA & flagMaskB, flagKey))
        .toString();
  }

  private static void initDecryptor() {
    try {
      desKeySeed = -4900091648560601017L;
      long particle = desKeySeed ^ 0x8D1BCD3004CF4FA3L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyVal = new byte[8];
      // The DES key is the seed's bytes, most significant first.
      keyVal[0] = (byte) (particle >>> 56);
      for (int i = 1; i < 8; i++) {
        keyVal[i] = (byte) (particle << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyVal)), new IvParameterSpec(new byte[8]));
      int passes = 1;
      // Only the first pass runs; the other cases are never reached.
      for (int pass = 0; pass < passes; pass++) {
        switch (pass) {
          case 0 -> {
            encryptedStrings[0] = Identifiable.decode("", (byte) 120, 65);
            encryptedStrings[1] = StringDecoder3.decode("", (byte) 120, 65);
            encryptedStrings[2] = StringDecoder13.decode("", (byte) 120, 65);
            encryptedStrings[3] = StringDecoder13.decrypt("", (byte) 120, 66);
            encryptedStrings[4] = CipherErrorStrings.decrypt("", (byte) 120, 66);
          }
          case 1 -> {
            encryptedStrings[0] = StringDecoder11.reveal("", (byte) 120, 69);
            encryptedStrings[1] = ExceptionMessageDecoder1.restore("", (byte) 120, 70);
            encryptedStrings[2] = ExceptionMessageDecoder1.decode("", (byte) 120, 65);
            encryptedStrings[3] = StringDecoder23.unscramble("", (byte) 120, 67);
            encryptedStrings[4] = StringDecoder23.unscramble("", (byte) 120, 67);
          }
          case 2 -> encryptedStrings[0] = ExceptionMessages.unscramble("", (byte) 120, 67);
          case 4 -> encryptedStrings[0] = ByteStringHelper.decode("", (byte) 120, 65);
          default -> {
          }
        }
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x77L;
    long seed = key;
    seed ^= 0x8D1BCD3004CF4FA3L;
    Cipher cipher;
    SecretKeyFactory keyFactory;
    if (decryptedStrings[index] == null) {
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ErrorMessages.unmask("", (byte) 48, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (byte i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (seed << (i << 3) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  static {
    labelKeyA = Long.reverse(-2154984508388605987L);
    labelKeyB = Long.reverse(-1297036692682702848L);
    tagMaskA = (1073741824 >>> 62 | 1073741824 << -62) & ~0;
    tagMaskB = (-1 >>> 98 | -1 << -98) & ~0;
    tagKeyC = Long.reverse(871434441204367325L);
    countMask = 128 >>> 38 | 128 << ~38 + 1;
    countKeyA = Long.reverse(-2154984508388605987L);
    countKeyB = Long.reverse(-1297036692682702848L);
    pathMask = Integer.reverse(-1073741824);
    pathKeyA = Long.reverse(-2154984508388605987L);
    pathKeyB = Long.reverse(-1297036692682702848L);
    flagMaskA = 1 >>> 62 | 1 << ~62 + 1;
    flagMaskB = (-1 >>> 152 | -1 << -152) & ~0;
    flagKey = Long.reverse(871434441204367325L);
    decryptedCount = Integer.reverse(-1610612736);
    encryptedCount = (335544320 >>> 250 | 335544320 << -250) & ~0;
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initDecryptor();
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class CallSiteCache {
    private final Object value;

    private final LinkageError error;

    CallSiteCache(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      if (error != null) {
        throw error;

      }
      return value;
    }

    static LinkageError failure(final ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();

      }
      LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        failure = new IllegalAccessError(error.getMessage());

      }
      if (error instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(error.getMessage());

      }
      if (error instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(error.getMessage());

      }
      failure.initCause(error.getCause() == null ? error : error.getCause());
      return failure;
    }

    static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();

        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();

        }
        return site;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();

        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
      throw (T) error;
    }

    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

  }

  private static String linkedString0(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            stringType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable error) {
      throw CallSiteCache.pass(error);
    }
  }

  private static String linkedString1(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            stringType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable error) {
      throw CallSiteCache.pass(error);
    }
  }

  private static String linkedString2(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            stringType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable error) {
      throw CallSiteCache.pass(error);
    }
  }

  private static String linkedString3(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            stringType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable error) {
      throw CallSiteCache.pass(error);
    }
  }

  private static String linkedString4(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            stringType()), null);
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable error) {
      throw CallSiteCache.pass(error);
    }
  }

  private static Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup,
                                  final String name,
                                  final MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ScanReport.class,
                                                   new String(new byte[]{97},
                                                              StandardCharsets.UTF_8),
                                                   MethodType.fromMethodDescriptorString(StringDecoder14.restore("",
                                                                                                                 (byte) 107,
                                                                                                                 70),
                                                                                         ScanReport.class.getClassLoader())).asType(type));
    } catch (final Exception e) {
      throw new RuntimeException(ExceptionMessageDecoder1.reveal("", (byte) 107, 69) + name + CipherStringHelper.decode(
          "",
          (byte) 107,
          65) + type.toString(),
                                 e);
    }
  }

  static private MethodHandle bootstrapHandle() {
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1,
                                    MethodHandles.lookup()
                                                 .findStatic(ScanReport.class,
                                                             "",
                                                             bootstrapType()),
                                    null);
      } catch (final java.lang.ReflectiveOperationException error) {
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (final LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  static private MethodType bootstrapType() {
    Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  static private MethodType stringType() {
    Class[] parameterTypes = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  @Generated
  public ScanReport(final String title, final String description, final List<String> tags, final @Nullable Path file) {
    this.title = title;
    this.description = description;
    this.tags = tags;
    this.file = file;
  }

}
