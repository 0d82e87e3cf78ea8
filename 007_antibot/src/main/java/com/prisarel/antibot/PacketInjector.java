package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PacketInjector implements PacketHandler2 {

    final AntiBotContext pluginContext;
    final boolean supported = BotDetectionState.isAntiBotActive();
    protected volatile boolean disabled;
    InjectorSettings injectorSettings;

    private final List<Channel> injectedChannels = Lists.newArrayList();
    private ChannelInboundHandlerAdapter packetHandler;
    ChannelInitializer<Channel> connectionListener;
    ChannelInitializer<Channel> handshakeListener;
    private List<Object> connectionFutures;

    private static final Field bukkitServerField;
    private static final Field playerHandleField;
    private static final Field playerConnectionField;
    private static final Field networkManagerChannelField;
    private static final Field serverConnectionField;
    private static final Method getConnectionsMethod;

    public static final Class<?> nmsPlayerClass;
    private static final Class<?> nmsServerClass;
    private static final Class<?> networkManagerClass;

    private static long cipherSeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
      decryptedStrings = new String[29];
      encryptedStrings = new String[29];
      initEncryptedStrings();
      if (PlayerReflection.playerClass == null) {
         throw new RuntimeException(decryptSite0(11, Long.reverse(1389958098194804387L)));
      } else if (PlayerReflection.targetClass == null) {
         throw new RuntimeException(decryptSite1(12, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
      } else if (PlayerReflection.connectionClass == null) {
         throw new RuntimeException(decryptSite2(13, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
      } else {
         String[] names = new String[3];
         names[0] = decryptSite3(14, Long.reverse(1389958098194804387L));
         names[1] = decryptSite4(15, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L));
         names[2] = decryptSite5(16, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L));
         nmsPlayerClass = PlayerReflection.findFirstClass(names);
         if (nmsPlayerClass == null) {
            throw new RuntimeException(decryptSite6(17, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
         } else {
            String[] names1 = new String[2];
            names1[0] = decryptSite7(18, Long.reverse(1389958098194804387L));
            names1[1] = decryptSite8(19, Long.reverse(1389958098194804387L));
            nmsServerClass = PlayerReflection.findFirstClass(names1);
            if (nmsServerClass == null) {
               throw new RuntimeException(decryptSite9(20, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
            } else {
               // Fallback lookup: a public return type of the server class whose only constructor takes the server
               // and which declares a method taking (InetAddress, int).
               Callable<Class<?>> finder = () -> {
                  if (PlayerReflection.serverClass == null) {
                     throw new RuntimeException(decryptSite10(10, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
                  } else {
                     return Arrays.stream(PlayerReflection.serverClass.getDeclaredMethods()).filter((method) -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType).filter((Class<?> c) -> c.getConstructors().length == 1).filter((Class<?> c) -> {
                        Parameter[] parameters = c.getConstructors()[0].getParameters();
                        return parameters.length == 1 && parameters[0].getType().equals(PlayerReflection.serverClass);
                     }).filter((Class<?> c) -> Arrays.stream(c.getDeclaredMethods()).anyMatch((method) -> {
                        Class<?>[] parameterTypes = method.getParameterTypes();
                        Class<?>[] expected = new Class[]{InetAddress.class, Integer.TYPE};
                        return Arrays.equals(parameterTypes, expected);
                     })).findFirst().orElse(null);
                  }
               };
               String[] names2 = new String[2];
               names2[0] = decryptSite11(21, Long.reverse(1389958098194804387L));
               names2[1] = decryptSite12(22, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L));
               networkManagerClass = PlayerReflection.findClass(finder, names2);
               if (networkManagerClass == null) {
                  throw new RuntimeException(decryptSite13(23, Long.reverse(1389958098194804387L)));
               } else {
                  Field field = ReflectionHelper.findField(PlayerReflection.playerClass, PlayerReflection.targetClass, 0);
                  if (field == null) {
                     throw new RuntimeException(decryptSite14(24, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
                  } else {
                     playerHandleField = field;
                     if ((field = ReflectionHelper.findField(PlayerReflection.targetClass, nmsPlayerClass, 0)) == null && (field = ReflectionHelper.findField(PlayerReflection.targetClass.getSuperclass(), nmsPlayerClass, 0)) == null) {
                        throw new RuntimeException(decryptSite15(25, Long.reverse(1389958098194804387L)));
                     } else {
                        playerConnectionField = field;
                        if ((field = ReflectionHelper.findField(nmsPlayerClass, Channel.class, 0)) == null) {
                           throw new RuntimeException(decryptSite16(26, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
                        } else {
                           networkManagerChannelField = field;
                           if ((field = ReflectionHelper.findField(PlayerReflection.connectionClass, nmsServerClass, 0)) == null) {
                              throw new RuntimeException(decryptSite17(27, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
                           } else {
                              bukkitServerField = field;
                              if ((field = ReflectionHelper.findField(nmsServerClass, networkManagerClass, 0)) == null) {
                                 throw new RuntimeException(decryptSite18(28, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
                              } else {
                                 serverConnectionField = field;
                                 getConnectionsMethod = ReflectionHelper.findMethod(networkManagerClass, null, List.class, new Class[]{networkManagerClass});
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   public Channel getChannel(Player player) {
      try {
         Object nmsPlayer = playerHandleField.get(PlayerReflection.getNmsPlayer(player));
         Object playerConnection = playerConnectionField.get(nmsPlayer);
         return (Channel)networkManagerChannelField.get(playerConnection);
      } catch (ReflectiveOperationException exception) {
         throw new RuntimeException(decryptSite19(4, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)) + player, exception);
      }
   }

    private void removeHandlers() {
        if (packetHandler == null) return;
        for (Channel channel : injectedChannels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipeline.remove(packetHandler);
                } catch (NoSuchElementException ignored) {
                }
            });
        }
    }

    @Override
    public void injectHandler(Channel channel, PipelineContext settings) {
        channel.pipeline()
                .addAfter(decryptSite20(5, Long.reverse(1389958098194804387L)), decryptSite21(6, Long.reverse(1389958098194804387L)), new ByteCounterHandler(settings));
    }

    @Override
    public void onRetry() {
        this.injectorSettings = new InjectorSettings(pluginContext.getServiceLocator(), pluginContext.getCaptchaRunner(), pluginContext.getSettings(), pluginContext.getEventRegistry(), pluginContext.getCaptchaTask());
        AntiBotFilter filter = pluginContext.getCaptchaLogger();
        pluginContext.registerListener(new JoinListener(this, filter), new ListenerOption[0]);
        try {
            injectExistingChannels();
        } catch (Exception e) {
            ErrorLogger.info(decryptSite22(0, Long.reverse(1389958098194804387L)), new Object[0]);
            pluginContext.scheduler(false).execute(() -> {
                try {
                    injectExistingChannels();
                    ErrorLogger.info(decryptSite23(8, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)), new Object[0]);
                } catch (ReflectiveOperationException e1) {
                    ErrorLogger.warning(decryptSite24(9, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)), new Object[0]);
                }
            });
        }
    }

    @Override
    public void onOpen() {
        if (!this.disabled) {
            this.disabled = true;

            for (Player player : AntiBotUtil.onlinePlayers()) {
                Channel channel = this.getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.toMap().keySet().stream().filter((s) -> s.startsWith(decryptSite25(7, Long.reverse(1389958098194804387L)))).forEach(pipeline::remove);
                });
            }

            this.removeHandlers();
        }
    }

   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(PacketInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeZeta("", (byte)49, 70), PacketInjector.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(LinkErrorDecoder.decodeDelta("", (byte)49, 68) + name + StringDecoderF.decodeEpsilon("", (byte)49, 69) + type.toString(), exception);
      }
   }

    private void createListeners() {
        connectionListener = new ConnectionListener(this);
        handshakeListener = new ChannelPipelineInitializer(this);
        packetHandler = new AntiBotHandler2(this);
    }

    private void injectExistingChannels() throws ReflectiveOperationException {
        Object server = bukkitServerField.get(Bukkit.getServer());
        Object serverConnection = serverConnectionField.get(server);
        boolean searching = true;

        if (getConnectionsMethod != null) {
            connectionFutures = (List<Object>) getConnectionsMethod.invoke(null, serverConnection);
        }

        createListeners();

        // Walks the List fields of the server connection until one holds the listening channel futures.
        int index = 0;
        while (searching) {
            Field field = ReflectionHelper.findField(serverConnection.getClass(), List.class, index);
            if (field == null) {
                throw new RuntimeException(decryptSite26(1, Long.reverse(1389958098194804387L)) + index + decryptSite27(2, Long.reverse(1389958098194804387L)) + serverConnection.getClass().getCanonicalName() + decryptSite28(3, Long.reverse(-2933497544080871773L) ^ Long.reverse(-4323455642275676160L)));
            }

            for (Object future : (List<Object>) field.get(serverConnection)) {
                if (!(future instanceof ChannelFuture)) break;
                Channel channel = ((ChannelFuture) future).channel();
                this.injectedChannels.add(channel);
                ChannelPipeline pipeline = channel.pipeline();
                pipeline.addFirst(packetHandler);
                searching = false;
            }
            index++;
        }
    }

   private static void initEncryptedStrings() {
      try {
         cipherSeed = -4218700885771398421L;
         long seed = cipherSeed ^ 0xf53f108f27e5b915L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivParameterSpec);
         int count = 1;

         for(int i1 = 0; i1 < count; ++i1) {
            switch(i1) {
            case 0:
               PacketInjector.encryptedStrings[0] = StringDecoder7.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[1] = StringDecoder7.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[2] = StringDecoderA.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[3] = ConfigTextDecoder.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[4] = CipherStringsTheta.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[5] = CipherTextDecoderOne.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[6] = CipherTextDecoderOne.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[7] = StringDecoderA.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[8] = TextDecoderC.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[9] = StringDecoder8.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[10] = StringDecoder7.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[11] = StringDecryptorD.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[12] = StringDecoder2.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[13] = CipherStringsTheta.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[14] = CipherStringsTheta.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[15] = StringDecoderC.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[16] = StringDecoderJ.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[17] = StringDecoderA2.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[18] = StringDecoder1.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[19] = StringDecoderH.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[20] = CipherTextDecoderOne.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[21] = StringDecoder16.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[22] = CipherTextDecoderOne.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[23] = StringDecoder1.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[24] = StringDecoderA.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[25] = LookupStringDecoder.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[26] = LookupStringDecoder.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[27] = StringDecoder7.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[28] = StringDecoder8.decodeAlpha("", (byte)93, 65);
               break;
            case 1:
               PacketInjector.encryptedStrings[0] = StringDecoderA2.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[1] = ConfigTextDecoder.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[2] = ChatMessageTable.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[3] = StringDecoder5.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[4] = StringDecoder17.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[5] = StringDecoder16.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[6] = CipherStringsTheta.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[7] = StringDecoder7.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[8] = StringDecryptorD.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[9] = ChatMessageTable.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[10] = StringDecoder7.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[11] = CipherStringsTheta.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[12] = StringDecoderD2.decodeDelta("", (byte)93, 68);
               PacketInjector.encryptedStrings[13] = StringDecoderF.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[14] = TextDecoderC.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[15] = CipherStringsTheta.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[16] = StringDecoder16.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[17] = CipherStringsDelta.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[18] = StringDecoderJ.decodeAlpha("", (byte)93, 65);
               PacketInjector.encryptedStrings[19] = StringDecoderA2.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[20] = TextDecoderC.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[21] = StringDecoder2.decodeEpsilon("", (byte)93, 69);
               PacketInjector.encryptedStrings[22] = StringDecoder16.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[23] = StringDecoderD.decodeZeta("", (byte)93, 70);
               PacketInjector.encryptedStrings[24] = StringDecoderH.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[25] = StringDecoderJ.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[26] = ErrorMessageDecoder.decodeBeta("", (byte)93, 66);
               PacketInjector.encryptedStrings[27] = StringDecoder.decodeGamma("", (byte)93, 67);
               PacketInjector.encryptedStrings[28] = StringDecoderH.decodeAlpha("", (byte)93, 65);
               break;
            case 2:
               PacketInjector.encryptedStrings[0] = TextDecoderC.decodeDelta("", (byte)93, 68);
               break;
            case 4:
               PacketInjector.encryptedStrings[0] = StringDecoderH.decodeEpsilon("", (byte)93, 69);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Looked up by name from bootstrap().
   private static String a(int index1, long index2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = index2 ^ 0x23L ^ 0xf53f108f27e5b915L;
      if (decryptedStrings[index1] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(StringDecoderH.decodeEpsilon("", (byte)103, 69));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivParameterSpec);
         byte[] encryptedData = Base64.getDecoder().decode(encryptedStrings[index1]);
         byte[] decryptedData = cipher.doFinal(encryptedData);
         decryptedStrings[index1] = new String(decryptedData, StandardCharsets.UTF_8);
      }

      return decryptedStrings[index1];
   }

   @Generated
   public PacketInjector(AntiBotContext pluginContext) {
      this.pluginContext = pluginContext;
   }

    // Each decryptSite call links once to a(int, long) through bootstrap() and caches the call site.
    private static String decryptSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketInjector.class, "", bootstrapType()),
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite15(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite16(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite17(int p0, long p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite18(int p0, long p1) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite19(int p0, long p1) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite20(int p0, long p1) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite21(int p0, long p1) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite22(int p0, long p1) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite23(int p0, long p1) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite24(int p0, long p1) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite25(int p0, long p1) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite26(int p0, long p1) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite27(int p0, long p1) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite28(int p0, long p1) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(30);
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
