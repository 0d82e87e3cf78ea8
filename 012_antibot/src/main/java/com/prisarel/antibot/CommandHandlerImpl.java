package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CommandHandlerImpl implements CommandHandler {
   private static int defaultVersionIndex;
   private static String[] decryptedStrings;
   private static int subcommandCount;
   private static int typeArrayLength;
   private static int nullValue = Integer.reverse(0);
   private static String[] encryptedStrings;
   private static long version;
   private final CommandDispatcher pluginConfig;
   private static long arrays;
   private static long keySeed;
   private final AntiBotPlugin2 serverConfig;
   private final ProxyServer proxy;

   static {
      defaultVersionIndex = (0 >>> 135 | 0 << -135) & ~0;
      arrays = Long.reverse(-6155381226091503034L);
      version = Long.reverse(-8214565720323784704L);
      typeArrayLength = Integer.reverse(Integer.MIN_VALUE);
      subcommandCount = Integer.reverse(Integer.MIN_VALUE);
      decryptedStrings = new String[typeArrayLength];
      encryptedStrings = new String[subcommandCount];
      initStrings();
   }

   @Override
   public ConnectionInfo[] getProperties() {
      Collection<PluginContainer> plugins = this.proxy.getPluginManager().getPlugins();
      ConnectionInfo[] infos = new ConnectionInfo[plugins.size()];
      int index = nullValue;

      for (PluginContainer container : plugins) {
         PluginDescription description = container.getDescription();
         infos[index++] = new ConnectionInfo(description.getId(), description.getVersion().orElse(decryptedString(defaultVersionIndex, arrays ^ version)), description.getAuthors(), description.getSource().orElse(null));
      }

      return infos;
   }

   @Override
   public boolean containsName(String name) {
      return this.proxy.getPluginManager().isLoaded(name);
   }

   @Override
   public void reload() {
      this.proxy.shutdown();
   }

   @Override
   public Lifecycle findByKey(AbstractCommand<?> command) {
      return new ProxyCommand(this.proxy, command);
   }

   @Generated
   public CommandHandlerImpl(AntiBotPlugin2 serverConfig, ProxyServer proxy, CommandDispatcher pluginConfig) {
      this.serverConfig = serverConfig;
      this.proxy = proxy;
      this.pluginConfig = pluginConfig;
   }

   @Override
   public Collection<PlayerSession> getAll() {
      return this.proxy.getAllPlayers().stream().map(this::findByValue).collect(Collectors.toList());
   }

   @Override
   @Generated
   public CommandDispatcher getDefaultUser() {
      return this.pluginConfig;
   }

   // Bootstrap that links the string call site to a(int, long)
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(CommandHandlerImpl.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder.decode("\u00fb\u011d\u011f\u00ff\u0123\u0142\u013a\u0150\u013c\u010b\u0149\u013f\u014d\u0147\u0110\u0135\u0157\u0156\u014e\u0154\u014e\u0123", (byte) 42, 66), CommandHandlerImpl.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ErrorPrefixDecoder.decode("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u04aa\u0490\u049e\u04ad\u049f\u04af\u04a9\u04a2\u04a6\u0129", (byte) 42, 66) + name + ErrorInfixDecoder.unscramble("\u010d", (byte) 42, 65) + type.toString(), e);
      }
   }

   @Override
   @Nullable
   public EncryptedStrings2 getCached(String name) {
      return this.proxy.getPluginManager().getPlugin(name).map(container -> {
         PluginDescription description = container.getDescription();
         Object instance = container.getInstance().map(value -> value).orElse(container);
         return new EncryptedStrings2(description.getName().orElse(null), description.getVersion().orElse(null), instance);
      }).orElse(null);
   }

   private static void initStrings() {
      try {
         keySeed = 7080975334271469909L;
         long keyBits = keySeed ^ 0x3f1ca6d047c22cb9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), 69, (byte) (14 + 69), (byte) (5 + 42), (byte) (4 + 63), (byte) (20 + 46), (byte) (63 + 4), (byte) (40 + 7), (byte) (72 + 8), (byte) (74 + 1), (byte) (35 + 32), (byte) (46 + 37), (byte) (44 + 9), (byte) (13 + 67), (byte) (38 + 59), (byte) (21 + 79), (byte) (7 + 93), (byte) (19 + 86), (byte) (4 + 106), 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (43 + 26), (byte) (54 + 29)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int slot = 0; slot < count; slot++) {
            switch (slot) {
            case 0:
               encryptedStrings[0] = StringDecoder42.decode("\u00de\u00fc\u00e9\u00c2\u00de\u00c7\u0109\u00c7\u00e4\u00ca\u00e4\u00d5", (byte) 7, 66);
               break;
            case 1:
               encryptedStrings[0] = StringDecoderB3.unscramble("\u00bd\u00f8\u00da\u00fc\u00f7\u00c2\u010c\u00fc\u00dc\u00c9\u00dd\u0103\u0111\u0101\u0108\u010c\u010f\u00f6\u00ed\u0101\u00fb\u00f3\u00e0\u00e1", (byte) 7, 65);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderJ.decode("\u00de\u00f7\u00fd\u0109\u00fc\u00e2\u00fe\u00c7\u00eb\u0106\u0108\u00d1\u00e8\u00eb\u010d\u00ed\u00e4\u00e1\u00e0\u0108\u00ed\u00f3\u00e0\u00e1", (byte) 7, 66);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderF.decode("\u00ff\u00d9\u00c0\u00c6\u00f4\u0107\u00c5\u00fa\u00cc\u010d\u00ec\u010b\u00c9\u00e0\u00f0\u00e8\u00f5\u00c9\u0102\u00ec\u0112\u00f3\u00e0\u00e1", (byte) 7, 66);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyBits = key ^ 0x71L ^ 0x3f1ca6d047c22cb9L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (35 + 33), (byte) (46 + 23), (byte) (55 + 28), (byte) (43 + 4), (byte) (30 + 37), (byte) (29 + 37), (byte) (29 + 38), 47, (byte) (12 + 68), (byte) (65 + 10), (byte) (11 + 56), (byte) (2 + 81), 53, (byte) (79 + 1), (byte) (36 + 61), (byte) (81 + 19), (byte) (10 + 90), (byte) (9 + 96), (byte) (28 + 82), (byte) (85 + 18)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (64 + 5), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.unscramble("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u048a\u0470\u047e\u048d\u047f\u048f\u0489\u0482\u0486", (byte) 26, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyBits >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public PlayerSession findByValue(Object player) {
      return ProxyBotPlayer.of(this.serverConfig, this.proxy, player);
   }

   @Override
   public PlayerSession findByUuid(UUID uuid) {
      return this.proxy.getPlayer(uuid).map(this::findByValue).orElse(null);
   }

   @Override
   public PlayerSession findByExactName(String name) {
      return ProxyBotPlayer.of(this.serverConfig, this.proxy, name);
   }

   @Override
   public <T> T provide() {
      return (T) this.proxy;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Resolves an encrypted string through a lazily linked call site
   private static String decryptedString(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptedStringType()), null);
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
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CommandHandlerImpl.class, "c", bootstrapType()), null);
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

   private static MethodType decryptedStringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Holds a linked value or the error that stopped linking it
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
