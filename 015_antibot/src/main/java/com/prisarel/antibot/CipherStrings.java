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

public class CipherStrings implements Indexable {

    private static String[] strings = new String[Integer.reverse(-2147483648)];
    private static String[] stringCache = new String[Integer.reverse(-2147483648)];
    private final int size;
    private final int limit;
    private static long cipherKey;
    private final CompositeHandler resolver;
    private final Config config;
    private static int errorCode = Integer.reverse(0);
    private static long errorSeed = Long.reverse(-1586216202691669202L);
    private static long keyMask = Long.reverse(8935141660703064064L);

    static {
        CipherStrings.initStrings();
    }

    private static void initStrings() {
        try {
            long l;
            cipherKey = l = 8415004152329224087L;
            l ^= 0xba04e276bfbd1367L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (36 + 33), (byte) (62 + 21), (byte) (22 + 25), (byte) (5 + 62), (byte) (34 + 32), (byte) (58 + 9), (byte) (40 + 7), (byte) (34 + 46), (byte) (43 + 32), (byte) (31 + 36), (byte) 83, (byte) 53, (byte) (67 + 13), (byte) (71 + 26), (byte) (84 + 16), (byte) (51 + 49), (byte) (76 + 29), (byte) (38 + 72), (byte) (87 + 16)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        strings[0] = StringDecoderE.decode("\u01c4\u018c\u01b0\u018c\u01cf\u01af\u01a8\u01d3\u01a1\u01a6\u01b3\u0197\u019c\u01dc\u01d7\u01ce\u01da\u01d0\u01d3\u01cb\u01be\u01c5\u01c1\u01a2\u01d9\u01e4\u01e5\u01d5\u01cd\u01be\u01ec\u01ed\u01a9\u01ae\u01c1\u01db\u01d0\u01c9\u01e9\u01b7\u01c0\u01f5\u01ce\u01f1\u01cd\u01f0\u01d0\u01dc\u01f3\u01ed\u01f7\u01f2\u01cf\u01f0\u01da\u01d5\u01f5\u0204\u01c1\u01fa\u01f8\u01db\u020b\u0209", (byte) 108, 65);
                        continue;
                    }
                    case 1: {
                        strings[0] = StringCipherH.decode("\u01c4\u018c\u01b0\u018c\u01cf\u01af\u01a8\u01d3\u01a1\u01a6\u01b3\u0197\u019c\u01dc\u01d7\u01ce\u01da\u01d0\u01d3\u01cb\u01be\u01c5\u01c1\u01a2\u01d9\u01e4\u01e5\u01d5\u01cd\u01be\u01ec\u01ed\u01a9\u01ae\u01c1\u01db\u01d0\u01c9\u01e9\u01b7\u01c0\u01f5\u01ce\u01f1\u01cd\u01f0\u01d0\u01dc\u01f3\u01ed\u01f7\u01f2\u01cf\u01e6\u01bf\u01ff\u01f4\u0202\u01c8\u01c7\u01d6\u020c\u020c\u01e7\u0211\u01fe\u01db\u0206\u01fe\u0214\u01ec\u020a\u0201\u01e4\u01d5\u01df", (byte) 108, 66);
                        continue;
                    }
                    case 2: {
                        strings[0] = ArrayStringHelper.decode("\u01a5\u01c9\u0189\u01a6\u01a8\u01ca\u01d6\u01c9\u01a4\u01d9\u01d5\u01b7\u0192\u01bc\u01b7\u019e\u01b5\u01d0\u01cb\u01d5\u01e3\u01e3\u01aa\u01ab", (byte) 108, 66);
                        continue;
                    }
                    case 4: {
                        strings[0] = DescriptorStrings.decodeE("\u058c\u059d\u0577\u0583\u0591\u0596\u0598\u0578\u0563\u0563\u05a9\u0570", (byte) 108, 69);
                    }
                }
            }
        }
        catch (Throwable undeclared) {
            throw CipherStrings.rethrow(undeclared);
        }
    }

    // Bootstrap method, looked up by the name "c": binds call sites to the decryptor "a".
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherStrings.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrorFactory.decodeA("\u0111\u0133\u0135\u0115\u0139\u0158\u0150\u0166\u0152\u0121\u015f\u0155\u0163\u015d\u0126\u014b\u016d\u016c\u0164\u016a\u0164\u0139", (byte) 53, 65), CipherStrings.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(DigestStringHelper.decode("\u04b7\u04c4\u04c3\u0486\u04c6\u04c2\u04bd\u04c6\u04d1\u04c0\u048d\u04c0\u04ce\u04d5\u04cb\u04c5\u04d3\u04d9\u0495\u081c\u081b\u0831\u07fd\u07fe\u081e\u0801\u082f\u082e\u04aa", (byte) 53, 68) + string + StringCrypt.decode("\u0123", (byte) 53, 66) + methodType.toString(), exception);
        }
    }

    public BufferCapacityPolicy resolve(PacketContext2 packetContext) {
        BufferCapacityPolicy profile = this.resolver.select(packetContext);
        if (profile == null) {
            throw new IllegalArgumentException(CipherStrings.decryptSite(errorCode, errorSeed ^ keyMask));
        }
        return profile;
    }

    // Looked up by the name "a": decrypts the string at the given index and caches it.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        l ^= 0x3EL;
        l ^= 0xba04e276bfbd1367L;
        if (stringCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (15 + 54), (byte) (9 + 74), (byte) (18 + 29), (byte) (19 + 48), (byte) (28 + 38), (byte) (55 + 12), (byte) (15 + 32), (byte) (61 + 19), (byte) (72 + 3), (byte) 67, (byte) (72 + 11), (byte) (17 + 36), (byte) (55 + 25), (byte) 97, (byte) (17 + 83), (byte) (34 + 66), (byte) (62 + 43), (byte) (19 + 91), (byte) (47 + 56)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) (52 + 17), (byte) 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderEight.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07ad\u07ac\u07c2\u078e\u078f\u07af\u0792\u07c0\u07bf", (byte) 16, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            CipherStrings.stringCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[n])), StandardCharsets.UTF_8);
        }
        return stringCache[n];
    }

    @Generated
    public int getSize() {
        return this.size;
    }

    @Generated
    public int getLimit() {
        return this.limit;
    }

    @Generated
    public CipherStrings(CompositeHandler resolver, Config config, int size, int limit) {
        this.resolver = resolver;
        this.config = config;
        this.size = size;
        this.limit = limit;
    }

    @Generated
    public Config getConfig() {
        return this.config;
    }

    private static String decryptSite(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(CipherStrings.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CipherStrings.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CipherStrings.class, "c", CipherStrings.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class[3];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = String.class;
        arrclass[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class[2];
        arrclass[0] = Integer.TYPE;
        arrclass[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrclass);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            try {
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }
            catch (VerifyError | RuntimeException throwable) {
                throw throwable;
            }
        }

        static Object site(MethodHandle methodHandle, Object ... arrobject) {
            try {
                Object ret = methodHandle.invokeWithArguments(arrobject);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(arrobject[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arrobject) {
            try {
                if (methodHandle.type().parameterCount() < 2 || !methodHandle.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
