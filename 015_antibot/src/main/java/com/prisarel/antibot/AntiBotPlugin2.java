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

public class AntiBotPlugin2 implements ChannelInjector {
    private static int site17Id;
    private static long site2Mask;
    private static int site3Id;
    private static int constructorCount;
    private static int playerConnectionFieldIndex;
    private static int site4Id;
    private static int listenerOptionCount = (0 >>> 188 | 0 << -188) & ~0;
    private static int secondWorldHandleIndex;
    private static int site11Id;
    private static long site17Seed;
    private static int asyncFlag;
    private static int site12Id;
    private static final Field listHolderField;
    private static long site15Seed;
    private static String[] decryptedStrings;
    public static final Class<?> channelHolderClass;
    private static int site15Id;
    private static int retryErrorArgCount;
    private static long site1Seed;
    private static int stringCacheSize;
    private static long site12Mask;
    private static int site26Id;
    private static int constructorMatchNo;
    private static long site8Seed;
    private static int site2Id;
    private static int listMethodParamCount;
    private static long site2Seed;
    private static int site5Id;
    private static int constructorParamCount;
    private static int site23Id;
    private final List<Channel> injectedChannels = Lists.newArrayList();
    private static final Method listMethod;
    private static final Field serverHandleField;
    private static int site7Id;
    private static int site25Id;
    private static int worldHandleNameCount;
    private static int firstWorldHandleIndex;
    private static long site24Seed;
    private static int paramMatchYes;
    private static long site21Mask;
    private static long site13Mask;
    private static int firstProxyHandlerIndex;
    private static int firstChannelHolderIndex;
    ChannelInitializer<Channel> channelInitializer;
    private static long site20Seed;
    private static int secondChannelHolderIndex;
    private static int serverHandleFieldIndex;
    private static long site11Seed;
    private static int searchingDone;
    private static int site6Id;
    private static long site6Mask;
    private static int channelHolderFieldIndex;
    private static long site27Seed;
    private static int site4IdMask;
    private static int warnArgCount;
    private List<Object> connectionFutures;
    private static int site8Id;
    protected volatile boolean uninstalled;
    private static String[] encryptedStrings;
    private static long site23Seed;
    private static long site16Seed;
    private static long site25Seed;
    private static long site7Seed;
    private static int site22Id;
    private static int listHolderFieldIndex;
    private static int site18Id;
    private static int uninstalledValue;
    private static int encryptedStringCount;
    private static int listArgCount;
    private static long site5Mask;
    private ChannelInboundHandlerAdapter connectionFilterHandler;
    private static int portParamIndex;
    private static long site18Seed;
    private static int site9Id;
    private static long site28Seed;
    private static final Class<?> proxyHandlerClass;
    private static int proxyHandlerNameCount;
    private static long site4Seed;
    ChannelInitializer<Channel> handlerInitializer;
    private static int firstListFieldIndex;
    private static long site21Seed;
    private static int site21Id = 0 >>> 249 | 0 << ~249 + 1;
    private static long site26Seed;
    private static int site18IdMask;
    private static long site6Seed;
    private static int retryWarnArgCount;
    private static int site19Id;
    private static int handlerIndex;
    private static int site16Id;
    private static long site13Seed;
    private static int searchingInitial;
    private static long site15Mask;
    private static long site10Seed;
    private static final Field channelHolderField;
    ServerServices serverServices;
    private static final Class<?> worldHandleClass;
    private static int site14Id;
    final boolean environmentDetected = ServerEnvironment.detect();
    private static int site13Id;
    private static long site5Seed;
    private static int site24Id;
    private static long site0Seed;
    private static int site0Id;
    private static int site10Id;
    private static int site28Id;
    private static long site19Seed;
    private static int channelHolderNameCount;
    private static int site28IdMask;
    private static int handlerCount;
    private static long site14Mask;
    private static int constructorMatchYes;
    private static int constructorIndex;
    private static int site20Id;
    private static int channelFieldIndex;
    private static final Field channelField;
    private static long site22Seed;
    private static int listMethodParamIndex;
    private static int site27Id;
    private static long site12Seed;
    private static int thirdChannelHolderIndex;
    private static long site9Seed;
    private static int bindParamCount;
    private static int site17IdMask;
    private static int addressParamIndex;
    private static int listArgIndex;
    private static int site11IdMask;
    private static int inheritedChannelHolderFieldIndex;
    private static long stringKeySeed;
    private static long site0Mask;
    private static long site3Seed;
    private static long site20Mask;
    private static long site27Mask;
    private static int site1Id;
    final AntiBotContext context;
    private static int secondProxyHandlerIndex;
    private static long site24Mask;
    private static long site8Mask;
    private static long site16Mask;
    private static int paramMatchNo;
    private static final Field playerConnectionField;
    private static int serverParamIndex;
    private static long site14Seed;

    static {
        site21Seed = Long.reverse(5476479683528123399L);
        site21Mask = Long.reverse(-7061644215716937728L);
        warnArgCount = Integer.reverse(0);
        asyncFlag = Integer.reverse(0);
        uninstalledValue = Integer.reverse(Integer.MIN_VALUE);
        searchingInitial = (128 >>> 39 | 128 << -39) & ~0;
        listArgCount = 32 >>> 37 | 32 << -37;
        listArgIndex = 0 >>> 253 | 0 << ~253 + 1;
        firstListFieldIndex = Integer.reverse(0);
        site26Id = (67108864 >>> 26 | 67108864 << -26) & ~0;
        site26Seed = Long.reverse(-3314546789099084793L);
        site27Id = Integer.reverse(1073741824);
        site27Seed = Long.reverse(5476479683528123399L);
        site27Mask = Long.reverse(-7061644215716937728L);
        site28Id = 6291456 >>> 149 | 6291456 << ~149 + 1;
        site28IdMask = Integer.reverse(-1);
        site28Seed = Long.reverse(-3314546789099084793L);
        handlerCount = Integer.reverse(Integer.MIN_VALUE);
        handlerIndex = 0 >>> 114 | 0 << -114;
        searchingDone = Integer.reverse(0);
        site24Id = 4096 >>> 42 | 4096 << -42;
        site24Seed = Long.reverse(5476479683528123399L);
        site24Mask = Long.reverse(-7061644215716937728L);
        site19Id = (20 >>> 162 | 20 << ~162 + 1) & ~0;
        site19Seed = Long.reverse(-3314546789099084793L);
        site20Id = 3072 >>> 105 | 3072 << ~105 + 1;
        site20Seed = Long.reverse(5476479683528123399L);
        site20Mask = Long.reverse(-7061644215716937728L);
        site25Id = 29360128 >>> 118 | 29360128 << ~118 + 1;
        site25Seed = Long.reverse(-3314546789099084793L);
        site22Id = Integer.reverse(268435456);
        site22Seed = Long.reverse(-3314546789099084793L);
        retryWarnArgCount = Integer.reverse(0);
        site23Id = 72 >>> 131 | 72 << ~131 + 1;
        site23Seed = Long.reverse(-3314546789099084793L);
        retryErrorArgCount = 0 >>> 42 | 0 << ~42 + 1;
        site10Id = Integer.reverse(1342177280);
        site10Seed = Long.reverse(-3314546789099084793L);
        bindParamCount = 4096 >>> 11 | 4096 << -11;
        addressParamIndex = 0 >>> 106 | 0 << ~106 + 1;
        portParamIndex = Integer.reverse(Integer.MIN_VALUE);
        constructorIndex = Integer.reverse(0);
        constructorParamCount = (64 >>> 38 | 64 << -38) & ~0;
        serverParamIndex = 0 >>> 66 | 0 << -66;
        paramMatchYes = Integer.reverse(Integer.MIN_VALUE);
        paramMatchNo = Integer.reverse(0);
        constructorCount = 256 >>> 168 | 256 << -168;
        constructorMatchYes = Integer.reverse(Integer.MIN_VALUE);
        constructorMatchNo = Integer.reverse(0);
        stringCacheSize = (1900544 >>> 176 | 1900544 << -176) & ~0;
        encryptedStringCount = 15204352 >>> 115 | 15204352 << -115;
        site0Id = Integer.reverse(-805306368);
        site0Seed = Long.reverse(5476479683528123399L);
        site0Mask = Long.reverse(-7061644215716937728L);
        site1Id = (12582912 >>> 116 | 12582912 << -116) & ~0;
        site1Seed = Long.reverse(-3314546789099084793L);
        site2Id = Integer.reverse(-1342177280);
        site2Seed = Long.reverse(5476479683528123399L);
        site2Mask = Long.reverse(-7061644215716937728L);
        channelHolderNameCount = Integer.reverse(-1073741824);
        firstChannelHolderIndex = Integer.reverse(0);
        site3Id = Integer.reverse(1879048192);
        site3Seed = Long.reverse(-3314546789099084793L);
        secondChannelHolderIndex = Integer.reverse(Integer.MIN_VALUE);
        site4Id = (122880 >>> 205 | 122880 << ~205 + 1) & ~0;
        site4IdMask = -1 >>> 210 | -1 << -210;
        site4Seed = Long.reverse(-3314546789099084793L);
        thirdChannelHolderIndex = (32 >>> 68 | 32 << -68) & ~0;
        site5Id = 268435456 >>> 88 | 268435456 << ~88 + 1;
        site5Seed = Long.reverse(5476479683528123399L);
        site5Mask = Long.reverse(-7061644215716937728L);
        site6Id = (268435457 >>> 220 | 268435457 << ~220 + 1) & ~0;
        site6Seed = Long.reverse(5476479683528123399L);
        site6Mask = Long.reverse(-7061644215716937728L);
        worldHandleNameCount = Integer.reverse(1073741824);
        firstWorldHandleIndex = Integer.reverse(0);
        site7Id = Integer.reverse(1207959552);
        site7Seed = Long.reverse(-3314546789099084793L);
        secondWorldHandleIndex = (16777216 >>> 88 | 16777216 << ~88 + 1) & ~0;
        site8Id = Integer.reverse(-939524096);
        site8Seed = Long.reverse(5476479683528123399L);
        site8Mask = Long.reverse(-7061644215716937728L);
        site9Id = Integer.reverse(671088640);
        site9Seed = Long.reverse(-3314546789099084793L);
        proxyHandlerNameCount = 268435456 >>> 59 | 268435456 << ~59 + 1;
        firstProxyHandlerIndex = 0 >>> 157 | 0 << -157;
        site11Id = 84 >>> 2 | 84 << ~2 + 1;
        site11IdMask = Integer.reverse(-1);
        site11Seed = Long.reverse(-3314546789099084793L);
        secondProxyHandlerIndex = (8192 >>> 109 | 8192 << ~109 + 1) & ~0;
        site12Id = Integer.reverse(1744830464);
        site12Seed = Long.reverse(5476479683528123399L);
        site12Mask = Long.reverse(-7061644215716937728L);
        site13Id = Integer.reverse(-402653184);
        site13Seed = Long.reverse(5476479683528123399L);
        site13Mask = Long.reverse(-7061644215716937728L);
        playerConnectionFieldIndex = Integer.reverse(0);
        site14Id = 1536 >>> 198 | 1536 << -198;
        site14Seed = Long.reverse(5476479683528123399L);
        site14Mask = Long.reverse(-7061644215716937728L);
        channelHolderFieldIndex = Integer.reverse(0);
        inheritedChannelHolderFieldIndex = (0 >>> 123 | 0 << -123) & ~0;
        site15Id = 1638400 >>> 208 | 1638400 << -208;
        site15Seed = Long.reverse(5476479683528123399L);
        site15Mask = Long.reverse(-7061644215716937728L);
        channelFieldIndex = (0 >>> 37 | 0 << ~37 + 1) & ~0;
        site16Id = (13312 >>> 169 | 13312 << ~169 + 1) & ~0;
        site16Seed = Long.reverse(5476479683528123399L);
        site16Mask = Long.reverse(-7061644215716937728L);
        serverHandleFieldIndex = 0 >>> 107 | 0 << -107;
        site17Id = Integer.reverse(-671088640);
        site17IdMask = (-1 >>> 118 | -1 << -118) & ~0;
        site17Seed = Long.reverse(-3314546789099084793L);
        listHolderFieldIndex = (0 >>> 42 | 0 << -42) & ~0;
        site18Id = (234881024 >>> 87 | 234881024 << -87) & ~0;
        site18IdMask = Integer.reverse(-1);
        site18Seed = Long.reverse(-3314546789099084793L);
        listMethodParamCount = (67108864 >>> 122 | 67108864 << ~122 + 1) & ~0;
        listMethodParamIndex = Integer.reverse(0);
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
        if (ReflectionHooks.nmsPlayerClass == null) {
            throw new RuntimeException(decodeSite0(site0Id, site0Seed ^ site0Mask));
        }
        if (ReflectionHooks.nmsConnectionClass == null) {
            throw new RuntimeException(decodeSite1(site1Id, site1Seed));
        }
        if (ReflectionHooks.craftWorldClass == null) {
            throw new RuntimeException(decodeSite2(site2Id, site2Seed ^ site2Mask));
        }
        String[] channelHolderNames = new String[channelHolderNameCount];
        channelHolderNames[firstChannelHolderIndex] = decodeSite3(site3Id, site3Seed);
        channelHolderNames[secondChannelHolderIndex] = decodeSite4(site4Id & site4IdMask, site4Seed);
        channelHolderNames[thirdChannelHolderIndex] = decodeSite5(site5Id, site5Seed ^ site5Mask);
        if ((channelHolderClass = ReflectionHooks.findFirstClass(channelHolderNames)) == null) {
            throw new RuntimeException(decodeSite6(site6Id, site6Seed ^ site6Mask));
        }
        String[] worldHandleNames = new String[worldHandleNameCount];
        worldHandleNames[firstWorldHandleIndex] = decodeSite7(site7Id, site7Seed);
        worldHandleNames[secondWorldHandleIndex] = decodeSite8(site8Id, site8Seed ^ site8Mask);
        if ((worldHandleClass = ReflectionHooks.findFirstClass(worldHandleNames)) == null) {
            throw new RuntimeException(decodeSite9(site9Id, site9Seed));
        }
        Callable callable = () -> {
            if (ReflectionHooks.craftServerClass == null) {
                throw new RuntimeException(decodeSite10(site10Id, site10Seed));
            }
            return (Class) Arrays.stream(ReflectionHooks.craftServerClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType)
                    .filter(type -> type.getConstructors().length == constructorCount
                            ? (constructorMatchYes & 1) != 0 : (constructorMatchNo & 1) != 0)
                    .filter(type -> {
                Parameter[] parameters = type.getConstructors()[constructorIndex].getParameters();
                return parameters.length == constructorParamCount
                        && parameters[serverParamIndex].getType().equals(ReflectionHooks.craftServerClass)
                        ? (paramMatchYes & 1) != 0 : (paramMatchNo & 1) != 0;
            }).filter(type -> Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> {
                Class[] parameterTypes = method.getParameterTypes();
                Class[] bindParams = new Class[bindParamCount];
                bindParams[addressParamIndex] = InetAddress.class;
                bindParams[portParamIndex] = int.class;
                return Arrays.equals(parameterTypes, bindParams);
            })).findFirst().orElse(null);
        };
        String[] proxyHandlerNames = new String[proxyHandlerNameCount];
        proxyHandlerNames[firstProxyHandlerIndex] = decodeSite11(site11Id & site11IdMask, site11Seed);
        proxyHandlerNames[secondProxyHandlerIndex] = decodeSite12(site12Id, site12Seed ^ site12Mask);
        if ((proxyHandlerClass = ReflectionHooks.findClass(callable, proxyHandlerNames)) == null) {
            throw new RuntimeException(decodeSite13(site13Id, site13Seed ^ site13Mask));
        }
        if ((playerConnectionField = ReflectionUtil.findFieldAt(ReflectionHooks.nmsPlayerClass,
                ReflectionHooks.nmsConnectionClass, playerConnectionFieldIndex)) == null) {
            throw new RuntimeException(decodeSite14(site14Id, site14Seed ^ site14Mask));
        }
        Field field;
        if ((field = ReflectionUtil.findFieldAt(ReflectionHooks.nmsConnectionClass,
                AntiBotPlugin2.channelHolderClass, channelHolderFieldIndex)) == null
                && (field = ReflectionUtil.findFieldAt(ReflectionHooks.nmsConnectionClass.getSuperclass(),
                AntiBotPlugin2.channelHolderClass, inheritedChannelHolderFieldIndex)) == null) {
            throw new RuntimeException(decodeSite15(site15Id, site15Seed ^ site15Mask));
        }
        channelHolderField = field;
        if ((channelField = ReflectionUtil.findFieldAt(AntiBotPlugin2.channelHolderClass, Channel.class,
                channelFieldIndex)) == null) {
            throw new RuntimeException(decodeSite16(site16Id, site16Seed ^ site16Mask));
        }
        if ((serverHandleField = ReflectionUtil.findFieldAt(ReflectionHooks.craftWorldClass,
                AntiBotPlugin2.worldHandleClass, serverHandleFieldIndex)) == null) {
            throw new RuntimeException(decodeSite17(site17Id & site17IdMask, site17Seed));
        }
        if ((listHolderField = ReflectionUtil.findFieldAt(AntiBotPlugin2.worldHandleClass,
                AntiBotPlugin2.proxyHandlerClass, listHolderFieldIndex)) == null) {
            throw new RuntimeException(decodeSite18(site18Id & site18IdMask, site18Seed));
        }
        Class listOwner = AntiBotPlugin2.proxyHandlerClass;
        Class listType = List.class;
        Class[] listParams = new Class[listMethodParamCount];
        listParams[listMethodParamIndex] = AntiBotPlugin2.proxyHandlerClass;
        listMethod = ReflectionUtil.findMethod(listOwner, null, listType, listParams);
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyStringDecoder.decodeC("", (byte) 20, 67),
                            AntiBotPlugin2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder.decodeA("", (byte) 20, 65) + name
                    + ErrorMessages.decodeF("", (byte) 20, 70) + type.toString(), ex);
        }
    }

    @Override
    public void injectChannel(Channel channel, MessageFilter filter) {
        channel.pipeline().addAfter(
                decodeSite19(site19Id, site19Seed),
                decodeSite20(site20Id, site20Seed ^ site20Mask),
                new TrafficCountingHandler(filter));
    }

    @Override
    public void install() {
        this.serverServices = new ServerServices(this.context.getServerApi(),
                this.context.getProtocolHandler(),
                this.context.getServices(), this.context.getPlugin(), this.context.getCaptchaGenerator());
        ConnectionFilter profile = this.context.getProfile();
        this.context.addListener(new PlayerJoinListener(this, profile),
                new ListenerOption[listenerOptionCount]);
        try {
            this.injectExistingChannels();
        } catch (Exception ex) {
            Logger2.warn(decodeSite21(site21Id, site21Seed ^ site21Mask), new Object[warnArgCount]);
            this.context.asyncGuard(asyncFlag != 0).runAsync(() -> {
                try {
                    // Lets the catch clause below compile; injectExistingChannels rethrows unchecked.
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    this.injectExistingChannels();
                    Logger2.warn(decodeSite22(site22Id, site22Seed), new Object[retryWarnArgCount]);
                } catch (ReflectiveOperationException retryEx) {
                    Logger2.error(decodeSite23(site23Id, site23Seed), new Object[retryErrorArgCount]);
                }
            });
        }
    }

    @Generated
    public AntiBotPlugin2(AntiBotContext antiBotContext) {
        this.context = antiBotContext;
    }

    public Channel channelOf(Player player) {
        try {
            Object connection = playerConnectionField.get(ReflectionHooks.getPlayerHandle(player));
            Object channelHolder = channelHolderField.get(connection);
            return (Channel) channelField.get(channelHolder);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(decodeSite24(site24Id, site24Seed ^ site24Mask) + player, ex);
        }
    }

    private void createHandlers() {
        this.channelInitializer = new AntiBotChannelInitializer(this);
        this.handlerInitializer = new ChannelHandlerInitializer(this);
        this.connectionFilterHandler = new ConnectionFilterHandler(this);
    }

    @Override
    public void uninstall() {
        if (!this.uninstalled) {
            this.uninstalled = uninstalledValue != 0;
            for (Player player : PlayerHelper.getOnlinePlayers2()) {
                Channel channel = this.channelOf(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.toMap().keySet().stream()
                            .filter(handlerName -> handlerName.startsWith(decodeSite25(site25Id, site25Seed)))
                            .forEach(pipeline::remove);
                });
            }
            this.removeHandlers();
        }
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l1 = key ^ 0x79L ^ 0x8B6082136A7BBB26L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderB.decodeC("",
                        (byte) 58, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (l1 >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (l1 << byteIndex * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            stringKeySeed = -2295030182039650254L;
            long l1 = stringKeySeed ^ 0x8B6082136A7BBB26L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (l1 >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (l1 << byteIndex * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF.decodeC("", (byte) 96, 67);
                        encryptedStrings[1] = ExceptionMessages.decodeE("", (byte) 96, 69);
                        encryptedStrings[2] = StringDecoderB.decodeE("", (byte) 96, 69);
                        encryptedStrings[3] = DescriptorStrings.decodeE("", (byte) 96, 69);
                        encryptedStrings[4] = StringDecoder16.decodeB("", (byte) 96, 66);
                        encryptedStrings[5] = StringDecoderB.decodeA("", (byte) 96, 65);
                        encryptedStrings[6] = StringDecoderB.decodeA("", (byte) 96, 65);
                        encryptedStrings[7] = DescriptorStrings.decodeD("", (byte) 96, 68);
                        encryptedStrings[8] = ByteStringHelper.decodeC("", (byte) 96, 67);
                        encryptedStrings[9] = ByteStringHelper.decodeA("", (byte) 96, 65);
                        encryptedStrings[10] = KeyStringDecoder.decodeE("", (byte) 96, 69);
                        encryptedStrings[11] = StringDecoder14.decodeD("", (byte) 96, 68);
                        encryptedStrings[12] = DigestStringHelper.decodeA("", (byte) 96, 65);
                        encryptedStrings[13] = StringDecoderF.decodeD("", (byte) 96, 68);
                        encryptedStrings[14] = DescriptorStrings.decodeD("", (byte) 96, 68);
                        encryptedStrings[15] = StringDecoder22.decodeE("", (byte) 96, 69);
                        encryptedStrings[16] = StringDecoderNine.decodeB("", (byte) 96, 66);
                        encryptedStrings[17] = ChunkStringHelper.decodeD("", (byte) 96, 68);
                        encryptedStrings[18] = DecryptionErrors.decodeE("", (byte) 96, 69);
                        encryptedStrings[19] = DecryptionErrors.decodeA("", (byte) 96, 65);
                        encryptedStrings[20] = ErrorMessages.decodeA("", (byte) 96, 65);
                        encryptedStrings[21] = StringDecoderNine.decodeD("", (byte) 96, 68);
                        encryptedStrings[22] = ChunkStringHelper.decodeB("", (byte) 96, 66);
                        encryptedStrings[23] = StringDecoderNine.decodeF("", (byte) 96, 70);
                        encryptedStrings[24] = CipherErrorStrings.decodeA("", (byte) 96, 65);
                        encryptedStrings[25] = DecryptionErrors.decodeD("", (byte) 96, 68);
                        encryptedStrings[26] = StringDecoderI.decodeA("", (byte) 96, 65);
                        encryptedStrings[27] = DecryptionErrors.decodeD("", (byte) 96, 68);
                        encryptedStrings[28] = StringDecoder3.decodeD("", (byte) 96, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringHelper.decodeF("", (byte) 96, 70);
                        encryptedStrings[1] = ErrorMessages.decodeE("", (byte) 96, 69);
                        encryptedStrings[2] = StringDecoder16.decodeA("", (byte) 96, 65);
                        encryptedStrings[3] = KeyStrings.decodeE("", (byte) 96, 69);
                        encryptedStrings[4] = StringDecoderC.decodeC("", (byte) 96, 67);
                        encryptedStrings[5] = StringDecoder14.decodeC("", (byte) 96, 67);
                        encryptedStrings[6] = StringDecoderB.decodeA("", (byte) 96, 65);
                        encryptedStrings[7] = StringDecoder10.decodeF("", (byte) 96, 70);
                        encryptedStrings[8] = KeyStrings.decodeC("", (byte) 96, 67);
                        encryptedStrings[9] = StringDecoder22.decodeF("", (byte) 96, 70);
                        encryptedStrings[10] = StringDecoderI.decodeC("", (byte) 96, 67);
                        encryptedStrings[11] = ErrorMessages.decodeC("", (byte) 96, 67);
                        encryptedStrings[12] = CipherStringHelper.decodeB("", (byte) 96, 66);
                        encryptedStrings[13] = StringDecoder22.decodeE("", (byte) 96, 69);
                        encryptedStrings[14] = ErrorMessages.decodeF("", (byte) 96, 70);
                        encryptedStrings[15] = CipherErrorStrings.decodeD("", (byte) 96, 68);
                        encryptedStrings[16] = CipherErrorStrings.decodeA("", (byte) 96, 65);
                        encryptedStrings[17] = DigestStringHelper.decodeE("", (byte) 96, 69);
                        encryptedStrings[18] = ExceptionMessages.decodeA("", (byte) 96, 65);
                        encryptedStrings[19] = KeyStrings.decodeD("", (byte) 96, 68);
                        encryptedStrings[20] = CipherErrorStrings.decodeC("", (byte) 96, 67);
                        encryptedStrings[21] = DescriptorDecoder.decodeA("", (byte) 96, 65);
                        encryptedStrings[22] = StringDecoder4.decodeB("", (byte) 96, 66);
                        encryptedStrings[23] = StringDecoderC.decodeD("", (byte) 96, 68);
                        encryptedStrings[24] = CipherErrorStrings.decodeC("", (byte) 96, 67);
                        encryptedStrings[25] = StringDecoderNine.decodeF("", (byte) 96, 70);
                        encryptedStrings[26] = KeyStrings.decodeB("", (byte) 96, 66);
                        encryptedStrings[27] = StringDecoderF.decodeA("", (byte) 96, 65);
                        encryptedStrings[28] = StringDecoder4.decodeF("", (byte) 96, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStringHelper.decodeD("", (byte) 96, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder14.decodeB("", (byte) 96, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private void injectExistingChannels() {
        try {
            Object server = serverHandleField.get(Bukkit.getServer());
            Object serverConnection = listHolderField.get(server);
            int searching = AntiBotPlugin2.searchingInitial;
            if (AntiBotPlugin2.listMethod != null) {
                Method method = AntiBotPlugin2.listMethod;
                Object[] args = new Object[listArgCount];
                args[listArgIndex] = serverConnection;
                this.connectionFutures = (List) method.invoke(null, args);
            }
            this.createHandlers();
            int fieldIndex = AntiBotPlugin2.firstListFieldIndex;
            while (searching != 0) {
                Field listField = ReflectionUtil.findFieldAt(serverConnection.getClass(), List.class, fieldIndex);
                if (listField == null) {
                    throw new RuntimeException(decodeSite26(site26Id, site26Seed)
                            + fieldIndex + decodeSite27(AntiBotPlugin2.site27Id, site27Seed ^ site27Mask)
                            + serverConnection.getClass().getCanonicalName()
                            + decodeSite28(site28Id & site28IdMask, site28Seed));
                }
                for (Object entry : (List) listField.get(serverConnection)) {
                    if (!(entry instanceof ChannelFuture)) {
                        break;
                    }
                    Channel channel = ((ChannelFuture) entry).channel();
                    this.injectedChannels.add(channel);
                    ChannelPipeline pipeline = channel.pipeline();
                    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                    handlers[handlerIndex] = this.connectionFilterHandler;
                    pipeline.addFirst(handlers);
                    searching = searchingDone;
                }
                ++fieldIndex;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private void removeHandlers() {
        if (this.connectionFilterHandler == null) {
            return;
        }
        for (Channel channel : this.injectedChannels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipeline.remove(this.connectionFilterHandler);
                } catch (NoSuchElementException ignored) {
                    // handler was already gone from this pipeline
                }
            });
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
                        AntiBotPlugin2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite11(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite12(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite13(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite14(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite15(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite16(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite17(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite18(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite19(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite20(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite21(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite22(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite23(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite24(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite25(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite26(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite27(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(28, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decodeSite28(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinker.keep(29, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
                30);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError resolution = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                resolution = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                resolution = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                resolution = new NoSuchFieldError(exception.getMessage());
            resolution.initCause(exception.getCause() == null ? exception : exception.getCause());
            return resolution;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
