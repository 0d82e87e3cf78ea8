package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NetworkAddressHolder implements IpAddress {
    private static int encryptedStringCount;

    private static int mask;

    private static int tag;

    private static int decryptedCount;

    private static long obfuscationKeyHigh;

    private static long seed;

    private static long desKeySeed;

    private static String[] encryptedStrings;

    private static long obfuscationKeyLow;

    private static int selector = 0 >>> 20 | 0 << ~20 + 1;

    private static String[] decryptedStrings;

    private final byte[] addressBytes;

    @lombok.Generated
    public byte[] getAddressData() {
        return this.addressBytes;
    }

    static {
        obfuscationKeyHigh = Long.reverse(-5867767357811800051L);
        obfuscationKeyLow = Long.reverse(-8070450532247928832L);
        tag = Integer.reverse(Integer.MIN_VALUE);
        mask = (-1 >>> 5 | -1 << ~5 + 1) & ~0;
        seed = Long.reverse(4508526183649822733L);
        decryptedCount = Integer.reverse(1073741824);
        encryptedStringCount = 1 >>> 95 | 1 << -95;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    @Override
    public byte[] getAddressBytes() {
        return this.addressBytes;
    }

    // Links a call site to the string decryption method, which is resolved by name.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NetworkAddressHolder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsA.decode("", (byte)18, 68), NetworkAddressHolder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder2.decode("", (byte)18, 68) + name + CredentialTexts.decode("", (byte)18, 65) + type.toString(), ex);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long mixedKey = key ^ 9L ^ 0x8fa9f9241df52f64L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(EncodedStringsK.decode("", (byte)44, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(mixedKey << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(this.addressBytes);
    }

    @Override
    public void write(final ByteBuf buf, final int values) {
        ByteBufStrings.writeByteArray(buf, this.addressBytes);
    }

    @Override
    public void read(final ByteBuf buf, final int values) {
    }

    @lombok.Generated
    @Override
    public String toString() {
        return decryptFirst(selector, obfuscationKeyHigh ^ obfuscationKeyLow) + Arrays.toString(this.getAddressData()) + decryptSecond(tag & mask, seed);
    }

    @lombok.Generated
    NetworkAddressHolder(final byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    private static void initStrings() {
        try {
            desKeySeed = -5759119711434339979L;
            final long diversifier = desKeySeed ^ 0x8fa9f9241df52f64L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(diversifier >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(diversifier << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int count = 1, i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = EncodedStringsK.decode("", (byte)76, 69);
                        encryptedStrings[1] = StringCipherG.decode("", (byte)76, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = DescriptorDecoder2.entry("", (byte)76, 65);
                        encryptedStrings[1] = StringCipherI.decode("", (byte)76, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStringTable3.decode("", (byte)76, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ConnectionTexts.decode("", (byte)76, 70);
                        break;
                    }
                }
            }
        }
        catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decryptFirst(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)callSiteCache.get();
        try {
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NetworkAddressHolder.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        int n = 0;
        classArray[n] = MethodHandles.Lookup.class;
        classArray[n = n + 1] = String.class;
        classArray[n + 1] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class[2];
        int n = 0;
        classArray[n] = Integer.TYPE;
        classArray[n = n + 1 & 2 + 1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptSecond(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)callSiteCache.get();
        try {
            return (String)callSite.getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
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

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
