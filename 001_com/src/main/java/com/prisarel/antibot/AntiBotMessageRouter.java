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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotMessageRouter implements PacketListener {

    private final AntiBotHandler plugin;

    public AntiBotMessageRouter(AntiBotHandler plugin) {
        this.plugin = plugin;
    }

    public ProxyConnection getSessions() {
        return this.plugin.getConnection();
    }

    @Override
    public ChannelState getInfo() {
        return ChannelState.ANTI_BOT;
    }

    @Override
    public void accept(PacketPart packet) {
        if (packet instanceof PacketPadder) {
            this.plugin.getConnection().send(new PacketPadder());
        } else if (packet instanceof DataPacket) {
            MessageSink sink = this.plugin.getSessionManager().getStorage().getMessageSink();
            for (EncryptedText3 entry : ((DataPacket) packet).getEntries()) {
                byte[] bytes;
                try {
                    bytes = entry.getHandler().getAddressBytes();
                } catch (Exception e) {
                    Logger3.warn(AntiBotMessageRouter.stringSite0(decryptMode & cipherSeed, firstFontNameKey) + entry.getHandler() + AntiBotMessageRouter.stringSite1(errorMessageIndex, firstFontSize ^ commandMapKey));
                    continue;
                }

                String address = AddressFormatter.format(bytes);
                String text = entry.getText();
                if (text == null) {
                    text = AntiBotMessageRouter.stringSite2(commandMapKeyLow, inputOffset);
                }

                Mode mode = entry.getMode();
                sink.forAddress(address).add(text, (byte)mode.ordinal());
            }

            sink.flush();
        } else if (packet instanceof ProtocolPacket) {
            ProtocolPacket packet1 = (ProtocolPacket)packet;
            int version = packet1.getVersion();
            String token = packet1.getToken();
            String message = packet1.getMessage();
            MessageSink sink = this.plugin.getSessionManager().getStorage().getMessageSink();
            ClientRecord record = sink.find(token);
            if (record != null) {
                this.report(version, token, record);
            } else if (message != null) {
                List list = sink.findAll(message, decryptedCacheSize);
                if (list != null) {
                    if (!list.isEmpty()) {
                        list.forEach((Consumer<ClientRecord>) record2 -> this.report(version, token, record2));
                    } else {
                        this.plugin.getConnection().send(new BotCheckPacket(version, ResponseType.NOT_FOUND, token));
                    }
                } else {
                    this.plugin.getConnection().send(new BotCheckPacket(version, ResponseType.UNAVAILABLE, token));
                }
            } else {
                this.plugin.getConnection().send(new BotCheckPacket(version, ResponseType.UNKNOWN, token));
            }
        } else {
            if (!(packet instanceof ActionPacket)) {
                throw new IllegalArgumentException(AntiBotMessageRouter.stringSite3(encryptedTableSize2, aliasSeparatorIndex ^ aliasSeparatorKeyA) + packet.getClass().getCanonicalName() + AntiBotMessageRouter.stringSite4(aliasSeparatorKeyB, aliasPrefixIndex) + this.getInfo() + AntiBotMessageRouter.stringSite5(aliasPrefixKeyA & aliasPrefixKeyB, codeSeedBits));
            }

            ActionPacket packet1 = (ActionPacket)packet;
            switch(packet1.getAction()) {
                case ADD:
                    Thresholds.add(packet1.getValue());
                    break;
                case REMOVE:
                    Thresholds.remove(packet1.getValue());
                    break;
                case RESET:
                    Thresholds.reset();
            }
        }

    }

    @Override
    public void onClose() {
        this.plugin.getSessionManager().unregister(this);
    }

    private void report(int version, String token, ClientRecord record) {
        ClientStatus state = record.getStatus();
        String note = record.getNote();
        Logger3.info(AntiBotMessageRouter.stringSite6(loopBound, asyncFlag ^ ctorParamCount) + token + (note != null ? AntiBotMessageRouter.stringSite7(commandNameIndex, imageWidth ^ ctorArgCount) + note + AntiBotMessageRouter.stringSite8(imageType & clearX, clearY) : AntiBotMessageRouter.stringSite9(clearWidth, clearHeight)) + AntiBotMessageRouter.stringSite10(drawX & drawY, readyWhenPending) + state);
        if (state == ClientStatus.PENDING) {
            record.setStatus(ClientStatus.REPORTED);
        }

        this.plugin.getConnection().send(new LabelPacket(version, token, record.getNote()));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MethodHandles.lookup().lookupClass(), new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextI.C("", (byte)30, 67), MethodHandles.lookup().lookupClass().getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageStrings.E("", (byte)30, 69) + name + EncodedTextN.C("", (byte)30, 67) + type.toString(), e);
        }
    }

    private static int decryptMode;
    private static int cipherSeed;
    private static long firstFontNameKey;
    private static int errorMessageIndex;
    private static long firstFontSize;
    private static long commandMapKey;
    private static int commandMapKeyLow;
    private static long inputOffset;
    private static long sessionKeySeed;
    private static int decryptedCacheSize;
    private static int encryptedTableSize;
    private static int loopStart = Integer.reverse(0);
    private static int encryptedTableSize2;
    private static long aliasSeparatorIndex;
    private static long aliasSeparatorKeyA;
    private static int aliasSeparatorKeyB;
    private static long aliasPrefixIndex;
    private static int aliasPrefixKeyA;
    private static int aliasPrefixKeyB;
    private static long codeSeedBits;
    private static int loopBound;
    private static long asyncFlag;
    private static long ctorParamCount;
    private static int commandNameIndex;
    private static long imageWidth;
    private static long ctorArgCount;
    private static int imageType;
    private static int clearX;
    private static long clearY;
    private static int clearWidth;
    private static long clearHeight;
    private static int drawX;
    private static int drawY;
    private static long readyWhenPending;
    private static int wrapIndex;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Resolved by name from the call-site bootstrap, so the name must stay "a".
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keySeed ^ 0x2dL ^ 0x7ed508548953ca0fL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.B("", (byte)120, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte)((int)(key << idx * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            sessionKeySeed = 1563272109313186720L;
            long key = sessionKeySeed ^ 0x7ed508548953ca0fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte)((int)(key << idx * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int out = 1;
            for(int i = 0; i < out; ++i) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = EncodedTextE.C("", (byte)22, 67);
                        encryptedStrings[1] = ButtonText.B("", (byte)22, 66);
                        encryptedStrings[2] = EncodedTextD.E("", (byte)22, 69);
                        encryptedStrings[3] = ProtocolStrings.A("", (byte)22, 65);
                        encryptedStrings[4] = ErrorTextTable.A("", (byte)22, 65);
                        encryptedStrings[5] = EncodedTextP.B("", (byte)22, 66);
                        encryptedStrings[6] = EncodedTextI.E("", (byte)22, 69);
                        encryptedStrings[7] = CaptionText.D("", (byte)22, 68);
                        encryptedStrings[8] = EncodedTextN.B("", (byte)22, 66);
                        encryptedStrings[9] = MessageBundleSeven.A("", (byte)22, 65);
                        encryptedStrings[10] = EncodedTextN.E("", (byte)22, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageBundleSeven.F("", (byte)22, 70);
                        encryptedStrings[1] = ErrorTextTable.B("", (byte)22, 66);
                        encryptedStrings[2] = FooterText.C("", (byte)22, 67);
                        encryptedStrings[3] = EncodedTextE.F("", (byte)22, 70);
                        encryptedStrings[4] = HintText.E("", (byte)22, 69);
                        encryptedStrings[5] = StringDecoderAlpha.C("", (byte)22, 67);
                        encryptedStrings[6] = HintText.B("", (byte)22, 66);
                        encryptedStrings[7] = EncodedTextO.F("", (byte)22, 70);
                        encryptedStrings[8] = AlertText.A("", (byte)22, 65);
                        encryptedStrings[9] = HintText.B("", (byte)22, 66);
                        encryptedStrings[10] = MessageBundleSeven.E("", (byte)22, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextN.A("", (byte)22, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = FooterText.D("", (byte)22, 68);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        decryptMode = 0 >>> 54 | 0 << ~54 + 1;
        cipherSeed = (-1 >>> 50 | -1 << -50) & ~0;
        firstFontNameKey = Long.reverse(-5630969208438551128L);
        errorMessageIndex = 65536 >>> 176 | 65536 << ~176 + 1;
        firstFontSize = Long.reverse(421868690747395496L);
        commandMapKey = Long.reverse(-5476377146882523136L);
        commandMapKeyLow = 512 >>> 136 | 512 << ~136 + 1;
        inputOffset = Long.reverse(-5630969208438551128L);
        decryptedCacheSize = (3145728 >>> 148 | 3145728 << ~148 + 1) & ~0;
        encryptedTableSize2 = 196608 >>> 144 | 196608 << -144;
        aliasSeparatorIndex = Long.reverse(421868690747395496L);
        aliasSeparatorKeyA = Long.reverse(-5476377146882523136L);
        aliasSeparatorKeyB = Integer.reverse(536870912);
        aliasPrefixIndex = Long.reverse(-5630969208438551128L);
        aliasPrefixKeyA = Integer.reverse(-1610612736);
        aliasPrefixKeyB = Integer.reverse(-1);
        codeSeedBits = Long.reverse(-5630969208438551128L);
        loopBound = Integer.reverse(1610612736);
        asyncFlag = Long.reverse(421868690747395496L);
        ctorParamCount = Long.reverse(-5476377146882523136L);
        commandNameIndex = (28 >>> 66 | 28 << ~66 + 1) & ~0;
        imageWidth = Long.reverse(421868690747395496L);
        ctorArgCount = Long.reverse(-5476377146882523136L);
        imageType = Integer.reverse(268435456);
        clearX = (-1 >>> 134 | -1 << -134) & ~0;
        clearY = Long.reverse(-5630969208438551128L);
        clearWidth = Integer.reverse(-1879048192);
        clearHeight = Long.reverse(-5630969208438551128L);
        drawX = Integer.reverse(1342177280);
        drawY = Integer.reverse(-1);
        readyWhenPending = Long.reverse(-5630969208438551128L);
        encryptedTableSize = (5632 >>> 137 | 5632 << -137) & ~0;
        wrapIndex = Integer.reverse(-805306368);
        decryptedStrings = new String[encryptedTableSize];
        encryptedStrings = new String[wrapIndex];
        initStrings();
    }

    private static String stringSite0(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite0 = AntiBotMessageRouter.CallSiteLinkage.cells.get(0);
        if (siteStringSite0 == null) {
            try {
                siteStringSite0 = AntiBotMessageRouter.CallSiteLinkage.keep(0, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite0 = AntiBotMessageRouter.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite0.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AntiBotMessageRouter.CallSiteLinkage siteBootstrapHandle = AntiBotMessageRouter.CallSiteLinkage.cells.get(1);
        if (siteBootstrapHandle == null) {
            try {
                siteBootstrapHandle = AntiBotMessageRouter.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotMessageRouter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                siteBootstrapHandle = AntiBotMessageRouter.CallSiteLinkage.keep(1, null, AntiBotMessageRouter.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                siteBootstrapHandle = AntiBotMessageRouter.CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)siteBootstrapHandle.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    private static String stringSite1(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite1 = AntiBotMessageRouter.CallSiteLinkage.cells.get(2);
        if (siteStringSite1 == null) {
            try {
                siteStringSite1 = AntiBotMessageRouter.CallSiteLinkage.keep(2, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite1 = AntiBotMessageRouter.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite1.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite2 = AntiBotMessageRouter.CallSiteLinkage.cells.get(3);
        if (siteStringSite2 == null) {
            try {
                siteStringSite2 = AntiBotMessageRouter.CallSiteLinkage.keep(3, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite2 = AntiBotMessageRouter.CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite2.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite3 = AntiBotMessageRouter.CallSiteLinkage.cells.get(4);
        if (siteStringSite3 == null) {
            try {
                siteStringSite3 = AntiBotMessageRouter.CallSiteLinkage.keep(4, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite3 = AntiBotMessageRouter.CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite3.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite4 = AntiBotMessageRouter.CallSiteLinkage.cells.get(5);
        if (siteStringSite4 == null) {
            try {
                siteStringSite4 = AntiBotMessageRouter.CallSiteLinkage.keep(5, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite4 = AntiBotMessageRouter.CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite4.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite5 = AntiBotMessageRouter.CallSiteLinkage.cells.get(6);
        if (siteStringSite5 == null) {
            try {
                siteStringSite5 = AntiBotMessageRouter.CallSiteLinkage.keep(6, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite5 = AntiBotMessageRouter.CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite5.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite6 = AntiBotMessageRouter.CallSiteLinkage.cells.get(7);
        if (siteStringSite6 == null) {
            try {
                siteStringSite6 = AntiBotMessageRouter.CallSiteLinkage.keep(7, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite6 = AntiBotMessageRouter.CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite6.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite7 = AntiBotMessageRouter.CallSiteLinkage.cells.get(8);
        if (siteStringSite7 == null) {
            try {
                siteStringSite7 = AntiBotMessageRouter.CallSiteLinkage.keep(8, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite7 = AntiBotMessageRouter.CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite7.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite8 = AntiBotMessageRouter.CallSiteLinkage.cells.get(9);
        if (siteStringSite8 == null) {
            try {
                siteStringSite8 = AntiBotMessageRouter.CallSiteLinkage.keep(9, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite8 = AntiBotMessageRouter.CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite8.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite9(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite9 = AntiBotMessageRouter.CallSiteLinkage.cells.get(10);
        if (siteStringSite9 == null) {
            try {
                siteStringSite9 = AntiBotMessageRouter.CallSiteLinkage.keep(10, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite9 = AntiBotMessageRouter.CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite9.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite10(int arg1, long arg2) {
        AntiBotMessageRouter.CallSiteLinkage siteStringSite10 = AntiBotMessageRouter.CallSiteLinkage.cells.get(11);
        if (siteStringSite10 == null) {
            try {
                siteStringSite10 = AntiBotMessageRouter.CallSiteLinkage.keep(11, AntiBotMessageRouter.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteStringSite10 = AntiBotMessageRouter.CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)siteStringSite10.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw AntiBotMessageRouter.CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a linkage failure is cached and rethrown.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<AntiBotMessageRouter.CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static AntiBotMessageRouter.CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new AntiBotMessageRouter.CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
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
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                Object result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                ((LinkageError)result).initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError)result;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
