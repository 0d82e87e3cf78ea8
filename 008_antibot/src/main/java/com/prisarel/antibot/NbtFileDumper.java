/*
 * Command-line entry point that either prints a text rendering of a gzip-compressed binary node
 * tree read from a file or, with no arguments, prints two strings obtained through lazily linked
 * call sites. The static initializer sets small int and long constants, allocates two string
 * arrays of length 2, then calls DumpNBT.initStrings. decrypt turns an entry of encryptedStrings
 * into plaintext and caches it in decryptedCache under the same index. decryptFirst and
 * decryptSecond each link a call site through one shared bootstrap method handle, and Linkage
 * keeps each linked value or failure in one of three atomic slots so that linking happens once.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.bootstrap.CaptchaNode;
import com.prisarel.antibot.captcha.bootstrap.DumpNBT;
import com.prisarel.antibot.captcha.bootstrap.NbtReader;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtFileDumper {

    static {
        // Both shift pairs act on 0, so fileArgIndex and zeroArg are both 0.
        fileArgIndex = 0 >>> 129 | 0 << -129;
        zeroArg = 0 >>> 58 | 0 << ~58 + 1;
        keyLong = Long.reverse(-7148433305983997114L);
        keyMaskLong = Long.reverse(4467570830351532032L);
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(-1) is -1, so intKey &
        // intMask in main evaluates to 1.
        intKey = Integer.reverse(Integer.MIN_VALUE);
        intMask = Integer.reverse(-1);
        hashSeed = Long.reverse(-6716087741756429498L);
        // Int shift distances are taken mod 32: 262144 is 2^18, so >>> 49 acts as >>> 17 and gives
        // 2, while << -49 acts as << 15 and pushes the bit past bit 31, giving 0; cacheSize is
        // therefore 2, and encryptedSize, Integer.reverse(1 << 30), is also 2.
        cacheSize = (262144 >>> 49 | 262144 << -49) & ~0;
        encryptedSize = Integer.reverse(1073741824);
        decryptedCache = new String[NbtFileDumper.cacheSize];
        encryptedStrings = new String[NbtFileDumper.encryptedSize];
        // Called last, once both arrays exist.
        DumpNBT.initStrings();
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed only feeds the key bytes below; index alone picks the slot.
        long key = seed ^ 0x7cL ^ 0xa1e444476d3c3e84L;
        // A null slot means not yet decrypted; once a slot is filled, later calls return the
        // cached string whatever seed they pass.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), 69, (byte) (64 + 19),
                        (byte) (31 + 16), (byte) (31 + 36), (byte) (32 + 34), (byte) (36 + 31), 47, (byte) (7 + 73),
                        (byte) (6 + 69), (byte) (3 + 64), (byte) (17 + 66), (byte) (24 + 29), (byte) (47 + 33),
                        (byte) (49 + 48), (byte) (60 + 40), (byte) (50 + 50), (byte) (64 + 41), (byte) (56 + 54),
                        (byte) (101 + 2)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), (byte) (60 + 9), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory is rethrown unchecked.
                throw new RuntimeException(StringDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u0189\u0188\u0198\u019d\u018d\u0193\u018d\u015c\u019c\u0191\u01a4\u0160\u0176\u01a8\u01a1\u01a5\u0184\u0179\u018c",
                        (byte) 74, 66));
            }
            // Key bytes are taken from the long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Byte k is isolated by shifting it to the top and back down: for k = 1, << 8 drops
            // the highest byte and >>> 56 leaves the next one.
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption and the result is read as UTF-8;
            // an index outside the array throws ArrayIndexOutOfBoundsException, and a null entry
            // throws NullPointerException from the decoder.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public static void main(String[] args) throws IOException {
        // Only the first argument is used; the file is read as gzip and then wrapped in a
        // DataInputStream so NbtReader can read binary fields, and the nested try-with-resources
        // blocks close the innermost stream first.
        if (args.length > 0) {
            try (FileInputStream fis = new FileInputStream(args[0])) {
                try (GZIPInputStream gis = new GZIPInputStream(fis)) {
                    try (DataInputStream dis = new DataInputStream(gis)) {
                        CaptchaNode tree = NbtReader.readNode(dis);
                        System.out.println(tree.buildText());
                    }
                }
            }
        } else {
            // Without arguments both strings go to standard error: the first call gets index 0 and
            // keyLong ^ keyMaskLong, and the second gets 1 & -1 = 1 and hashSeed.
            System.err.println(decryptFirst(zeroArg, keyLong ^ keyMaskLong));
            System.err.println(decryptSecond(intKey & intMask, hashSeed));
        }
    }

    /**
     * Invokes a (int, long)String call site that is linked on first use through bootstrapHandle;
     * the site, or the LinkageError from linking it, is kept in cell 0, so a failed link throws
     * that same error on every later call.
     */
    private static String decryptFirst(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match; the (String) cast together with the int and
            // long arguments makes the call type (int, long)String, which is the type Linkage.site
            // has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, is rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves static method c on DumpNBT with a (Lookup, String, MethodType)Object signature and
     * caches it in cell 1; both call sites share this handle, and a reflective failure is turned
     * into a LinkageError by Linkage.failure before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptFirst but uses a different name and cell 2, so the two sites link and fail
     * independently.
     */
    private static String decryptSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    /**
     * Combined in main as keyLong ^ keyMaskLong to form the key passed to decryptFirst.
     */
    private static long keyLong;
    private static long keyMaskLong;
    private static int intKey;
    private static int intMask;
    private static long ivSeed;
    private static long hashSeed;

    private static String[] encryptedStrings;
    private static String[] decryptedCache;

    private static int fileArgIndex;
    private static int zeroArg;

    private static int cacheSize;
    private static int encryptedSize;

    // Lazily links call sites and caches either the linked value or the linkage error.
    private static final class Linkage {
        /**
         * Slot 0 holds decryptFirst's call site, slot 1 the bootstrap handle and slot 2
         * decryptSecond's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot and the slot is then read back, so when
         * threads race, every caller gets the first stored result even if its own link attempt
         * produced a different one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same LinkageError object on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the requested MethodType;
         * the result must be a CallSite whose target has exactly that type, Errors pass through
         * unchanged, and any other throwable is wrapped in a BootstrapMethodError.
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

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup;
         * arguments[2] is used as a Class, and invoking the identity handle for that class casts
         * the bootstrap result to it, throwing if it does not fit.
         */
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
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as it
         * is.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets T be inferred as RuntimeException, so callers need not
            // declare checked exceptions; the RuntimeException return type lets them write throw
            // pass(x) to end the path, although the method never returns.
            throw (T) thrown;
        }
    }
}
