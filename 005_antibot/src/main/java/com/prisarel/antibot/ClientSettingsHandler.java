package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import lombok.Generated;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

@Sharable
public class ClientSettingsHandler extends ChannelInboundHandlerAdapter {
    private static int existingHandlerIndex = Integer.reverse(0);
    private static long existingHandlerKey = Long.reverse(-8742969592863770170L);
    private static int counterStart;
    private final AntiBotPlayer antiBotPlayer;
    private static int errorIndex;
    private static String[] stringPool;
    private static long handlerNameMask;
    private static int handlerNameIndex;
    private static int kickIndex;
    private static long discardedMask;
    private static String[] encodedStrings;
    private static long anchorMask;
    private static int debugInfixIndex;
    private static int injectedFlag;
    private static long missingFieldMask;
    private static int debugArgCount;
    private static int errorKickIndex;
    private static long separatorMask;
    private static long errorKickKey;
    private static final Field connectionField;
    private static long kickKey;
    private final AntiBotPlugin plugin;
    private static int separatorIndex;
    private static int anchorIndex;
    private static long formatKey;
    private static long anchorKey;
    private static long debugInfixMask;
    private static int formatArgCount;
    private static long separatorKey;
    private static int encodedCount;
    private static int kickIndexMask;
    private static long discardedKey;
    private static long pipelineNameKey;
    private static long existingHandlerMask = Long.reverse(-5476377146882523136L);
    private static int pipelineNameIndex;
    private static long formatMask;
    private static int formatArgSlot;
    private static long errorKey;
    private static long stringSeed;
    private static long errorMask;
    private static int errorArgCount;
    private static int cacheSize;
    private static long errorKickMask;
    private static int debugPrefixIndex;
    private static int missingFieldIndex;
    private static long pipelineNameMask;
    private static long debugPrefixKey;
    public static final String PIPELINE_NAME;
    private static int fieldSkip;
    private static long missingFieldKey;
    private static long handlerNameKey;
    private static long debugPrefixMask;
    private static int failedFlag;
    private static int formatIndex;
    private static long debugInfixKey;
    private static int discardedIndex;

    static {
        anchorIndex = Integer.reverse(Integer.MIN_VALUE);
        anchorKey = Long.reverse(-8742969592863770170L);
        anchorMask = Long.reverse(-5476377146882523136L);
        handlerNameIndex = Integer.reverse(1073741824);
        handlerNameKey = Long.reverse(-8742969592863770170L);
        handlerNameMask = Long.reverse(-5476377146882523136L);
        injectedFlag = Integer.reverse(Integer.MIN_VALUE);
        kickIndex = (48 >>> 100 | 48 << ~100 + 1) & ~0;
        kickIndexMask = -1 >>> 115 | -1 << -115;
        kickKey = Long.reverse(3650936581659834822L);
        formatIndex = (32 >>> 35 | 32 << -35) & ~0;
        formatKey = Long.reverse(-8742969592863770170L);
        formatMask = Long.reverse(-5476377146882523136L);
        counterStart = (0 >>> 138 | 0 << -138) & ~0;
        separatorIndex = Integer.reverse(-1610612736);
        separatorKey = Long.reverse(-8742969592863770170L);
        separatorMask = Long.reverse(-5476377146882523136L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgSlot = 0 >>> 175 | 0 << -175;
        debugPrefixIndex = Integer.reverse(1610612736);
        debugPrefixKey = Long.reverse(-8742969592863770170L);
        debugPrefixMask = Long.reverse(-5476377146882523136L);
        debugInfixIndex = -1073741823 >>> 62 | -1073741823 << -62;
        debugInfixKey = Long.reverse(-8742969592863770170L);
        debugInfixMask = Long.reverse(-5476377146882523136L);
        debugArgCount = (0 >>> 191 | 0 << -191) & ~0;
        errorIndex = Integer.reverse(268435456);
        errorKey = Long.reverse(-8742969592863770170L);
        errorMask = Long.reverse(-5476377146882523136L);
        errorArgCount = Integer.reverse(0);
        errorKickIndex = 18 >>> 193 | 18 << -193;
        errorKickKey = Long.reverse(-8742969592863770170L);
        errorKickMask = Long.reverse(-5476377146882523136L);
        failedFlag = Integer.reverse(0);
        cacheSize = (13631488 >>> 52 | 13631488 << ~52 + 1) & ~0;
        encodedCount = Integer.reverse(-1342177280);
        pipelineNameIndex = Integer.reverse(1342177280);
        pipelineNameKey = Long.reverse(-8742969592863770170L);
        pipelineNameMask = Long.reverse(-5476377146882523136L);
        fieldSkip = Integer.reverse(0);
        discardedIndex = Integer.reverse(-805306368);
        discardedKey = Long.reverse(-8742969592863770170L);
        discardedMask = Long.reverse(-5476377146882523136L);
        missingFieldIndex = 6144 >>> 137 | 6144 << -137;
        missingFieldKey = Long.reverse(-8742969592863770170L);
        missingFieldMask = Long.reverse(-5476377146882523136L);
        stringPool = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        stringCipherInit();
        PIPELINE_NAME = lookupPipelineName(pipelineNameIndex, pipelineNameKey ^ pipelineNameMask);
        connectionField = FieldFinder.findField(UserConnection.class, ChannelWrapper.class, fieldSkip);
        lookupDiscardedString(discardedIndex, discardedKey ^ discardedMask);
        if (connectionField == null) {
            throw new IllegalArgumentException(lookupMissingFieldMessage(missingFieldIndex, missingFieldKey ^ missingFieldMask));
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap links to this method by its name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2dL ^ 0xd9092d5539729010L;
        if (stringPool[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureText.decode("",
                        (byte) 83, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringPool[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringPool[index];
    }

    public static boolean injectHandler(AntiBotPlugin plugin, ProxiedPlayer player, AntiBotPlayer antiBotPlayer) {
        try {
            ChannelWrapper channelWrapper = (ChannelWrapper) connectionField.get(player);
            ChannelPipeline pipeline = channelWrapper.getHandle().pipeline();
            if (pipeline.get(lookupExistingHandlerName(existingHandlerIndex, existingHandlerKey ^ existingHandlerMask)) != null) {
                pipeline.addAfter(lookupAnchorName(anchorIndex, anchorKey ^ anchorMask),
                        lookupHandlerName(handlerNameIndex, handlerNameKey ^ handlerNameMask),
                        new ClientSettingsHandler(plugin, antiBotPlayer));
                return injectedFlag != 0;
            }
            player.disconnect(TextComponent.fromLegacyText(lookupKickMessage(kickIndex & kickIndexMask, kickKey)));
            if (ConsoleLogger.isDebug()) {
                StringBuilder sb = new StringBuilder();
                String format = lookupIndexFormat(formatIndex, formatKey ^ formatMask);
                int index = counterStart;
                for (String name : pipeline.toMap().keySet()) {
                    sb.append(lookupSeparator(separatorIndex, separatorKey ^ separatorMask));
                    Object[] formatArgs = new Object[formatArgCount];
                    formatArgs[formatArgSlot] = index++;
                    sb.append(String.format(format, formatArgs)).append(name);
                }
                ConsoleLogger.info(lookupDebugPrefix(debugPrefixIndex, debugPrefixKey ^ debugPrefixMask) + player.getName()
                        + lookupDebugInfix(debugInfixIndex, debugInfixKey ^ debugInfixMask) + sb, new Object[debugArgCount]);
            }
        } catch (Exception e) {
            ConsoleLogger.error(lookupErrorMessage(errorIndex, errorKey ^ errorMask), e, new Object[errorArgCount]);
            player.disconnect(TextComponent.fromLegacyText(lookupErrorKickPrefix(errorKickIndex, errorKickKey ^ errorKickMask) + e.getMessage()));
        }
        return failedFlag != 0;
    }

    private static void stringCipherInit() {
        try {
            stringSeed = 7177623985161327969L;
            long key = stringSeed ^ 0xd9092d5539729010L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = TextCodec.unscramble("",
                                (byte) 120, 66);
                        encodedStrings[1] = CharCodec.unscramble("",
                                (byte) 120, 66);
                        encodedStrings[2] = ByteCodec.unshift("",
                                (byte) 120, 67);
                        encodedStrings[3] = MaskCodec.unmask("",
                                (byte) 120, 65);
                        encodedStrings[4] = ShiftCodec.decode("",
                                (byte) 120, 70);
                        encodedStrings[5] = TextCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[6] = XorCodec.unshift("",
                                (byte) 120, 67);
                        encodedStrings[7] = ShiftCodec.unshift("",
                                (byte) 120, 67);
                        encodedStrings[8] = CharCodec.restore("",
                                (byte) 120, 69);
                        encodedStrings[9] = RotateCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[10] = ByteCodec.decode("",
                                (byte) 120, 70);
                        encodedStrings[11] = ByteCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[12] = SwapCodec.unscramble("",
                                (byte) 120, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ReverseCodec.unscramble("",
                                (byte) 120, 66);
                        encodedStrings[1] = SwapCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[2] = RotateCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[3] = MixCodec.restore("",
                                (byte) 120, 69);
                        encodedStrings[4] = PadCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[5] = SplitCodec.unscramble("",
                                (byte) 120, 66);
                        encodedStrings[6] = ScrambleCodec.decode("",
                                (byte) 120, 70);
                        encodedStrings[7] = ReverseCodec.restore("",
                                (byte) 120, 69);
                        encodedStrings[8] = MixCodec.unscramble("",
                                (byte) 120, 66);
                        encodedStrings[9] = OffsetCodec.decode("",
                                (byte) 120, 70);
                        encodedStrings[10] = MixCodec.unwrap("",
                                (byte) 120, 68);
                        encodedStrings[11] = XorCodec.decode("",
                                (byte) 120, 70);
                        encodedStrings[12] = MixCodec.restore("",
                                (byte) 120, 69);
                        break;
                    case 2:
                        encodedStrings[0] = BlockCodec.unmask("",
                                (byte) 120, 65);
                        break;
                    case 4:
                        encodedStrings[0] = RotateCodec.decode("",
                                (byte) 120, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            if (packet instanceof ClientSettings && this.antiBotPlayer.isOnline()) {
                ClientSettings settings = (ClientSettings) packet;
                String locale = settings.getLocale();
                byte viewDistance = settings.getViewDistance();
                this.plugin.getListenerHub().onClientSettings(this.antiBotPlayer, locale, viewDistance);
            }
        }

        super.channelRead(ctx, msg);
    }

    @Generated
    private ClientSettingsHandler(AntiBotPlugin plugin, AntiBotPlayer antiBotPlayer) {
        this.plugin = plugin;
        this.antiBotPlayer = antiBotPlayer;
    }

    // Links a string lookup site to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientSettingsHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unshift("",
                    (byte) 87, 67), ClientSettingsHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(SwapCodec.unmask("",
                    (byte) 87, 65) + name
                    + XorCodec.restore("", (byte) 87, 69)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupPipelineName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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
                        MethodHandles.lookup()
                        .findStatic(ClientSettingsHandler.class, "", bootstrapType()), null);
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

    private static MethodType lookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String lookupDiscardedString(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupMissingFieldMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupExistingHandlerName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupAnchorName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupHandlerName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupKickMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupIndexFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupSeparator(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupDebugPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupDebugInfix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static String lookupErrorKickPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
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

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
