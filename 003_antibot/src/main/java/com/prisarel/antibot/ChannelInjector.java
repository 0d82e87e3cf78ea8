package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChannelInjector
implements ChannelInjector2 {
    private static int intConst1;
    private static int intConst2;
    private static final Field channelField;
    private static long longConst4;
    private static int intConst5;
    private static int intConst6;
    private static int intConst7;
    private static long longConst8;
    private static final Class<?> handlerClass;
    private static int intConst10;
    private static int intConst11;
    private static long longConst12;
    private static int intConst13;
    private static int intConst14;
    private final List<Channel> channels = Lists.newArrayList();
    private static int intConst16;
    private static long longConst17;
    final boolean enabled = BotDetector.isSuspicious();
    private static long longConst19;
    private static long longConst20;
    private static int intConst21;
    final AntiBotPlugin pluginContext;
    private static int intConst23;
    private static int intConst24;
    private static int intConst25;
    private static int intConst26;
    private static int intConst27;
    private static long longConst28;
    private static int intConst29;
    private static int intConst30;
    private static int intConst31;
    private static long longConst32;
    private static int intConst33;
    private static long longConst34;
    private static final Field playerConnectionField;
    private static int intConst36;
    private static int intConst37;
    private static int intConst38;
    private static int intConst39;
    private static long longConst40;
    private static int intConst41;
    private static int intConst42;
    private static int intConst43;
    private static int intConst44;
    private static long longConst45;
    private static int intConst46;
    private static int intConst47;
    private static long longConst48;
    private static int intConst49;
    private static long longConst50;
    private static int intConst51;
    private static int intConst52;
    private static long longConst53;
    private static long longConst54;
    private static int intConst55;
    private static long longConst56;
    ChannelInitializer<Channel> pipelineInitializer;
    private static int intConst58;
    private static int intConst59;
    ChannelInitializer<Channel> connectInitializer;
    private static String[] decodedStrings;
    private static int intConst62;
    private static long longConst63;
    public static final Class<?> serverClass;
    private static int intConst65;
    private static long longConst66;
    private static int intConst67;
    private static int zeroInt = (0 >>> 41 | 0 << -41) & ~0;
    private static long longConst69;
    private static long longConst70;
    private static int intConst71;
    private static int intConst72;
    private static int intConst73;
    private static int intConst74;
    private static long longConst75;
    private static int intConst76;
    private List<Object> connectionList;
    private static long longConst78;
    private static int intConst79;
    private static int intConst80;
    private static int intConst81;
    private static int intConst82;
    private static long longConst83;
    private static final Field serverConnectionField;
    private static final Field networkManagerField;
    private static long longConst86;
    private static long longConst87;
    private static int intConst88;
    private static int intConst89;
    private static int intConst90;
    private static long longConst91;
    private static int intConst92;
    private static long longConst93;
    private static int intConst94;
    private static int intConst95;
    private static String[] config;
    private static long longConst97;
    private static int intConst98;
    private static long longConst99;
    private static int intConst100;
    private static long longConst101;
    private static int intConst102;
    private static int intConst103;
    private static long longConst104;
    private static int intConst105;
    private static int intConst106;
    private static int intConst107;
    private static int intConst108;
    private static int intConst109;
    private static long longConst110;
    private static long longConst111;
    private static int intConst112;
    private static int intConst113;
    private static long longConst114;
    private static int intConst115;
    protected volatile boolean shutdownStarted;
    private static long longConst117;
    private static final Field serverField;
    private static long longConst119;
    private static int intConst120;
    private static long longConst121;
    ProxyProtocolGuard injectionContext;
    private static long longConst123;
    private static int intConst124;
    private static int intConst125;
    private static int intConst126;
    private static int intConst127;
    private ChannelInboundHandlerAdapter pipelineHandler;
    private static long longConst129;
    private static int intConst130;
    private static final Method listFinderMethod;
    private static long longConst132;
    private static long longConst133;
    private static int intConst134;
    private static int intConst135;
    private static long longConst136;
    private static long longConst137;
    private static int intConst138;
    private static int intConst139;
    private static int intConst140;
    private static final Class<?> craftServerClass;
    private static int intConst142;
    private static long longConst143;
    private static int intConst144;
    private static int intConst145;
    private static long cachedKey;
    private static long longConst147;
    private static int intConst148;

    static {
        intConst2 = 0 >>> 18 | 0 << ~18 + 1;
        intConst13 = (-1 >>> 167 | -1 << -167) & ~0;
        longConst87 = Long.reverse(4494311508689709895L);
        intConst138 = (0 >>> 25 | 0 << -25) & ~0;
        intConst72 = (0 >>> 112 | 0 << -112) & ~0;
        intConst112 = (1 >>> 160 | 1 << ~160 + 1) & ~0;
        intConst120 = (268435456 >>> 220 | 268435456 << -220) & ~0;
        intConst59 = Integer.reverse(Integer.MIN_VALUE);
        intConst127 = Integer.reverse(0);
        intConst82 = Integer.reverse(0);
        intConst51 = Integer.reverse(Integer.MIN_VALUE);
        longConst45 = Long.reverse(-2567332707027227833L);
        longConst114 = Long.reverse(-2161727821137838080L);
        intConst106 = Integer.reverse(1073741824);
        intConst90 = Integer.reverse(-1);
        longConst20 = Long.reverse(4494311508689709895L);
        intConst27 = Integer.reverse(-1073741824);
        longConst101 = Long.reverse(-2567332707027227833L);
        longConst34 = Long.reverse(-2161727821137838080L);
        intConst16 = Integer.reverse(Integer.MIN_VALUE);
        intConst102 = Integer.reverse(0);
        intConst33 = Integer.reverse(0);
        intConst74 = 4096 >>> 170 | 4096 << ~170 + 1;
        longConst50 = Long.reverse(-2567332707027227833L);
        longConst117 = Long.reverse(-2161727821137838080L);
        intConst107 = Integer.reverse(-1610612736);
        longConst121 = Long.reverse(-2567332707027227833L);
        longConst147 = Long.reverse(-2161727821137838080L);
        intConst55 = 3 >>> 191 | 3 << -191;
        longConst63 = Long.reverse(-2567332707027227833L);
        longConst40 = Long.reverse(-2161727821137838080L);
        intConst144 = 1835008 >>> 50 | 1835008 << ~50 + 1;
        intConst44 = (-1 >>> 234 | -1 << ~234 + 1) & ~0;
        longConst123 = Long.reverse(4494311508689709895L);
        intConst5 = (Integer.MIN_VALUE >>> 60 | Integer.MIN_VALUE << ~60 + 1) & ~0;
        longConst137 = Long.reverse(-2567332707027227833L);
        longConst66 = Long.reverse(-2161727821137838080L);
        intConst108 = Integer.reverse(0);
        intConst76 = Integer.reverse(-1879048192);
        longConst54 = Long.reverse(-2567332707027227833L);
        longConst12 = Long.reverse(-2161727821137838080L);
        intConst67 = Integer.reverse(0);
        intConst10 = Integer.reverse(1342177280);
        longConst17 = Long.reverse(-2567332707027227833L);
        longConst133 = Long.reverse(-2161727821137838080L);
        intConst135 = 512 >>> 232 | 512 << -232;
        intConst7 = 0 >>> 255 | 0 << -255;
        intConst46 = (16 >>> 100 | 16 << ~100 + 1) & ~0;
        intConst43 = Integer.reverse(0);
        intConst25 = Integer.reverse(Integer.MIN_VALUE);
        intConst80 = Integer.reverse(0);
        intConst14 = 131072 >>> 177 | 131072 << -177;
        intConst94 = (0 >>> 6 | 0 << -6) & ~0;
        intConst31 = (1048576 >>> 148 | 1048576 << -148) & ~0;
        intConst1 = Integer.reverse(Integer.MIN_VALUE);
        intConst92 = Integer.reverse(0);
        intConst100 = Integer.reverse(-1207959552);
        intConst58 = 464 >>> 100 | 464 << -100;
        intConst145 = Integer.reverse(-805306368);
        longConst97 = Long.reverse(4494311508689709895L);
        intConst39 = (1610612736 >>> 219 | 1610612736 << -219) & ~0;
        longConst53 = Long.reverse(-2567332707027227833L);
        longConst28 = Long.reverse(-2161727821137838080L);
        intConst47 = (-2147483642 >>> 95 | -2147483642 << ~95 + 1) & ~0;
        longConst83 = Long.reverse(-2567332707027227833L);
        longConst75 = Long.reverse(-2161727821137838080L);
        intConst134 = (3145728 >>> 244 | 3145728 << ~244 + 1) & ~0;
        intConst52 = (0 >>> 111 | 0 << -111) & ~0;
        intConst125 = 28 >>> 129 | 28 << ~129 + 1;
        longConst143 = Long.reverse(-2567332707027227833L);
        longConst104 = Long.reverse(-2161727821137838080L);
        intConst79 = (4096 >>> 108 | 4096 << ~108 + 1) & ~0;
        intConst89 = 503316480 >>> 89 | 503316480 << ~89 + 1;
        longConst48 = Long.reverse(-2567332707027227833L);
        longConst110 = Long.reverse(-2161727821137838080L);
        intConst142 = (67108864 >>> 89 | 67108864 << -89) & ~0;
        intConst6 = Integer.reverse(134217728);
        longConst111 = Long.reverse(-2567332707027227833L);
        longConst19 = Long.reverse(-2161727821137838080L);
        intConst95 = Integer.reverse(-2013265920);
        longConst129 = Long.reverse(-2567332707027227833L);
        longConst132 = Long.reverse(-2161727821137838080L);
        intConst42 = 1073741824 >>> 93 | 1073741824 << -93;
        intConst65 = (0 >>> 135 | 0 << ~135 + 1) & ~0;
        intConst81 = (1073741826 >>> 93 | 1073741826 << ~93 + 1) & ~0;
        intConst37 = Integer.reverse(-1);
        longConst56 = Long.reverse(4494311508689709895L);
        intConst115 = (16384 >>> 14 | 16384 << ~14 + 1) & ~0;
        intConst148 = (622592 >>> 15 | 622592 << ~15 + 1) & ~0;
        longConst136 = Long.reverse(-2567332707027227833L);
        longConst93 = Long.reverse(-2161727821137838080L);
        intConst26 = (163840 >>> 77 | 163840 << ~77 + 1) & ~0;
        intConst29 = Integer.reverse(-1);
        longConst86 = Long.reverse(4494311508689709895L);
        intConst124 = 1 >>> 223 | 1 << -223;
        intConst30 = 0 >>> 177 | 0 << ~177 + 1;
        intConst113 = (22020096 >>> 212 | 22020096 << ~212 + 1) & ~0;
        intConst41 = Integer.reverse(-1);
        longConst91 = Long.reverse(4494311508689709895L);
        intConst109 = Integer.reverse(Integer.MIN_VALUE);
        intConst98 = Integer.reverse(1744830464);
        longConst99 = Long.reverse(-2567332707027227833L);
        longConst78 = Long.reverse(-2161727821137838080L);
        intConst88 = 184 >>> 3 | 184 << ~3 + 1;
        longConst119 = Long.reverse(4494311508689709895L);
        intConst130 = Integer.reverse(0);
        intConst73 = 402653184 >>> 216 | 402653184 << ~216 + 1;
        longConst70 = Long.reverse(4494311508689709895L);
        intConst105 = (0 >>> 22 | 0 << ~22 + 1) & ~0;
        intConst36 = Integer.reverse(0);
        intConst23 = Integer.reverse(-1744830464);
        longConst32 = Long.reverse(4494311508689709895L);
        intConst49 = Integer.reverse(0);
        intConst21 = (208 >>> 163 | 208 << ~163 + 1) & ~0;
        intConst140 = (-1 >>> 239 | -1 << -239) & ~0;
        longConst4 = Long.reverse(4494311508689709895L);
        intConst38 = 0 >>> 20 | 0 << ~20 + 1;
        intConst103 = (-1073741818 >>> 94 | -1073741818 << -94) & ~0;
        intConst11 = (-1 >>> 210 | -1 << ~210 + 1) & ~0;
        longConst69 = Long.reverse(4494311508689709895L);
        intConst24 = (0 >>> 139 | 0 << -139) & ~0;
        intConst71 = Integer.reverse(939524096);
        intConst126 = Integer.reverse(-1);
        longConst8 = Long.reverse(4494311508689709895L);
        intConst62 = Integer.reverse(Integer.MIN_VALUE);
        intConst139 = (0 >>> 204 | 0 << -204) & ~0;
        decodedStrings = new String[intConst100];
        config = new String[intConst58];
        ChannelInjector.initEncryptedStrings();
        if (PlayerReflection.playerHandleClass == null) {
            throw new RuntimeException(ChannelInjector.lookupString0(intConst145, longConst97));
        }
        if (PlayerReflection.playerConnectionClass == null) {
            throw new RuntimeException(ChannelInjector.lookupString1(intConst39, longConst53 ^ longConst28));
        }
        if (PlayerReflection.craftServerClass == null) {
            throw new RuntimeException(ChannelInjector.lookupString2(intConst47, longConst83 ^ longConst75));
        }
        String[] managerNames = new String[intConst134];
        managerNames[intConst52] = ChannelInjector.lookupString3(intConst125, longConst143 ^ longConst104);
        managerNames[intConst79] = ChannelInjector.lookupString4(intConst89, longConst48 ^ longConst110);
        managerNames[intConst142] = ChannelInjector.lookupString5(intConst6, longConst111 ^ longConst19);
        if ((serverClass = PlayerReflection.findClass(managerNames)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString6(intConst95, longConst129 ^ longConst132));
        }
        String[] serverNames = new String[intConst42];
        serverNames[intConst65] = ChannelInjector.lookupString7(intConst81 & intConst37, longConst56);
        serverNames[intConst115] = ChannelInjector.lookupString8(intConst148, longConst136 ^ longConst93);
        if ((craftServerClass = PlayerReflection.findClass(serverNames)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString9(intConst26 & intConst29, longConst86));
        }
        // fallback: the public method type whose single-argument constructor takes the server class
        // and which declares a method taking (InetAddress, int)
        Callable callable = () -> {
            if (PlayerReflection.minecraftServerClass == null) {
                throw new RuntimeException(ChannelInjector.lookupString10(intConst10, longConst17 ^ longConst133));
            }
            return (Class) Arrays.stream(PlayerReflection.minecraftServerClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType)
                    .filter(type -> type.getConstructors().length == intConst31 ? (intConst1 & 1) != 0 : (intConst92 & 1) != 0).filter(type -> {
                Parameter[] parameters = type.getConstructors()[intConst43].getParameters();
                return parameters.length == intConst25 && parameters[intConst80].getType().equals(PlayerReflection.minecraftServerClass)
                        ? (intConst14 & 1) != 0 : (intConst94 & 1) != 0;
            }).filter(type -> Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> {
                Class[] parameterTypes = method.getParameterTypes();
                Class[] expected = new Class[intConst135];
                expected[intConst7] = InetAddress.class;
                expected[intConst46] = int.class;
                return Arrays.equals(parameterTypes, expected);
            })).findFirst().orElse(null);
        };
        String[] connectionNames = new String[intConst124];
        connectionNames[intConst30] = ChannelInjector.lookupString11(intConst113 & intConst41, longConst91);
        connectionNames[intConst109] = ChannelInjector.lookupString12(intConst98, longConst99 ^ longConst78);
        if ((handlerClass = PlayerReflection.findClassOrResolve(callable, connectionNames)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString13(intConst88, longConst119));
        }
        if ((playerConnectionField = ReflectionHelper.findField(PlayerReflection.playerHandleClass,
                PlayerReflection.playerConnectionClass, intConst130)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString14(intConst73, longConst70));
        }
        Field field;
        if ((field = ReflectionHelper.findField(PlayerReflection.playerConnectionClass,
                serverClass, intConst105)) == null
                && (field = ReflectionHelper.findField(PlayerReflection.playerConnectionClass.getSuperclass(),
                serverClass, intConst36)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString15(intConst23, longConst32));
        }
        networkManagerField = field;
        if ((channelField = ReflectionHelper.findField(serverClass, Channel.class, intConst49)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString16(intConst21 & intConst140, longConst4));
        }
        if ((serverField = ReflectionHelper.findField(PlayerReflection.craftServerClass,
                craftServerClass, intConst38)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString17(intConst103 & intConst11, longConst69));
        }
        if ((serverConnectionField = ReflectionHelper.findField(craftServerClass, handlerClass, intConst24)) == null) {
            throw new RuntimeException(ChannelInjector.lookupString18(intConst71 & intConst126, longConst8));
        }
        Class ownerClass = handlerClass;
        Class returnType = List.class;
        Class[] parameterTypes = new Class[intConst62];
        parameterTypes[intConst139] = handlerClass;
        listFinderMethod = ReflectionHelper.findMethod(ownerClass, null, returnType, parameterTypes);
    }

    public Channel getChannel(Player player) {
        try {
            Object playerHandle = playerConnectionField.get(PlayerReflection.getPlayerHandle(player));
            Object connection = networkManagerField.get(playerHandle);
            Channel channel = (Channel)channelField.get(connection);
            return channel;
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException(ChannelInjector.lookupString19(intConst74, longConst50 ^ longConst117) + player, e);
        }
    }

    @Override
    public void inject() {
        this.injectionContext = new ProxyProtocolGuard(this.pluginContext.getMessageRouter(), this.pluginContext.getBridgeTask(), this.pluginContext.onStop(), this.pluginContext.getEventDispatcher(), this.pluginContext.getLoader());
        VerificationListener listenerSet = this.pluginContext.getListenerSet();
        this.pluginContext.registerListeners(new JoinGuardListener(this, listenerSet), new ConnectionSettings[zeroInt]);
        try {
            this.injectServerChannels();
        }
        catch (Exception e) {
            Logger2.info(ChannelInjector.lookupString20(intConst2 & intConst13, longConst87), new Object[intConst138]);
            this.pluginContext.getScheduler(intConst72 != 0).runTask(() -> {
                try {
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    this.injectServerChannels();
                    Logger2.info(ChannelInjector.lookupString21(intConst5, longConst137 ^ longConst66), new Object[intConst108]);
                }
                catch (ReflectiveOperationException retryError) {
                    Logger2.warn(ChannelInjector.lookupString22(intConst76, longConst54 ^ longConst12), new Object[intConst67]);
                }
            });
        }
    }

    private void initInitializers() {
        this.pipelineInitializer = new ChannelGuardInitializer(this);
        this.connectInitializer = new PipelineInitializer(this);
        this.pipelineHandler = new ConnectionFilterHandler2(this);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB6.part("", (byte)53, 0x41), ChannelInjector.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageSender.slice("", (byte)53, 0x46) + name + ChannelStringsH.piece("", (byte)53, 0x42) + type.toString(), e);
        }
    }

    private void removeHandlers() {
        if (this.pipelineHandler == null) {
            return;
        }
        for (Channel channel : this.channels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipeline.remove(this.pipelineHandler);
                }
                catch (NoSuchElementException noSuchElementException) {
                    // handler already removed
                }
            });
        }
    }

    // looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMix = key ^ 0x47L ^ 0xb14bc51a364f9bd4L;
        if (decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherTextDecoder.chunk("", (byte)124, 67));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte)(keyMix >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                bs[i1] = (byte)(keyMix << i1 * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            ChannelInjector.decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(config[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void eject() {
        if (!this.shutdownStarted) {
            this.shutdownStarted = intConst112 != 0;
            for (Player player : BukkitCompat.getOnlinePlayers2()) {
                Channel channel = this.getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.toMap().keySet().stream().filter(s -> s.startsWith(ChannelInjector.lookupString23(intConst144 & intConst44, longConst123))).forEach(pipeline::remove);
                });
            }
            this.removeHandlers();
        }
    }

    private void injectServerChannels() {
        try {
            Object server = serverField.get(Bukkit.getServer());
            Object serverConnection = serverConnectionField.get(server);
            int remaining = intConst120;
            if (listFinderMethod != null) {
                Method listFinder = ChannelInjector.listFinderMethod;
                Object[] arguments = new Object[intConst59];
                arguments[intConst127] = serverConnection;
                this.connectionList = (List)listFinder.invoke(null, arguments);
            }
            this.initInitializers();
            int fieldIndex = intConst82;
            while (remaining != 0) {
                Field field = ReflectionHelper.findField(serverConnection.getClass(), List.class, fieldIndex);
                if (field == null) {
                    throw new RuntimeException(ChannelInjector.lookupString24(intConst51, longConst45 ^ longConst114) + fieldIndex + ChannelInjector.lookupString25(intConst106 & intConst90, longConst20) + serverConnection.getClass().getCanonicalName() + ChannelInjector.lookupString26(intConst27, longConst101 ^ longConst34));
                }
                for (Object future : (List)field.get(serverConnection)) {
                    if (!(future instanceof ChannelFuture)) break;
                    Channel channel = ((ChannelFuture)future).channel();
                    this.channels.add(channel);
                    ChannelPipeline pipeline = channel.pipeline();
                    ChannelHandler[] handlers = new ChannelHandler[intConst16];
                    handlers[intConst102] = this.pipelineHandler;
                    pipeline.addFirst(handlers);
                    remaining = intConst33;
                }
                ++fieldIndex;
            }
        }
        catch (Throwable throwable) {
            throw ChannelInjector.rethrow(throwable);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cachedKey = -2101379362346436037L;
            long key = cachedKey ^ 0xb14bc51a364f9bd4L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bs[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int i1 = 0; i1 < i; ++i1) {
                switch (i1) {
                    case 0: {
                        ChannelInjector.config[0] = StringDecoderB2.slice("", (byte)112, 70);
                        ChannelInjector.config[1] = StringDecoderC2.fragment("", (byte)112, 69);
                        ChannelInjector.config[2] = StringDecoderC.slice("", (byte)112, 70);
                        ChannelInjector.config[3] = ConfigTextLookup.slice("", (byte)112, 70);
                        ChannelInjector.config[4] = StringDecoder8.fragment("", (byte)112, 69);
                        ChannelInjector.config[5] = StringDecoderC2.slice("", (byte)112, 70);
                        ChannelInjector.config[6] = StringDecoder11.slice("", (byte)112, 70);
                        ChannelInjector.config[7] = StringDecoderI2.slice("", (byte)112, 70);
                        ChannelInjector.config[8] = StringDecoderE.piece("", (byte)112, 66);
                        ChannelInjector.config[9] = StringDecoderI2.piece("", (byte)112, 66);
                        ChannelInjector.config[10] = StringDecoderK.segment("", (byte)112, 68);
                        ChannelInjector.config[11] = StringDecoderA2.slice("", (byte)112, 70);
                        ChannelInjector.config[12] = StringTable.slice("", (byte)112, 70);
                        ChannelInjector.config[13] = MessageSender.chunk("", (byte)112, 67);
                        ChannelInjector.config[14] = StringDecoderC2.fragment("", (byte)112, 69);
                        ChannelInjector.config[15] = StringDecoder8.part("", (byte)112, 65);
                        ChannelInjector.config[16] = CommandStrings.segment("", (byte)112, 68);
                        ChannelInjector.config[17] = StringDecoderB2.piece("", (byte)112, 66);
                        ChannelInjector.config[18] = StringDecoderD.fragment("", (byte)112, 69);
                        ChannelInjector.config[19] = StringDecoderB5.chunk("", (byte)112, 67);
                        ChannelInjector.config[20] = ConfigTextLookup.piece("", (byte)112, 66);
                        ChannelInjector.config[21] = StringDecoderC2.fragment("", (byte)112, 69);
                        ChannelInjector.config[22] = ConfigTextLookup.slice("", (byte)112, 70);
                        ChannelInjector.config[23] = StringDecoder6.part("", (byte)112, 65);
                        ChannelInjector.config[24] = StringDecoderI.segment("", (byte)112, 68);
                        ChannelInjector.config[25] = StringDecoder3.segment("", (byte)112, 68);
                        ChannelInjector.config[26] = StringDecoderB2.chunk("", (byte)112, 67);
                        ChannelInjector.config[27] = StringDecoderI.part("", (byte)112, 65);
                        ChannelInjector.config[28] = StringDecoderC2.part("", (byte)112, 65);
                        break;
                    }
                    case 1: {
                        ChannelInjector.config[0] = StringDecoderC.slice("", (byte)112, 70);
                        ChannelInjector.config[1] = StringDecoderK.slice("", (byte)112, 70);
                        ChannelInjector.config[2] = StringDecoderA2.piece("", (byte)112, 66);
                        ChannelInjector.config[3] = StringDecoderG2.fragment("", (byte)112, 69);
                        ChannelInjector.config[4] = StringDecoderB6.segment("", (byte)112, 68);
                        ChannelInjector.config[5] = StringDecoderA.piece("", (byte)112, 66);
                        ChannelInjector.config[6] = StringDecoder3.part("", (byte)112, 65);
                        ChannelInjector.config[7] = StringDecoder11.segment("", (byte)112, 68);
                        ChannelInjector.config[8] = StringDecoderB6.fragment("", (byte)112, 69);
                        ChannelInjector.config[9] = StringDecoderB6.part("", (byte)112, 65);
                        ChannelInjector.config[10] = StringDecoderC.fragment("", (byte)112, 69);
                        ChannelInjector.config[11] = StringDecoderD.fragment("", (byte)112, 69);
                        ChannelInjector.config[12] = StringDecoderG.part("", (byte)112, 65);
                        ChannelInjector.config[13] = StringDecoderG.piece("", (byte)112, 66);
                        ChannelInjector.config[14] = StringDecoder72.piece("", (byte)112, 66);
                        ChannelInjector.config[15] = StringDecoderK.fragment("", (byte)112, 69);
                        ChannelInjector.config[16] = StringDecoderD.piece("", (byte)112, 66);
                        ChannelInjector.config[17] = ExceptionMessageDecoder.segment("", (byte)112, 68);
                        ChannelInjector.config[18] = StringDecoderA2.piece("", (byte)112, 66);
                        ChannelInjector.config[19] = StringDecoderB2.segment("", (byte)112, 68);
                        ChannelInjector.config[20] = CipherTextDecoder.segment("", (byte)112, 68);
                        ChannelInjector.config[21] = CipherTextDecoder.chunk("", (byte)112, 67);
                        ChannelInjector.config[22] = StringDecoderA.fragment("", (byte)112, 69);
                        ChannelInjector.config[23] = StringDecoder11.part("", (byte)112, 65);
                        ChannelInjector.config[24] = StringDecoder72.chunk("", (byte)112, 67);
                        ChannelInjector.config[25] = StringDecoder1.part("", (byte)112, 65);
                        ChannelInjector.config[26] = StringDecoderC.segment("", (byte)112, 68);
                        ChannelInjector.config[27] = StringDecoder3.fragment("", (byte)112, 69);
                        ChannelInjector.config[28] = StringDecoderI2.part("", (byte)112, 65);
                        break;
                    }
                    case 2: {
                        ChannelInjector.config[0] = StringDecoder3.piece("", (byte)112, 66);
                        break;
                    }
                    case 4: {
                        ChannelInjector.config[0] = StringDecoder11.chunk("", (byte)112, 67);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw ChannelInjector.rethrow(throwable);
        }
    }

    @Override
    public void attach(Channel channel, ChangeListener listener) {
        channel.pipeline().addAfter(ChannelInjector.lookupString27(intConst107, longConst121 ^ longConst147), ChannelInjector.lookupString28(intConst55, longConst63 ^ longConst40), new ByteCountingHandler(listener));
    }

    @Generated
    public ChannelInjector(AntiBotPlugin pluginContext) {
        this.pluginContext = pluginContext;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString0(int index, long key) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(ChannelInjector.class, "", ChannelInjector.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                site = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType stringType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    private static String lookupString1(int index, long key) {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString2(int index, long key) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString3(int index, long key) {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString4(int index, long key) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString5(int index, long key) {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString6(int index, long key) {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString7(int index, long key) {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString8(int index, long key) {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString9(int index, long key) {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site = Linkage.keep(10, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString10(int index, long key) {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
            try {
                site = Linkage.keep(11, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString11(int index, long key) {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
            try {
                site = Linkage.keep(12, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString12(int index, long key) {
        Linkage site = Linkage.cells.get(13);
        if (site == null) {
            try {
                site = Linkage.keep(13, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString13(int index, long key) {
        Linkage site = Linkage.cells.get(14);
        if (site == null) {
            try {
                site = Linkage.keep(14, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString14(int index, long key) {
        Linkage site = Linkage.cells.get(15);
        if (site == null) {
            try {
                site = Linkage.keep(15, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString15(int index, long key) {
        Linkage site = Linkage.cells.get(16);
        if (site == null) {
            try {
                site = Linkage.keep(16, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString16(int index, long key) {
        Linkage site = Linkage.cells.get(17);
        if (site == null) {
            try {
                site = Linkage.keep(17, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString17(int index, long key) {
        Linkage site = Linkage.cells.get(18);
        if (site == null) {
            try {
                site = Linkage.keep(18, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString18(int index, long key) {
        Linkage site = Linkage.cells.get(19);
        if (site == null) {
            try {
                site = Linkage.keep(19, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString19(int index, long key) {
        Linkage site = Linkage.cells.get(20);
        if (site == null) {
            try {
                site = Linkage.keep(20, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString20(int index, long key) {
        Linkage site = Linkage.cells.get(21);
        if (site == null) {
            try {
                site = Linkage.keep(21, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString21(int index, long key) {
        Linkage site = Linkage.cells.get(22);
        if (site == null) {
            try {
                site = Linkage.keep(22, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString22(int index, long key) {
        Linkage site = Linkage.cells.get(23);
        if (site == null) {
            try {
                site = Linkage.keep(23, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString23(int index, long key) {
        Linkage site = Linkage.cells.get(24);
        if (site == null) {
            try {
                site = Linkage.keep(24, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString24(int index, long key) {
        Linkage site = Linkage.cells.get(25);
        if (site == null) {
            try {
                site = Linkage.keep(25, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString25(int index, long key) {
        Linkage site = Linkage.cells.get(26);
        if (site == null) {
            try {
                site = Linkage.keep(26, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString26(int index, long key) {
        Linkage site = Linkage.cells.get(27);
        if (site == null) {
            try {
                site = Linkage.keep(27, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString27(int index, long key) {
        Linkage site = Linkage.cells.get(28);
        if (site == null) {
            try {
                site = Linkage.keep(28, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lookupString28(int index, long key) {
        Linkage site = Linkage.cells.get(29);
        if (site == null) {
            try {
                site = Linkage.keep(29, Linkage.site(ChannelInjector.bootstrapHandle(), MethodHandles.lookup(), "", ChannelInjector.stringType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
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
            throw (T) thrown;
        }
    }
}
