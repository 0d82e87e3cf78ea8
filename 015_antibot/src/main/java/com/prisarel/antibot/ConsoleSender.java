package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSender implements StringHandler {

  private static final LegacyComponentSerializer serializer =
      LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
  private static final int cacheSize = 1;
  private static final int stringCount = 1;
  private static final String[] encryptedStrings = new String[stringCount];
  private static final String[] decryptedCache = new String[cacheSize];

  private static long maskC;
  private static final int minLength = 2;
  private static final int checkIndex = 0;
  // commands may be given with a leading slash
  private static final int cipherKey = '/';
  private static final int prefixLength = 1;
  private static final int keyE = 0;
  private static final int maskF = -1;
  private static final long cipherSeed = Long.reverse(-4728164525487868452L);

  static {
    initStrings();
  }

  private final ProxyServer proxy;
  private final ConsoleCommandSource source;

  @Override
  public boolean isKnown(String alias) {
    return source.hasPermission(alias);
  }

  @Override
  public void log(String message) {
    source.sendMessage(serializer.deserialize(message));
  }

  @Override
  public void handle(String command) {
    if (command.length() >= minLength && command.charAt(checkIndex) == cipherKey) {
      command = command.substring(prefixLength);
    }
    proxy.getCommandManager().executeImmediatelyAsync(source, command);
  }

  @Override
  public String getName() {
    return siteCall(keyE & maskF, cipherSeed);
  }

  public static ConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
    return new ConsoleSender(proxy, source);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T resolve() {
    return (T) source;
  }

  // bootstrap method: binds the call site to the static method a(int, long)
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  ConsoleSender.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringDecoderI.decode("", (byte) 86, 69),
                      ConsoleSender.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoderD.decode("", (byte) 86, 69) + name + StringDecoderE.decode("", (byte) 86, 67) + type.toString(), e);
    }
  }

  private static void initStrings() {
    try {
      maskC = 4299967171967337991L;
      long currentKey = maskC ^ 0x4d640c98441d8212L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] key = new byte[8];
      key[0] = (byte) (currentKey >>> 56);
      for (int i = 1; i < 8; i++) {
        key[i] = (byte) ((currentKey << i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

      int count = 1;
      for (int i = 0; i < count; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = StringDecoderP.decode("", (byte) 65, 70);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderNine.decode("", (byte) 65, 68);
            break;
          case 2:
            encryptedStrings[0] = StringDecoderE.decodeSecondary("", (byte) 65, 66);
            break;
          case 4:
            encryptedStrings[0] = StringDecoder16.decode("", (byte) 65, 65);
            break;
        }
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  // invokes a(int, long) through the call site created by c on first use
  private static String siteCall(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "", callSiteType()), null);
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

  private static MethodHandle bootstrap() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle handle =
            MethodHandles.lookup()
                .findStatic(
                    ConsoleSender.class,
                    "",
                    MethodType.methodType(
                        Object.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class));
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType callSiteType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  // decrypts the string at the given index and caches it
  private static String a(int type, long id)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    long currentKey = id ^ 0x7aL ^ 0x4d640c98441d8212L;

    if (decryptedCache[type] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoderG.decode("", (byte) 102, 70));
      }

      byte[] key = new byte[8];
      key[0] = (byte) (currentKey >>> 56);
      for (int k = 1; k < 8; k++) {
        key[k] = (byte) ((currentKey << k * 8) >>> 56);
      }

      DESKeySpec dks = new DESKeySpec(key);
      SecretKey desKey = keyFactory.generateSecret(dks);

      IvParameterSpec spec = new IvParameterSpec(new byte[8]);
      cipher.init(Cipher.DECRYPT_MODE, desKey, spec);

      byte[] decoded = Base64.getDecoder().decode(encryptedStrings[type]);
      String decrypted = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
      decryptedCache[type] = decrypted;
    }

    return decryptedCache[type];
  }

  private static final class Linkage {
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage next = new Linkage(value, error);
      cells.compareAndSet(index, null, next);
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    @SuppressWarnings("unused")
    static Object constant(MethodHandle output, Object... input) {
      try {
        MethodType type = output.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) input[2]).invoke(output.invokeWithArguments(input));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object site(MethodHandle output, Object... input) {
      try {
        Object site = output.invokeWithArguments(input);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(input[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {

        LinkageError next = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          next = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          next = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          next = new NoSuchFieldError(e.getMessage());
        }
        next.initCause(e.getCause() == null ? e : e.getCause());
        return next;
      }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
