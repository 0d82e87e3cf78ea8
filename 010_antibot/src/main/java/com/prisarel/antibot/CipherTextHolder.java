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

public class CipherTextHolder implements BotVerifyState {
    private static long keySeed;
    private static int cipherCount;
    private static long suffixKey;
    private static int prefixIndex = Integer.reverse(0);
    private static String[] cipherTexts;
    private final String text;
    private static long prefixKey = Long.reverse(-1312733015344066591L);
    private static int suffixMask;
    private static int suffixIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int cacheSize;
    private static String[] decoded;

    static {
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(-1312733015344066591L);
        cacheSize = (1024 >>> 41 | 1024 << ~41 + 1) & ~0;
        cipherCount = 1048576 >>> 19 | 1048576 << -19;
        decoded = new String[cacheSize];
        cipherTexts = new String[cipherCount];
        loadCipherTexts();
    }

    // Decrypts the cipher text at the given index once and caches the result.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = seed ^ 7L ^ 0x58dc1aa6914eb9c0L;
        if (CipherTextHolder.decoded[index] == null) {
            Cipher instance = null;
            SecretKeyFactory instance2 = null;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0],StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(ImageConverter.decodeErrorText("", (byte)85, 69));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < array.length; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            CipherTextHolder.decoded[index] = new String(instance.doFinal(Base64.getDecoder().decode(CipherTextHolder.cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return CipherTextHolder.decoded[index];
    }

    private static void loadCipherTexts() {
        try {
            keySeed = -8650642026788023376L;
            final long key = keySeed ^ 0x58dc1aa6914eb9c0L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0],StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0],StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < array.length; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int step = 0; step < n; ++step) {
                switch (step) {
                    case 0: {
                        CipherTextHolder.cipherTexts[0] = ImageConverter.decodePrefixText("", (byte)71, 65);
                        CipherTextHolder.cipherTexts[1] = SuffixText.decode("", (byte)71, 68);
                        break;
                    }
                    case 1: {
                        CipherTextHolder.cipherTexts[0] = AlternatePrefixText.decode("", (byte)71, 69);
                        CipherTextHolder.cipherTexts[1] = AlternateSuffixText.decode("", (byte)71, 65);
                        break;
                    }
                    case 2: {
                        CipherTextHolder.cipherTexts[0] = FallbackPrefixText.decode("", (byte)71, 70);
                        break;
                    }
                    case 4: {
                        CipherTextHolder.cipherTexts[0] = ReservePrefixText.decode("", (byte)71, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Binds a call site to the string decrypting method a(int, long).
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherTextHolder.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("", (byte)13, 65), CipherTextHolder.class.getClassLoader())).asType(methodType));
        }
        catch (Exception cause) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte)13, 65) + s + BootstrapErrorSeparatorText.decode("", (byte)13, 68) + methodType.toString(), cause);
        }
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Generated
    CipherTextHolder(final String text) {
        this.text = text;
    }

    @Generated
    @Override
    public String toString() {
        return prefixSite(CipherTextHolder.prefixIndex, CipherTextHolder.prefixKey) + this.text + suffixSite(CipherTextHolder.suffixIndex & CipherTextHolder.suffixMask, CipherTextHolder.suffixKey);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String prefixSite(final int index, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CipherTextHolder.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String suffixSite(final int index, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept in its own cell once resolved.
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int i, final Object obj, final LinkageError linkageError) {
            return cells.compareAndSet(i, null, new Linkage(obj, linkageError)) ? cells.get(i) : cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
