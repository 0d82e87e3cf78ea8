package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

@ChannelHandler.Sharable
public class PacketDecoderHandler
    extends ChannelInboundHandlerAdapter {

  private static int cacheLength = Integer.reverse(-2147483648);
  private static int tableSize = (33554432 >>> 121 | 33554432 << -121) & ~0;
  private static int cacheOffset = 0 >>> 80 | 0 << ~80 + 1;
  private static int cacheSize = Integer.reverse(-1);
  
  public static final String DECODED_NAME;

  private static long keyBits = Long.reverse(5596978358009074961L);

  public static final PacketDecoderHandler INSTANCE;

  private static String[] decryptedCache = new String[cacheLength];
  private static String[] decodedCache = new String[tableSize];
  private static long cipherKey;


  // Found by its name "a" from bootstrap; decrypts and caches the string at the given index.
  private static String a(final int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x71L;
    key ^= 0x8e6dc2af5081c20eL;
    if (decryptedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e){
        throw new RuntimeException(MessageTextL.decode("", (byte) 104, 68));
      }
      byte[] encryptedKey = new byte[8];
      encryptedKey[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++)
        encryptedKey[i] = (byte) (key << (i * 8) >>> 56);
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(encryptedKey)), new IvParameterSpec(new byte[8]));
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedCache[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  private static void initCache() {
    try {
      cipherKey = -8599494598300125757L;
      int size = 1;
      long key = cipherKey;
      key ^= 0x8e6dc2af5081c20eL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] encryptedKey = new byte[8];
      encryptedKey[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        encryptedKey[i] = (byte) (key << (i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(encryptedKey)), new IvParameterSpec(new byte[8]));
      for (int i = 0; i < size; i++) {
        switch (i) {
          case 0:
            decodedCache[0] = StringDecoderA.decode("", (byte) 53, 67);
            break;
          case 1:
            decodedCache[0] = ErrorDecoder.decode("", (byte) 53, 69);
            break;
          case 2:
            decodedCache[0] = MessageTextD.decode("", (byte) 53, 70);
            break;
          case 4:
            decodedCache[0] = ErrorDecoder.decode("", (byte) 53, 69);
            break;
        }
      }
    } catch (Throwable cause) {
      throw rethrow(cause);
    }
  }

  static {
    initCache();
    DECODED_NAME = resolveString(cacheOffset & cacheSize, keyBits);
    INSTANCE = new PacketDecoderHandler();
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
    try {
      MethodHandle target = caller.findStatic(PacketDecoderHandler.class,
        new String(new byte[] {97}, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(StringDecoderG.decode("", (byte) 89, 68),
          PacketDecoderHandler.class.getClassLoader()));
      return new MutableCallSite(target.asType(invokedType));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderD2.decode("", (byte) 89, 66) + invokedName + ChannelDecoder.decode("", (byte) 89, 70) + invokedType.toString(), e);
    }
  }

  @Override
  @SneakyThrows
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (msg instanceof RefCountedByteBuf) {
      msg = ((RefCountedByteBuf) msg).buffer;
    }
    super.channelRead(ctx, msg);
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
    throw (T) cause;
  }

  // Links the call site once and invokes the decryption through it.
  private static String resolveString(int offset, long value) {
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(resolveHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError linkageError) {
        linked = CallSiteLinker.keep(0, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, value);
    } catch (Throwable cause) {
      throw CallSiteLinker.pass(cause);
    }
  }

  private static MethodHandle resolveHandle() {
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinker.keep(1,
          MethodHandles.lookup().findStatic(PacketDecoderHandler.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectError) {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectError));
      } catch (LinkageError linkageError) {
        linked = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static final class CallSiteLinker {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells
        = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

    final Object value;
    final java.lang.LinkageError error;

    CallSiteLinker(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static CallSiteLinker keep(int cell, Object value, java.lang.LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

     static java.lang.LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) cause.getCause();
      java.lang.LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  private static MethodType stringType() {
    Class<?>[] parameters = {int.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
  }
}
