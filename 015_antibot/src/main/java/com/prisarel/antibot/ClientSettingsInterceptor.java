package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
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
import lombok.SneakyThrows;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

@ChannelHandler.Sharable
public class ClientSettingsInterceptor extends ChannelInboundHandlerAdapter {
    private static final Field channelField;
    public static final String handlerName;

    private static String[] decodedStrings;
    private static String[] encryptedStrings;
    private static int zeroIndex;
    private static int sendPrefixIndex;
    private static int suffixIndex;
    private static int argCountInt;
    private static int flagIndex;
    private static int mapMaskInt;
    private static int resultFlag;
    private static int disconnectIndex;
    private static int argsCountInt;
    private static int stringCacheSize;
    private static int decodeSizeInt;
    private static int stringMaskInt;
    private static int formatMaskInt;
    private static int pipelineIndex;
    private static int handlerSiteIndex;
    private static int sendIndex;
    private static int errorIndex;
    private static long formatKeyLong;
    private static long channelKeyLong;
    private static long errorKeyLong;
    private static long decryptKeyLong;
    private static long messageSuffixLong;
    private static long addAfterSeedLong;
    private static int nullHandlerIndex = 0 >>> 249 | 0 << -249;
    private static long messageSeedLong;
    private static long channelSeedLong;
    private static long errorSeedLong;
    private static int formatMaskIndex;
    private static int loopStartInt;
    private static long loopKeyLong;
    private static int builderSizeInt;
    private static long formatSeedLong;
    private static long builderKeyLong;
    private static int loopFormatInt;
    private static int addHandlerIndex;
    private static int addAfterNameIndex;
    private static long addAfterKeyLong;
    private static long addAfterSeedKeyLong;
    private static long handlerKeyLong;
    private static long nameKeyLong;
    private static long nameSeedLong;
    private static int connectedFlag;
    private static int kickIndex;
    private static long disconnectKeyLong;
    private static int formatIndex;
    private static long sendKeyLong;
    private static long pipelineKeyLong;

    // Indices and keys for the encrypted string table, then the string table and the channel field itself
    static {
        nameKeyLong = Long.reverse(8140509473774534002L);
        pipelineKeyLong = Long.reverse(-7061644215716937728L);
        addAfterNameIndex = Integer.reverse(Integer.MIN_VALUE);
        addAfterKeyLong = Long.reverse(8140509473774534002L);
        addAfterSeedKeyLong = Long.reverse(-7061644215716937728L);
        addHandlerIndex = Integer.reverse(1073741824);
        handlerKeyLong = Long.reverse(8140509473774534002L);
        nameSeedLong = Long.reverse(-7061644215716937728L);
        connectedFlag = Integer.reverse(Integer.MIN_VALUE);
        kickIndex = Integer.reverse(-1073741824);
        disconnectKeyLong = Long.reverse(-1226977751156097678L);
        formatIndex = Integer.reverse(536870912);
        builderKeyLong = Long.reverse(8140509473774534002L);
        formatSeedLong = Long.reverse(-7061644215716937728L);
        loopStartInt = 0 >>> 191 | 0 << -191;
        formatMaskIndex = 40 >>> 35 | 40 << ~35 + 1;
        loopFormatInt = -1 >>> 153 | -1 << -153;
        loopKeyLong = Long.reverse(-1226977751156097678L);
        builderSizeInt = 262144 >>> 178 | 262144 << ~178 + 1;
        zeroIndex = Integer.reverse(0);
        sendPrefixIndex = Integer.reverse(1610612736);
        sendKeyLong = Long.reverse(8140509473774534002L);
        channelSeedLong = Long.reverse(-7061644215716937728L);
        suffixIndex = 939524096 >>> 251 | 939524096 << ~251 + 1;
        messageSuffixLong = Long.reverse(8140509473774534002L);
        addAfterSeedLong = Long.reverse(-7061644215716937728L);
        argCountInt = 0 >>> 68 | 0 << ~68 + 1;
        flagIndex = Integer.reverse(268435456);
        mapMaskInt = (-1 >>> 22 | -1 << -22) & ~0;
        errorSeedLong = Long.reverse(-1226977751156097678L);
        argsCountInt = (0 >>> 75 | 0 << -75) & ~0;
        disconnectIndex = Integer.reverse(-1879048192);
        messageSeedLong = Long.reverse(-1226977751156097678L);
        resultFlag = 0 >>> 107 | 0 << ~107 + 1;
        stringCacheSize = Integer.reverse(-1342177280);
        decodeSizeInt = 13631488 >>> 244 | 13631488 << -244;
        stringMaskInt = 1310720 >>> 209 | 1310720 << ~209 + 1;
        formatMaskInt = -1 >>> 62 | -1 << -62;
        formatKeyLong = Long.reverse(-1226977751156097678L);
        pipelineIndex = (0 >>> 188 | 0 << -188) & ~0;
        handlerSiteIndex = Integer.reverse(-805306368);
        channelKeyLong = Long.reverse(-1226977751156097678L);
        sendIndex = Integer.reverse(805306368);
        errorIndex = Integer.reverse(-1);
        errorKeyLong = Long.reverse(-1226977751156097678L);
        decodedStrings = new String[stringCacheSize];
        encryptedStrings = new String[decodeSizeInt];
        initEncryptedStrings();
        handlerName = decodeSite0(stringMaskInt & formatMaskInt, formatKeyLong);
        channelField = BungeeMethods.findFieldAt(UserConnection.class, ChannelWrapper.class, pipelineIndex);
        decodeSite1(handlerSiteIndex, channelKeyLong);
        if (channelField == null) {
            throw new IllegalArgumentException(decodeSite2(sendIndex & errorIndex, errorKeyLong));
        }
    }

    private final ProxyConfig localeHandler;
    private final PlatformPlayer verificationState;

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientSettingsInterceptor.class,
                            new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoder13.decodeF("", (byte) 84, 70),
                                    ClientSettingsInterceptor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ParameterStrings.decodeE("", (byte) 84, 69) + name
                    + ExceptionMessageDecoder2.decodeA("", (byte) 84, 65) + type.toString(), e);
        }
    }

    @Generated
    private ClientSettingsInterceptor(ProxyConfig localeHandler, PlatformPlayer verificationState) {
        this.localeHandler = localeHandler;
        this.verificationState = verificationState;
    }

    public static boolean injectHandler(ProxyConfig localeHandler,
                                        ProxiedPlayer player,
                                        PlatformPlayer listener) {
        try {
            Channel channel = ((ChannelWrapper) channelField.get(player)).getHandle();
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler found = pipeline.get(decodeSite3(nullHandlerIndex, nameKeyLong ^ pipelineKeyLong));
            if (found != null) {
                pipeline.addAfter(decodeSite4(addAfterNameIndex, addAfterKeyLong ^ addAfterSeedKeyLong),
                        decodeSite5(addHandlerIndex, handlerKeyLong ^ nameSeedLong),
                        new ClientSettingsInterceptor(localeHandler, listener));
                return connectedFlag != 0;
            }

            String message = decodeSite6(kickIndex, disconnectKeyLong);
            player.disconnect(TextComponent.fromLegacyText(message));
            if (ErrorReporter.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();
                String format = decodeSite7(formatIndex, builderKeyLong ^ formatSeedLong);
                int index = loopStartInt;

                for (String name : pipeline.toMap().keySet()) {
                    builder.append(decodeSite8(formatMaskIndex & loopFormatInt, loopKeyLong));
                    Object[] args = new Object[builderSizeInt];
                    args[zeroIndex] = index++;
                    builder.append(String.format(format, args)).append(name);
                }

                ErrorReporter.debug(
                        decodeSite9(sendPrefixIndex, sendKeyLong ^ channelSeedLong) + player.getName()
                                + decodeSite10(suffixIndex, messageSuffixLong ^ addAfterSeedLong) + builder, new Object[argCountInt]);
            }
        } catch (Exception e) {
            ErrorReporter.error(decodeSite11(flagIndex & mapMaskInt, errorSeedLong), e, new Object[argsCountInt]);
            String errorMsg = decodeSite12(disconnectIndex, messageSeedLong);
            player.disconnect(TextComponent.fromLegacyText(errorMsg + e.getMessage()));
        }

        return resultFlag != 0;
    }

    @Override
    @SneakyThrows
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            if (packet instanceof ClientSettings && this.verificationState.isConnected()) {
                ClientSettings clientSettings = (ClientSettings) packet;
                String locale = clientSettings.getLocale();
                byte viewDistance = clientSettings.getViewDistance();
                this.localeHandler.getProfile().applySettings(this.verificationState, locale, viewDistance);
            }
        }

        super.channelRead(ctx, msg);
    }

    private static void initEncryptedStrings() {
        try {
            decryptKeyLong = 5673991058496102158L;
            long key = decryptKeyLong ^ 0x13271c91960319bbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int numGroups = 1;

            for (int g = 0; g < numGroups; ++g) {
                switch (g) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecoder.decodeC("", (byte) 40, 67);
                        encryptedStrings[1] = CipherErrorStrings.decodeB("", (byte) 40, 66);
                        encryptedStrings[2] = StringDecoder3.decodeD("", (byte) 40, 68);
                        encryptedStrings[3] = ParameterStrings.decodeE("", (byte) 40, 69);
                        encryptedStrings[4] = ArrayStringHelper.decodeD("", (byte) 40, 68);
                        encryptedStrings[5] = ParameterStrings.decodeE("", (byte) 40, 69);
                        encryptedStrings[6] = CipherErrorStrings.decodeE("", (byte) 40, 69);
                        encryptedStrings[7] = CipherErrorStrings.decodeE("", (byte) 40, 69);
                        encryptedStrings[8] = ErrorMessages.decodeE("", (byte) 40, 69);
                        encryptedStrings[9] = MethodDescriptorParser.decodeC("", (byte) 40, 67);
                        encryptedStrings[10] = StringDecoder19.decodeA("", (byte) 40, 65);
                        encryptedStrings[11] = DigestStringHelper.decodeA("", (byte) 40, 65);
                        encryptedStrings[12] = StringDecoder2.decodeC("", (byte) 40, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder16.decodeF("", (byte) 40, 70);
                        encryptedStrings[1] = CipherStringHelper.decodeD("", (byte) 40, 68);
                        encryptedStrings[2] = DecryptionErrors.decodeD("", (byte) 40, 68);
                        encryptedStrings[3] = StringDecoder2.decodeD("", (byte) 40, 68);
                        encryptedStrings[4] = DecryptionErrors.decodeD("", (byte) 40, 68);
                        encryptedStrings[5] = ErrorMessages.decodeE("", (byte) 40, 69);
                        encryptedStrings[6] = CipherStringHelper.decodeB("", (byte) 40, 66);
                        encryptedStrings[7] = DescriptorDecoder.decodeF("", (byte) 40, 70);
                        encryptedStrings[8] = StringDecoder22.decodeA("", (byte) 40, 65);
                        encryptedStrings[9] = StringDecoder16.decodeD("", (byte) 40, 68);
                        encryptedStrings[10] = ErrorMessages.decodeB("", (byte) 40, 66);
                        encryptedStrings[11] = StringDecoder10.decodeB("", (byte) 40, 66);
                        encryptedStrings[12] = StringDecoder2.decodeF("", (byte) 40, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ExceptionMessages.decodeC("", (byte) 40, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyStrings.decodeF("", (byte) 40, 70);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from createCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long realKey = key ^ 0x79L ^ 0x13271c91960319bbL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCrypt.decodeD("", (byte) 47, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (realKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (realKey << i * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite0(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(0, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteResolver linked = CallSiteResolver.sites.get(1);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(1, MethodHandles.lookup().findStatic(ClientSettingsInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteResolver.linkCallSite(1, null, CallSiteResolver.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(2, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite2(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(3);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(3, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite3(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(4);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(4, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite4(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(5);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(5, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite5(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(6);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(6, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite6(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(7);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(7, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite7(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(8);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(8, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite8(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(9);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(9, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite9(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(10);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(10, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite10(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(11);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(11, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite11(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(12);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(12, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    private static String decodeSite12(int index, long key) {
        CallSiteResolver linked = CallSiteResolver.sites.get(13);
        if (linked == null) {
            try {
                linked = CallSiteResolver.linkCallSite(13, CallSiteResolver.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteResolver.linkCallSite(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteResolver.sneakyThrow(thrown);
        }
    }

    // Lazily linked call sites (or their linkage failures), one cell per site
    private static final class CallSiteResolver {
        static final AtomicReferenceArray<CallSiteResolver> sites = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteResolver(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteResolver linkCallSite(int cell, Object value, LinkageError error) {
            sites.compareAndSet(cell, null, new CallSiteResolver(value, error));
            return sites.get(cell);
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
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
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
                } else {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
