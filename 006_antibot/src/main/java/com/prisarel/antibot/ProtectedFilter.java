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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class ProtectedFilter<V extends PluginAccess<?>> implements PacketChannel {

    protected final V owner;

    @Override
    public boolean sendPacket(ConnectedPlayer receiver, ChannelKey channel, Object packetId, byte[] payload) {
        if (packetId == null) {
            throw new IllegalArgumentException(nullPacketIdMessage(nullOwnerMask, nullOwnerKey ^ nullOwnerSalt));
        }
        if (packetId instanceof String && ((String) packetId).isEmpty()) {
            throw new IllegalArgumentException(emptyPacketIdMessage(emptyStringKey, emptyStringMask ^ emptyStringSalt));
        }

        if (payload == null) {
            throw new IllegalArgumentException(nullPayloadMessage(nullBytesMask & nullBytesFlag, nullBytesKey));
        }

        if (receiver != null) {
            receiver.sendPacket(owner, channel, packetId, payload);
            return interceptedResult != 0;
        }

        // Without an explicit receiver, the first online player carries the packet
        for (ConnectedPlayer player : this.owner.getConfig2().getPlayers()) {
            if (player.isOnline()) {
                player.sendPacket(owner, channel, packetId, payload);
                return handledResult != 0;
            }
        }
        return unhandledResult != 0;
    }

    private static long nullOwnerKey;

    private static long nullOwnerSalt;

    private static int emptyStringKey;

    private static long emptyStringSalt;

    private static long nullBytesKey;

    private static int nullBytesFlag;

    private static int nullBytesMask;

    private static int nullOwnerMask = Integer.reverse(0);

    private static long emptyStringMask;


    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    private static int decryptedCacheSize;

    private static long cipherKey;

    private static int interceptedResult;

    private static int handledResult;

    private static int unhandledResult;

    private static int encryptedTableSize;
    static {
        nullOwnerKey = Long.reverse(6637800291343140102L);
        nullOwnerSalt = Long.reverse(5620492334958379008L);
        emptyStringKey = Integer.reverse(Integer.MIN_VALUE);
        emptyStringMask = Long.reverse(6637800291343140102L);
        emptyStringSalt = Long.reverse(5620492334958379008L);
        nullBytesMask = (1 >>> 31 | 1 << -31) & ~0;
        nullBytesFlag = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        nullBytesKey = Long.reverse(1305538332536472838L);
        interceptedResult = 33554432 >>> 121 | 33554432 << -121;
        handledResult = (2 >>> 193 | 2 << ~193 + 1) & ~0;
        unhandledResult = 0 >>> 44 | 0 << ~44 + 1;
        decryptedCacheSize = 100663296 >>> 217 | 100663296 << ~217 + 1;
        encryptedTableSize = Integer.reverse(-1073741824);

        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];

        initTables();
    }

    private static Object call(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ProtectedFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageStringsR.decode("", (byte) 102, 65), ProtectedFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderTen.decode("", (byte) 102, 65) + name + MessageStringsJ.decodeDigits("", (byte) 102, 68) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipher = key ^ 0x72L ^ 0x91d1a9c162766805L;
        if (decryptedStrings[index] == null) {
            Cipher cipher1;
            SecretKeyFactory factory;
            try {
                cipher1 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherStringsFour.decodeEscaped("", (byte) 90, 69));
            }

            // DES key bytes taken from the long, most significant byte first
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (cipher >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (int) (cipher << i * 8 >>> 56);
            }

            cipher1.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher1.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initTables() {
        try {
            cipherKey = 6962704534320478266L;
            long cipher = cipherKey ^ 0x91d1a9c162766805L;
            Cipher cipher1 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (cipher >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (int) (cipher << i * 8 >>> 56);
            }

            cipher1.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = SealedTextStore.decodeChars("", (byte) 52, 67);
                        encryptedStrings[1] = CipherTextPool.decode("", (byte) 52, 65);
                        encryptedStrings[2] = EncodedTextBank.decodeFolded("", (byte) 52, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ScrambledTextSource.decodeFolded("", (byte) 52, 70);
                        encryptedStrings[1] = MaskedTextSource.decodeBytes("", (byte) 52, 66);
                        encryptedStrings[2] = MaskedTextSource.decodeFolded("", (byte) 52, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = HiddenTextSource.decode("", (byte) 52, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = PackedTextSource.decodeEscaped("", (byte) 52, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public ProtectedFilter(V owner) {
        this.owner = owner;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String nullPacketIdMessage(int index, long key) {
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
                        MethodHandles.lookup().findStatic(ProtectedFilter.class, "", bootstrapType()),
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

    private static String emptyPacketIdMessage(int index, long key) {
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

    private static String nullPayloadMessage(int index, long key) {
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

    // Lazily linked call sites and method handles, one cell per slot
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage cell = new Linkage(value, error);
            cells.compareAndSet(index, null, cell);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                Object callSite = method.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(
                        (Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
