/*
 * Provides stream helpers: reading a stream fully into a byte array, Base64 decoding into a
 * stream, hex-encoded digests, and loading resources through the MemClassLoader that defined this
 * class. It also holds a private string-decryption path. The static block sets every numeric
 * constant and key, then fills encryptedStrings. decryptStringSite lazily builds a MutableCallSite
 * through bootstrapHandle and bootstrap, caches it, and invokes its target. That target, a,
 * DES-decrypts a Base64 entry and memoizes it in stringCache. CallSiteCache keeps the call site in
 * slot 0 and the bootstrap handle in slot 1, or the LinkageError raised while creating either one.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedResources {

    /**
     * Reads the stream until its end in chunks of bufferSize, which is 4096 unless changed. The
     * input stream is not closed here.
     */
    @CheckReturnValue
    public static byte[] readAllBytes(InputStream in) throws IOException {
        return readAllBytesWithSize(in, bufferSize);
    }

    @CheckReturnValue
    public static byte[] readAllBytesWithSize(InputStream in, int bufferSize) throws IOException {
        // Closing a ByteArrayOutputStream has no effect, so the array from toByteArray stays valid
        // after the try block.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            copyStreamWithBuffer(in, baos, bufferSize);
            return baos.toByteArray();
        }
    }

    /**
     * useParentLoader picks the lookup path: zero, its value after the static block, selects the
     * in-jar lookup, and any other value selects the parent loader.
     */
    @CheckReturnValue
    public static @Nullable InputStream getResourceStream(String name) {
        return getResourceStreamWithParent(name, useParentLoader != 0);
    }

    @CheckReturnValue
    public static @Nullable InputStream getResourceStreamWithParent(String name, boolean modern) {
        ClassLoader classLoader = EncryptedResources.class.getClassLoader();
        // Works only when this class was defined by a MemClassLoader. Otherwise it fails with an
        // IllegalArgumentException whose message is a decrypted string followed by the loader's
        // class name.
        if (!(classLoader instanceof MemClassLoader)) {
            throw new IllegalArgumentException(decryptStringSite(siteArgument, keyHigh ^ keyLow) + classLoader.getClass().getCanonicalName());
        }

        MemClassLoader memClassLoader = (MemClassLoader) classLoader;
        InputStream in;
        if (modern) {
            in = memClassLoader.getParentLoader().getResourceAsStream(name);
        } else {
            in = memClassLoader.getInJarResourceAsStream(name);
        }
        // On a miss the name is retried with one extra leading character, from resourcePrefixCode
        // on the parent path or inJarPrefixCode on the in-jar path. If that also misses, null is
        // returned.
        if (in == null) {
            if (modern) {
                in = memClassLoader.getParentLoader().getResourceAsStream((char)resourcePrefixCode + name);
            } else {
                in = memClassLoader.getInJarResourceAsStream((char)inJarPrefixCode + name);
            }
        }
        return in;
    }

    /**
     * Runs the action on a PacketWriter over a DataOutputStream backed by an in-memory buffer,
     * then returns the bytes that reached that buffer.
     */
    public static byte[] writeWithDataStream(Consumer<PacketWriter> action) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(baos);
        PacketWriter packetWriter = new PacketWriter(dataOutput);
        action.accept(packetWriter);
        return baos.toByteArray();
    }

    @CheckReturnValue
    public static ByteArrayInputStream getDecodedStream(String base64) {
        return encodeToDecodedStream(base64, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodeToDecodedStream(String base64, Charset charset) {
        return base64DecodeStream(base64.getBytes(charset));
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64DecodeStream(byte[] array) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(array));
    }

    /**
     * Writes only the count actually read each time, stops when read returns eofValue (-1), then
     * flushes out. Neither stream is closed. bufferSize must be positive: with zero, read keeps
     * returning 0 and eofValue is never reached.
     */
    public static void copyStreamWithBuffer(InputStream in, OutputStream out, int bufferSize) throws IOException {
        int read;
        byte[] buffer = new byte[bufferSize];
        while ((read = in.read(buffer, readOffset, bufferSize)) != eofValue) {
            out.write(buffer, writeOffset, read);
        }
        out.flush();
    }

    public static void copyStreamDefault(InputStream in, OutputStream out) throws IOException {
        copyStreamWithBuffer(in, out, defaultBufferSize);
    }

    /**
     * Feeds the stream into the digest in chunks of digestBufferSize (8192), stopping at the first
     * read that returns 0 or -1. It then hex-encodes the digest in lowercase, two characters per
     * byte.
     */
    public static String digestToHex(InputStream inputStream, MessageDigest digest) throws IOException {
        byte[] arrayOfByte1 = new byte[digestBufferSize];
        int i;
        while ((i = inputStream.read(arrayOfByte1)) > 0)
            digest.update(arrayOfByte1, zeroOffset, i);
        // digest() also resets the MessageDigest, so the same instance can be reused after this
        // call.
        byte[] arrayOfByte2 = digest.digest();
        StringBuilder stringBuilder1 = new StringBuilder();
        // Adding hexByteBias (256) to the unsigned byte forces a three-digit hex string, and
        // hexSkipLength cuts its leading 1. For 0x0a this gives 266, "10a", "0a"; for 0xff it
        // gives 511, "1ff", "ff".
        for (byte b : arrayOfByte2)
            stringBuilder1.append(Integer.toString((b & byteMask) + hexByteBias, hexRadix).substring(hexSkipLength));
        return stringBuilder1.toString();
    }

    /**
     * Bootstrap for the string call site. It adapts the found static method with asType, so the
     * site's type equals the requested type. Any lookup or adaptation failure becomes a
     * RuntimeException whose message includes name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // links the call site to the static method named "a"
            return new MutableCallSite(lookup.findStatic(EncryptedResources.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)48, 70), EncryptedResources.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecryptor3.decrypt("", (byte)48, 67) + name + StringDecryptor2.decrypt("", (byte)48, 66) + type.toString(), exception);
        }
    }

    /**
     * Set at its declaration, which runs before the static block, unlike the fields below.
     */
    private static int bufferSize = 4096;

    /**
     * Final, so it is assigned exactly once, at the end of the static block, from
     * resourceCapacity.
     */
    private static final int bufferCapacity;

    private static int defaultBufferSize;

    private static int readOffset;

    private static int writeOffset;

    private static int eofValue;

    private static int zeroOffset;

    private static int digestBufferSize;

    private static int byteMask;

    private static int hexByteBias;

    private static int hexRadix;

    private static int hexSkipLength;

    private static int useParentLoader;

    /**
     * Character codes prepended on a resource-lookup retry, one for each lookup path.
     */
    private static int resourcePrefixCode;

    private static int inJarPrefixCode;

    /**
     * Index of the string used in the loader-error message; it is passed to decryptStringSite with
     * keyHigh ^ keyLow as the seed.
     */
    private static int siteArgument;

    private static long keyHigh;

    private static long keyLow;

    /**
     * Seed for the static block's key; it is XORed with a fixed constant before its bytes are
     * taken.
     */
    private static long keySeed;

    private static int resourceCapacity;

    /**
     * Lengths of stringCache and encryptedStrings; any index passed to a must be below them.
     */
    private static int cacheSlots;

    private static int stringTableSize;

    /**
     * Plaintexts memoized by a, one per index; null marks a slot not yet decrypted.
     */
    private static String[] stringCache;

    private static String[] encryptedStrings;

    static {
        defaultBufferSize = 4096;
        readOffset = 0;
        eofValue = -1;
        writeOffset = 0;
        zeroOffset = 0;
        digestBufferSize = 8192;
        byteMask = 255;
        hexByteBias = 256;
        hexRadix = 16;
        hexSkipLength = 1;
        useParentLoader = 0;
        resourcePrefixCode = 47;
        inJarPrefixCode = 47;
        siteArgument = 0;
        keyHigh = Long.reverse(2072926460532244368L);
        keyLow = Long.reverse(-7493989779944505344L);
        resourceCapacity = 4096;
        cacheSlots = 1;
        stringTableSize = 1;
        // The arrays are created only after cacheSlots and stringTableSize are set, so each gets
        // one slot.
        stringCache = new String[cacheSlots];
        encryptedStrings = new String[stringTableSize];
        {
            try {
                keySeed = 719469489254638392L;
                long l = keySeed ^ 0x347D50046F7AB2C9L;
                final byte[] arrayOfByte1 = {};
                final Cipher cipher = Cipher.getInstance(new String(arrayOfByte1, StandardCharsets.UTF_8));
                final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(arrayOfByte1, StandardCharsets.UTF_8));
                final long l2 = l;
                // The eight key bytes are taken big-endian from l2: for l2 = 0x0102030405060708
                // the bytes are 1 through 8.
                final byte[] arrayOfByte2 = new byte[8];
                arrayOfByte2[0] = ((byte)(int)(l2 >>> 56L));
                for (int n = 1; n < 8; n++) {
                    arrayOfByte2[n] = ((byte)(int)(l2 << n * 8 >>> 56L));
                }
                final SecretKey generateSecret = secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte2));
                final byte[] arrayOfByte3 = new byte[8];
                // Eight zero bytes as the IV, the same as in a.
                final IvParameterSpec params = new IvParameterSpec(arrayOfByte3);
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, generateSecret, params);
                int offset = 1;
                // With offset at 1, the loop body runs once, for n2 = 0, and fills
                // encryptedStrings[0].
                for (int n2 = 0; n2 < offset; ++n2) {
                    switch (n2) {
                        case 0: {
                            encryptedStrings[0] = StringDecoder.decode("", (byte) 71, 65);
                            break;
                        }
                        case 1: {
                            encryptedStrings[0] = TextDecoder.decode("", (byte) 71, 68);
                            break;
                        }
                        case 2: {
                            encryptedStrings[0] = ConstantDecoder.decode("", (byte) 71, 66);
                            break;
                        }
                        case 4: {
                            encryptedStrings[0] = StringDecryptor2.decode("", (byte) 71, 65);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Throwable t) {
                // Any failure, checked or not, leaves through sneakyThrow. Class initialization
                // then fails, and later uses of the class get NoClassDefFoundError.
                throw sneakyThrow(t);
            }
        }
        // Reached only when the try block completes.
        bufferCapacity = resourceCapacity;
    }

    /**
     * Slot 0 is filled on first use. A creation failure is cached as a LinkageError too, so every
     * later call rethrows that same error instead of retrying.
     */
    private static String decryptStringSite(int paramIndex, long paramSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Two threads may both build a site here; keep's compareAndSet stores only the
                // first, and both callers then use it.
                cache = CallSiteCache.keep(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The
            // (String) cast and the int and long parameters supply that type; any mismatch throws
            // WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(paramIndex, paramSeed);
        } catch (Throwable throwable) {
            // Checked throwables from the target pass through unwrapped.
            throw CallSiteCache.sneakyThrow(throwable);
        }
    }

    /**
     * Finds the static bootstrap handle of type (Lookup, String, MethodType)Object and caches it
     * in slot 1. A ReflectiveOperationException is stored as the matching LinkageError, built by
     * toLinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedResources.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(reflectiveOperationException));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        // If the lookup failed, this throws the cached error on every call.
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type of the call site's target. It is passed to the bootstrap as the requested type, and
     * createSite checks the target against it.
     */
    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Derives a DES key from paramSeed, decrypts the Base64 entry encryptedStrings[paramIndex] and
     * memoizes the UTF-8 plaintext. A filled slot returns before any cipher work. A failure to
     * obtain the cipher or key factory becomes a RuntimeException with a decrypted message.
     */
    private static String a(int paramIndex, long paramSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes in 25 and the static block's constant before the key bytes are taken.
        long l = paramSeed ^ 25L ^ 0x347D50046F7AB2C9L;
        if (stringCache[paramIndex] != null)
            return (String)stringCache[paramIndex];
        Cipher cipher = null;
        SecretKeyFactory secretKeyFactory = null;
        try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecryptor3.decrypt("", (byte)119, 67));
        }
        byte[] arrayOfByte = new byte[8];
        // Same big-endian byte split as in the static block.
        arrayOfByte[0] = (byte)(int)(l >>> 56L);
        for (int i = 1; i < 8; i++)
            arrayOfByte[i] = (byte)(int)(l << 8 * i >>> 56L);
        DESKeySpec dESKeySpec = new DESKeySpec(arrayOfByte);
        SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
        cipher.init(2, secretKey, ivParameterSpec);
        // If doFinal throws, for example BadPaddingException for a wrong key, the slot stays null
        // and the next call decrypts again.
        stringCache[paramIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[paramIndex])), StandardCharsets.UTF_8);
        return (String)stringCache[paramIndex];
    }

    /**
     * Rethrows paramT unchanged. T is inferred as an unchecked type, so checked throwables need no
     * throws clause. The RuntimeException return type lets callers write throw sneakyThrow(t) and
     * end that path for the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramT) throws T {
        throw (T)paramT;
    }

    /**
     * Holds either a value or the LinkageError raised while making it. cells stores one holder per
     * slot: 0 for the call site and 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object paramObject, LinkageError paramLinkageError) {
            this.value = paramObject;
            this.error = paramLinkageError;
        }

        /**
         * compareAndSet fills only an empty slot, so the first holder stored wins and later ones
         * are dropped. The returned holder is whatever is in the slot, possibly another thread's.
         */
        static CallSiteCache keep(int paramInt, Object paramObject, LinkageError paramLinkageError) {
            cells.compareAndSet(paramInt, null, new CallSiteCache(paramObject, paramLinkageError));
            return (CallSiteCache) cells.get(paramInt);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the third argument. A failed check, like any other non-Error throwable, leaves
         * wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object createSite(MethodHandle paramMethodHandle, Object... paramVarArgs) {
            try {
                Object callSite = paramMethodHandle.invokeWithArguments(paramVarArgs);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                CallSite cs = (CallSite) callSite;
                if (!cs.getTarget().type().equals(paramVarArgs[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap must take at least two parameters, with Lookup first. Its result goes
         * through an identity handle for the class in the third argument, which casts it to that
         * class. Failures are wrapped as in createSite.
         */
        static Object createConstant(MethodHandle paramMethodHandle, Object... paramVarArgs) {
            try {
                if (paramMethodHandle.type().parameterCount() < 2 || paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException paramReflectiveOperationException) {
            if (paramReflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) paramReflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
            if (paramReflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
            // The cause is the original cause, or the exception itself when it has none.
            linkageError.initCause((paramReflectiveOperationException.getCause() == null) ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer sneakyThrow, used by decryptStringSite.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramT) throws T {
            throw (T)paramT;
        }
    }
}
