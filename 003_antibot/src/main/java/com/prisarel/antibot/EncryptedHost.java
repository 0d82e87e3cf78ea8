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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class EncryptedHost implements IpAddress {
  private static int nullMask = Integer.reverse(-1);
  private static long nullKey = Long.reverse(2670771955732022275L);
  private static int nullCode = (0 >>> 127 | 0 << -127) & ~0;
  private static int emptyMask = -1 >>> 120 | -1 << ~120 + 1;
  private static long emptyKey = Long.reverse(2670771955732022275L);
  private static int emptyCode = 1 >>> 96 | 1 << ~96 + 1;
  private static long prefixKey = Long.reverse(2670771955732022275L);
  private static int prefixCode = Integer.reverse(1073741824);
  private static long suffixKey = Long.reverse(-67416617709239293L);
  private static long suffixMask = Long.reverse(-2738188573441261568L);
  private static int suffixCode = Integer.reverse(-1073741824);

  private static int encryptedCount = Integer.reverse(536870912);
  private static int decryptedCount = (1 >>> 222 | 1 << ~222 + 1) & ~0;
  private static String[] decryptedStrings = new String[decryptedCount];
  private static String[] encryptedStrings = new String[encryptedCount];
  private static long cipherKey;

  private String host;

  static {
    initStrings();
  }

  private static void initStrings() {
    try {
      cipherKey = -4602152696160581377L;
      long key = cipherKey ^ 0xd8bdae3d77a5215L;

      Cipher cipher = Cipher.getInstance(new String(new byte[]
          {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]
          {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i)
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      cipher.init(Cipher.DECRYPT_MODE,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // only the first group of encrypted strings is loaded
      int groups = 1;
      for (int group = 0; group < groups; group++) {
        switch (group) {
          case 0:
            encryptedStrings[0] = StringVault.decode("", (byte) 65, 67);
            encryptedStrings[1] = TextCodec.decode("", (byte) 65, 67);
            encryptedStrings[2] = CharMask.decode("", (byte) 65, 67);
            encryptedStrings[3] = TextCodec.reveal("", (byte) 65, 70);
            break;
          case 1:
            encryptedStrings[0] = TextCodec.unscramble("", (byte) 65, 69);
            encryptedStrings[1] = KeyedText.decode("", (byte) 65, 67);
            encryptedStrings[2] = KeyedText.unmask("", (byte) 65, 66);
            encryptedStrings[3] = ScrambledText.decipher("", (byte) 65, 68);
            break;
          case 2:
            encryptedStrings[0] = HiddenText.unscramble("", (byte) 65, 69);
            break;
          case 4:
            encryptedStrings[0] = MaskedLiteral.decode("", (byte) 65, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String nameAndType, MethodType methodType) {
    try {
      // resolves the string decryptor a(int, long) by name
      return new MutableCallSite(lookup.
          findStatic(EncryptedHost.class,
              new String(new byte[]
                  {97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(ScrambledText.reveal("",
                  (byte) 87, 70), EncryptedHost.class.getClassLoader())).asType(methodType));
    } catch (Exception ex) {
      throw new RuntimeException(CipherText.decipher("", (byte) 87, 68)
          + nameAndType + ObscuredText.unscramble("", (byte) 87, 69) + methodType.toString(), ex);
    }

  }

  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long k = key ^ 0x5bL ^ 0xd8bdae3d77a5215L;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFac;

      try {
        cipher = Cipher.getInstance(new String(new byte[]
            {}, StandardCharsets.UTF_8));
        keyFac = SecretKeyFactory.getInstance(new String(new byte[]
            {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(PackedText.decode("", (byte) 20, 67));
      }

      byte[] text = new byte[8];
      text[0] = (byte) (k >>> 56);
      for (int i = 1; i < 8; ++i)
        text[i] = (byte) (k << i * 8 >>> 56);

      cipher.init(Cipher.DECRYPT_MODE,
          keyFac.generateSecret(new DESKeySpec(text)), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];

  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String prefix(int i, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            new String(new byte[]{}, StandardCharsets.UTF_8),
            stringSiteType()), null);
      } catch (LinkageError error) {
        callSiteLinkage = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(EncryptedHost.class,
                new String(new byte[]{}, StandardCharsets.UTF_8),
                bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] clsArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, clsArray);
  }

  private static MethodType stringSiteType() {
    Class<?>[] clsArray = {int.class, long.class};
    return MethodType.methodType(String.class, clsArray);
  }

  private static String suffix(int i, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            new String(new byte[]{}, StandardCharsets.UTF_8),
            stringSiteType()), null);
      } catch (LinkageError error) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String nullMessage(int i, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            new String(new byte[]{}, StandardCharsets.UTF_8),
            stringSiteType()), null);
      } catch (LinkageError error) {
        callSiteLinkage = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String emptyMessage(int i, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            new String(new byte[]{}, StandardCharsets.UTF_8),
            stringSiteType()), null);
      } catch (LinkageError error) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
      cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle methodHandle, Object... objectArray) {
      try {
        Object object = methodHandle.invokeWithArguments(objectArray);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle methodHandle, Object... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return linkageError;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

  @Override
  public byte[] toBytes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public InetAddress toInetAddress() throws UnknownHostException {
    return InetAddress.getByName(this.host);
  }

  @Override
  public void writeTo(ByteBuf buffer, int protocolVersion) {
    PacketCodec2.writeNullableString(buffer, this.host);
  }

  @Override
  public void writeWithPrefix(ByteBuf buffer, int protocolVersion) {
    String readHost = PacketCodec2.readString(buffer);
    if (readHost == null) {
      throw new IllegalArgumentException(nullMessage(nullCode & nullMask, nullKey));
    }
    if (readHost.isEmpty()) {
      throw new IllegalArgumentException(emptyMessage(emptyCode & emptyMask, emptyKey));
    }
    this.host = readHost;
  }

  @Override
  @Generated
  public String toString() {
    return prefix(prefixCode, prefixKey) + this.getHost() + suffix(suffixCode, suffixKey ^ suffixMask);
  }
}
