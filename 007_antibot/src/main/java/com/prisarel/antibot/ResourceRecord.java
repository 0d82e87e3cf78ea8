package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

@Getter
public class ResourceRecord {

    private static String[] decodedStrings;
    private static long call4KeyRight;
    private static int encodedCount;
    @Nullable
    private final Path file;
    private static long call0KeyLeft;
    private final List<String> items;
    private static int call3Index;
    private static long call3KeyLeft;
    private static int call4Index;
    private static long call3KeyRight;
    private static int call0Index;
    private static String[] encodedStrings;
    private final String name;
    private static long call4KeyLeft;
    private static long call2KeyLeft;
    private static long call0KeyRight;
    private static int call1IndexBits;
    private static long tableKey;
    private static int call1IndexMask;
    private static int call2Index;
    private static long call1Key;
    private static long call2KeyRight;
    private static int decodedCount;
    private final String title;

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Binds the call site to the static decoder named "a"
            return new MutableCallSite(
                    lookup.findStatic(
                            ResourceRecord.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CipherErrors.decodeGamma("", (byte) 62, 67), ResourceRecord.class.getClassLoader())
                    )
                            .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decodeGamma("", (byte) 62, 67) + name + StringDecoder12.decodeDelta("", (byte) 62, 68) + type.toString(), e);
        }
    }

    @Override
    @Generated
    public String toString() {
        return linkCall0(call0Index, call0KeyLeft ^ call0KeyRight) + getTitle() + linkCall1(call1IndexBits & call1IndexMask, call1Key)
                + getName() + linkCall2(call2Index, call2KeyLeft ^ call2KeyRight) + getItems()
                + linkCall3(call3Index, call3KeyLeft ^ call3KeyRight) + getFile()
                + linkCall4(call4Index, call4KeyLeft ^ call4KeyRight);
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrapCallSite
    private static String a(int encodedIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decKey = seed ^ 0x3fL ^ 0xe7667e4a37bbdafeL;

        if (decodedStrings[encodedIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable1.decodeEpsilon("", (byte) 15, 69));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (decKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (decKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            decodedStrings[encodedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encodedIndex])), StandardCharsets.UTF_8);
        }

        return decodedStrings[encodedIndex];
    }

    @Generated
    public ResourceRecord(String title, String name, List<String> items, @Nullable Path file) {
        this.title = title;
        this.name = name;
        this.items = items;
        this.file = file;
    }

    private static void initEncodedStrings() {
        try {
            tableKey = -2699883393026080701L;
            long decKey = tableKey ^ 0xe7667e4a37bbdafeL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (decKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (decKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = EncodedStringTable5.decodeZeta("", (byte) 34, 70);
                        encodedStrings[1] = EncodedStringTable13.decodeEpsilon("", (byte) 34, 69);
                        encodedStrings[2] = EncodedStringTable7.decodeZeta("", (byte) 34, 70);
                        encodedStrings[3] = DescriptorDecoder.decodeZeta("", (byte) 34, 70);
                        encodedStrings[4] = DescriptorStrings.decodeBeta("", (byte) 34, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CredentialTexts.decodeDelta("", (byte) 34, 68);
                        encodedStrings[1] = StringDecoderA.decodeBeta("", (byte) 34, 66);
                        encodedStrings[2] = EncodedStringTable10.decodeDelta("", (byte) 34, 68);
                        encodedStrings[3] = PoolTexts.decodeGamma("", (byte) 34, 67);
                        encodedStrings[4] = DescriptorDecoder.decodeAlpha("", (byte) 34, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStringTable1.decodeDelta("", (byte) 34, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStringTable4.decodeDelta("", (byte) 34, 68);
                        break;
                    }
                }
            }
        } catch (Throwable __exception) {
            throw rethrow(__exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable __exception) throws T {
        throw (T) __exception;
    }

    private static String linkCall0(int p0, long p1) {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(0);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(0, LinkedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(0, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable __exception) {
            throw LinkedCallSite.pass(__exception);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(1);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(1, MethodHandles.lookup().findStatic(ResourceRecord.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException __error) {
                __site = LinkedCallSite.keep(1, null, LinkedCallSite.failure(__error));
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(1, null, __error);
            }
        }
        return (MethodHandle) __site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType callSiteType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkCall1(int p0, long p1) {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(2);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(2, LinkedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(2, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable __exception) {
            throw LinkedCallSite.pass(__exception);
        }
    }

    private static String linkCall2(int p0, long p1) {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(3);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(3, LinkedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(3, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable __exception) {
            throw LinkedCallSite.pass(__exception);
        }
    }

    private static String linkCall3(int p0, long p1) {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(4);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(4, LinkedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(4, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable __exception) {
            throw LinkedCallSite.pass(__exception);
        }
    }

    private static String linkCall4(int p0, long p1) {
        LinkedCallSite __site;
        __site = LinkedCallSite.cells.get(5);
        if (__site == null) {
            try {
                __site = LinkedCallSite.keep(5, LinkedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError __error) {
                __site = LinkedCallSite.keep(5, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable __exception) {
            throw LinkedCallSite.pass(__exception);
        }
    }

    static {
        call0Index = 0 >>> 40 | 0 << -40;
        call0KeyLeft = Long.reverse(-4466957355033554597L);
        call0KeyRight = Long.reverse(-288230376151711744L);
        call1IndexBits = Integer.reverse(-2147483648);
        call1IndexMask = -1 >>> 249 | -1 << -249;
        call1Key = Long.reverse(4468184305669509467L);
        call2Index = 536870912 >>> 124 | 536870912 << -124;
        call2KeyLeft = Long.reverse(-4466957355033554597L);
        call2KeyRight = Long.reverse(-288230376151711744L);
        call3Index = Integer.reverse(-1073741824);
        call3KeyLeft = Long.reverse(-4466957355033554597L);
        call3KeyRight = Long.reverse(-288230376151711744L);
        call4Index = 16384 >>> 108 | 16384 << -108;
        call4KeyLeft = Long.reverse(-4466957355033554597L);
        call4KeyRight = Long.reverse(-288230376151711744L);
        decodedCount = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    private static final class LinkedCallSite {

        static final AtomicReferenceArray<LinkedCallSite> cells;
        final Object value;
        final LinkageError error;

        LinkedCallSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkedCallSite keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkedCallSite(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable uncaught) {
                throw new BootstrapMethodError(uncaught);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable uncaught) {
                throw new BootstrapMethodError(uncaught);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
