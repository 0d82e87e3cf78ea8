package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@SuppressWarnings("unused")
public class VelocityPluginBridge implements AntiBotListener {
  private static long keyB = Long.reverse(-1777149472348055175L);
  private static long keyD = Long.reverse(-576460752303423488L);

  final AbstractAntibotBootstrap plugin;
  private static long keyC;
  private static int cacheSize;
  private static int encodedSize;
  private static int keyA = Integer.reverse(0);
  private static long keyK;
  private static int channelIndex;
  private static String[] decodedStrings;
  private static String[] encodedStrings;
  private static long keyG = Long.reverse(-576460752303423488L);
  private static long keyF = Long.reverse(-1777149472348055175L);
  private static int hideFlag = Integer.reverse(0);
  private static long keyN;
  private static int channelMask = Integer.reverse(-1);
  private static int keyP;
  private static int keyE = Integer.reverse(Integer.MIN_VALUE);
  private static long keyQ;
  private static int enabledFlag = Integer.reverse(0);
  private static int keyL;
  private static int keyM;


  static {
    keyN = Long.reverse(2258075793775909241L);
    keyP = 4;
    keyL = Integer.reverse(-1073741824);
    keyM = Integer.reverse(-1);
    keyQ = Long.reverse(2258075793775909241L);
    keyK = Long.reverse(2258075793775909241L);
    channelIndex = 2;

    cacheSize = 5;
    encodedSize = 5;
    decodedStrings = new String[cacheSize];
    encodedStrings = new String[encodedSize];

    initDecryptTable();
  }

  private static void initDecryptTable() {
    try {
      keyC = -7017778245310190873L;
      long keyIndex = keyC ^ 0xffa7a962b0ca98faL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyIndex >>> 56);

      for (int j = 1; j < 8; ++j)
        keyBytes[j] = (byte) (keyIndex << j * 8 >>> 56);

      cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int k = 1;
      for (int l = 0; l < k; l++) {
        switch (l) {
          case 0:
            encodedStrings[0] = com.prisarel.antibot.LiteralDecoderTwo.decode("", (byte) 92, 65);
            encodedStrings[1] = CipherDecoder.expand("", (byte) 92, 68);
            encodedStrings[2] = com.prisarel.antibot.StringDecoderF4.translate("", (byte) 92, 70);
            encodedStrings[3] = com.prisarel.antibot.StringDecoderD.resolve("", (byte) 92, 66);
            encodedStrings[4] = com.prisarel.antibot.StringDecoderC4.restore("", (byte) 92, 69);
            break;
          case 1:
            encodedStrings[0] = com.prisarel.antibot.StringDecoderC.decode("", (byte) 92, 65);
            encodedStrings[1] = com.prisarel.antibot.ChatStrings.restore("", (byte) 92, 69);
            encodedStrings[2] = com.prisarel.antibot.StringDecoderC.expand("", (byte) 92, 68);
            encodedStrings[3] = com.prisarel.antibot.StringDecoderF2.expand("", (byte) 92, 68);
            encodedStrings[4] = com.prisarel.antibot.StringDecoderC4.restore("", (byte) 92, 69);
            break;
          case 2:
            encodedStrings[0] = com.prisarel.antibot.ChatStrings.restore("", (byte) 92, 69);
            break;
          case 4:
            encodedStrings[0] = com.prisarel.antibot.StringDecoderA.translate("", (byte) 92, 70);
            break;
          default:
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  @Override
  public void enable() {
    this.plugin.enable();
  }

  @Override
  public void reportServers() {
    try {
      Collection<RegisteredServer> servers = this.plugin.getServer().getAllServers();
      if (servers != null && !servers.isEmpty()) {
        List<String> inputNames = servers.stream().map((server) -> {
          ServerInfo info = server.getServerInfo();
          return info.getName() + decrypt0(keyP, keyQ) + info.getAddress();
        }).collect(Collectors.toList());
        this.plugin.context.getServices().getReporter().report(decrypt3(channelIndex & channelMask, keyK), String.join(decrypt4(keyL & keyM, keyN), inputNames));
      }
    } catch (NoSuchMethodError ignored) {
    }
  }

  @Override
  public void reload() {
    this.plugin.reload();
  }

  @Override
  public void disable() {
    this.plugin.disable();
  }

  @Override
  public void shutdown() {
    this.plugin.shutdown();
  }

  @Override
  public StorageProvider createStorageProvider() {
    return new ConfigAdapter(this);
  }

  @Override
  public StorageTarget[] getStorageTargets() {
    return this.plugin.getStorageTargets();
  }

  @Override
  public EntityRegistry createPlatform() {
    ProxyServer proxyServer = this.plugin.getServer();
    return new VelocityPlatform(proxyServer, ProxyConsoleSender.create(proxyServer, proxyServer.getConsoleCommandSource()));
  }

  @Override
  public MessageHandler createMessageHandler() {
    return new PluginInfoAdapter(this.plugin);
  }

  @Override
  public PluginModule createCommandBlocker() {
    return new BotCommandBlocker(this.plugin);
  }

  @Override
  public PluginModule createSessionListener() {
    return new PlayerSessionListener(this.plugin.getServer());
  }

  @Override
  public StringDecryptor getVersionInfo() {
    ProxyVersion version = this.plugin.getServer().getVersion();
    return new StringDecryptor(version.getName(), version.getVersion(), version.getVersion() + decrypt1(keyA, keyB ^ keyD) + version.getVendor() + decrypt2(keyE, keyF ^ keyG), PlatformDefaults.versionFlag, hideFlag != 0);
  }

  @Override
  public boolean checkPlayer(String playerName) {
    return enabledFlag != 0;
  }

  @Override
  public TaskScheduler createScheduler() {
    return new VelocityTaskScheduler(this.plugin.getPluginInstance());
  }

  // Links every call site to the static method "a" below
  private static Object bootstrap(MethodHandles.Lookup lk, String dynamicName, MethodType invokeDynamicType) {
    try {
      Class<?> invokerClass = VelocityPluginBridge.class;
      String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
      MethodType staticType = MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoderB.decode("", (byte) 44, 65), invokerClass.getClassLoader());
      MethodHandle staticHandle = lk.findStatic(invokerClass, methodName, staticType);
      return new MutableCallSite(staticHandle.asType(invokeDynamicType));
    } catch (Exception e) {
      throw new RuntimeException(com.prisarel.antibot.StringDecoderD.unwrap("", (byte) 44, 67) + dynamicName + com.prisarel.antibot.LiteralDecoderTwo.resolve("", (byte) 44, 66) + invokeDynamicType.toString(), e);
    }
  }

  // Looked up by name from bootstrap; decrypts and caches one entry of the table
  private static String a(int cacheIndex, long keyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long longKey = keyId ^ 31L ^ 0xffa7a962b0ca98faL;
    if (decodedStrings[cacheIndex] == null) {
      SecretKeyFactory sKF;
      Cipher dC;
      try {
        dC = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        sKF = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        String msg = com.prisarel.antibot.ErrorDecoder.restore("", (byte) 2, 69);
        throw new RuntimeException(msg);
      }

      byte[] ke = new byte[8];
      ke[0] = (byte) (longKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        ke[i] = (byte) (longKey << i * 8 >>> 56);
      }

      dC.init(2, sKF.generateSecret(new DESKeySpec(ke)), new IvParameterSpec(new byte[8]));
      decodedStrings[cacheIndex] = new String(dC.doFinal(Base64.getDecoder().decode(encodedStrings[cacheIndex])), StandardCharsets.UTF_8);
    }

    return decodedStrings[cacheIndex];
  }

  private static String decrypt1(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
            MethodHandles.lookup().findStatic(VelocityPluginBridge.class, "", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
  }

  private static String decrypt2(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String decrypt0(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String decrypt3(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String decrypt4(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily linked call sites and handles, one cell each, keeping either the value or the linkage error
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
