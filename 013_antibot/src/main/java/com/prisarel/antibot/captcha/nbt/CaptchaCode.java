/*
 * Represents a tag holding one 32-bit int, which it reads and writes as four big-endian bytes and
 * turns into an int, a boolean, a hash code or a text suffix. Its text labels are not stored as
 * plain text: each accessor goes through a private site method that links a call site once, keeps
 * it in a shared AtomicReferenceArray slot, and calls a static decryptor. That decryptor
 * DES-decrypts a Base64 entry of encryptedStrings by index and caches the result in
 * decryptedStrings. The static initializer must size both arrays and run loadStrings before any
 * label is asked for, or the decryptor finds no input.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderB4;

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

public class CaptchaCode extends Tag {
    private static int equalResult;
    private static int encryptedCount;
    private static int suffixIndex;
    private static int asBooleanFalse;
    private static long typeNameKeyMask;
    private static int trueValue;
    private static long descriptionKeyMask;
    private static int unequalResult;
    private static String[] decryptedStrings;
    private static int descriptionIndex;
    private static int typeNameIndex;
    /**
     * The only instance state; equals, hashCode, write and every conversion read this field alone.
     */
    public final int value;
    private static int toBooleanFalse;
    /**
     * Field initializers run before the static block in textual order, so this index and the key
     * below are ready for read even though the block never sets them.
     */
    private static int errorPrefixIndex = Integer.reverse(0);
    private static int decryptedCount;
    private static int suffixIndexMask;
    private static int falseValue;
    private static long suffixKey;
    private static long typeNameKey;
    private static int toBooleanTrue;
    private static String[] encryptedStrings;
    private static long errorPrefixKey = Long.reverse(5776383857907735352L);
    private static int typeId;
    private static int asBooleanTrue;
    private static long keySeed;
    private static long descriptionKey;

    static {
        trueValue = Integer.reverse(Integer.MIN_VALUE);
        falseValue = Integer.reverse(0);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        // Int shift counts are taken mod 32, so this is a rotation; rotating -1 leaves every bit
        // set, and the mask then lets suffixIndex through unchanged.
        suffixIndexMask = (-1 >>> 118 | -1 << ~118 + 1) & ~0;
        suffixKey = Long.reverse(5776383857907735352L);
        // Same rotation pattern: shifting right by 89 acts as 25 and shifting left by -89 acts as
        // 7, so the single set bit of 67108864 moves down 25 places.
        descriptionIndex = (67108864 >>> 89 | 67108864 << ~89 + 1) & ~0;
        descriptionKey = Long.reverse(6785190174438726456L);
        descriptionKeyMask = Long.reverse(1008806316530991104L);
        typeNameIndex = Integer.reverse(-1073741824);
        typeNameKey = Long.reverse(6785190174438726456L);
        typeNameKeyMask = Long.reverse(1008806316530991104L);
        typeId = Integer.reverse(-1073741824);
        asBooleanTrue = Integer.reverse(Integer.MIN_VALUE);
        asBooleanFalse = Integer.reverse(0);
        toBooleanTrue = Integer.reverse(Integer.MIN_VALUE);
        toBooleanFalse = Integer.reverse(0);
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        unequalResult = Integer.reverse(0);
        // Both arrays are sized to hold the indices 0 through 3 that loadStrings fills.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come last: loadStrings writes into encryptedStrings, which has to be allocated
        // first.
        loadStrings();
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String getTypeName() {
        // The decryptor XORs this key again with two fixed values, so the pair passed here is only
        // one part of the final DES key.
        return typeNameSite(typeNameIndex, typeNameKey ^ typeNameKeyMask);
    }

    /**
     * Never throws: a short or failing stream, including an EOFException when fewer than four
     * bytes remain, yields a string-holding tag instead, so callers may get a different Tag type
     * back.
     */
    public static Tag read(DataInputStream stream) {
        try {
            return new CaptchaCode(stream.readInt());
        } catch (IOException e) {
            return new EncryptedStringHolder(errorPrefixSite(errorPrefixIndex, errorPrefixKey) + e.getMessage());
        }
    }

    /**
     * Maps true and false onto the stored int flags; the boolean getters later test only whether
     * value is non-zero.
     */
    public CaptchaCode(boolean z) {
        this(z ? trueValue : falseValue);
    }

    @Override
    public int toInt(int fallback) {
        // The fallback is ignored because an int tag always has an int to give.
        return getValue();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The bootstrap-linked target receives the already XORed key from the site methods; this
        // extra XOR finishes the derivation shared with loadStrings.
        long key = l ^ 0x70L ^ 0x4b2667b29c0bc9bL;
        // Decrypt only on first use; later calls with the same index return the cached string, so
        // a cached entry never changes.
        if (CaptchaCode.decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC2.decode("",
                        (byte) 102, 65));
            }
            // Splits the 64-bit key big-endian into DES key bytes: for key 0x0102030405060708,
            // byte i is (key << 8i) >>> 56, giving 01, 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fixed eight-byte array, so each index
            // always decrypts to the same text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            CaptchaCode.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return CaptchaCode.decryptedStrings[i];
    }

    @Override
    public int asInt() {
        return getValue();
    }

    @Override
    public boolean toBoolean(boolean fallback) {
        // Only the lowest bit of each flag field decides the result; a zero value picks the false
        // flag and any other value the true flag, and the fallback is unused.
        return getValue() != 0 ? (toBooleanTrue & 1) != 0 : (toBooleanFalse & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only value.
        return value;
    }

    /**
     * Runs once from the static initializer with its own copy of the key derivation used by the
     * decryptor; any failure escapes unchecked through sneakyThrow and stops class initialization.
     */
    private static void loadStrings() {
        try {
            keySeed = 2078454133704856698L;
            long key = keySeed ^ 0x4b2667b29c0bc9bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB3.restore("",
                                (byte) 41, 70);
                        encryptedStrings[1] = StringDecoderG.restore("",
                                (byte) 41, 70);
                        encryptedStrings[2] = StringDecoderH.unmask("",
                                (byte) 41, 67);
                        encryptedStrings[3] = StringDecoderC.decipher("",
                                (byte) 41, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptorH.unmask("",
                                (byte) 41, 67);
                        encryptedStrings[1] = StringDecoderI.decipher("",
                                (byte) 41, 66);
                        encryptedStrings[2] = StringDecryptorH.restore("",
                                (byte) 41, 70);
                        encryptedStrings[3] = StringDecoder10.decode("",
                                (byte) 41, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB4.unscramble("",
                                (byte) 41, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = CaseTextDecoderC.restore("",
                                (byte) 41, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // sneakyThrow always throws, and its RuntimeException return type only lets this line
            // be written as a throw.
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The same object takes the equal branch; null, any non-CaptchaCode object, or a
        // CaptchaCode with a different value takes the unequal branch.
        return this != o && (!(o instanceof CaptchaCode)
                || ((CaptchaCode) o).value != value) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    /**
     * Resolves the static decryptor by a name and descriptor built at run time, adapts it to the
     * requested (int, long) to String type, and wraps it in a MutableCallSite; lookup failures
     * become a RuntimeException that includes the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaCode.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.restore("",
                    (byte) 122, 70), CaptchaCode.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.reveal("",
                    (byte) 122, 69) + s + StringDecoderB4.reveal("", (byte) 122, 69)
                    + type.toString(), e);
        }
    }

    public String getDescription() {
        // Same key scheme as getTypeName, with its own index and key pair.
        return descriptionSite(descriptionIndex, descriptionKey ^ descriptionKeyMask);
    }

    @Override
    public boolean asBoolean() {
        // Same low-bit rule as toBoolean, with separate flag fields.
        return getValue() != 0 ? (asBooleanTrue & 1) != 0 : (asBooleanFalse & 1) != 0;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes exactly four bytes, the format read consumes.
        stream.writeInt(value);
    }

    @Override
    public String getSuffix() {
        // The decrypted prefix followed by the decimal value, so a value of 42 ends the text in
        // "42".
        return suffixPrefixSite(suffixIndex & suffixIndexMask, suffixKey) + getValue();
    }

    public int getValue() {
        return value;
    }

    public CaptchaCode(int value) {
        this.value = value;
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that declares none; T is inferred
     * as a runtime type at the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site resolves the string decryptor through the bootstrap method on first use
    private static String typeNameSite(int p0, long p1) {
        // Slot 0 belongs to this site; the error slots, the bootstrap handle and the other labels
        // use slots 1 to 4 of the same array.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from linking is stored too, so each later call rethrows that same
                // error instead of trying again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the target exactly; Linkage.site has
            // already checked that the target type equals decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Passes checked cipher exceptions from the decryptor through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle to the bootstrap method in slot 1 so every site method shares one
        // lookup.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaCode.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching, so get can throw them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the (Lookup, String, MethodType) to Object signature of bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // The type every site passes to the bootstrap and that Linkage.site checks the linked
        // target against.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as typeNameSite, using slot 2; called only from read on an IOException.
     */
    private static String errorPrefixSite(int p0, long p1) {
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
     * Same linking pattern, using slot 3.
     */
    private static String descriptionSite(int p0, long p1) {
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
     * Same linking pattern, using slot 4.
     */
    private static String suffixPrefixSite(int p0, long p1) {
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
     * Holds either a linked value or the LinkageError raised while linking it, one per slot of
     * cells.
     */
    private static final class Linkage {
        /**
         * Five slots, one per cached value: four call sites and the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so threads racing to link end up sharing the
            // first stored Linkage, whether it holds a value or an error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Cached failures are rethrown on every access rather than cleared.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals that type; Errors pass through and anything else
         * becomes a BootstrapMethodError.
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
                // Requires a bootstrap that takes at least two arguments, the first a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in arguments[2]
                // casts it to that class, failing on a mismatch.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is; otherwise the checks below pick a
            // subclass, with each later match overriding an earlier one.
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
            // Chains the original cause when present, else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
