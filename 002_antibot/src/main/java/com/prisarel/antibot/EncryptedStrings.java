/*
 * Reads one line from a resource found through the parent of this class's loader, parses it into a
 * ModeKind, and returns null when that resource is absent. The resource name is not stored as
 * plain text: the static initializer sizes a one-slot encrypted table and fills it, then callSite
 * links a call site once and invokes its target with an index and a key, which decrypts the entry
 * and caches the result. CallSiteLinkage keeps the bootstrap handle and the linked call site in a
 * shared two-slot array, so linking runs once and a link failure is thrown again on each later
 * call.
 */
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

public class EncryptedStrings {
    /**
     * Each of these index fields is set to 0 in the static initializer and used as the position in
     * a one-element list, so the lookup always yields the wrapped object itself.
     */
    private static int streamMissingIndex;
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static long cipherKey;
    private static int streamErrorIndex;
    private static long resourceKey;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static int resourceNameIndex = (0 >>> 112) | (0 << -112);
    private static int readerCloseIndex;
    private static int streamCloseIndex;
    private static int readerErrorIndex;

    /**
     * The reader and the stream are closed by hand on both the normal and the exceptional paths,
     * mirroring try-with-resources; an exception that occurs while the reader is open closes the
     * reader first and then the stream in the outer handler.
     */
    @Nullable
    public static ModeKind loadConfig() {
        try {
            InputStream inputStream = EncryptedStrings.class.getClassLoader().getParent()
                    .getResourceAsStream(callSite(resourceNameIndex, cipherKey));
            // Leaving this block means the resource was not found
            readConfig:
            {
                ModeKind mode;
                try {
                    if (inputStream == null) {
                        break readConfig;
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    try {
                        // Only the first line is used; readLine returns null for an empty
                        // resource, and that null is passed to parse unchanged.
                        mode = ModeKind.parse(reader.readLine());
                    } catch (Throwable e) {
                        // With readerErrorIndex at 0 this returns the reader itself, so the test
                        // is only a null check before closing.
                        if (Collections.singletonList(reader).get(readerErrorIndex) != null) {
                            reader.close();
                        }
                        // Rethrown so the outer handler also closes the underlying stream before
                        // the error leaves the method.
                        throw e;
                    }
                    if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                        reader.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(inputStream).get(streamErrorIndex) != null) {
                        inputStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(inputStream).get(streamCloseIndex) != null) {
                    inputStream.close();
                }
                return mode;
            }
            // Control reaches this point only when inputStream is null, so get(0) yields null and
            // nothing is closed.
            if (Collections.singletonList(inputStream).get(streamMissingIndex) != null) {
                inputStream.close();
            }
            return null;
        } catch (IOException e) {
            // IOException from reading or closing is rethrown unchecked, so callers see either a
            // mode, null, or a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    static {
        cipherKey = Long.reverse(6761761441730313889L);
        readerCloseIndex = Integer.reverse(0);
        streamCloseIndex = Integer.reverse(0);
        readerErrorIndex = ((0 >>> 156) | (0 << ~156 + 1)) & ~0;
        streamMissingIndex = Integer.reverse(0);
        streamErrorIndex = Integer.reverse(0);
        // Integer.reverse(Integer.MIN_VALUE) moves the single set bit from position 31 to position
        // 0, giving 1, so both string tables hold exactly one entry.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run after the arrays are allocated, because it writes into
        // encryptedStrings[0].
        initEncryptedStrings();
    }

    /**
     * Builds the call site that callSite links: it finds a static method of this class whose name
     * comes from a one-byte array and whose type comes from a decoded descriptor, then adapts it
     * to the requested type with asType. Any failure is turned into a RuntimeException whose
     * message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStrings.class,
                    new String(new byte[] { 97 },
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA3.decode("", (byte) 5, 66),
                            EncryptedStrings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(
                    ArrayStringDecoder.decode("", (byte) 5, 65) + methodName + ConfigTextDecoder.decode("", (byte) 5, 70) + type.toString(),
                    exception);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrap
    private static String a(int idx, long encKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants before use, so the same encKey must
        // be passed on every call for a given index.
        long finalizedEncKey = encKey ^ 0x52 ^ 0xff8f1ade66ae7e1aL;
        // Decryption happens only the first time an index is requested; later calls return the
        // cached string.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original lookup exception is not attached, so only this message reaches the
                // caller.
                throw new RuntimeException(ListTextDecoder.decode("", (byte) 102, 67));
            }
            byte[] key = new byte[8];
            // Expanded, the index expression is 0 | 0, which is 0, so this writes the most
            // significant byte of the key.
            key[(0 >>> 147) | (0 << ~147 + 1)] = (byte) (finalizedEncKey >>> 56);
            for (int blockIndex = 1; blockIndex < 8; blockIndex++) {
                // Shifting left by blockIndex*8 and then unsigned right by 56 isolates byte
                // blockIndex counted from the top; for blockIndex 1 it takes bits 55 to 48, so the
                // eight bytes are the long in big-endian order.
                key[blockIndex] = (byte) (finalizedEncKey << blockIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV is all zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption and the
            // plaintext is read back as UTF-8.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    private static void initEncryptedStrings() {
        try {
            resourceKey = -8827861842285466648L;
            long finalizedEncKey = resourceKey ^ 0xff8f1ade66ae7e1aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[(0 >>> 106) | (0 << ~106 + 1)] = (byte) (finalizedEncKey >>> 56);
            for (int blockIndex = 1; blockIndex < 8; blockIndex++) {
                key[blockIndex] = (byte) (finalizedEncKey << blockIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // The bound is 1, so the loop runs once with stringIdx 0 and only the first case
            // stores a value.
            for (int stringIdx = ((0 >>> 144) | (0 << -144)); stringIdx < 1; stringIdx++) {
                switch (stringIdx) {
                    case 0:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 61, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = HostTextDecoder.decode("", (byte) 61, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 61, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 61, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions escape a static initializer block without being
            // declared or wrapped.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged whatever
        // its type.
        throw (T) t;
    }

@SuppressWarnings("unchecked")
private static final class CallSiteLinkage {
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
        // compareAndSet installs an entry only if the slot is still empty, so when threads race on
        // first use every caller gets back the single entry that won.
        cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
        return cells.get(index);
    }

    Object get() {
        // A stored failure is thrown again on each access instead of retrying the link.
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Invokes the bootstrap with the lookup, name and type, and accepts the result only if it is a
     * CallSite whose target type equals args[2], the requested type.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            CallSite site = (CallSite) result;
            if (!site.getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            } else {
                Class<?> returnType = (Class<?>) args[2];
                return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(args));
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, defaulting to
     * IncompatibleClassChangeError, and reuses the cause directly when it already is one.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
        if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
        }
        // The cause is the underlying cause when there is one, otherwise the reflective exception
        // itself.
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

    private static String callSite(int value, long key) {
        // The index expression evaluates to 0, the call-site slot.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(((0 >>> 154) | (0 << ~154 + 1)));
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            // invokeExact requires the exact type (int, long)String, which the cast and the
            // argument types supply and which decryptType asked the bootstrap for.
            return ((String) site.getTarget().invokeExact(value, key));
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap method once and caches it in slot 1; a reflective failure is cached as
     * its LinkageError so later calls fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(EncryptedStrings.class,
                        "",
                        bootstrapType());
                linkage = CallSiteLinkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException operation) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(operation));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the signature of a: (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }
}
