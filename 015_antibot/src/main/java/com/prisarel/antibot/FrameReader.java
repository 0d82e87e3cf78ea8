package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FrameReader {

    private final boolean debug;
    private final Map<Integer, Supplier<? extends Packet>> packetSuppliers = new HashMap<>();
    private final Map<Class<?>, Integer> packetIds = new HashMap<>();

    @Generated
    FrameReader(boolean debug) {
        this.debug = debug;
    }

    public int getPacketId(Class<? extends Packet> requiredPacket) {
        Integer id = packetIds.get(requiredPacket);
        if (id == null) {
            throw new BadPacketException(linkString0(2, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)) + requiredPacket + linkString1(3, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)));
        }
        return id;
    }

    final <T extends Packet> void registerPacket(int id, Supplier<T> supplier, Class<T> clazz) {
        if (packetSuppliers.put(id, supplier) != null) {
            throw new IllegalArgumentException(linkString2(4, Long.reverse(-2321740180183332378L)) + id + linkString3(5, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)));
        } else if (packetIds.put(clazz, id) != null) {
            throw new IllegalArgumentException(linkString4(6, Long.reverse(-2321740180183332378L)) + clazz + linkString5(7, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)));
        }
    }

    @Override
    public String toString() {
        return this.debug ? linkString6(8, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)) : linkString7(9, Long.reverse(-2321740180183332378L));
    }

    public Packet createPacket(int id) {
        Supplier<? extends Packet> pkt = packetSuppliers.get(id);
        if (pkt == null) {
            throw new BadPacketException(linkString8(0, Long.reverse(-2321740180183332378L)) + id + linkString9(1, Long.reverse(-592357923273061914L) ^ Long.reverse(2882303761517117440L)));
        }
        return pkt.get();
    }

    private static final long cipherKey = 7463545191385916399L;

    private static final String[] encodedStrings = new String[10];
    private static final String[] decodedStrings = new String[10];

    static {
        initStrings();
    }

    // Prepares the DES key and fills the table of encrypted strings
    private static void initStrings() {
        try {
            long base = cipherKey;
            base ^= 0x4669f3e4059dee4fL;
            Cipher cx = Cipher.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));

            byte[] kb = new byte[8];
            kb[0] = (byte) (base >>> 56);
            for (int i = 1; i < 8; ++i) {
                kb[i] = (byte) (((base << (i * 8)) >>> 56));
            }
            DESKeySpec ks = new DESKeySpec(kb);
            cx.init(Cipher.DECRYPT_MODE, skf.generateSecret(ks), new IvParameterSpec(new byte[8]));

            int max = 1;

            for (int i = 0; i < max; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = CipherStringTable.decrypt("", (byte) 26, 66);
                        encodedStrings[1] = EncodedTextSource.reveal("", (byte) 26, 69);
                        encodedStrings[2] = StringDecoder2.resolve("", (byte) 26, 67);
                        encodedStrings[3] = StringFragmentStore.decode("", (byte) 26, 65);
                        encodedStrings[4] = ObfuscatedTextPool.decode("", (byte) 26, 65);
                        encodedStrings[5] = StringFragmentStore.expand("", (byte) 26, 70);
                        encodedStrings[6] = CipherStringTable.resolve("", (byte) 26, 67);
                        encodedStrings[7] = CipherTextProvider.reveal("", (byte) 26, 69);
                        encodedStrings[8] = EncryptedLiteralHolder.decrypt("", (byte) 26, 66);
                        encodedStrings[9] = CipherStringTable.decrypt("", (byte) 26, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MethodDescriptorParser.decrypt("", (byte) 26, 66);
                        encodedStrings[1] = StringDecoder2.resolve("", (byte) 26, 67);
                        encodedStrings[2] = CipherStringTable.unpack("", (byte) 26, 68);
                        encodedStrings[3] = PackedStringSupplier.resolve("", (byte) 26, 67);
                        encodedStrings[4] = ObfuscatedTextPool.resolve("", (byte) 26, 67);
                        encodedStrings[5] = StringDecoder22.decode("", (byte) 26, 65);
                        encodedStrings[6] = ScrambledTextTable.resolve("", (byte) 26, 67);
                        encodedStrings[7] = LiteralCipherStore.reveal("", (byte) 26, 69);
                        encodedStrings[8] = EncodedFragmentHolder.unpack("", (byte) 26, 68);
                        encodedStrings[9] = SecretStringPool.resolve("", (byte) 26, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder1.decrypt("", (byte) 26, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder22.decrypt("", (byte) 26, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Decrypts the string at the given index once and caches it; bound by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String result;
        long k = key ^ 0x14L;
        k ^= 0x4669f3e4059dee4fL;
        if (decodedStrings[index] == null) {
            Cipher cx;
            SecretKeyFactory skf;
            try {
                cx = Cipher.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
                skf = SecretKeyFactory.getInstance(new String("".getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder13.reveal("", (byte) 79, 69));
            }

            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                kb[i] = (byte) (((k << (i * 8)) >>> 56));
            }
            DESKeySpec ks = new DESKeySpec(kb);
            cx.init(Cipher.DECRYPT_MODE, skf.generateSecret(ks), new IvParameterSpec(new byte[8]));
            byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
            result = new String(cx.doFinal(encrypted), StandardCharsets.UTF_8);
            decodedStrings[index] = result;
        }
        return decodedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) site;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
            return site;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError((Throwable) ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Links a call site to the string decryptor
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup l, String n, java.lang.invoke.MethodType t) {
        try {
            return new java.lang.invoke.MutableCallSite(l.findStatic(FrameReader.class, new String("a".getBytes(StandardCharsets.UTF_8)), java.lang.invoke.MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 30, 65), FrameReader.class.getClassLoader())).asType(t));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(StringDecoder2.unpack("", (byte) 30, 68) + n + StringDecoder22.resolve("", (byte) 30, 67) + t.toString(), e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(FrameReader.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class, (Class[]) new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodType stringType() {
        return java.lang.invoke.MethodType.methodType(String.class, (Class[]) new Class<?>[]{int.class, long.class});
    }

    private static String linkString0(int n1, long n2) {
        Linkage l0;
        if ((l0 = Linkage.cells.get(0)) == null) {
            try {
                l0 = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l0 = Linkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l0.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString1(int n1, long n2) {
        Linkage l1;
        if ((l1 = Linkage.cells.get(2)) == null) {
            try {
                l1 = Linkage.keep(2, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l1 = Linkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l1.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString2(int n1, long n2) {
        Linkage l2;
        if ((l2 = Linkage.cells.get(3)) == null) {
            try {
                l2 = Linkage.keep(3, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l2 = Linkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l2.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString3(int n1, long n2) {
        Linkage l3;
        if ((l3 = Linkage.cells.get(4)) == null) {
            try {
                l3 = Linkage.keep(4, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l3 = Linkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l3.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString4(int n1, long n2) {
        Linkage l4;
        if ((l4 = Linkage.cells.get(5)) == null) {
            try {
                l4 = Linkage.keep(5, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l4 = Linkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l4.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString5(int n1, long n2) {
        Linkage l5;
        if ((l5 = Linkage.cells.get(6)) == null) {
            try {
                l5 = Linkage.keep(6, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l5 = Linkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l5.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString6(int n1, long n2) {
        Linkage l6;
        if ((l6 = Linkage.cells.get(7)) == null) {
            try {
                l6 = Linkage.keep(7, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l6 = Linkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l6.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString7(int n1, long n2) {
        Linkage l7;
        if ((l7 = Linkage.cells.get(8)) == null) {
            try {
                l7 = Linkage.keep(8, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l7 = Linkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l7.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString8(int n1, long n2) {
        Linkage l8;
        if ((l8 = Linkage.cells.get(9)) == null) {
            try {
                l8 = Linkage.keep(9, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l8 = Linkage.keep(9, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l8.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkString9(int n1, long n2) {
        Linkage l9;
        if ((l9 = Linkage.cells.get(10)) == null) {
            try {
                l9 = Linkage.keep(10, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                l9 = Linkage.keep(10, null, ex);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) l9.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
