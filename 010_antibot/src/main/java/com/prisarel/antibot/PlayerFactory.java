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

public class PlayerFactory implements BotSession {

    private static long stringSeed;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        decodedStrings = new String[26];
        encodedStrings = new String[26];
        initStrings();
    }

    private static final Field pingField = ClassResolver.playerClass == null ? null : Reflections.findFirstField(ClassResolver.playerClass, new String[]{linkedString0(17, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L))});
    private static final Field localeField = ClassResolver.playerClass == null ? null : Reflections.findFirstField(ClassResolver.playerClass, new String[]{linkedString1(18, Long.reverse(5874160643871293705L))});


    private static final Class<?> handleClass = ReflectionChecks.findClass(linkedString2(19, Long.reverse(5874160643871293705L)), new String[0]);
    private static Method getHandleMethod;
    private static Method sendComponentMethod = null;


    static {
        if (handleClass != null) {
            getHandleMethod = Reflections.findMethod(Player.class, linkedString3(20, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)), new Class[0]);
            Class<?> comp = ReflectionChecks.findClass(linkedString4(21, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)), new String[0]);
            if (comp != null) {
                sendComponentMethod = Reflections.findMethod(handleClass, linkedString5(22, Long.reverse(5874160643871293705L)), new Class[]{comp});
            }
        }
    }

    private static final Class<?> componentClass = ReflectionChecks.findClass(linkedString6(23, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)), new String[0]);
    private static Method sendMethod = null;

    static {
        Class<?> playerCls = ReflectionChecks.findClass(linkedString7(24, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)), new String[0]);
        if (componentClass != null && playerCls != null && playerCls.isAssignableFrom(Player.class)) {
            sendMethod = Reflections.findMethod(
                playerCls,
                linkedString8(25, Long.reverse(5874160643871293705L)),
                new Class[]{componentClass}
            );
        }
    }

    private final Player player;
    private final Server server;
    private final UUID uniqueId = UUID.randomUUID();
    private final TaskScheduler settings;

    private PacketSender packetSender;

    @Override
    public CompletableFuture<Void> sendMessage(String message) {
        return AntiBotHelper.kickPlayerAsync(
            player,
            StringTransformer.formatWords(
                message,
                true
            )
        );
    }

    @Override
    public void setHost(String host) {
        if (host.length() >= 2
            && host.charAt(0) == '/') {
            host = host.substring(1);
        }
        server.dispatchCommand(player, host);
    }

    @Override
    public void setCountry(String host) {
        player.setDisplayName(host);
    }

    @Override
    public void setLocale(String host) {
        player.chat(host);
    }

    @Override
    public void setBrand(String s) {
        PlayerMessenger2.getInstance().send(
            player,
            StringTransformer.formatWords(
                s,
                true
            )
        );
    }

    @Override
    public String getPrefix() {
        return player.getName();
    }

    @Override
    public String getNickname() {
        return player.getDisplayName();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public void updatePosition(String action, String description, int stay, int fadeIn, int fadeOut) {
        LoggerService.getInstance().showTitle(
            player,
            StringTransformer.formatWords(
                action,
                true
            ),
            StringTransformer.formatWords(
                description,
                true
            ),
            stay,
            fadeIn,
            fadeOut
        );
    }

    @Override
    public void send2(Object payload) {
        if (payload instanceof String) {
            if (sendMethod != null) {
                Reflections.invokeQuietly(
                    sendMethod,
                    player,
                    new Object[]{
                        LegacyTextUtils.parseLegacyWith(
                            (String) payload,
                            true
                        )
                    }
                );
            } else {
                player.sendMessage(
                    StringTransformer.formatWords(
                        (String) payload,
                        true
                    )
                );
            }
        } else if (sendMethod != null && payload instanceof Component) {
            Reflections.invokeQuietly(
                sendMethod,
                player,
                new Object[]{payload}
            );
        } else if (handleClass != null
            && getHandleMethod != null
            && sendComponentMethod != null
            && payload instanceof BaseComponent) {
            try {
                Object handle = getHandleMethod.invoke(player, new Object[0]);
                sendComponentMethod.invoke(handle, new Object[]{payload});
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(
                    linkedString21(3, Long.reverse(5874160643871293705L)) + this.getPrefix(),
                    e
                );
            }
        } else {
            throw new IllegalArgumentException(
                linkedString19(4, Long.reverse(5874160643871293705L)) + payload + linkedString20(5, Long.reverse(5874160643871293705L)) + payload.getClass().getCanonicalName()
            );
        }
    }

    @Override
    public void dispatch(
        Platform<?> platform,
        ActionType action,
        Object id,
        byte[] data
    ) {
        if (!(id instanceof String)) {
            throw new IllegalArgumentException(
                linkedString25(8, Long.reverse(5874160643871293705L))
            );
        }

        Plugin nativePlugin = (Plugin) platform.getPlugin();
        player.sendPluginMessage(nativePlugin, (String) id, data);
    }

    @Override
    public Optional<String> getAlias() {
        try {
            return Optional.of(player.getLocale());
        } catch (NoSuchMethodError ignored) {
            if (localeField == null) {
                return Optional.empty();
            }

            Object handle = ClassResolver.resolveHandle(player);
            if (handle == null) {
                return Optional.empty();
            }

            try {
                return Optional.ofNullable((String) localeField.get(handle));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }

    @Override
    public int getProtocolVersion() {
        if (pingField == null) {
            return 0;
        }

        Object handle = ClassResolver.resolveHandle(player);
        if (handle == null) {
            return 0;
        }

        try {
            return (int) pingField.get(handle);
        } catch (Exception e) {
            Logger2.logFormat(
                linkedString9(6, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)) + this + linkedString10(7, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)),
                e,
                new Object[0]
            );
            return 0;
        }
    }

    @Override
    public void disconnect() {
        LoggerService.getInstance().clear(player);
    }

    @Override
    public boolean isVerified() {
        Player onlinePlayer = server.getPlayerExact(player.getName());
        return onlinePlayer != null && onlinePlayer.equals(player)
            ? true
            : false;
    }

    @Override
    public boolean isVanished() {
        return !(player.hasMetadata(linkedString13(0, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)))
            || player.hasMetadata(linkedString14(1, Long.reverse(5874160643871293705L)))
            || player.hasMetadata(linkedString15(2, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L))))
            ? false
            : true;
    }

    @Override
    @Nullable
    public InetSocketAddress getSocketAddress() {
        try {
            return player.getAddress();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public TaskScheduler getProfile() {
        return settings;
    }

    @Override
    public PacketSender getSettings() {
        if (packetSender == null) {
            packetSender = (channel, args) -> {
                if (!player.isOnline()) {
                    return;
                }
                try {
                    ClassResolver.appendPayload(player, channel);
                    for (Object argument : args) {
                        ClassResolver.appendPayload(player, argument);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(linkedString24(16, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)) + this.getPrefix(), e);
                }
            };
        }
        return packetSender;
    }

    @Override
    public boolean isEnabled(String s) {
        return player.hasPermission(s);
    }

    @Override
    public <T> T provide() {
        return (T) player;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        PlayerFactory wrapper = (PlayerFactory) o;
        return Objects.equals(uniqueId, wrapper.uniqueId)
            && Objects.equals(player, wrapper.player)
            ? true
            : false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{uniqueId, player});
    }

    @Override
    public String toString() {
        return linkedString22(9, Long.reverse(5874160643871293705L))
            + uniqueId
            + linkedString23(10, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L))
            + player
            + '}';
    }

    @Generated
    private PlayerFactory(Player player, Server server, TaskScheduler settings) {
        this.player = player;
        this.server = server;
        this.settings = settings;
    }

    public static boolean isModernApi() {
        return sendMethod != null
            ? true
            : false;
    }

    static final Map<Player, PlayerFactory> wrappers = new ConcurrentHashMap<>();

    public static PlayerFactory getOrCreate(CommandContext context, Server server, Object sender) {
        if (sender instanceof String) {
            Player onlinePlayer = server.getPlayerExact(
                ((String) sender).toLowerCase(Locale.ENGLISH)
            );
            if (onlinePlayer == null) return null;
            return findOrCreate(context, server, onlinePlayer);
        }
        if (sender instanceof Player) {
            return findOrCreate(context, server, (Player) sender);
        }
        throw new IllegalArgumentException(
            linkedString16(11, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)) + sender + linkedString17(12, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)) + (sender != null
                ? sender.getClass().getCanonicalName()
                : linkedString18(13, Long.reverse(5874160643871293705L)))
        );
    }

    private static PlayerFactory findOrCreate(CommandContext context, Server server, Player player) {
        PlayerFactory cached = wrappers.get(player);
        if (cached != null) {
            return cached;
        }

        if (Logger2.isDebugEnabled()) {
            StackTraceElement[] elements = new Exception().getStackTrace();
            String traceSummary = elements.length > 0
                ? elements[Math.min(3, elements.length - 1)].toString()
                : linkedString11(14, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L));
            Logger2.logFormat(
                linkedString12(15, Long.reverse(5297699891567870217L) ^ Long.reverse(1729382256910270464L)),
                new Object[]{player.getName(), traceSummary}
            );
        }

        return create(context, server, player);
    }

    static PlayerFactory create(CommandContext context, Server server, Player player) {
        TaskScheduler scheduler = AntiBotHelper.isPaperServer()
            ? new LoaderTaskScheduler(context.getLoader(), player)
            : context.getTaskScheduler(
            false
        );
        return new PlayerFactory(player, server, scheduler);
    }

    // Decrypts the string stored at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x18L ^ 0xe8ff68bd316a2950L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigTextDecoder.decodeD("", (byte)103, 68));
            }
            byte[] keySpec = new byte[8];
            keySpec[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keySpec[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keySpec)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            stringSeed = -8033610545298103918L;
            long key = stringSeed ^ 0xe8ff68bd316a2950L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keySpec = new byte[8];
            keySpec[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keySpec[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(
                2,
                keyFactory.generateSecret(new DESKeySpec(keySpec)),
                new IvParameterSpec(new byte[8])
            );

            int itemCount = 1;
            for (int item = 0; item < itemCount; item++) {
                switch (item) {
                    case 0:
                        encodedStrings[0] = CipherErrorMessages.decodeD("", (byte)87, 68);
                        encodedStrings[1] = StringDecoder112.decodeE("", (byte)87, 69);
                        encodedStrings[2] = ErrorMessageDecoder.decodeB("", (byte)87, 66);
                        encodedStrings[3] = StringDecoder07.decodeF("", (byte)87, 70);
                        encodedStrings[4] = StringDecoder08.decodeE("", (byte)87, 69);
                        encodedStrings[5] = ArrayDecoder.decodeB("", (byte)87, 66);
                        encodedStrings[6] = StringDecoder10.decodeA("", (byte)87, 65);
                        encodedStrings[7] = ByteStringDecoder.decodeB("", (byte)87, 66);
                        encodedStrings[8] = StringDecoder11.decodeF("", (byte)87, 70);
                        encodedStrings[9] = StringDecoder02.decodeB("", (byte)87, 66);
                        encodedStrings[10] = StringDecoder10.decodeD("", (byte)87, 68);
                        encodedStrings[11] = ExceptionMessages.decodeD("", (byte)87, 68);
                        encodedStrings[12] = StringDecoder1.decodeC("", (byte)87, 67);
                        encodedStrings[13] = ByteStringDecoder.decodeD("", (byte)87, 68);
                        encodedStrings[14] = StringTableG.decodeB("", (byte)87, 66);
                        encodedStrings[15] = MessageStrings.decodeC("", (byte)87, 67);
                        encodedStrings[16] = DescriptorStrings.decodeC("", (byte)87, 67);
                        encodedStrings[17] = StringDecoder1.decodeF("", (byte)87, 70);
                        encodedStrings[18] = DescriptorDecoder.decodeF("", (byte)87, 70);
                        encodedStrings[19] = ExceptionMessages.decodeB("", (byte)87, 66);
                        encodedStrings[20] = ExceptionMessages.decodeD("", (byte)87, 68);
                        encodedStrings[21] = StringDecoderE.decodeD("", (byte)87, 68);
                        encodedStrings[22] = ExceptionMessages.decodeB("", (byte)87, 66);
                        encodedStrings[23] = ConfigTextDecoder.decodeF("", (byte)87, 70);
                        encodedStrings[24] = ArrayDecoder.decodeA("", (byte)87, 65);
                        encodedStrings[25] = DescriptorDecoder.decodeF("", (byte)87, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE.decodeC("", (byte)87, 67);
                        encodedStrings[1] = ExceptionMessages.decodeC("", (byte)87, 67);
                        encodedStrings[2] = ConfigTextDecoder.decodeB("", (byte)87, 66);
                        encodedStrings[3] = StringDecoderTwo.decodeD("", (byte)87, 68);
                        encodedStrings[4] = StringDecoder11.decodeA("", (byte)87, 65);
                        encodedStrings[5] = ErrorMessageDecoder.decodeA("", (byte)87, 65);
                        encodedStrings[6] = ExceptionMessages.decodeC("", (byte)87, 67);
                        encodedStrings[7] = StringDecoder11.decodeA("", (byte)87, 65);
                        encodedStrings[8] = StringDecoderE.decodeA("", (byte)87, 65);
                        encodedStrings[9] = StringDecoder02.decodeB("", (byte)87, 66);
                        encodedStrings[10] = MessageStrings.decodeB("", (byte)87, 66);
                        encodedStrings[11] = ByteStringDecoder.decodeD("", (byte)87, 68);
                        encodedStrings[12] = DescriptorStrings.decodeF("", (byte)87, 70);
                        encodedStrings[13] = StringDecoder1.decodeA("", (byte)87, 65);
                        encodedStrings[14] = DescriptorDecoder.decodeC("", (byte)87, 67);
                        encodedStrings[15] = StringTableG.decodeB("", (byte)87, 66);
                        encodedStrings[16] = ArrayDecoder.decodeB("", (byte)87, 66);
                        encodedStrings[17] = StringDecoderTwo.decodeF("", (byte)87, 70);
                        encodedStrings[18] = ExceptionMessages.decodeB("", (byte)87, 66);
                        encodedStrings[19] = StringDecoderD.decodeD("", (byte)87, 68);
                        encodedStrings[20] = StringDecoder08.decodeE("", (byte)87, 69);
                        encodedStrings[21] = StringDecoder11.decodeD("", (byte)87, 68);
                        encodedStrings[22] = StringDecoderE.decodeD("", (byte)87, 68);
                        encodedStrings[23] = StringDecoder08.decodeA("", (byte)87, 65);
                        encodedStrings[24] = ByteStringDecoder.decodeC("", (byte)87, 67);
                        encodedStrings[25] = StringDecoderTwo.decryptString("", (byte)87, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD.decodeD("", (byte)87, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder08.decodeC("", (byte)87, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Links each string call site to the decrypting method a.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                lookup.findStatic(
                    PlayerFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder17.decodeC(
                        "",
                        (byte)116,
                        67
                    ), PlayerFactory.class.getClassLoader())
                )
                .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.decodeF("", (byte)116, 70) + name + DescriptorDecoder.decodeE("", (byte)116, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }

    private static String linkedString0(int a, long b) {
        Linkage entry = Linkage.cells.get(0);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage entry = Linkage.cells.get(1);
        if (entry == null) {
            try {
                entry = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                entry = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                entry = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String linkedString1(int a, long b) {
        Linkage entry = Linkage.cells.get(2);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    2,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString2(int a, long b) {
        Linkage entry = Linkage.cells.get(3);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString3(int a, long b) {
        Linkage entry = Linkage.cells.get(4);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    4,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString4(int a, long b) {
        Linkage entry = Linkage.cells.get(5);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    5,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString5(int a, long b) {
        Linkage entry = Linkage.cells.get(6);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    6,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString6(int a, long b) {
        Linkage entry = Linkage.cells.get(7);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    7,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString7(int a, long b) {
        Linkage entry = Linkage.cells.get(8);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    8,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString8(int a, long b) {
        Linkage entry = Linkage.cells.get(9);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    9,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString9(int a, long b) {
        Linkage entry = Linkage.cells.get(10);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    10,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString10(int a, long b) {
        Linkage entry = Linkage.cells.get(11);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    11,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString11(int a, long b) {
        Linkage entry = Linkage.cells.get(12);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    12,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString12(int a, long b) {
        Linkage entry = Linkage.cells.get(13);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    13,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString13(int a, long b) {
        Linkage entry = Linkage.cells.get(14);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    14,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString14(int a, long b) {
        Linkage entry = Linkage.cells.get(15);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    15,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString15(int a, long b) {
        Linkage entry = Linkage.cells.get(16);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    16,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString16(int a, long b) {
        Linkage entry = Linkage.cells.get(17);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    17,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString17(int a, long b) {
        Linkage entry = Linkage.cells.get(18);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    18,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString18(int a, long b) {
        Linkage entry = Linkage.cells.get(19);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    19,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString19(int a, long b) {
        Linkage entry = Linkage.cells.get(20);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    20,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString20(int a, long b) {
        Linkage entry = Linkage.cells.get(21);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    21,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString21(int a, long b) {
        Linkage entry = Linkage.cells.get(22);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    22,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString22(int a, long b) {
        Linkage entry = Linkage.cells.get(23);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    23,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString23(int a, long b) {
        Linkage entry = Linkage.cells.get(24);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    24,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString24(int a, long b) {
        Linkage entry = Linkage.cells.get(25);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    25,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedString25(int a, long b) {
        Linkage entry = Linkage.cells.get(26);
        if (entry == null) {
            try {
                entry = Linkage.keep(
                    26,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringCallType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                entry = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells
            = new AtomicReferenceArray<>(27);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(raw);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
