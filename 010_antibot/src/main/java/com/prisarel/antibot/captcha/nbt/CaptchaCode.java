/*
 * Represents a captcha code as a CaptchaPacket2 that carries one string value, compares and hashes
 * by that value, and round-trips it through DataOutputStream.writeUTF and DataInputStream.readUTF.
 * Its fixed texts (type name, value prefix, hint, read-error prefix and a fallback value) are not
 * stored as literals. Each accessor passes an int and a long to a lazily linked call site whose
 * target is the static method a, which DES-decrypts a Base64 entry of encodedTable and caches the
 * plaintext in decodedCache. The static initializer fills encodedTable before any accessor can
 * run. CallSiteLinkage keeps each linked site, or its linkage error, in a shared atomic array, so
 * only the first stored link per slot is ever used.
 */
package com.prisarel.antibot.captcha.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Apart from its static tables, only the single value field decides matching, equality, hashing
 * and serialization.
 */
public class CaptchaCode extends CaptchaPacket2 {
    private static int size = 536870912 >>> 90 | 536870912 << ~90 + 1;
    private static int mismatchFlag = Integer.reverse(0);
    private static long valueHigh = Long.reverse(8645206987713155028L);
    private static int errorFlags = (0 >>> 103 | 0 << -103) & ~0;
    private static int descSeed = (524288 >>> 18 | 524288 << -18) & ~0;
    private static long errorKey = Long.reverse(1151217207768649684L);
    private static long hintLow = Long.reverse(8646911284551352320L);
    private static int hintSeed = 24576 >>> 77 | 24576 << -77;
    private static int prefixSeed = (64 >>> 4 | 64 << -4) & ~0;
    private static long prefixLow = Long.reverse(8646911284551352320L);
    private static int matchFlag = (268435456 >>> 188 | 268435456 << -188) & ~0;
    private static int errorMask = Integer.reverse(-1);
    private static long descHigh = Long.reverse(8645206987713155028L);
    private static int valueSeed = Integer.reverse(-2147483648);
    private static long descLow = Long.reverse(8646911284551352320L);
    private static int descTail = Integer.reverse(1140850688);
    /**
     * Assigned only inside initTables2, which derives a DES key from it.
     */
    private static long seed;
    private static int cacheSize3 = Integer.reverse(-1610612736);
    private static int tableSize = (320 >>> 230 | 320 << -230) & ~0;
    private static long prefixHigh = Long.reverse(8645206987713155028L);
    private static long valueLow = Long.reverse(8646911284551352320L);
    private static long hintHigh = Long.reverse(8645206987713155028L);
    /**
     * Plaintext cache indexed the same way as encodedTable; a null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decodedCache = new String[cacheSize3];
    /**
     * Holds Base64 ciphertext filled by initTables2, so it needs at least five slots because that
     * method writes indices 0 to 4.
     */
    private static String[] encodedTable = new String[tableSize];
    /**
     * May be null; getValue then substitutes a decrypted default, but write, equals and hashCode
     * read this field directly.
     */
    public final String value;

    @Override
    public String getTypeName() {
        // The long argument is the XOR of two static longs, and the (int, long) pair must match
        // callSiteType exactly because the call site is invoked with invokeExact.
        return CaptchaCode.invokeTypeName(prefixSeed, prefixHigh ^ prefixLow);
    }

    @Override
    public String getDisplayText() {
        return getValue();
    }

    @Override
    public String getValueText() {
        // Builds prefix + value + one trailing character; the prefix comes from the same
        // decryption path as the other fixed texts, and the last char is the int field descTail
        // cast to char.
        return CaptchaCode.invokeValueText(descSeed, descHigh ^ descLow)
                + getValue() +
                (char) descTail;
    }

    // Decrypts and caches the string table entry at the given index; looked up by name from bootstrap
    private static String a(int index, long seedValue)
            throws javax.crypto.BadPaddingException,
            java.security.InvalidAlgorithmParameterException,
            javax.crypto.IllegalBlockSizeException,
            java.security.spec.InvalidKeySpecException,
            java.security.InvalidKeyException {
        // Mixes the caller's long with two constants, so a different seedValue yields a different
        // DES key for the entry.
        long key = seedValue ^ 0x1eL ^ 0x284f6af78915fe52L;
        // The key is derived on every call, but decryption runs only on the first request for an
        // index; later calls return the cached string whatever seedValue they pass.
        if (decodedCache[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(
                        new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(
                        new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        com.prisarel.antibot.StringDecoderE.D("",
                                (byte)3, 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first: byte idx is (key <<
            // idx*8) >>> 56, so a key of 0x0102030405060708 gives bytes 01 through 08 for
            // DESKeySpec.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            String encryptedText = encodedTable[index];
            // The table entry is Base64-decoded first and then decrypted; doFinal throws the
            // declared BadPaddingException or IllegalBlockSizeException when the bytes do not fit
            // the key.
            byte[] decryptedBytes = cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedText));
            String decryptedValue = new String(decryptedBytes, java.nio.charset.StandardCharsets.UTF_8);
            decodedCache[index] = decryptedValue;
        }
        return decodedCache[index];
    }

    public String getValue() {
        // A null value is replaced by a decrypted default text, which getDisplayText, resolve and
        // matches all reach through this method.
        return this.value != null ? this.value : CaptchaCode.invokeValue(valueSeed, valueHigh ^ valueLow);
    }

    static void writeString(DataOutputStream stream, String value) throws IOException {
        // writeUTF emits a two-byte length followed by modified UTF-8, which is exactly what read
        // consumes through readUTF.
        stream.writeUTF(value);
    }

    @Override
    public String resolve(String input) {
        // The input is ignored; the result is always the stored or default value.
        return getValue();
    }

    @Override
    public boolean equals(Object o) {
        // The outer condition is true for the same instance or for a CaptchaCode whose value
        // equals this one, and for any other object it is the low bit of mismatchFlag. A true
        // condition returns the low bit of matchFlag, and a false one returns the low bit of
        // mismatchFlag.
        return this == o || ((o instanceof CaptchaCode)
                ? ((CaptchaCode) o).value.equals(this.value)
                : (mismatchFlag & 1) != 0) ?
                (matchFlag & 1) != 0 :
                (mismatchFlag & 1) != 0;
    }

    public String getHint() {
        return CaptchaCode.invokeHint(hintSeed, hintHigh ^ hintLow);
    }

    @Override
    public int hashCode() {
        // Agrees with equals for CaptchaCode instances because both use only the value field.
        return this.value.hashCode();
    }

    private static void initTables2() {
        try {
            // The key here is seed XOR the same constant that a uses, without a's extra 0x1e term.
            seed = 3166164810791362542L;
            long key = seed ^ 0x284f6af78915fe52L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                    new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(
                    new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(desKeySpec),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // total is 1, so the loop body runs once with idx 0, and the case 0 branch fills
            // encodedTable indices 0 through 4.
            for (int idx = 0, total = 1; idx < total; idx++) {
                switch (idx) {
                    case 0:
                        encodedTable[0] = com.prisarel.antibot.StringDecoder04.D("",
                                (byte)104, 68);
                        encodedTable[1] = com.prisarel.antibot.ErrorFactory.B("",
                                (byte)104, 66);
                        encodedTable[2] = com.prisarel.antibot.ByteStringDecoder.F("",
                                (byte)104, 70);
                        encodedTable[3] = com.prisarel.antibot.ErrorMessageDecoder.F("",
                                (byte)104, 70);
                        encodedTable[4] = com.prisarel.antibot.StringDecoder10.B("",
                                (byte)104, 66);
                        break;
                    case 1:
                        encodedTable[0] = com.prisarel.antibot.StringDecoderE.D("",
                                (byte)104, 68);
                        encodedTable[1] = com.prisarel.antibot.CipherErrorMessages.B("",
                                (byte)104, 66);
                        encodedTable[2] = com.prisarel.antibot.LookupMessages.A("",
                                (byte)104, 65);
                        encodedTable[3] = com.prisarel.antibot.MethodNameStrings.D("",
                                (byte)104, 68);
                        encodedTable[4] = com.prisarel.antibot.ReflectionNames.D("",
                                (byte)104, 68);
                        break;
                    case 2:
                        encodedTable[0] = com.prisarel.antibot.ActionStrings.F("",
                                (byte)104, 70);
                        break;
                    case 4:
                        encodedTable[0] = com.prisarel.antibot.DescriptorDecoder.A("",
                                (byte)104, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrown without wrapping; when it leaves the static initializer, a non-Error
            // throwable becomes ExceptionInInitializerError and the class cannot be used
            // afterwards.
            throw CaptchaCode.sneakyThrow(throwable);
        }
    }

    @Override
    public boolean matches(String input) {
        // Exact, case-sensitive comparison against getValue, so a null value compares against the
        // default text, and a null input gives false.
        return getValue().equals(input);
    }

    public CaptchaCode(String value) {
        this.value = value;
    }

    // Bootstrap for the string call sites: binds them to the decrypting method
    private static java.lang.Object bootstrap(
            java.lang.invoke.MethodHandles.Lookup lookup,
            String methodName,
            java.lang.invoke.MethodType methodType) {
        try {
            // The target is found by the name a and by a descriptor decoded at run time, and
            // asType then adapts it to the type the caller requests. Any failure becomes a
            // RuntimeException whose message includes that name and type.
            java.lang.invoke.MethodHandle target = lookup.findStatic(
                    CaptchaCode.class,
                    new String(new byte[]{'a'}, java.nio.charset.StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(
                            com.prisarel.antibot.ReflectionNames.B(
                                    "", (byte)112, 66),
                            CaptchaCode.class.getClassLoader()));
            java.lang.invoke.MethodHandle converted = target.asType(methodType);
            // CallSiteLinkage.site accepts only a CallSite whose target type equals the requested
            // type, which asType above guarantees.
            return new java.lang.invoke.MutableCallSite(converted);
        } catch (Exception e) {
            throw new RuntimeException(
                    com.prisarel.antibot.StringDecoderQ.F(
                            "", (byte)112, 70)
                            + methodName
                            + com.prisarel.antibot.ReflectionNames.F(
                            "", (byte)112, 70)
                            + methodType.toString(),
                    e);
        }
    }

    @Override
    public int getType() {
        // Every instance returns the same type code, taken from a static field.
        return size;
    }

    static void skipLengthPrefixed(DataInputStream stream) {
        try {
            // readShort is signed, so a length above 32767 reads as negative, and
            // DataInputStream.skipBytes then skips nothing; any IOException, including end of
            // stream, is silently ignored.
            stream.skipBytes(stream.readShort());
        } catch (IOException ignored) {
        }
    }

    public static CaptchaPacket2 read(DataInputStream stream) {
        try {
            // readUTF consumes the same two-byte length plus modified UTF-8 that write produces.
            return new CaptchaCode(stream.readUTF());
        } catch (IOException e) {
            // A failed read does not propagate; it returns an EncryptedText whose text is a
            // decrypted prefix followed by the exception message, with errorFlags masked by
            // errorMask as the int argument.
            return new EncryptedText(
                    CaptchaCode.invokeReadError(
                            errorFlags & errorMask, errorKey)
                            + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes the raw field, not getValue, so the fallback default is never serialized.
        writeString(stream, this.value);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
            throws T {
        // Erasure makes the cast unchecked, so a checked throwable escapes without a throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(...) to
        // satisfy flow analysis.
        throw (T) throwable;
    }

    static {
        // Static field initializers run in textual order before this block, so encodedTable and
        // decodedCache already exist when initTables2 runs.
        CaptchaCode.initTables2();
    }

    private static String invokeTypeName(int seed, long typeSeed) {
        // Slot 0 caches this accessor's call site; slots 2 to 5 serve the other accessors and slot
        // 1 the bootstrap handle, so each index must stay unique in the six-cell array.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        CaptchaCode.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaCode.callSiteType()), null);
            } catch (LinkageError err) {
                // The LinkageError is stored in the slot, so every later call rethrows that same
                // error from get instead of retrying the link.
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static argument types (int, long) and the String cast to match
            // the site's type exactly; otherwise a WrongMethodTypeException is thrown and passed
            // on unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, typeSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException is turned by failure into the matching
                // LinkageError, so it can be cached like any other linkage failure.
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaCode.class, "", CaptchaCode.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }
        // Returns the cached handle or rethrows the cached error; the same handle serves all five
        // accessor sites.
        return (MethodHandle) linked.get();
    }

    private static String invokeValueText(int seed, long v2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                // Same link-once pattern as invokeTypeName, using slot 2.
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        CaptchaCode.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaCode.callSiteType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, v2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType callSiteType() {
        // Must equal both the type each accessor passes to invokeExact and the type that site
        // compares against the linked target.
        return MethodType.methodType(String.class,
                int.class, long.class);
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the parameters bootstrap declares: a lookup, a name and a requested type,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String invokeValue(int seed, long v2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                // Same link-once pattern, using slot 3.
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                        CaptchaCode.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaCode.callSiteType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, v2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String invokeHint(int seed, long hintSeed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                // Same link-once pattern, using slot 4.
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                        CaptchaCode.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaCode.callSiteType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, hintSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String invokeReadError(int seed, long errorSeed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                // Same link-once pattern, using slot 5.
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(
                        CaptchaCode.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        CaptchaCode.callSiteType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, errorSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, caching either the result or the linkage error
    private static final class CallSiteLinkage {
        /**
         * At each keep call in this class, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;
        /**
         * Six cells, one for each index 0 to 5 used by the accessors and bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs the new entry only while the slot is still empty, so when two
            // threads link at once the first one stored wins and both return that same entry.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the same cached error object on every call.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args are the lookup, the name and the type, so args[2] is the requested
                // MethodType the target is compared with below.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite linkedSite = (CallSite)callSite;
                if (!linkedSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Rejects a bootstrap that cannot take a Lookup first plus at least one more
                // argument, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                // Passing the result through identity for the class in args[2] converts it to that
                // type, so a constant of the wrong type fails with a cast error that is then
                // wrapped.
                return MethodHandles.identity((Class) args[2]).invoke(constant);
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned directly.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // The later checks overwrite this default: for example, a NoSuchMethodException with
            // no cause becomes a NoSuchMethodError with the same message and the exception itself
            // as its cause.
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                translated = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(error.getMessage());
            }
            translated.initCause(error.getCause() == null ? (Throwable)error : error.getCause());
            return translated;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same unchecked rethrow as sneakyThrow, so callers of invokeExact can rethrow any
            // Throwable without declaring it.
            throw (T) error;
        }
    }
}
