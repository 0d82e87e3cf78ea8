/*
 * Holds one double as a tag in the NbtTag hierarchy, reading and writing it as eight big-endian
 * bytes through data streams. Its text methods (the read-error message, getName, getTypeName and
 * getValue) take strings from static helpers that, on first use, link a MutableCallSite to a
 * decryption method and keep that linkage, or its error, in one slot of an AtomicReferenceArray.
 * The static initializer must run first: it sets the int and long arguments those helpers pass,
 * sizes both string tables and fills the encrypted-text table. Decrypted strings are cached by
 * index, so later calls with the same index reuse the stored text.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder8;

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

public class DoubleTag extends NbtTag {

    /**
     * Final, so a tag never changes after construction and its hash stays stable.
     */
    public final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    public double getValue5() {
        return value;
    }

    @Override public double getZeroDouble() {
        return getValue5();
    }

    /**
     * Returns the stored value whatever def is passed.
     */
    @Override public double asDouble(double def) {
        return getValue5();
    }

    /**
     * readDouble consumes exactly eight bytes. On any IOException, including EOFException when
     * fewer than eight remain, nothing is thrown: an ErrorTag holding a decoded prefix plus the
     * exception message is returned, so callers must check the returned type.
     */
    public static NbtTag readTag(DataInputStream stream) {
        try {
            return new DoubleTag(stream.readDouble());
        } catch (IOException e) {
            // The prefix lookup uses call-site slot 0, linked on the first failed read.
            return new ErrorTag(decodeErrorPrefix(errorIndex, keyPartA ^ keyPartB) + e.getMessage());
        }
    }

    /**
     * Writes the same eight-byte form readTag reads, so a written tag reads back with the same
     * value.
     */
    @Override public void write(DataOutputStream stream) throws IOException {
        stream.writeDouble(getValue5());
    }

    @Override public String getName() {
        // Resolved through call-site slot 3 with arguments fixed by the static initializer.
        return decodeLabel(labelIndex & maskB, labelSeed);
    }

    public String getTypeName() {
        // Resolved through call-site slot 2.
        return decodeTypeName(nameIndex, nameSeed);
    }

    @SuppressWarnings("RedundantIfStatement") @Override public boolean equals(Object o) {
        // Same instance is true before any value comparison.
        if (this == o) {
            return true;
        }
        // The != comparison is numeric, so a NaN value never matches another tag here. Past this
        // test, the result comes from a low bit of a static flag set in the static initializer,
        // not from the values.
        if (!(o instanceof DoubleTag) || ((DoubleTag) o).value != value) {
            return (hashFlags & 1) != 0;
        }
        return (equalFlag & 1) != 0;
    }

    @Override public int hashCode() {
        // The raw 64-bit pattern is folded to an int by XORing it with itself shifted right by
        // hashShift. Because >> is arithmetic, a negative value's sign bit fills from the left,
        // and the cast then keeps only the low 32 bits.
        long bits = Double.doubleToRawLongBits(value);
        return (int) (bits ^ (bits >> hashShift));
    }

    @Override public String getValue() {
        // Concatenating the double formats it with Double.toString after a prefix taken from
        // call-site slot 4.
        return decodeValuePrefix(prefixIndex, suffixSeed ^ suffixKey) + getValue5();
    }

    @Override public int getTagId() {
        // Set once in the static initializer and shared by every instance.
        return typeId;
    }

    /**
     * Every static below gets its value in the static initializer, each by first storing a
     * constant and then transforming it with a bit reversal or rotation, so the value used at run
     * time is the transformed one, not the literal.
     */
    private static long keySeed;
    private static long keyPartA;
    private static long keyPartB;
    private static long nameSeed;
    private static long labelSeed;
    private static long suffixSeed;
    private static long suffixKey;
    private static int typeId;
    private static int equalFlag;
    private static int prefixIndex;
    private static int errorIndex;
    private static int labelIndex;
    private static int nameIndex;
    private static int hashFlags;
    private static int hashShift;
    private static int textSize;
    private static int maskB;
    private static int cacheSize;
    /**
     * Same indexing as encodedTexts; a null entry means that index has not been decrypted yet.
     */
    private static final String[] decodedCache;
    /**
     * Base64 ciphertexts, filled by initTables and read by the decryption method.
     */
    private static final String[] encodedTexts;

    static {
        keyPartA = 6744313730228024652L;
        keyPartA = Long.reverse(keyPartA);

        keyPartB = -4611686018427387904L;
        keyPartB = Long.reverse(keyPartB);

        errorIndex = 0;
        // A rotate right by 14: int shift counts use only their low five bits, so -14 acts as 18,
        // and zero rotates to zero.
        errorIndex = errorIndex >>> 14 | errorIndex << -14;

        labelIndex = -1073741824;
        labelIndex = Integer.reverse(labelIndex);

        nameIndex = 1073741824;
        nameIndex = Integer.reverse(nameIndex);

        typeId = 1610612736;
        typeId = Integer.reverse(typeId);

        hashShift = 67108864;
        hashShift = Integer.reverse(hashShift);

        maskB = -1;
        maskB = Integer.reverse(maskB);

        textSize = 536870912;
        textSize = Integer.reverse(textSize);

        suffixSeed = 6744313730228024652L;
        suffixSeed = Long.reverse(suffixSeed);

        suffixKey = -4611686018427387904L;
        suffixKey = Long.reverse(suffixKey);

        nameSeed = -7090744325054139060L;
        nameSeed = Long.reverse(nameSeed);

        labelSeed = -7090744325054139060L;
        labelSeed = Long.reverse(labelSeed);

        hashFlags = 0;
        hashFlags = Integer.reverse(hashFlags);

        equalFlag = -2147483648;
        equalFlag = Integer.reverse(equalFlag);

        prefixIndex = 33554432;
        // Shift counts 121 and -121 act as 25 and 7, so this rotates right by 25.
        prefixIndex = prefixIndex >>> 121 | prefixIndex << -121;

        cacheSize = 64;
        // Shift counts act as 4 and 28, a rotate right by 4, so 64 becomes 4. The mask ~0 is all
        // ones and leaves the value unchanged.
        cacheSize = (cacheSize >>> 132 | cacheSize << -132) & ~0;

        // Both arrays must exist before initTables runs, since it writes straight into
        // encodedTexts at indices 0 to 3.
        decodedCache = new String[cacheSize];
        encodedTexts = new String[textSize];
        initTables();
    }

    // Fills the table of encrypted texts that are decrypted on demand.
    private static void initTables() {
        try {
            // The key is a seed XOR a constant, then split big-endian into eight bytes. Byte 0 is
            // bits 63 to 56, and byte i is taken by shifting left 8*i, which drops the higher
            // bytes, then unsigned right by 56.
            keySeed = 3652384162175326650L;
            long k = keySeed ^ 0x4AFB8B330DE7A5BEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the body runs once, for i = 0, so the case 0 branch fills
            // indices 0 through 3.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0 -> {
                        encodedTexts[0] = LookupStringDecoder.F("", (byte) 67, 70);
                        encodedTexts[1] = StringDecoderJ.A("", (byte) 67, 65);
                        encodedTexts[2] = StringDecoder7.B("", (byte) 67, 66);
                        encodedTexts[3] = StringDecoder2.D("", (byte) 67, 68);
                    }
                    case 1 -> {
                        encodedTexts[0] = StringDecoderD2.E("", (byte) 67, 69);
                        encodedTexts[1] = ConfigTextDecoder.E("", (byte) 67, 69);
                        encodedTexts[2] = StringDecoder8.D("", (byte) 67, 68);
                        encodedTexts[3] = StringDecoderA3.F("", (byte) 67, 70);
                    }
                    case 2 -> encodedTexts[0] = StringDecoderD2.D("", (byte) 67, 68);
                    case 4 -> encodedTexts[0] = StringDecoderJ.B("", (byte) 67, 66);
                    default -> {
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, checked ones included, leaves unchanged. A non-Error thrown during
            // class initialization reaches callers wrapped in ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable be thrown without a throws clause. The
     * RuntimeException return type only lets callers write throw rethrow(e); it never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the text at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 3 and the same constant initTables uses before splitting it
        // into key bytes.
        long mixedKey = key ^ 3L ^ 0x4AFB8B330DE7A5BEL;
        // The check and store are not synchronized: concurrent first calls may both decrypt the
        // same index and each store the result.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsTheta.A("", (byte) 77, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mixedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // string.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap that links a call site to the text decryption method.
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Finds a static method of this class by a name built from one byte and a descriptor from
        // a decoder. It adapts that method with asType to the call-site type requested and wraps
        // it in a MutableCallSite; lookup failures become a RuntimeException naming the site and
        // its type.
        try {
            return new MutableCallSite(lookup.findStatic(DoubleTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder15.B("", (byte) 28, 66),
                            DoubleTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder8.F("", (byte) 28, 70) + s
                    + ConfigTextDecoder.D("", (byte) 28, 68) + type.toString(), e);
        }
    }

    /**
     * Per-slot cache of either a linked object or the LinkageError that linking raised. Slot 1
     * holds the bootstrap handle, and slots 0, 2, 3 and 4 hold call sites.
     */
    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race the first cell
            // wins and every caller gets that stored cell back. A cached failure is rethrown on
            // later calls without relinking.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a CallSite whose target type equals args[2], the requested
                // MethodType. Errors pass through unchanged and any other Throwable becomes a
                // BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. The
                // identity handle for the Class in args[2] then converts and checks the
                // bootstrap's result to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type)
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception maps to
            // its matching error type, with IncompatibleClassChangeError as the default, and keeps
            // the original cause, or the exception itself, as its cause.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError copy = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                copy = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                copy = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                copy = new NoSuchFieldError(error.getMessage());
            }
            copy.initCause(error.getCause() == null ? error : error.getCause());
            return copy;
        }

        /**
         * Same unchecked throw as rethrow, used to pass Throwables from invokeExact out of the
         * String helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }

    private static String decodeErrorPrefix(int id, long args) {
        // On first use, slot 0 is linked by calling the bootstrap with a Lookup, an empty name and
        // the (int,long)String type. site has already checked that the target type matches, so the
        // invokeExact below gets the exact signature it requires.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, args);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeValuePrefix(int id, long args) {
        // Same linking pattern as the error prefix, for slot 4.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, args);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle. A ReflectiveOperationException from findStatic is
        // turned into a LinkageError by failure and cached, so each later call throws it again.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DoubleTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the Lookup, String, MethodType parameters and Object result of the bootstrap
        // method c.
        Class<?>[] parts = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parts);
    }

    private static MethodType decodeType() {
        // Matches the (int, long) parameters and String result of the decryption method, which c
        // adapts to this type.
        Class<?>[] parts = {int.class, long.class};
        return MethodType.methodType(String.class, parts);
    }

    private static String decodeTypeName(int id, long args) {
        // Same linking pattern, for slot 2.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, args);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeLabel(int id, long args) {
        // Same linking pattern, for slot 3.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, args);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }
}
