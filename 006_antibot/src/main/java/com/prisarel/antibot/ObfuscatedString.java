/*
 * Holds a byte array, an int of flags and an optional Throwable, and toString renders them between
 * four text pieces that are decrypted when needed. The static initializer sizes two four-slot
 * tables and fills one of them: strings holds Base64 ciphertext and cache holds decrypted text.
 * Each text piece comes from a CallSite that is linked on first use and kept in a shared five-slot
 * CallSiteCell array. Slot 1 holds the bootstrap handle and slots 0, 2, 3 and 4 hold the linked
 * sites. A linking failure is stored in its slot, so every later call rethrows the same error.
 */
package com.prisarel.antibot;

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

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ObfuscatedString {

    private final byte[] bytes;
    private final int flags;
    /**
     * Null when built through the two-argument constructor.
     */
    private final Throwable cause;
    private static int initValue = Integer.reverse(0);
    private static String[] strings;
    private static String[] cache;
    private static int sizeB;
    private static int cacheSize;
    private static long seedA;
    private static long seedB = Long.reverse(7249861531198495004L);
    private static long keyA = Long.reverse(-6917529027641081856L);
    private static long keyB = Long.reverse(7249861531198495004L);
    private static long keyC = Long.reverse(-4279353514869974756L);
    private static long keyD = Long.reverse(-4279353514869974756L);
    private static long keyE = Long.reverse(-6917529027641081856L);
    /**
     * maskA evaluates to 1 (2048 >>> 11 is 1 and 2048 << 21 overflows to 0), and maskB stays -1
     * under reverse, so maskA & maskB is 1. maskE & maskD is 2 and maskC is 3. With initValue at
     * 0, toString therefore passes the ints 0 to 3.
     */
    private static int maskA = (2048 >>> 107 | 2048 << -107) & ~0;
    private static int maskB = Integer.reverse(-1);
    /**
     * Reversing MIN_VALUE moves its top bit to bit 0, giving 1. flagMaskB is 0. isFlagged reads
     * only the low bit of each.
     */
    private static int flagMask = Integer.reverse(Integer.MIN_VALUE);
    private static int flagMaskB = Integer.reverse(0);
    private static int maskE = (16777216 >>> 119 | 16777216 << ~119 + 1) & ~0;
    private static int maskD = -1 >>> 120 | -1 << ~120 + 1;
    private static int maskC = 49152 >>> 110 | 49152 << ~110 + 1;

    public ObfuscatedString(byte[] bytes, int flags) {
        this(bytes, flags, null);
    }

    static {
        // Integer.reverse moves bit 29 to bit 2, so cacheSize is 4. sizeB is also 4, because 2 >>>
        // 31 is 0 and 2 << 1 is 4.
        cacheSize = Integer.reverse(0x20000000);
        sizeB = (2 >>> 255 | 2 << ~255 + 1) & ~0;

        cache = new String[cacheSize];
        strings = new String[sizeB];
        // Must run after both arrays exist, because initStrings writes into strings.
        initStrings();
    }

    private static void initStrings() {
        seedA = 4078251000361990435L;
        long key = seedA ^ 0xd5ab48c76dffaf04L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Packs the 64-bit key into 8 bytes, most significant first. Byte i is the key shifted
            // left by 8*i, then right by 56, so 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 executes, and it fills all four slots of strings.
            for (int type = 0, count = 1; type < count; type++) {
                switch (type) {
                    case 0 -> {
                        strings[0] = StringCodec.recover("", (byte) 0x27, 0x46);
                        strings[1] = StringCipher.restore("", (byte) 0x27, 0x45);
                        strings[2] = StringCodec.decode("", (byte) 0x27, 0x41);
                        strings[3] = TextDecoder.resolve("", (byte) 0x27, 0x43);
                    }
                    case 1 -> {
                        strings[0] = TextCipher.restore("", (byte) 0x27, 0x45);
                        strings[1] = TextCodec.recover("", (byte) 0x27, 0x46);
                        strings[2] = MessageDecoder.restore("", (byte) 0x27, 0x45);
                        strings[3] = MessageCipher.recover("", (byte) 0x27, 0x46);
                    }
                    case 2 -> {
                        strings[0] = MessageCodec.decode("", (byte) 0x27, 0x41);
                    }
                    case 4 -> {
                        strings[0] = LabelDecoder.expand("", (byte) 0x27, 0x44);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            // rethrow lets a checked exception leave without a throws clause, so any failure here
            // makes class initialization fail.
            throw rethrow(t);
        }
    }

    public String asString() {
        // A null byte array gives null. Otherwise the bytes are decoded as UTF-8.
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public boolean isFlagged() {
        // Because flagMask is 1 and flagMaskB is 0, this is true exactly when flags is nonzero.
        return flags != 0 ? (flagMask & 1) != 0 : (flagMaskB & 1) != 0;
    }

    public String toString() {
        // Interleaves four fetched text pieces with the bytes, flags and cause. Each piece gets an
        // int of 0, 1, 2 or 3, which fits the four-slot tables, plus a long built from the key
        // fields. The first call to each helper links that helper's call site.
        return this.textBeforeBytes(this.initValue, this.keyC ^ this.keyA) + Arrays.toString(this.getBytes()) + this.textBeforeFlags(this.maskA & this.maskB, this.keyB) + this.getFlags() + this.textBeforeCause(this.maskE & this.maskD, this.seedB) + this.getCause() + this.textAfterCause(this.maskC, this.keyD ^ this.keyE);
    }

    /**
     * Immutable record of one linking attempt, which holds either a value or the LinkageError that
     * the attempt produced.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. Re-reading the slot means
            // racing threads all get that same winning cell.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return (CallSiteCell) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on each call instead of retrying the link.
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType that the caller requested. A site whose target type
                // differs from it is rejected.
                if (((CallSite) value).getTarget().type().equals(args[2])) {
                    return value;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                // Errors propagate unchanged. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap that takes at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Routing the bootstrap result through identity for class args[2] makes invoke
                    // check that it converts to that class.
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError toError(ReflectiveOperationException exception) {
            // A LinkageError that is already the cause is returned as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Starts with IncompatibleClassChangeError, then narrows it by exception type. The
            // checks are independent, so at most one of them replaces the default.
            Object error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            ((LinkageError) error).initCause(exception.getCause() == null ? exception : exception.getCause());
            return (LinkageError) error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            // The unchecked cast to T lets checked exceptions pass without being declared. The
            // RuntimeException return type lets callers write throw.
            throw (T) t;
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            MethodHandle mh = lookup.findStatic(ObfuscatedString.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipher.restore("", (byte) 0x43, 0x45), ObfuscatedString.class.getClassLoader()));
            // asType adapts the handle to the requested type, so the type check in
            // CallSiteCell.link matches mt.
            return new MutableCallSite(mh.asType(mt));
        } catch (Exception ex) {
            // The message joins decoded text with the requested name and type, and it keeps the
            // lookup failure as its cause.
            throw new RuntimeException(LabelCipher.resolve("", (byte) 0x43, 0x43) + name + MessageDecoder.unpack("", (byte) 0x43, 0x42) + mt.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Decrypts and caches a string table entry; bootstrap() finds it by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the seed. The 8-byte packing below is the same as in initStrings.
        long key = seed ^ 5L ^ 0xd5ab48c76dffaf04L;
        // Decrypts each index at most once while the cache slot stays non-null, and later calls
        // return the stored text.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // The lookup failure becomes a RuntimeException that carries only a decoded
                // message.
                throw new RuntimeException(BlacklistTexts.recover("", (byte) 0x57, 0x46));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the result as UTF-8. An index
            // outside 0 to 3 fails on the array access.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all four text helpers, so the bootstrap method is looked up only
        // once per successful store.
        ObfuscatedString.CallSiteCell cell = (CallSiteCell) ObfuscatedString.CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = ObfuscatedString.CallSiteCell.store(
                        1,
                        MethodHandles.lookup()
                                .findStatic(ObfuscatedString.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException exception) {
                // Turns the reflective failure into a LinkageError and stores it, so later calls
                // throw it without looking again.
                cell = ObfuscatedString.CallSiteCell.store(1, null, CallSiteCell.toError(exception));
            } catch (LinkageError error) {
                cell = ObfuscatedString.CallSiteCell.store(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) cell.get();
    }

    private String textBeforeBytes(int p0, long p1) {
        // Slot 0 is linked on first use. After that, each call invokes the site's target directly.
        ObfuscatedString.CallSiteCell cell = (CallSiteCell) ObfuscatedString.CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = ObfuscatedString.CallSiteCell.store(
                        0,
                        ObfuscatedString.CallSiteCell.link(bootstrap, MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                cell = ObfuscatedString.CallSiteCell.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which is the
            // type decryptType gives to CallSiteCell.link.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, propagates unchanged.
            throw ObfuscatedString.CallSiteCell.rethrowUnchecked(thrown);
        }
    }

    private String textBeforeFlags(int p0, long p1) {
        // Same linking pattern as textBeforeBytes, using slot 2.
        ObfuscatedString.CallSiteCell cell = (ObfuscatedString.CallSiteCell) ObfuscatedString.CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = ObfuscatedString.CallSiteCell.store(
                        2,
                        ObfuscatedString.CallSiteCell.link(bootstrap, MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                cell = ObfuscatedString.CallSiteCell.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw ObfuscatedString.CallSiteCell.rethrowUnchecked(thrown);
        }
    }

    private String textBeforeCause(int p0, long p1) {
        // Same linking pattern, using slot 3.
        ObfuscatedString.CallSiteCell cell = (ObfuscatedString.CallSiteCell) ObfuscatedString.CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = ObfuscatedString.CallSiteCell.store(
                        3,
                        ObfuscatedString.CallSiteCell.link(bootstrap, MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                cell = ObfuscatedString.CallSiteCell.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw ObfuscatedString.CallSiteCell.rethrowUnchecked(thrown);
        }
    }

    private String textAfterCause(int p0, long p1) {
        // Same linking pattern, using slot 4, the last slot in the five-slot array.
        ObfuscatedString.CallSiteCell cell = (ObfuscatedString.CallSiteCell) ObfuscatedString.CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = ObfuscatedString.CallSiteCell.store(
                        4,
                        ObfuscatedString.CallSiteCell.link(bootstrap, MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                cell = ObfuscatedString.CallSiteCell.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw ObfuscatedString.CallSiteCell.rethrowUnchecked(thrown);
        }
    }
}
