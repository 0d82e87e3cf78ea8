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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotEventHandler implements PacketHandler3 {

    // string table indices and other obfuscated int arguments
    private static final int[] KEY_INTS = new int[]{
        Integer.reverse(0),
        (2 >>> 97 | 2 << -97) & ~0,
        Integer.reverse(0),
        Integer.reverse(1073741824),
        (6 >>> 97 | 6 << -97) & ~0,
        3 >>> 160 | 3 << ~160 + 1,
        2 >>> 127 | 2 << ~127 + 1,
        Integer.reverse(-1610612736),
        (-1 >>> 246 | -1 << -246) & ~0,
        Integer.reverse(1610612736),
        Integer.reverse(-536870912),
        (16777216 >>> 149 | 16777216 << ~149 + 1) & ~0,
        Integer.reverse(-1879048192),
        Integer.reverse(1342177280),
        Integer.reverse(0),
    };

    // keys passed along with the string table indices
    private static final long[] KEY_LONGS = new long[]{
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(5689257539181282905L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(5689257539181282905L),
        Long.reverse(5689257539181282905L),
        Long.reverse(5689257539181282905L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
        Long.reverse(-4975266378432051623L),
        Long.reverse(-864691128455135232L),
    };

    private static final long DESC_KEY = -7322649294917193891L;
    private static final int STRING_COUNT = (45056 >>> 12 | 45056 << ~12 + 1) & ~0;
    private static final int ENCRYPTED_COUNT = Integer.reverse(-805306368);
    private final ConnectionGuard plugin;
    private static final String[] decryptedStrings = new String[STRING_COUNT];
    private static final String[] encryptedStrings = new String[ENCRYPTED_COUNT];

    static {
        loadEncryptedStrings();
    }

    private static void loadEncryptedStrings() {
        try {
            long key = DESC_KEY ^ 0xca74c411301e28faL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = PrimaryStringDecoder.decodeC("", (byte) 1, 67);
                        encryptedStrings[1] = SecondaryStringDecoder.decodeE("", (byte) 1, 69);
                        encryptedStrings[2] = StringDecoder6.decodeE("", (byte) 1, 69);
                        encryptedStrings[3] = SecondaryStringDecoder.decodeA("", (byte) 1, 65);
                        encryptedStrings[4] = StringDecoder.decodeC("", (byte) 1, 67);
                        encryptedStrings[5] = PrimaryStringDecoder.decodeC("", (byte) 1, 67);
                        encryptedStrings[6] = SecondaryStringDecoder.decodeD("", (byte) 1, 68);
                        encryptedStrings[7] = AuxStringDecoder.decodeE("", (byte) 1, 69);
                        encryptedStrings[8] = StringDecoder3.decodeD("", (byte) 1, 68);
                        encryptedStrings[9] = StringDecoderK.decodeC("", (byte) 1, 67);
                        encryptedStrings[10] = StringDecoder6.decodeC("", (byte) 1, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.decodeA("", (byte) 1, 65);
                        encryptedStrings[1] = StringDecoderK.decodeB("", (byte) 1, 66);
                        encryptedStrings[2] = ConfigTextLookup.decodeF("", (byte) 1, 70);
                        encryptedStrings[3] = StringDecoder72.decodeA("", (byte) 1, 65);
                        encryptedStrings[4] = StringDecoderI2.decodeD("", (byte) 1, 68);
                        encryptedStrings[5] = StringDecoder6.decodeF("", (byte) 1, 70);
                        encryptedStrings[6] = StringDecoder3.decodeD("", (byte) 1, 68);
                        encryptedStrings[7] = StringDecoderK.decodeD("", (byte) 1, 68);
                        encryptedStrings[8] = StringDecoder11.decodeF("", (byte) 1, 70);
                        encryptedStrings[9] = StringDecoderE.decodeD("", (byte) 1, 68);
                        encryptedStrings[10] = StringDecoder.decodeC("", (byte) 1, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder72.decodeF("", (byte) 1, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder3.decodeB("", (byte) 1, 66);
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
    public Channel2 getHandler() {
        return Channel2.ACTIVE;
    }

    @Override
    public void handle(Packet packet) {
        if (packet instanceof PacketPadding) {
            plugin.getServices().send(new PacketPadding());
        } else if (packet instanceof EntryListPacket) {
            SessionRegistry3 registry = plugin.getSession2().getHolder().getRegistry();
            for (EncryptedStrings3 entry : ((EntryListPacket) packet).getEntries()) {
                byte[] bytes;
                try {
                    bytes = entry.getOwner().toBytes();
                } catch (Exception e) {
                    Logger2.warn(linkedString0(KEY_INTS[0], KEY_LONGS[0] ^ KEY_LONGS[1]) + entry.getOwner()
                            + linkedString1(KEY_INTS[1], KEY_LONGS[2] ^ KEY_LONGS[3]), new Object[KEY_INTS[2]]);
                    continue;
                }

                String address = AddressFormatter.formatBytes(bytes);
                String label = entry.getLabel();
                if (label == null) {
                    label = linkedString2(KEY_INTS[3], KEY_LONGS[4]);
                }

                GroupOptions groupOptions = entry.getSettings();
                registry.getOrCreateSession(address).register(label, (byte) groupOptions.ordinal());
            }

            registry.clearActive();
        } else if (packet instanceof TextPacket) {
            TextPacket textPacket = (TextPacket) packet;
            int version = textPacket.getVersion();
            String name = textPacket.getName();
            String description = textPacket.getDescription();
            SessionRegistry3 registry = plugin.getSession2().getHolder().getRegistry();
            ConnectionTracker session = registry.getSession(name);
            if (session != null) {
                sendAlert(version, name, session);
            } else {
                // no session under this name, so fall back to the description
                if (description != null) {
                    List<ConnectionTracker> sessions = registry.findSessionsByName(description, KEY_INTS[4]);
                    if (sessions != null) {
                        if (!sessions.isEmpty()) {
                            sessions.forEach(matched -> sendAlert(version, name, matched));

                        } else {
                            plugin.getServices().send(new VerificationPacket2(version, PacketType.EMPTY, name));
                        }
                    } else {
                        plugin.getServices().send(new VerificationPacket2(version, PacketType.UNMATCHED, name));
                    }
                } else {
                    plugin.getServices().send(new VerificationPacket2(version, PacketType.UNKNOWN, name));
                }
            }
        } else if (packet instanceof StringListMessage) {
            StringListMessage listMessage = (StringListMessage) packet;
            ListMode settings = listMessage.getMode();
            switch (settings) {
                case ADD:
                    AntiBotConfig.addStrings(listMessage.getStrings());
                    break;

                case REMOVE:
                    AntiBotConfig.removeStrings(listMessage.getStrings());
                    break;

                case CLEAR:
                    AntiBotConfig.clearStrings();
                    break;
            }
        } else {
            throw new IllegalArgumentException(linkedString3(KEY_INTS[5], KEY_LONGS[5] ^ KEY_LONGS[6])
                    + packet.getClass().getCanonicalName() + linkedString4(KEY_INTS[6], KEY_LONGS[7])
                    + this.getHandler() + linkedString5(KEY_INTS[7] & KEY_INTS[8], KEY_LONGS[8]));
        }
    }

    private void sendAlert(int version, String name, ConnectionTracker session) {
        CodeType codeType = session.getCodeType();

        String suffix = session.getSuffix();
        Logger2.info(linkedString6(KEY_INTS[9], KEY_LONGS[9]) + name
                + (suffix != null ? linkedString7(KEY_INTS[10], KEY_LONGS[10] ^ KEY_LONGS[11]) + suffix
                        + linkedString8(KEY_INTS[11], KEY_LONGS[12] ^ KEY_LONGS[13])
                        : linkedString9(KEY_INTS[12], KEY_LONGS[14] ^ KEY_LONGS[15]))
                + linkedString10(KEY_INTS[13], KEY_LONGS[16] ^ KEY_LONGS[17]) + codeType, new Object[KEY_INTS[14]]);
        if (codeType == CodeType.REQUIRED) {
            session.setCodeType(CodeType.CLEARED);
        }

        plugin.getServices().send(new NamedPacket(version, name, session.getSuffix()));
    }

    @Override
    public void onOpen() {
        this.plugin.getSession2().register(this);
    }

    // links a string call site to the decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotEventHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PrimaryStringDecoder.decodeF("", (byte) 101, 70),
                            AntiBotEventHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderK.decodeA("", (byte) 101, 65) + name
                    + FallbackStringDecoder.decodeE("", (byte) 101, 69) + type.toString(), e);
        }
    }

    public PacketListener getServices() {
        return plugin.getServices();
    }

    private static String a(int id, long sharedKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long descKeyDecrypted = sharedKey ^ 0x2fL ^ 0xca74c411301e28faL;
        if (decryptedStrings[id] == null) {
            Cipher decryptor;
            SecretKeyFactory secretKeyFactory;
            try {
                decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderK.decodeA("", (byte) 50, 65));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (descKeyDecrypted >>> 56L);

            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (descKeyDecrypted << (8 * i) >>> 56L);
            }
            decryptor.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            decryptedStrings[id] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[id];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotEventHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class); }
    private static MethodType stringLinkType() { return MethodType.methodType(String.class, int.class, long.class); }

    private static String linkedString1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString8(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString9(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString10(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteLinkage(value, error)); return cells.get(cell); }
        Object get() { if (error != null) { throw error; } return value; }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
            if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
            if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
