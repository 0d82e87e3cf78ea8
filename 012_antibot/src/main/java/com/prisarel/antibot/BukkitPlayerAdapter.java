package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayerAdapter implements PlayerSession {

    private static int callerFrameIndex;
    private static int wrapDebugIndex;
    private static long packetErrorKeyB;
    private static long wrapDebugKeyA;
    private static long nullTypeKeyA;
    private static int wrapDebugArgCount;
    protected final PluginBootstrap context;
    private static int sameFlag;
    protected final Player player;
    private static int unknownCallerIndex;
    private static int slashPosition;
    private static int legacyColorFlag;
    private static int commandStart;
    private static int wrapTypeMask;
    private static int wrapErrorIndex;
    private static int encodedCount;
    private static String[] decryptedStrings;
    private static int protocolErrorArgCount;
    private static long componentClassKeyB;
    private static long baseComponentKeyB;
    private static int protocolNoHandle;
    private static long spigotMethodKey;
    private static int protocolNameMask;
    private static long localeNameKeyA;
    private static long invalidTypeKey;
    private static int decryptedCount;
    private static int baseComponentIndex;
    private static long spigotClassKeyA;
    private static final Field localeField;
    private static int toStringPlayerIndex;
    private static int debugFlag;
    private static final Field protocolField;
    private static long baseComponentKeyA;
    private static long toStringPrefixKeyA;
    private static long toStringPrefixKeyB;
    private static int absentFlag;
    private static int localeNameIndex;
    private static int localeNameStringIndex;
    private static long protocolErrorKeyA;
    private static long spigotErrorKey;
    private static int kickColorFlag;
    private static String[] encodedStrings;
    private static int spigotErrorIndex;
    private static int messageArgCount;
    private static long audienceClassKeyA;
    private static int nullTypeIndex;
    private static int audienceClassArgCount;
    private static int audienceClassIndex;
    static final Map<Player, BukkitPlayerAdapter> players;
    private static long spigotSendKeyB;
    private static long protocolNameKey;
    private static int componentClassIndex;
    private static long componentClassKeyA;
    private static int audienceSendParamIndex;
    private static int protocolUnknown;
    private static int wrapDebugNameIndex;
    private static int spigotCallArgCount;
    private static int baseComponentArgCount;
    private static int audienceSendParamCount;
    private static int spigotArgIndex;
    private static long protocolErrorKeyB;
    private static int onlineFlag;
    private static final Class<?> componentClass;
    private static int invalidTypeIndex;
    private static int protocolErrorValue;
    private static int differentFlag;
    private static int componentArgCount;
    private static long audienceSendKeyB;
    private static Method spigotMethod;
    private static long invalidMessageKeyA;
    private static int rawMessageColorFlag;
    private static int componentColorFlag;
    private static long channelErrorKeyA;
    private static int toStringPrefixIndex;
    private static long invalidMessageKeyB;
    private static int spigotClassIndex;
    private static int spigotSendParamIndex;
    private static int toStringSuffix;
    private static int firstExtraPacket;
    private static int notEqualFlag;
    private static long channelErrorKeyB;
    private static int protocolNameCount;
    private static int protocolNameIndex;
    private static long spigotSendKeyA;
    private static int protocolNameStringIndex;
    private static long unknownCallerKey;
    private static int wrapDebugCallerIndex;
    private static int wrapTypeIndex;
    private static int callerFrameOffset;
    private static int messageArgIndex;
    private static Method componentSendMethod;
    private static int hashPlayerIndex;
    private static int protocolErrorSuffixIndex;
    private static int subtitleColorFlag;
    private static long spigotClassKeyB;
    private static int hashFieldCount;
    private static int channelErrorIndex;
    private static int hashUuidIndex;
    private static int spigotSendIndex;
    private static long cipherKeyLong;
    private static int spigotClassArgCount;
    private static int componentClassArgCount;
    private static final Class<?> spigotClass;
    protected final Server server;
    private static long wrapDebugKeyB;
    private static int localeNameCount;
    private static int invalidMessageIndex;
    private static int titleColorFlag;
    private static long protocolErrorSuffixKeyB;
    private static int spigotArgCount;
    protected PacketSender connectionState;
    private static long protocolErrorSuffixKeyA;
    private static int slashChar;
    protected final UUID uuid = UUID.randomUUID();
    private static long audienceClassKeyB;
    private static int componentArgIndex;
    private static int audienceSendIndex;
    private static int spigotMethodParamCount;
    private static int spigotSendParamCount;
    private static int offlineFlag;
    private static int presentFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int packetErrorIndex;
    private static int commandMinLength;
    private static long wrapErrorKey;
    private static int protocolErrorIndex;
    private static long toStringPlayerKey;
    private static long audienceSendKeyA;
    private static long localeNameKeyB;
    private static long packetErrorKeyA;
    private static long nullTypeKeyB;
    private static Method spigotSendMethod;
    private static int invalidTypeMask;
    private static int spigotMethodIndex;
    private static long wrapTypeKey;

    static {
        // Obfuscated constants: indices, flags and keys for the string table
        absentFlag = Integer.reverse(0);
        onlineFlag = 134217728 >>> 219 | 134217728 << ~219 + 1;
        offlineFlag = 0 >>> 175 | 0 << ~175 + 1;
        debugFlag = 0 >>> 236 | 0 << ~236 + 1;
        messageArgCount = Integer.reverse(Integer.MIN_VALUE);
        messageArgIndex = Integer.reverse(0);
        componentColorFlag = (4194304 >>> 246 | 4194304 << ~246 + 1) & ~0;
        legacyColorFlag = 33554432 >>> 185 | 33554432 << ~185 + 1;
        componentArgCount = (2097152 >>> 53 | 2097152 << -53) & ~0;
        componentArgIndex = Integer.reverse(0);
        spigotCallArgCount = 0 >>> 169 | 0 << -169;
        spigotArgCount = 134217728 >>> 27 | 134217728 << -27;
        spigotArgIndex = 0 >>> 63 | 0 << -63;
        spigotErrorIndex = Integer.reverse(0);
        spigotErrorKey = Long.reverse(4744285537437418490L);
        invalidMessageIndex = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
        invalidMessageKeyA = Long.reverse(-6496699132479339526L);
        invalidMessageKeyB = Long.reverse(-2017612633061982208L);
        invalidTypeIndex = (1073741824 >>> 189 | 1073741824 << -189) & ~0;
        invalidTypeMask = -1 >>> 133 | -1 << -133;
        invalidTypeKey = Long.reverse(4744285537437418490L);
        rawMessageColorFlag = 2 >>> 97 | 2 << ~97 + 1;
        kickColorFlag = 131072 >>> 113 | 131072 << -113;
        protocolUnknown = (0 >>> 139 | 0 << -139) & ~0;
        protocolNoHandle = 0 >>> 64 | 0 << ~64 + 1;
        protocolErrorIndex = -1073741824 >>> 222 | -1073741824 << -222;
        protocolErrorKeyA = Long.reverse(-6496699132479339526L);
        protocolErrorKeyB = Long.reverse(-2017612633061982208L);
        protocolErrorSuffixIndex = 1073741824 >>> 28 | 1073741824 << -28;
        protocolErrorSuffixKeyA = Long.reverse(-6496699132479339526L);
        protocolErrorSuffixKeyB = Long.reverse(-2017612633061982208L);
        protocolErrorArgCount = (0 >>> 117 | 0 << ~117 + 1) & ~0;
        protocolErrorValue = Integer.reverse(0);
        channelErrorIndex = 655360 >>> 49 | 655360 << ~49 + 1;
        channelErrorKeyA = Long.reverse(-6496699132479339526L);
        channelErrorKeyB = Long.reverse(-2017612633061982208L);
        commandMinLength = (1 >>> 255 | 1 << -255) & ~0;
        slashPosition = Integer.reverse(0);
        slashChar = Integer.reverse(-201326592);
        commandStart = Integer.reverse(Integer.MIN_VALUE);
        titleColorFlag = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        subtitleColorFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = 0 >>> 108 | 0 << -108;
        sameFlag = (128 >>> 71 | 128 << ~71 + 1) & ~0;
        differentFlag = Integer.reverse(0);
        hashFieldCount = (16777216 >>> 215 | 16777216 << -215) & ~0;
        hashUuidIndex = Integer.reverse(0);
        hashPlayerIndex = 1048576 >>> 180 | 1048576 << -180;
        toStringPrefixIndex = (196608 >>> 175 | 196608 << ~175 + 1) & ~0;
        toStringPrefixKeyA = Long.reverse(-6496699132479339526L);
        toStringPrefixKeyB = Long.reverse(-2017612633061982208L);
        toStringPlayerIndex = Integer.reverse(-536870912);
        toStringPlayerKey = Long.reverse(4744285537437418490L);
        toStringSuffix = -201326591 >>> 154 | -201326591 << -154;
        wrapErrorIndex = 1073741824 >>> 59 | 1073741824 << ~59 + 1;
        wrapErrorKey = Long.reverse(4744285537437418490L);
        wrapTypeIndex = 294912 >>> 143 | 294912 << ~143 + 1;
        wrapTypeMask = (-1 >>> 185 | -1 << -185) & ~0;
        wrapTypeKey = Long.reverse(4744285537437418490L);
        nullTypeIndex = (83886080 >>> 55 | 83886080 << -55) & ~0;
        nullTypeKeyA = Long.reverse(-6496699132479339526L);
        nullTypeKeyB = Long.reverse(-2017612633061982208L);
        callerFrameIndex = 1536 >>> 233 | 1536 << ~233 + 1;
        callerFrameOffset = (67108864 >>> 122 | 67108864 << -122) & ~0;
        unknownCallerIndex = Integer.reverse(-805306368);
        unknownCallerKey = Long.reverse(4744285537437418490L);
        wrapDebugIndex = Integer.reverse(805306368);
        wrapDebugKeyA = Long.reverse(-6496699132479339526L);
        wrapDebugKeyB = Long.reverse(-2017612633061982208L);
        wrapDebugArgCount = Integer.reverse(1073741824);
        wrapDebugNameIndex = 0 >>> 24 | 0 << ~24 + 1;
        wrapDebugCallerIndex = (256 >>> 200 | 256 << -200) & ~0;
        firstExtraPacket = Integer.reverse(0);
        packetErrorIndex = 26624 >>> 11 | 26624 << -11;
        packetErrorKeyA = Long.reverse(-6496699132479339526L);
        packetErrorKeyB = Long.reverse(-2017612633061982208L);
        decryptedCount = (368 >>> 196 | 368 << ~196 + 1) & ~0;
        encodedCount = 46 >>> 1 | 46 << -1;
        protocolNameCount = Integer.reverse(Integer.MIN_VALUE);
        protocolNameIndex = 0 >>> 83 | 0 << -83;
        protocolNameStringIndex = Integer.reverse(1879048192);
        protocolNameMask = Integer.reverse(-1);
        protocolNameKey = Long.reverse(4744285537437418490L);
        localeNameCount = Integer.reverse(Integer.MIN_VALUE);
        localeNameIndex = Integer.reverse(0);
        localeNameStringIndex = Integer.reverse(-268435456);
        localeNameKeyA = Long.reverse(-6496699132479339526L);
        localeNameKeyB = Long.reverse(-2017612633061982208L);
        spigotClassIndex = Integer.reverse(134217728);
        spigotClassKeyA = Long.reverse(-6496699132479339526L);
        spigotClassKeyB = Long.reverse(-2017612633061982208L);
        spigotClassArgCount = Integer.reverse(0);
        spigotMethodIndex = Integer.reverse(-2013265920);
        spigotMethodKey = Long.reverse(4744285537437418490L);
        spigotMethodParamCount = Integer.reverse(0);
        baseComponentIndex = 1179648 >>> 208 | 1179648 << -208;
        baseComponentKeyA = Long.reverse(-6496699132479339526L);
        baseComponentKeyB = Long.reverse(-2017612633061982208L);
        baseComponentArgCount = Integer.reverse(0);
        spigotSendIndex = 155648 >>> 13 | 155648 << ~13 + 1;
        spigotSendKeyA = Long.reverse(-6496699132479339526L);
        spigotSendKeyB = Long.reverse(-2017612633061982208L);
        spigotSendParamCount = Integer.reverse(Integer.MIN_VALUE);
        spigotSendParamIndex = 0 >>> 170 | 0 << -170;
        componentClassIndex = (167772160 >>> 119 | 167772160 << ~119 + 1) & ~0;
        componentClassKeyA = Long.reverse(-6496699132479339526L);
        componentClassKeyB = Long.reverse(-2017612633061982208L);
        componentClassArgCount = 0 >>> 168 | 0 << -168;
        audienceClassIndex = (84 >>> 162 | 84 << ~162 + 1) & ~0;
        audienceClassKeyA = Long.reverse(-6496699132479339526L);
        audienceClassKeyB = Long.reverse(-2017612633061982208L);
        audienceClassArgCount = Integer.reverse(0);
        audienceSendIndex = 22 >>> 224 | 22 << -224;
        audienceSendKeyA = Long.reverse(-6496699132479339526L);
        audienceSendKeyB = Long.reverse(-2017612633061982208L);
        audienceSendParamCount = 256 >>> 200 | 256 << ~200 + 1;
        audienceSendParamIndex = Integer.reverse(0);
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        loadStrings();
        Field field;
        if (PlayerSoundReflector.handleClass != null) {
            Class<?> handleClass = PlayerSoundReflector.handleClass;
            String[] names = new String[protocolNameCount];
            names[protocolNameIndex] = protocolFieldName(protocolNameStringIndex & protocolNameMask, protocolNameKey);
            field = ReflectionUtil.findField(handleClass, names);
        } else {
            field = null;
        }
        protocolField = field;
        Field localeHandleField;
        if (PlayerSoundReflector.handleClass != null) {
            Class<?> handleClass = PlayerSoundReflector.handleClass;
            String[] names = new String[localeNameCount];
            names[localeNameIndex] = localeFieldName(localeNameStringIndex, localeNameKeyA ^ localeNameKeyB);
            localeHandleField = ReflectionUtil.findField(handleClass, names);
        } else {
            localeHandleField = null;
        }
        localeField = localeHandleField;
        spigotClass = ClassLookup.findClass(spigotClassName(spigotClassIndex, spigotClassKeyA ^ spigotClassKeyB),
            new String[spigotClassArgCount]);
        if (spigotClass != null) {
            spigotMethod = ReflectionUtil.findMethod(Player.class, spigotMethodName(spigotMethodIndex, spigotMethodKey),
                new Class<?>[spigotMethodParamCount]);
            Class<?> baseComponentClass = ClassLookup.findClass(
                baseComponentClassName(baseComponentIndex, baseComponentKeyA ^ baseComponentKeyB),
                new String[baseComponentArgCount]);
            if (baseComponentClass != null) {
                Class<?> spigot = spigotClass;
                String name = spigotSendMethodName(spigotSendIndex, spigotSendKeyA ^ spigotSendKeyB);
                Class<?>[] parameterTypes = new Class<?>[spigotSendParamCount];
                parameterTypes[spigotSendParamIndex] = baseComponentClass;
                spigotSendMethod = ReflectionUtil.findMethod(spigot, name, parameterTypes);
            }
        }
        componentClass = ClassLookup.findClass(componentClassName(componentClassIndex, componentClassKeyA ^ componentClassKeyB),
            new String[componentClassArgCount]);
        Class<?> audienceClass = ClassLookup.findClass(audienceClassName(audienceClassIndex, audienceClassKeyA ^ audienceClassKeyB),
            new String[audienceClassArgCount]);
        if (componentClass != null && audienceClass != null && audienceClass.isAssignableFrom(Player.class)) {
            String name = componentSendMethodName(audienceSendIndex, audienceSendKeyA ^ audienceSendKeyB);
            Class<?>[] parameterTypes = new Class<?>[audienceSendParamCount];
            parameterTypes[audienceSendParamIndex] = componentClass;
            componentSendMethod = ReflectionUtil.findMethod(audienceClass, name, parameterTypes);
        }
        players = new ConcurrentHashMap<>();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public void disconnect() {
        PlayerListener.getInstance().disconnect(this.player);
    }

    private static synchronized BukkitPlayerAdapter wrap(PluginBootstrap bootstrap, Server server,
                                                         Player player) {
        BukkitPlayerAdapter adapter = players.get(player);
        if (adapter != null) {
            return adapter;
        }
        if (ErrorLogger.isDebugEnabled()) {
            StackTraceElement[] trace = new Exception().getStackTrace();
            String location = trace.length > 0
                ? trace[Math.min(callerFrameIndex, trace.length - callerFrameOffset)].toString()
                : unknownCallerText(unknownCallerIndex, unknownCallerKey);
            String template = wrapDebugText(wrapDebugIndex, wrapDebugKeyA ^ wrapDebugKeyB);
            Object[] parameters = new Object[wrapDebugArgCount];
            parameters[wrapDebugNameIndex] = player.getName();
            parameters[wrapDebugCallerIndex] = location;
            ErrorLogger.debug(template, parameters);
        }
        return create(bootstrap, server, player);
    }

    @Nullable
    @Override
    public InetSocketAddress findAddress() {
        try {
            return player.getAddress();
        } catch (NullPointerException neverException) {
            return null;
        }
    }

    @Override
    public void sendMessage(Object message) {
        if (message instanceof String) {
            if (componentSendMethod != null) {
                Method method = componentSendMethod;
                Player target = this.player;
                Object[] arguments = new Object[messageArgCount];
                arguments[messageArgIndex] = ComponentConverter.toComponent((String) message, componentColorFlag != 0);
                ReflectionUtil.invoke(method, target, arguments);
            } else {
                this.player.sendMessage(StringDecoder3.expandHexColors((String) message, legacyColorFlag != 0));
            }
        } else if (componentSendMethod != null && message instanceof Component) {
            Method method = componentSendMethod;
            Player target = this.player;
            Object[] arguments = new Object[componentArgCount];
            arguments[componentArgIndex] = message;
            ReflectionUtil.invoke(method, target, arguments);
        } else {
            if (spigotClass == null || spigotMethod == null || spigotSendMethod == null
                || !(message instanceof BaseComponent)) {
                throw new IllegalArgumentException(invalidMessageText(invalidMessageIndex, invalidMessageKeyA ^ invalidMessageKeyB)
                    + message + invalidMessageTypeText(invalidTypeIndex & invalidTypeMask, invalidTypeKey)
                    + message.getClass().getCanonicalName());
            }
            try {
                Object spigot = spigotMethod.invoke(this.player, new Object[spigotCallArgCount]);
                Method method = spigotSendMethod;
                Object[] arguments = new Object[spigotArgCount];
                arguments[spigotArgIndex] = message;
                method.invoke(spigot, arguments);
            } catch (ReflectiveOperationException exception) {
                throw new RuntimeException(spigotErrorText(spigotErrorIndex, spigotErrorKey) + getName(),
                    exception);
            }
        }
    }

    @Override
    public void sendCommandData(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        PlayerListener.getInstance()
            .sendTitle(player, StringDecoder3.expandHexColors(title, titleColorFlag != 0),
                StringDecoder3.expandHexColors(subtitle, subtitleColorFlag != 0), fadeIn, stay, fadeOut);
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public void performCommand(String command) {
        // strip a leading slash before dispatching
        if (command.length() >= commandMinLength && command.charAt(slashPosition) == slashChar) {
            command = command.substring(commandStart);
        }
        server.dispatchCommand(player, command);
    }

    @Override
    public void setDisplayName(String displayName) {
        player.setDisplayName(displayName);
    }

    // Fills the encoded string table; only the first round runs.
    private static void loadStrings() {
        try {
            cipherKeyLong = 6899760760577649573L;
            long key = cipherKeyLong ^ 0x225e65006bfb52ebL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderAlpha.sixthString("", (byte) 87, 70);
                        encodedStrings[1] = StringDecoderBeta.thirdString("", (byte) 87, 67);
                        encodedStrings[2] = StringDecoderGamma.fourthString("", (byte) 87, 68);
                        encodedStrings[3] = StringDecoderDelta.fourthString("", (byte) 87, 68);
                        encodedStrings[4] = StringDecoderEpsilon.thirdString("", (byte) 87, 67);
                        encodedStrings[5] = StringDecoderZeta.firstString("", (byte) 87, 65);
                        encodedStrings[6] = StringDecoderGamma.secondString("", (byte) 87, 66);
                        encodedStrings[7] = StringDecoderEta.firstString("", (byte) 87, 65);
                        encodedStrings[8] = StringDecoderZeta.secondString("", (byte) 87, 66);
                        encodedStrings[9] = StringDecoderZeta.fourthString("", (byte) 87, 68);
                        encodedStrings[10] = StringDecoderZeta.firstString("", (byte) 87, 65);
                        encodedStrings[11] = StringDecoderEpsilon.firstString("", (byte) 87, 65);
                        encodedStrings[12] = StringDecoderZeta.fourthString("", (byte) 87, 68);
                        encodedStrings[13] = StringDecoderTheta.thirdString("", (byte) 87, 67);
                        encodedStrings[14] = StringDecoderIota.fourthString("", (byte) 87, 68);
                        encodedStrings[15] = StringDecoderKappa.firstString("", (byte) 87, 65);
                        encodedStrings[16] = StringDecoderLambda.thirdString("", (byte) 87, 67);
                        encodedStrings[17] = StringDecoderMu.fifthString("", (byte) 87, 69);
                        encodedStrings[18] = StringDecoderNu.thirdString("", (byte) 87, 67);
                        encodedStrings[19] = StringDecoderXi.secondString("", (byte) 87, 66);
                        encodedStrings[20] = StringDecoderAlpha.fifthString("", (byte) 87, 69);
                        encodedStrings[21] = StringDecoderTheta.fourthString("", (byte) 87, 68);
                        encodedStrings[22] = StringDecoderMu.fourthString("", (byte) 87, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderGamma.secondString("", (byte) 87, 66);
                        encodedStrings[1] = StringDecoderIota.fifthString("", (byte) 87, 69);
                        encodedStrings[2] = StringDecoderOmicron.fifthString("", (byte) 87, 69);
                        encodedStrings[3] = StringDecoderXi.thirdString("", (byte) 87, 67);
                        encodedStrings[4] = StringDecoderLambda.sixthString("", (byte) 87, 70);
                        encodedStrings[5] = StringDecoderMu.secondString("", (byte) 87, 66);
                        encodedStrings[6] = StringDecoderZeta.secondString("", (byte) 87, 66);
                        encodedStrings[7] = StringDecoderPi.fifthString("", (byte) 87, 69);
                        encodedStrings[8] = StringDecoderB2.firstString("", (byte) 87, 65);
                        encodedStrings[9] = StringDecoderDelta.firstString("", (byte) 87, 65);
                        encodedStrings[10] = StringDecoderRho.sixthString("", (byte) 87, 70);
                        encodedStrings[11] = StringDecoderNu.sixthString("", (byte) 87, 70);
                        encodedStrings[12] = StringDecoderSigma.fourthString("", (byte) 87, 68);
                        encodedStrings[13] = StringDecoderMu.fifthString("", (byte) 87, 69);
                        encodedStrings[14] = StringDecoderTau.sixthString("", (byte) 87, 70);
                        encodedStrings[15] = StringDecoderUpsilon.fourthString("", (byte) 87, 68);
                        encodedStrings[16] = StringDecoderDelta.sixthString("", (byte) 87, 70);
                        encodedStrings[17] = StringDecoderEpsilon.fifthString("", (byte) 87, 69);
                        encodedStrings[18] = StringDecoderTheta.fifthString("", (byte) 87, 69);
                        encodedStrings[19] = StringDecoderMu.firstString("", (byte) 87, 65);
                        encodedStrings[20] = StringDecoderPhi.sixthString("", (byte) 87, 70);
                        encodedStrings[21] = StringDecoderEpsilon.thirdString("", (byte) 87, 67);
                        encodedStrings[22] = StringDecoderEpsilon.firstString("", (byte) 87, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderPhi.firstString("", (byte) 87, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderEpsilon.fifthString("", (byte) 87, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public <T> T provide() {
        return (T) player;
    }

    @Generated
    BukkitPlayerAdapter(PluginBootstrap context, Player player, Server server) {
        this.context = context;
        this.player = player;
        this.server = server;
    }

    static BukkitPlayerAdapter create(PluginBootstrap bootstrap, Server server,
                                      Player player) {
        return BridgeHolder.useChatMessenger()
            ? new ChatMessenger(bootstrap, player, server)
            : new BukkitPlayerAdapter(bootstrap, player, server);
    }

    @Override
    public String getBrand() {
        return player.getDisplayName();
    }

    @Override
    public String toString() {
        return toStringPrefix(toStringPrefixIndex, toStringPrefixKeyA ^ toStringPrefixKeyB) + uuid
            + toStringPlayerText(toStringPlayerIndex, toStringPlayerKey) + player + (char) toStringSuffix;
    }

    @Override
    public boolean isOnline() {
        Player found = this.server.getPlayerExact(this.player.getName());
        return found != null && found.equals(this.player)
            ? (onlineFlag & 1) != 0
            : (offlineFlag & 1) != 0;
    }

    // Bootstrap for the string call sites: links them to the static decryptor named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BukkitPlayerAdapter.class,
                new String(new byte[] {97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderBeta.sixthString("", (byte) 97, 70),
                    BukkitPlayerAdapter.class.getClassLoader()))
                .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderPhi.secondString("", (byte) 97, 66) + name
                + StringDecoderEpsilon.fifthString("", (byte) 97, 69) + type.toString(), exception);
        }
    }

    @Override
    public void sendMessage2(String message) {
        ChatSender.getInstance()
            .send(player, StringDecoder3.expandHexColors(message, rawMessageColorFlag != 0));
    }

    @Override
    public PacketSender getPacketSender() {
        if (connectionState == null) {
            connectionState = (packet, extraPackets) -> {
                if (!player.isOnline()) {
                    return;
                }
                try {
                    PlayerSoundReflector.playSound(player, packet);
                    for (int index = firstExtraPacket; index < extraPackets.length; index++) {
                        Object extra = extraPackets[index];
                        PlayerSoundReflector.playSound(player, extra);
                    }
                } catch (ReflectiveOperationException exception) {
                    throw new RuntimeException(packetErrorText(packetErrorIndex, packetErrorKeyA ^ packetErrorKeyB)
                        + getName(), exception);
                }
            };
        }
        return connectionState;
    }

    @Override
    public int hashCode() {
        Object[] values = new Object[hashFieldCount];
        values[hashUuidIndex] = uuid;
        values[hashPlayerIndex] = player;
        return Objects.hash(values);
    }

    public static boolean isAdventureEnabled() {
        return componentSendMethod != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
    }

    @Override
    public String getName() {
        return this.player.getName();
    }

    @Override
    public int getProtocolVersion() {
        if (protocolField == null) {
            return protocolUnknown;
        }
        Object handle = PlayerSoundReflector.getPlayerHandle(this.player);
        if (handle == null) {
            return protocolNoHandle;
        }
        try {
            return (Integer) protocolField.get(handle);
        } catch (Exception exception) {
            ErrorLogger.warn(protocolErrorText(protocolErrorIndex, protocolErrorKeyA ^ protocolErrorKeyB)
                + this
                + protocolErrorSuffix(protocolErrorSuffixIndex, protocolErrorSuffixKeyA ^ protocolErrorSuffixKeyB),
                exception, new Object[protocolErrorArgCount]);
            return protocolErrorValue;
        }
    }

    @Override
    public void handlePacket(DatabaseSpec<?> encryptor, ConnectionMode mode, Object rawKey,
                             byte[] contents) {
        if (!(rawKey instanceof String)) {
            throw new IllegalArgumentException(channelErrorText(channelErrorIndex,
                channelErrorKeyA ^ channelErrorKeyB));
        }
        player.sendPluginMessage((Plugin) encryptor.getPlugin(), (String) rawKey, contents);
    }

    // Decrypts and caches the string table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
        InvalidKeyException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException {
        long seed = key ^ 0x27L ^ 0x225e65006bfb52ebL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderB2.sixthString("", (byte) 46, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static BukkitPlayerAdapter wrapAny(PluginBootstrap bootstrap, Server server,
                                              Object object) {
        if (object instanceof String) {
            Player player = server.getPlayerExact(((String) object).toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            }
            return wrap(bootstrap, server, player);
        }
        if (object instanceof Player) {
            return wrap(bootstrap, server, (Player) object);
        }
        throw new IllegalArgumentException(wrapErrorText(wrapErrorIndex, wrapErrorKey) + object
            + wrapErrorTypeText(wrapTypeIndex & wrapTypeMask, wrapTypeKey)
            + (object != null
            ? object.getClass().getCanonicalName()
            : nullTypeText(nullTypeIndex, nullTypeKeyA ^ nullTypeKeyB)));
    }

    @Override
    public TaskScheduler getServerInfo() {
        return context.setDebug(debugFlag != 0);
    }

    @Override
    public void chat(String message) {
        player.chat(message);
    }

    @Override
    public CompletableFuture<Void> kick(String content) {
        return BridgeHolder.kickPlayer(player,
            StringDecoder3.expandHexColors(content, kickColorFlag != 0));
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || getClass() != object.getClass()) {
            return notEqualFlag != 0;
        }
        BukkitPlayerAdapter other = (BukkitPlayerAdapter) object;
        return Objects.equals(uuid, other.uuid)
            && Objects.equals(player, other.player)
            ? (sameFlag & 1) != 0
            : (differentFlag & 1) != 0;
    }

    @Override
    public Optional<String> getOptionalName() {
        try {
            return Optional.of(this.player.getLocale());
        } catch (NoSuchMethodError neverException) {
            if (localeField == null) {
                return Optional.empty();
            }
            Object handle = PlayerSoundReflector.getPlayerHandle(this.player);
            if (handle == null) {
                return Optional.empty();
            }
            try {
                return Optional.ofNullable((String) localeField.get(handle));
            } catch (Exception exception) {
                return Optional.empty();
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string call site links lazily to the decryptor through the bootstrap handle.
    private static String protocolFieldName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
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
                        .findStatic(BukkitPlayerAdapter.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class,
            MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType1() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String localeFieldName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String spigotClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String spigotMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String baseComponentClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String spigotSendMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String componentClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String audienceClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String componentSendMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String unknownCallerText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String wrapDebugText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String invalidMessageText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String invalidMessageTypeText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String spigotErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String toStringPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String toStringPlayerText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String packetErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String protocolErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String protocolErrorSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(19, null, failure);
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
                linked = CallSiteLinkage.keep(20,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String wrapErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String wrapErrorTypeText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String nullTypeText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23,
                    CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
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
            } catch (Error thrown) {
                throw thrown;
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
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError thrown = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(failure.getMessage());
            }
            thrown.initCause(failure.getCause() == null ? failure : failure.getCause());
            return thrown;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
