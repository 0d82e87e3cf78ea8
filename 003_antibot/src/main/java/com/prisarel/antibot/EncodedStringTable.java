package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncodedStringTable implements IpAddress {

  private final byte[] address;

  @Override
  public void writeTo(ByteBuf buf, int i) {
    PacketCodec2.writeByteArray(buf, address);
  }

  @Override
  public byte[] toBytes() {
    return address;
  }

  @Override
  public void writeWithPrefix(ByteBuf buf, int i) {}

  @Override
  public InetAddress toInetAddress() throws UnknownHostException {
    return InetAddress.getByAddress(address);
  }

  @Override
  public @Generated String toString() {
    return decodeA(keyIndex, keyHigh) + Arrays.toString(getAddressBytes())
        + decodeB(intMaskA & intMaskB, keyLow);
  }

  private static void initStrings() {
    try {
      seed = -2037424109671316582L;
      long k1 = seed ^ 0xddc0029ca0dd1f0dL;
      Cipher cipher2 =
          Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory skf2 =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] key2 = new byte[8];
      key2[0] = (byte) (k1 >>> 56);
      for (int i = 0 >>> 217 | 0 << -217; i < 8; i++) {
        key2[i] = (byte) (k1 << i * 8 >>> 56);
      }
      cipher2.init(
          2,
          skf2.generateSecret(new DESKeySpec(key2)),
          new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));
      int mod = 1;
      for (int n = 0; n < mod; n++) {
        switch (n) {
          case 0:
            encodedValues[0] = PrimaryEntryStrings.decode("", (byte) 81, 68);
            encodedValues[1] = SecondaryEntryStrings.decode("", (byte) 81, 70);
            break;
          case 1:
            encodedValues[0] = AlternateEntryStrings.decode("", (byte) 81, 66);
            encodedValues[1] = AlternateSecondaryStrings.decode("", (byte) 81, 66);
            break;
          case 2:
            encodedValues[0] = FallbackEntryStrings.decode("", (byte) 81, 66);
            break;
          case 4:
            encodedValues[0] = SpareEntryStrings.decode("", (byte) 81, 69);
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  // Looked up by name from the call-site bootstrap.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
          InvalidKeySpecException, BadPaddingException,
          IllegalBlockSizeException {
    long k = key ^ 0x79L ^ 0xddc0029ca0dd1f0dL;
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(ChannelStringsG.decode("", (byte) 51, 70));
      }
      byte[] key3 = new byte[8];
      key3[0 >>> 23] = (byte) (k >>> 56);
      for (int i = 1; i < 8; i++) {
        key3[i] = (byte) (k << i * 8 >>> 56);
      }
      cipher.init(
          2,
          skf.generateSecret(new DESKeySpec(key3)),
          new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));
      decodedCache[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encodedValues[index])),
              StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  private static long seed;

  private static int keyIndex;

  private static long keyHigh =
      Long.reverse(-4052786234035429945L);

  private static int intMaskA =
      Integer.reverse(Integer.MIN_VALUE);

  private static int intMaskB =
      Integer.reverse(-1);

  private static long keyLow =
      Long.reverse(-4052786234035429945L);

  private static final int CACHE_SIZE =
      0x00000004 >>> 0x000000c1 | 0x00000004 << ~0x000000c1 + 0x1;

  private static final int STRING_COUNT =
      (0x00010000 >>> 0x0000004f | 0x00010000 << ~0x0000004f + 0x1) & ~0x0;

  private static final String[] encodedValues = new String[STRING_COUNT];

  private static final String[] decodedCache = new String[CACHE_SIZE];

  static {
    initStrings();
  }

  private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
    try {
      MethodHandle mh =
          l.findStatic(
              EncodedStringTable.class,
              new String(new byte[] {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("", (byte) 122, 65), EncodedStringTable.class.getClassLoader()));
      return new MutableCallSite(mh.asType(t));
    } catch (Exception ex) {
      throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 122, 70) + n + CipherUtil.decode("", (byte) 122, 65) + t.toString(), ex);
    }
  }

  private static final class CallSiteCache {
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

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
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle mh, Object... args) {
      try {
        Object value = mh.invokeWithArguments(args);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) value).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle mh, Object... args) {
      try {
        if (mh.type().parameterCount() < 2
            || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError) exception.getCause();
      LinkageError result;
      result = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        result = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        result = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        result = new NoSuchFieldError(exception.getMessage());
      result.initCause(exception.getCause() == null ? exception : exception.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache != null) return (MethodHandle) cache.get();
    try {
      MethodHandle mh =
          MethodHandles.lookup()
              .findStatic(
                  EncodedStringTable.class,
                  "",
                  bootstrapMethodType());
      cache = CallSiteCache.keep(1, mh , null);
    } catch (ReflectiveOperationException exception) {
      cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
    } catch (LinkageError error) {
      cache = CallSiteCache.keep(1, null, error);
    }
    return (MethodHandle) cache.get();
  }

  private static MethodType bootstrapMethodType() {
    return MethodType.methodType(
        Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decodeMethodType() {
    return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
  }

  private static String decodeA(int pos, long nonce) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache =
            CallSiteCache.keep(
                0,
                CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    decodeMethodType()),
                null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(pos, nonce);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static String decodeB(int pos, long nonce) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache =
            CallSiteCache.keep(
                2,
                CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    decodeMethodType()),
                null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(pos, nonce);
    } catch (Throwable throwable) {
      throw CallSiteCache.pass(throwable);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  @Generated
  EncodedStringTable(byte[] address) {
    this.address = address;
  }

  @Generated
  public byte[] getAddressBytes() {
    return address;
  }
}
