/*
 * Keeps a fixed-size ring of JoinAttempt records: record either bumps the count of the entry just
 * before nextIndex when the same name arrives again or writes a new timestamped entry, size counts
 * filled slots, entryAt reads backwards from the newest, and snapshot copies entries in that
 * order. The exception texts in entryAt come from helper methods that each link a call site once
 * through bootstrap and keep it in a CallSiteLinkage cell. The linked target decrypts a Base64
 * text from cipherCache into plainCache. The static initializer must allocate both caches and run
 * initCipherStrings before any message is requested. Every public method that touches the ring is
 * synchronized on the instance.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MessageCache {

    static int baseCount = (0 >>> 86 | 0 << ~86 + 1) & ~0;
    /**
     * Decrypted texts, indexed like cipherCache; a null slot means that index has not been
     * decrypted yet, and a() fills it on first use.
     */
    static String[] plainCache;

    static int emptySize = Integer.reverse(0);
    static int cipherCapacity = (64 >>> 68 | 64 << -68) & ~0;
    /**
     * Each key and mask pair is XORed at its call site in entryAt to form the long argument handed
     * to a message helper.
     */
    static long boundsInfixKey = Long.reverse(2290463605475137581L);
    static long boundsInfixMask = Long.reverse(-6196953087261802496L);
    /**
     * Reassigned to the same value in initCipherStrings before its key is derived.
     */
    static long cipherKey = -5468932483552996360L;

    /**
     * Base64 cipher texts that a() decrypts on demand; initCipherStrings fills them during class
     * initialization.
     */
    static String[] cipherCache;

    static int negativeIndexId = Integer.reverse(0);
    static int boundsPrefixIdMask = Integer.reverse(-1);
    static long boundsSuffixKey = Long.reverse(2290463605475137581L);
    static long boundsSuffixMask = Long.reverse(-6196953087261802496L);
    static int boundsPrefixId = Integer.reverse(Integer.MIN_VALUE);
    static int boundsInfixId = (16 >>> 227 | 16 << -227) & ~0;
    static int boundsSuffixId = Integer.reverse(-1073741824);
    static int entryFlags = 4 >>> 98 | 4 << ~98 + 1;
    static int startIndex = (0 >>> 93 | 0 << ~93 + 1) & ~0;
    static int startOffset = Integer.reverse(0);
    static long negativeIndexMask = Long.reverse(-6196953087261802496L);
    static int indexBase = Integer.reverse(Integer.MIN_VALUE);
    static int cipherLimit = (1310720 >>> 177 | 1310720 << ~177 + 1) & ~0;
    static long boundsPrefixKey = Long.reverse(-5347641362545223635L);
    static long negativeIndexKey = Long.reverse(2290463605475137581L);

    /**
     * The array length comes from size(). Because this method holds the instance lock, record
     * cannot add an entry between that call and the entryAt reads, so the length and the copied
     * slots agree.
     */
    public synchronized JoinAttempt[] snapshot() {
        int size = size();
        JoinAttempt[] attempts = new JoinAttempt[size];
        for (int i = startOffset; i < size; i++) {
            attempts[i] = entryAt(i);
        }
        return attempts;
    }

    /**
     * Both exception messages are assembled from the message helpers plus the offending offset,
     * and in the upper case also the ring length.
     */
    public synchronized JoinAttempt entryAt(int offset) {
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException(
                    negativeIndexMessage(negativeIndexId, negativeIndexKey ^ negativeIndexMask) + offset);
        } else if (offset > entries.length) {
            throw new ArrayIndexOutOfBoundsException(
                    boundsPrefixMessage(boundsPrefixId & boundsPrefixIdMask, boundsPrefixKey) + offset
                            + boundsInfixMessage(boundsInfixId, boundsInfixKey ^ boundsInfixMask) + entries.length
                            + boundsSuffixMessage(boundsSuffixId, boundsSuffixKey ^ boundsSuffixMask)
            );
        }

        // Offset 0 is the newest entry; older ones are read backwards, wrapping around the ring.
        int index = nextIndex - indexBase - offset;
        // A negative index wraps around: with a ring of length 8 and a computed index of -2, slot
        // 6 is read.
        return index >= 0 ? entries[index] : entries[entries.length + index];
    }

    /**
     * Resolves a static method of this class by a name built from bytes and a type from a restored
     * descriptor, then adapts it with asType so the target has exactly the requested type, which
     * CallSiteLinkage.link checks. Any failure is rethrown as a RuntimeException carrying the
     * method name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MessageCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.restore("", (byte) 105, 65), MessageCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 105, 67) + method + MessageFragments.unmask("", (byte) 105, 66) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with two constants before use; the second constant is the same one
        // initCipherStrings applies to cipherKey.
        key ^= 0x55L;
        key ^= 0x8c136808eb446e3bL;

        // Each index is decrypted at most once; later calls return the cached string.
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory becomes an unchecked
                // exception, so callers see no checked error for it.
                throw new RuntimeException(ExceptionStrings.decrypt("", (byte) 120, 68));
            }
            // Splits the long into eight big-endian bytes: byte 0 is the top eight bits, and byte
            // i is taken by shifting left i*8 and keeping the top eight bits. For
            // 0x0102030405060708 the bytes are 01 through 08.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DESKeySpec uses the first eight bytes of keyData,
            // and the IV is eight bytes long.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherCache[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    /**
     * Builds a decrypting cipher the same way a() does, then fills cipherCache. Any throwable,
     * checked or not, leaves through rethrow unchanged.
     */
    static void initCipherStrings() {
        try {
            cipherKey = -5468932483552996360L;
            long key = cipherKey ^ 0x8c136808eb446e3bL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With count set to 1, only case 0 runs, and it fills slots 0 to 3.
            int count = 1;

            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        cipherCache[0] = EncodedStrings.resolve("", (byte) 56, 70);
                        cipherCache[1] = CipherTexts.decode("", (byte) 56, 67);
                        cipherCache[2] = MessageFragments.decrypt("", (byte) 56, 68);
                        cipherCache[3] = EncodedStrings.decode("", (byte) 56, 67);
                        break;
                    case 1:
                        cipherCache[0] = PackedStrings.resolve("", (byte) 56, 70);
                        cipherCache[1] = ScrambledStrings.unscramble("", (byte) 56, 69);
                        cipherCache[2] = MaskedStrings.decode("", (byte) 56, 67);
                        cipherCache[3] = ScrambledStrings.decrypt("", (byte) 56, 68);
                        break;
                    case 2:
                        cipherCache[0] = HiddenStrings.resolve("", (byte) 56, 70);
                        break;
                    case 4:
                        cipherCache[0] = ObscuredStrings.resolve("", (byte) 56, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            // Passes the original throwable on without wrapping it, so a failure here surfaces as
            // the class-initialization error.
            throw rethrow(t);
        }
    }

    /**
     * Ring storage whose length is set once in the constructor from cipherLimit.
     */
    final JoinAttempt[] entries;
    // Slot after the newest entry in the ring.
    volatile int nextIndex;

    /**
     * Sets the length of plainCache, which bounds the indexes a() may be given.
     */
    static int plainCapacity = Integer.reverse(536870912);
    static int indexStep = Integer.reverse(Integer.MIN_VALUE);
    static int duplicateResult = (0 >>> 0 | 0 << -0) & ~0;
    static int resultFlag = Integer.reverse(Integer.MIN_VALUE);

    static {
        plainCache = new String[plainCapacity];
        cipherCache = new String[cipherCapacity];
        initCipherStrings();
    }


    static int lastOffset = 262144 >>> 18 | 262144 << -18;
    static int probeStart = 0 >>> 81 | 0 << ~81 + 1;
    static int probeOffset = (268435456 >>> 156 | 268435456 << ~156 + 1) & ~0;
    static int loopStart = Integer.reverse(0);

    public MessageCache() {
        // Every instance gets a ring of the same length, because cipherLimit is static.
        entries = new JoinAttempt[MessageCache.cipherLimit];
    }

    /**
     * Compares against the slot just before nextIndex, or against a slot counted back from the end
     * of the array when nextIndex is 0. A matching name only increments that entry and returns a
     * value derived from duplicateResult, so a run of identical names occupies one slot.
     */
    public synchronized boolean record(String key) {
        JoinAttempt previous = entries[(nextIndex == 0 ? entries.length : nextIndex) - lastOffset];
        if (previous != null && previous.getName().equals(key)) {
            previous.increment();
            return duplicateResult != 0;
        }

        // nextIndex is advanced before the write. When writeIndex has reached the array end, the
        // write moves to startIndex and nextIndex is recomputed from there, which makes the ring
        // wrap.
        int writeIndex = nextIndex;
        nextIndex = writeIndex + indexStep;
        if (writeIndex >= entries.length) {
            writeIndex = startIndex;
            nextIndex = writeIndex + indexStep;
        }

        // Each new entry records the current epoch milliseconds, the name, and entryFlags; the
        // return value is derived from resultFlag.
        entries[writeIndex] = new JoinAttempt(Instant.now().toEpochMilli(), key, entryFlags);
        return resultFlag != 0;
    }

    /**
     * The two probes are shortcuts: an empty first probe slot gives emptySize, and a filled slot
     * near the end gives the full length. Otherwise the method counts leading non-null slots. This
     * relies on record filling the ring front to back with no gaps until it wraps.
     */
    public synchronized int size() {
        if (entries[probeStart] == null) {
            return emptySize;
        }
        if (entries[entries.length - probeOffset] != null) {
            return entries.length;
        }

        int size = baseCount;
        JoinAttempt[] current = this.entries;
        int length = current.length;
        for (int i = loopStart; i < length && current[i] != null; i++) {
            ++size;
        }
        return size;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as-is, even a checked one. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle with decodeType. A
     * LinkageError is stored in the cell instead, so every later call rethrows that same error
     * without retrying.
     */
    private static String negativeIndexMessage( int argument, long argument2) {
        CallSiteLinkage entry = CallSiteLinkage.cells
                .get(0);
        if (entry == null) {
            try {

                entry = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage
                                .link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        decodeType()),
                        null);

            } catch (LinkageError linkageFailure) {

                entry = CallSiteLinkage.keep(0, null, linkageFailure);

            }

        }

        try {

            // invokeExact needs the exact (int, long) String type, which link already verified
            // against decodeType.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(argument, argument2);

        } catch (Throwable thrown) {

            throw CallSiteLinkage.pass(thrown);

        }

    }
    /**
     * One stored outcome per slot, holding either a linked value or the LinkageError that linking
     * produced. Cell 1 holds the bootstrap handle, and cells 0, 2, 3 and 4 hold the message call
     * sites.
     */
    private static final class CallSiteLinkage {

        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>
                cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first record stored for an id, so threads that race
            // here all read back and use the same winner.
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is thrown again on every access rather than being replaced by a new link
         * attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals the requested type. Errors pass through unchanged, and every other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object link(java.lang.invoke.MethodHandle bootstrap,
                           java.lang.invoke.MethodHandles.Lookup callerLookup,
                           String methodName, java.lang.invoke.MethodType requestedType) {

            try {

                Object linked = bootstrap.invokeWithArguments(
                        callerLookup, methodName, requestedType);

                if (!(linked instanceof java.lang.invoke.CallSite)) {

                    throw new ClassCastException();

                }

                if (!((java.lang.invoke.CallSite) linked).getTarget().type().equals(requestedType)) {

                    throw new java.lang.invoke.WrongMethodTypeException();

                }

                return linked;

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Rejects a bootstrap with fewer than two parameters or with a first parameter other than
         * Lookup. It then casts the result to constantType through an identity handle, so a result
         * of the wrong type fails during the invoke.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap,
                               java.lang.invoke.MethodHandles.Lookup callerLookup,
                               String constantName, Class<?> constantType) {

            try {

                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                Object result = bootstrap.invokeWithArguments(callerLookup, constantName, constantType);

                return java.lang.invoke.MethodHandles.identity(constantType).invoke(result);

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
         * directly; otherwise IncompatibleClassChangeError is the default, replaced for access,
         * missing-method and missing-field failures. The cause becomes the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {

            if (failure.getCause() instanceof LinkageError) {

                return (LinkageError) failure.getCause();

            }

            LinkageError translated = new IncompatibleClassChangeError(failure.getMessage());

            if (failure instanceof IllegalAccessException) {

                translated = new IllegalAccessError(failure.getMessage());

            }

            if (failure instanceof NoSuchMethodException) {

                translated = new NoSuchMethodError(failure.getMessage());

            }

            if (failure instanceof NoSuchFieldException) {

                translated = new NoSuchFieldError(failure.getMessage());

            }

            translated.initCause(failure.getCause() == null ? failure : failure.getCause());

            return translated;

        }

        /**
         * Same erased-cast rethrow as the outer class's rethrow, kept inside the nested class for
         * the message helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {

            throw (T) failure;

        }

    }
    /**
     * Resolves the bootstrap method once and caches the outcome in cell 1. A reflective failure is
     * stored after translation by CallSiteLinkage.failure, so a later get() throws a LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {

        CallSiteLinkage record = CallSiteLinkage.cells.get(1);

        if (record == null) {

            try {

                record = CallSiteLinkage.keep(
                        1,
                        java.lang.invoke.MethodHandles.lookup()
                                .findStatic(MessageCache.class, "", bootstrapType()),
                        null);

            } catch (ReflectiveOperationException failure) {

                record = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));

            } catch (LinkageError failure) {

                record = CallSiteLinkage.keep(1, null, failure);

            }

        }

        return (java.lang.invoke.MethodHandle) record.get();

    }

    /**
     * The (Lookup, String, MethodType) Object shape matches the signature of bootstrap.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class
        };

        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long) String shape matches a() and the exact type the message helpers invoke.
     */
    private static java.lang.invoke.MethodType decodeType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                int.class,
                long.class
        };

        return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same pattern as negativeIndexMessage, using cell 2.
     */
    private static String boundsPrefixMessage( int argument, long argument2) {
        CallSiteLinkage entry = CallSiteLinkage.cells
                .get(2);
        if (entry == null) {
            try {

                entry = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage
                                .link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        decodeType()),
                        null);

            } catch (LinkageError linkageFailure) {

                entry = CallSiteLinkage.keep(2, null, linkageFailure);

            }

        }

        try {

            return (String) ((CallSite) entry.get()).getTarget().invokeExact(argument, argument2);

        } catch (Throwable thrown) {

            throw CallSiteLinkage.pass(thrown);

        }

    }


    /**
     * Same pattern as negativeIndexMessage, using cell 3.
     */
    private static String boundsInfixMessage( int argument, long argument2) {
        CallSiteLinkage entry = CallSiteLinkage.cells
                .get(3);
        if (entry == null) {
            try {

                entry = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage
                                .link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        decodeType()),
                        null);

            } catch (LinkageError linkageFailure) {

                entry = CallSiteLinkage.keep(3, null, linkageFailure);

            }

        }

        try {

            return (String) ((CallSite) entry.get()).getTarget().invokeExact(argument, argument2);

        } catch (Throwable thrown) {

            throw CallSiteLinkage.pass(thrown);

        }

    }


    /**
     * Same pattern as negativeIndexMessage, using cell 4.
     */
    private static String boundsSuffixMessage( int argument, long argument2) {
        CallSiteLinkage entry = CallSiteLinkage.cells
                .get(4);
        if (entry == null) {
            try {

                entry = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage
                                .link(bootstrapHandle(), MethodHandles.lookup(), "",
                                        decodeType()),
                        null);

            } catch (LinkageError linkageFailure) {

                entry = CallSiteLinkage.keep(4, null, linkageFailure);

            }

        }

        try {

            return (String) ((CallSite) entry.get()).getTarget().invokeExact(argument, argument2);

        } catch (Throwable thrown) {

            throw CallSiteLinkage.pass(thrown);

        }

    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        // The key and mode arguments are never read; the result is the reference passed in.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        // The key and mode arguments are never read here either.
        return text;
    }
}
