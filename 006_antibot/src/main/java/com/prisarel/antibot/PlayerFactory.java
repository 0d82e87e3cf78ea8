package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public class PlayerFactory implements PlayerAccess {
    static final Map<Player, PlayerFactory> sessions;
    private final ProxyServer server;
    private final Player player;
    private final UUID uuid = UUID.randomUUID();
    private MessageHandler messageHandler;

    public static PlayerFactory obtain(ProxyServer server, Object o) {
        if (o instanceof String) {
            Optional<Player> byName = server.getPlayer(((String) o).toLowerCase(Locale.ENGLISH));
            return byName.map(player -> PlayerFactory.getOrCreate(server, player)).orElse(null);
        }
        if (o instanceof Player) {
            return PlayerFactory.getOrCreate(server, (Player) o);
        }

        throw new IllegalArgumentException(text8(errorCode, hashMask ^ cycleMask) + o + text9(shiftCode, nonceSeed ^ stepMask) + (o != null ? o.getClass()
                .getCanonicalName() : text10(writeIndex, nonceMask ^ bitMask)));
    }

    private static synchronized PlayerFactory getOrCreate(ProxyServer server, Player player) {
        PlayerFactory factory = sessions.get(player);
        return factory != null ? factory : PlayerFactory.create(server, player);
    }

    static PlayerFactory create(ProxyServer server, Player player) {
        return new PlayerFactory(player, server);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && this.getClass() == obj.getClass()) {
            PlayerFactory that = (PlayerFactory) obj;

            return (Objects.equals(this.uuid, that.uuid)) && (Objects.equals(this.player, that.player)) ? (keepFlag
                    & 1) != 0 : (cacheCapacity & 1) != 0;
        }
        return sweepFlag != 0;
    }

    @Override
    public int hashCode() {
        Object[] sources = new Object[decodeSlots];
        sources[zeroFlag]  = this.uuid;
        sources[sliceFlag] = this.player;

        return Objects.hash(sources);
    }

    @Override
    public CompletableFuture<Void> sendMessageAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(LegacyText.deserialize2(message, fileFlag != 0));
        future.complete(null);

        return future;
    }

    @Override
    public void sendActionBar(String message) {
        player.sendActionBar(LegacyText.deserialize2(message, loopbackFlag != 0));
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public String getServerVersion() {
        return player.getUsername();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String getLocaleTag() {
        return player.getPlayerSettings().getLocale().toLanguageTag();
    }

    @Override
    public boolean isOnline() {
        return player.isActive();
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public int getProtocolVersion() {
        return (int) player.getPing();
    }

    @Override
    public void flush() {
        player.resetTitle();
    }

    @Override
    public void setDisplayName(String displayName) {
        player.spoofChatInput(displayName);
    }

    @Override
    public void sendChatMessage(String message) {
        throw new UnsupportedOperationException(text2(unsupportedCode, hitResult ^ expiryDuration));
    }

    @Override
    public void sendChatComponent(Object component) {
        if (component instanceof String) {
            player.sendMessage(LegacyText.deserialize2((String) component, entryFlag != 0));
        } else if (component instanceof Component) {
            player.sendMessage((Component) component);
        } else {
            throw new IllegalArgumentException(
                    text11(defaultBlocked, rejectFlag) + component + text12(gateFlag & rejectedFlag, allowedFlag) + component.getClass()
                            .getCanonicalName());
        }
    }

    @Override
    public void showTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(
            LegacyText.deserialize2(title, logFlag != 0),
            LegacyText.deserialize2(subtitle, logCode != 0),
            Title.Times.of(Duration.ofMillis(fadeIn *fadeInMillis), Duration.ofMillis(stay *sessionFlag), Duration.ofMillis(fadeOut *entries2))));
    }

    @Override
    public void setServerName(String serverName) {
        if (serverName.length() >= loggedFlag && serverName.charAt(ignoredFlag) == rawFlag) {
            serverName = serverName.substring(maxAge);
        }

        server.getCommandManager().executeImmediatelyAsync(player, serverName);
    }

    @Override
    @Nullable
    public InetSocketAddress getAddress2() {
        return player.getRemoteAddress();
    }

    @Override
    public MessageHandler getProfile() {
        if (messageHandler == null) {
            messageHandler = (s, bytes) -> {
                throw new UnsupportedOperationException(text3(sinkCode, seedMask));
            };
        }

        return messageHandler;
    }

    @Override
    public void sendPacket(ChannelKey<?> channelKey, ChannelType channelType, Object channel, byte[] data) {
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            String[] arg = ((String) channel).split(text4(deferredFlag, PlayerFactory.indexOffset ^ probeIndex));
            identifier = arg.length == emptySize ? MinecraftChannelIdentifier.create(arg[delayFlag], arg[baseCount]) : new LegacyChannelIdentifier((String) channel);
        } else if (channel instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) channel;
        } else {
            throw new IllegalArgumentException(
                    text5(loopStart, copyStart ^ capacity) + channel + text6(checkFlag, windowSeed ^ windowLength) + channel.getClass()
                            .getCanonicalName());
        }

        switch (channelType) {
            case PROXY:
                player.sendPluginMessage(identifier, data);
                break;
            case SERVER:
                player.getCurrentServer().ifPresent(server1 -> {
                    if (!server1.getServer().getPlayersConnected().isEmpty()) {
                        server1.sendPluginMessage(identifier, data);
                    }
                });
                break;
            default:
                throw new IllegalArgumentException(text7(windowMask, expiryMaskLow) + channelType);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) player;
    }

    @Override
    public String toString() {
        return text0(tagCode, tagSeed ^ tagMask) + player + text1(tableSlot, hashSeed ^ hashSalt) + uuid + (char)colonCode;
    }

    @Generated
    private PlayerFactory(Player player, ProxyServer server) {
        this.player = player;
        this.server = server;
    }

    private static int loopStart;
    private static long copyStart;
    private static long capacity;
    private static int checkFlag;
    private static long windowSeed;
    private static long windowLength;
    private static int windowMask;
    private static long expiryMaskLow;
    private static int loggedFlag;
    private static int ignoredFlag;
    private static int rawFlag;
    private static int maxAge;
    private static int sweepFlag;
    private static int keepFlag;
    private static int cacheCapacity;
    private static int decodeSlots;
    private static int zeroFlag;
    private static int sliceFlag;
    private static int tagCode;
    private static long tagSeed;
    private static long tagMask;
    private static int tableSlot;
    private static long hashSeed;
    private static long hashSalt;
    private static int colonCode;
    private static int errorCode;
    private static long hashMask;
    private static long cycleMask;
    private static int shiftCode;
    private static long nonceSeed;
    private static long stepMask;
    private static int writeIndex;
    private static long nonceMask;
    private static long bitMask;
    private static int sinkCode;
    private static long seedMask;
    private static int sizeCode;
    private static int slotCount;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static long cipherSeed;
    private static int unsupportedCode = Integer.reverse(0);
    private static long hitResult;
    private static long expiryDuration;
    private static int entryFlag;
    private static int defaultBlocked;
    private static long rejectFlag;
    private static int gateFlag;
    private static int rejectedFlag;
    private static long allowedFlag;
    private static int loopbackFlag;
    private static int logFlag;
    private static int logCode;
    private static long fadeInMillis;
    private static long sessionFlag;
    private static long entries2;
    private static int fileFlag;
    private static int delayFlag;
    private static int deferredFlag;
    private static long indexOffset;
    private static long probeIndex;
    private static int emptySize;
    private static int baseCount;

    static {
        hitResult = Long.reverse(5774494859352672144L);
        expiryDuration = Long.reverse(6341068275337658368L);
        entryFlag = (2048 >>> 203 | 2048 << -203) & ~0;
        defaultBlocked = Integer.reverse(Integer.MIN_VALUE);
        rejectFlag = Long.reverse(586348088621860752L);
        gateFlag = (4 >>> 33 | 4 << ~33 + 1) & ~0;
        rejectedFlag = (-1 >>> 157 | -1 << ~157 + 1) & ~0;
        allowedFlag = Long.reverse(586348088621860752L);
        loopbackFlag = (256 >>> 136 | 256 << ~136 + 1) & ~0;
        logFlag = 262144 >>> 178 | 262144 << ~178 + 1;
        logCode = 524288 >>> 147 | 524288 << ~147 + 1;
        fadeInMillis = Long.reverse(5476377146882523136L);
        sessionFlag = Long.reverse(5476377146882523136L);
        entries2 = Long.reverse(5476377146882523136L);
        fileFlag = (65536 >>> 240 | 65536 << -240) & ~0;
        deferredFlag = (96 >>> 5 | 96 << ~5 + 1) & ~0;
        indexOffset = Long.reverse(5774494859352672144L);
        probeIndex = Long.reverse(6341068275337658368L);
        emptySize = Integer.reverse(1073741824);
        delayFlag = (0 >>> 91 | 0 << -91) & ~0;
        baseCount = Integer.reverse(Integer.MIN_VALUE);
        loopStart = Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << -61;
        copyStart = Long.reverse(5774494859352672144L);
        capacity = Long.reverse(6341068275337658368L);
        checkFlag = Integer.reverse(-1610612736);
        windowSeed = Long.reverse(5774494859352672144L);
        windowLength = Long.reverse(6341068275337658368L);
        windowMask = Integer.reverse(1610612736);
        expiryMaskLow = Long.reverse(586348088621860752L);
        loggedFlag = (512 >>> 72 | 512 << -72) & ~0;
        ignoredFlag = Integer.reverse(0);
        rawFlag = Integer.reverse(-201326592);
        maxAge = (1 >>> 224 | 1 << -224) & ~0;
        sweepFlag = Integer.reverse(0);
        keepFlag = 268435456 >>> 220 | 268435456 << ~220 + 1;
        cacheCapacity = Integer.reverse(0);
        decodeSlots = Integer.reverse(1073741824);
        zeroFlag = Integer.reverse(0);
        sliceFlag = Integer.reverse(Integer.MIN_VALUE);
        tagCode = Integer.reverse(-536870912);
        tagSeed = Long.reverse(5774494859352672144L);
        tagMask                = Long.reverse(6341068275337658368L);
        tableSlot              = (1048576 >>> 113 | 1048576 << ~113 + 1) & ~0;
        hashSeed               = Long.reverse(5774494859352672144L);
        hashSalt               = Long.reverse(6341068275337658368L);
        colonCode              = -402653181 >>> 123 | -402653181 << ~123 + 1;
        errorCode              = 301989888 >>> 153 | 301989888 << ~153 + 1;
        hashMask               = Long.reverse(5774494859352672144L);
        cycleMask              = Long.reverse(6341068275337658368L);
        shiftCode              = Integer.reverse(1342177280);
        nonceSeed              = Long.reverse(5774494859352672144L);
        stepMask               = Long.reverse(6341068275337658368L);
        writeIndex             = Integer.reverse(-805306368);
        nonceMask              = Long.reverse(5774494859352672144L);
        bitMask                = Long.reverse(6341068275337658368L);
        sinkCode               = Integer.reverse(805306368);
        seedMask               = Long.reverse(586348088621860752L);
        sizeCode               = Integer.reverse(-1342177280);
        slotCount = Integer.reverse(-1342177280);
        decodedCache = new String[sizeCode];
        encodedStrings = new String[slotCount];
        initStrings();
        sessions = new ConcurrentHashMap<>();
    }

    // Fills the table of encrypted strings that the text call sites decrypt on demand.
    private static void initStrings() {
        try {
            cipherSeed = 711727652196893706L;
            long keyOffset = cipherSeed ^ 0x908855e783366a70L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            for (int i = 0; i < keyData.length; i++) {
                keyData[i] = (byte) (keyOffset >>> (56 - (i * 8)));
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            SecretKey key = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringCodec.unscramble("", (byte) 90, 67);
                        encodedStrings[1] = TextCodec.reveal("", (byte) 90, 70);
                        encodedStrings[2] = StringTable.unmask("", (byte) 90, 68);
                        encodedStrings[3] = StringPool.reveal("", (byte) 90, 70);
                        encodedStrings[4] = TextTable.decode("", (byte) 90, 65);
                        encodedStrings[5] = TextPool.restore("", (byte) 90, 69);
                        encodedStrings[6] = StringTable.decrypt("", (byte) 90, 66);
                        encodedStrings[7] = StringVault.unmask("", (byte) 90, 68);
                        encodedStrings[8] = TextVault.restore("", (byte) 90, 69);
                        encodedStrings[9] = StringTable.restore("", (byte) 90, 69);
                        encodedStrings[10] = StringStore.unscramble("", (byte) 90, 67);
                        encodedStrings[11] = TextStore.decode("", (byte) 90, 65);
                        encodedStrings[12] = StringPool.decode("", (byte) 90, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringSource.decode("", (byte) 90, 65);
                        encodedStrings[1] = TextSource.reveal("", (byte) 90, 70);
                        encodedStrings[2] = StringCodec.unscramble("", (byte) 90, 67);
                        encodedStrings[3] = StringBank.reveal("", (byte) 90, 70);
                        encodedStrings[4] = TextCodec.decrypt("", (byte) 90, 66);
                        encodedStrings[5] = StringPool.unscramble("", (byte) 90, 67);
                        encodedStrings[6] = TextBank.decrypt("", (byte) 90, 66);
                        encodedStrings[7] = StringArchive.decrypt("", (byte) 90, 66);
                        encodedStrings[8] = TextArchive.restore("", (byte) 90, 69);
                        encodedStrings[9] = StringSafe.decode("", (byte) 90, 65);
                        encodedStrings[10] = TextSafe.decode("", (byte) 90, 65);
                        encodedStrings[11] = TextSource.unmask("", (byte) 90, 68);
                        encodedStrings[12] = StringLedger.unscramble("", (byte) 90, 67);
                        break;
                    case 2:
                        encodedStrings[0] = TextPool.unscramble("", (byte) 90, 67);
                        break;
                    case 4:
                        encodedStrings[0] = TextLedger.unscramble("", (byte) 90, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long p3 = key ^ 26;
        long cipherKey = 0x908855e783366a70L;
        long keyOffset = p3 ^ cipherKey;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCrypt.reveal("", (byte) 92, 70));
            }
            byte[] keyData = new byte[8];
            for (int i = 0; i < keyData.length; i++) {
                keyData[i] = (byte) (keyOffset >>> (56 - (i * 8)));
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);

        }
        return decodedCache[index];
    }


    // Binds a text call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(
                    PlayerFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextVault.decode("", (byte) 113, 65), PlayerFactory.class.getClassLoader())
            );
            CallSite callSite = new MutableCallSite(mh.asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(TextCrypt.unscramble("", (byte) 113, 67) + name + TextStore.reveal("", (byte) 113, 70) + type.toString(),
                    e);
        }
    }

    private static MethodHandle bootstrap2() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        1,
                        MethodHandles.lookup().findStatic(PlayerFactory.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.store(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.store(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static CallSiteCell textCell(int index) {
        CallSiteCell cell = CallSiteCell.cells.get(index);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(index, CallSiteCell.link(bootstrap2(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.store(index, null, error);
            }
        }
        return cell;
    }

    private static String text0(int code, long key) {
        CallSiteCell cell = textCell(0);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text1(int code, long key) {
        CallSiteCell cell = textCell(2);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text2(int code, long key) {
        CallSiteCell cell = textCell(3);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text3(int code, long key) {
        CallSiteCell cell = textCell(4);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text4(int code, long key) {
        CallSiteCell cell = textCell(5);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text5(int code, long key) {
        CallSiteCell cell = textCell(6);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text6(int code, long key) {
        CallSiteCell cell = textCell(7);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text7(int code, long key) {
        CallSiteCell cell = textCell(8);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text8(int code, long key) {
        CallSiteCell cell = textCell(9);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text9(int code, long key) {
        CallSiteCell cell = textCell(10);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text10(int code, long key) {
        CallSiteCell cell = textCell(11);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text11(int code, long key) {
        CallSiteCell cell = textCell(12);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    private static String text12(int code, long key) {
        CallSiteCell cell = textCell(13);
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
