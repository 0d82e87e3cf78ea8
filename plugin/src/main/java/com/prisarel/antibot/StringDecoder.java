/*
 * Produces decodedName when the class loads by decrypting a one-entry string table through a
 * lazily linked method handle call site. The static initializer sizes the table and cache, fills
 * the table through initStringTable, then calls linkDecode. linkDecode gets a bootstrap handle,
 * runs it to build a call site targeting a, and invokes that site with seedInt and seedLong. a
 * cuts an eight-byte key from its long argument, decrypts the Base64 entry once and keeps the text
 * in decryptedCache. LinkageCell stores each linking result or error in a shared slot.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder {

    static String[] encryptedStrings;
    static String[] decryptedCache;
    static int stringCount;
    /**
     * Shift counts wrap modulo 32, so 16 >>> 4 is 1 and 16 << 28 overflows to 0, giving a cache of
     * one entry.
     */
    static int cacheSize = 16 >>> 132 | 16 << ~132 + 1;

    static int bitMask;
    static long seedLong;
    static long encKey;
    static int seedInt;
    public static final int bitMaskValue;

    static int flagMask;
    public static final int flagsValue;

    public static final String decodedName;
    public static final long startTime;

    static {
        // 32 >>> 5 is 1 and 32 << 27 overflows to 0, so the table holds one string, and index 0 is
        // the only valid index for a.
        stringCount = 32 >>> 5 | 32 << -5;
        bitMask = 67108864 >>> 218 | 67108864 << -218;
        seedInt = Integer.reverse(0);
        // seedLong is passed to a as extraKey, so it decides the key used to decrypt decodedName.
        seedLong = Long.reverse(-8344542267277776486L);
        // 1610612736 >>> 28 is 6 and the left shift by 4 overflows to 0, and & ~0 keeps every bit,
        // so flagMask is 6.
        flagMask = (1610612736 >>> 60 | 1610612736 << -60) & ~0;
        // Both arrays must exist before initStringTable writes slot 0 and before a reads the
        // cache.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStringTable();
        bitMaskValue = bitMask;
        // Must follow initStringTable, because a reads encryptedStrings[seedInt] and seedInt is 0.
        decodedName = linkDecode(seedInt, seedLong);
        flagsValue = flagMask;
        startTime = System.currentTimeMillis();
    }

    static void initStringTable() {
        try {
            encKey = 6455687514066537506L;
            // The XOR with the fixed mask yields the long from which the eight key bytes are cut.
            long key = encKey ^ 0x9b3eef8be7371e7fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken from the most significant end. For example, 0x0102030405060708 gives
            // key bytes 01, 02, 03 and so on up to 08.
            keyBytes[0] = ((byte) (int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte) (int) ((key << i * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only for i equal to 0 and takes case 0. Every case
            // writes slot 0.
            for (int count = 1, i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.text("", (byte) 33, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareStrings.text("", (byte) 33, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ExtraStrings.text("", (byte) 33, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LinkStrings.text("", (byte) 33, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked or not, so a static-initializer
            // failure keeps its real type.
            throw rethrowUnchecked(e);
        }
    }

    // Found by name through the bootstrap method, so the name must stay "a"
    private static String a(int index, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs together equal one XOR with their combined constant, and the result is cut
        // into key bytes the same way as in initStringTable.
        long key = extraKey ^ 0x13L;
        long lKey = key ^ 0x9b3eef8be7371e7fL;
        // Only the first call for an index decrypts. Later calls return the cached text without
        // touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, with the original exception dropped.
                throw new RuntimeException(SetupMessages.text("", (byte) 7, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (int) (lKey >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte) (int) ((lKey << i * 8) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding throws IllegalArgumentException on malformed input, before doFinal
            // runs. The decrypted bytes are read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap that binds a call site to the decrypt method
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so the call site's target type
            // equals type, which LinkageCell.site checks.
            return new MutableCallSite(lookup.findStatic(StringDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStrings.descriptor("", (byte) 0, 66),
                            StringDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message joins fixed parts with the requested name and type, and keeps the cause.
            throw new RuntimeException(LinkStrings.message("", (byte) 0, 68) + name
                    + MessageParts.text("", (byte) 0, 65)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets a checked exception leave without a throws clause. The
     * RuntimeException return type lets callers write throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site once, then invokes its target
    private static String linkDecode(int seed1, long seed2) {
        // Slot 0 holds the linked call site, and slot 1 holds the bootstrap handle.
        StringDecoder.LinkageCell cell = StringDecoder.LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The arguments reach the bootstrap as lookup, name and type. args[2] is
                // decryptType, so the target must be (int, long) returning String.
                cell = StringDecoder.LinkageCell.keep(0, StringDecoder.LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // The error is stored, so every later call rethrows it from cell.get() instead of
                // linking again.
                cell = StringDecoder.LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types, an int, a long and a String result,
            // matching decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed1, seed2);
        } catch (Throwable t) {
            // Whatever a threw, including checked crypto exceptions, propagates unchanged.
            throw StringDecoder.LinkageCell.pass(t);
        }
    }

    private static MethodHandle linkHandle() {
        StringDecoder.LinkageCell cell = StringDecoder.LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = StringDecoder.LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError before being
                // stored.
                cell = StringDecoder.LinkageCell.keep(1, null, StringDecoder.LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = StringDecoder.LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, String and MethodType in, Object out.
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType decryptType() {
        // Matches a: an int index and a long key in, String out.
        Class[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static final class LinkageCell {

        final Object value;
        final LinkageError error;
        /**
         * There are two slots: 0 for the call site and 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<StringDecoder.LinkageCell> cells = new AtomicReferenceArray(2);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringDecoder.LinkageCell keep(int index, Object value, LinkageError error) {
            // With compareAndSet the first stored cell wins. Reading the slot back gives racing
            // callers that same cell, even if their own result was discarded.
            cells.compareAndSet(index, null, new StringDecoder.LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every access, so linking is never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ret;
                ret = bootstrap.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals the requested
                // MethodType in args[2]. Otherwise the mismatch is raised and then wrapped as
                // BootstrapMethodError below.
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return ret;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. The bootstrap result is
                // passed through an identity handle for the class in args[2], so a value of the
                // wrong type fails with ClassCastException, which is then wrapped.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError err;
                // The checks run in sequence and a later match overrides an earlier one.
                // Exceptions matching none stay IncompatibleClassChangeError.
                err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                // The cause is the exception's own cause when present, otherwise the exception
                // itself.
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // This is the same unchecked rethrow as rethrowUnchecked: the original throwable
            // leaves unchanged.
            throw (T) t;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }
}
