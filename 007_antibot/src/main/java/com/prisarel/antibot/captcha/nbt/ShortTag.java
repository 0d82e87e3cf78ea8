/*
 * An NBT short tag that holds one signed 16-bit value, reads and writes it as two big-endian
 * bytes, and compares, hashes and converts it by that value. The text from getName, getDescription
 * and getValue, and the prefix of read errors, come from an encrypted string table. Each
 * linkedCall method links a MutableCallSite on first use through bootstrapStatic to the static
 * decryptor a, which Base64-decodes and DES-decrypts one entry and caches it. Link results, good
 * or failed, are kept in CallSiteLinkage cells. The static initializer must size both tables and
 * fill the encoded strings before any text accessor runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder11;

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

/**
 * Represents a nbt "Short" (16 bit signed integer) tag.
 */
public class ShortTag extends NbtTag {

    /**
     * Immutable payload; equals and hashCode read it directly, while the other accessors go
     * through getShortValue.
     */
    public final short value;

    /**
     * No range check is needed because the short type already bounds the value to -32768..32767.
     */
    public ShortTag(short value) {
        this.value = value;
    }

    /**
     * Reads exactly two bytes. An IOException, including EOFException on a truncated stream,
     * becomes an ErrorTag instead of propagating, so callers must check the returned tag type.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            return new ShortTag(in.readShort());
        } catch (IOException e) {
            // The message is a decrypted prefix from cell 4 and table index readErrorIndex (0),
            // followed by the exception message, which may be null and is then appended as the
            // text "null".
            return new ErrorTag(linkedCall3(readErrorIndex, readErrorSeed) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // DataOutputStream.writeShort writes the high byte first, so 258 becomes 0x01 0x02, which
        // matches what read expects.
        out.writeShort(getShortValue());
    }

    @Override
    public int getTagId() {
        // tagId is set in the static block by rotating 2^23 right by 22 (214 mod 32), which gives
        // 2.
        return tagId;
    }

    public String getDescription() {
        // Decrypted text at table index 2 through call-site cell 0.
        return linkedCall0(descriptionIndex, descriptionSeed);
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        // The static block sets flagWhenNonZero to 1 and flagWhenZero to 0, so this returns value
        // != 0 and never uses defaultValue; for example, 0 gives false and -7 gives true.
        return getShortValue() != 0 ? (flagWhenNonZero & 1) != 0 : (flagWhenZero & 1) != 0;
    }

    @Override
    public short asShort(short defaultValue) {
        // defaultValue is never used, and the result is always the stored value.
        return getShortValue();
    }

    @Override
    public boolean asBoolean() {
        // The flags here also resolve to 1 and 0 in the static block, so this equals value != 0.
        return getShortValue() != 0 ? (hasFlagWhenNonZero & 1) != 0 : (hasFlagWhenZero & 1) != 0;
    }

    @Override
    public short shortValue() {
        return getShortValue();
    }

    @Override
    public String getName() {
        // Decrypted text at table index 3 through call-site cell 3.
        return linkedCall2(nameIndex, nameSeed);
    }

    @Override
    public String getValue() {
        // The decrypted prefix at index 1 uses the XOR of both value seeds as its key part, and
        // the short is then appended in decimal, so a value of -5 yields the prefix followed by
        // "-5".
        return linkedCall1(valueIndex, valueSeedA ^ valueSeedB) + getShortValue();
    }

    @Override
    public boolean equals(Object otherObject) {
        // resultWhenSame is 1 and resultWhenDiffers is 0. The same reference gives true, a
        // non-ShortTag gives false, and another ShortTag gives true only when the values match.
        return this != otherObject && (!(otherObject instanceof ShortTag)
                || ((ShortTag) otherObject).value != value) ? (resultWhenDiffers & 1) != 0
                : (resultWhenSame & 1) != 0;
    }

    @Override
    public int hashCode() {
        // The short widens to int with its sign kept, so -1 hashes to -1, which is consistent with
        // the value-based equals.
        return value;
    }

    public short getShortValue() {
        return value;
    }

    private static int flagWhenZero;

    private static long readErrorSeed;

    private static long descriptionSeed;

    private static int tagId;

    private static long nameSeed;

    private static long valueSeedA;

    /**
     * Lazily filled decrypted strings, indexed like encodedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decodedCache;

    private static long valueSeedB;

    private static int decodedCount;

    private static int nameIndex;

    private static int hasFlagWhenZero;

    private static int readErrorIndex;

    private static int hasFlagWhenNonZero;

    private static int encodedCount;

    private static int resultWhenSame;

    private static int resultWhenDiffers;

    /**
     * Base64 ciphertexts, read by a and written once during static initialization.
     */
    private static String[] encodedStrings;

    private static int flagWhenNonZero;

    /**
     * Integer.reverse(MIN_VALUE) moves the top bit to bit 0, so this is 1.
     */
    private static int valueIndex = Integer.reverse(Integer.MIN_VALUE);

    private static long keyMidPart;

    private static int descriptionIndex;

    static {
        // These two seeds are used only after being XORed together in getValue.
        valueSeedA = Long.reverse(-4708330667164416873L);
        valueSeedB = Long.reverse(-6052837899185946624L);
        // Rotating 2^29 right by 28 (188 mod 32) leaves 2.
        descriptionIndex = 536870912 >>> 188 | 536870912 << -188;
        descriptionSeed = Long.reverse(1344507232021529751L);
        // Reversing 0xC0000000 moves its two top bits to the bottom, giving 3.
        nameIndex = Integer.reverse(-1073741824);
        nameSeed = Long.reverse(1344507232021529751L);
        readErrorIndex = Integer.reverse(0);
        readErrorSeed = Long.reverse(1344507232021529751L);
        tagId = 8388608 >>> 214 | 8388608 << -214;
        hasFlagWhenNonZero = Integer.reverse(Integer.MIN_VALUE);
        hasFlagWhenZero = (0 >>> 254 | 0 << ~254 + 1) & ~0;
        flagWhenNonZero = Integer.reverse(Integer.MIN_VALUE);
        flagWhenZero = (0 >>> 118 | 0 << -118) & ~0;
        // Rotating 2^20 right by 20 (52 mod 32) gives 1, the result equals returns for a match.
        resultWhenSame = 1048576 >>> 52 | 1048576 << ~52 + 1;
        resultWhenDiffers = 0 >>> 195 | 0 << ~195 + 1;
        // Reversing 2^29 gives 2^2, so both tables hold four entries, indices 0 to 3.
        encodedCount = Integer.reverse(536870912);
        decodedCount = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings
        // and a reads both arrays.
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // This runs last, after every index and seed is set, so any later call to a sees a
        // complete table.
        initStrings();
    }

    // Sets up the decryption key and fills the table of encrypted strings.
    private static void initStrings() {
        try {
            // The key part is assigned in a field before the local key is derived from it by XOR.
            keyMidPart = -1647638669061450371L;
            long key = keyMidPart ^ 0x6936f02a40e4612bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes; byte i is taken by shifting left
            // 8*i and then keeping the top 8 bits.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int step = 0; step < 1; ++step) {
                switch (step) {
                case 0:
                    // Fills all four table slots.
                    encodedStrings[0] = StringDecoderF.unscramble("", (byte) 23, 69);
                    encodedStrings[1] = StringDecoder5.decode("", (byte) 23, 66);
                    encodedStrings[2] = StringDecoderD.unmask("", (byte) 23, 68);
                    encodedStrings[3] = StringDecoderA2.unmask("", (byte) 23, 68);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoder2.unmask("", (byte) 23, 68);
                    encodedStrings[1] = StringDecoderC.unmask("", (byte) 23, 68);
                    encodedStrings[2] = ChatMessageTable.reveal("", (byte) 23, 70);
                    encodedStrings[3] = StringDecoderD.unscramble("", (byte) 23, 69);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderD2.decode("", (byte) 23, 66);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderJ.decrypt("", (byte) 23, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged, so a checked crypto exception
            // escapes the static initializer without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index on first use and caches it; the bootstrap method resolves it by name.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key part is XORed with two fixed constants; different key parts give
        // different DES keys.
        long key = keyPart ^ 0x35L ^ 0x6936f02a40e4612bL;
        // Decryption happens only when the slot is still empty, so later calls return the cached
        // string without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;

            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or key factory becomes an unchecked exception whose
                // message comes from another string table.
                throw new RuntimeException(CipherStringsDelta.decode("", (byte) 21, 66));
            }

            byte[] keyBytes = new byte[8];
            // For example, a key of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8 before being stored in the
            // cache.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    /**
     * Bootstrap for the linkedCall sites. It finds a static method on ShortTag, adapts it to the
     * requested type and wraps it in a MutableCallSite. Any failure is reported with the site name
     * and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(ShortTag.class,
                    (new String(new byte[] { 97 }, StandardCharsets.UTF_8)),
                    MethodType.fromMethodDescriptorString(StringDecoder2.decode("", (byte) 107, 66),
                            ShortTag.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.unscramble("", (byte) 107, 69) + name
                    + StringDecoder11.decrypt("", (byte) 107, 67) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedCall0(int index, long seed) {
        // Cell 0 caches this site's linkage, so bootstrapping runs once and later calls reuse the
        // stored CallSite or rethrow its stored error.
        ShortTag.CallSiteLinkage linkage = ShortTag.CallSiteLinkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage = ShortTag.CallSiteLinkage.keep(0,
                        ShortTag.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = ShortTag.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int,long)String; site has already checked that the target
            // has this type.
            return (String) (((CallSite) linkage.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            throw ShortTag.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that all four linkedCall methods share. A lookup failure
     * is stored as a LinkageError and rethrown by get on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        ShortTag.CallSiteLinkage linkage = ShortTag.CallSiteLinkage.cells.get(1);

        if (linkage == null) {
            try {
                linkage = ShortTag.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ShortTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError so the cell can
                // store them.
                linkage = ShortTag.CallSiteLinkage.keep(1, null, ShortTag.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = ShortTag.CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, String, MethodType returning Object, the shape required by bootstrapStatic.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int,long)String, the signature that every linkedCall site invokes.
     */
    private static MethodType stringIntLongType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as linkedCall0, but with cell 2; getValue uses this one.
     */
    private static String linkedCall1(int index, long seed) {
        ShortTag.CallSiteLinkage linkage = ShortTag.CallSiteLinkage.cells.get(2);

        if (linkage == null) {
            try {
                linkage = ShortTag.CallSiteLinkage.keep(2,
                        ShortTag.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = ShortTag.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            throw ShortTag.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern with cell 3, used by getName.
     */
    private static String linkedCall2(int index, long seed) {
        ShortTag.CallSiteLinkage linkage = ShortTag.CallSiteLinkage.cells.get(3);

        if (linkage == null) {
            try {
                linkage = ShortTag.CallSiteLinkage.keep(3,
                        ShortTag.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = ShortTag.CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            throw ShortTag.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern with cell 4, used for read error messages.
     */
    private static String linkedCall3(int index, long seed) {
        ShortTag.CallSiteLinkage linkage = ShortTag.CallSiteLinkage.cells.get(4);

        if (linkage == null) {
            try {
                linkage = ShortTag.CallSiteLinkage.keep(4,
                        ShortTag.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linkage = ShortTag.CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) (((CallSite) linkage.get()).getTarget().invokeExact(index, seed));
        } catch (Throwable thrown) {
            throw ShortTag.CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle. A slot
         * stays null until its first link attempt.
         */
        static final AtomicReferenceArray<ShortTag.CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ShortTag.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored result win when threads race, and every caller
            // gets back that stored entry rather than its own.
            cells.compareAndSet(cell, null, new ShortTag.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link stays failed, and the same LinkageError is thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The args are the lookup, name and type. The result must be a CallSite whose target type
         * equals args[2]. Errors pass through unchanged, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.<Object>invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error linkageFailure) {
                throw linkageFailure;
            } catch (Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is a Lookup. The result
         * passes through an identity handle for the class in args[2], which checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error linkageFailure) {
                throw linkageFailure;
            } catch (Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveFailure.getCause();
            }

            LinkageError out = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
            if (reflectiveFailure instanceof IllegalAccessException) {
                out = new IllegalAccessError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(reflectiveFailure.getMessage());
            }
            // The new error keeps the underlying cause if there is one, and otherwise the
            // reflective exception itself.
            out.initCause(reflectiveFailure.getCause() != null ? reflectiveFailure.getCause() : reflectiveFailure);
            return out;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
