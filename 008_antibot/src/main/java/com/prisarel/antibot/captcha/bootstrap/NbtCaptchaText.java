/*
 * Represents an NBT tag carrying a text value whose fixed strings are stored encrypted and
 * decrypted on first use. The static initializer computes cache indices and keys, allocates two
 * eight-slot tables and fills the encrypted one. Each string accessor then lazily links its own
 * call site through Linkage, bootstrapHandle and bootstrap, and invokes it. That call lands in a,
 * which Base64-decodes, decrypts with an 8-byte DES key and caches the slot. Linkage results and
 * failures are stored once per cell with compare-and-set, so concurrent first calls settle on one
 * outcome, while write and getTypeId always throw with the text in their message.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecryptor8;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF3;

import java.io.DataOutputStream;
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
 * NBT tag holding captcha text; its constant strings are decrypted at runtime through call sites bound by
 * {@link #bootstrap}.
 */
public class NbtCaptchaText extends NbtTag {
    /**
     * encryptedSize and cacheSize both evaluate to 8 in the static block, so the encrypted and
     * decrypted tables line up slot for slot; for example, 32 >>> 98 shifts by 98 & 31 = 2 giving
     * 8, while 32 << -98 shifts by 30 and overflows to 0.
     */
    public static int encryptedSize;
    public static long typeNameMask;
    public static int cacheSize;
    public static String[] encrypted;
    public static long typeIdErrorSuffixKey;
    public static long defaultTextKey;
    public static long tagNameKey;
    public static long typeNameKey;
    public static String[] decrypted;
    /**
     * Integer.reverse(0) is 0. With the indices set below, the eight accessors use slots 0 to 7,
     * one each: writeErrorSuffix 1, defaultText 2, quotedPrefix 3, typeName 4, typeIdErrorPrefix
     * 5, typeIdErrorSuffix 6, tagName 7.
     */
    public static int writeErrorPrefixIndex = Integer.reverse(0);
    public static int equalsFlag;
    public static long typeIdErrorPrefixMask;
    public static int writeErrorSuffixIndexMask;
    public static int tagNameIndexMask;
    public static int typeIdErrorPrefixIndex;
    public static int captchaTagFlag;
    public static int quotedPrefixIndex;
    public static long quotedPrefixKey;
    /**
     * Field initializers run before the static block in textual order, so this key and the mask
     * below are set before anything can call write.
     */
    public static long writeErrorPrefixKey = Long.reverse(14387171705462695L);
    public static long stringKey;
    public static int writeErrorSuffixIndex;
    /**
     * The only instance state; it may be null, in which case getText substitutes the decrypted
     * string from slot 2.
     */
    public final String text;
    public static int textTagFlag;
    public static long writeErrorSuffixKey;
    public static int quoteChar;
    public static long writeErrorPrefixMask = Long.reverse(-1152921504606846976L);
    public static int tagNameIndex;
    public static int typeIdErrorSuffixIndex;
    public static long typeIdErrorPrefixKey;
    public static int typeNameIndex;
    public static int defaultTextIndex;
    public static long typeIdErrorSuffixMask;

    static {
        // Int shift counts are taken modulo 32: 216 & 31 = 24, so 2^24 >>> 24 gives 1, and ~216 +
        // 1 = -216 gives a left shift of 8 that overflows to 0, so the index is 1.
        writeErrorSuffixIndex = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
        // -1 >>> 4 combined with -1 << 28 restores all 32 bits, so the mask is -1 and masking the
        // index leaves it unchanged.
        writeErrorSuffixIndexMask = -1 >>> 228 | -1 << -228;
        writeErrorSuffixKey = Long.reverse(-1138534332901384281L);
        defaultTextIndex = Integer.reverse(1073741824);
        defaultTextKey = Long.reverse(-1138534332901384281L);
        quotedPrefixIndex = Integer.reverse(-1073741824);
        quotedPrefixKey = Long.reverse(-1138534332901384281L);
        quoteChar = Integer.reverse(1140850688);
        // 524288 is 2^19; 113 & 31 = 17, so the right shift yields 4, and the left shift by 15
        // overflows to 0, giving slot 4.
        typeNameIndex = 524288 >>> 113 | 524288 << -113;
        typeNameKey = Long.reverse(14387171705462695L);
        typeNameMask = Long.reverse(-1152921504606846976L);
        typeIdErrorPrefixIndex = (163840 >>> 79 | 163840 << -79) & ~0;
        typeIdErrorPrefixKey = Long.reverse(14387171705462695L);
        typeIdErrorPrefixMask = Long.reverse(-1152921504606846976L);
        typeIdErrorSuffixIndex = Integer.reverse(1610612736);
        typeIdErrorSuffixKey = Long.reverse(14387171705462695L);
        typeIdErrorSuffixMask = Long.reverse(-1152921504606846976L);
        // Reversing 0xE0000000 moves the top three bits to the bottom, giving slot 7; the mask on
        // the next line is reverse(-1) = -1.
        tagNameIndex = Integer.reverse(-536870912);
        tagNameIndexMask = Integer.reverse(-1);
        tagNameKey = Long.reverse(-1138534332901384281L);
        // 2^27 >>> 27 is 1 and the left shift by 5 overflows to 0, so textTagFlag is 1;
        // captchaTagFlag is reverse(MIN_VALUE) = 1 and equalsFlag is 0.
        textTagFlag = (134217728 >>> 59 | 134217728 << -59) & ~0;
        captchaTagFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsFlag = Integer.reverse(0);
        cacheSize = Integer.reverse(268435456);
        encryptedSize = 32 >>> 98 | 32 << -98;
        // encrypted must exist before loadEncryptedStrings writes into it, and decrypted before
        // any accessor reaches a; moving loadEncryptedStrings above these lines would fail class
        // initialization with a NullPointerException.
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedSize];
        loadEncryptedStrings();
    }

    @Override
    public void write(DataOutputStream stream) {
        // Always throws, so nothing is written to stream; the message is slot 0, the text, then
        // slot 1.
        throw new RuntimeException(writeErrorPrefix(writeErrorPrefixIndex, writeErrorPrefixKey ^ writeErrorPrefixMask)
                + getText() + writeErrorSuffix(writeErrorSuffixIndex & writeErrorSuffixIndexMask, writeErrorSuffixKey));
    }

    // Target of the call sites; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants into the 64-bit DES key; once a slot is
        // cached, the key passed in no longer affects the result.
        long desKey = key ^ 0xfL ^ 0xa8b24a20e35d659dL;
        // Per-slot lazy cache with no lock: two threads may both decrypt the same slot, and the
        // later write replaces the earlier one.
        if (NbtCaptchaText.decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failed provider lookup becomes a RuntimeException and leaves the slot null, so
                // the next call tries again.
                throw new RuntimeException(StringDecoderB.decode("",
                        (byte) 125, 67));
            }
            byte[] keyBytes = new byte[8];
            // Splits desKey big-endian: byte 0 is the top eight bits and byte i is (desKey << 8i)
            // >>> 56, so byte 1 holds bits 55 to 48.
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A padding or block-size failure propagates as a checked exception through the call
            // site and leaves the slot unfilled; success stores the UTF-8 text.
            NbtCaptchaText.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return NbtCaptchaText.decrypted[index];
    }

    public NbtCaptchaText(String text) {
        this.text = text;
    }

    @Override
    public String toQuotedString() {
        // Slot 3 supplies the prefix, and quoteChar is cast to a single char appended after the
        // text.
        return quotedPrefix(quotedPrefixIndex, quotedPrefixKey) + getText() + (char) quoteChar;
    }

    @Override
    public String getValue() {
        return getText();
    }

    public String getTypeName() {
        // The mask is XORed in here, so a receives the combined key rather than typeNameKey alone.
        return typeName(typeNameIndex, typeNameKey ^ typeNameMask);
    }

    @Override
    public boolean equals(Object o) {
        // equalsFlag is 0, so this returns false for any argument.
        return equalsFlag != 0;
    }

    @Override
    public String getTagName() {
        // With the mask at -1 the index stays 7.
        return tagName(tagNameIndex & tagNameIndexMask, tagNameKey);
    }

    @Override
    public boolean isTextTag() {
        return textTagFlag != 0;
    }

    @Override
    public boolean isCaptchaTag() {
        return captchaTagFlag != 0;
    }

    /**
     * Runs once from the static initializer and fills every slot of encrypted that a later
     * Base64-decodes.
     */
    public static void loadEncryptedStrings() {
        try {
            NbtCaptchaText.stringKey = -1875244232064054272L;
            // Derived by XOR with the same constant a uses.
            long key = NbtCaptchaText.stringKey ^ 0xa8b24a20e35d659dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so only round 0 runs and case 0 assigns encrypted[0] through
            // encrypted[7].
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringDecoderJ.decode("",
                                (byte) 17, 70);
                        encrypted[1] = StringDecoderE2.decode("",
                                (byte) 17, 65);
                        encrypted[2] = StringDecoderD2.decode("",
                                (byte) 17, 66);
                        encrypted[3] = StringDecoderTwo.decode("",
                                (byte) 17, 65);
                        encrypted[4] = StringDecoderE.decode("",
                                (byte) 17, 66);
                        encrypted[5] = ErrorMessages.decode("",
                                (byte) 17, 70);
                        encrypted[6] = StringDecoderA.decode("",
                                (byte) 17, 67);
                        encrypted[7] = StringDecoderB3.decode("",
                                (byte) 17, 68);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder12.decode("",
                                (byte) 17, 67);
                        encrypted[1] = StringDecryptor8.decode("",
                                (byte) 17, 68);
                        encrypted[2] = StringDecoderH.decode("",
                                (byte) 17, 69);
                        encrypted[3] = StringDecoderF3.decode("",
                                (byte) 17, 70);
                        encrypted[4] = StringDecoderN.decode("",
                                (byte) 17, 70);
                        encrypted[5] = StringDecoderF.decode("",
                                (byte) 17, 65);
                        encrypted[6] = StringDecoderA.decode("",
                                (byte) 17, 67);
                        encrypted[7] = StringDecoderFive.decode("",
                                (byte) 17, 68);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderA.decode("",
                                (byte) 17, 67);
                        break;
                    case 4:
                        encrypted[0] = StringDecryptor7.decode("",
                                (byte) 17, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions escape undeclared; because this runs during class
            // initialization, a non-Error arrives as ExceptionInInitializerError and the class is
            // unusable afterwards.
            throw rethrow(thrown);
        }
    }

    public String getText() {
        // A null text falls back to slot 2, so the null field itself is never returned.
        return text != null ? text : defaultText(defaultTextIndex, defaultTextKey);
    }

    @Override
    public int getTypeId() {
        // Always throws an Error, so no caller obtains a type id; the message is slot 5, the text,
        // then slot 6.
        throw new Error(typeIdErrorPrefix(typeIdErrorPrefixIndex, typeIdErrorPrefixKey ^ typeIdErrorPrefixMask)
                + getText() + typeIdErrorSuffix(typeIdErrorSuffixIndex, typeIdErrorSuffixKey ^ typeIdErrorSuffixMask));
    }

    // Bootstrap method: binds each call site to the decrypting method "a".
    public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic needs a static method of exactly the descriptor's type; asType adapts it
            // to the requested type, and Linkage.site then checks that the result equals
            // decoderType.
            return new MutableCallSite(lookup.findStatic(NbtCaptchaText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptor8.decode("",
                    (byte) 27, 68), NbtCaptchaText.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The RuntimeException names the requested name and type; Linkage.site wraps it in
            // BootstrapMethodError, which the accessor stores in its cell.
            throw new RuntimeException(StringDecoderD2.decode("",
                    (byte) 27, 66) + name + StringDecoderFive.decodeMessage("", (byte) 27, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable leaves undeclared; the return
     * type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String writeErrorPrefix(int index, long key) {
        // Cell 0 belongs to this accessor; the first call links it, and later calls reuse the
        // stored entry.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Any LinkageError, including a BootstrapMethodError from site, is stored, so
                // every later call rethrows the same error instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type (int, long)String to match the target
            // exactly; the (String) cast is part of that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever a threw, including checked cipher exceptions, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle shared by all eight accessors, so the lookup runs once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NbtCaptchaText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converted into the matching LinkageError so it can be stored like any other
                // linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if linking failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning Object, matching the declared signature of
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's parameters and return type; site rejects a call site whose target type differs
     * from it.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String writeErrorSuffix(int index, long key) {
        // Cell 2 feeds slot 1 into the message built by write.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String quotedPrefix(int index, long key) {
        // Cell 3, used by toQuotedString for slot 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String typeName(int index, long key) {
        // Cell 4, used by getTypeName with the masked key.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String tagName(int index, long key) {
        // Cell 5, used by getTagName for slot 7.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String defaultText(int index, long key) {
        // Cell 6, reached only when text is null.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String typeIdErrorPrefix(int index, long key) {
        // Cells 7 and 8 build the message thrown by getTypeId.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String typeIdErrorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily linked call sites and method handles, each kept once per cell together with any linkage failure. */
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 to 8 for the accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell; a loser of the race gets the
            // winner's entry back, so all threads see one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the same error instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Guards against a bootstrap returning a non-CallSite or a target whose type
                // differs from the requested MethodType in arguments[2].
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
                // Errors pass unchanged; everything else, such as a RuntimeException from
                // bootstrap, becomes BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup first parameter and at least two parameters before invoking.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] converts the bootstrap result
                // to that type; a mismatch becomes BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the type of the exception chooses
            // the error, with IncompatibleClassChangeError as default.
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
            // Keeps the original cause when there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use from the accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
