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

public class PacketRegistry {

    @Override
    public String toString() {
        return tcp ? tcpLabelText(tcpLabelIndex & tcpLabelMask, tcpLabelKey) : defaultLabelText(defaultLabelIndex, defaultLabelKey ^ defaultLabelKeyMask);
    }

    public Packet newPacket(final int id) {
        Supplier<? extends Packet> supplier = this.suppliers.get(id);
        if (supplier == null) {
            throw new BadPacketException(missingIdPrefixText(missingIdPrefixIndex, missingIdPrefixKey ^ missingIdPrefixKeyMask) + id + missingIdSuffixText(missingIdSuffixIndex, missingIdSuffixKey));
        }
        return supplier.get();
    }

    public int getId(final Class<? extends Packet> clazz) {
        Integer id = classIds.get(clazz);
        if (id == null) {
            throw new BadPacketException(missingClassPrefixText(missingClassPrefixIndex, missingClassPrefixKey ^ missingClassPrefixKeyMask) + clazz + missingClassSuffixText(missingClassSuffixIndex, missingClassSuffixKey ^ missingClassSuffixKeyMask));
        }
        return id;
    }

    final <T extends Packet> void register(int id, Supplier<T> supplier, Class<T> clazz) {
        if (suppliers.put(id, supplier) != null) {
            throw new IllegalArgumentException(duplicateIdPrefixText(duplicateIdPrefixIndex & duplicateIdPrefixMask, duplicateIdPrefixKey) + id + duplicateIdSuffixText(duplicateIdSuffixIndex, duplicateIdSuffixKey ^ duplicateIdSuffixKeyMask));
        }
        if (classIds.put(clazz, id) != null) {
            throw new IllegalArgumentException(duplicateClassPrefixText(duplicateClassPrefixIndex & duplicateClassPrefixMask, duplicateClassPrefixKey) + clazz + duplicateClassSuffixText(duplicateClassSuffixIndex & duplicateClassSuffixMask, duplicateClassSuffixKey));
        }
    }

    private final Map<Class<?>, Integer> classIds = new HashMap<>();
    private final boolean tcp;

    private final Map<Integer, Supplier<? extends Packet>> suppliers = new HashMap<>();

    PacketRegistry(boolean tcp) {
        this.tcp = tcp;
    }

    private static int missingIdPrefixIndex;
    private static long missingIdPrefixKey;
    private static long missingIdPrefixKeyMask;
    private static int missingIdSuffixIndex;
    private static long missingIdSuffixKey;
    private static int missingClassPrefixIndex;
    private static long missingClassPrefixKey;
    private static long missingClassPrefixKeyMask;
    private static int missingClassSuffixIndex;
    private static long missingClassSuffixKey;
    private static long missingClassSuffixKeyMask;
    private static int duplicateIdPrefixIndex;
    private static int duplicateIdPrefixMask;
    private static long duplicateIdPrefixKey;
    private static int duplicateIdSuffixIndex;
    private static long duplicateIdSuffixKey;
    private static long duplicateIdSuffixKeyMask;
    private static int duplicateClassPrefixIndex;
    private static int duplicateClassPrefixMask;
    private static long duplicateClassPrefixKey;
    private static int duplicateClassSuffixIndex;
    private static int duplicateClassSuffixMask;
    private static long duplicateClassSuffixKey;
    private static int tcpLabelIndex;
    private static int tcpLabelMask;
    private static long tcpLabelKey;
    private static int defaultLabelIndex;
    private static long defaultLabelKey;
    private static long defaultLabelKeyMask;
    private static int decodedCacheSize;
    private static int encodedTableSize;

    private static long tableKeySeed;

    private static String[] cachedConfigSource;
    private static String[] encodedTable;

    static {
        missingIdPrefixIndex = (0 >>> 156 | 0 << -156) & ~0;
        missingIdPrefixKey = Long.reverse(-1646775447629550316L);
        missingIdPrefixKeyMask = Long.reverse(3314649325744685056L);
        missingIdSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        missingIdSuffixKey = Long.reverse(-4096733644919100140L);
        missingClassPrefixIndex = 2 >>> 224 | 2 << -224;
        missingClassPrefixKey = Long.reverse(-1646775447629550316L);
        missingClassPrefixKeyMask = Long.reverse(3314649325744685056L);
        missingClassSuffixIndex = (-2147483647 >>> 31 | -2147483647 << ~31 + 1) & ~0;
        missingClassSuffixKey = Long.reverse(-1646775447629550316L);
        missingClassSuffixKeyMask = Long.reverse(3314649325744685056L);
        duplicateIdPrefixIndex = 4096 >>> 10 | 4096 << -10;
        duplicateIdPrefixMask = Integer.reverse(-1);
        duplicateIdPrefixKey = Long.reverse(-4096733644919100140L);
        duplicateIdSuffixIndex = 1280 >>> 8 | 1280 << ~8 + 1;
        duplicateIdSuffixKey = Long.reverse(-1646775447629550316L);
        duplicateIdSuffixKeyMask = Long.reverse(3314649325744685056L);
        duplicateClassPrefixIndex = 98304 >>> 110 | 98304 << -110;
        duplicateClassPrefixMask = (-1 >>> 182 | -1 << ~182 + 1) & ~0;
        duplicateClassPrefixKey = Long.reverse(-4096733644919100140L);
        duplicateClassSuffixIndex = Integer.reverse(-536870912);
        duplicateClassSuffixMask = (-1 >>> 7 | -1 << -7) & ~0;
        duplicateClassSuffixKey = Long.reverse(-4096733644919100140L);
        tcpLabelIndex = (16384 >>> 11 | 16384 << ~11 + 1) & ~0;
        tcpLabelMask = Integer.reverse(-1);
        tcpLabelKey = Long.reverse(-4096733644919100140L);
        defaultLabelIndex = Integer.reverse(-1879048192);
        defaultLabelKey = Long.reverse(-1646775447629550316L);
        defaultLabelKeyMask = Long.reverse(3314649325744685056L);
        decodedCacheSize = 81920 >>> 13 | 81920 << ~13 + 1;
        encodedTableSize = (163840 >>> 206 | 163840 << ~206 + 1) & ~0;

        cachedConfigSource = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];

        try {
            tableKeySeed = 2933299974879749271L;
            long k = tableKeySeed ^ 0x1deb890da7260c83L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++)
                key[i] = (byte) (k << i * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++)
                switch (i) {
                    case 0:
                        encodedTable[0] = ChecksumDecoder.reveal("", (byte) 73, 70);
                        encodedTable[1] = ConfigStringDecryptor.unmask("", (byte) 73, 68);
                        encodedTable[2] = DescriptorTexts.reveal("", (byte) 73, 70);
                        encodedTable[3] = ConfigStringDecryptor.unscramble("", (byte) 73, 67);
                        encodedTable[4] = EncodedStrings.decode("", (byte) 73, 65);
                        encodedTable[5] = KeyStrings.decode("", (byte) 73, 65);
                        encodedTable[6] = MessageStrings.restore("", (byte) 73, 69);
                        encodedTable[7] = ChecksumDecoder.reveal("", (byte) 73, 70);
                        encodedTable[8] = ErrorTexts.restore("", (byte) 73, 69);
                        encodedTable[9] = NameTexts.restore("", (byte) 73, 69);
                        break;
                    case 1:
                        encodedTable[0] = DescriptorDecoder.restore("", (byte) 73, 69);
                        encodedTable[1] = KeyStrings.decode("", (byte) 73, 65);
                        encodedTable[2] = MessageTexts.unmask("", (byte) 73, 68);
                        encodedTable[3] = ConfigStringDecoder.unscramble("", (byte) 73, 67);
                        encodedTable[4] = DescriptorDecoder.decrypt("", (byte) 73, 66);
                        encodedTable[5] = ErrorStrings.decrypt("", (byte) 73, 66);
                        encodedTable[6] = ErrorTexts.unscramble("", (byte) 73, 67);
                        encodedTable[7] = EncodedTexts.unmask("", (byte) 73, 68);
                        encodedTable[8] = KeyStrings.restore("", (byte) 73, 69);
                        encodedTable[9] = EncodedTexts.decode("", (byte) 73, 65);
                        break;
                    case 2:
                        encodedTable[0] = DescriptorDecoder.restore("", (byte) 73, 69);
                        break;
                    case 4:
                        encodedTable[0] = CipherStringDecryptor.unmask("", (byte) 73, 68);
                        break;
                    default:
                        break;
                }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts and caches an entry of the encoded table; the bootstrap method finds it by its name "a".
    private static String a(int x, long y) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = y ^ 0x74 ^ 0x1deb890da7260c83L;
        if (cachedConfigSource[x] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigStringDecryptor.decrypt("", (byte) 71, 66));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++)
                key[i] = (byte) (k << i * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            cachedConfigSource[x] = new String(c.doFinal(Base64.getDecoder().decode(encodedTable[x])), StandardCharsets.UTF_8);
        }
        return cachedConfigSource[x];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PacketRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 119, 66), PacketRegistry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.reveal("", (byte) 119, 70) +
                    name + TypeLabelStrings.unmask("", (byte) 119, 68) + type.toString(), e);
        }
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int tag, Object value, LinkageError error) {
            CallSiteLinker entry = new CallSiteLinker(value, error);
            cells.compareAndSet(tag, null, entry);
            return cells.get(tag);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle method, Object... args) {
            try {
                Object value = method.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker bootstrap = CallSiteLinker.cells.get(1);
        if (bootstrap == null) {
            try {
                bootstrap = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                bootstrap = CallSiteLinker.store(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                bootstrap = CallSiteLinker.store(1, null, error);
            }
        }
        return (MethodHandle) bootstrap.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String tcpLabelText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String defaultLabelText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String missingIdPrefixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String missingIdSuffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String missingClassPrefixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String missingClassSuffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String duplicateIdPrefixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String duplicateIdSuffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String duplicateClassPrefixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String duplicateClassSuffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
