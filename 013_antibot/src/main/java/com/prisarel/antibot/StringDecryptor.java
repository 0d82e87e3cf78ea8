/*
 * A Packet and PacketHandler of type EMPTY whose write and handle do nothing; its toString returns
 * a string decrypted from a static table. The static initializer sizes the plaintext and
 * ciphertext tables and fills ciphertext slot 0. toString goes through invokeSite, which links a
 * MutableCallSite once through bootstrap to the static method a and stores it in a CallSiteCache
 * cell. The method a Base64-decodes and DES-decrypts the entry and caches the plaintext per index,
 * so the cipher runs at most once per slot in single-threaded use.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class StringDecryptor implements Packet, PacketHandler {

    @Override
    public PacketType getType() {
        return PacketType.EMPTY;
    }

    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means a has not yet decrypted
     * that index.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, which loadStrings fills before any lookup.
     */
    private static String[] encryptedStrings;
    private static int stringIndex = 0>>>(64+58) | 0<<-(64+58) & ~0;
    /**
     * Combined with keyMask by XOR in toString to form the mask passed to a.
     */
    private static long key = Long.reverse(-134804866892005123L);
    private static long seed;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keyMask;

    // Looked up by its name "a" from the bootstrap method.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l;
        byte[] keyBytes;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        // Only the first request for an index does the cipher work; every later call skips
        // straight to the cached value.
        if (StringDecryptor.decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException
                // carrying a message from CipherMessages.decode.
                throw new RuntimeException(CipherMessages.decode("", (byte)94, 68));
            }
            // The 64-bit key material is the caller's mask XORed with 45 and a fixed constant.
            l = mask ^ 45 ^ 0xfbc53970d5e00ca6L;
            keyBytes = new byte[8];
            // Splits the value big-endian: byte 0 is the top eight bits. For i = 1, shifting left
            // by 8 drops byte 0, and the unsigned shift right by 56 leaves the next byte in the
            // low eight bits for the cast.
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stores the UTF-8 plaintext so the return below and any later call read it from the
            // cache.
            StringDecryptor.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return StringDecryptor.decryptedStrings[index];
    }

    static {
        // The field initializers above run first in textual order. The arrays must be allocated
        // before loadStrings writes slot 0; otherwise, class initialization fails with
        // ExceptionInInitializerError.
        keyMask = Long.reverse(-5476377146882523136L);
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = 2 >>> 65 | 2 << ~65 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        StringDecryptor.loadStrings();
    }

    /**
     * Contributes no bytes to the buffer, consistent with getType reporting EMPTY.
     */
    @Override
    public void write(ByteBuf byteBuf, ChunkType chunkType) {
    }

    @Override
    public String toString() {
        // Goes through the cached call site rather than calling a directly, so the first call also
        // performs the linking.
        return invokeSite(stringIndex, key ^ keyMask);
    }

    /**
     * Ignores the incoming buffer entirely.
     */
    @Override
    public void handle(ByteBuf byteBuf, ChunkType chunkType) {
    }

    /**
     * Derives a DES key from the fixed seed in the same big-endian way as a, then fills the
     * ciphertext table inside the same try block.
     */
    private static void loadStrings() {
        long l;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            seed = -4683436539252276097L;
            l = seed ^ 0xfbc53970d5e00ca6L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop visits only index 0, so only the first case assigns.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = StringTable.decode("", (byte)37, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SiteMessages.decodeData("", (byte)37, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringPool.decode("", (byte)37, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringStore.decode("", (byte)37, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, which makes a failure here abort class
            // initialization.
            throw rethrow(throwable);
        }
    }

    /**
     * Because T is erased, the cast is unchecked and the original throwable is thrown as is; the
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that bootstrapType describes. It
     * returns a MutableCallSite whose target is the static method a adapted by asType to the
     * requested type, and on failure reports the requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte)21, 65), StringDecryptor.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(LinkMessages.decode("", (byte)21, 69) + string + SiteMessages.decode("", (byte)21, 68) + methodType.toString(), exception);
        }
    }

    private static String invokeSite(int n, long l) {
        // Cell 0 holds the linked call site, or the error from a failed link.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // Passes stringSiteType as the third argument; site compares the target type
                // against it, and bootstrap has already adapted the target to that same type.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(StringDecryptor.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // Caches a linkage failure as well, so every later call rethrows the same error
                // from get instead of retrying.
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, so the String cast and the
            // primitive argument types must stay as written, or a WrongMethodTypeException
            // follows.
            return (String) ((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the static method matching bootstrapType, looked up on this
        // class.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(StringDecryptor.class, "", StringDecryptor.bootstrapType());
                callSiteCache = CallSiteCache.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Converts reflective failures into the matching LinkageError through failure,
                // then caches that error like a linkage failure.
                LinkageError linkageError = CallSiteCache.failure(reflectiveOperationException);
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        /**
         * Two slots: index 0 for the string call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        /**
         * When non-null, get throws this instead of returning value.
         */
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * The compareAndSet only replaces an empty slot, so when threads race, the first stored
         * entry wins and every caller gets that stored entry rather than its own.
         */
        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return CallSiteCache.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). The result must be a CallSite
         * whose target type equals arguments[2], otherwise a WrongMethodTypeException or
         * ClassCastException is raised; Errors pass through unchanged and anything else is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first, then passes its result
         * through the identity handle for the class in arguments[2], which checks it against that
         * class.
         */
        static Object constant(MethodHandle handle, Object ... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(handle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise, it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
         * back to IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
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

        /**
         * Same unchecked rethrow as rethrow, so invokeSite can propagate whatever the target threw
         * without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
