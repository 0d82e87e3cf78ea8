/*
 * Holds a single signed 16-bit value as a tag that can be read from and written to a data stream
 * as two bytes. The text it reports for prefix, info, suffix and read errors is not stored in
 * plain form: each is fetched by index from an encrypted table that the static initializer fills.
 * Every such fetch goes through one of four small methods that link a call site once, through a
 * bootstrap method, to the decrypting method and its per-index cache. The linked handles and any
 * linkage failure are kept in a shared atomic array, so concurrent first calls all end up using
 * the same call site.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderB3;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Tag whose only instance state is the immutable short; flags, type id and equality results are
 * chosen from static ints by testing their lowest bit.
 */
public class CaptchaEntry extends NbtTag {

    private static long prefixKey;
    private static long errorKeyMask;
    private static int checkWhenNonZero;
    private static int errorIndex = Integer.reverse(0);
    private static int cacheSize;
    private static int checkWhenZero;
    private static int prefixIndex;
    private static int prefixMask;
    private static long suffixKey;
    private static String[] encryptedStrings;
    private static long errorKey = Long.reverse(8412484541126679661L);
    private static int suffixIndex;
    private static int infoIndex;
    private static int notEqualResult;
    private static int flagWhenNonZero;
    /**
     * Set once in the constructor; every accessor, hashCode and writeData read this field through
     * getValue or directly.
     */
    public final short value;
    private static int flagWhenZero;
    private static long infoKey;
    private static int encryptedCount;
    private static int typeId;
    private static String[] decryptedStrings;
    private static int suffixMask;
    private static int infoMask;
    private static long seed;
    private static int equalResult;

    static {
        errorKeyMask = Long.reverse(-8070450532247928832L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(-1963809000334943123L);
        infoIndex = 134217728 >>> 58 | 134217728 << ~58 + 1;
        infoMask = Integer.reverse(-1);
        infoKey = Long.reverse(-1963809000334943123L);
        prefixIndex = (12288 >>> 204 | 12288 << -204) & ~0;
        prefixMask = Integer.reverse(-1);
        prefixKey = Long.reverse(-1963809000334943123L);
        typeId = Integer.reverse(1073741824);
        flagWhenNonZero = Integer.reverse(Integer.MIN_VALUE);
        flagWhenZero = Integer.reverse(0);
        checkWhenNonZero = Integer.reverse(Integer.MIN_VALUE);
        checkWhenZero = 0 >>> 112 | 0 << -112;
        equalResult = 16384 >>> 46 | 16384 << ~46 + 1;
        notEqualResult = 0 >>> 6 | 0 << ~6 + 1;
        cacheSize = Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << ~61 + 1;
        encryptedCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
        // and the decrypting method reads and fills decryptedStrings by the same index.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Decrypts and caches the string at the given index; looked up by name through the bootstrap method.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with fixed constants, so the same index decrypts correctly only
        // when called with the matching key.
        final long derivedKey = key ^ 9L ^ 0x577d8d79366f3f4bL;
        // Each slot is decrypted at most once while it stays filled; later calls for that index
        // skip the cipher and return the cached text.
        if (CaptchaEntry.decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception e) {
                throw new RuntimeException(ErrorMessages.decodeString("", (byte) 0x4D, 0x41));
            }
            // Splits the 64-bit key into eight bytes, most significant first: the shift left by 8k
            // then right by 56 isolates byte k.
            final DESKeySpec keySpec = new DESKeySpec(new byte[] {
                    (byte) (derivedKey >>> 56),
                    (byte) (derivedKey << 8 >>> 56),
                    (byte) (derivedKey << 16 >>> 56),
                    (byte) (derivedKey << 24 >>> 56),
                    (byte) (derivedKey << 32 >>> 56),
                    (byte) (derivedKey << 40 >>> 56),
                    (byte) (derivedKey << 48 >>> 56),
                    (byte) (derivedKey << 56 >>> 56)
            });
            final SecretKey certkey = keyFactory.generateSecret(keySpec);
            // The IV is eight zero bytes, so the plaintext depends only on the key and the stored
            // data.
            cipher.init(Cipher.DECRYPT_MODE, certkey, new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and the result
            // read as UTF-8.
            CaptchaEntry.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CaptchaEntry.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return CaptchaEntry.decryptedStrings[index];
    }

    @Override
    public short getShort(final short ignored) {
        // The argument plays no part; the stored value is always returned.
        return getValue();
    }

    @Override
    public String getPrefix() {
        // Masking the index keeps the same index and key pairing the decrypting method expects for
        // the prefix slot.
        return decryptPrefix(prefixIndex & prefixMask, prefixKey);
    }

    public String getInfo() {
        return decryptInfo(infoIndex & infoMask, infoKey);
    }

    public short getValue() {
        return this.value;
    }

    @Override
    public short asShort() {
        return getValue();
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public boolean equals(final Object other) {
        // The notEqualResult branch is taken when other is a different reference and is either not
        // a CaptchaEntry (null included) or holds another value; the same reference or an equal
        // value picks equalResult. Only the low bit of the chosen int decides the answer.
        return this != other && (!(other instanceof CaptchaEntry) || ((CaptchaEntry) other).value != this.value) ? (notEqualResult & 1) != 0 : (equalResult & 1) != 0;
    }

    public CaptchaEntry(final short value) {
        this.value = value;
    }

    /**
     * Consumes exactly two bytes, high byte first: bytes 0x01, 0x02 give 258, and 0xFF, 0xFF give
     * -1.
     */
    public static NbtTag readFromData(final DataInputStream dataStream) {
        try {
            return new CaptchaEntry(dataStream.readShort());
        } catch (IOException e) {
            // A failed read does not throw; it returns a message tag whose text is the decrypted
            // error string followed by the exception's message, which may be the text "null".
            return new CaptchaMessage(decryptError(errorIndex, errorKey ^ errorKeyMask) + e.getMessage());
        }
    }

    @Override
    public int hashCode() {
        // The short widens to int with its sign, so -1 hashes to -1, and equal values share a
        // hash.
        return this.value;
    }

    @Override
    public boolean hasFlag() {
        // Picks one of two static ints by whether the value is zero and returns that int's lowest
        // bit.
        return getValue() != 0 ? (flagWhenNonZero & 1) != 0 : (flagWhenZero & 1) != 0;
    }

    @Override
    public String getSuffix() {
        // The value is appended in decimal after the decrypted suffix, so a value of -5 ends the
        // string with "-5".
        return decryptSuffix(suffixIndex & suffixMask, suffixKey) + getValue();
    }

    /**
     * Resolves the static decrypting method by name and descriptor, adapts it with asType to the
     * type the caller asked for, and wraps it in a MutableCallSite; any failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapStatic(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            final MethodHandle m = lookup.findStatic(CaptchaEntry.class, new String(new byte[]{ 0x61 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.decodeData("", (byte) 0x7A, 0x44), CaptchaEntry.class.getClassLoader()));
            return new MutableCallSite(m.asType(type));
        } catch (final Exception e) {
            throw new RuntimeException(StringCipherF.decodeLiteral("", (byte) 0x7A, 0x46) + name + StringDecoderEight.decodeString("", (byte) 0x7A, 0x41) + type.toString(), e);
        }
    }

    @Override
    public boolean checkFlag(final boolean ignored) {
        // Same zero test as hasFlag but reading a separate pair of static ints, so the two answers
        // can differ.
        return getValue() != 0 ? (checkWhenNonZero & 1) != 0 : (checkWhenZero & 1) != 0;
    }

    @Override
    public void writeData(final DataOutputStream output) throws IOException {
        // Writes the two bytes high first, the exact layout readFromData expects.
        output.writeShort(getValue());
    }

    /**
     * Runs once from the static initializer, after the arrays are allocated; with count set to 1
     * the loop executes only step 0, which fills slots 0 to 3.
     */
    private static void initStrings() {
        try {
            seed = -5316417934100988626L;
            long derivedKey = seed ^ 0x577d8d79366f3f4bL;
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final DESKeySpec keySpec = new DESKeySpec(new byte[] {
                    (byte) (derivedKey >>> 56),
                    (byte) (derivedKey << 8 >>> 56),
                    (byte) (derivedKey << 16 >>> 56),
                    (byte) (derivedKey << 24 >>> 56),
                    (byte) (derivedKey << 32 >>> 56),
                    (byte) (derivedKey << 40 >>> 56),
                    (byte) (derivedKey << 48 >>> 56),
                    (byte) (derivedKey << 56 >>> 56)
            });
            final SecretKey certkey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, certkey, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; ++step)
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderL.decodeLiteral("", (byte) 0x35, 0x46);
                        encryptedStrings[1] = StringTableG.decodeText("", (byte) 0x35, 0x42);
                        encryptedStrings[2] = KeyStrings.decodeEntry("", (byte) 0x35, 0x45);
                        encryptedStrings[3] = ErrorMessages.decodeChars("", (byte) 0x35, 0x43);
                        continue;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.decodeText("", (byte) 0x35, 0x42);
                        encryptedStrings[1] = StringDecoderB3.decodeChars("", (byte) 0x35, 0x43);
                        encryptedStrings[2] = CipherErrorFactory.decodeText("", (byte) 0x35, 0x42);
                        encryptedStrings[3] = CipherErrorFactory.decodeLiteral("", (byte) 0x35, 0x46);
                        continue;
                    case 2:
                        encryptedStrings[0] = StringTableG.decodeLiteral("", (byte) 0x35, 0x46);
                        continue;
                    case 4:
                        encryptedStrings[0] = StringDecoderNine.decodeText("", (byte) 0x35, 0x42);
                        continue;
                    default:
                        continue;
                }
        } catch (final Throwable throwable) {
            // Passes any failure out unchanged, so checked exceptions escape class initialization
            // without being wrapped.
            throw rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the linked call site; the first caller links it, and a LinkageError is stored
     * so every later call rethrows that same error instead of linking again.
     */
    private static String decryptPrefix(final int index, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // the site check against decryptType guarantees.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, which all four decrypting entry points
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaEntry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are converted into the matching LinkageError so they can be
                // stored and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptPrefix, using cell 2.
     */
    private static String decryptInfo(final int index, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3; readFromData reaches it only when a read fails.
     */
    private static String decryptError(final int index, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String decryptSuffix(final int index, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked object or the error that linking produced; get hands back the object
     * or throws the error.
     */
    private static final class Linkage {
        /**
         * Five cells, one for each cached link, indices 0 to 4.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        private final Object value;
        private final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        private static Linkage keep(final int index, final Object value, final LinkageError error) {
            // Only the first writer's entry is kept; a thread that loses the race discards its own
            // entry and returns the one already stored, so all callers see one result.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2] exactly.
         */
        private static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        private static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through an identity handle for the class in
                // args[2] converts it to that type or fails.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        private static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError already present as the cause is returned as it is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by the error matching the
            // reflective exception's kind.
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            linkageError.initCause((error.getCause() == null) ? error : error.getCause());
            return linkageError;
        }
        /**
         * Rethrows without wrapping, by the same unchecked cast as rethrow.
         */
        private static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
