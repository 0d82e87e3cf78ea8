/*
 * Holds a header, footer, list of lines and an optional path, and builds toString from them
 * interleaved with five text pieces kept only as Base64 ciphertext. Each piece is fetched by a
 * decryptPart helper, which on first use links a MutableCallSite through bootstrap and then
 * invokes its target with an (int index, long key) pair. The method a, which has that (int, long)
 * to String shape, unmasks the key, decrypts encryptedStrings[index] and caches the text in
 * decodedCache. The static initializer must allocate both arrays and fill encryptedStrings before
 * any piece is requested, and linkage results, failures included, are cached per slot in
 * CallSiteLinkage.cells.
 */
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

public class EncodedMessage {

    /**
     * Plaintext cache parallel to encryptedStrings: a null slot means that index has not been
     * decrypted yet, and a filled slot is returned as is on later calls.
     */
    private static String[] decodedCache;
    /**
     * Sizes decodedCache in the static block; every index passed to a must be below it.
     */
    private static int decodedCount = (-2147483646 >>> 255 | -2147483646 << -255) & ~0;
    /**
     * Sizes encryptedStrings; loadEncryptedStrings writes slots 0 to 4, so this count must be at
     * least five.
     */
    private static int encryptedCount = (640 >>> 71 | 640 << ~71 + 1) & ~0;
    private static String[] encryptedStrings;
    /**
     * Assigned inside loadEncryptedStrings and XORed there with a constant to form the key bytes.
     */
    private static long cipherKey;
    private final String header;
    private final String footer;
    private final List<String> lines;
    @Nullable
    private final Path path;
    /**
     * Index and key pairs handed to the decryptPart helpers by toString, one pair per text piece;
     * some indexes are ANDed and some keys XORed with a mask field at the call before use.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static long prefixKey = Long.reverse(2219597586410892979L);
    private static int afterHeaderIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long afterHeaderKey = Long.reverse(2219597586410892979L);
    private static int afterFooterIndex = Integer.reverse(1073741824);
    private static int afterFooterMask = (-1 >>> 107 | -1 << -107) & ~0;
    private static long afterFooterKey = Long.reverse(2219597586410892979L);
    private static int afterLinesIndex = 768 >>> 200 | 768 << ~200 + 1;
    private static long afterLinesKey = Long.reverse(-806821363182080333L);
    private static long afterLinesKeyMask = Long.reverse(-1585267068834414592L);
    private static int suffixIndex = Integer.reverse(536870912);
    private static int suffixMask = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
    private static long suffixKey = Long.reverse(2219597586410892979L);

    static {
        // Static initializers run in textual order, so decodedCount and encryptedCount are already
        // set here, and the arrays exist before loadEncryptedStrings stores into encryptedStrings.
        decodedCache = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    /**
     * Stores every argument by reference with no null check, so later changes to the caller's
     * lines list show up in getLines and toString.
     */
    public EncodedMessage(String header, String footer, List<String> lines, @Nullable Path path) {
        this.header = header;
        this.footer = footer;
        this.lines = lines;
        this.path = path;
    }

    /**
     * Bootstrap for the decryptPart call sites: finds a static method of this class by a name
     * built from a one-byte array and a descriptor from BootstrapDescriptors, adapts it with
     * asType to the requested type and wraps it in a MutableCallSite. The lookup comes from
     * MethodHandles.lookup() inside this class, so it can reach private methods.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic((Class)EncodedMessage.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString((String)BootstrapDescriptors.decode("", (byte) 94, 69), (ClassLoader)EncodedMessage.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type; site then wraps it in BootstrapMethodError.
            throw new RuntimeException(BootstrapErrors.decode("", (byte) 94, 70) + name + BootstrapErrorParts.decode("", (byte) 94, 69) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        // A null path is appended as the text null, and lines uses the list's own toString; each
        // piece is decrypted only the first time its index is used, after which decodedCache
        // supplies it.
        return EncodedMessage.decryptPart0(prefixIndex, prefixKey) + this.getHeader() + EncodedMessage.decryptPart1(afterHeaderIndex, afterHeaderKey) + this.getFooter() + EncodedMessage.decryptPart2(afterFooterIndex & afterFooterMask, afterFooterKey) + this.getLines() + EncodedMessage.decryptPart3(afterLinesIndex, afterLinesKey ^ afterLinesKeyMask) + this.getPath() + EncodedMessage.decryptPart4(suffixIndex & suffixMask, suffixKey);
    }

    public List<String> getLines() {
        return this.lines;
    }

    public String getHeader() {
        return this.header;
    }

    public String getFooter() {
        return this.footer;
    }

    // Decrypts and caches the table entry at the given index; linked by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x57 and a fixed constant, so callers pass a masked value
        // and only the unmasked result becomes key bytes.
        key = key ^ 0x57L ^ 0x3E16730F63863A6CL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // If either lookup fails, its cause is dropped and a RuntimeException with a message
            // from CipherMessages is thrown instead.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherMessages.decodeError("", (byte) 39, 69));
            }
            // Splits the long into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56, so a key of 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the factory,
            // with an eight-byte IV.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A malformed entry surfaces as IllegalArgumentException from the Base64 decoder or as
            // BadPaddingException from doFinal; the plaintext is read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Called once from the static block; any Throwable raised here is rethrown unchecked, so class
     * initialization fails and the class cannot be used.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherKey = -3641254523934493905L;
            // Forms key bytes exactly as a does, using the same XOR constant.
            long key = cipherKey ^ 0x3E16730F63863A6CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[keyBytes.length]));
            // With rounds set to 1 the loop runs once and takes case 0, which fills slots 0
            // through 4.
            int rounds = 1;
            block8: for (int i = 0; i < rounds; ++i) {
                switch (i) {
                    case 0: {
                        EncodedMessage.encryptedStrings[0] = EntryStore.decode("", (byte) 87, 67);
                        EncodedMessage.encryptedStrings[1] = EntrySource.decode("", (byte) 87, 70);
                        EncodedMessage.encryptedStrings[2] = EntryPool.decode("", (byte) 87, 68);
                        EncodedMessage.encryptedStrings[3] = EntryVault.decode("", (byte) 87, 65);
                        EncodedMessage.encryptedStrings[4] = CipherMessages.decodeEntry("", (byte) 87, 70);
                        continue block8;
                    }
                    case 1: {
                        EncodedMessage.encryptedStrings[0] = CipherMessages.decodeEntry("", (byte) 87, 70);
                        EncodedMessage.encryptedStrings[1] = EntryBank.decode("", (byte) 87, 68);
                        EncodedMessage.encryptedStrings[2] = EntryCache.decode("", (byte) 87, 70);
                        EncodedMessage.encryptedStrings[3] = EntryArchive.decode("", (byte) 87, 70);
                        EncodedMessage.encryptedStrings[4] = EntryStore.decodeAlternate("", (byte) 87, 65);
                        continue block8;
                    }
                    case 2: {
                        EncodedMessage.encryptedStrings[0] = EntryLedger.decode("", (byte) 87, 67);
                        continue block8;
                    }
                    case 4: {
                        EncodedMessage.encryptedStrings[0] = EntryDepot.decode("", (byte) 87, 66);
                    }
                }
            }
        } catch (Throwable thrown) {
            // From class initialization the JVM wraps a non-Error exception in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Nullable
    public Path getPath() {
        return this.path;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged while the compiler
     * treats it as unchecked; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fetches the first toString piece through the call site cached in slot 0. On first use it
     * builds the site from site and bootstrapHandle, and keep stores it with compareAndSet, so
     * racing threads all end up with the same stored cell. A LinkageError is cached as well, so
     * later calls rethrow it from get without retrying.
     */
    private static String decryptPart0(int n, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object object = CallSiteLinkage.site(EncodedMessage.bootstrapHandle(), MethodHandles.lookup(), "", EncodedMessage.decryptType());
                linkage = CallSiteLinkage.keep(0, object, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)linkage.get()).getTarget();
            // invokeExact requires the call to be exactly (int, long) to String; the String cast
            // and primitive arguments give that shape, and site has already checked the target
            // type against decryptType.
            return (String)methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            // Rethrows whatever the target throws, including checked cipher exceptions, without
            // wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves and caches in slot 1 a handle to the static method of type bootstrapType; each
     * decryptPart helper calls this before building its own site. A ReflectiveOperationException
     * is turned into a matching LinkageError by failure, and either kind of failure is cached and
     * rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                Object obj = MethodHandles.lookup().findStatic((Class)EncodedMessage.class, "", EncodedMessage.bootstrapType());
                linkage = CallSiteLinkage.keep(1, obj, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return, as the
     * findStatic lookup in bootstrapHandle requires.
     */
    private static MethodType bootstrapType() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * The (int, long) to String type the call sites expose; it matches a's parameters and return
     * type.
     */
    private static MethodType decryptType() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Same linkage as decryptPart0 but in slot 2; slot 1 holds the bootstrap handle, and each
     * piece gets its own call site.
     */
    private static String decryptPart1(int n, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object object = CallSiteLinkage.site(EncodedMessage.bootstrapHandle(), MethodHandles.lookup(), "", EncodedMessage.decryptType());
                linkage = CallSiteLinkage.keep(2, object, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)linkage.get()).getTarget();
            return (String)methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern in slot 3, used for the piece after the footer.
     */
    private static String decryptPart2(int n, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object object = CallSiteLinkage.site(EncodedMessage.bootstrapHandle(), MethodHandles.lookup(), "", EncodedMessage.decryptType());
                linkage = CallSiteLinkage.keep(3, object, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)linkage.get()).getTarget();
            return (String)methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern in slot 4, used for the piece after the lines.
     */
    private static String decryptPart3(int n, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object object = CallSiteLinkage.site(EncodedMessage.bootstrapHandle(), MethodHandles.lookup(), "", EncodedMessage.decryptType());
                linkage = CallSiteLinkage.keep(4, object, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)linkage.get()).getTarget();
            return (String)methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern in slot 5, used for the final piece.
     */
    private static String decryptPart4(int n, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object object = CallSiteLinkage.site(EncodedMessage.bootstrapHandle(), MethodHandles.lookup(), "", EncodedMessage.decryptType());
                linkage = CallSiteLinkage.keep(5, object, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)linkage.get()).getTarget();
            return (String)methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One cached linkage result per slot: either a value, a call site or a method handle, or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Six slots: 0 and 2 to 5 for the decryptPart call sites, 1 for the bootstrap handle; null
         * means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet only fills an empty slot, so if another thread stored first, the new
            // cell is discarded and the stored one is returned.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return (CallSiteLinkage)cells.get(n);
        }

        Object get() {
            // A cached error is thrown again on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts the result only if it
         * is a CallSite whose target type equals the requested type in objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite) {
                    if (((CallSite)object).getTarget().type().equals(objectArray[2])) {
                        return object;
                    }
                    // These RuntimeExceptions are caught below and wrapped in
                    // BootstrapMethodError, a LinkageError, which the decryptPart helpers then
                    // cache.
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only handles with at least two parameters and a Lookup first; the result goes
         * through MethodHandles.identity for the class in objectArray[2], which casts it to that
         * class or unboxes it for a primitive class. Other handles fail with BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object object = methodHandle.invokeWithArguments(objectArray);
                    return MethodHandles.identity((Class)((Class)objectArray[2])).invoke(object);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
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
            // The cause becomes the exception's own cause if present, else the exception itself;
            // initCause succeeds because the message-only constructors leave the cause unset.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decryptPart helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
