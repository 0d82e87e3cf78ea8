/*
 * Defines a text-carrying NBT tag whose fixed strings are held as Base64 DES ciphertext and
 * decrypted on first use. Class initialization derives index, key and flag fields, sizes the two
 * string tables and fills the ciphertext table. Each string accessor lazily links a call site
 * through the bootstrap method, and that site's target decrypts and caches the plaintext for one
 * index. The only instance state is the text; getValue, getName, typeId and write all go through
 * getText, which falls back to a decrypted default when the text is null. typeId and write never
 * return normally.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ByteStringDecoder;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each static field is assigned exactly once during class initialization and is only read
 * afterwards; instances share every field except text.
 */
public class CaptchaMessage extends NbtTag {

    private static int typeIdTailIndex;
    /**
     * The form x >>> n | x << -n rotates x right by n mod 32 bits, and & ~0 ANDs with -1, which
     * leaves the value unchanged; the other index fields use the same rotation or Integer.reverse.
     */
    private static int writeHeadIndex = (0 >>> 198 | 0 << ~198 + 1) & ~0;
    /**
     * Plaintext cache, parallel to encrypted by index; a slot stays null until a() first decrypts
     * it.
     */
    private static String[] decrypted;
    private static int equalsFlag;
    private static long typeNameMask;
    private static int decryptedCount;
    private static long typeNameKey;
    private static int valuePrefixIndex;
    private static long valuePrefixMask;
    private static long typeIdHeadMask;
    private static long writeHeadMask;
    private static long typeIdHeadKey;
    private static long valuePrefixKey;
    private static long defaultTextKey;
    private static long summaryMask;
    private static int summaryIndex;
    /**
     * Base64 ciphertext per index, filled by initStrings; a() decodes encrypted[index] into
     * decrypted[index], so any index used must be below both array lengths.
     */
    private static String[] encrypted;
    private static long writeTailMask;
    private static int valueSuffixChar;
    /**
     * Most accessors pass key ^ mask to the decrypting method; defaultText and typeIdErrorTail
     * pass their key alone.
     */
    private static long writeHeadKey = Long.reverse(-8102701527808244255L);
    private static int dataFlag;
    private static int defaultTextIndex;
    private static int typeNameIndex;
    private static int typeIdHeadIndex;
    /**
     * May be null, in which case getText substitutes a decrypted default.
     */
    public final String text;
    private static long typeIdTailKey;
    private static int encryptedCount;
    private static long writeTailKey;
    private static long summaryKey;
    /**
     * Set by initStrings and XORed with a constant to form its DES key.
     */
    private static long seed;
    private static int primitiveFlag;
    private static int writeTailIndex;

    static {
        // Index and key fields are set before the arrays are sized, and the arrays are allocated
        // before initStrings, because initStrings writes into encrypted.
        writeHeadMask = Long.reverse(7205759403792793600L);
        writeTailIndex = (524288 >>> 179 | 524288 << -179) & ~0;
        writeTailKey = Long.reverse(-8102701527808244255L);
        writeTailMask = Long.reverse(7205759403792793600L);
        defaultTextIndex = Integer.reverse(1073741824);
        defaultTextKey = Long.reverse(-1473402876318874143L);
        valuePrefixIndex = (805306368 >>> 124 | 805306368 << ~124 + 1) & ~0;
        valuePrefixKey = Long.reverse(-8102701527808244255L);
        valuePrefixMask = Long.reverse(7205759403792793600L);
        valueSuffixChar = (139264 >>> 140 | 139264 << -140) & ~0;
        summaryIndex = 65536 >>> 238 | 65536 << -238;
        summaryKey = Long.reverse(-8102701527808244255L);
        summaryMask = Long.reverse(7205759403792793600L);
        typeIdHeadIndex = 2560 >>> 73 | 2560 << ~73 + 1;
        typeIdHeadKey = Long.reverse(-8102701527808244255L);
        typeIdHeadMask = Long.reverse(7205759403792793600L);
        typeIdTailIndex = (96 >>> 4 | 96 << -4) & ~0;
        typeIdTailKey = Long.reverse(-1473402876318874143L);
        typeNameIndex = 14 >>> 225 | 14 << -225;
        typeNameKey = Long.reverse(-8102701527808244255L);
        typeNameMask = Long.reverse(7205759403792793600L);
        primitiveFlag = Integer.reverse(Integer.MIN_VALUE);
        dataFlag = 512 >>> 169 | 512 << -169;
        equalsFlag = Integer.reverse(0);
        // Worked example: 536870912 is 2^29; rotating right by 154 mod 32 = 26 gives 2^3 = 8, and
        // the left shift by 6 pushes the bit past 32, giving 0. So decryptedCount is 8, and
        // encryptedCount works out the same way to 8.
        decryptedCount = (536870912 >>> 154 | 536870912 << ~154 + 1) & ~0;
        encryptedCount = 32 >>> 194 | 32 << ~194 + 1;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Any failure here aborts class initialization. The JVM reports a non-Error as
        // ExceptionInInitializerError, and later uses of the class then fail with
        // NoClassDefFoundError.
        initStrings();
    }

    /**
     * Stores the text as given; null is allowed and is resolved lazily by getText.
     */
    public CaptchaMessage(String text) {
        this.text = text;
    }

    private static void initStrings() {
        try {
            seed = -8673475967456988687L;
            // Same constant that a() XORs into its key, so both methods derive DES keys the same
            // way.
            long key = seed ^ 0x8381392ceaa003dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first. Byte b is obtained
            // by shifting left 8*b bits, which discards the higher bytes, then shifting unsigned
            // right 56. For example, key 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (key << b * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // A new byte[8] is all zeros, so every init with a given key uses the same IV.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // Only the first round runs
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Fills slots 0 to 7, matching encryptedCount of 8. Each slot comes from a
                        // different decoder given the same byte argument, and these slot numbers
                        // are the indexes that a() later reads.
                        encrypted[0] = StringDecoderE2.decode("",
                                (byte) 122, 65);
                        encrypted[1] = StringDecoderC3.unpack("",
                                (byte) 122, 70);
                        encrypted[2] = StringDecoderA.unscramble("",
                                (byte) 122, 67);
                        encrypted[3] = StringDecoderC4.decode("",
                                (byte) 122, 65);
                        encrypted[4] = StringDecoderE3.unscramble("",
                                (byte) 122, 67);
                        encrypted[5] = StringDecryptorG.decipher("",
                                (byte) 122, 66);
                        encrypted[6] = StringDecryptorF.unpack("",
                                (byte) 122, 70);
                        encrypted[7] = StringDecoderC5.unpack("",
                                (byte) 122, 70);
                        break;
                    case 1:
                        encrypted[0] = StringDecryptorF.deobfuscate("",
                                (byte) 122, 68);
                        encrypted[1] = StringDecoderB.decode("",
                                (byte) 122, 65);
                        encrypted[2] = StringDecoderB.unpack("",
                                (byte) 122, 70);
                        encrypted[3] = DescriptorTextDecoder.deobfuscate("",
                                (byte) 122, 68);
                        encrypted[4] = StringDecoderC5.decode("",
                                (byte) 122, 65);
                        encrypted[5] = StringDecoderE3.unscramble("",
                                (byte) 122, 67);
                        encrypted[6] = ByteStringDecoder.unscramble("",
                                (byte) 122, 67);
                        encrypted[7] = StringDecoderC.decipher("",
                                (byte) 122, 66);
                        break;
                    case 2:
                        encrypted[0] = StringDecryptorE2.decode("",
                                (byte) 122, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder2.unscramble("",
                                (byte) 122, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked crypto exceptions leave the static initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public String getValue() {
        // The string is built from a decrypted prefix, the text (or its default), and a single
        // character cast from the int valueSuffixChar.
        return valuePrefix(valuePrefixIndex, valuePrefixKey ^ valuePrefixMask) + getText() + (char) valueSuffixChar;
    }

    /**
     * The lookup and linkage helpers call this method with a Lookup, a name and a MethodType. It
     * finds the static method a by a decoded descriptor, adapts it with asType to the requested
     * type, and wraps it in a MutableCallSite. Reflection failures become a RuntimeException whose
     * message includes the requested name and type. Linkage.site then rewraps that exception as
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name,
                                    MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CaptchaMessage.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorDecoder2.deobfuscate("", (byte) 51, 68),
                                    CaptchaMessage.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.unscramble("", (byte) 51, 67) + name
                    + StringDecoderE.deobfuscate("", (byte) 51, 68) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key ^ mask is XORed with 0x26 and the shared constant to form the DES key.
        // This makes the result depend on both fields the accessor passes.
        long key = mask ^ 0x26L ^ 0x8381392ceaa003dL;

        // The null check is not synchronized, so concurrent first calls may each decrypt and store
        // the slot. Once a slot is set, later calls skip all crypto work.
        if (CaptchaMessage.decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to create the cipher or key factory is reported as a RuntimeException
                // carrying a decoded message.
                throw new RuntimeException(StringDecoderC3.unpack("", (byte) 84, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (key << b * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The ciphertext is Base64-decoded, decrypted, and read as UTF-8. Invalid padding or
            // length surfaces as the declared BadPaddingException or IllegalBlockSizeException,
            // and nothing is cached in that case.
            CaptchaMessage.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return CaptchaMessage.decrypted[index];
    }

    public String getText() {
        // The fallback is decrypted on each null-text call, but a() caches it, so only the first
        // call does crypto work.
        return text != null ? text : defaultText(defaultTextIndex, defaultTextKey);
    }

    @Override
    public String getName() {
        // Name and text are the same string, including the default fallback.
        return getText();
    }

    /**
     * Returns a decrypted constant; it does not depend on text.
     */
    public String getSummary() { return summaryText(summaryIndex, summaryKey ^ summaryMask); }

    @Override
    public String getTypeName() {
        // The same decrypted constant is returned for every instance.
        return typeNameText(typeNameIndex, typeNameKey ^ typeNameMask);
    }

    @Override
    public boolean hasDataFlag() {
        // dataFlag is 512 rotated right by 169 mod 32 = 9 bits, which is 1, so this returns true.
        return dataFlag != 0;
    }

    @Override
    public boolean isPrimitive() {
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so this returns
        // true.
        return primitiveFlag != 0;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown unchanged.
     * The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public boolean equals(Object o) {
        // equalsFlag is Integer.reverse(0) = 0, so this returns false for every argument,
        // including the object itself.
        return equalsFlag != 0;
    }

    @Override
    public int typeId() {
        // Always throws an Error whose message wraps the current text between two decrypted parts;
        // it never yields an id.
        throw new Error(typeIdErrorHead(typeIdHeadIndex, typeIdHeadKey ^ typeIdHeadMask) + getText()
                + typeIdErrorTail(typeIdTailIndex, typeIdTailKey));
    }

    @Override
    public void write(DataOutputStream stream) {
        // Always throws before touching the stream, so nothing is written.
        throw new RuntimeException(writeErrorHead(writeHeadIndex, writeHeadKey ^ writeHeadMask) + getText()
                + writeErrorTail(writeTailIndex, writeTailKey ^ writeTailMask));
    }

    /**
     * Cell 0 caches this site. The first caller links it through bootstrapHandle and Linkage.site.
     * keep's compare-and-set makes every thread use the first stored result, and a LinkageError is
     * cached so that every later call rethrows it. invokeExact requires the (int, long)String type
     * that site already checked, and pass rethrows target failures unchanged.
     */
    private static String valuePrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all string sites. Reflective failures are
     * converted to LinkageError by failure and cached, so every site that needs the handle gets
     * the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaMessage.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape matches the bootstrap method's signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string site must have, matching a(int, long), as checked in Linkage.site.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as valuePrefix, using cell 2; used only when text is null.
     */
    private static String defaultText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking using cell 3; supplies the part of the typeId message placed before the text.
     */
    private static String typeIdErrorHead(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the part of the typeId message placed after the text.
     */
    private static String typeIdErrorTail(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies getTypeName's result.
     */
    private static String typeNameText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the part of write's message placed before the text.
     */
    private static String writeErrorHead(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the part of write's message placed after the text.
     */
    private static String writeErrorTail(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8, the last of the nine cells; supplies getSummary's result.
     */
    private static String summaryText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class Linkage {
        /**
         * Nine slots: cell 1 holds the bootstrap handle and cells 0 and 2 to 8 hold call sites. A
         * slot stays null until first linked, after which it holds either a value or a
         * LinkageError.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell is kept. A losing caller's object is discarded
         * and the stored one is returned, so all callers see a single outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached linkage failure on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and rejects results that are not a
         * CallSite, or whose target type differs from arguments[2]. Errors pass through as-is; any
         * other Throwable becomes BootstrapMethodError.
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

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned directly. Otherwise IncompatibleClassChangeError is the default, and later
         * checks override it for access, method and field cases. The new error's cause is the
         * original cause if there is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow, so call-site target failures reach callers of the
         * accessors without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
