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

public class ClientConnection implements ClientSession2 {
    static final Map<ProxiedPlayer, ClientConnection> sessions = new ConcurrentHashMap<>();
    private static final long stringKeyA = -6807187875900644136L;
    private static final int stringMaskC = 0;
    private static final int stringMaskD = -1;
    private static final long stringKeyE = Long.reverse(-4673300972640923259L);
    private static final int stringMaskF = 1;
    private static final int stringMaskG = -1;
    private static final long stringKeyH = Long.reverse(-4673300972640923259L);
    private static final int actionBarLegacyFlag = 1;
    private static final int disconnectLegacyFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int chatLegacyFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int stringPartK = Integer.reverse(1073741824);
    private static final long seedL = Long.reverse(-4673300972640923259L);
    private static final int stringPartM = Integer.reverse(-1073741824);
    private static final long stringKeyN = Long.reverse(-4673300972640923259L);
    private static final int stringPartO = Integer.reverse(1073741824);
    private static final int commandCharIndex = 0;
    private static final int stringPartQ = Integer.reverse(-201326592);
    private static final int commandPrefixLength = Integer.reverse(Integer.MIN_VALUE);
    private static final int titleLegacyFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int subTitleLegacyFlag = 1;
    private static final int settingsFlag = 1;
    private static final int equalsNullMask = 0;
    private static final int equalsTrueMask = 1;
    private static final int equalsFalseMask = 0;
    private static final int hashArraySize = 2;
    private static final int hashIndexSessionId = Integer.reverse(0);
    private static final int hashIndexPlayer = 1;
    private static final int cipherPartAa = Integer.reverse(536870912);
    private static final long cipherKeyAb = Long.reverse(-4673300972640923259L);
    private static final int cipherPartAc = 5;
    private static final long cipherKeyAd = Long.reverse(1955997678848446853L);
    private static final long cipherKeyAe = Long.reverse(-6629298651489370112L);
    private static final int cipherPartAf = Integer.reverse(-1107296256);
    private static final int cipherPartAg = Integer.reverse(1610612736);
    private static final long cipherKeyAh = Long.reverse(1955997678848446853L);
    private static final long cipherKeyAi = Long.reverse(-6629298651489370112L);
    private static final int cipherPartAj = 7;
    private static final long cipherKeyAk = Long.reverse(1955997678848446853L);
    private static final long cipherKeyAl = Long.reverse(-6629298651489370112L);
    private static final int cipherPartAm = 8;
    private static final long cipherKeyAn = Long.reverse(-4673300972640923259L);
    private static final int cipherPartAo = 3;
    private static final int cipherPartAp = 1;
    private static final int cipherPartAq = 9;
    private static final long cipherKeyAr = Long.reverse(-4673300972640923259L);
    private static final int cipherPartAs = 10;
    private static final long cipherKeyAt = Long.reverse(1955997678848446853L);
    private static final long cipherKeyAu = Long.reverse(-6629298651489370112L);
    private static final int cipherPartAv = Integer.reverse(1073741824);
    private static final int cipherPartAw = 0;
    private static final int cipherPartAx = Integer.reverse(Integer.MIN_VALUE);
    private static final int decodedArraySize = Integer.reverse(-805306368);
    private static final int encodedArraySize = Integer.reverse(-805306368);
    private static final String[] decodedStrings = new String[decodedArraySize];
    private static final String[] encodedStrings = new String[encodedArraySize];
    private final ProxyServer proxy;
    final ProxiedPlayer player;
    private final BungeeAntiBotPlugin settingsFactory;
    private final UUID sessionId = UUID.randomUUID();
    private ConnectionSettings cachedSettings;

    private static void initStringTables() {
        try {
            long key = stringKeyA ^ 0x555082acbd9f6cf7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int loopLength = 1;
            for (int i = 0; i < loopLength; i++) { 
            switch (i) {
                case 0: {
                    encodedStrings[0] = CipherStringsDelta.B("", (byte) 28, 66);
                    encodedStrings[1] = StringDecoderA3.D("", (byte) 28, 68);
                    encodedStrings[2] = StringDecoderA.A("", (byte) 28, 65);
                    encodedStrings[3] = StringDecoder5.E("", (byte) 28, 69);
                    encodedStrings[4] = StringDecoder11.D("", (byte) 28, 68);
                    encodedStrings[5] = StringDecoder16.A("", (byte) 28, 65);
                    encodedStrings[6] = StringDecoder11.C("", (byte) 28, 67);
                    encodedStrings[7] = ErrorMessageDecoder.C("", (byte) 28, 67);
                    encodedStrings[8] = StringDecoder8.C("", (byte) 28, 67);
                    encodedStrings[9] = StringDecoder11.E("", (byte) 28, 69);
                    encodedStrings[10] = StringDecoderA3.F("", (byte) 28, 70);
                    break;
                }
                case 1: {
                    encodedStrings[0] = StringDecoder7.C("", (byte) 28, 67);
                    encodedStrings[1] = TextDecoderC.E("", (byte) 28, 69);
                    encodedStrings[2] = StringDecoder2.A("", (byte) 28, 65);
                    encodedStrings[3] = StringDecoder7.A("", (byte) 28, 65);
                    encodedStrings[4] = StringDecoderA.A("", (byte) 28, 65);
                    encodedStrings[5] = StringDecoderA3.C("", (byte) 28, 67);
                    encodedStrings[6] = StringDecoder1.C("", (byte) 28, 67);
                    encodedStrings[7] = CipherStringsTheta.B("", (byte) 28, 66);
                    encodedStrings[8] = StringDecoderJ.A("", (byte) 28, 65);
                    encodedStrings[9] = CipherStringsDelta.A("", (byte) 28, 65);
                    encodedStrings[10] = CipherStringsTheta.A("", (byte) 28, 65);
                    break;
                }
                case 2: {
                    encodedStrings[0] = StringDecoder12.E("", (byte) 28, 69);
                    break;
                }
                case 4: {
                    encodedStrings[0] = StringDecoder15.B("", (byte) 28, 66);
                    break;
                }
                default:
                    break;
            } }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {
        initStringTables();
    }


    @Override
    public String getName() {
        return this.player.getDisplayName();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        try {
            return (InetSocketAddress) this.player.getSocketAddress();
        } catch (NoSuchMethodError e) {
            return this.player.getAddress();
        }
    }

    @Override
    public int getProtocolVersion() {
        return this.player.getPing();
    }

    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }

    @Override
    public String getPrefix() {
        return this.player.getName();
    }

    @Override
    public boolean isOnline() {
        return this.player.isConnected();
    }

    @Override
    public boolean shouldLog(String s) {
        return this.player.hasPermission(s);
    }

    @Override
    public void sendChat(String s) {
        this.player.chat(s);
    }

    @Override
    public void sendTitle(String title, String subTitle, int i2, int i3, int i4) {
        this.player.sendTitle(this.proxy.createTitle()
            .title(TextComponent.fromLegacyText(ColorFormatter.format(title, titleLegacyFlag != 0)))
            .subTitle(TextComponent.fromLegacyText(ColorFormatter.format(subTitle, subTitleLegacyFlag != 0)))
            .fadeIn(i2)
            .fadeOut(i4)
            .stay(i3));
    }

    @Override
    public void sendMessage2(String s) {
        String message = ColorFormatter.format(s, actionBarLegacyFlag != 0);
        this.player.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    @Override
    public Optional<String> findName() {
        return Optional.ofNullable(this.player.getLocale()).map(Locale::toLanguageTag);
    }

    @Override
    public CompletableFuture<Void> sendCommand(String s) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        String kickMessage = ColorFormatter.format(s, disconnectLegacyFlag != 0);
        this.player.disconnect(TextComponent.fromLegacyText(kickMessage));
        future.complete(null);
        return future;
    }

    @Override
    public <T> T unwrap() {
        return (T) player;
    }

    @Override
    public void sendObject(Object packet) {
        if (packet instanceof String) {
            this.player.sendMessage(TextComponent.fromLegacyText(ColorFormatter.format((String) packet, chatLegacyFlag != 0)));
        } else if (packet instanceof TextComponent) {
            this.player.sendMessage((TextComponent) packet);
        } else throw new IllegalArgumentException(callSite2(stringMaskC & stringMaskD, stringKeyE) + packet + callSite3(stringMaskF & stringMaskG, stringKeyH) + packet.getClass().getCanonicalName());
    }

    @Override
    public void disconnect() {
        this.player.sendTitle(this.proxy.createTitle().reset());
    }

    @Override
    public void sendActionBar(String s) {
        if (s.length() >= stringPartO && s.charAt(commandCharIndex) == stringPartQ) {
            s = s.substring(commandPrefixLength);
        }
        this.proxy.getPluginManager().dispatchCommand(this.player, s);
    }

    @Override
    public void kick(String s) {
        this.player.setDisplayName(s);
    }

    @Override
    public BotCoreHandle getServerInfo() {
        return this.settingsFactory.getCoreHandle(settingsFlag != 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) return equalsNullMask != 0;
        ClientConnection other = (ClientConnection) obj;
        return Objects.equals(this.sessionId, other.sessionId) && Objects.equals(this.player, other.player) ? (equalsTrueMask & 1) != 0 : (equalsFalseMask & 1) != 0;
    }

    @Override
    public int hashCode() {
        Object[] fields = new Object[hashArraySize];
        fields[hashIndexSessionId] = this.sessionId;
        fields[hashIndexPlayer] = this.player;
        return Objects.hash(fields);
    }

    @Override
    public String toString() {
        return callSite9(cipherPartAa, cipherKeyAb) + this.sessionId + callSite10(cipherPartAc, cipherKeyAd ^ cipherKeyAe) + this.player + (char) cipherPartAf;
    }

    @Override
    public void handlePacket(PluginBridge<?> bridge, ActionType channel, Object dataObj, byte[] data) {
        if (!(dataObj instanceof String)) throw new IllegalArgumentException(callSite7(stringPartK, seedL));
        if (!this.player.isConnected()) {
            return;
        }
        String owner = (String) dataObj;

        switch (channel) {
            case BUNGEE:
                player.sendData(owner, data);
                break;
            case SPIGOT:
                Server server = this.player.getServer();
                if (server != null) {
                    server.sendData(owner, data);
                }
                break;
            default:
                throw new IllegalArgumentException(callSite8(stringPartM, stringKeyN) + channel);
        }
    }

    @Override
    public ConnectionSettings getSettings() {
        if (this.cachedSettings == null) {
            this.cachedSettings = new BungeePacketSender(this);
        }
        return this.cachedSettings;
    }

    static ClientConnection newInstance(BungeeAntiBotPlugin settingsFactory, ProxyServer proxy, ProxiedPlayer player) {
        return new ClientConnection(settingsFactory, player, proxy);
    }

    // Resolved by name from the call-site bootstrap below.
    private static String a(int key, long encryptedLong) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptedLong = encryptedLong ^ 0x25L ^ 0x555082acbd9f6cf7L;
        if (decodedStrings[key] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(FailureMessageDecoder.D("", (byte) 112, 68));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (decryptedLong >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (decryptedLong << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }
        return decodedStrings[key];
    }

    // Call-site bootstrap; looked up by name and binds each site to the string decoder.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientConnection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.B("", (byte) 10, 66),
                    ClientConnection.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorMessageDecoder.B("", (byte) 10, 66) + name
                    + StringDecoder12.F("", (byte) 10, 70) + type.toString(), exception);
        }
    }

    @Generated
    private ClientConnection(BungeeAntiBotPlugin settingsFactory, ProxiedPlayer player, ProxyServer proxy) {
        this.settingsFactory = settingsFactory;
        this.player = player;
        this.proxy = proxy;
    }

    private static synchronized ClientConnection getOrCreate(BungeeAntiBotPlugin settingsFactory, ProxyServer proxy, ProxiedPlayer player) {
        ClientConnection session = sessions.get(player);
        if (session != null) return session;
        if (ErrorLogger.isEnabled()) {
            StackTraceElement[] elements = (new Exception()).getStackTrace();
            String position = elements.length > 0 ? elements[Math.min(cipherPartAo, elements.length - cipherPartAp)].toString() : callSite0(cipherPartAq, cipherKeyAr);
            String msg = callSite1(cipherPartAs, cipherKeyAt ^ cipherKeyAu);
            Object[] args = new Object[cipherPartAv];
            args[cipherPartAw] = player.getName();
            args[cipherPartAx] = position;
            ErrorLogger.log(msg, args);
        }
        return newInstance(settingsFactory, proxy, player);
    }

    public static ClientConnection lookupPlayer(BungeeAntiBotPlugin settingsFactory, ProxyServer proxy, Object name) {
        if (name instanceof String) {
            ProxiedPlayer player = proxy.getPlayer(((String) name).toLowerCase(Locale.ENGLISH));
            if (player == null) return null;
            return getOrCreate(settingsFactory, proxy, player);
        } else if (name instanceof ProxiedPlayer) {
            return getOrCreate(settingsFactory, proxy, (ProxiedPlayer) name);
        } else throw new IllegalArgumentException(callSite4(cipherPartAg, cipherKeyAh ^ cipherKeyAi) + name + callSite5(cipherPartAj, cipherKeyAk ^ cipherKeyAl) + (name != null ? name.getClass().getCanonicalName() : callSite6(cipherPartAm, cipherKeyAn)));
     }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ClientConnection.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class[])parameters);
    }

    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class[])parameters);
    }

    private static String callSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static String callSite10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Class callSiteType = CallSite.class;

            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!callSiteType.isInstance(made)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(12);

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (CallSiteLinker)null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
    }
}
