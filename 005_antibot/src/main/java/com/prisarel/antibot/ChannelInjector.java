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

public class ChannelInjector implements ConnectionHandler2 {
    public static final Class<?> playerClass;
    private static final Class<?> networkManagerClass;
    private static final Class<?> connectionListClass;
    private static final Field playerConnectionField;
    private static final Field networkManagerField;
    private static final Field channelField;
    private static final Field serverConnectionField;
    private static final Field connectionListField;
    private static final Method pendingGetter;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long stringKeySeed;
    final AntiBotPlugin context;
    final boolean verbose = VersionChecker.isNewVersion();
    private final List<Channel> injectedChannels = Lists.newArrayList();
    ProxyPipelineHandler injectionState;
    ChannelInitializer<Channel> serverInitializer;
    ChannelInitializer<Channel> clientInitializer;
    private List<Object> pendingFutures;
    private ChannelInboundHandlerAdapter packetHandler;
    protected volatile boolean injected;

    // Encoded indexes and keys passed to the string call sites and used as array slots.
    private static int injectFailedIndex = Integer.reverse(0);
    private static long injectFailedKeyA;
    private static long injectFailedKeyB;
    private static int fieldMissingIndex;
    private static int fieldMissingMask;
    private static long fieldMissingKey;
    private static int fieldMissingMiddleIndex;
    private static long fieldMissingMiddleKey;
    private static int fieldMissingSuffixIndex;
    private static long fieldMissingSuffixKeyA;
    private static long fieldMissingSuffixKeyB;
    private static int channelErrorIndex;
    private static int channelErrorMask;
    private static long channelErrorKey;
    private static int baseHandlerIndex;
    private static long baseHandlerKey;
    private static int trafficHandlerIndex;
    private static long trafficHandlerKeyA;
    private static long trafficHandlerKeyB;
    private static int handlerPrefixIndex;
    private static long handlerPrefixKey;
    private static int retrySuccessIndex;
    private static int retrySuccessMask;
    private static long retrySuccessKey;
    private static int retryFailedIndex;
    private static long retryFailedKeyA;
    private static long retryFailedKeyB;
    private static int targetMissingIndex;
    private static int targetMissingMask;
    private static long targetMissingKey;
    private static int signatureLength;
    private static int addressParamIndex;
    private static int portParamIndex;
    private static int firstConstructorIndex;
    private static int constructorParamCount;
    private static int firstParamIndex;
    private static int paramMatchFlag;
    private static int paramMismatchFlag;
    private static int constructorCount;
    private static int constructorMatchFlag;
    private static int constructorMismatchFlag;
    private static int cacheSize;
    private static int tableSize;
    private static int entityHandleMissingIndex;
    private static long entityHandleMissingKeyA;
    private static long entityHandleMissingKeyB;
    private static int connectionMissingIndex;
    private static long connectionMissingKeyA;
    private static long connectionMissingKeyB;
    private static int versionProbeMissingIndex;
    private static long versionProbeMissingKey;
    private static int playerCandidateCount;
    private static int firstPlayerSlot;
    private static int firstPlayerCandidateIndex;
    private static int firstPlayerCandidateMask;
    private static long firstPlayerCandidateKey;
    private static int secondPlayerSlot;
    private static int secondPlayerCandidateIndex;
    private static long secondPlayerCandidateKeyA;
    private static long secondPlayerCandidateKeyB;
    private static int thirdPlayerSlot;
    private static int thirdPlayerCandidateIndex;
    private static long thirdPlayerCandidateKeyA;
    private static long thirdPlayerCandidateKeyB;
    private static int playerMissingIndex;
    private static int playerMissingMask;
    private static long playerMissingKey;
    private static int listCandidateCount;
    private static int firstListSlot;
    private static int firstListCandidateIndex;
    private static long firstListCandidateKeyA;
    private static long firstListCandidateKeyB;
    private static int secondListSlot;
    private static int secondListCandidateIndex;
    private static long secondListCandidateKey;
    private static int listMissingIndex;
    private static int listMissingMask;
    private static long listMissingKey;
    private static int managerCandidateCount;
    private static int firstManagerSlot;
    private static int firstManagerCandidateIndex;
    private static long firstManagerCandidateKeyA;
    private static long firstManagerCandidateKeyB;
    private static int secondManagerSlot;
    private static int secondManagerCandidateIndex;
    private static int secondManagerCandidateMask;
    private static long secondManagerCandidateKey;
    private static int managerMissingIndex;
    private static int managerMissingMask;
    private static long managerMissingKey;
    private static int playerConnectionFieldIndex;
    private static int playerConnectionMissingIndex;
    private static long playerConnectionMissingKey;
    private static int networkManagerFieldIndex;
    private static int superNetworkManagerFieldIndex;
    private static int networkManagerMissingIndex;
    private static long networkManagerMissingKeyA;
    private static long networkManagerMissingKeyB;
    private static int channelFieldIndex;
    private static int channelMissingIndex;
    private static long channelMissingKeyA;
    private static long channelMissingKeyB;
    private static int serverConnectionFieldIndex;
    private static int serverConnectionMissingIndex;
    private static long serverConnectionMissingKeyA;
    private static long serverConnectionMissingKeyB;
    private static int connectionListFieldIndex;
    private static int connectionListMissingIndex;
    private static long connectionListMissingKeyA;
    private static long connectionListMissingKeyB;
    private static int pendingParamCount;
    private static int pendingParamSlot;

    @Generated
    public ChannelInjector(AntiBotPlugin context) {
        this.context = context;
    }

    private void removeHandlers() {
        if (this.packetHandler == null) {
            return;
        }
        for (Channel channel : this.injectedChannels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipeline.remove(this.packetHandler);
                } catch (NoSuchElementException ignored) {
                }
            });
        }
    }

    public Channel getChannel(Player player) {
        try {
            Object playerConnection = playerConnectionField.get(SoundInvoker.getHandle(player));
            Object networkManager = networkManagerField.get(playerConnection);
            return (Channel) channelField.get(networkManager);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(channelErrorText(channelErrorIndex & channelErrorMask, channelErrorKey) + player, e);
        }
    }

    // Adds the packet handler to every channel future of the first List field of the server connection that holds them.
    private void injectHandlers() throws ReflectiveOperationException {
        boolean searching = true;
        Object serverHandle = serverConnectionField.get(Bukkit.getServer());
        Object serverConnection = connectionListField.get(serverHandle);
        if (ChannelInjector.pendingGetter != null) {
            this.pendingFutures = (List) ChannelInjector.pendingGetter.invoke(null, serverConnection);
        }
        this.createPipelineHandlers();
        int tries = 0;

        while (searching) {
            Field field = ReflectionHelper.findFieldByIndex(serverConnection.getClass(), List.class, tries);
            if (field == null) {
                throw new RuntimeException(fieldMissingText(fieldMissingIndex & fieldMissingMask, fieldMissingKey) + tries
                        + fieldMissingMiddleText(fieldMissingMiddleIndex, fieldMissingMiddleKey)
                        + serverConnection.getClass().getCanonicalName()
                        + fieldMissingSuffixText(fieldMissingSuffixIndex, fieldMissingSuffixKeyA ^ fieldMissingSuffixKeyB));
            }

            for (Object future : (List) field.get(serverConnection)) {
                if (!(future instanceof ChannelFuture)) {
                    break;
                }
                Channel channel = ((ChannelFuture) future).channel();
                this.injectedChannels.add(channel);
                ChannelPipeline pipeline = channel.pipeline();
                pipeline.addFirst(this.packetHandler);
                searching = false;
            }

            ++tries;
        }

    }

    private void createPipelineHandlers() {
        this.serverInitializer = new ConnectionGuardInitializer(this);
        this.clientInitializer = new PipelineInitializer(this);
        this.packetHandler = new ConnectionFilterHandler(this);
    }

    @Override
    public void onConnect() {
        if (!this.injected) {
            this.injected = true;
            for (Player player : ServerBridge.getOnlinePlayers2()) {
                Channel channel = this.getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.toMap().keySet().stream()
                            .filter(key -> key.startsWith(handlerPrefixText(handlerPrefixIndex, handlerPrefixKey)))
                            .forEach(pipeline::remove);
                });
            }
            this.removeHandlers();
        }
    }

    @Override
    public void reconnect() {
        this.injectionState = new ProxyPipelineHandler(this.context.getHandlerRegistry(), this.context.getScheduler(), this.context.getCache(), this.context.getCaptchaModule(), this.context.getCaptchaGenerator());
        ConnectionHandler connectionHandler = this.context.getListenerHub();
        this.context.registerListener(new PlayerJoinListener(this, connectionHandler));
        try {
            this.injectHandlers();
        } catch (Exception failure) {
            ConsoleLogger.e(injectFailedText(injectFailedIndex, injectFailedKeyA ^ injectFailedKeyB));
            this.context.getTaskRunner(false).submit(() -> {
                try {
                    this.injectHandlers();
                    ConsoleLogger.e(retrySuccessText(retrySuccessIndex & retrySuccessMask, retrySuccessKey));
                } catch (ReflectiveOperationException e) {
                    ConsoleLogger.d(retryFailedText(retryFailedIndex, retryFailedKeyA ^ retryFailedKeyB));
                }

            });
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = -9156939475226100630L;
            long key = stringKeySeed ^ 0xb6f0742d8b7be2b0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = CipherSlot0.fourthPart("", (byte) 111, 68);
                        encryptedStrings[1] = CipherSlot1.firstPart("", (byte) 111, 65);
                        encryptedStrings[2] = CipherSlot2.fifthPart("", (byte) 111, 69);
                        encryptedStrings[3] = CipherSlot3.fifthPart("", (byte) 111, 69);
                        encryptedStrings[4] = CipherSlot4.sixthPart("", (byte) 111, 70);
                        encryptedStrings[5] = CipherSlot5.fourthPart("", (byte) 111, 68);
                        encryptedStrings[6] = CipherSlot6.secondPart("", (byte) 111, 66);
                        encryptedStrings[7] = CipherSlot7.secondPart("", (byte) 111, 66);
                        encryptedStrings[8] = CipherSlot8.thirdPart("", (byte) 111, 67);
                        encryptedStrings[9] = CipherSlot9.sixthPart("", (byte) 111, 70);
                        encryptedStrings[10] = CipherSlot0.sixthPart("", (byte) 111, 70);
                        encryptedStrings[11] = CipherSlot11.fifthPart("", (byte) 111, 69);
                        encryptedStrings[12] = CipherSlot12.fourthPart("", (byte) 111, 68);
                        encryptedStrings[13] = CipherSlot2.secondPart("", (byte) 111, 66);
                        encryptedStrings[14] = CipherSlot14.fourthPart("", (byte) 111, 68);
                        encryptedStrings[15] = CipherSlot15.thirdPart("", (byte) 111, 67);
                        encryptedStrings[16] = CipherSlot4.thirdPart("", (byte) 111, 67);
                        encryptedStrings[17] = CipherSlot9.fifthPart("", (byte) 111, 69);
                        encryptedStrings[18] = CipherSlot18.fourthPart("", (byte) 111, 68);
                        encryptedStrings[19] = CipherSlot8.sixthPart("", (byte) 111, 70);
                        encryptedStrings[20] = CipherSlot20.firstPart("", (byte) 111, 65);
                        encryptedStrings[21] = CipherSlot9.fourthPart("", (byte) 111, 68);
                        encryptedStrings[22] = CipherSlot22.secondPart("", (byte) 111, 66);
                        encryptedStrings[23] = CipherSlot23.firstPart("", (byte) 111, 65);
                        encryptedStrings[24] = CipherSlot24.fifthPart("", (byte) 111, 69);
                        encryptedStrings[25] = CipherSlot25.fifthPart("", (byte) 111, 69);
                        encryptedStrings[26] = CipherSlot8.fifthPart("", (byte) 111, 69);
                        encryptedStrings[27] = CipherSlot27.secondPart("", (byte) 111, 66);
                        encryptedStrings[28] = CipherSlot7.firstPart("", (byte) 111, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherSlot20.sixthPart("", (byte) 111, 70);
                        encryptedStrings[1] = CipherSlot9.thirdPart("", (byte) 111, 67);
                        encryptedStrings[2] = CipherSlot11.thirdPart("", (byte) 111, 67);
                        encryptedStrings[3] = CipherSlot6.thirdPart("", (byte) 111, 67);
                        encryptedStrings[4] = CipherSlot5.secondPart("", (byte) 111, 66);
                        encryptedStrings[5] = AltCipherSlot5.firstPart("", (byte) 111, 65);
                        encryptedStrings[6] = AltCipherSlot6.fourthPart("", (byte) 111, 68);
                        encryptedStrings[7] = AltCipherSlot7.firstPart("", (byte) 111, 65);
                        encryptedStrings[8] = CipherSlot0.firstPart("", (byte) 111, 65);
                        encryptedStrings[9] = CipherSlot15.fifthPart("", (byte) 111, 69);
                        encryptedStrings[10] = CipherSlot2.firstPart("", (byte) 111, 65);
                        encryptedStrings[11] = CipherSlot3.thirdPart("", (byte) 111, 67);
                        encryptedStrings[12] = AltCipherSlot12.secondPart("", (byte) 111, 66);
                        encryptedStrings[13] = CipherSlot11.sixthPart("", (byte) 111, 70);
                        encryptedStrings[14] = CipherSlot2.fifthPart("", (byte) 111, 69);
                        encryptedStrings[15] = CipherSlot3.secondPart("", (byte) 111, 66);
                        encryptedStrings[16] = CipherSlot4.fourthPart("", (byte) 111, 68);
                        encryptedStrings[17] = CipherSlot22.fifthPart("", (byte) 111, 69);
                        encryptedStrings[18] = CipherSlot12.fourthPart("", (byte) 111, 68);
                        encryptedStrings[19] = CipherSlot25.sixthPart("", (byte) 111, 70);
                        encryptedStrings[20] = CipherSlot9.secondPart("", (byte) 111, 66);
                        encryptedStrings[21] = AltCipherSlot21.thirdPart("", (byte) 111, 67);
                        encryptedStrings[22] = CipherSlot1.secondPart("", (byte) 111, 66);
                        encryptedStrings[23] = AltCipherSlot7.firstPart("", (byte) 111, 65);
                        encryptedStrings[24] = CipherSlot1.firstPart("", (byte) 111, 65);
                        encryptedStrings[25] = CipherSlot24.fourthPart("", (byte) 111, 68);
                        encryptedStrings[26] = CipherSlot15.fifthPart("", (byte) 111, 69);
                        encryptedStrings[27] = AltCipherSlot27.thirdPart("", (byte) 111, 67);
                        encryptedStrings[28] = CipherSlot9.secondPart("", (byte) 111, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareCipherSlot0.firstPart("", (byte) 111, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherSlot4.thirdPart("", (byte) 111, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long partA = key ^ 75L;
        long partB = partA ^ 0xb6f0742d8b7be2b0L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSlot18.fifthPart("", (byte) 24, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (partB >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (partB << i * 8 >>> 56);
            }

            SecretKey sk = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            byte[] ivBytes = new byte[8];
            cipher.init(2, sk, new IvParameterSpec(ivBytes));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    @Override
    public void handle(Channel channel, ConnectionSession connectionSession) {
        channel.pipeline().addAfter(baseHandlerText(baseHandlerIndex, baseHandlerKey), trafficHandlerText(trafficHandlerIndex, trafficHandlerKeyA ^ trafficHandlerKeyB), new InboundTrafficHandler(connectionSession));
    }

    // Resolves the string call sites against the static method a.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherSlot4.fifthPart("", (byte) 22, 69),
                            ChannelInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.fifthPart("", (byte) 22, 69) + name
                    + CipherSlot22.secondPart("", (byte) 22, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        injectFailedKeyA = Long.reverse(6214587776438908673L);
        injectFailedKeyB = Long.reverse(-3314649325744685056L);
        fieldMissingIndex = 4 >>> 34 | 4 << -34;
        fieldMissingMask = Integer.reverse(-1);
        fieldMissingKey = Long.reverse(-8917506971525957887L);
        fieldMissingMiddleIndex = Integer.reverse(1073741824);
        fieldMissingMiddleKey = Long.reverse(-8917506971525957887L);
        fieldMissingSuffixIndex = 3145728 >>> 116 | 3145728 << ~116 + 1;
        fieldMissingSuffixKeyA = Long.reverse(6214587776438908673L);
        fieldMissingSuffixKeyB = Long.reverse(-3314649325744685056L);
        channelErrorIndex = Integer.reverse(536870912);
        channelErrorMask = Integer.reverse(-1);
        channelErrorKey = Long.reverse(-8917506971525957887L);
        baseHandlerIndex = Integer.reverse(-1610612736);
        baseHandlerKey = Long.reverse(-8917506971525957887L);
        trafficHandlerIndex = 1610612736 >>> 188 | 1610612736 << -188;
        trafficHandlerKeyA = Long.reverse(6214587776438908673L);
        trafficHandlerKeyB = Long.reverse(-3314649325744685056L);
        handlerPrefixIndex = Integer.reverse(-536870912);
        handlerPrefixKey = Long.reverse(-8917506971525957887L);
        retrySuccessIndex = Integer.reverse(268435456);
        retrySuccessMask = (-1 >>> 197 | -1 << ~197 + 1) & ~0;
        retrySuccessKey = Long.reverse(-8917506971525957887L);
        retryFailedIndex = 75497472 >>> 183 | 75497472 << -183;
        retryFailedKeyA = Long.reverse(6214587776438908673L);
        retryFailedKeyB = Long.reverse(-3314649325744685056L);
        targetMissingIndex = (20 >>> 129 | 20 << ~129 + 1) & ~0;
        targetMissingMask = Integer.reverse(-1);
        targetMissingKey = Long.reverse(-8917506971525957887L);
        signatureLength = Integer.reverse(1073741824);
        addressParamIndex = 0 >>> 39 | 0 << -39;
        portParamIndex = 64 >>> 166 | 64 << ~166 + 1;
        firstConstructorIndex = Integer.reverse(0);
        constructorParamCount = (256 >>> 232 | 256 << -232) & ~0;
        firstParamIndex = Integer.reverse(0);
        paramMatchFlag = (2048 >>> 11 | 2048 << -11) & ~0;
        paramMismatchFlag = 0 >>> 171 | 0 << ~171 + 1;
        constructorCount = 4 >>> 162 | 4 << -162;
        constructorMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        constructorMismatchFlag = (0 >>> 251 | 0 << -251) & ~0;
        cacheSize = 14848 >>> 41 | 14848 << ~41 + 1;
        tableSize = Integer.reverse(-1207959552);
        entityHandleMissingIndex = Integer.reverse(-805306368);
        entityHandleMissingKeyA = Long.reverse(6214587776438908673L);
        entityHandleMissingKeyB = Long.reverse(-3314649325744685056L);
        connectionMissingIndex = 24 >>> 1 | 24 << ~1 + 1;
        connectionMissingKeyA = Long.reverse(6214587776438908673L);
        connectionMissingKeyB = Long.reverse(-3314649325744685056L);
        versionProbeMissingIndex = (436207616 >>> 57 | 436207616 << ~57 + 1) & ~0;
        versionProbeMissingKey = Long.reverse(-8917506971525957887L);
        playerCandidateCount = (-2147483647 >>> 159 | -2147483647 << -159) & ~0;
        firstPlayerSlot = Integer.reverse(0);
        firstPlayerCandidateIndex = Integer.reverse(1879048192);
        firstPlayerCandidateMask = Integer.reverse(-1);
        firstPlayerCandidateKey = Long.reverse(-8917506971525957887L);
        secondPlayerSlot = Integer.reverse(Integer.MIN_VALUE);
        secondPlayerCandidateIndex = Integer.reverse(-268435456);
        secondPlayerCandidateKeyA = Long.reverse(6214587776438908673L);
        secondPlayerCandidateKeyB = Long.reverse(-3314649325744685056L);
        thirdPlayerSlot = 512 >>> 168 | 512 << ~168 + 1;
        thirdPlayerCandidateIndex = 33554432 >>> 245 | 33554432 << ~245 + 1;
        thirdPlayerCandidateKeyA = Long.reverse(6214587776438908673L);
        thirdPlayerCandidateKeyB = Long.reverse(-3314649325744685056L);
        playerMissingIndex = Integer.reverse(-2013265920);
        playerMissingMask = -1 >>> 217 | -1 << -217;
        playerMissingKey = Long.reverse(-8917506971525957887L);
        listCandidateCount = Integer.reverse(1073741824);
        firstListSlot = Integer.reverse(0);
        firstListCandidateIndex = 294912 >>> 78 | 294912 << ~78 + 1;
        firstListCandidateKeyA = Long.reverse(6214587776438908673L);
        firstListCandidateKeyB = Long.reverse(-3314649325744685056L);
        secondListSlot = 1 >>> 128 | 1 << ~128 + 1;
        secondListCandidateIndex = 2432 >>> 39 | 2432 << -39;
        secondListCandidateKey = Long.reverse(-8917506971525957887L);
        listMissingIndex = Integer.reverse(671088640);
        listMissingMask = (-1 >>> 207 | -1 << ~207 + 1) & ~0;
        listMissingKey = Long.reverse(-8917506971525957887L);
        managerCandidateCount = (2097152 >>> 212 | 2097152 << -212) & ~0;
        firstManagerSlot = (0 >>> 18 | 0 << -18) & ~0;
        firstManagerCandidateIndex = (2752512 >>> 17 | 2752512 << -17) & ~0;
        firstManagerCandidateKeyA = Long.reverse(6214587776438908673L);
        firstManagerCandidateKeyB = Long.reverse(-3314649325744685056L);
        secondManagerSlot = Integer.reverse(Integer.MIN_VALUE);
        secondManagerCandidateIndex = 2816 >>> 231 | 2816 << ~231 + 1;
        secondManagerCandidateMask = Integer.reverse(-1);
        secondManagerCandidateKey = Long.reverse(-8917506971525957887L);
        managerMissingIndex = -1207959552 >>> 219 | -1207959552 << ~219 + 1;
        managerMissingMask = -1 >>> 78 | -1 << -78;
        managerMissingKey = Long.reverse(-8917506971525957887L);
        playerConnectionFieldIndex = Integer.reverse(0);
        playerConnectionMissingIndex = Integer.reverse(402653184);
        playerConnectionMissingKey = Long.reverse(-8917506971525957887L);
        networkManagerFieldIndex = Integer.reverse(0);
        superNetworkManagerFieldIndex = 0 >>> 28 | 0 << -28;
        networkManagerMissingIndex = 1638400 >>> 16 | 1638400 << ~16 + 1;
        networkManagerMissingKeyA = Long.reverse(6214587776438908673L);
        networkManagerMissingKeyB = Long.reverse(-3314649325744685056L);
        channelFieldIndex = Integer.reverse(0);
        channelMissingIndex = (872415232 >>> 217 | 872415232 << -217) & ~0;
        channelMissingKeyA = Long.reverse(6214587776438908673L);
        channelMissingKeyB = Long.reverse(-3314649325744685056L);
        serverConnectionFieldIndex = Integer.reverse(0);
        serverConnectionMissingIndex = Integer.reverse(-671088640);
        serverConnectionMissingKeyA = Long.reverse(6214587776438908673L);
        serverConnectionMissingKeyB = Long.reverse(-3314649325744685056L);
        connectionListFieldIndex = Integer.reverse(0);
        connectionListMissingIndex = Integer.reverse(939524096);
        connectionListMissingKeyA = Long.reverse(6214587776438908673L);
        connectionListMissingKeyB = Long.reverse(-3314649325744685056L);
        pendingParamCount = Integer.reverse(Integer.MIN_VALUE);
        pendingParamSlot = (0 >>> 31 | 0 << -31) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        loadEncryptedStrings();
        if (SoundInvoker.entityHandleClass == null) {
            throw new RuntimeException(entityHandleMissingText(entityHandleMissingIndex, entityHandleMissingKeyA ^ entityHandleMissingKeyB));
        } else if (SoundInvoker.connectionClass == null) {
            throw new RuntimeException(connectionMissingText(connectionMissingIndex, connectionMissingKeyA ^ connectionMissingKeyB));
        } else if (SoundInvoker.versionProbeClass == null) {
            throw new RuntimeException(versionProbeMissingText(versionProbeMissingIndex, versionProbeMissingKey));
        } else {
            String[] playerCandidates = new String[playerCandidateCount];
            playerCandidates[firstPlayerSlot] = firstPlayerCandidateText(firstPlayerCandidateIndex & firstPlayerCandidateMask, firstPlayerCandidateKey);
            playerCandidates[secondPlayerSlot] = secondPlayerCandidateText(secondPlayerCandidateIndex, secondPlayerCandidateKeyA ^ secondPlayerCandidateKeyB);
            playerCandidates[thirdPlayerSlot] = thirdPlayerCandidateText(thirdPlayerCandidateIndex, thirdPlayerCandidateKeyA ^ thirdPlayerCandidateKeyB);
            playerClass = SoundInvoker.findClass(playerCandidates);
            if (playerClass == null) {
                throw new RuntimeException(playerMissingText(playerMissingIndex & playerMissingMask, playerMissingKey));
            } else {
                String[] listCandidates = new String[listCandidateCount];
                listCandidates[firstListSlot] = firstListCandidateText(firstListCandidateIndex, firstListCandidateKeyA ^ firstListCandidateKeyB);
                listCandidates[secondListSlot] = secondListCandidateText(secondListCandidateIndex, secondListCandidateKey);
                connectionListClass = SoundInvoker.findClass(listCandidates);
                if (connectionListClass == null) {
                    throw new RuntimeException(listMissingText(listMissingIndex & listMissingMask, listMissingKey));
                } else {
                    // Return type of a public method of the target class that has one constructor taking the
                    // target class and a method taking (InetAddress, int).
                    Callable<Class<?>> finder = () -> {
                        if (SoundInvoker.targetClass == null) {
                            throw new RuntimeException(targetMissingText(targetMissingIndex & targetMissingMask, targetMissingKey));
                        } else {
                            return Arrays.stream(SoundInvoker.targetClass.getDeclaredMethods()).filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType).filter(type -> type.getConstructors().length == constructorCount ? (constructorMatchFlag & 1) != 0 : (constructorMismatchFlag & 1) != 0).filter(type -> {
                                Parameter[] parameters = type.getConstructors()[firstConstructorIndex].getParameters();
                                return parameters.length == constructorParamCount && parameters[firstParamIndex].getType().equals(SoundInvoker.targetClass) ? (paramMatchFlag & 1) != 0 : (paramMismatchFlag & 1) != 0;
                            }).filter(type -> Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> {
                                Class<?>[] parameterTypes = method.getParameterTypes();
                                Class[] expectedTypes = new Class[signatureLength];
                                expectedTypes[addressParamIndex] = InetAddress.class;
                                expectedTypes[portParamIndex] = Integer.TYPE;
                                return Arrays.equals(parameterTypes, expectedTypes);
                            })).findFirst().orElse(null);
                        }
                    };
                    String[] managerCandidates = new String[managerCandidateCount];
                    managerCandidates[firstManagerSlot] = firstManagerCandidateText(firstManagerCandidateIndex, firstManagerCandidateKeyA ^ firstManagerCandidateKeyB);
                    managerCandidates[secondManagerSlot] = secondManagerCandidateText(secondManagerCandidateIndex & secondManagerCandidateMask, secondManagerCandidateKey);
                    networkManagerClass = SoundInvoker.resolveClass(finder, managerCandidates);
                    if (networkManagerClass == null) {
                        throw new RuntimeException(managerMissingText(managerMissingIndex & managerMissingMask, managerMissingKey));
                    } else {
                        playerConnectionField = ReflectionHelper.findFieldByIndex(SoundInvoker.entityHandleClass, SoundInvoker.connectionClass, playerConnectionFieldIndex);
                        if (playerConnectionField == null) {
                            throw new RuntimeException(playerConnectionMissingText(playerConnectionMissingIndex, playerConnectionMissingKey));
                        } else {
                            Field field = ReflectionHelper.findFieldByIndex(SoundInvoker.connectionClass, playerClass, networkManagerFieldIndex);
                            if (field == null) {
                                field = ReflectionHelper.findFieldByIndex(SoundInvoker.connectionClass.getSuperclass(), playerClass, superNetworkManagerFieldIndex);
                                if (field == null) {
                                    throw new RuntimeException(networkManagerMissingText(networkManagerMissingIndex, networkManagerMissingKeyA ^ networkManagerMissingKeyB));
                                }
                            }

                            networkManagerField = field;
                            channelField = ReflectionHelper.findFieldByIndex(playerClass, Channel.class, channelFieldIndex);
                            if (channelField == null) {
                                throw new RuntimeException(channelMissingText(channelMissingIndex, channelMissingKeyA ^ channelMissingKeyB));
                            } else {
                                serverConnectionField = ReflectionHelper.findFieldByIndex(SoundInvoker.versionProbeClass, connectionListClass, serverConnectionFieldIndex);
                                if (serverConnectionField == null) {
                                    throw new RuntimeException(serverConnectionMissingText(serverConnectionMissingIndex, serverConnectionMissingKeyA ^ serverConnectionMissingKeyB));
                                } else {
                                    connectionListField = ReflectionHelper.findFieldByIndex(connectionListClass, networkManagerClass, connectionListFieldIndex);
                                    if (connectionListField == null) {
                                        throw new RuntimeException(connectionListMissingText(connectionListMissingIndex, connectionListMissingKeyA ^ connectionListMissingKeyB));
                                    } else {
                                        Class managerType = networkManagerClass;
                                        Class returnType = List.class;
                                        Class[] parameterTypes = new Class[pendingParamCount];
                                        parameterTypes[pendingParamSlot] = networkManagerClass;
                                        pendingGetter = ReflectionHelper.findMethodBySignature(managerType, null, returnType, parameterTypes);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static String entityHandleMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ChannelInjector.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String connectionMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String versionProbeMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String firstPlayerCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String secondPlayerCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String thirdPlayerCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String playerMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String firstListCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String secondListCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String listMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String targetMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String firstManagerCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String secondManagerCandidateText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String managerMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String playerConnectionMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String networkManagerMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String channelMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String serverConnectionMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String connectionListMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String channelErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String fieldMissingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String fieldMissingMiddleText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String fieldMissingSuffixText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String injectFailedText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String retrySuccessText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String retryFailedText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String handlerPrefixText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String baseHandlerText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String trafficHandlerText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(30);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage made = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, made);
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
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
