/*
 * Holds a byte array together with an int kind and an optional Throwable, and renders them through
 * toString using text fragments produced at run time. The static initializer fills encodedStrings
 * with Base64 text, and a decrypts entries from it. The decryptSite methods reach a through call
 * sites that bootstrapCallSite creates and that CallSiteCache stores in a shared
 * AtomicReferenceArray. Each decryptSite method links its call site on first use and reuses it
 * afterwards, so a linkage failure is remembered and rethrown on every later call. Decrypted
 * fragments are cached in decodedStrings by table index.
 */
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class EncryptedText {

    /**
     * Stored as passed in; getRawBytes returns this same array, so changes a caller makes to it
     * show up here and in toString.
     */
    private final byte[] rawBytes;
    private final int kind;
    private final Throwable failure;
    /**
     * flagA and flagB are read only through their lowest bit, in isFlagged.
     */
    private static int flagA = Integer.rotateLeft(0, 64);
    private static int flagB = Integer.reverse(-2147483648);
    private static int seedA = Integer.reverse(0);
    private static long maskA = Long.reverse(7214022813401451476L);
    private static long keyA = Long.reverse(3314649325744685056L);
    private static int seedB = Integer.rotateRight((1 << 19), 147);
    private static long keyE = Long.reverse(7214022813401451476L);
    private static long keyB = Long.reverse(3314649325744685056L);
    private static int seedC = Integer.reverse((1 << 30));
    private static long keyC = Long.reverse(5340525368415325140L);
    private static int seedD = Integer.reverse(-(1 << 30));
    private static long keyD = Long.reverse(5340525368415325140L);
    private static int decodedTableSize = Integer.reverse(1 << 29);
    private static int encodedTableSize = Integer.reverse(1 << 29);
    /**
     * Lazily filled cache of decrypted text, indexed like encodedStrings; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decodedStrings = new String[decodedTableSize];
    private static String[] encodedStrings = new String[encodedTableSize];
    private static long cipherKey;
    static {
        // Must run before any toString call, since a decrypts entries of encodedStrings.
        initEncodedStrings();
    }

    public EncryptedText(byte[] rawBytes, int kind) {
        this(rawBytes, kind, null);
    }

    public byte[] getRawBytes() {
        return rawBytes; //byte array
    }

    /**
     * Bootstrap for the decryptSite call sites: finds a static method of this class with a
     * one-byte name, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose message
     * carries the site name and type.
     */
    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedText.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.descriptor("", (byte)11, 65), EncryptedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageTexts.prefix("", (byte)11, 69) + name + LinkDetailTexts.separator("", (byte)11, 66) + type.toString(), e);
        }
    }

    /**
     * Sets cipherKey, derives an 8-byte key from it and initializes a cipher in decrypt mode with
     * an all-zero 8-byte IV, then fills encodedStrings. Any Throwable is rethrown unchecked, so a
     * failure here fails class initialization.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = 3157544916961900582L;
            long seed = cipherKey ^ 0x3e59852329d405d5L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the bytes of seed from most to least significant; for a seed
            // of 0x0102030405060708 they are 01 through 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << (i*8)) >>> 56);
            }
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key = keyFactory.generateSecret(keySpec);
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);
            // With n fixed at 1 the loop body runs once, for i = 0, so case 0 fills slots 0 to 3.
            int i=0; for (int n = 1; i < n; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = EntryTexts.opening("", (byte)15, 67);
                        encodedStrings[1] = LabelTexts.label("", (byte)15, 66);
                        encodedStrings[2] = CaptionTexts.caption("", (byte)15, 66);
                        encodedStrings[3] = NoticeTexts.notice("", (byte)15, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = PromptTexts.prompt("", (byte)15, 66);
                        encodedStrings[1] = StatusTexts.status("", (byte)15, 65);
                        encodedStrings[2] = NoticeTexts.hint("", (byte)15, 67);
                        encodedStrings[3] = EntryTexts.closing("", (byte)15, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DetailTexts.detail("", (byte)15, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = SummaryTexts.summary("", (byte)15, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw EncryptedText.<RuntimeException>rethrow(throwable);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches table entry i.
    private static String a(int i, long n) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed mixes the call-site long with fixed constants, so the second argument
        // decides which key decrypts entry i.
        long seed = n ^ 0x74L ^ 0x3e59852329d405d5L;

        String string = decodedStrings[i];
        // Only the first request for an index decrypts; later calls return the cached string.
        if (string == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cipher lookup failure is reported unchecked, while key, init and doFinal
                // failures propagate as the declared checked exceptions.
                throw new RuntimeException(CipherErrorTexts.unavailable("", (byte)17, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((seed << (j*8)) >>> 56);
            }
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key = keyFactory.generateSecret(keySpec);
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);
            // Entry i is Base64-decoded before decryption, and the plaintext bytes are read as
            // UTF-8.
            String string2 = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
            decodedStrings[i] = string2;
            string = string2;
        }
        return string;
    }

    public int getKind() {
        return kind; //int
    }

    @Override
    public String toString() {
        // Each of the four fragments comes from its own call site; the int and long arguments pick
        // the table entry and the key seed passed on to a.
        return EncryptedText.decryptSite0(seedA, (maskA ^ keyA)) + Arrays.toString(this.getRawBytes()) + EncryptedText.decryptSite1(seedB, (keyE ^ keyB)) + this.getKind() + EncryptedText.decryptSite2(seedC, keyC) + this.getFailure() + EncryptedText.decryptSite3(seedD, keyD);
    }

    public Throwable getFailure() {
        return this.failure; //exception
    }

    public boolean isFlagged() {
        // Kind 0 reads the low bit of flagA; any other kind reads the low bit of flagB.
        return this.kind != 0 ? (flagB & 1) != 0 : (flagA & 1) != 0;
    }

    public EncryptedText(byte[] rawBytes, int kind, Throwable throwable) {
        this.rawBytes = rawBytes;
        this.kind = kind;
        this.failure = throwable;
    }

    /**
     * Returns null when no bytes were given; otherwise decodes them as UTF-8, replacing malformed
     * sequences rather than raising an error.
     */
    public String asString() {
        if (this.rawBytes == null) {
            return null;
        }
        return new String(this.rawBytes, StandardCharsets.UTF_8);
    }

    /**
     * Throws any Throwable, checked or not, without wrapping: the cast to T is erased, and the
     * declared return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int n, long l) {
        // Slot 0 of cells belongs to this site; slots 2 to 4 belong to the other decryptSite
        // methods and slot 1 to the bootstrap handle.
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(EncryptedText.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", EncryptedText.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A stored error is rethrown by get on every later call instead of the link being
                // retried.
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which matches decryptType
            // and the type checked in CallSiteCache.site.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves and caches the handle to the bootstrap method. A reflective failure is converted to
     * a matching LinkageError so it can be stored and rethrown like a link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(EncryptedText.class, "", EncryptedText.bootstrapType()), null);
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
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static String decryptSite1(int n, long l) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(EncryptedText.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", EncryptedText.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite2(int n, long l) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(EncryptedText.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", EncryptedText.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite3(int n, long l) {
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(EncryptedText.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", EncryptedText.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * One immutable cell per call site, holding either the linked value or the LinkageError that
     * prevented linking.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first cell stored for a slot; when threads race, all of them
            // return that same cell.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type. It accepts the result only if
         * it is a CallSite whose target type equals the requested type, arrobject[2]. Errors pass
         * through unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arrobject) {
            try {
                Object object = methodHandle.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite)object).getTarget();
                if (!target.type().equals(arrobject[2])) {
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
         * Requires a handle with at least two parameters and a Lookup first. It invokes the handle
         * and passes the result through an identity handle of the class in arrobject[2], which
         * casts the result to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... arrobject) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else maps to IncompatibleClassChangeError, with the
         * original cause or exception attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decryptSite methods for failures of
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
