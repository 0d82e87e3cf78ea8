package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MessageDispatcher implements PacketListener {
    private static long unsupportedPrefixKeyA;
    private static String[] encryptedStrings;
    private static int fuzzyMatchArgument;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static long cipherKeyLongA;
    private static long noHostKeyA;
    private static int hashErrorSuffixIndex;
    private static int modePrefixIndex;
    private static long hashErrorSuffixKey;
    private static long sessionLogPrefixKey;
    private static int hashErrorPrefixMask;
    private final ObfuscatedConnectionHandler context;
    private static long noHostKeyB;
    private static long defaultLabelKey;
    private static int sessionLogPrefixIndex;
    private static int unsupportedMiddleIndex;
    private static long unsupportedSuffixKeyA;
    private static long unsupportedPrefixKeyB;
    private static int decryptedCount;
    private static long unsupportedMiddleKeyA;
    private static int unsupportedPrefixIndex;
    private static long unsupportedSuffixKeyB;
    private static int defaultLabelIndex;
    private static long hostPrefixKey;
    private static long hostSuffixKeyA;
    private static int loopStartIndex = (0 >>> 46 | 0 << -46) & ~0;
    private static int hostSuffixIndex;
    private static int hostPrefixIndex;
    private static int unsupportedSuffixIndex;
    private static long hashErrorPrefixKey;
    private static int defaultLabelMask;
    private static long unsupportedMiddleKeyB;
    private static long hostSuffixKeyB;
    private static int hashErrorPrefixIndex = (0 >>> 51 | 0 << ~51 + 1) & ~0;
    private static long modePrefixKey;
    private static int noHostIndex;

    static {
        hashErrorPrefixMask = Integer.reverse(-1);
        hashErrorPrefixKey = Long.reverse(2751283609266841031L);
        hashErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        hashErrorSuffixKey = Long.reverse(2751283609266841031L);
        defaultLabelIndex = Integer.reverse(1073741824);
        defaultLabelMask = Integer.reverse(-1);
        defaultLabelKey = Long.reverse(2751283609266841031L);
        fuzzyMatchArgument = (100663296 >>> 153 | 100663296 << ~153 + 1) & ~0;
        unsupportedPrefixIndex = 768 >>> 200 | 768 << -200;
        unsupportedPrefixKeyA = Long.reverse(-9066161812953340473L);
        unsupportedPrefixKeyB = Long.reverse(-6629298651489370112L);
        unsupportedMiddleIndex = (16384 >>> 44 | 16384 << ~44 + 1) & ~0;
        unsupportedMiddleKeyA = Long.reverse(-9066161812953340473L);
        unsupportedMiddleKeyB = Long.reverse(-6629298651489370112L);
        unsupportedSuffixIndex = Integer.reverse(-1610612736);
        unsupportedSuffixKeyA = Long.reverse(-9066161812953340473L);
        unsupportedSuffixKeyB = Long.reverse(-6629298651489370112L);
        sessionLogPrefixIndex = Integer.reverse(1610612736);
        sessionLogPrefixKey = Long.reverse(2751283609266841031L);
        hostPrefixIndex = Integer.reverse(-536870912);
        hostPrefixKey = Long.reverse(2751283609266841031L);
        hostSuffixIndex = (256 >>> 165 | 256 << ~165 + 1) & ~0;
        hostSuffixKeyA = Long.reverse(-9066161812953340473L);
        hostSuffixKeyB = Long.reverse(-6629298651489370112L);
        noHostIndex = Integer.reverse(-1879048192);
        noHostKeyA = Long.reverse(-9066161812953340473L);
        noHostKeyB = Long.reverse(-6629298651489370112L);
        modePrefixIndex = 2560 >>> 104 | 2560 << -104;
        modePrefixKey = Long.reverse(2751283609266841031L);
        decryptedCount = (90112 >>> 141 | 90112 << ~141 + 1) & ~0;
        encryptedCount = Integer.reverse(-805306368);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    public MessageDispatcher(ObfuscatedConnectionHandler context) {
        this.context = context;
    }

    @Override
    public LoginState getSessionInfo() {
        return LoginState.UNKNOWN;
    }

    @Override
    public void onDisconnect() {
        context.getGuard().register(this);
    }

    @Override
    public void handleEvent(Packet2 packet) {
        if (packet instanceof PaddingPacket) {
            context.getConnection().send(new PaddingPacket());
        } else if (packet instanceof ConnectionInfoPacket) {
            Rules rules = context.getGuard().getRules();
            SessionCache sessionCache = rules.getSessionCache();
            for (ConnectionInfo info : ((ConnectionInfoPacket) packet).getInfos()) {
                byte[] hashBytes;
                try {
                    hashBytes = info.getConfig().encode();
                } catch (Exception e) {
                    ErrorLogger.logError(hashErrorPrefix(hashErrorPrefixIndex & hashErrorPrefixMask, hashErrorPrefixKey)
                            + info.getConfig() + hashErrorSuffix(hashErrorSuffixIndex, hashErrorSuffixKey));
                    continue;
                }
                String hash = AddressHasher.formatHash(hashBytes);
                String label = info.getLabel();
                if (label == null) {
                    label = defaultLabel(defaultLabelIndex & defaultLabelMask, defaultLabelKey);
                }
                Metadata meta = info.getMeta();
                sessionCache.getOrCreate(hash).setLabelAndLevel(label, (byte) meta.ordinal());
            }
            sessionCache.clear();
        } else if (packet instanceof ProtocolMessage) {
            ProtocolMessage infoPacket = (ProtocolMessage) packet;
            int sequence = infoPacket.getSequence();
            String clientAddress = infoPacket.getName();
            String clientAddressFuzzy = infoPacket.getExtra();
            Rules rules = context.getGuard().getRules();
            SessionCache sessionCache = rules.getSessionCache();
            BotSession session = sessionCache.find(clientAddress);
            if (session != null) {
                logMessage(sequence, clientAddress, session);
            } else if (clientAddressFuzzy != null) {
                List<BotSession> matches = sessionCache.findAllByName(clientAddressFuzzy, fuzzyMatchArgument);
                if (matches != null) {
                    if (!matches.isEmpty()) {
                        matches.forEach(s -> logMessage(sequence, clientAddress, s));
                    } else {
                        context.getConnection().send(new AuthPacket(sequence, ConnectionState2.EMPTY_MATCH, clientAddress));
                    }
                } else {
                    context.getConnection().send(new AuthPacket(sequence, ConnectionState2.NO_MATCH, clientAddress));
                }
            } else {
                context.getConnection().send(new AuthPacket(sequence, ConnectionState2.NOT_FOUND, clientAddress));
            }
        } else if (packet instanceof StringArrayPacket2) {
            StringArrayPacket2 bulkPacket = (StringArrayPacket2) packet;
            Mode mode = bulkPacket.getMode();
            switch (mode) {
                case BLOCK -> GuardSettings.addEntries(bulkPacket.getValues());
                case PASS -> GuardSettings.removeEntries(bulkPacket.getValues());
                case SILENT -> GuardSettings.clearEntries();
            }
        } else throw new IllegalArgumentException(unsupportedPrefix(unsupportedPrefixIndex, unsupportedPrefixKeyA ^ unsupportedPrefixKeyB)
                + packet.getClass().getCanonicalName()
                + unsupportedMiddle(unsupportedMiddleIndex, unsupportedMiddleKeyA ^ unsupportedMiddleKeyB) + getSessionInfo()
                + unsupportedSuffix(unsupportedSuffixIndex, unsupportedSuffixKeyA ^ unsupportedSuffixKeyB));
    }

    private void logMessage(int sequence, String clientAddress, BotSession session) {
        SessionState mode = session.getState();
        String hostAddress = session.getHost();
        ErrorLogger.log(sessionLogPrefix(sessionLogPrefixIndex, sessionLogPrefixKey) + clientAddress
                + (hostAddress != null ? hostPrefix(hostPrefixIndex, hostPrefixKey) + hostAddress + hostSuffix(hostSuffixIndex, hostSuffixKeyA ^ hostSuffixKeyB)
                : noHost(noHostIndex, noHostKeyA ^ noHostKeyB)) + modePrefix(modePrefixIndex, modePrefixKey)
                + mode);
        if (mode == SessionState.SILENT) {
            session.setMode(SessionState.BLOCK);
        }
        context.getConnection().send(new TextPacket(sequence, clientAddress, session.getHost()));
    }

    public NettyConnection2 getContext() {
        return context.getConnection();
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle mh = caller.findStatic(MessageDispatcher.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CallSiteStrings.decodeB("", (byte) 25, 66),
                    MessageDispatcher.class.getClassLoader()));
            return new MutableCallSite(mh.asType(invokedType));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapStrings.decodeE("", (byte) 25, 69) + invokedName
                    + StringDecoderA.decodeB("", (byte) 25, 66) + invokedType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherKeyLongA = -2042895380103728063L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            long k = cipherKeyLongA ^ 0xf35bb4a4ac261f22L;
            byte[] b = new byte[8];
            b[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (k << (i * 8) >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(b));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            for (int i = 0, end = 1; i < end; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = CaptchaStringDecoder.decodeA("", (byte) 107, 65);
                        encryptedStrings[1] = XorStringDecoder.decodeF("", (byte) 107, 70);
                        encryptedStrings[2] = StringDecoder3.decodeD("", (byte) 107, 68);
                        encryptedStrings[3] = StringDecoderC.decodeC("", (byte) 107, 67);
                        encryptedStrings[4] = StringCipherG.decodeC("", (byte) 107, 67);
                        encryptedStrings[5] = StringDecoderC2.decodeC("", (byte) 107, 67);
                        encryptedStrings[6] = StringDecoderA.decodeD("", (byte) 107, 68);
                        encryptedStrings[7] = MessageStrings.decodeD("", (byte) 107, 68);
                        encryptedStrings[8] = ResourceStrings.decodeA("", (byte) 107, 65);
                        encryptedStrings[9] = MessageStrings.decodeC("", (byte) 107, 67);
                        encryptedStrings[10] = ErrorMessages3.decodeB("", (byte) 107, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderC4.decodeF("", (byte) 107, 70);
                        encryptedStrings[1] = AddressStrings.decodeF("", (byte) 107, 70);
                        encryptedStrings[2] = StringDecryptorH.decodeD("", (byte) 107, 68);
                        encryptedStrings[3] = ErrorMessages3.decodeB("", (byte) 107, 66);
                        encryptedStrings[4] = StringCipherM.decodeE("", (byte) 107, 69);
                        encryptedStrings[5] = ConfigStringDecoder.decodeC("", (byte) 107, 67);
                        encryptedStrings[6] = StringCipherE.decodeE("", (byte) 107, 69);
                        encryptedStrings[7] = ConfigStringDecoder.decodeF("", (byte) 107, 70);
                        encryptedStrings[8] = BlacklistTexts.decodeF("", (byte) 107, 70);
                        encryptedStrings[9] = ErrorMessages3.decodeA("", (byte) 107, 65);
                        encryptedStrings[10] = StringDecoderC2.decodeB("", (byte) 107, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderN.decodeC("", (byte) 107, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherM.decodeB("", (byte) 107, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l1 = l ^ 0x25L ^ 0xf35bb4a4ac261f22L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaStringDecoder.decodeC("", (byte) 118, 67));
            }
            byte[] b = new byte[8];
            b[0] = (byte) (l1 >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                b[i1] = (byte) (l1 << (i1 * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string accessor below links its own call site lazily and caches it in Linkage.cells.
    private static String hashErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
                        .findStatic(MessageDispatcher.class, "", bootstrapType()),
                        null);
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String hashErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String defaultLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String unsupportedPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String unsupportedMiddle(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String unsupportedSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String sessionLogPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String hostPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String hostSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String noHost(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String modePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    // Holds a linked value or the linkage error raised while producing it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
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
