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

public class ChannelMessenger extends ChannelRegistrar<PlatformBootstrap> {

  @Override
  public void registerChannel(Object channel, Object handler) {
    if (handler != null && !(handler instanceof PluginListener)) {
      throw new IllegalArgumentException(handlerCheckMessage(handlerMessageIndex, handlerMessageKey ^ handlerMessageMask) + handler.getClass().getCanonicalName());
    }
    if (channel instanceof String) {
      String ch = (String)channel;
      PluginProvider.getLoader().getProxy().registerChannel(ch);
      if (handler != null) {
        ChannelListener listener = (ChannelListener)handler;
        PluginProvider.registerListeners(listener, new ChannelListener[registeredCount]);
      }
    } else {
      throw new IllegalArgumentException(registerCheckMessage(registerMessageIndex, registerMessageKey ^ registerMessageMask));
    }
  }

  @Override
  public void registerChannel(Object channel) {
    this.registerChannel(channel, null);
  }

  @Override
  public void unregisterChannel(Object channel) {
    if (channel instanceof String) {
      String ch = (String)channel;
      PluginProvider.getLoader().getProxy().unregisterChannel(ch);
    } else {
      throw new IllegalArgumentException(unregisterCheckMessage(unregisterMessageIndex, unregisterMessageKey ^ unregisterMessageMask));
    }
  }

  private static int handlerMessageIndex = 0;
  private static long handlerMessageKey = Long.reverse(-710645027430090348L);
  private static long handlerMessageMask = Long.reverse(-5620492334958379008L);
  private static int registerMessageIndex = 1;
  private static long registerMessageKey = Long.reverse(-710645027430090348L);
  private static long registerMessageMask = Long.reverse(-5620492334958379008L);
  private static int registeredCount = 0;
  private static int unregisterMessageIndex = 2;
  private static long unregisterMessageKey = Long.reverse(-710645027430090348L);
  private static long unregisterMessageMask = Long.reverse(-5620492334958379008L);
  private static int decodedCount = 3;
  private static int encodedCount = 3;
  private static String[] decodedStrings = new String[decodedCount];
  private static String[] encodedStrings = new String[encodedCount];
  private static long initSeed;

  static {
    initStrings();
  }

  private static void initStrings() {
    try {
      initSeed = 2998699553727890543L;
      long seed = initSeed ^ 0xb38e93211d23bbf0L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(((int)(seed >>> 56)));
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int i = 1;
      for (int k = 0; k < i; k++) {
        switch (k) {
          case 0:
            encodedStrings[0] = HandlerMessageText.decode("", (byte)118, 68);
            encodedStrings[1] = RegisterMessageText.decode("", (byte)118, 66);
            encodedStrings[2] = UnregisterMessageText.decode("", (byte)118, 69);
            break;
          case 1:
            encodedStrings[0] = BackupHandlerMessageText.decode("", (byte)118, 70);
            encodedStrings[1] = BackupRegisterMessageText.decode("", (byte)118, 66);
            encodedStrings[2] = BackupUnregisterMessageText.decode("", (byte)118, 67);
            break;
          case 2:
            encodedStrings[0] = ReserveHandlerMessageText.decode("", (byte)118, 67);
            break;
          case 4:
            encodedStrings[0] = SpareHandlerMessageText.decode("", (byte)118, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  // Decrypts and caches the string at the given index; resolved by name through the bootstrap method c.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = seed ^ 0x4dL ^ 0xb38e93211d23bbf0L;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception error) {
        throw new RuntimeException(CipherErrorText.decode("", (byte)70, 69));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(((int)(key >>> 56)));
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  public ChannelMessenger(PlatformBootstrap bootstrap) {
    super(bootstrap);
  }

  // Bootstrap method that links each string call site to the decrypting method a.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(ChannelMessenger.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(DecoderDescriptorText.decode("", (byte)116, 65),
              ChannelMessenger.class.getClassLoader()))
          .asType(type));
    } catch (Exception error) {
      throw new RuntimeException(LinkErrorPrefixText.decode("", (byte)116, 69) + name
          + LinkErrorMiddleText.decode("", (byte)116, 69) + type.toString(), error);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String handlerCheckMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ChannelMessenger.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decodeType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String registerCheckMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String unregisterCheckMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Holds lazily linked call sites and handles, or the error that linking raised.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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
