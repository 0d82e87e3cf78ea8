/*
 * Holds one NBT byte value as an int and gives its serialised, boolean, equality and text forms.
 * `read` builds a tag from one byte of a stream, or returns a StringTag with error text when the
 * read fails, and `write` emits the low eight bits back. The name, display and text strings come
 * from four static helpers, each of which links a call site of type (int, long) to String once and
 * keeps it in a shared LinkageCell slot. The static initializer must size and fill the
 * encoded-string array before `a` decrypts and caches any entry on first request.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.MessageCipher;
import com.prisarel.antibot.StringCipherC;
import com.prisarel.antibot.DecryptErrorHelper;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.MenuTextDecoder;
import com.prisarel.antibot.MessageDecoder;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;

public class ByteTag extends NbtTag {
    /**
     * encodedStrings2 holds the Base64 text filled by initStrings, and decodedStrings keeps the
     * decrypted result at the same index; both arrays get length four in the static block.
     */
    private static String[] encodedStrings2, decodedStrings;
    private static int stringCacheSize, encodedCount2;
    /**
     * Both shifted terms are zero, so errorPrefixKey is 0.
     */
    private static int errorPrefixKey = (0 >>> 153 | 0 << -153) & ~0;
    private static long displaySeed = Long.reverse(1160585289452539307L), displayMask,
            errorPrefixSeed = Long.reverse(-7486325995098813013L);
    /**
     * Each of these flags ends up as 0 or 1, and the boolean methods test only bit 0 of them.
     */
    private static int boolTrueFlag, boolFalseFlag, typeNameCode, equalsTrueFlag, equalsFalseFlag;
    private static long typeNameSeed, textSeed, textMask, decryptKey;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, so displayCode, typeId and
     * trueFlag are all 1.
     */
    private static int trueFlag, falseFlag, textCode, displayCode = Integer.reverse(Integer.MIN_VALUE), typeId;
    /**
     * A tag from read holds -128..127 because readByte sign-extends, but the constructor accepts
     * any int.
     */
    public final int value;

    static {
        // Field initializers above run before this block in textual order, so displaySeed and
        // errorPrefixSeed are already set here.
        displayMask = Long.reverse(-8646911284551352320L);
        textCode = (2 >>> 0 | 2 << -0) & ~0;
        textSeed = Long.reverse(1160585289452539307L);
        textMask = Long.reverse(-8646911284551352320L);
        // -1073741824 is 0xC0000000, whose two top bits reversed give 3.
        typeNameCode = Integer.reverse(-1073741824);
        typeNameSeed = Long.reverse(-7486325995098813013L);
        typeId = Integer.reverse(Integer.MIN_VALUE);
        trueFlag = Integer.reverse(Integer.MIN_VALUE);
        // 0 shifted either way is 0, so falseFlag is 0 and isSet follows the value alone.
        falseFlag = 0 >>> 250 | 0 << ~250 + 1;
        boolTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        boolFalseFlag = Integer.reverse(0);
        // Int shift distances use only five bits: 148 & 31 is 20 and -148 & 31 is 12, so 2^20 >>>
        // 20 is 1, 2^20 << 12 overflows to 0, and the flag is 1.
        equalsTrueFlag = (1048576 >>> 148 | 1048576 << -148) & ~0;
        equalsFalseFlag = Integer.reverse(0);
        // 173 & 31 is 13 and -173 & 31 is 19, so 2^15 >>> 13 gives 4, 2^15 << 19 overflows to 0,
        // and the cache size is 4.
        stringCacheSize = 32768 >>> 173 | 32768 << ~173 + 1;
        // Reversing 2^29 gives 2^2, so this count also equals 4.
        encodedCount2 = Integer.reverse(536870912);
        // Both arrays are created before initStrings runs, because it writes into encodedStrings2.
        decodedStrings = new String[stringCacheSize];
        encodedStrings2 = new String[encodedCount2];
        initStrings();
    }

    public ByteTag(int value) {
        this.value = value;
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's seed is mixed with two fixed values, so the key differs per seed and the
        // index only chooses the cache slot.
        long key = seed ^ 0x11L ^ 0xfea1454ab2a2af82L;
        // The first request for an index decrypts and stores the result, and later requests return
        // the cached String. The index must be below 4.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception, so
                // callers see no checked exception for it.
                throw new java.lang.RuntimeException(StringCipherB.unscramble("", (byte) 28, 70));
            }
            byte[] keyBytes = new byte[8];
            // The long is split big-endian: byte i is (key << 8i) >>> 56, so i = 1 keeps bits
            // 55..48 as the second key byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = skf.generateSecret(keySpec);
            // A new eight-byte IV array is built on every decryption.
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(java.util.Base64.getDecoder()
                    .decode(encodedStrings2[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public int getLength() {
        // The length reported is the stored value itself.
        return getValue();
    }

    public int getValue() {
        return value;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // writeByte keeps only the low eight bits: 200 is written as 0xC8 and read back by read as
        // -56.
        stream.writeByte(getValue());
    }

    @Override
    public int identityIndex(int index) {
        // The index argument is ignored, and the stored value is returned.
        return getValue();
    }

    @Override
    public boolean identityBoolean(boolean flag) {
        // With boolTrueFlag 1 and boolFalseFlag 0, this returns true exactly when value is
        // nonzero, whatever the flag argument.
        return getValue() != 0 ? (boolTrueFlag & 1) != 0 : (boolFalseFlag & 1) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        // With equalsTrueFlag 1 and equalsFalseFlag 0, this is true for the same object or for
        // another ByteTag with an equal value. Any other object, including null, gives false.
        return this != obj && (!(obj instanceof ByteTag) || ((ByteTag) obj).value != value)
                ? (equalsFalseFlag & 1) != 0 : (equalsTrueFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Using value as the hash keeps equal tags in the same bucket, as equals requires.
        return value;
    }

    private static void initStrings() {
        try {
            decryptKey = -3048027995943151608L;
            // The same fixed mask used in `a` is applied here to a constant, giving a separate key
            // for this setup cipher.
            long key = decryptKey ^ 0xfea1454ab2a2af82L;
            Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = skf.generateSecret(keySpec);
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With index set to 1 the loop body runs for i equal to 0, which assigns all four
            // slots of encodedStrings2.
            int index = 1;
            for (int i = 0; i < index; i++) {
                switch (i) {
                    case 0:
                        encodedStrings2[0] = MenuTextDecoder.unscramble("", (byte) 25, 70);
                        encodedStrings2[1] = DescriptorDecoder.unmask("", (byte) 25, 69);
                        encodedStrings2[2] = StringCipherC.decipher("", (byte) 25, 67);
                        encodedStrings2[3] = StringCipherD.decode("", (byte) 25, 65);
                        break;
                    case 1:
                        encodedStrings2[0] = StringDecoderG.decode("", (byte) 25, 65);
                        encodedStrings2[1] = MessageDecoder.decrypt("", (byte) 25, 68);
                        encodedStrings2[2] = StringCipherF.unmask("", (byte) 25, 69);
                        encodedStrings2[3] = StringCipherI.decrypt("", (byte) 25, 68);
                        break;
                    case 2:
                        encodedStrings2[0] = DecryptErrorHelper.decrypt("", (byte) 25, 68);
                        break;
                    case 4:
                        encodedStrings2[0] = StringDecryptorD.decrypt("", (byte) 25, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure leaves the static initializer through rethrowUnchecked, so the class
            // fails to initialize instead of running with empty slots.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public int getId() {
        // typeId evaluates to 1.
        return typeId;
    }

    @Override
    public String getName() {
        // Unlike getDisplay and getText, the seed goes in unmasked, with typeNameCode of 3.
        return linkErrorPrefix(typeNameCode, typeNameSeed);
    }

    @Override
    public boolean isSet() {
        // Same test as identityBoolean: trueFlag 1 and falseFlag 0 make this value != 0.
        return getValue() != 0 ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public String getDisplay() {
        // The linked string is followed by the decimal value, so a tag of 5 ends with "5".
        return linkName(displayCode, displaySeed ^ displayMask) + getValue();
    }

    public String getText() {
        return linkSuffix(textCode, textSeed ^ textMask);
    }

    public static NbtTag read(DataInputStream dis) {
        try {
            // readByte returns a sign-extended byte, so byte 0xFF becomes -1.
            return new ByteTag(dis.readByte());
        } catch (IOException ex) {
            // A failed read does not throw. It returns a StringTag whose text is a linked prefix
            // followed by the exception message.
            return new StringTag(linkDisplay(errorPrefixKey, errorPrefixSeed) + ex.getMessage());
        }
    }

    // Call-site bootstrap that resolves the string decoder of this class by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asked for. Lookup or
            // adaptation errors are rewrapped with the requested name and type in the message.
            return new MutableCallSite(lookup.findStatic(ByteTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorL.unmask("", (byte) 35, 69),
                            ByteTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCipher.unscramble("", (byte) 35, 70) + name
                    + StringCipherC.unmask("", (byte) 35, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Type erasure lets this throw any Throwable, checked or not, without declaring it.
        // Callers write `throw rethrowUnchecked(t)` so the compiler sees the path end.
        throw (T) throwable;
    }

    private static String linkName(int code, long mask) {
        // Slot 0 caches this helper's call site, or the linkage error from the first attempt.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap gets this class's lookup, a name and the (int, long) to String
                // type, and site checks that the returned target has exactly that type.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which the String cast
            // and the argument types supply.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, mask);
        } catch (Throwable thrown) {
            // Anything the target throws passes through unchanged, including checked exceptions.
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that all four link helpers share, so it is looked up
        // once.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ByteTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so every slot stores the
                // same kind of error.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list matches the bootstrap method above: lookup, name and requested type,
        // returning Object.
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringMethodType() {
        // This is the exact type that invokeExact in the link helpers depends on.
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * A write-once holder for a linked value or the error that linking raised; get either returns
     * the value or throws the error again.
     */
    private static final class LinkageCell {
        /**
         * Slots: 0 linkName, 1 bootstrap handle, 2 linkSuffix, 3 linkDisplay, 4 linkErrorPrefix.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. A thread that loses the race
            // returns the winner's cell, so all callers share one result.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached linkage failure is thrown again on every call rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the requested MethodType. A result that is not a CallSite, or whose
                // target type differs from it, is rejected.
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Only a bootstrap whose first of at least two parameters is a Lookup is accepted.
                // Its result goes through an identity handle for the class in args[2], which
                // checks and casts it to that class.
                if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    MethodHandle transform = MethodHandles.identity(
                            (Class<?>) args[2]);
                    Object result = bootstrap.invokeWithArguments(args);
                    return transform.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectionError) {
            // A LinkageError cause is returned directly. Otherwise an IncompatibleClassChangeError
            // is replaced by the matching error for access, missing-method or missing-field
            // exceptions.
            if ((reflectionError.getCause() instanceof LinkageError)) {
                return (LinkageError) reflectionError.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(reflectionError.getMessage());
                if ((reflectionError instanceof IllegalAccessException)) {
                    error = new IllegalAccessError(reflectionError.getMessage());
                }
                if ((reflectionError instanceof NoSuchMethodException)) {
                    error = new NoSuchMethodError(reflectionError.getMessage());
                }
                if ((reflectionError instanceof NoSuchFieldException)) {
                    error = new NoSuchFieldError(reflectionError.getMessage());
                }
                // The cause is the original cause if there is one, otherwise the reflective
                // exception itself.
                error.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erasure-based rethrow as rethrowUnchecked, so link helpers can rethrow target
            // exceptions without declaring them.
            throw (T) thrown;
        }
    }

    private static String linkSuffix(int code, long mask) {
        // Same pattern as linkName, cached in slot 2.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, mask);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkDisplay(int code, long mask) {
        // Same pattern, cached in slot 3. read uses it for the error-text prefix.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, mask);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkErrorPrefix(int code, long mask) {
        // Same pattern, cached in slot 4. getName uses it.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, mask);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

}
