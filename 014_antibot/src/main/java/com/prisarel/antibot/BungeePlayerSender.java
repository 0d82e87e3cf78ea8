package com.prisarel.antibot;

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
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeePlayerSender implements ClientConnection2 {
    final ProxiedPlayer player;
    private final UUID uniqueId = UUID.randomUUID();
    final static Map<ProxiedPlayer, BungeePlayerSender> instances = new ConcurrentHashMap<>();
    private final AbstractBootstrap context;

    private final ProxyServer proxy;

    private PacketSender helper;

    @Generated
    private BungeePlayerSender(AbstractBootstrap context, ProxiedPlayer player, ProxyServer proxy) {
        this.context = context;
        this.player = player;
        this.proxy = proxy;
    }

    @Override
    public TaskScheduler getHandler() {
        return context.getScheduler(asyncFlag != 0);
    }

    // Kick player
    @Override
    public CompletableFuture<Void> sendMessageAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(TextComponent.fromLegacyText(StringDecryptor.formatPlaceholders(message, kickColorFlag != 0)));
        future.complete(null);
        return future;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, player);
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public void sendPacket(Object packet) {
        if (packet instanceof String) {
            player.sendMessage(TextComponent.fromLegacyText(StringDecryptor.formatPlaceholders((String) packet, sendColorFlag != 0)));
        } else if (packet instanceof TextComponent) {
            player.sendMessage((TextComponent) packet);
        } else {
            throw new IllegalArgumentException(stringSite0(illegalArgSeed & maskD, seedL) + packet + stringSite1(seedZ, seedK ^ seedU) + packet.getClass().getCanonicalName());
        }
    }

    @Override
    public void setHostName(String text) {
        player.sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(StringDecryptor.formatPlaceholders(text, keyFlag != 0)));
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public String getDisplayName() {
        return player.getDisplayName();
    }

    @Override
    public void setLocale(String name) {
        player.setDisplayName(name);
    }

    @Override
    public InetSocketAddress findSocketAddress() {
        try {
            return (InetSocketAddress) player.getSocketAddress();
        } catch (NoSuchMethodError ignored) {
            return player.getAddress();
        }
    }

    @Override
    public Optional<String> findUsername() {
        return Optional.ofNullable(player.getLocale()).map(Locale::toLanguageTag);
    }

    @Override
    public boolean isOnline() {
        return player.isConnected();
    }

    @Override
    public void setMessage(String message) {
        player.chat(message);
    }

    @Override
    public void performCommand(String command) {
        // drop a leading slash before dispatching
        if (command.length() >= lengthThreshold && command.charAt(charIndex) == slashChar) {
            command = command.substring(prefixOffset);
        }
        proxy.getPluginManager().dispatchCommand(player, command);
    }

    public static BungeePlayerSender find(AbstractBootstrap context, ProxyServer server, Object target) {
        if (target instanceof String) {
            ProxiedPlayer player = server.getPlayer(((String) target).toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            }
            return getOrCreate(context, server, player);
        } else if (target instanceof ProxiedPlayer) {
            return getOrCreate(context, server, (ProxiedPlayer) target);
        } else {
            throw new IllegalArgumentException(stringSite2(instanceSeed & maskB, seedQ) + target + stringSite3(sendFlagA, seedE ^ seedD) + (target != null ? target.getClass().getCanonicalName() : stringSite4(seedJ & maskC, seedT)));
        }
    }

    // Returns the known sender of the player or a new one, logging the caller when debugging is enabled
    private static synchronized BungeePlayerSender getOrCreate(AbstractBootstrap context, ProxyServer server,
            ProxiedPlayer player) {
        BungeePlayerSender existing = instances.get(player);
        if (existing != null) {
            return existing;
        }
        if (DebugLogger.isDebugEnabled()) {
            StackTraceElement[] stackTrace = new Exception().getStackTrace();
            String caller = stackTrace.length > 0 ? stackTrace[Math.min(stackDepth, stackTrace.length - stackOffset)].toString()
                    : stringSite9(missingFrameSeed & missingFrameMask, missingFrameKey);
            String format = stringSite10(debugFormatSeed, debugFormatKey ^ debugFormatMask);
            Object[] args = new Object[debugArgCount];
            args[debugNameIndex] = player.getName();
            args[debugFrameIndex] = caller;
            DebugLogger.debug(format, args);
        }
        return create(context, server, player);
    }

    @Override
    public boolean isEnabled(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public String toString() {
        return stringSite7(seedW, seedX ^ seedN) + uniqueId + stringSite8(toStringSeed, seedF ^ seedI) + player + (char) separatorChar;
    }

    static BungeePlayerSender create(AbstractBootstrap context, ProxyServer server, ProxiedPlayer player) {
        return new BungeePlayerSender(context, player, server);
    }

    @Override
    public PacketSender getProfile() {
        if (helper == null) {
            helper = new PacketSender2(this);
        }
        return helper;
    }

    /**
     * Sends plugin message data on the given channel, either to the client
     * or to the server the player is connected to.
     */
    @Override
    public void sendPluginMessage(PluginDelegate<?> delegate, DataTarget target, Object data, byte[] payload) {
        if (!(data instanceof String)) {
            throw new IllegalArgumentException(stringSite5(seedP, keySeed));
        }

        if (!player.isConnected()) {
            return;
        }

        switch (target) {
        case CLIENT:
            player.sendData((String) data, payload);
            break;
        case SERVER:
            Server server = player.getServer();
            if (server != null) {
                server.sendData((String) data, payload);
            }
            break;
        default:
            throw new IllegalArgumentException(stringSite6(errorSeedA, messageSeed) + target);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get2() {
        return (T) player;
    }

    @Override
    public int getProtocolVersion() {
        return player.getPing();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeePlayerSender.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder3.resolve("",(byte) 69, 70), BungeePlayerSender.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB2.decipher("",(byte) 69, 67) + name + StringDecoderC.unmask("",(byte) 69, 69) + methodType.toString(), e);
        }
    }

    @Override
    public void reset2() {
        player.sendTitle(proxy.createTitle().reset());
    }

    @Override
    public void connect(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(proxy.createTitle()
        .title(TextComponent.fromLegacyText(StringDecryptor.formatPlaceholders(title, titleColorFlag != 0)))
        .subTitle(TextComponent.fromLegacyText(StringDecryptor.formatPlaceholders(subTitle, subTitleColorFlag != 0)))
        .fadeIn(fadeIn).fadeOut(fadeOut).stay(stay));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return falseFlag != 0;
        final BungeePlayerSender other = (BungeePlayerSender) obj;
        return Objects.equals(this.uniqueId, other.uniqueId) && Objects.equals(this.player, other.player) ? (equalsTrueFlag & 1) != 0
                : (falseResultFlag & 1) != 0;
    }

    private static int stackDepth;
    private static long missingFrameKey;
    private static int encryptedLength;
    private static long keySeed;
    private static long messageSeed;
    private static int sendFlagA;
    private static int hashUuidIndex;
    private static int missingFrameMask;
    private static int slashChar;
    private static int prefixOffset;
    private static int subTitleColorFlag;
    private static int debugFormatSeed;
    private static long seedD;
    private static long seedE;
    private static int illegalArgSeed;
    private static int instanceSeed;
    private static long seedF;
    private static long debugFormatMask;
    private static long debugFormatKey;
    private static int decryptedLength;
    private static int titleColorFlag;
    private static long seedI;
    private static int falseResultFlag;
    private static int seedJ;
    private static int debugArgCount;
    private static long seedK;
    private static int maskB;
    private static int kickColorFlag;
    private static int sendColorFlag;
    private static long seedL;
    private static int stackOffset;
    private static int hashArrayLength;
    private static int separatorChar;
    private static int charIndex;
    private static long seedN;
    private static int toStringSeed;
    private static String[] encryptedStrings;
    private static int maskC;
    private static int errorSeedA;
    private static int seedP;
    private static int keyFlag;
    private static int asyncFlag = Integer.reverse(Integer.MIN_VALUE);
    private static long seedQ;
    private static long decryptKey;
    private static int maskD;
    private static int debugFrameIndex;
    private static int missingFrameSeed;
    private static long seedT;
    private static int equalsTrueFlag;
    private static int falseFlag;
    private static long seedU;
    private static int debugNameIndex;
    private static int seedW;
    private static long seedX;
    private static int hashPlayerIndex;
    private static String[] decryptedStrings;
    private static int seedZ;
    private static int lengthThreshold;

    static {
        sendColorFlag = (256 >>> 168 | 256 << -168) & ~0;
        illegalArgSeed = (0 >>> 84 | 0 << -84) & ~0;
        maskD = Integer.reverse(-1);
        seedL = Long.reverse(-2525213647249396048L);
        seedZ = 8 >>> 163 | 8 << -163;
        seedK = Long.reverse(6698158389605379760L);
        seedU = Long.reverse(Long.MIN_VALUE);
        keyFlag = Integer.reverse(Integer.MIN_VALUE);
        kickColorFlag = Integer.reverse(Integer.MIN_VALUE);
        seedP = 4194304 >>> 117 | 4194304 << -117;
        keySeed = Long.reverse(-2525213647249396048L);
        errorSeedA = (100663296 >>> 249 | 100663296 << -249) & ~0;
        messageSeed = Long.reverse(-2525213647249396048L);
        lengthThreshold = (268435456 >>> 251 | 268435456 << ~251 + 1) & ~0;
        charIndex = Integer.reverse(0);
        slashChar = 1540096 >>> 47 | 1540096 << ~47 + 1;
        prefixOffset = 262144 >>> 18 | 262144 << -18;
        titleColorFlag = Integer.reverse(Integer.MIN_VALUE);
        subTitleColorFlag = (16384 >>> 78 | 16384 << -78) & ~0;
        falseFlag = 0 >>> 229 | 0 << -229;
        equalsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        falseResultFlag = Integer.reverse(0);
        hashArrayLength = (128 >>> 6 | 128 << -6) & ~0;
        hashUuidIndex = 0 >>> 8 | 0 << -8;
        hashPlayerIndex = 33554432 >>> 153 | 33554432 << ~153 + 1;
        seedW = (16384 >>> 140 | 16384 << ~140 + 1) & ~0;
        seedX = Long.reverse(6698158389605379760L);
        seedN = Long.reverse(Long.MIN_VALUE);
        toStringSeed = 80 >>> 196 | 80 << -196;
        seedF = Long.reverse(6698158389605379760L);
        seedI = Long.reverse(Long.MIN_VALUE);
        separatorChar = 262144000 >>> 213 | 262144000 << ~213 + 1;
        instanceSeed = (6 >>> 192 | 6 << ~192 + 1) & ~0;
        maskB = -1 >>> 90 | -1 << -90;
        seedQ = Long.reverse(-2525213647249396048L);
        sendFlagA = Integer.reverse(-536870912);
        seedE = Long.reverse(6698158389605379760L);
        seedD = Long.reverse(Long.MIN_VALUE);
        seedJ = 2 >>> 30 | 2 << -30;
        maskC = (-1 >>> 192 | -1 << -192) & ~0;
        seedT = Long.reverse(-2525213647249396048L);
        stackDepth = Integer.reverse(-1073741824);
        stackOffset = Integer.reverse(Integer.MIN_VALUE);
        missingFrameSeed = Integer.reverse(-1879048192);
        missingFrameMask = Integer.reverse(-1);
        missingFrameKey = Long.reverse(-2525213647249396048L);
        debugFormatSeed = 41943040 >>> 182 | 41943040 << -182;
        debugFormatKey = Long.reverse(6698158389605379760L);
        debugFormatMask = Long.reverse(Long.MIN_VALUE);
        debugArgCount = 2097152 >>> 84 | 2097152 << ~84 + 1;
        debugNameIndex = Integer.reverse(0);
        debugFrameIndex = Integer.reverse(Integer.MIN_VALUE);
        decryptedLength = Integer.reverse(-805306368);
        encryptedLength = Integer.reverse(-805306368);
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initStrings();
    }

    // Fills the table of encrypted strings
    private static void initStrings() {
        try {
            decryptKey = 969643518547275578L;
            long key = decryptKey ^ 0x67504c0affb0aac4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int sectionCount = 1;
            for (int section = 0; section < sectionCount; section++) {
                switch (section) {
                    case 0:
                        encryptedStrings[0] = StringCodec.decode("", (byte) 60, 66);
                        encryptedStrings[1] = StringDecoderB2.decode("", (byte) 60, 66);
                        encryptedStrings[2] = StringDecoderC.unmask("", (byte) 60, 69);
                        encryptedStrings[3] = TextCodec.decipher("", (byte) 60, 67);
                        encryptedStrings[4] = TextCodec.descramble("", (byte) 60, 68);
                        encryptedStrings[5] = StringCodec.unmask("", (byte) 60, 69);
                        encryptedStrings[6] = TextCodec.resolve("", (byte) 60, 70);
                        encryptedStrings[7] = CharCodec.resolve("", (byte) 60, 70);
                        encryptedStrings[8] = StringCodec.resolve("", (byte) 60, 70);
                        encryptedStrings[9] = StringCodec.unmask("", (byte) 60, 69);
                        encryptedStrings[10] = ByteCodec.decode("", (byte) 60, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CharCodec.decipher("", (byte) 60, 67);
                        encryptedStrings[1] = StringCodec.decode("", (byte) 60, 66);
                        encryptedStrings[2] = StringMask.unpack("", (byte) 60, 65);
                        encryptedStrings[3] = TextMask.resolve("", (byte) 60, 70);
                        encryptedStrings[4] = KeyedDecoder.unmask("", (byte) 60, 69);
                        encryptedStrings[5] = ByteCodec.decipher("", (byte) 60, 67);
                        encryptedStrings[6] = LiteralDecoder.unpack("", (byte) 60, 65);
                        encryptedStrings[7] = KeyedDecoder.resolve("", (byte) 60, 70);
                        encryptedStrings[8] = ConstantDecoder.decipher("", (byte) 60, 67);
                        encryptedStrings[9] = SymbolDecoder.decipher("", (byte) 60, 67);
                        encryptedStrings[10] = MessageDecoder.unmask("", (byte) 60, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = PayloadDecoder.unpack("", (byte) 60, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 60, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 1L ^ 0x67504c0affb0aac4L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(KeyedDecoder.decode("",
                        (byte) 84, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(0, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeePlayerSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }
    private static String stringSite1(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(2, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite2(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(3, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite3(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(4, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite4(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(5, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite5(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(6, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite6(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(7, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite7(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(8, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite8(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(9, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite9(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(10, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static String stringSite10(int key, long seed0) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLinkage.keep(11, null, ex);
            }
        }
        String result;
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(key, seed0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
