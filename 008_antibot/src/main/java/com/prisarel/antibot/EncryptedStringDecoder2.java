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

public class EncryptedStringDecoder2 {

  private static long spareSeed;
  private static int initialSlot = 0 >>> 104 | 0 << -104;
  private static int initialFlag = Integer.reverse(-1);
  private static long baseSeed = Long.reverse(6962768857687042898L);
  private static int opsLength = (14336 >>> 234 | 14336 << -234) & ~0;
  private static int slotZero = 0 >>> 180 | 0 << ~180 + 1;
  private static int slotOne = Integer.reverse(Integer.MIN_VALUE);
  private static int slotTwo = -1 >>> 54 | -1 << -54;
  private static long seedOne = Long.reverse(6962768857687042898L);
  private static int slotThree = Integer.reverse(Integer.MIN_VALUE);
  private static int slotFour = (128 >>> 6 | 128 << ~6 + 1) & ~0;
  private static long seedTwo = Long.reverse(5377501788852628306L);
  private static long seedThree = Long.reverse(3026418949592973312L);
  private static int slotFive = Integer.reverse(1073741824);
  private static int slotSix = (393216 >>> 81 | 393216 << ~81 + 1) & ~0;
  private static long seedFour = Long.reverse(6962768857687042898L);
  private static int slotSeven = Integer.reverse(-1073741824);
  private static int slotEight = (8192 >>> 203 | 8192 << -203) & ~0;
  private static int slotNine = 32768 >>> 13 | 32768 << -13;
  private static long seedFive = Long.reverse(5377501788852628306L);
  private static long seedSix = Long.reverse(3026418949592973312L);
  private static int slotTen = Integer.reverse(-1610612736);
  private static int slotEleven = (3145728 >>> 147 | 3145728 << ~147 + 1) & ~0;
  private static int slotTwelve = 80 >>> 164 | 80 << ~164 + 1;
  private static int slotThirteen = -1 >>> 133 | -1 << -133;
  private static long seedSeven = Long.reverse(6962768857687042898L);
  private static int slotFourteen = (896 >>> 71 | 896 << ~71 + 1) & ~0;
  private static int slotFifteen = Integer.reverse(268435456);
  private static int slotSixteen = 3 >>> 31 | 3 << ~31 + 1;
  private static int slotSeventeen = Integer.reverse(-1);
  private static long seedEight = Long.reverse(6962768857687042898L);
  private static int slotEighteen = Integer.reverse(-1879048192);
  private static int slotNineteen = (40 >>> 194 | 40 << -194) & ~0;
  private static int slotTwenty = Integer.reverse(-536870912);
  private static long seedNine = Long.reverse(5377501788852628306L);
  private static long seedTen = Long.reverse(3026418949592973312L);
  private static int slotTwentyOne = 44 >>> 162 | 44 << ~162 + 1;
  private static int slotTwentyTwo = Integer.reverse(805306368);
  private static int slotTwentyThree = (512 >>> 70 | 512 << -70) & ~0;
  private static long seedEleven = Long.reverse(5377501788852628306L);
  private static long seedTwelve = Long.reverse(3026418949592973312L);
  private static int slotTwentyFour = (218103808 >>> 88 | 218103808 << ~88 + 1) & ~0;
  private static int slotTwentyFive = Integer.reverse(-1879048192);
  private static long seedThirteen = Long.reverse(6962768857687042898L);
  private static int slotTwentySix = Integer.reverse(1879048192);
  private static int slotTwentySeven = 0 >>> 137 | 0 << ~137 + 1;
  private static int slotTwentyEight = Integer.reverse(1342177280);
  private static long seedFourteen = Long.reverse(6962768857687042898L);
  private static int slotTwentyNine = 2097152 >>> 85 | 2097152 << -85;
  private static int slotThirty = 180224 >>> 110 | 180224 << -110;
  private static long seedFifteen = Long.reverse(6962768857687042898L);
  private static int slotThirtyOne = Integer.reverse(1073741824);
  private static int slotThirtyTwo = 201326592 >>> 248 | 201326592 << -248;
  private static long seedSixteen = Long.reverse(5377501788852628306L);
  private static long seedSeventeen = Long.reverse(3026418949592973312L);
  private static int slotThirtyThree = Integer.reverse(-1073741824);
  private static int slotThirtyFour = 1 >>> 190 | 1 << ~190 + 1;
  private static int slotThirtyFive = Integer.reverse(-1342177280);
  private static int slotThirtySix = (-1 >>> 72 | -1 << -72) & ~0;
  private static long seedEighteen = Long.reverse(6962768857687042898L);
  private static int slotThirtySeven = Integer.reverse(-1610612736);
  private static int slotThirtyEight = (393216 >>> 112 | 393216 << -112) & ~0;
  private static int slotThirtyNine = (229376 >>> 46 | 229376 << -46) & ~0;
  private static long seedNineteen = Long.reverse(5377501788852628306L);
  private static long seedTwenty = Long.reverse(3026418949592973312L);
  private static int slotForty = (896 >>> 71 | 896 << -71) & ~0;
  private static int slotFortyOne = Integer.reverse(268435456);
  private static int slotFortyTwo = 240 >>> 228 | 240 << -228;
  private static long seedTwentyOne = Long.reverse(6962768857687042898L);
  private static int slotFortyThree = 73728 >>> 237 | 73728 << -237;
  private static int slotFortyFour = 20971520 >>> 181 | 20971520 << ~181 + 1;
  private static int slotFortyFive = Integer.reverse(134217728);
  private static long seedTwentyTwo = Long.reverse(5377501788852628306L);
  private static long seedTwentyThree = Long.reverse(3026418949592973312L);
  private static int slotFortySix = (46137344 >>> 86 | 46137344 << -86) & ~0;
  private static int slotFortySeven = Integer.reverse(805306368);
  private static int slotFortyEight = Integer.reverse(-2013265920);
  private static long seedTwentyFour = Long.reverse(5377501788852628306L);
  private static long seedTwentyFive = Long.reverse(3026418949592973312L);
  private static int slotFortyNine = (1703936 >>> 145 | 1703936 << ~145 + 1) & ~0;
  private static int decodedCount = Integer.reverse(-939524096);
  private static int encodedCount = Integer.reverse(-939524096);
  private static int siteIndex = 4608 >>> 72 | 4608 << ~72 + 1;
  private static long siteKeyPart = Long.reverse(5377501788852628306L);
  private static long siteKeyMask = Long.reverse(3026418949592973312L);
  private static final String linkedCallSite;

  private static String[] decodedStrings = new String[decodedCount];
  private static String[] encodedStrings = new String[encodedCount];

  static {
    ObfuscatedConstants.initStrings();
    linkedCallSite = bootSite(siteIndex, (siteKeyPart ^ siteKeyMask));
  }

  private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      return new MutableCallSite(
          caller.findStatic(
                  ObfuscatedConstants.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      (StringDecoderB3.decode(
                          (""),
                          (byte) 103,
                          68)),
                          ObfuscatedConstants.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          (DecoderZeta.decode(
              (""),
              (byte) 103,
              66))
          + name
          + (StringDecoderN2.decode(
              (""),
              (byte) 103,
              66))
          + type.toString(),
          e);
    }
  }

  private static String decryptString(int index, long cipherSeed) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long v = cipherSeed ^ 0x54L ^ 0x2078f0f3e383b2a7L;
    if (decodedStrings[index] == null) {
      Cipher des;
      SecretKeyFactory factory;
      try {
        des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(
            (StringDecoderE2.decode(
                (""),
                (byte) 100,
                68)));
      }
      // DES key bytes come from the seed, most significant byte first
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (v >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte) (v << i * 8 >>> 56);
      DESKeySpec spec = new DESKeySpec(keyBytes);
      des.init(
          2,
          factory.generateSecret(spec),
          new IvParameterSpec(new byte[8]));
      decodedStrings[index] =
          new String(
              des.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  private static String bootSite(int index, long cipherSeed) {
    CallSiteCache cached = CallSiteCache.cells.get(0);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                0,
                CallSiteCache.site(
                    bootHandle(),
                    MethodHandles.lookup(),
                    (""),
                    decryptType()),
                null);
      } catch (LinkageError cause) {
        cached =
            CallSiteCache.keep(
                0,
                null,
                cause);
      }
    }
    try {
      return (String)
          ((CallSite) cached
              .get())
              .getTarget()
              .invokeExact(
                  (int) index, (long) cipherSeed);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(
          (Throwable)
              thrown);
    }
  }

  private static MethodHandle bootHandle() {
    CallSiteCache cached =
        CallSiteCache.cells.get(1);
    if (cached == null) {
      try {
        cached =
            CallSiteCache.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        ObfuscatedConstants.class, (""), bootType()),
                null);
      } catch (ReflectiveOperationException e) {
        cached =
            CallSiteCache.keep(
                1,
                null,
                CallSiteCache.failure((ReflectiveOperationException) e));
      } catch (LinkageError e) {
        cached =
            CallSiteCache.keep(
                1,
                null,
                e);
      }
    }
    return (MethodHandle)
        cached.get();
  }

  private static MethodType bootType() {
    Class[] types =
        new Class[] {
          MethodHandles.Lookup.class, String.class, MethodType.class,
        };
    return MethodType.methodType(
        Object.class,
        types);
  }

  private static MethodType decryptType() {
    Class[] types =
        new Class[] {
          int.class, long.class,
        };
    return MethodType.methodType(
        String.class,
        types);
  }

    private static final class CallSiteCache {
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object produced = bootstrap.invokeWithArguments(args);
        if (!(produced instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) produced).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return produced;
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2])
            .invoke((bootstrap.invokeWithArguments(args)));
      } catch (Error e) {
        throw e;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError) cause.getCause();
      LinkageError base = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        base = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException)
        base = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException)
        base = new NoSuchFieldError(cause.getMessage());
      base.initCause(cause.getCause() == null ? cause : cause.getCause());
      return base;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
