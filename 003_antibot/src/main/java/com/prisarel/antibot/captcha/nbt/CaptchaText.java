/*
 * Holds one string value as a MapCanvas subtype: it reads and writes that value with DataInput and
 * DataOutput UTF encoding, and answers name, suffix, text and matching queries from it. The fixed
 * strings it needs, such as a default text, a suffix prefix, a type name, a source and a
 * read-error prefix, come from five decodeSite methods. Each site lazily links a MutableCallSite
 * through a bootstrap handle to a static method of this class, and keeps the result in a Linkage
 * cell. The static block must run first, because it sets the index and key fields, allocates both
 * string arrays and fills encodedStrings3, which a Base64-decodes, decrypts and caches in
 * decodedCache.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderK;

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

public class CaptchaText extends MapCanvas {
    /**
     * The int and long fields below act as index, key and mask arguments for the decodeSite
     * methods; a mask is ANDed with its index or XORed with its key where it is used, so changing
     * any one of them changes which string comes back.
     */
    private static long suffixKey;
    private static int suffixMask;
    /**
     * Set only by the constructor and possibly null; getText substitutes a decoded default in that
     * case, while equals and hashCode read the field directly.
     */
    public final String text;
    private static int suffixIndex;
    private static int typeNameMask;
    private static long defaultTextKey;
    private static int encodedCount;
    private static int defaultTextIndex;
    private static int suffixChar;
    private static long defaultTextMask;
    private static int decodedCount;
    private static long typeNameKey;
    /**
     * These declarations run before the static block because they come earlier in the class text;
     * read uses them when readUTF fails.
     */
    private static int readErrorIndex = Integer.reverse(0);
    private static long readErrorKey = Long.reverse(-8976625874901811692L);
    private static int equalFlag;
    private static long sourceKey;
    private static int typeNameIndex;
    private static long keySeed;
    /**
     * Base64 ciphertexts, indexed the same way as decodedCache and filled by initStrings.
     */
    private static String[] encodedStrings3;
    private static int sourceIndex;
    private static int typeId;
    private static int unequalFlag;
    private static long readErrorMask = Long.reverse(5620492334958379008L);
    /**
     * Plaintexts cached per index by a; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedCache;

    static {
        // Sets each index, key and mask first, then allocates both arrays before initStrings
        // writes into encodedStrings3; calling initStrings before the allocation would make it
        // write into a null array.
        defaultTextIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultTextKey = Long.reverse(-8976625874901811692L);
        defaultTextMask = Long.reverse(5620492334958379008L);
        suffixIndex = (512 >>> 200 | 512 << ~200 + 1) & ~0;
        suffixMask = (-1 >>> 6 | -1 << -6) & ~0;
        suffixKey = Long.reverse(-3644363916095144428L);
        suffixChar = Integer.reverse(1140850688);
        sourceIndex = Integer.reverse(-1073741824);
        sourceKey = Long.reverse(-3644363916095144428L);
        typeNameIndex = Integer.reverse(536870912);
        typeNameMask = Integer.reverse(-1);
        typeNameKey = Long.reverse(-3644363916095144428L);
        typeId = (Integer.MIN_VALUE >>> 156 | Integer.MIN_VALUE << -156) & ~0;
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        unequalFlag = Integer.reverse(0);
        decodedCount = Integer.reverse(-1610612736);
        encodedCount = 2621440 >>> 83 | 2621440 << -83;
        decodedCache = new String[decodedCount];
        encodedStrings3 = new String[encodedCount];
        initStrings();
    }

    /**
     * Reads one modified UTF-8 string with its two-byte length prefix, the counterpart of
     * writeText. An IOException is not propagated: the result is an EncryptedStrings value whose
     * text is a decoded prefix followed by the exception message, so a truncated stream still
     * yields a MapCanvas.
     */
    public static MapCanvas read(DataInputStream stream) {
        try {
            return new CaptchaText(stream.readUTF());
        } catch (IOException ex) {
            return new EncryptedStrings(decodeSiteD(readErrorIndex, readErrorKey ^ readErrorMask) + ex.getMessage());
        }
    }

    public CaptchaText(String text) {
        this.text = text;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String decodeName() {
        return getText();
    }

    @Override
    public String passString(String key) {
        // The key argument is ignored, so the result is the same as decodeName.
        return getText();
    }

    @Override
    public String decodeSuffix() {
        // Joins three parts in order: a decoded prefix, the text or its default, and the single
        // character held in suffixChar.
        return decodeSiteA(suffixIndex & suffixMask, suffixKey) + getText() + (char) suffixChar;
    }

    public String getSource() {
        return decodeSiteE(sourceIndex, sourceKey);
    }

    @Override
    public String typeName() {
        // The index is masked with typeNameMask before the lookup.
        return decodeSiteC(typeNameIndex & typeNameMask, typeNameKey);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        writeText(stream, text);
    }

    static void writeText(DataOutputStream stream, String text) throws IOException {
        // writeUTF writes an unsigned two-byte length before the modified UTF-8 bytes, so text
        // whose encoded form exceeds 65535 bytes fails with UTFDataFormatException.
        stream.writeUTF(text);
    }

    @Override
    public boolean matches(String text) {
        // Compares against getText, so an instance whose text is null matches the decoded default;
        // a null argument gives false.
        return this.getText().equals(text);
    }

    public String getText() {
        return this.text != null ? this.text : decodeSiteB(defaultTextIndex, defaultTextKey ^ defaultTextMask);
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference takes the equalFlag branch without reading text. Otherwise the other
        // object must be a CaptchaText with equal text to take that branch; null, any other type
        // or differing text takes the unequalFlag branch. Only the low bit of each flag decides
        // the result.
        return this != obj && (!(obj instanceof CaptchaText)
                || !((CaptchaText) obj).text.equals(text)) ? (unequalFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    /**
     * Runs once from the static block. Because stringSize is 1, the loop only visits pos 0, so
     * only the first case's five entries are stored and the later cases are never reached. Any
     * failure is rethrown unchanged through rethrow and therefore surfaces during class
     * initialisation.
     */
    private static void initStrings() {
        try {
            keySeed = 2917671948718257857L;
            long cipherKeyBits = keySeed ^ 0x1cf88912b6fb4f89L;
            Cipher dynamicCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKeyBits >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                // Splits the 64-bit value into eight big-endian bytes: byte i is taken by shifting
                // left i*8 bits to drop the higher bytes, then shifting right 56; for i = 1 this
                // keeps bits 55 down to 48.
                keyBytes[i] = (byte) (cipherKeyBits << i * Byte.SIZE >>> 56);
            }
            dynamicCipher.init(
                    Cipher.DECRYPT_MODE, keyFactory.generateSecret(
                            new DESKeySpec(keyBytes)
                    ), new IvParameterSpec(
                            new byte[8]
                    )
            );

            int stringSize = 1;
            for (int pos = 0; pos < stringSize; pos++) {
                switch (pos) {
                    case 0: {
                        // Case 0 writes indices 0 to 4, so encodedStrings3 needs at least five
                        // slots here.
                        encodedStrings3[0] = ConfigTextLookup.A(
                                "", (byte) 19, 65
                        );
                        encodedStrings3[1] = StringDecoderB3.D(
                                "", (byte) 19, 68
                        );
                        encodedStrings3[2] = StringDecoder3.B(
                                "", (byte) 19, 66
                        );
                        encodedStrings3[3] = StringDecoder1.C(
                                "", (byte) 19, 67
                        );
                        encodedStrings3[4] = StringDecoderI2.F(
                                "", (byte) 19, 70
                        );
                    } break;

                    case 1: {
                        encodedStrings3[0] = StringDecoder72.F(
                                "", (byte) 19, 70
                        );
                        encodedStrings3[1] = ConfigTextLookup.D(
                                "", (byte) 19, 68
                        );
                        encodedStrings3[2] = StringDecoderB4.E(
                                "", (byte) 19, 69
                        );
                        encodedStrings3[3] = StringDecoderB3.C(
                                "", (byte) 19, 67
                        );
                        encodedStrings3[4] = StringDecoderK.D(
                                "", (byte) 19, 68
                        );
                    } break;

                    case 2: {
                        encodedStrings3[0] = StringDecoderK.A(
                                "", (byte) 19, 65
                        );
                    } break;

                    case 4: {
                        encodedStrings3[0] = ConfigTextLookup.D(
                                "", (byte) 19, 68
                        );
                    } break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the string stored at the given index once and caches the result
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with two fixed constants. The cache check below ignores the
        // seed, so the key of the first caller for an index decides the plaintext that every later
        // caller gets.
        long key = seed ^ 114L ^ 0x1cf88912b6fb4f89L;
        if (decodedCache[index] == null) {

            Cipher dynamicCipher;
            SecretKeyFactory keyFactory;
            try {
                dynamicCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException with a
                // decoded message, and the original exception is not attached.
                throw new RuntimeException(StringDecoderB.E("", (byte) 30, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * Byte.SIZE >>> 56);
            }
            // The key bytes are built from key the same way as in initStrings, and the IV is eight
            // bytes long.
            dynamicCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8; an index
            // outside decodedCache already throws at the null check above.
            decodedCache[index] = new String(dynamicCipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    static void skipPrefixedBytes(DataInputStream stream) {
        try {
            // readShort is signed, so a length field of 0xFFFF reads as -1 and skipBytes skips
            // nothing; lengths up to 32767 are skipped as given. An IOException from either call
            // is swallowed and leaves the stream wherever it stopped.
            stream.skipBytes(stream.readShort());
        } catch (IOException ignored) {
        }
    }

    // Bootstrap for the string call sites: binds them to the static decrypt method
    private static Object bootstrap(MethodHandles.Lookup caller, String dynamicMethodId, MethodType dynamicMethodType) {
        try {
            // Looks up a static method of this class whose name comes from a byte array and whose
            // type is parsed from a decoded descriptor. It adapts that method with asType to the
            // requested type and wraps it in a MutableCallSite; any failure becomes a
            // RuntimeException naming the requested id and type.
            return new MutableCallSite(caller.findStatic(CaptchaText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderG.E("", (byte) 92, 69),
                            CaptchaText.class.getClassLoader()
                    )).asType(dynamicMethodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    ExceptionMessageDecoder.F("", (byte) 92, 70) + dynamicMethodId + StringDecoder8.B("", (byte) 92, 66) + dynamicMethodType.toString(),
                    e
            );
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave without a throws clause. The
        // RuntimeException return type only lets callers write throw rethrow(...); the method
        // never returns.
        throw (T) thrown;
    }

    private static String decodeSiteA(int opcode, long seed) {
        // Cell 0 holds this site's CallSite or its linkage error. On first use the site is built
        // by running the bootstrap handle with a lookup, a name and the (int, long) to String
        // type, and a stored error is rethrown on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape to be exactly (int, long) returning String,
            // which the String cast and the argument types keep.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all decode sites, which is looked up by the
        // three-argument bootstrapType signature; reflective failures are converted by
        // Linkage.failure so they can be stored as a LinkageError.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaText.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSiteB(int opcode, long seed) {
        // Same as decodeSiteA, cached in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSiteC(int opcode, long seed) {
        // Same as decodeSiteA, cached in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSiteD(int opcode, long seed) {
        // Same as decodeSiteA, cached in cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeSiteE(int opcode, long seed) {
        // Same as decodeSiteA, cached in cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(opcode, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily linked call site or handle per cell, remembering a linkage failure
    private static final class Linkage {
        /**
         * Cells 0 and 2 to 5 hold the decode call sites and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell and the cell is read back afterwards, so
            // threads that race all receive the first stored Linkage, even if theirs held a
            // different value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments, where arguments[2] must be the expected
         * MethodType. A result that is not a CallSite, or whose target type differs, is rejected;
         * Errors pass through and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires the bootstrap to take at least two parameters, the first being a
                // Lookup, and treats arguments[2] as a Class. The bootstrap's result goes through
                // an identity handle for that class, which casts it, so a result of the wrong type
                // fails inside the try and is wrapped in BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback, and the message is kept.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // This is the same unchecked rethrow as the outer rethrow, used by the decode sites so
            // that a throwable from invokeExact leaves unchanged.
            throw (T) thrown;
        }
    }
}
