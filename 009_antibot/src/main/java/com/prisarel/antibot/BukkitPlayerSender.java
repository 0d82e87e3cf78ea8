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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class BukkitPlayerSender implements BotSession {
    final Player player;
    private final Server server;
    private static final Field pingField;
    private static Method getHandleMethod;
    private static Method sendComponentToHandle;
    private static final Class<?> chatBaseClass;
    private static Method sendComponentMethod;
    private static final Class<?> craftPlayerClass;
    private static final Field displayNameField;
    private PacketSink spigotHandler;
    private final UUID uniqueId = UUID.randomUUID();
    static final Map<Player, BukkitPlayerSender> instanceCache = new ConcurrentHashMap<>();

    private static int equalFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int trueFlagQ = Integer.reverse(Integer.MIN_VALUE);
    private static int unequalFlag = 0 >>> 244 | 0 << ~244 + 1;
    private static int falseFlagQ = Integer.reverse(0);

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long stringSeed;

    private static int prefetchIndex;
    private static long prefetchKey;
    private static long prefetchMask;
    private static int missingFieldIndex;
    private static long missingFieldKey;
    private static int noHandleIndex;
    private static long noHandleKey;
    private static int readFailedIndex;
    private static long readFailedKey;
    private static long readFailedMask;
    private static int textArgsLength;
    private static int textArgSlot;
    private static int textLegacyFlag;
    private static int plainColorFlag;
    private static int componentArgsLength;
    private static int componentArgSlot;
    private static int getHandleArgsLength;
    private static int bungeeArgsLength;
    private static int bungeeArgSlot;
    private static int sendFailedIndex;
    private static long sendFailedKey;
    private static long sendFailedMask;
    private static int unsupportedContentIndex;
    private static int unsupportedContentIndexMask;
    private static long unsupportedContentKey;
    private static int contentTypeIndex;
    private static long contentTypeKey;
    private static long contentTypeMask;
    private static int actionBarFlag;
    private static int kickFlag;
    private static int noPingFieldResult;
    private static int noHandlePingResult;
    private static int pingErrorIndex;
    private static long pingErrorKey;
    private static long pingErrorMask;
    private static int pingErrorSuffixIndex;
    private static long pingErrorSuffixKey;
    private static long pingErrorSuffixMask;
    private static int pingErrorResult;
    private static int invalidChannelIndex;
    private static long invalidChannelKey;
    private static long invalidChannelMask;
    private static int commandMinLength;
    private static int commandPrefixPosition;
    private static int commandPrefixChar;
    private static int commandStart;
    private static int titleFlag;
    private static int subtitleFlag;
    private static int otherClassResult;
    private static int sameResult;
    private static int differentResult;
    private static int hashFieldsLength;
    private static int hashUuidSlot;
    private static int hashPlayerSlot;
    private static int toStringPrefixIndex;
    private static long toStringPrefixKey;
    private static long toStringPrefixMask;
    private static int toStringPlayerIndex;
    private static long toStringPlayerKey;
    private static long toStringPlayerMask;
    private static int toStringSuffixChar;
    private static int unsupportedTargetIndex;
    private static long unsupportedTargetKey;
    private static long unsupportedTargetMask;
    private static int targetTypeIndex;
    private static long targetTypeKey;
    private static int nullTargetIndex;
    private static long nullTargetKey;
    private static long nullTargetMask;
    private static int decodedStringsLength;
    private static int encodedStringsLength;
    private static int pingFieldNamesLength;
    private static int pingFieldNameSlot;
    private static int pingFieldIndex;
    private static long pingFieldKey;
    private static int displayNameFieldNamesLength;
    private static int displayNameFieldNameSlot;
    private static int displayNameFieldIndex;
    private static int displayNameFieldIndexMask;
    private static long displayNameFieldKey;
    private static int craftPlayerIndex;
    private static int craftPlayerIndexMask;
    private static long craftPlayerKey;
    private static int craftPlayerSearchLength;
    private static int getHandleIndex;
    private static long getHandleKey;
    private static int getHandleParamsLength;
    private static int handleComponentIndex;
    private static long handleComponentKey;
    private static long handleComponentMask;
    private static int handleComponentSearchLength;
    private static int sendToHandleIndex;
    private static long sendToHandleKey;
    private static long sendToHandleMask;
    private static int sendToHandleParamsLength;
    private static int sendToHandleParamSlot;
    private static int chatBaseIndex;
    private static long chatBaseKey;
    private static long chatBaseMask;
    private static int chatBaseSearchLength;
    private static int receiverIndex;
    private static long receiverKey;
    private static long receiverMask;
    private static int receiverSearchLength;
    private static int sendComponentIndex;
    private static int sendComponentIndexMask;
    private static long sendComponentKey;
    private static int sendComponentParamsLength;
    private static int sendComponentParamSlot;

    static {
        prefetchIndex = Integer.reverse(0);
        prefetchKey = Long.reverse(8190721430937785753L);
        prefetchMask = Long.reverse(-2305843009213693952L);
        missingFieldIndex = Integer.reverse(Integer.MIN_VALUE);
        missingFieldKey = Long.reverse(-7950179633558071911L);
        noHandleIndex = Integer.reverse(1073741824);
        noHandleKey = Long.reverse(-7950179633558071911L);
        readFailedIndex = 6291456 >>> 181 | 6291456 << ~181 + 1;
        readFailedKey = Long.reverse(8190721430937785753L);
        readFailedMask = Long.reverse(-2305843009213693952L);
        textArgsLength = Integer.reverse(Integer.MIN_VALUE);
        textArgSlot = 0 >>> 188 | 0 << ~188 + 1;
        textLegacyFlag = Integer.reverse(Integer.MIN_VALUE);
        plainColorFlag = 16777216 >>> 216 | 16777216 << -216;
        componentArgsLength = (33554432 >>> 153 | 33554432 << -153) & ~0;
        componentArgSlot = (0 >>> 81 | 0 << -81) & ~0;
        getHandleArgsLength = Integer.reverse(0);
        bungeeArgsLength = Integer.reverse(Integer.MIN_VALUE);
        bungeeArgSlot = Integer.reverse(0);
        sendFailedIndex = (33554432 >>> 215 | 33554432 << ~215 + 1) & ~0;
        sendFailedKey = Long.reverse(8190721430937785753L);
        sendFailedMask = Long.reverse(-2305843009213693952L);
        unsupportedContentIndex = Integer.reverse(-1610612736);
        unsupportedContentIndexMask = Integer.reverse(-1);
        unsupportedContentKey = Long.reverse(-7950179633558071911L);
        contentTypeIndex = (50331648 >>> 119 | 50331648 << ~119 + 1) & ~0;
        contentTypeKey = Long.reverse(8190721430937785753L);
        contentTypeMask = Long.reverse(-2305843009213693952L);
        actionBarFlag = (131072 >>> 17 | 131072 << ~17 + 1) & ~0;
        kickFlag = Integer.reverse(Integer.MIN_VALUE);
        noPingFieldResult = Integer.reverse(0);
        noHandlePingResult = 0 >>> 189 | 0 << -189;
        pingErrorIndex = (1792 >>> 136 | 1792 << ~136 + 1) & ~0;
        pingErrorKey = Long.reverse(8190721430937785753L);
        pingErrorMask = Long.reverse(-2305843009213693952L);
        pingErrorSuffixIndex = (64 >>> 67 | 64 << ~67 + 1) & ~0;
        pingErrorSuffixKey = Long.reverse(8190721430937785753L);
        pingErrorSuffixMask = Long.reverse(-2305843009213693952L);
        pingErrorResult = (0 >>> 237 | 0 << -237) & ~0;
        invalidChannelIndex = 576 >>> 166 | 576 << -166;
        invalidChannelKey = Long.reverse(8190721430937785753L);
        invalidChannelMask = Long.reverse(-2305843009213693952L);
        commandMinLength = Integer.reverse(1073741824);
        commandPrefixPosition = (0 >>> 232 | 0 << ~232 + 1) & ~0;
        commandPrefixChar = (752 >>> 68 | 752 << ~68 + 1) & ~0;
        commandStart = (1073741824 >>> 62 | 1073741824 << -62) & ~0;
        titleFlag = (8 >>> 35 | 8 << ~35 + 1) & ~0;
        subtitleFlag = Integer.reverse(Integer.MIN_VALUE);
        otherClassResult = Integer.reverse(0);
        sameResult = Integer.reverse(Integer.MIN_VALUE);
        differentResult = Integer.reverse(0);
        hashFieldsLength = Integer.reverse(1073741824);
        hashUuidSlot = 0 >>> 224 | 0 << ~224 + 1;
        hashPlayerSlot = Integer.reverse(Integer.MIN_VALUE);
        toStringPrefixIndex = Integer.reverse(1342177280);
        toStringPrefixKey = Long.reverse(8190721430937785753L);
        toStringPrefixMask = Long.reverse(-2305843009213693952L);
        toStringPlayerIndex = Integer.reverse(-805306368);
        toStringPlayerKey = Long.reverse(8190721430937785753L);
        toStringPlayerMask = Long.reverse(-2305843009213693952L);
        toStringSuffixChar = (1048576000 >>> 215 | 1048576000 << -215) & ~0;
        unsupportedTargetIndex = Integer.reverse(805306368);
        unsupportedTargetKey = Long.reverse(8190721430937785753L);
        unsupportedTargetMask = Long.reverse(-2305843009213693952L);
        targetTypeIndex = Integer.reverse(-1342177280);
        targetTypeKey = Long.reverse(-7950179633558071911L);
        nullTargetIndex = Integer.reverse(1879048192);
        nullTargetKey = Long.reverse(8190721430937785753L);
        nullTargetMask = Long.reverse(-2305843009213693952L);
        decodedStringsLength = Integer.reverse(402653184);
        encodedStringsLength = Integer.reverse(402653184);
        pingFieldNamesLength = Integer.reverse(Integer.MIN_VALUE);
        pingFieldNameSlot = (0 >>> 163 | 0 << ~163 + 1) & ~0;
        pingFieldIndex = 7680 >>> 73 | 7680 << -73;
        pingFieldKey = Long.reverse(-7950179633558071911L);
        displayNameFieldNamesLength = Integer.reverse(Integer.MIN_VALUE);
        displayNameFieldNameSlot = Integer.reverse(0);
        displayNameFieldIndex = (131072 >>> 173 | 131072 << ~173 + 1) & ~0;
        displayNameFieldIndexMask = Integer.reverse(-1);
        displayNameFieldKey = Long.reverse(-7950179633558071911L);
        craftPlayerIndex = Integer.reverse(-2013265920);
        craftPlayerIndexMask = -1 >>> 156 | -1 << ~156 + 1;
        craftPlayerKey = Long.reverse(-7950179633558071911L);
        craftPlayerSearchLength = Integer.reverse(0);
        getHandleIndex = Integer.reverse(1207959552);
        getHandleKey = Long.reverse(-7950179633558071911L);
        getHandleParamsLength = Integer.reverse(0);
        handleComponentIndex = 1610612738 >>> 93 | 1610612738 << -93;
        handleComponentKey = Long.reverse(8190721430937785753L);
        handleComponentMask = Long.reverse(-2305843009213693952L);
        handleComponentSearchLength = (0 >>> 110 | 0 << -110) & ~0;
        sendToHandleIndex = 2621440 >>> 81 | 2621440 << -81;
        sendToHandleKey = Long.reverse(8190721430937785753L);
        sendToHandleMask = Long.reverse(-2305843009213693952L);
        sendToHandleParamsLength = 524288 >>> 83 | 524288 << ~83 + 1;
        sendToHandleParamSlot = (0 >>> 154 | 0 << -154) & ~0;
        chatBaseIndex = Integer.reverse(-1476395008);
        chatBaseKey = Long.reverse(8190721430937785753L);
        chatBaseMask = Long.reverse(-2305843009213693952L);
        chatBaseSearchLength = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        receiverIndex = Integer.reverse(1744830464);
        receiverKey = Long.reverse(8190721430937785753L);
        receiverMask = Long.reverse(-2305843009213693952L);
        receiverSearchLength = (0 >>> 251 | 0 << -251) & ~0;
        sendComponentIndex = Integer.reverse(-402653184);
        sendComponentIndexMask = (-1 >>> 204 | -1 << ~204 + 1) & ~0;
        sendComponentKey = Long.reverse(-7950179633558071911L);
        sendComponentParamsLength = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        sendComponentParamSlot = (0 >>> 84 | 0 << ~84 + 1) & ~0;
        decodedStrings = new String[decodedStringsLength];
        encodedStrings = new String[encodedStringsLength];
        initEncodedStrings();
        Field foundPingField;
        if (ReflectiveSoundHandler.handleClass != null) {
            Class<?> handleClass = ReflectiveSoundHandler.handleClass;
            String[] names = new String[pingFieldNamesLength];
            names[pingFieldNameSlot] = pingFieldName(pingFieldIndex, pingFieldKey);
            foundPingField = ReflectionUtil.findField(handleClass, names);
        } else {
            foundPingField = null;
        }
        pingField = foundPingField;
        Field foundDisplayNameField;
        if (ReflectiveSoundHandler.handleClass != null) {
            Class<?> handleClass = ReflectiveSoundHandler.handleClass;
            String[] names = new String[displayNameFieldNamesLength];
            names[displayNameFieldNameSlot] = displayNameFieldName(displayNameFieldIndex & displayNameFieldIndexMask,
                    displayNameFieldKey);
            foundDisplayNameField = ReflectionUtil.findField(handleClass, names);
        } else {
            foundDisplayNameField = null;
        }
        displayNameField = foundDisplayNameField;
        craftPlayerClass = ClassChecker.findClass(craftPlayerClassName(craftPlayerIndex & craftPlayerIndexMask,
                craftPlayerKey), new String[craftPlayerSearchLength]);
        if (craftPlayerClass != null) {
            getHandleMethod = ReflectionUtil.findMethod(Player.class, getHandleName(getHandleIndex, getHandleKey),
                    new Class<?>[getHandleParamsLength]);
            Class<?> handleComponentClass = ClassChecker.findClass(handleComponentClassName(handleComponentIndex,
                    handleComponentKey ^ handleComponentMask), new String[handleComponentSearchLength]);
            if (handleComponentClass != null) {
                Class<?> owner = craftPlayerClass;
                String methodName = sendToHandleName(sendToHandleIndex, sendToHandleKey ^ sendToHandleMask);
                Class<?>[] parameters = new Class<?>[sendToHandleParamsLength];
                parameters[sendToHandleParamSlot] = handleComponentClass;
                sendComponentToHandle = ReflectionUtil.findMethod(owner, methodName, parameters);
            }
        }
        chatBaseClass = ClassChecker.findClass(chatBaseClassName(chatBaseIndex, chatBaseKey ^ chatBaseMask),
                new String[chatBaseSearchLength]);
        Class<?> receiverClass = ClassChecker.findClass(receiverClassName(receiverIndex, receiverKey ^ receiverMask),
                new String[receiverSearchLength]);
        if (chatBaseClass != null && receiverClass != null && receiverClass.isAssignableFrom(Player.class)) {
            String methodName = sendComponentName(sendComponentIndex & sendComponentIndexMask, sendComponentKey);
            Class<?>[] parameters = new Class<?>[sendComponentParamsLength];
            parameters[sendComponentParamSlot] = chatBaseClass;
            sendComponentMethod = ReflectionUtil.findMethod(receiverClass, methodName, parameters);
        }
    }

    public static boolean isAntiBotEnabled() {
        return sendComponentMethod != null ? (trueFlagQ & 1) != 0 : (falseFlagQ & 1) != 0;
    }

    // Bootstrap for the constant string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            byte[] nameBytes = {97};
            String name = new String(nameBytes, StandardCharsets.UTF_8);
            Class<?> owner = BukkitPlayerSender.class;
            String descriptor = StringTable.fetch("", (byte) 124, 66);
            MethodType methodType = MethodType.fromMethodDescriptorString(descriptor,
                    BukkitPlayerSender.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(owner, name, methodType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringArchive.decode("", (byte) 124, 69) + methodName
                    + StringHolder.fetch("", (byte) 124, 66) + type.toString(), exception);
        }
    }

    @Override
    public UUID getUuid() {
        return this.player.getUniqueId();
    }

    @Override
    public String getCustomName() {
        String display = customNamePrefetch(prefetchIndex, prefetchKey ^ prefetchMask);
        if (displayNameField == null) {
            display = missingFieldName(missingFieldIndex, missingFieldKey);
        } else {
            Object playerHandle = ReflectiveSoundHandler.getPlayerHandle(this.player);
            if (playerHandle == null) {
                display = noHandleName(noHandleIndex, noHandleKey);
            } else {
                try {
                    display = (String) displayNameField.get(playerHandle);
                } catch (Exception exc) {
                    display = readFailedName(readFailedIndex, readFailedKey ^ readFailedMask);
                }
            }
        }
        return display;
    }

    @Override
    public void clearTitle() {
        TitleSender.instance().clear(this.player);
    }

    @Override
    public void dispatchCommand(String command) {
        if (command.length() >= commandMinLength && command.charAt(commandPrefixPosition) == commandPrefixChar) {
            command = command.substring(commandStart);
        }
        this.server.dispatchCommand(this.player, command);
    }

    @Override
    public void sendPacket(PluginWrapper<?> pluginWrapper, ChannelType2 channelType2, Object obj, byte[] bArr) {
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(invalidChannelMessage(invalidChannelIndex,
                    invalidChannelKey ^ invalidChannelMask));
        }
        this.player.sendPluginMessage((Plugin) pluginWrapper.getPlugin(), (String) obj, bArr);
    }

    @Override
    public int getPing() {
        if (pingField == null) {
            return noPingFieldResult;
        }
        Object playerHandle = ReflectiveSoundHandler.getPlayerHandle(this.player);
        if (playerHandle == null) {
            return noHandlePingResult;
        }
        try {
            return (Integer) pingField.get(playerHandle);
        } catch (Exception exc) {
            ConsoleLogger.warning(pingErrorPrefix(pingErrorIndex, pingErrorKey ^ pingErrorMask) + this
                    + pingErrorSuffix(pingErrorSuffixIndex, pingErrorSuffixKey ^ pingErrorSuffixMask), exc);
            return pingErrorResult;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && getClass() == other.getClass()) {
            BukkitPlayerSender sender = (BukkitPlayerSender) other;
            return Objects.equals(uniqueId, sender.uniqueId) && Objects.equals(player, sender.player)
                    ? (sameResult & 1) != 0
                    : (differentResult & 1) != 0;
        }
        return otherClassResult != 0;
    }

    @Override
    public int hashCode() {
        Object[] values = new Object[hashFieldsLength];
        values[hashUuidSlot] = uniqueId;
        values[hashPlayerSlot] = player;
        return Objects.hash(values);
    }

    public static BukkitPlayerSender find(Server server, Object nickname) {
        if (nickname instanceof String) {
            Player player = server.getPlayerExact(((String) nickname).toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            } else {
                return BukkitPlayerSender.getOrCreate(server, player);
            }
        }
        if (nickname instanceof Player) {
            return BukkitPlayerSender.getOrCreate(server, (Player) nickname);
        }
        throw new IllegalArgumentException(unsupportedTargetPrefix(unsupportedTargetIndex,
                unsupportedTargetKey ^ unsupportedTargetMask) + nickname
                + targetTypeSeparator(targetTypeIndex, targetTypeKey)
                + (nickname != null ? nickname.getClass().getCanonicalName()
                : nullTargetName(nullTargetIndex, nullTargetKey ^ nullTargetMask)));
    }

    @Override
    public String getDisplayName() {
        return this.player.getDisplayName();
    }

    @Override
    public boolean hasPermission(String perm) {
        return this.player.hasPermission(perm);
    }

    @Override
    public void chat(String command) {
        this.player.chat(command);
    }

    @Override
    public PacketSink getSpigotHandler() {
        if (spigotHandler == null) {
            spigotHandler = new PacketSender(this);
        }
        return spigotHandler;
    }

    @Override
    public boolean isPlayerOnline() {
        Player online = this.server.getPlayerExact(this.player.getName());
        return online != null && ((Object) online).equals(this.player) ? (equalFlag & 1) != 0
                : (unequalFlag & 1) != 0;
    }

    @Override
    public CompletableFuture<Void> sendCommand(String command) {
        return BukkitUtils.kickPlayer(this.player, StringTransformer.rewriteWithCase(command, kickFlag != 0));
    }

    @Override
    public <T> T getAttachment() {
        return (T) this.player;
    }

    @Override
    public void updateStatus(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        TitleSender.instance().send(this.player,
                StringTransformer.rewriteWithCase(title, titleFlag != 0),
                StringTransformer.rewriteWithCase(subtitle, subtitleFlag != 0), fadeIn, stay
                , fadeOut);
    }

    @Override
    public void sendRaw2(String message) {
        this.player.setDisplayName(message);
    }

    @Override
    public void sendActionBar(String b) {
        ActionBarSender2.instance().send(this.player, StringTransformer.rewriteWithCase(b, actionBarFlag != 0));
    }

    static BukkitPlayerSender create(Server server, Player player) {
        return new BukkitPlayerSender(player, server);
    }

    @Override
    public String getName() {
        return this.player.getName();
    }

    private static synchronized BukkitPlayerSender getOrCreate(Server server, Player player) {
        BukkitPlayerSender s = instanceCache.get(player);
        return s != null ? s : create(server, player);
    }

    // Decodes the constant string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 7L ^ 0xaf87be3cab99c260L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringArchive.decode("", (byte) 67, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public String toString() {
        return toStringPrefix(toStringPrefixIndex, toStringPrefixKey ^ toStringPrefixMask) + this.uniqueId
                + toStringPlayerLabel(toStringPlayerIndex, toStringPlayerKey ^ toStringPlayerMask) + this.player
                + (char) toStringSuffixChar;
    }

    @Override
    public void write(Object content) {
        if (content instanceof String) {
            if (sendComponentMethod != null) {
                Object[] arguments = new Object[textArgsLength];
                arguments[textArgSlot] = LegacyComponents.deserialize2((String) content, textLegacyFlag != 0);
                ReflectionUtil.invokeQuietly(sendComponentMethod, this.player, arguments);
            } else {
                this.player.sendMessage(StringTransformer.rewriteWithCase((String) content, plainColorFlag != 0));
            }
        } else if (sendComponentMethod != null && content instanceof Component) {
            Object[] arguments = new Object[componentArgsLength];
            arguments[componentArgSlot] = content;
            ReflectionUtil.invokeQuietly(sendComponentMethod, this.player, arguments);
        } else {
            if (craftPlayerClass == null || getHandleMethod == null || sendComponentToHandle == null
                    || !(content instanceof BaseComponent)) {
                throw new IllegalArgumentException(unsupportedContentPrefix(
                        unsupportedContentIndex & unsupportedContentIndexMask, unsupportedContentKey) + content
                        + contentTypeSeparator(contentTypeIndex, contentTypeKey ^ contentTypeMask)
                        + content.getClass().getCanonicalName());
            }

            try {
                Object handle = getHandleMethod.invoke(this.player, new Object[getHandleArgsLength]);
                Object[] arguments = new Object[bungeeArgsLength];
                arguments[bungeeArgSlot] = content;
                sendComponentToHandle.invoke(handle, arguments);
            } catch (ReflectiveOperationException exception) {
                throw new RuntimeException(sendFailedPrefix(sendFailedIndex, sendFailedKey ^ sendFailedMask)
                        + this.getName(), exception);
            }
        }

    }

    @Override
    @Nullable
    public InetSocketAddress getAddress() {
        return this.player.getAddress();
    }

    private static void initEncodedStrings() {
        try {
            stringSeed = -7373627876327631474L;
            long key = stringSeed ^ 0xaf87be3cab99c260L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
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
                        encodedStrings[0] = StringBank.read("", (byte) 20, 65);
                        encodedStrings[1] = StringVault.read("", (byte) 20, 65);
                        encodedStrings[2] = StringStore.load("", (byte) 20, 67);
                        encodedStrings[3] = StringTable.resolve("", (byte) 20, 68);
                        encodedStrings[4] = StringTable.read("", (byte) 20, 65);
                        encodedStrings[5] = StringCache.fetch("", (byte) 20, 66);
                        encodedStrings[6] = StringStore.resolve("", (byte) 20, 68);
                        encodedStrings[7] = StringBank.decode("", (byte) 20, 69);
                        encodedStrings[8] = StringRegistry.resolve("", (byte) 20, 68);
                        encodedStrings[9] = StringSource.unpack("", (byte) 20, 70);
                        encodedStrings[10] = StringArchive.decode("", (byte) 20, 69);
                        encodedStrings[11] = StringBundle.resolve("", (byte) 20, 68);
                        encodedStrings[12] = StringBank.unpack("", (byte) 20, 70);
                        encodedStrings[13] = StringLedger.unpack("", (byte) 20, 70);
                        encodedStrings[14] = StringBundle.fetch("", (byte) 20, 66);
                        encodedStrings[15] = StringLedger.resolve("", (byte) 20, 68);
                        encodedStrings[16] = StringCatalog.load("", (byte) 20, 67);
                        encodedStrings[17] = StringVault.fetch("", (byte) 20, 66);
                        encodedStrings[18] = StringTable.decode("", (byte) 20, 69);
                        encodedStrings[19] = StringDepot.load("", (byte) 20, 67);
                        encodedStrings[20] = StringReserve.read("", (byte) 20, 65);
                        encodedStrings[21] = StringRepository.resolve("", (byte) 20, 68);
                        encodedStrings[22] = StringLedger.fetch("", (byte) 20, 66);
                        encodedStrings[23] = StringArchive.unpack("", (byte) 20, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringCatalog.load("", (byte) 20, 67);
                        encodedStrings[1] = StringShelf.fetch("", (byte) 20, 66);
                        encodedStrings[2] = StringLibrary.resolve("", (byte) 20, 68);
                        encodedStrings[3] = StringIndex.load("", (byte) 20, 67);
                        encodedStrings[4] = StringChest.resolve("", (byte) 20, 68);
                        encodedStrings[5] = StringChest.resolve("", (byte) 20, 68);
                        encodedStrings[6] = StringLedger.resolve("", (byte) 20, 68);
                        encodedStrings[7] = StringCrate.fetch("", (byte) 20, 66);
                        encodedStrings[8] = StringVault.decode("", (byte) 20, 69);
                        encodedStrings[9] = StringCache.decode("", (byte) 20, 69);
                        encodedStrings[10] = StringBank.fetch("", (byte) 20, 66);
                        encodedStrings[11] = StringHolder.decode("", (byte) 20, 69);
                        encodedStrings[12] = StringKeeper.load("", (byte) 20, 67);
                        encodedStrings[13] = StringContainer.resolve("", (byte) 20, 68);
                        encodedStrings[14] = StringBank.resolve("", (byte) 20, 68);
                        encodedStrings[15] = StringArchive.unpack("", (byte) 20, 70);
                        encodedStrings[16] = StringLibrary.load("", (byte) 20, 67);
                        encodedStrings[17] = StringKeeper.load("", (byte) 20, 67);
                        encodedStrings[18] = StringCollection.load("", (byte) 20, 67);
                        encodedStrings[19] = StringStore.read("", (byte) 20, 65);
                        encodedStrings[20] = StringHolder.load("", (byte) 20, 67);
                        encodedStrings[21] = StringLibrary.resolve("", (byte) 20, 68);
                        encodedStrings[22] = StringChest.unpack("", (byte) 20, 70);
                        encodedStrings[23] = StringContainer.decode("", (byte) 20, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringArchive.resolve("", (byte) 20, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringBundle.resolve("", (byte) 20, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each of the following lazily links a call site that resolves one constant string.
    private static String pingFieldName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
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
                        MethodHandles.lookup()
                        .findStatic(BukkitPlayerSender.class, "", bootstrapType()), null);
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

    private static MethodType constantType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String displayNameFieldName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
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

    private static String craftPlayerClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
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

    private static String getHandleName(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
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

    private static String handleComponentClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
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

    private static String sendToHandleName(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String chatBaseClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String receiverClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sendComponentName(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String customNamePrefetch(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingFieldName(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String noHandleName(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String readFailedName(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidChannelMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String pingErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String pingErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unsupportedTargetPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String targetTypeSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullTargetName(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPlayerLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unsupportedContentPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String contentTypeSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sendFailedPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(25);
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
