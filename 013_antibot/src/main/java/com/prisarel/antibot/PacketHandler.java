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

public class PacketHandler implements PacketListener {

    private final Connection2 context;

    public PacketHandler(Connection2 context) {
        this.context = context;
    }

    @Override
    public void dispatch() {
        this.context.getOwner().register(this);
    }

    @Override
    public void handlePacket(Packet packet) {
        if (packet instanceof BufferPadder) {
            this.context.getChannel().send(new BufferPadder());
        } else if (packet instanceof MessageBundlePacket) {
            ConnectionTracker2 tracker = this.context.getOwner().getComponents().getTracker();
            for (MessageBundle bundle : ((MessageBundlePacket) packet).getBundles()) {
                byte[] address;
                try {
                    address = bundle.getKind().toBytes();
                } catch (Exception ex) {
                    Logger2.warning(linkedString(0, addressErrorIndex, addressErrorKey ^ addressErrorMask)
                            + bundle.getKind()
                            + linkedString(2, addressErrorSuffixIndex & addressErrorSuffixMask, addressErrorSuffixKey));
                    continue;
                }
                String addressText = AddressFormatter.formatAddress(address);
                String text = bundle.getText();
                if (text == null) {
                    text = linkedString(3, defaultTextIndex & defaultTextMask, defaultTextKey);
                }
                BundleKind source = bundle.getSource();
                ConnectionTracker3 session = tracker.getOrCreate(addressText);
                session.record(text, (byte) source.ordinal());
            }
            tracker.flush();
        } else if (packet instanceof Packet4) {
            Packet4 connect = (Packet4) packet;
            int targetId = connect.getCode();
            String name = connect.getName();
            String data = connect.getMessage();
            ConnectionTracker2 tracker = this.context.getOwner().getComponents().getTracker();
            ConnectionTracker3 session = tracker.find(name);
            if (session != null) {
                logAndSend(targetId, name, session);
            } else if (data != null) {
                List<ConnectionTracker3> foundConnects = tracker.findAll(data, searchMode);
                if (foundConnects != null) {
                    if (!foundConnects.isEmpty()) {
                        foundConnects.forEach(foundConnect -> logAndSend(targetId, name, foundConnect));
                    } else {
                        this.context.getChannel().send(new PacketPayload(targetId, PayloadFailure.NO_MATCHES, name));
                    }
                } else {
                    this.context.getChannel().send(new PacketPayload(targetId, PayloadFailure.LOOKUP_FAILED, name));
                }
            } else {
                this.context.getChannel().send(new PacketPayload(targetId, PayloadFailure.NOT_FOUND, name));
            }
        } else if (packet instanceof TypedStringValues) {
            TypedStringValues input = (TypedStringValues) packet;
            switch (input.getType()) {
                case SET:
                    MessageTemplates.setValues(input.getValues());
                    break;
                case APPEND:
                    MessageTemplates.addValues(input.getValues());
                    break;
                case RESET:
                    MessageTemplates.reset();
                    break;
                default:
                    break;
            }
        } else {
            throw new IllegalArgumentException(linkedString(4, unknownPacketIndex & unknownPacketMask, unknownPacketKey)
                    + packet.getClass().getCanonicalName()
                    + linkedString(5, unknownPacketStateIndex & unknownPacketStateMask, unknownPacketStateKey)
                    + getState()
                    + linkedString(6, unknownPacketEndIndex & unknownPacketEndMask, unknownPacketEndKey));
        }
    }

    private void logAndSend(int targetId, String name, ConnectionTracker3 connect) {
        SessionStage status = connect.getStage();
        String group = connect.getGroup();
        Logger2.info(linkedString(7, lookupLogIndex, lookupLogKey ^ lookupLogMask) + name
                + (group != null
                        ? linkedString(8, groupPrefixIndex & groupPrefixMask, groupPrefixKey) + group
                                + linkedString(9, groupSuffixIndex & groupSuffixMask, groupSuffixKey)
                        : linkedString(10, noGroupIndex, noGroupKey))
                + linkedString(11, statusLabelIndex, statusLabelKey ^ statusLabelMask) + status);
        if (status == SessionStage.PENDING) {
            connect.setStage(SessionStage.QUERIED);
        }
        this.context.getChannel().send(new TaggedValue(targetId, name, connect.getGroup()));
    }

    private static long seed;
    private static String[] decrypted;
    private static String[] encrypted;
    private static int stringCount;
    private static int encryptedCount;
    private static int searchMode;
    private static int addressErrorIndex;
    private static long addressErrorKey;
    private static long addressErrorMask;
    private static int addressErrorSuffixIndex;
    private static int addressErrorSuffixMask;
    private static long addressErrorSuffixKey;
    private static int defaultTextIndex;
    private static int defaultTextMask;
    private static long defaultTextKey;
    private static int unknownPacketIndex;
    private static int unknownPacketMask;
    private static long unknownPacketKey;
    private static int unknownPacketStateIndex;
    private static int unknownPacketStateMask;
    private static long unknownPacketStateKey;
    private static int unknownPacketEndIndex;
    private static int unknownPacketEndMask;
    private static long unknownPacketEndKey;
    private static int lookupLogIndex;
    private static long lookupLogKey;
    private static long lookupLogMask;
    private static int groupPrefixIndex;
    private static int groupPrefixMask;
    private static long groupPrefixKey;
    private static int groupSuffixIndex;
    private static int groupSuffixMask;
    private static long groupSuffixKey;
    private static int noGroupIndex;
    private static long noGroupKey;
    private static int statusLabelIndex;
    private static long statusLabelKey;
    private static long statusLabelMask;

    // Bootstrap for the string call sites; binds them to the static decryptor found by name.
    private static Object lookup(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.D("", (byte) 53, 68), PacketHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.B("", (byte) 53, 66)
                    + name + StringDecoderB.E("", (byte) 53, 69) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; its name is resolved by the bootstrap above.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long xor = key ^ 0x4dL ^ 0xd2f1583e705f0453L;
        if (decrypted[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CryptoErrorStrings.E("", (byte) 33, 69));
            }
            byte[] key4DES = new byte[8];
            key4DES[0] = (byte) (xor >>> 56);
            for (int i = 1; i < 8; i++) {
                key4DES[i] = (byte) (xor << (8 * i) >>> 56);
            }
            SecretKey sk = skf.generateSecret(new DESKeySpec(key4DES));
            c.init(2, sk, new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(c.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void initStrings() {
        try {
            seed = 2444944674502860176L;
            long key = seed ^ 0xd2f1583e705f0453L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encrypted[0] = StringDecoderJ.A("", (byte) 90, 65);
                        encrypted[1] = CaseTextDecoderC.B("", (byte) 90, 66);
                        encrypted[2] = StringDecoderG.D("", (byte) 90, 68);
                        encrypted[3] = StringDecoderB.D("", (byte) 90, 68);
                        encrypted[4] = StringDecoderB3.A("", (byte) 90, 65);
                        encrypted[5] = StringDecoderA2.D("", (byte) 90, 68);
                        encrypted[6] = CipherErrors.E("", (byte) 90, 69);
                        encrypted[7] = StringDecoderD.D("", (byte) 90, 68);
                        encrypted[8] = StringDecoderG.B("", (byte) 90, 66);
                        encrypted[9] = CipherErrors.C("", (byte) 90, 67);
                        encrypted[10] = StringDecoder08.C("", (byte) 90, 67);
                        break;
                    case 1:
                        encrypted[0] = StringDecryptorH.A("", (byte) 90, 65);
                        encrypted[1] = StringDecryptorH.E("", (byte) 90, 69);
                        encrypted[2] = StringDecoderG.A("", (byte) 90, 65);
                        encrypted[3] = StringDecoderH2.C("", (byte) 90, 67);
                        encrypted[4] = StringDecoderF2.B("", (byte) 90, 66);
                        encrypted[5] = StringDecoderF3.F("", (byte) 90, 70);
                        encrypted[6] = StringDecoderA2.A("", (byte) 90, 65);
                        encrypted[7] = StringDecoderB3.B("", (byte) 90, 66);
                        encrypted[8] = StringDecoderB.C("", (byte) 90, 67);
                        encrypted[9] = StringDecoderB3.C("", (byte) 90, 67);
                        encrypted[10] = StringDecoderA2.D("", (byte) 90, 68);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderG.D("", (byte) 90, 68);
                        break;
                    case 4:
                        encrypted[0] = StringDecryptorH.F("", (byte) 90, 70);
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
    public PacketState getState() {
        return PacketState.READY;
    }

    public ChannelWrapper2 getConnection() {
        return this.context.getChannel();
    }

    static {
        addressErrorIndex = Integer.reverse(0);
        addressErrorKey = Long.reverse(701326525568153476L);
        addressErrorMask = Long.reverse(-5620492334958379008L);
        addressErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        addressErrorSuffixMask = -1 >>> 33 | -1 << ~33 + 1;
        addressErrorSuffixKey = Long.reverse(-4919165809390225532L);
        defaultTextIndex = (134217728 >>> 58 | 134217728 << ~58 + 1) & ~0;
        defaultTextMask = Integer.reverse(-1);
        defaultTextKey = Long.reverse(-4919165809390225532L);
        searchMode = Integer.reverse(-1073741824);
        unknownPacketIndex = Integer.reverse(-1073741824);
        unknownPacketMask = Integer.reverse(-1);
        unknownPacketKey = Long.reverse(-4919165809390225532L);
        unknownPacketStateIndex = Integer.reverse(536870912);
        unknownPacketStateMask = (-1 >>> 1 | -1 << -1) & ~0;
        unknownPacketStateKey = Long.reverse(-4919165809390225532L);
        unknownPacketEndIndex = 1342177280 >>> 220 | 1342177280 << -220;
        unknownPacketEndMask = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
        unknownPacketEndKey = Long.reverse(-4919165809390225532L);
        lookupLogIndex = (50331648 >>> 247 | 50331648 << -247) & ~0;
        lookupLogKey = Long.reverse(701326525568153476L);
        lookupLogMask = Long.reverse(-5620492334958379008L);
        groupPrefixIndex = 1879048192 >>> 124 | 1879048192 << ~124 + 1;
        groupPrefixMask = -1 >>> 239 | -1 << ~239 + 1;
        groupPrefixKey = Long.reverse(-4919165809390225532L);
        groupSuffixIndex = 8192 >>> 10 | 8192 << -10;
        groupSuffixMask = Integer.reverse(-1);
        groupSuffixKey = Long.reverse(-4919165809390225532L);
        noGroupIndex = Integer.reverse(-1879048192);
        noGroupKey = Long.reverse(-4919165809390225532L);
        statusLabelIndex = Integer.reverse(1342177280);
        statusLabelKey = Long.reverse(701326525568153476L);
        statusLabelMask = Long.reverse(-5620492334958379008L);
        stringCount = 352 >>> 229 | 352 << ~229 + 1;
        encryptedCount = (1610612737 >>> 157 | 1610612737 << -157) & ~0;
        decrypted = new String[stringCount];
        encrypted = new String[encryptedCount];
        initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a string through a lazily linked call site; each cell caches one site or its linkage error.
    private static String linkedString(int cell, int index, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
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
                        MethodHandles.lookup().findStatic(PacketHandler.class, "", bootstrapType()),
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

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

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
