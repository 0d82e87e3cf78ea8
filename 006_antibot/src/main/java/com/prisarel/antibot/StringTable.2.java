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

import lombok.Generated;

public class StringTable {

    private static int maskA = Integer.reverse(0);
    private static int maskB = -1 >>> 140 | -1 << ~140 + 1;
    private static long keyC;
    private static long keyD = Long.reverse(2805328865290372952L);
    private static int maskE;
    private static long keyF;
    private static long keyG;
    private static int maskH;
    private static int maskI;
    private static long keyJ;
    private static int maskK;
    private static long keyL;
    private static long keyM;
    private static int maskN;
    private static int maskO;
    private static long keyP;

    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private final boolean success;

    private final int code;

    private final long time;

    private final Throwable error;

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x60L ^ 0x991c386e0067f845L;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageStringsJ.decode("", (byte) 101, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    static {
        maskE = (268435456 >>> 28 | 268435456 << -28) & ~0;
        keyF = Long.reverse(2372983301062805336L);
        keyG = Long.reverse(432345564227567616L);
        maskH = 65536 >>> 239 | 65536 << ~239 + 1;
        maskI = (-1 >>> 57 | -1 << -57) & ~0;
        keyJ = Long.reverse(2805328865290372952L);
        maskK = 50331648 >>> 88 | 50331648 << -88;
        keyL = Long.reverse(2372983301062805336L);
        keyM = Long.reverse(432345564227567616L);
        maskN = Integer.reverse(536870912);
        maskO = Integer.reverse(-1);
        keyP = Long.reverse(2805328865290372952L);
        decodedCount = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            keyC = 1937132482493249284L;
            long keyLocal = keyC ^ 0x991c386e0067f845L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLocal >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLocal << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int encryptedStringCount = 1;
            for (int i = 0; i < encryptedStringCount; i++) {
                switch (i) {
                case 0:
                    encodedStrings[0] = MessageStringsJ.unmask("", (byte) 65, 66);
                    encodedStrings[1] = DescriptorDecoder.reveal("", (byte) 65, 69);
                    encodedStrings[2] = CipherStringsFive.reveal("", (byte) 65, 69);
                    encodedStrings[3] = DecoderNine.decode("", (byte) 65, 65);
                    encodedStrings[4] = MessageStringsJ.decipher("", (byte) 65, 68);
                    break;
                case 1:
                    encodedStrings[0] = MessageStringsR.decode("", (byte) 65, 65);
                    encodedStrings[1] = DecoderThree.unmask("", (byte) 65, 66);
                    encodedStrings[2] = Decoder.decipher("", (byte) 65, 68);
                    encodedStrings[3] = EncodedStrings04.reveal("", (byte) 65, 69);
                    encodedStrings[4] = EncodedStrings04.unmask("", (byte) 65, 66);
                    break;
                case 2:
                    encodedStrings[0] = EncodedStrings09.decipher("", (byte) 65, 68);
                    break;
                case 4:
                    encodedStrings[0] = CipherStringsTen.decipher("", (byte) 65, 68);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public boolean isSuccess() {
        return success;
    }

    @Generated
    public int getCode() {
        return code;
    }

    @Generated
    public long getTime() {
        return time;
    }

    @Generated
    public Throwable getError() {
        return error;
    }

    @Override
    @Generated
    public String toString() {
        return decodeSite0(maskA & maskB, keyD) + isSuccess() +
               decodeSite1(maskE, keyF ^ keyG) + getCode() +
               decodeSite2(maskH & maskI, keyJ) + getTime() +
               decodeSite3(maskK, keyL ^ keyM) + getError() +
               decodeSite4(maskN & maskO, keyP);
    }

    // Looked up reflectively by bootstrapHandle
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(StringTable.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings04.unscramble("", (byte) 71, 67),
                            StringTable.class.getClassLoader()))
                    .asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(DecoderFour.unmask("", (byte) 71, 66) + name
                    + CipherStringsFour.restore("", (byte) 71, 70) + mt.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

  private static final class CallSiteCache {
    final Object site;
    final LinkageError failure;

    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

    CallSiteCache(Object site, LinkageError failure) {
      this.site = site;
      this.failure = failure;
    }

    static CallSiteCache keep(int index, Object site, LinkageError failure) {
      cells.compareAndSet(index, null, new CallSiteCache(site, failure));
      return cells.get(index);
    }

    Object get() {
      if (failure != null) {
        throw failure;
      }
      return site;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> expected = (Class<?>) args[2];
        java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity(expected);
        return identity.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError error;
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      error = new IncompatibleClassChangeError(e.getMessage());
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

    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType siteType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache cell = CallSiteCache.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringTable.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static String decodeSite0(int a, long b) {
    CallSiteCache cell = CallSiteCache.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite1(int a, long b) {
    CallSiteCache cell = CallSiteCache.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite2(int a, long b) {
    CallSiteCache cell = CallSiteCache.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite3(int a, long b) {
    CallSiteCache cell = CallSiteCache.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  private static String decodeSite4(int a, long b) {
    CallSiteCache cell = CallSiteCache.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        cell = CallSiteCache.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

    @Generated
    public StringTable(boolean success, int code, long time, Throwable error) {
        this.success = success;
        this.code = code;
        this.time = time;
        this.error = error;
    }

    public StringTable(boolean success, int code, long time) {
        this(success, code, time, null);
    }

}
