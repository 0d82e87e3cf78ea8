package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceStrings {
    private static String[] encodedStrings;
    private static int resourceIndex = (0 >>> 210 | 0 << ~210 + 1) & ~0;
    private static int cacheSize;
    // All list indices below are 0, so the singleton lists only test their element for null.
    private static int streamCloseIndex;
    private static int readerErrorIndex;
    private static int nullStreamIndex;
    private static int readerCloseIndex;
    private static long resourceKeyMask;
    private static long seed;
    private static int resourceFlag;
    private static int encodedCount;
    private static int streamErrorIndex;
    private static String[] decodedStrings;
    private static long resourceKey = Long.reverse(2059429906202105438L);

    static {
        resourceKeyMask = Long.reverse(4899916394579099648L);
        resourceFlag = 2 >>> 193 | 2 << ~193 + 1;
        readerCloseIndex = 0 >>> 77 | 0 << ~77 + 1;
        streamCloseIndex = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        readerErrorIndex = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        nullStreamIndex = Integer.reverse(0);
        streamErrorIndex = Integer.reverse(0);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    // Bootstrap of the call site that resolves decrypted strings.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ResourceStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyedTextDecoder.decodeDescriptor("",
                    (byte) 10, 67), ResourceStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(KeyedTextDecoder.decodeMessage("",
                    (byte) 10, 66) + name + MethodTypeDecoder.decode("", (byte) 10, 70)
                    + type.toString(), e);
        }
    }

    @Nullable
    public static ResourceLine readResourceLine() {
        try {
            InputStream stream = StreamUtils.findResource(decryptSite(resourceIndex, resourceKey ^ resourceKeyMask),
                    resourceFlag != 0);
            if (stream == null) {
                if (Collections.singletonList(stream).get(nullStreamIndex) != null) {
                    stream.close();
                }
                return null;
            }
            ResourceLine line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                try {
                    line = ResourceLine.of(reader.readLine());
                } catch (Throwable e) {
                    if (Collections.singletonList(reader).get(readerErrorIndex) != null) {
                        reader.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                    reader.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(streamErrorIndex) != null) {
                    stream.close();
                }
                throw e;
            }
            if (Collections.singletonList(stream).get(streamCloseIndex) != null) {
                stream.close();
            }
            return line;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void initStrings() {
        try {
            seed = 8820440029635094840L;
            long key = seed ^ 0x52fa2661e9d549fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = TextTable.decode("",
                                (byte) 5, 68);
                        break;
                    case 1:
                        encodedStrings[0] = TextCodec.decode("",
                                (byte) 5, 67);
                        break;
                    case 2:
                        encodedStrings[0] = AddressFilter.decode("",
                                (byte) 5, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageSender.decode("",
                                (byte) 5, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x22L ^ 0x52fa2661e9d549fL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CryptoMessages.decode("",
                        (byte) 91, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
                        .findStatic(ResourceStrings.class, "", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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
