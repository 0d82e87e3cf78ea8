/*
 * Models an NBT tag that holds one double. It reads and writes that double as eight bytes, exposes
 * it through several accessors, and compares and hashes it. Its prefix, description, suffix and
 * read-error texts come from four link helpers. Each helper builds a call site once through a
 * bootstrap handle, caches it in a CallSiteCache cell, and then invokes the target with an (int,
 * long) pair. The static initializer must set every key and allocate both string tables before
 * loadEncryptedStrings runs, because that method and the decrypting method a use them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class DoubleValue extends NbtTag {

    /**
     * Set once in the constructor; equality, hashing, serialization and the suffix text all read
     * it.
     */
    public final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public double asDouble() {
        // Goes through getValue, like every other read path in this class.
        return getValue();
    }

    @Override
    public int getType() {
        // typeCode is a static set in the class initializer, so every instance reports the same
        // type.
        return typeCode;
    }

    /**
     * DataInputStream.readDouble consumes eight big-endian bytes; if fewer remain, an EOFException
     * is caught and turned into an ErrorValue rather than thrown, so callers must inspect the
     * returned tag instead of catching an exception.
     */
    public static NbtTag readFrom(DataInputStream is) {
        try {
            return new DoubleValue(is.readDouble());
        } catch (IOException exception) {
            return new ErrorValue(linkError(errorIntKey, errorLongKey) + exception.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // Writes the same eight-byte form that readFrom reads, so a round trip restores the value;
        // writeDouble canonicalises NaN bit patterns.
        dos.writeDouble(getValue());
    }

    @Override
    public String getPrefix() {
        return linkPrefix(entropy4, prefixLongKey);
    }

    public String getDescription() {
        return linkDescription(entropy5, descriptionLongKey);
    }

    @Override
    public String getSuffix() {
        // String concatenation formats the double with Double.toString, so 1.5 appends "1.5" and
        // 1e7 appends "1.0E7".
        return linkSuffix(entropy3, suffixLongKey) + getValue();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is decided by ==, so 0.0 equals -0.0, and a NaN-valued tag equals only itself
        // through the reference check. Each result is bit 0 of sameFlag or differentFlag.
        return this == o ? (sameFlag & 1) != 0 : o instanceof DoubleValue && ((DoubleValue)o).value == this.value ? (sameFlag & 1) != 0 : (differentFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // XORs the raw bits with a shifted copy before truncating to int, so the high bits also
        // affect the hash; raw bits keep distinct NaN patterns distinct.
        long bits = Double.doubleToRawLongBits(value);
        return (int)(bits ^ bits >> hashShift);
    }

    @Override
    public double valueAt(double x) {
        // The argument is ignored: the tag acts as a constant function.
        return getValue();
    }

    public double getValue() {
        return value;
    }


    /**
     * Plaintext per index, filled lazily by a; the same index selects the ciphertext in
     * encryptedStrings6.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings6;
    private static long seedH;

    // Derives the DES key from the seed and fills the table of encrypted strings.
    private static void loadEncryptedStrings() {
        try {
            seedH = 2725738153488678217L;
            // The loop below splits this long into eight key bytes, most significant byte first:
            // for 0x0102030405060708 it yields {1,2,3,4,5,6,7,8}.
            long l = seedH ^ 0xd52bb90074b8c31L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            int i;
            // The char cast does not affect indices 1 to 7.
            for (i = 1; i < 8; i = (char)(i + 1))
                keyBytes[i] = (byte)(l << 8 * i >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            short passes = 1;
            short pass = 0;
            // The cases write indices 0 to 3, so encryptedStrings6 needs at least four slots when
            // this runs.
            for (pass = 0; pass < passes; pass = (short)(pass + 1)) {
                switch(pass) {
                    default:
                        break;

                    case 0:
                        encryptedStrings6[0] = ErrorMessages.unscramble("",(byte)1,68);
                        encryptedStrings6[1] = StringDecoderE.decode("",(byte)1,65);
                        encryptedStrings6[2] = StringDecoderC.decrypt("",(byte)1,67);
                        encryptedStrings6[3] = StringDecoderE.unscramble("",(byte)1,68);
                        break;

                    case 1:
                        encryptedStrings6[0] = StringDecoderB2.decodeC("",(byte)1,67);
                        encryptedStrings6[1] = StringDecoderG.reveal("",(byte)1,70);
                        encryptedStrings6[2] = StringDecoderF.decodeB("",(byte)1,66);
                        encryptedStrings6[3] = StringDecoderB3.decrypt("",(byte)1,67);
                        break;

                    case 2:
                        encryptedStrings6[0] = StringDecoderB3.decrypt("",(byte)1,67);
                        break;

                    case 4:
                        encryptedStrings6[0] = StringDecoderC2.unmask("",(byte)1,69);
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the Throwable unchanged, including checked types. Thrown from the static
            // initializer, a non-Error becomes ExceptionInInitializerError, and the class then
            // cannot be used.
            throw rethrow(e);
        }
    }

    // Decrypts the string at the given index on first use and caches it.
    private static String a(int len, long lenj) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // len is the table index, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        // The key mixes lenj with 27 and the same constant, then splits into bytes as in
        // loadEncryptedStrings. Two threads racing on a first call may both decrypt, but each
        // stores an equal string.
        long l = lenj ^ 27L ^ 0xd52bb90074b8c31L;
        if (decryptedCache[len] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.reveal("",(byte)65,70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            int i;
            for (i = 1; i < 8; i = (char)(i + 1))
                keyBytes[i] = (byte)(l << 8 * i >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The pipeline is Base64 decode, then DES decrypt, then UTF-8; a wrong key or corrupt
            // text surfaces as BadPaddingException or IllegalBlockSizeException.
            decryptedCache[len] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings6[len])), StandardCharsets.UTF_8);
        }
        return decryptedCache[len];
    }


    /**
     * Cell indices are fixed per helper: description 0, bootstrap handle 1, prefix 2, suffix 3,
     * error 4. The first call builds the site and caches either it or the LinkageError, so a
     * failed link throws the same error on every later call.
     */
    private static String linkDescription(int len, long lenj) {
        Object mhDescription;
        CallSiteCache cat1 = CallSiteCache.cells.get(0);
        if (cat1 == null)
            try {
                cat1 = CallSiteCache.keep(0, CallSiteCache.site(link(),
                        MethodHandles.lookup(), new String(new byte[0],StandardCharsets.UTF_8),
                        siteType()),
                        null);
            } catch (LinkageError linkageError) {
                cat1 = CallSiteCache.keep(0, null, linkageError);
            }
        mhDescription = cat1.get();
        try {
            // invokeExact needs the exact (int, long)String shape; site() has already checked the
            // target against siteType.
            return (String)((CallSite)mhDescription).getTarget().invokeExact(len, lenj);
        } catch (Throwable thrown) {
            // Rethrows unchanged, so checked exceptions from the target escape without being
            // declared.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern as linkDescription on cell 2; only getPrefix calls it.
     */
    private static String linkPrefix(int len, long lenj) {
        Object mhPrefix;
        CallSiteCache cat3 = CallSiteCache.cells.get(2);
        if (cat3 == null)
            try {
                cat3 = CallSiteCache.keep(2, CallSiteCache.site(link(),
                        MethodHandles.lookup(),
                        new String(new byte[0],StandardCharsets.UTF_8),
                        siteType()),
                        null);
            } catch (LinkageError linkageError) {
                cat3 = CallSiteCache.keep(2, null, linkageError);
            }
        mhPrefix = cat3.get();
        try {
            return (String)((CallSite)mhPrefix).getTarget().invokeExact(len, lenj);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; only getSuffix calls it.
     */
    private static String linkSuffix(int len, long lenj) {
        Object mhSuffix;
        CallSiteCache cat3 = CallSiteCache.cells.get(3);
        if (cat3 == null)
            try {
                cat3 = CallSiteCache.keep(3,
                        CallSiteCache.site(link(),
                                MethodHandles.lookup(),
                                new String(new byte[0],StandardCharsets.UTF_8),
                                siteType()),
                        null);
            } catch (LinkageError linkageError) {
                cat3 = CallSiteCache.keep(3, null, linkageError);
            }
        mhSuffix = cat3.get();
        try {
            return (String)((CallSite)mhSuffix).getTarget().invokeExact(len, lenj);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4; only readFrom's failure path calls it.
     */
    private static String linkError(int len, long lenj) {
        Object mhError;
        CallSiteCache cat4 = CallSiteCache.cells.get(4);
        if (cat4 == null)
            try {
                cat4 = CallSiteCache.keep(4,
                        CallSiteCache.site(link(),
                                MethodHandles.lookup(),
                                new String(new byte[0],StandardCharsets.UTF_8),
                                siteType()),
                        null);
            } catch (LinkageError linkageError) {
                cat4 = CallSiteCache.keep(4, null, linkageError);
            }
        mhError = cat4.get();
        try {
            return (String)((CallSite)mhError).getTarget().invokeExact(len, lenj);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }







    private static int hashShift;
    private static int sameFlag;
    private static int differentFlag;
    private static int errorIntKey;
    private static int entropy3;
    private static int entropy5;
    private static int decryptedCacheSize;
    private static int encryptedStringsSize;
    static {
        // Static initializers run in textual order, so the fields declared with initializers
        // further down receive their values after this block; nothing in this block reads them.
        errorIntKey = 0 >>> 152 | 0 << ~152 + 1;
        errorLongKey = Long.reverse(5386259718247533476L);

        entropy3 = 67108864 >>> 122 | 67108864 << -122;
        entropy5 = 1073741824 >>> 29 | 1073741824 << -29;
        entropy4 = Integer.reverse(-1073741824);
        typeCode = 12582912 >>> 245 | 12582912 << ~245 + 1;
        sameFlag = Integer.reverse(Integer.MIN_VALUE);
        differentFlag = 0 >>> 14 | 0 << -14;
        hashShift = 4 >>> 253 | 4 << ~253 + 1;
        decryptedCacheSize = Integer.reverse(536870912);
        encryptedStringsSize = (4194304 >>> 116 | 4194304 << ~116 + 1) & ~0;
        // Both arrays must exist before the next call, which writes encryptedStrings6 and whose
        // failure would abort class initialization.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings6 = new String[encryptedStringsSize];

        loadEncryptedStrings();
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions need no throws
     * clause. The return type lets callers write throw rethrow(e), although the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T{
        throw (T) e;
    }

    // Resolves the bootstrap method shared by all string call sites.
    private static MethodHandle link() {
        // Cell 1 caches the bootstrap handle. A reflective failure is converted by failure() and
        // cached, so later calls throw the same LinkageError without retrying the lookup.
        MethodHandle bootstrap;
        CallSiteCache cat2 = CallSiteCache.cells.get(1);
        if (cat2 == null)
            try {
                cat2 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DoubleValue.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cat2 = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cat2 = CallSiteCache.keep(1, null, error);
            }
        bootstrap = (MethodHandle) cat2.get();
        return bootstrap;
    }

    private static MethodType bootstrapType() {
        // This is the standard bootstrap shape, and it matches the three arguments each link
        // helper passes to site().
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        // Every link helper invokes its target with this shape, so the two must agree.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Looks up a static method of this class with a descriptor produced at runtime, adapts it to
     * the requested type with asType, and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the name and the type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(
                    DoubleValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.unscramble("", (byte)11, 68), DoubleValue.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorStrings.unscramble("", (byte)11, 68) + name + StringDecoder4.reveal("", (byte)11, 70) + type.toString(), exception);
        }
    }

    private static int typeCode;

    private static long errorLongKey;
    private static long descriptionLongKey = Long.reverse(5386259718247533476L);
    private static int entropy4;
    private static long prefixLongKey = Long.reverse(5386259718247533476L);
    private static long suffixLongKey = Long.reverse(5386259718247533476L);

    private static final class CallSiteCache {
        /**
         * Five slots, one per cell index listed for linkDescription; an empty slot means that
         * entry has not been built yet.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        /**
         * Holds either a value or the LinkageError that prevented it; get() decides which one
         * callers see.
         */
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first writer's entry is installed. Reading back means racing threads all
            // return the winner, even when their own entry was discarded.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(cell);
        }

        Object get() {
            // Throws the cached error on every call instead of retrying the link.
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Errors pass through unchanged; any other Throwable, including the checks below,
                // is wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = (CallSite) made;
                // arguments[2] is the requested MethodType, so the site's target must match it
                // exactly.
                if (!callSite.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused as is. Otherwise the exception type picks
            // the matching error, defaulting to IncompatibleClassChangeError: a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the link helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
