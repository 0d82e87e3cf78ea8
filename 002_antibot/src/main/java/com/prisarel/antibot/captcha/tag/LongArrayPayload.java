/*
 * Holds a captcha packet whose payload is an array of longs, and turns it to and from a data
 * stream as a 4-byte count followed by that many 8-byte values. read is the entry point for
 * parsing and turns any stream failure into a CaptchaMessages packet instead of throwing. The text
 * getters (describe, getValueText, getDisplayName and read's error text) each go through a call
 * site that is linked on first use and cached in one slot of CallSiteLinker.cells. A static block
 * fills an encoded string table that a(int, long) decodes and caches per index on first request.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.BlockDecoder;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongArrayPayload extends Packet {

    private static final int READ_START = (0 >>> 152 | 0 << -152) & ~0;
    private static final int READ_ERROR_ID = Integer.reverse(0);
    /**
     * The error key passed to errorText is not this field alone: read XORs it with readErrorMask
     * at the call.
     */
    private static final long READ_ERROR_KEY = Long.reverse(-5058104737110291143L);
    private static long readErrorMask = Long.reverse(-1152921504606846976L);
    private static final int WRITE_START = 0 >>> 27 | 0 << -27;
    private static final int BYTES_PER_VALUE = Integer.reverse(268435456);
    private static long valueTextKey = Long.reverse(5318188804351331641L);
    private static final int VALUE_TEXT_ID = (1 >>> 192 | 1 << (~192 + 1)) & ~0;
    private static final long DESCRIPTION_KEY = Long.reverse(5318188804351331641L);
    private static final int DISPLAY_NAME_ID = 1024 >>> 137 | 1024 << (~137 + 1);
    /**
     * displayNameKey is XORed with displayNameMask in getDisplayName before it reaches
     * displayText.
     */
    private static long displayNameKey = Long.reverse(-5058104737110291143L);
    private static long displayNameMask = Long.reverse(-1152921504606846976L);
    private static final int DESCRIPTION_ID = Integer.reverse(-1073741824);
    private static final int PACKET_ID = Integer.reverse(805306368);
    /**
     * Only bit 0 of each of these four flags is read: covers and equals return whether flag & 1 is
     * nonzero.
     */
    private static final int COVERED_FLAG = (134217728 >>> 91 | 134217728 << -91) & ~0;
    private static final int NOT_COVERED_FLAG = 0 >>> 111 | 0 << (~111 + 1);
    private static final int EQUAL_FLAG = (16384 >>> 142 | 16384 << -142) & ~0;
    private static final int NOT_EQUAL_FLAG = Integer.reverse(0);
    /**
     * Sizes of the decoded-string cache and the encoded-string table, which a(int, long) indexes
     * in parallel.
     */
    private static final int DECRYPTED_COUNT = Integer.reverse(536870912);
    private static final int ENCRYPTED_COUNT = (268435456 >>> 250 | 268435456 << (~250 + 1)) & ~0;
    private static final String[] DECRYPTED_STRINGS;
    private static final String[] ENCRYPTED_STRINGS;
    private static long stringSeed;

    static {
        // Both arrays must exist before initEncryptedStrings runs, because it stores straight into
        // ENCRYPTED_STRINGS.
        DECRYPTED_STRINGS = new String[LongArrayPayload.DECRYPTED_COUNT];
        ENCRYPTED_STRINGS = new String[LongArrayPayload.ENCRYPTED_COUNT];
        LongArrayPayload.initEncryptedStrings();
    }

    /**
     * The constructor keeps the caller's array reference, and getValues, withValues and
     * createLongArray hand that same array back, so writes through any of them change what write
     * sends and what hashCode and equals see.
     */
    public final long[] values;

    public LongArrayPayload(long[] values) {
        this.values = values;
    }

    /**
     * Looks up a static method of this class by name, with a descriptor taken from
     * StringDecoderE2, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite; any failure becomes a RuntimeException whose message includes the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LongArrayPayload.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.decrypt("", (byte) 0x1A, 0x42), LongArrayPayload.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("", (byte) 0x1A, 0x41) + name + StringDecoderC2.unmask("", (byte) 0x1A, 0x45) + type.toString(), e);
        }
    }

    public long[] getValues() {
        return this.values;
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand
    private static void initEncryptedStrings() {
        try {
            LongArrayPayload.stringSeed = -7156136492757126243L;
            long seed = LongArrayPayload.stringSeed ^ 0xd3e89e1cce2aac70L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Key byte i is bits 63-8i down to 56-8i of seed, so the key is seed in big-endian
            // order; for example seed 0x0102030405060708 gives key bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, so the same seed always sets up the cipher the same way.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With blockCount at 1 the loop visits block 0, which fills table slots 0 through 3.
            int blockCount = 1;
            for (int block = 0; block < blockCount; block++) {
                switch (block) {
                    case 0:
                        LongArrayPayload.ENCRYPTED_STRINGS[0] = StringDecoderF2.unmask("", (byte) 0x23, 0x45);
                        LongArrayPayload.ENCRYPTED_STRINGS[1] = StringDecoderE.decrypt("", (byte) 0x23, 0x42);
                        LongArrayPayload.ENCRYPTED_STRINGS[2] = ChatStrings.unmask("", (byte) 0x23, 0x45);
                        LongArrayPayload.ENCRYPTED_STRINGS[3] = StringDecoderD.decode("", (byte) 0x23, 0x41);
                        break;
                    case 1:
                        LongArrayPayload.ENCRYPTED_STRINGS[0] = StringDecoderD.resolve("", (byte) 0x23, 0x44);
                        LongArrayPayload.ENCRYPTED_STRINGS[1] = StringDecoderK.unscramble("", (byte) 0x23, 0x46);
                        LongArrayPayload.ENCRYPTED_STRINGS[2] = BlockDecoder.decode("", (byte) 0x23, 0x41);
                        LongArrayPayload.ENCRYPTED_STRINGS[3] = StringDecoderD.decrypt("", (byte) 0x23, 0x42);
                        break;
                    case 2:
                        LongArrayPayload.ENCRYPTED_STRINGS[0] = StringDecoderTwo.resolve("", (byte) 0x23, 0x44);
                        break;
                    case 4:
                        LongArrayPayload.ENCRYPTED_STRINGS[0] = StringDecoderE.decrypt("", (byte) 0x23, 0x42);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Passes the throwable on unchanged even when it is checked; from a static initializer
            // a non-Error surfaces as ExceptionInInitializerError, and the class then fails to
            // initialize.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void write(DataOutputStream outputStream) throws IOException {
        // The count is written first as a big-endian int, which is the layout read and skipPayload
        // expect.
        outputStream.writeInt(this.values.length);
        for (int i = LongArrayPayload.WRITE_START; i < this.values.length; ++i) {
            outputStream.writeLong(this.values[i]);
        }
    }

    /**
     * Decodes and caches the string at index: if it is not cached yet, it derives an 8-byte key
     * from key ^ 0xf ^ the same constant used in initEncryptedStrings, Base64-decodes
     * ENCRYPTED_STRINGS[index], decrypts it, stores the UTF-8 text in DECRYPTED_STRINGS and
     * returns it; later calls for the same index skip the cipher work.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 0xfL ^ 0xd3e89e1cce2aac70L;
        if (LongArrayPayload.DECRYPTED_STRINGS[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported without the original
                // exception attached as its cause.
                throw new RuntimeException(CipherStrings.decrypt("", (byte) 0x50, 0x42));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (seed << (n * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            LongArrayPayload.DECRYPTED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(LongArrayPayload.ENCRYPTED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return LongArrayPayload.DECRYPTED_STRINGS[index];
    }

    @Override
    public long[] withValues(long[] values) {
        return this.values;
    }

    public String describe() {
        return describeText(LongArrayPayload.DESCRIPTION_ID, LongArrayPayload.DESCRIPTION_KEY);
    }

    @Override
    public int getPacketId() {
        return LongArrayPayload.PACKET_ID;
    }

    @Override
    public int hashCode() {
        // Hashes the array contents, consistent with equals, which compares contents with
        // Arrays.equals.
        return Arrays.hashCode(this.values);
    }

    @Override
    public String getValueText() {
        // The looked-up prefix text is followed by the element count, not by the values.
        return valueText(LongArrayPayload.VALUE_TEXT_ID, LongArrayPayload.valueTextKey) + this.values.length;
    }

    /**
     * Parsing never throws: a negative count or a stream that ends early produces a
     * CaptchaMessages packet whose text is the error prefix plus the exception message.
     */
    public static Packet read(DataInputStream inputStream) {
        try {
            int length = inputStream.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // Capacity starts at no more than 1024, so a large declared count does not allocate
            // its full size before the values actually arrive.
            long[] longValues = new long[Math.min(length, 1024)];
            for (int i = LongArrayPayload.READ_START; i < length; ++i) {
                // When the array is full it doubles, capped at the declared count; for count 3000
                // the size goes 1024, then min(3000, 2048) = 2048, then min(3000, 4096) = 3000.
                if (i == longValues.length) {
                    // i * 2 is computed in long so the doubling cannot overflow int before the min
                    // with length.
                    longValues = Arrays.copyOf(longValues, (int) Math.min((long) length, (long) i * 2L));
                }
                longValues[i] = inputStream.readLong();
            }
            return new LongArrayPayload(longValues);
        } catch (IOException e) {
            return new CaptchaMessages(errorText(LongArrayPayload.READ_ERROR_ID, LongArrayPayload.READ_ERROR_KEY ^ LongArrayPayload.readErrorMask) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object object) {
        // The identity check lets a packet equal itself without comparing arrays.
        if (this == object) {
            return (LongArrayPayload.EQUAL_FLAG & 0x1) != 0x0;
        }
        // Any non-LongArrayPayload, including null, or an array with different contents takes the
        // NOT_EQUAL_FLAG branch.
        if (!(object instanceof LongArrayPayload) || !Arrays.equals(((LongArrayPayload) object).values, this.values)) {
            return (LongArrayPayload.NOT_EQUAL_FLAG & 0x1) != 0x0;
        }
        return (LongArrayPayload.EQUAL_FLAG & 0x1) != 0x0;
    }

    @Override
    public boolean covers(int n) {
        // The result comes from COVERED_FLAG when the array has at least n elements and from
        // NOT_COVERED_FLAG otherwise; n of zero or below always takes the first branch.
        if (this.values.length >= n) {
            return (LongArrayPayload.COVERED_FLAG & 0x1) != 0x0;
        }
        return (LongArrayPayload.NOT_COVERED_FLAG & 0x1) != 0x0;
    }

    @Override
    public String getDisplayName() {
        return displayText(LongArrayPayload.DISPLAY_NAME_ID, LongArrayPayload.displayNameKey ^ LongArrayPayload.displayNameMask);
    }

    @Override
    public long[] createLongArray() {
        return this.values;
    }

    /**
     * Moves the stream past one payload without building an array: it reads the count and skips
     * count * BYTES_PER_VALUE bytes.
     */
    static void skipPayload(DataInputStream inputStream) {
        try {
            inputStream.skipBytes(inputStream.readInt() * LongArrayPayload.BYTES_PER_VALUE);
        } catch (IOException e) {
        }
    }

    /**
     * Because T is erased, the cast is unchecked and t is thrown as it is; the declared return
     * type lets callers write throw rethrowUnchecked(t) so the compiler accepts the branch as
     * ending.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call builds a call site by running the handle from bootstrapHandle
     * with (lookup, "", stringType()); a LinkageError is cached in place of the site, so every
     * later call throws that same error from get(). invokeExact needs the arguments to be exactly
     * (int, long) and the result to be cast to String, matching stringType.
     */
    private static String describeText(int mode, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(0)) == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(mode, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses cell 1. Reflective lookup failures are turned into the matching LinkageError by
     * failure, so they are cached and rethrown like the other cells' errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(1)) == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongArrayPayload.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException operationException) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(operationException));
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType) returning Object, the same parameter list as
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, array);
    }

    /**
     * The (int, long) to String type that every text call site must have; site rejects a target of
     * any other type.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] {
                Integer.TYPE,
                Long.TYPE
        });
    }

    /**
     * Same linking scheme as describeText, using cell 2.
     */
    private static String valueText(int mode, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(2)) == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(mode, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same linking scheme as describeText, using cell 3; read feeds it READ_ERROR_ID and the
     * masked key.
     */
    private static String errorText(int mode, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(3)) == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(mode, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same linking scheme as describeText, using cell 4.
     */
    private static String displayText(int mode, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(4)) == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(mode, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Caches either a linked value or the LinkageError hit while linking it, in one of five slots
     * shared by all text methods: 0 describe, 1 bootstrap handle, 2 value text, 3 error text, 4
     * display name.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored cell wins
         * and every caller gets that cell back, not necessarily the one it built.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            CallSiteLinker.cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(index);
        }

        /**
         * A cached linkage error is thrown again on each access instead of retrying the lookup.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals object[2], the requested type. Errors propagate as
         * they are; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... object) {
            try {
                Object value = method.invokeWithArguments(object);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(object[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Needs a handle with at least two parameters whose first is a Lookup. The bootstrap's
         * result is passed through identity for the class in object[2], so a value of the wrong
         * type fails with a ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle method, Object... object) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) object[2]).invoke(method.invokeWithArguments(object));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * If the reflective exception's cause is already a LinkageError, that cause is returned.
         * Otherwise IllegalAccess, NoSuchMethod and NoSuchField exceptions map to their Error
         * counterparts, anything else becomes IncompatibleClassChangeError, and the cause is set
         * to the original cause or, when there is none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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
            linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the text methods so a failure inside
         * invokeExact reaches the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
