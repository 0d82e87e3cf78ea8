/*
 * Holds an integer-array tag in a binary tag format. It reads and writes the array as an int
 * length followed by that many ints, and it compares and hashes by the array's contents. Its name,
 * suffix, description and read-error prefix are not plain text. Each comes from a private helper
 * that links a call site once through a bootstrap handle, caches it in a shared five-slot table,
 * and calls its target with an index and a key. The static initializer sets those indices and keys
 * and fills the ciphertext table, so it must finish before any text helper runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.MessageCipher;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.ChatStringsB;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder42;
import com.prisarel.antibot.StringDecoder11;

import java.io.IOException;
import java.util.Arrays;

/**
 * The array is shared, not copied: the constructor keeps the caller's reference, and the getters
 * hand the same array back. A change made through any of them shows up in write, equals, hashCode
 * and getSuffix.
 */
public class IntArrayData extends NbtTag {

    private static long hashKeyB;
    private static int formatId;
    private static int overflowResult;
    private static int maskB;
    private static int writeStart;
    private static long linkKeyA;
    /**
     * Cache for decrypted text, one slot per index; a null slot means a() has not decrypted that
     * index yet.
     */
    private static String[] decodedStrings;
    private static long maskKey;
    public final int[] values;
    private static int encodedCount4;
    private static long describeKeyA;
    private static long keySeed;
    private static long describeKeyB;
    private static int readStart;
    private static int decodedCount;
    private static int describeIndex;
    private static int unequalResult;
    /**
     * Base64 ciphertexts, indexed like decodedStrings; initStrings fills them and a() decrypts
     * them on demand.
     */
    private static String[] encodedStrings5;
    private static int linkIndex;
    private static long hashKeyA;
    private static int skipUnit;
    private static int fitsResult;
    private static int equalResult;
    private static int maskA;
    private static long linkKeyB;
    private static int hashIndex;

    static {
        readStart = 0;
        linkKeyA = Long.reverse(-2594073385365405696L);
        writeStart = 0;
        linkIndex = 0;
        // Bytes per int in the stream; skipInts multiplies the stored count by this.
        skipUnit = 4;
        // getSuffix passes maskA & maskB, which is 1 & -1 = 1, as its text index.
        maskA = 1;
        maskB = -1;
        // The link, hash and describe key pairs use the same two reversed constants, only swapped.
        // XOR does not depend on order, so errorPrefix, getName and getDescription all pass the
        // same key.
        linkKeyB = Long.reverse(-7042590119247485953L);
        maskKey = Long.reverse(4774855302972695551L);
        hashIndex = 2;
        hashKeyA = Long.reverse(-7042590119247485953L);
        hashKeyB = Long.reverse(-2594073385365405696L);
        describeIndex = 3;
        describeKeyA = Long.reverse(-7042590119247485953L);
        describeKeyB = Long.reverse(-2594073385365405696L);
        formatId = 11;
        // These flags are read with & 1, so 1 yields true and 0 yields false in hasFlag and
        // equals.
        fitsResult = 1;
        overflowResult = 0;
        equalResult = 1;
        unequalResult = 0;
        // Both string tables get four slots, and the indices passed to the text helpers (0 to 3)
        // must stay below that.
        decodedCount = 4;
        encodedCount4 = 4;
        decodedStrings = new String[decodedCount];
        encodedStrings5 = new String[encodedCount4];
        // Runs last, because it writes into encodedStrings5, which must already be allocated.
        initStrings();
    }

    @Override
    public int hashCode() {
        // Content-based, to match equals: two tags with equal arrays hash alike.
        return Arrays.hashCode(values);
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this up by its name.
    private static String a(int index, long key) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The XORed value supplies the eight DES key bytes, so each index decrypts correctly only
        // with the key its caller passes.
        key = key ^ 0x3BL ^ 0xddad1db6a708c041L;
        if (decodedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherH.decodeMessage("", (byte) 60, 68));
            }
            // Splits the long into bytes, most significant first. For example, 0x0102030405060708
            // gives bytes 01 through 08, since (key << 8j) >>> 56 isolates byte j.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a fixed eight-byte IV.
            cipher.init(2, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, reads the result as UTF-8 and
            // caches it, so later calls skip the cipher work.
            decodedStrings[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings5[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the dynamically linked string call sites.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Wraps the looked-up static method in a MutableCallSite after asType adapts it to the
            // requested type. The link helpers later check that type against linkedType.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(IntArrayData.class, new String(new byte[]{(byte) 0x61}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoderE.decodeValue("", (byte) 82, 69), IntArrayData.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, which identifies the call
            // site that could not be linked.
            throw new RuntimeException(StringDecoderA4.decodeMessage("", (byte) 82, 68) + name + ErrorMessageDecoder.decodeText("", (byte) 82, 65) + type.toString(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The ternary covers the whole condition: true for the same instance, or for any
        // IntArrayData (subclasses included) whose array has equal contents.
        return this == obj || ((obj instanceof IntArrayData) && Arrays.equals(((IntArrayData) obj).values, values)) ? (equalResult & 1) != 0 : (unequalResult & 1) != 0;
    }

    private static void initStrings() {
        try {
            keySeed = -15822171610955143L;
            // Uses the same XOR constant as a(), so both derive their DES keys the same way.
            long key = keySeed ^ 0xddad1db6a708c041L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            for (int i = 0, count = 1; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Fills all four ciphertext slots that a() decrypts later.
                        encodedStrings5[0] = StringDecoderA3.decodeString("", (byte) 92, 66);
                        encodedStrings5[1] = StringDecoder11.decodeChars("", (byte) 92, 67);
                        encodedStrings5[2] = StringDecoderD.decodeString("", (byte) 92, 66);
                        encodedStrings5[3] = MessageCipher.decodeString("", (byte) 92, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings5[0] = ChatStringsB.decodeString("", (byte) 92, 66);
                        encodedStrings5[1] = ChatStringsB.decodeString("", (byte) 92, 66);
                        encodedStrings5[2] = StringDecoder42.decodeValue("", (byte) 92, 69);
                        encodedStrings5[3] = DescriptorDecoder.decodeData("", (byte) 92, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings5[0] = StringDecoderA3.decodeText("", (byte) 92, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings5[0] = StringCipherH.decodeMessage("", (byte) 92, 68);
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw rethrowUnchecked(th);
        }
    }

    @Override
    public int[] getIntArray() {
        return values;
    }

    /**
     * Format: a four-byte length, then that many ints. A negative length becomes an IOException,
     * which the handler below turns into an error tag.
     */
    public static NbtTag read(java.io.DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Negative int array length: " + length);
            }
            // Starts with at most 1024 slots, so a large declared length does not allocate the
            // whole array before the data has arrived.
            int[] vals = new int[Math.min(length, 1024)];
            for (int index = readStart; index < length; index++) {
                if (index >= vals.length) {
                    // Doubles the array, capped at length. For example, length 3000 grows 1024 →
                    // 2048 → 3000; the long arithmetic keeps the doubling from overflowing int.
                    vals = Arrays.copyOf(vals, (int) Math.min((long) length, (long) vals.length * 2));
                }
                vals[index] = in.readInt();
            }
            return new IntArrayData(vals);
        } catch (IOException ex) {
            // Any IOException, including a stream that ends partway through, becomes an
            // EncodedStrings tag holding the error prefix plus the exception message. The caller
            // gets this tag instead of an exception.
            return new EncodedStrings(errorPrefix(linkIndex, linkKeyB ^ linkKeyA) + ex.getMessage());
        }
    }

    @Override
    public String getSuffix() {
        // Appends the element count to the text for index 1. For example, a five-element array
        // yields that text followed by "5".
        return suffixText(maskA & maskB, maskKey) + values.length;
    }

    static void skipInts(java.io.DataInputStream in) {
        try {
            // Skips the stored count times four bytes without reading values. Failures are
            // silently dropped, and skipBytes may skip fewer bytes than asked.
            in.skipBytes(in.readInt() * skipUnit);
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean hasFlag(int length) {
        // True when the array holds at least the given number of elements. For example, with four
        // elements, hasFlag(4) is true and hasFlag(5) is false.
        return values.length >= length ? (fitsResult & 1) != 0 : (overflowResult & 1) != 0;
    }

    public IntArrayData(int[] values) {
        this.values = values;
    }

    public int[] getValues() {
        return values;
    }

    @Override
    public void write(java.io.DataOutputStream out) throws IOException {
        // Writes the layout that read expects: the length first, then each int in order.
        out.writeInt(values.length);
        for (int index = writeStart; index < values.length; index++) {
            out.writeInt(values[index]);
        }
    }

    @Override
    public int[] identityIntArray(int[] vals) {
        // Ignores its argument and returns the tag's own shared array.
        return values;
    }

    @Override
    public String getName() {
        // Index 2 with the shared key; getDescription uses index 3 with the same key.
        return nameText(hashIndex, hashKeyA ^ hashKeyB);
    }

    @Override
    public int getId() {
        return formatId;
    }

    public String getDescription() {
        return descriptionText(describeIndex, describeKeyA ^ describeKeyB);
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, so checked exceptions
     * escape without a throws clause. The return type lets callers write throw
     * rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String errorPrefix(int index, long key) {
        // Slot 0 caches this helper's call site. The first call links it, and a failed link is
        // stored too, so later calls rethrow the same LinkageError instead of retrying.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
            try {
                Object site = CallSiteLinkage.link(bootstrapHandle(), caller, "", linkedType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which linkedType and the String
            // cast supply.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle that all four text helpers share.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The static method must match bootstrapType exactly, that is (Lookup, String,
                // MethodType)Object, or lookup fails.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(IntArrayData.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures are turned into the matching LinkageError, so that callers
                // handle only one error family.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static java.lang.invoke.MethodType linkedType() {
        Class<?>[] parameters = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    private static String suffixText(int index, long key) {
        // Same lazy link-and-cache scheme as errorPrefix, using slot 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
            try {
                Object site = CallSiteLinkage.link(bootstrapHandle(), caller, "", linkedType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String nameText(int index, long key) {
        // Same scheme, using slot 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
            try {
                Object site = CallSiteLinkage.link(bootstrapHandle(), caller, "", linkedType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String descriptionText(int index, long key) {
        // Same scheme, using slot 4.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
            try {
                Object site = CallSiteLinkage.link(bootstrapHandle(), caller, "", linkedType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    // Holds each lazily linked call site, or the error its linkage failed with.
    private static final class CallSiteLinkage {

        /**
         * Five slots: 0 is the error prefix, 1 the bootstrap handle, 2 the suffix, 3 the name and
         * 4 the description.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins, and reading the slot back hands a thread that lost a race the
            // stored winner instead of its own result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every access, never replaced by a later attempt.
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType. The result must be a CallSite whose target has
         * exactly that type. Errors propagate as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object link(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first. It
                // then casts its result through an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned directly. Otherwise the later instanceof checks
            // replace the IncompatibleClassChangeError default, and the cause is set to the
            // underlying cause or the exception itself.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used when a linked target call fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
