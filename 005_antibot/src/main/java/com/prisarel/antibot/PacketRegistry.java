package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PacketRegistry {
    private static long idOfSuffixKey;
    private static int duplicateClassSuffixIndex;
    private static int outboundNameIndex;
    private static long duplicateClassSuffixMask;
    private static long inboundNameKey;
    private static int inboundNameIndex;
    private static long newPacketSuffixKey;
    private final Map<Class<?>, Integer> idByClass;
    private static int decodedStringCount;
    private static int encodedStringCount;
    private static int inboundNameMask;
    private static int idOfPrefixIndex;
    private static long duplicateIdSuffixKey;
    private static long duplicateIdSuffixMask;
    private static int newPacketSuffixIndex;
    private final boolean outbound;
    private static long newPacketSuffixMask;
    private static long outboundNameMask;
    private static int duplicateIdSuffixIndex;
    private static int idOfSuffixIndex;
    private static long duplicateClassSuffixKey;
    private final Map<Integer, Supplier<? extends PacketCodec2>> suppliersById = new HashMap<>();
    private static int newPacketPrefixMask;
    private static int idOfSuffixMask;
    private static long duplicateClassPrefixKey;
    private static int duplicateClassPrefixIndex;
    private static String[] decodedStrings;
    private static int idOfPrefixMask;
    private static long newPacketPrefixKey;
    private static long outboundNameKey;
    private static long stringKeySeed;
    private static int newPacketPrefixIndex = (0 >>> 74 | 0 << -74) & ~0;
    private static long duplicateIdPrefixKey;
    private static long duplicateIdPrefixMask;
    private static int duplicateIdPrefixIndex;
    private static long idOfPrefixKey;
    private static String[] encodedStrings;

    static {
        newPacketPrefixMask = (-1 >>> 246 | -1 << -246) & ~0;
        newPacketPrefixKey = Long.reverse(1585165671519404047L);
        newPacketSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        newPacketSuffixKey = Long.reverse(4755699809188233231L);
        newPacketSuffixMask = Long.reverse(6052837899185946624L);
        idOfPrefixIndex = (16777216 >>> 23 | 16777216 << ~23 + 1) & ~0;
        idOfPrefixMask = Integer.reverse(-1);
        idOfPrefixKey = Long.reverse(1585165671519404047L);
        idOfSuffixIndex = Integer.reverse(-1073741824);
        idOfSuffixMask = -1 >>> 157 | -1 << -157;
        idOfSuffixKey = Long.reverse(1585165671519404047L);
        duplicateIdPrefixIndex = Integer.reverse(536870912);
        duplicateIdPrefixKey = Long.reverse(4755699809188233231L);
        duplicateIdPrefixMask = Long.reverse(6052837899185946624L);
        duplicateIdSuffixIndex = Integer.reverse(-1610612736);
        duplicateIdSuffixKey = Long.reverse(4755699809188233231L);
        duplicateIdSuffixMask = Long.reverse(6052837899185946624L);
        duplicateClassPrefixIndex = Integer.reverse(1610612736);
        duplicateClassPrefixKey = Long.reverse(1585165671519404047L);
        duplicateClassSuffixIndex = -2147483645 >>> 223 | -2147483645 << ~223 + 1;
        duplicateClassSuffixKey = Long.reverse(4755699809188233231L);
        duplicateClassSuffixMask = Long.reverse(6052837899185946624L);
        outboundNameIndex = Integer.reverse(268435456);
        outboundNameKey = Long.reverse(4755699809188233231L);
        outboundNameMask = Long.reverse(6052837899185946624L);
        inboundNameIndex = Integer.reverse(-1879048192);
        inboundNameMask = -1 >>> 221 | -1 << -221;
        inboundNameKey = Long.reverse(1585165671519404047L);
        decodedStringCount = (83886080 >>> 151 | 83886080 << -151) & ~0;
        encodedStringCount = 655360 >>> 16 | 655360 << -16;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2aL ^ 0x6fee4a0ff1c95e85L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DecoderEleven.decipher("",
                        (byte) 23, 68));
            }
            // Set the DES key from the 64bit key as byte array
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decrypt Base64 encoded String
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            stringKeySeed = -1151953273423003774L;
            long key = stringKeySeed ^ 0x6fee4a0ff1c95e85L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringVault.decrypt("",
                                (byte) 28, 69);
                        encodedStrings[1] = DecoderEleven.decipher("",
                                (byte) 28, 68);
                        encodedStrings[2] = TextCipher.decode("",
                                (byte) 28, 70);
                        encodedStrings[3] = CodeBook.unmask("",
                                (byte) 28, 66);
                        encodedStrings[4] = StringTable.decipher("",
                                (byte) 28, 68);
                        encodedStrings[5] = StringVault.unmask("",
                                (byte) 28, 66);
                        encodedStrings[6] = LiteralStore.reveal("",
                                (byte) 28, 65);
                        encodedStrings[7] = MessageKeys.unscramble("",
                                (byte) 28, 67);
                        encodedStrings[8] = HiddenText.decode("",
                                (byte) 28, 70);
                        encodedStrings[9] = SecretStrings.reveal("",
                                (byte) 28, 65);
                        break;
                    case 1:
                        encodedStrings[0] = MaskedStrings.unscramble("",
                                (byte) 28, 67);
                        encodedStrings[1] = StringVault.decrypt("",
                                (byte) 28, 69);
                        encodedStrings[2] = EncodedText.decipher("",
                                (byte) 28, 68);
                        encodedStrings[3] = MessageKeys.decrypt("",
                                (byte) 28, 69);
                        encodedStrings[4] = HiddenText.unscramble("",
                                (byte) 28, 67);
                        encodedStrings[5] = ScrambledText.decipher("",
                                (byte) 28, 68);
                        encodedStrings[6] = StringTable.decrypt("",
                                (byte) 28, 69);
                        encodedStrings[7] = CipherStrings.decipher("",
                                (byte) 28, 68);
                        encodedStrings[8] = MaskedStrings.decrypt("",
                                (byte) 28, 69);
                        encodedStrings[9] = SecretStrings.decrypt("",
                                (byte) 28, 69);
                        break;
                    case 2:
                        encodedStrings[0] = PackedStrings.unmask("",
                                (byte) 28, 66);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedText.decrypt("",
                                (byte) 28, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw passException(thrown);
        }
    }

    @Override
    public String toString() {
        return outbound ? outboundNameSite(outboundNameIndex, outboundNameKey ^ outboundNameMask)
                : inboundNameSite(inboundNameIndex & inboundNameMask, inboundNameKey);
    }

    public PacketCodec2 newPacket(int i) {
        Supplier<? extends PacketCodec2> op = suppliersById.get(i);
        if (op == null) {
            throw new BadPacketException(newPacketPrefixSite(newPacketPrefixIndex & newPacketPrefixMask, newPacketPrefixKey) + i
                    + newPacketSuffixSite(newPacketSuffixIndex, newPacketSuffixKey ^ newPacketSuffixMask));
        }
        return op.get();
    }

    // Links the call site to the static method a
    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketRegistry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CodeBook.unscramble("",
                    (byte) 116, 67),
                    PacketRegistry.class.getClassLoader())).asType(invokedType));
        } catch (Exception ex) {
            throw new RuntimeException(StringTable.unmask("",
                    (byte) 116, 66) + invokedName + SecretStrings.unscramble("", (byte) 116, 67)
                    + invokedType.toString(), ex);
        }
    }

    final <T extends PacketCodec2> void register(int i, Supplier<T> op, Class<T> oclass) {
        if (suppliersById.put(i, op) != null) {
            throw new IllegalArgumentException(duplicateIdPrefixSite(duplicateIdPrefixIndex, duplicateIdPrefixKey ^ duplicateIdPrefixMask) + i
                    + duplicateIdSuffixSite(duplicateIdSuffixIndex, duplicateIdSuffixKey ^ duplicateIdSuffixMask));
        }
        if (idByClass.put(oclass, i) != null) {
            throw new IllegalArgumentException(duplicateClassPrefixSite(duplicateClassPrefixIndex, duplicateClassPrefixKey) + oclass
                    + duplicateClassSuffixSite(duplicateClassSuffixIndex, duplicateClassSuffixKey ^ duplicateClassSuffixMask));
        }
    }

    @Generated
    PacketRegistry(boolean outbound) {
        idByClass = new HashMap<>();
        this.outbound = outbound;
    }

    public int idOf(Class<? extends PacketCodec2> oclass) {
        Integer integer = idByClass.get(oclass);
        if (integer == null) {
            throw new BadPacketException(idOfPrefixSite(idOfPrefixIndex & idOfPrefixMask, idOfPrefixKey) + oclass
                    + idOfSuffixSite(idOfSuffixIndex & idOfSuffixMask, idOfSuffixKey));
        }
        return integer;
    }

    private static <T extends Throwable> RuntimeException passException(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String outboundNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                        .findStatic(PacketRegistry.class, "", bootstrapType()),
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String inboundNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String newPacketPrefixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String newPacketSuffixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String duplicateIdPrefixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String duplicateIdSuffixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String duplicateClassPrefixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String duplicateClassSuffixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String idOfPrefixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String idOfSuffixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Caches each linked call site, or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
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
