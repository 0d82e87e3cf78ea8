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

public class BotVerifier implements BotModule {
    static int intKeyA;
    static long longKeyB;
    static int arraySizeA;
    static int intKeyP;
    static long cipherKeySeed;
    static long longKeyG;
    static long longKeyD;
    static String[] decryptedStrings;
    static int intKeyO;
    static long longKeyW;
    static long longKeyS;
    static long longKeyT;
    final ConnectionHandler5 plugin;
    static long longKeyP;
    static long longKeyN;
    static int intKeyE;
    static int intKeyS;
    static int intKeyC;
    static int zero = Integer.reverse(0);
    static long longKeyF;
    static int intKeyI;
    static int intKeyR;
    static long longKeyK;
    static long longKeyV;
    static int intMaskB;
    static long longKeyU;
    static long longKeyQ;
    static int intKeyH;
    static int arraySizeB;
    static long longKeyJ;
    static int intKeyQ;
    static String[] encryptedStrings;
    static int intKeyL;
    static long longMaskC;
    static long longKeyM;
    static long longKeyR;
    static int intMaskA;

    static {
        intKeyA = (0 >>> 138 | 0 << ~138 + 1) & ~0;
        longKeyB = Long.reverse(-4774853693411642978L);
        intKeyC = 1073741824 >>> 222 | 1073741824 << -222;
        longKeyD = Long.reverse(-4774853693411642978L);
        intKeyE = 33554432 >>> 24 | 33554432 << -24;
        longKeyF = Long.reverse(5169094283822412190L);
        longKeyG = Long.reverse(-432345564227567616L);
        intKeyH = (768 >>> 168 | 768 << ~168 + 1) & ~0;
        intKeyI = (12 >>> 226 | 12 << -226) & ~0;
        longKeyJ = Long.reverse(5169094283822412190L);
        longKeyK = Long.reverse(-432345564227567616L);
        intKeyL = (1048576 >>> 178 | 1048576 << -178) & ~0;
        longKeyM = Long.reverse(5169094283822412190L);
        longKeyN = Long.reverse(-432345564227567616L);
        intMaskA = Integer.reverse(-1610612736);
        intMaskB = Integer.reverse(-1);
        longMaskC = Long.reverse(-4774853693411642978L);
        intKeyO = Integer.reverse(1610612736);
        longKeyP = Long.reverse(5169094283822412190L);
        longKeyQ = Long.reverse(-432345564227567616L);
        intKeyP = Integer.reverse(-536870912);
        longKeyR = Long.reverse(-4774853693411642978L);
        intKeyQ = (8388608 >>> 180 | 8388608 << ~180 + 1) & ~0;
        longKeyS = Long.reverse(5169094283822412190L);
        longKeyT = Long.reverse(-432345564227567616L);
        intKeyR = Integer.reverse(-1879048192);
        longKeyU = Long.reverse(-4774853693411642978L);
        intKeyS = (2621440 >>> 210 | 2621440 << -210) & ~0;
        longKeyV = Long.reverse(5169094283822412190L);
        longKeyW = Long.reverse(-432345564227567616L);
        arraySizeA = Integer.reverse(-805306368);
        arraySizeB = (5767168 >>> 211 | 5767168 << -211) & ~0;
        decryptedStrings = new String[arraySizeA];
        encryptedStrings = new String[arraySizeB];
        initStrings();
    }

    // Bootstrap for the string call sites: binds each site to the static decryption method "a".
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB2.unwrap("", (byte) 105, 67),
                            BotVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.reveal("", (byte) 105, 69) + name
                    + BootstrapMessages.reveal("", (byte) 105, 69) + type.toString(), e);
        }
    }

    public BotVerifier(ConnectionHandler5 plugin) {
        this.plugin = plugin;
    }

    @Override
    public BotPhase getPhase() {
        return BotPhase.VERIFICATION;
    }

    @Override
    public void handleEvent(ByteWriter event) {
        if (event instanceof PaddingCodec) {
            plugin.getChannel().send(new PaddingCodec());
        } else if (event instanceof ChatPacket) {
            ConnectionCache cache = plugin.getSession().getManager().getConnectionCache();
            for (EncryptedMessage message : ((ChatPacket) event).getMessages()) {
                byte[] address;
                try {
                    address = message.getAddress().toBytes();
                } catch (Exception e) {
                    Logger2.warn(decryptSite5(intKeyA, longKeyB) + message.getAddress() + decryptSite6(intKeyC, longKeyD));
                    continue;
                }
                String addressString = AddressHasher.formatBytes(address);
                String name = message.getLabel();
                if (name == null) {
                    name = decryptSite7(intKeyE, longKeyF ^ longKeyG);
                }
                DesKeyTable result = message.getContext();
                cache.getOrCreateSession(addressString).setIdentity(name, (byte) result.ordinal());
            }
            cache.resetBatch();
        } else if (event instanceof ProtocolMessage) {
            ProtocolMessage authQueryEvent = (ProtocolMessage) event;
            int id = authQueryEvent.getAmount();
            String address = authQueryEvent.getName();
            String name = authQueryEvent.getTitle();
            ConnectionCache cache = plugin.getSession().getManager().getConnectionCache();
            ClientSession2 usrInfo = cache.getSession(address);
            if (usrInfo != null) {
                this.sendMessage(id, address, usrInfo);
            } else if (name != null) {
                List<ClientSession2> userInfoList = cache.findSessionsByName(name, intKeyH);
                if (userInfoList != null) {
                    if (!userInfoList.isEmpty()) {
                        userInfoList.forEach(info -> this.relayMessage(id, address, info));
                    } else {
                        plugin.getChannel().send(new NetworkPacket(id, AuthState.NO_MATCH, address));
                    }
                } else {
                    plugin.getChannel().send(new NetworkPacket(id, AuthState.LOOKUP_FAILED, address));
                }
            } else {
                plugin.getChannel().send(new NetworkPacket(id, AuthState.NO_NAME, address));
            }
        } else if (event instanceof StringArrayPacket) {
            StringArrayPacket soundEntitiesEvent = (StringArrayPacket) event;
            switch (EnumSwitchMap2.switchMap[soundEntitiesEvent.getType().ordinal()]) {
                case 1:
                    BotPunisher.addEntries(soundEntitiesEvent.getStrings());
                    break;
                case 2:
                    BotPunisher.removeEntries(soundEntitiesEvent.getStrings());
                    break;
                case 3:
                    BotPunisher.clearEntries();
                    break;
                default:
            }
        } else {
            throw new IllegalArgumentException(decryptSite8(intKeyI, longKeyJ ^ longKeyK) + event.getClass().getCanonicalName() + decryptSite9(intKeyL, longKeyM ^ longKeyN) + this.getPhase() + decryptSite10(intMaskA & intMaskB, longMaskC));
        }
    }

    @Override
    public void refresh() {
        plugin.getSession().register(this);
    }

    public ChannelWrapper3 getContext() {
        return plugin.getChannel();
    }

    // Decrypts and caches the string table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x5fL ^ 0x9f295a1e9bd73311L;
        if (decryptedStrings[index] == null) {
            Cipher decoder;
            SecretKeyFactory keyFactory;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.restore("", (byte) 73, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            decoder.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(decoder.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    final void relayMessage(int id, String name, ClientSession2 ucInfo) {
        this.sendMessage(id, name, ucInfo);
    }

    final void sendMessage(int id, String name, ClientSession2 ucInfo) {
        FieldKind state = ucInfo.getState();
        String title = ucInfo.getLabel();
        Logger2.info(decryptSite0(intKeyO, longKeyP ^ longKeyQ) + name + (title != null ? (decryptSite1(intKeyP, longKeyR) + title + decryptSite2(intKeyQ, longKeyS ^ longKeyT)) : decryptSite3(intKeyR, longKeyU)) + decryptSite4(intKeyS, longKeyV ^ longKeyW) + state);
        if (state == FieldKind.UNSEEN) ucInfo.setState(FieldKind.SEEN);
        plugin.getChannel().send(new MessageEvent(id, name, ucInfo.getLabel()));
    }

    // Fills the encrypted string table.
    static void initStrings() {
        try {
            cipherKeySeed = 8758724662402366946L;
            long decryptionKey = cipherKeySeed ^ 0x9f295a1e9bd73311L;
            Cipher decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
            decoder.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor7.restore("", (byte) 5, 70);
                        encryptedStrings[1] = StringDecoderD2.reveal("", (byte) 5, 69);
                        encryptedStrings[2] = StringDecoder12.decode("", (byte) 5, 65);
                        encryptedStrings[3] = StringDecoderD.unwrap("", (byte) 5, 67);
                        encryptedStrings[4] = StringDecoderE2.unpack("", (byte) 5, 66);
                        encryptedStrings[5] = StringDecoder10.decipher("", (byte) 5, 68);
                        encryptedStrings[6] = StringDecoder12.unpack("", (byte) 5, 66);
                        encryptedStrings[7] = StringDecoderC.decipher("", (byte) 5, 68);
                        encryptedStrings[8] = StringDecoderB2.restore("", (byte) 5, 70);
                        encryptedStrings[9] = ErrorMessages.reveal("", (byte) 5, 69);
                        encryptedStrings[10] = MessageDecoderF.reveal("", (byte) 5, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderZeta.decipher("", (byte) 5, 68);
                        encryptedStrings[1] = MessageDecoderE.unwrap("", (byte) 5, 67);
                        encryptedStrings[2] = DecoderZeta.restore("", (byte) 5, 70);
                        encryptedStrings[3] = Decoder3.unpack("", (byte) 5, 66);
                        encryptedStrings[4] = TextDecoder.restore("", (byte) 5, 70);
                        encryptedStrings[5] = Decryptor.decode("", (byte) 5, 65);
                        encryptedStrings[6] = StringDecoderC.decode("", (byte) 5, 65);
                        encryptedStrings[7] = TextDecoder.unwrap("", (byte) 5, 67);
                        encryptedStrings[8] = StringDecoder10.decode("", (byte) 5, 65);
                        encryptedStrings[9] = StringDecoderDelta.decipher("", (byte) 5, 68);
                        encryptedStrings[10] = Decryptor.reveal("", (byte) 5, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD2.decode("", (byte) 5, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderJ.unwrap("", (byte) 5, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                        MethodHandles.lookup().findStatic(BotVerifier.class, "", bootstrapType()),
                        null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object callSite = bootstrap.invokeWithArguments(parameters);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
