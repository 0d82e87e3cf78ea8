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

public class StringDecryptor5 implements SessionHandler {
  private static long keySeed;
  
  private static int siteIndex;
  
  private static long siteKey = Long.reverse(318156419935994391L);
  
  private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
  
  private static int tableSize = 65536 >>> 176 | 65536 << ~176 + 1;
  
  private static String[] decryptedCache = new String[cacheSize];
  
  private static String[] encryptedStrings = new String[tableSize];
  
  static {
    initStringTable();
  }
  
  // Found by its name "a" from bootstrap, so the name has to stay.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long derivedKey = key ^ 0x60L ^ 0x35EBD74FE0C70721L;
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(StringDecoderH.decodeMessage("", (byte)11, 70));
      } 
      // spread the 64-bit key over the eight DES key bytes
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(derivedKey >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(derivedKey << i * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedCache[index];
  }
  
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(StringDecryptor5.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte)85, 65), StringDecryptor5.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(StringDecoderD2.decodeMessage("", (byte)85, 68) + name + StringDecoderI.decodeMessage("", (byte)85, 69) + type.toString(), exception);
    } 
  }
  
  @Override
  public void write(ByteBuf buf, ProtocolVersion version) {}
  
  static {
    siteIndex = Integer.reverse(0);
  }
  
  @Override
  public String toString() {
    return linkedDecrypt(siteIndex, siteKey);
  }
  
  private static void initStringTable() {
    try {
      keySeed = -1710854866810022336L;
      long derivedKey = keySeed ^ 0x35EBD74FE0C70721L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(derivedKey >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(derivedKey << i * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int j = 1;
      for (int k = 0; k < j; k++) {
        switch (k) {
          case 0:
            encryptedStrings[0] = StringDecoderH.decodeEntry("", (byte)32, 66);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderN.decodeEntry("", (byte)32, 67);
            break;
          case 2:
            encryptedStrings[0] = StringDecoderB3.decodeEntry("", (byte)32, 69);
            break;
          case 4:
            encryptedStrings[0] = StringDecoderB5.decodeEntry("", (byte)32, 66);
            break;
        } 
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Override
  public PacketType2 openSession() {
    return PacketType2.SESSION;
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  private static String linkedDecrypt(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null)
      try {
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError linkageError) {
        linked = CallLinkage.keep(0, null, linkageError);
      }  
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallLinkage.pass(throwable);
    } 
  }
  
  private static MethodHandle bootstrapHandle() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null)
      try {
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor5.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linked = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linked = CallLinkage.keep(1, null, linkageError);
      }  
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType decryptType() {
    Class[] parameters = new Class[2];
    parameters[0] = int.class;
    parameters[1] = long.class;
    return MethodType.methodType(String.class, parameters);
  }

  private static final class CallLinkage {
     static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

     final Object value;

     final LinkageError error;

     CallLinkage(Object value, LinkageError error) {
        this.value = value;

        this.error = error;
     }

     static CallLinkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new CallLinkage(value, error));
        return cells.get(cell);
     }

     Object get() {
        if (this.error != null) {
           throw this.error;
        } else {
           return this.value;
        }
     }

     static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
           Object made = bootstrap.invokeWithArguments(arguments);
           if (!(made instanceof CallSite)) {
              throw new ClassCastException();
           } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
              throw new WrongMethodTypeException();
           } else {
              return made;
           }
        } catch (Error error) {
           throw error;
        } catch (Throwable thrown) {
           throw new BootstrapMethodError(thrown);
        }
     }

     static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
           if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
              throw new BootstrapMethodError();
           } else {
              MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
              return identity.invoke(bootstrap.invokeWithArguments(arguments));
           }
        } catch (Error error) {
           throw error;
        } catch (Throwable thrown) {
           throw new BootstrapMethodError(thrown);
        }
     }

     static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
           return (LinkageError)thrown.getCause();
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
        throw (T)thrown;
     }
  }
}
