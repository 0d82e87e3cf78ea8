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

import lombok.Generated;

public class EncryptedMessagePacket implements Packet {

  private final String label;
  private final byte[] payload;

  @Override
  public AntiBotMode getMode() {
    return AntiBotMode.MESSAGE;
  }

  @Override
  public void write(ByteBuf buf, ProtocolVersion version) {
    String channelId =
        version.isAtLeast(ProtocolVersion.THRESHOLD)
                && site(zero, (keyA ^ keyB)).equals((label))
            ? site2(sizeA, (keyC ^ keyD))
            : label;
    PacketBufferUtil.writeString(buf, channelId);
    buf.writeBytes(this.payload);
  }

  private static int sizeA;
  private static String[] decryptedStrings;
  private static int sizeB;
  private static long seedKey;
  private static int sizeD;
  private static long keyA;
  private static long keyB;
  private static long keyC;
  private static long keyD;

  static {
    keyA = Long.reverse(-5165913509490782755L);
    keyB = Long.reverse(-8935141660703064064L);
    sizeA = Integer.reverse(Integer.MIN_VALUE);
    keyC = Long.reverse(-5165913509490782755L);
    keyD = Long.reverse(-8935141660703064064L);
    sizeD = Integer.reverse(1073741824);
    sizeB = Integer.reverse(1073741824);
    decryptedStrings = new String[sizeD];

    encodedStrings = new String[sizeB];
    initEncodedStrings();
  }

  private static String[] encodedStrings;

  private static void initEncodedStrings() {
    try {
      seedKey = -4922269049078975971L;
      long key = seedKey ^ 0x398c4453b87e097cL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      // DES key taken from the 8 bytes of the seed, most significant first
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int n = 1; n < 8; n++) {
        keyBytes[n] = (byte) (key << n * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      int length = 1;
      for (int j = 0; j < length; j++) {
        switch (j) {
          case 0:
            encodedStrings[0] =
                StringDecoder01.decipher(
                    "",
                    (byte) 85,
                    66);
            encodedStrings[1] =
                MethodDescriptorDecoder.decode(
                    "",
                    (byte) 85,
                    68);
            break;
          case 1:
            encodedStrings[0] =
                StringDecoderTwo.decipher(
                    "",
                    (byte) 85,
                    66);
            encodedStrings[1] =
                MethodDescriptorDecoder.decrypt(
                    "",
                    (byte) 85,
                    67);
            break;
          case 2:
            encodedStrings[0] =
                StringDecoderA.unscramble(
                    "",
                    (byte) 85,
                    65);
            break;
          case 4:
            encodedStrings[0] =
                StringDecoder11.decode(
                    "",
                    (byte) 85,
                    68);
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Generated
  public EncryptedMessagePacket(String label, byte[] payload) {
    this.label = label;
    this.payload = payload;
  }

  private static int zero = (0 >>> 110) | (0 << ~110 + 1);

  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String id, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(EncryptedMessagePacket.class, new String(new byte[]{97},StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.deobfuscate("",(byte) 103,69), EncryptedMessagePacket.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          (StringDecoder17.unscramble("",(byte) 103,65)) + id + (StringDecoderH.decrypt("",(byte) 103,67)) + type.toString(),
          e);
    }
  }

  // Looked up by the name "a" in bootstrapCallSite.
  private static String a(int index, long l)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    long i = l;
    i ^= 0x21;
    i ^= 0x398c4453b87e097cL;

    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder10.deobfuscate("",
                        (byte) 112,69));
      }
      byte[] key = new byte[8];
      key[0] = (byte) (i >>> 56);
      for (int n = 1; n < 8; n++) {
        key[n] = (byte) (i << n * 8 >>> 56);
      }
      cipher.init(
          Cipher.DECRYPT_MODE,
          secretKeyFactory.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String site(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", site2Type()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(EncryptedMessagePacket.class, "", siteType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType siteType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType site2Type() {
    Class<?>[] parameters = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String site2(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", site2Type()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily resolved call sites and handles, cached once per slot.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
