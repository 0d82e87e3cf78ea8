/*
 * Provides byte-stream helpers and a lookup for resources packaged with the in-memory class
 * loader. The stream helpers all rest on copyStreamChunked, which pumps bytes from an input to an
 * output. readBytes and readAll gather those bytes in memory, and digestHex turns a stream into a
 * hex digest string. Base64 text can be opened as a stream through streamOf and utf8Stream.
 * Error-message text is produced at runtime: encrypted entries are decrypted and cached in a
 * string table filled by the static initializer, and reached through method-handle call sites held
 * in CallSiteLinker cells. The static block must run its steps in order, because the tables it
 * sizes are filled by initStrings.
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EmbeddedResources {
    private static int hexSkip;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static long keySeed;
    private static final int bufferLimit;
    private static int byteMask;
    private static int chunkSize = (268435456 >>> 16 | 268435456 << -16) & ~0;
    private static int digestBufferSize;
    private static int resourcePrefix;
    private static int decryptedCount;
    private static int startIndex;
    private static int zeroIndex;
    private static int endOfStream;
    private static long linkSeed;
    private static int initialBufferSize;
    private static int byteOffset;
    private static int zeroValue;
    private static int allOnesValue;
    private static int hexRadix;
    private static int readOffset;
    private static int writeOffset;
    private static int updateOffset;
    private static int defaultBufferSize;
    private static String[] decryptedStrings;
    private static int firstIndex = (0 >>> 187 | 0 << -187) & ~0;

    /**
     * Uses the buffer size set in the static initializer; neither stream is closed, and the output
     * is flushed once at the end.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        EmbeddedResources.copyStreamChunked(inputStream, outputStream, defaultBufferSize);
    }

    /**
     * The consumer writes through a DataWriter over a DataOutputStream on an in-memory buffer;
     * whatever it wrote is returned as one array.
     */
    public static byte[] toByteArray(Consumer<DataWriter> consumer) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        consumer.accept(new DataWriter(new DataOutputStream(byteArrayOutputStream)));
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The string is first encoded with the given charset and then Base64-decoded, so text that is
     * not valid Base64 fails with the decoder's IllegalArgumentException.
     */
    @CheckReturnValue
    public static ByteArrayInputStream streamOf(String string, Charset charset) {
        return EmbeddedResources.decodeBase64Stream(string.getBytes(charset));
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it to the requested type,
     * and wraps it in a MutableCallSite; any lookup failure becomes a RuntimeException naming the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EmbeddedResources.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(PipelineHelper.decode("", (byte) 72, 69), EmbeddedResources.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoder03.decode("", (byte) 72, 67) + string + StringDecoder12.decode("", (byte) 72, 65) + methodType.toString(), exception);
        }
    }

    /**
     * Works only when this class was loaded by MemClassLoader, and any other loader is rejected
     * with its class name in the message. The plain name is tried first, then the same name with a
     * one-character prefix; null is returned if neither is found.
     */
    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String string) {
        ClassLoader classLoader = EmbeddedResources.class.getClassLoader();
        if (!(classLoader instanceof MemClassLoader)) {
            throw new IllegalArgumentException(EmbeddedResources.linkSite$0(zeroValue & allOnesValue, linkSeed) + classLoader.getClass().getCanonicalName());
        }
        MemClassLoader memClassLoader = (MemClassLoader)classLoader;
        InputStream inputStream = memClassLoader.getInJarResourceAsStream(string);
        if (inputStream == null) {
            inputStream = memClassLoader.getInJarResourceAsStream((char)resourcePrefix + string);
        }
        return inputStream;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the 64-bit key material, so the
        // same index with a different long yields a different key.
        long l2 = l ^ 121L ^ 0xE563ECFD0C6C095DL;
        // Each slot is decrypted at most once; after that the cached string is returned without
        // creating a cipher again.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoder8.decode("", (byte)117, 67));
            }
            // Splits the key long into 8 bytes, most significant first: byte i is bits 63-8i down
            // to 56-8i of the value.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes; the table entry is
            // Base64-decoded before decryption and read as UTF-8 afterwards.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            EmbeddedResources.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @CheckReturnValue
    public static ByteArrayInputStream decodeBase64Stream(byte[] byArray) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(byArray));
    }

    /**
     * The buffer holds n bytes, and each read can fill all of it. Only the count actually read is
     * written, and the loop ends when read returns the end-of-stream value set in the static
     * initializer.
     */
    public static void copyStreamChunked(InputStream inputStream, OutputStream outputStream, int n) throws IOException {
        byte[] byArray = new byte[n];
        int n2;
        while ((n2 = inputStream.read(byArray, readOffset, n)) != endOfStream) {
            outputStream.write(byArray, writeOffset, n2);
        }
        outputStream.flush();
    }

    /**
     * All input is gathered in memory using a chunk of n bytes. The in-memory output is closed on
     * both the normal and the exceptional path, and on failure the original throwable is rethrown
     * unchanged.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream inputStream, int n) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byArray;
        try {
            EmbeddedResources.copyStreamChunked(inputStream, byteArrayOutputStream, n);
            byArray = byteArrayOutputStream.toByteArray();
        }
        catch (Throwable throwable) {
            if (Collections.singletonList(byteArrayOutputStream).get(zeroIndex) != null) {
                byteArrayOutputStream.close();
            }
            throw throwable;
        }
        if (Collections.singletonList(byteArrayOutputStream).get(firstIndex) != null) {
            byteArrayOutputStream.close();
        }
        return byArray;
    }

    /**
     * Reads the stream to its end into the digest, then renders each digest byte as a fixed-width
     * text piece. The mask, offset, radix and skip values come from the static initializer.
     * Reading stops at the first read that returns zero or less.
     */
    public static String digestHex(InputStream inputStream, MessageDigest messageDigest) throws IOException {
        byte[] byArray = new byte[digestBufferSize];
        int n;
        while ((n = inputStream.read(byArray)) > 0) {
            messageDigest.update(byArray, updateOffset, n);
        }
        byte[] byArray2 = messageDigest.digest();
        StringBuilder stringBuilder = new StringBuilder();
        byte[] byArray3 = byArray2;
        int n2 = byArray3.length;
        for (int i = startIndex; i < n2; ++i) {
            byte by = byArray3[i];
            stringBuilder.append(Integer.toString((by & byteMask) + byteOffset, hexRadix).substring(hexSkip));
        }
        return stringBuilder.toString();
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String string) {
        return EmbeddedResources.streamOf(string, StandardCharsets.UTF_8);
    }

    /**
     * Builds the decryption cipher from keySeed and fills the encrypted string table. Because the
     * loop runs only for i equal to 0, case 0 is the only branch that executes and stores slot 0.
     */
    private static void initStrings() {
        try {
            EmbeddedResources.keySeed = -4015605648532481784L;
            // The same constant is XORed into the key in method a, so the two methods derive
            // matching key material from related seeds.
            long l = keySeed ^ 0xE563ECFD0C6C095DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 4: {
                        encryptedStrings[0] = StringDecoder102.decode("", (byte)84, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder06.decode("", (byte)84, 65);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringDecryptorCipher.decode("", (byte)84, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderL.decode("", (byte)84, 68);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows any failure, checked ones included, without wrapping, so it surfaces from
            // the static initializer.
            throw EmbeddedResources.rethrow(throwable);
        }
    }

    /**
     * Delegates to readBytes with the chunk size held in the static field.
     */
    @CheckReturnValue
    public static byte[] readAll(InputStream inputStream) throws IOException {
        return EmbeddedResources.readBytes(inputStream, chunkSize);
    }

    /**
     * The unchecked cast to T lets a checked exception leave without being declared or wrapped.
     * The method always throws, and the RuntimeException return type only lets callers write
     * "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Resolves the string through a lazily linked call site built by the bootstrap method.
    private static String linkSite$0(int n, long l) {
        // Cell 0 caches the linked call site, or the LinkageError from linking it, so linking is
        // attempted once and later calls reuse the same outcome.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(EmbeddedResources.linkHandle$0(), MethodHandles.lookup(), "", EmbeddedResources.linkSiteType$1()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to match (int, long)String exactly, and
            // CallSiteLinker.site has already checked this against linkSiteType$1.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap-shaped method. Reflective lookup failures are
     * turned into the matching LinkageError and cached too, so every later call rethrows the same
     * error.
     */
    private static MethodHandle linkHandle$0() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EmbeddedResources.class, "", EmbeddedResources.linkHandleType$0()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }

    /**
     * Matches the (Lookup, String, MethodType)Object shape of the bootstrap method above.
     */
    private static MethodType linkHandleType$0() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int, long)String shape is checked against the call site target in CallSiteLinker.site
     * and is also required by invokeExact in linkSite$0.
     */
    private static MethodType linkSiteType$1() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    static {
        // Every field value here is computed from a bit expression, and the methods above read
        // these fields at run time instead of fixed literals.
        zeroIndex = Integer.reverse(0);
        defaultBufferSize = Integer.reverse(524288);
        readOffset = 0 >>> 102 | 0 << ~102 + 1;
        endOfStream = (-1 >>> 73 | -1 << ~73 + 1) & ~0;
        writeOffset = Integer.reverse(0);
        digestBufferSize = Integer.reverse(262144);
        updateOffset = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        startIndex = 0 >>> 114 | 0 << ~114 + 1;
        byteMask = 4177920 >>> 46 | 4177920 << ~46 + 1;
        byteOffset = Integer.reverse(8388608);
        hexRadix = 134217728 >>> 87 | 134217728 << -87;
        hexSkip = Integer.reverse(Integer.MIN_VALUE);
        zeroValue = Integer.reverse(0);
        allOnesValue = Integer.reverse(-1);
        linkSeed = Long.reverse(-8170984875884699117L);
        resourcePrefix = 1577058304 >>> 89 | 1577058304 << ~89 + 1;
        decryptedCount = (256 >>> 136 | 256 << -136) & ~0;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        initialBufferSize = 4194304 >>> 106 | 4194304 << -106;
        // Both tables are sized before initStrings runs, because it writes into encryptedStrings
        // and would fail on a null array.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        EmbeddedResources.initStrings();
        // The final field is assigned last, after initStrings has completed.
        bufferLimit = initialBufferSize;
    }

    /**
     * Holds one lazily computed link result, either a value or a LinkageError, in one of two
     * shared slots.
     */
    private static final class CallSiteLinker {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first stored result win when threads race. The method
         * returns whatever the slot holds afterwards, so all callers see the same outcome.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return (CallSiteLinker)cells.get(n);
        }

        /**
         * A stored error is thrown again on every call, which matches how a failed link keeps
         * failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with the given arguments. The result must be a CallSite, and its
         * target type must equal argument 2, the requested MethodType. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is passed through an identity handle for the class in argument 2,
         * so a value of another type fails there.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError cause that is already present. Otherwise the exception type picks
         * the error, and later checks override earlier ones, with IncompatibleClassChangeError as
         * the default. The cause is set to the original cause, or to the exception itself when it
         * has none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast technique as the outer rethrow, passing failures from the
         * linked target on without wrapping them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
