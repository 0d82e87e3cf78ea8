/*
 * Holds one immutable 16-bit value as a tag. read takes it from a DataInputStream and writeTo
 * writes it back, both as two big-endian bytes, and the accessors expose it as a short, a boolean,
 * a hash or a type id. The texts the tag shows (type name, suffix and read-error prefix) are held
 * in encryptedStrings, which the static initialiser fills. Method a decrypts each text on first
 * use and caches it per index in decryptedStrings. Each text helper reaches a through a call site
 * that it links lazily through Linkage, using bootstrap.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderB6;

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

public class ShortValueTag extends Tag {

    /**
     * The only instance state; hashCode, equals, writeTo and every conversion derive from it.
     */
    public final short value;

    /**
     * Set to Integer.reverse(2^29), which moves bit 29 to bit 2, giving 4; this is the length of
     * decryptedStrings and must exceed every index passed to a (0 to 3 here).
     */
    private static int ENTRY_CACHE_SIZE;
    private static long SEED_A_HIGH;
    private static int equalsTrueFlags;
    private static int equalsFalseFlags;
    private static int OPTION_FLAGS;
    private static int booleanTrueFlags;
    private static int HASH_MASK;
    private static long SEED_B_HIGH;
    private static int booleanOneFlags;
    private static int STRING_TABLE_SIZE;
    private static long SEED_A_LOW;
    private static long SEED_C_HIGH;
    /**
     * Zero shifted either way stays 0, so readErrorText decrypts index 0.
     */
    private static int SITE_ARG_OFFSET = (0 >>> 140 | 0 << ~140 + 1) & ~0;
    private static String[] encryptedStrings;
    private static int HASH_SHIFT;
    private static int SITE_SHIFT;
    private static long SEED_B_LOW;
    private static long SEED_C_LOW;
    private static long SEED_D_LOW;
    private static int booleanZeroFlags;
    private static int FALSE_FLAGS;
    private static String[] decryptedStrings;
    private static long DES_KEY_SEED;
    private static long SEED_D_HIGH;

    static {
        // Order matters: both sizes are set before the arrays are allocated, and the arrays exist
        // before initStrings fills them. Integer.reverse moves a single set bit n to bit 31-n, so
        // MIN_VALUE becomes 1 and 1 << 30 becomes 2.
        SEED_A_HIGH = Long.reverse(7602648310894181711L);
        SEED_A_LOW = Long.reverse(-4035225266123964416L);
        HASH_SHIFT = Integer.reverse(Integer.MIN_VALUE);
        SEED_B_HIGH = Long.reverse(7602648310894181711L);
        SEED_D_LOW = Long.reverse(-4035225266123964416L);
        SITE_SHIFT = Integer.reverse(1 << Integer.SIZE - 2);
        SEED_C_HIGH = Long.reverse(7602648310894181711L);
        SEED_D_HIGH = Long.reverse(-4035225266123964416L);
        // 0 - (1 << 30) sets bits 30 and 31; reversed, they become bits 1 and 0, so this is 3, the
        // index typeName uses.
        HASH_MASK = Integer.reverse(0 - (1 << Integer.SIZE - 2));
        SEED_C_LOW = Long.reverse(7602648310894181711L);
        SEED_B_LOW = Long.reverse(-4035225266123964416L);
        // An int shift of -2 is taken mod 32 as 30, and reversing bit 30 gives 2, the value
        // getTypeId returns.
        OPTION_FLAGS = Integer.reverse(1 << Integer.SIZE - 16 - 18);
        booleanOneFlags = Integer.reverse(Integer.MIN_VALUE);
        booleanZeroFlags = Integer.reverse(0);
        booleanTrueFlags = Integer.reverse(Integer.MIN_VALUE);
        // FALSE_FLAGS and equalsTrueFlags come out 0, and booleanTrueFlags and booleanOneFlags
        // come out 1; only bit 0 of each is read below.
        FALSE_FLAGS = 0 >>> 74 | 0 << -74;
        // Int shifts use the distance mod 32, so 116 becomes 20 and -116 becomes 12; 2^20 >>> 20
        // is 1 and 2^20 << 12 overflows to 0, so the result is 1.
        equalsFalseFlags = 1048576 >>> 116 | 1048576 << -116;
        equalsTrueFlags = 0 >>> 139 | 0 << -139;
        ENTRY_CACHE_SIZE = Integer.reverse(536870912);
        STRING_TABLE_SIZE = Integer.reverse(536870912);
        decryptedStrings = new String[ENTRY_CACHE_SIZE];
        encryptedStrings = new String[STRING_TABLE_SIZE];
        initStrings();
    }

    public ShortValueTag(short value) {
        super();
        this.value = value;
    }

    /**
     * readShort consumes two bytes, high byte first: 0x01 0x02 gives 258 and 0xFF 0xFF gives -1.
     * An IOException, including end of stream, is not propagated; it becomes an ErrorTag whose
     * text is the index-0 string followed by the exception message.
     */
    public static Tag read(DataInputStream in) {
        try {
            return new ShortValueTag(in.readShort());
        } catch (IOException e) {
            return new ErrorTag(readErrorText(SITE_ARG_OFFSET, SEED_A_HIGH ^ SEED_A_LOW) + e.getMessage());
        }
    }

    // Bootstrap for the string call sites: links them to the static decoder "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asks for. Any lookup or
            // conversion failure becomes a RuntimeException whose message includes the requested
            // name and type.
            return new MutableCallSite(lookup.findStatic(ShortValueTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder11.decodeString("",
                    (byte) 21, 70), ShortValueTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder11.decodeMessage("",
                    (byte) 21, 67) + name + StringDecoderB2.decodeMessage("", (byte) 21, 67)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            DES_KEY_SEED = -955808971945393770L;
            long key = DES_KEY_SEED ^ 0xf6f71f084bfcbaf6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the long into 8 key bytes, highest first; byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 gives 01, 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1, the loop runs only block 0, which fills encryptedStrings 0 to 3;
            // the other cases never run.
            int count = 1;
            for (int block = 0; block < count; block++) {
                switch (block) {
                case 0:
                    ShortValueTag.encryptedStrings[0] = StringDecoderG.decodeValue("", (byte) 73, 68);
                    ShortValueTag.encryptedStrings[1] = StringDecoderC.decodeEntry("", (byte) 73, 66);
                    ShortValueTag.encryptedStrings[2] = StringDecoder1.decodeEntry("", (byte) 73, 66);
                    ShortValueTag.encryptedStrings[3] = StringDecoder3.decodeName("", (byte) 73, 65);
                    break;
                case 1:
                    ShortValueTag.encryptedStrings[0] = StringDecoder6.decodeString("", (byte) 73, 70);
                    ShortValueTag.encryptedStrings[1] = StringDecoder3.decodeMessage("", (byte) 73, 67);
                    ShortValueTag.encryptedStrings[2] = StringDecoderB6.decodeData("", (byte) 73, 69);
                    ShortValueTag.encryptedStrings[3] = StringDecoderI.decodeString("", (byte) 73, 70);
                    break;
                case 2:
                    ShortValueTag.encryptedStrings[0] = StringDecoderA2.decodeData("", (byte) 73, 69);
                    break;
                case 4:
                    ShortValueTag.encryptedStrings[0] = StringDecoderC3.decodeMessage("", (byte) 73, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged, so class
            // initialisation fails with that throwable.
            throw rethrow(thrown);
        }
    }

    public short getValue() {
        return value;
    }

    @Override
    public short shortValue() {
        return getValue();
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int idx, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with 0x13 and the same constant initStrings uses; the key
        // bytes are then split out as in initStrings.
        long key = seed ^ 0x13L ^ 0xf6f71f084bfcbaf6L;
        // Each index is decrypted only on its first call; later calls return the stored String.
        if (ShortValueTag.decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder11.decodeMessage("",
                        (byte) 124, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Decodes the Base64 text, decrypts the bytes and reads them as UTF-8; a wrong key or
            // bad padding surfaces as the declared exceptions.
            ShortValueTag.decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return ShortValueTag.decryptedStrings[idx];
    }

    @Override
    public boolean passBoolean(boolean flag) {
        // The flag is ignored. Bit 0 of booleanTrueFlags is 1 and FALSE_FLAGS is 0, so this
        // returns value != 0: 5 gives true and 0 gives false.
        return getValue() != 0 ? (booleanTrueFlags & 0x1) != 0 : (FALSE_FLAGS & 0x1) != 0;
    }

    @Override
    public int hashCode() {
        // The short widens to int with its sign kept, so -1 hashes to -1; equal values always hash
        // alike, as equals requires.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Yields true for the same object, or for another ShortValueTag with an equal value
        // (equalsFalseFlags bit 0 is 1). Any other argument, null included, takes the first
        // branch, where equalsTrueFlags bit 0 is 0, giving false.
        return this != o && (!(o instanceof ShortValueTag)
                || ((ShortValueTag) o).value != value) ? (equalsTrueFlags & 0x1) != 0
                : (equalsFalseFlags & 0x1) != 0;
    }

    @Override
    public String typeName() {
        // Index 3 (HASH_MASK) is decrypted through cell 2; the key is the XOR of two seed fields.
        return typeNameText(HASH_MASK, SEED_C_LOW ^ SEED_B_LOW);
    }

    @Override
    public String decodeSuffix() {
        // Index 1 is decrypted through cell 3, and the value is appended in decimal, so value 7
        // gives that text followed by "7".
        return decodeSuffixText(HASH_SHIFT, SEED_B_HIGH ^ SEED_D_LOW) + getValue();
    }

    @Override
    public int getTypeId() {
        // OPTION_FLAGS is 2.
        return OPTION_FLAGS;
    }

    @Override
    public void writeTo(DataOutputStream writer) throws IOException {
        // Writes two bytes, high byte first, the mirror of read, so a written tag reads back the
        // same value.
        writer.writeShort(getValue());
    }

    public String getSuffix() {
        // Index 2 (SITE_SHIFT) is decrypted through cell 4.
        return suffixText(SITE_SHIFT, SEED_C_HIGH ^ SEED_D_HIGH);
    }

    @Override
    public short passShort(short number) {
        // The argument is ignored; the stored value is always returned.
        return getValue();
    }

    @Override
    public boolean asBoolean() {
        // booleanOneFlags bit 0 is 1 and booleanZeroFlags is 0, so like passBoolean this returns
        // value != 0.
        return getValue() != 0 ? (booleanOneFlags & 0x1) != 0 : (booleanZeroFlags & 0x1) != 0;
    }

    /**
     * T is inferred as an unchecked type at the call, so checked throwables pass without being
     * declared. The RuntimeException return type lets callers write throw rethrow(...), which ends
     * the path for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String readErrorText(int index, long key) {
        // Cell 0 holds this helper's call site. The first call links it through bootstrapHandle
        // and Linkage.site; a LinkageError is stored instead, so every later call rethrows it from
        // get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which Linkage.site has
            // already checked against decoderType; errors from the target are rethrown unchanged
            // through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the static bootstrap method. Reflective failures are turned
        // into a LinkageError by failure and kept, so each later call throws that same error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ShortValueTag.class, "", bootstrapType()),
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
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        // Matches a's signature: (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String typeNameText(int index, long key) {
        // Same pattern as readErrorText but in cell 2; each helper owns its own cell, so their
        // call sites link and fail independently.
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

    private static String decodeSuffixText(int index, long key) {
        // Cell 3 belongs to decodeSuffix.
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

    private static String suffixText(int index, long key) {
        // Cell 4 belongs to getSuffix.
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

    // Lazily linked call sites and handles; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Five slots: 0 for readErrorText, 1 for the bootstrap handle, 2 for typeName, 3 for
         * decodeSuffix and 4 for getSuffix. Once set, a slot never changes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so if two threads link at once, the
            // first result wins and both return it from the read that follows.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link keeps failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type). The result must be a CallSite whose
                // target type equals arguments[2]. An Error passes through, and any other
                // throwable is wrapped in BootstrapMethodError.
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
                // Requires a bootstrap with at least two parameters, the first a Lookup. Its
                // result is passed through identity on the class in arguments[2], which casts it
                // to that class.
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
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // The new error's cause is the original cause if there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same unchecked-throw trick as rethrow, so a throwable from the call site
            // reaches the caller unchanged.
            throw (T) thrown;
        }
    }
}
