/*
 * Checks that a JSON record carries the expected hash of a byte sequence built from the instance's
 * prefix, a caller's payload, a transformed text and the instance's suffix. The JSON key for that
 * lookup is produced at run time: verify calls decryptSite, which links a MutableCallSite once
 * through bootstrap and then invokes the static method it found for the (int, long) to String
 * type. The static initializer must run first, since it sets the shared keys and offsets,
 * allocates both string arrays and fills encryptedStrings. Linkage results, failures included, are
 * cached in two atomic cells shared by all threads.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a constructor taking prefix then suffix, the final instance fields in declaration
 * order, plus getters for both; static fields get neither.
 */
@Getter
@RequiredArgsConstructor
public class HashVerifier {
    private static int strDec0IV;
    /**
     * Bytes placed before the payload in the hashed sequence.
     */
    private final String prefix;
    private static long strDec0Key;
    private static long strDec0Mask;
    private static long strDes0Key;
    private static String[] strings;
    private static String[] encryptedStrings;
    private static int stringIndex;
    private static int stringCount;
    private static int encryptedStringCount;
    /**
     * Both shifted operands are zero, so this is 0, the index verify passes to the decryption
     * call.
     */
    private static int hashKeyIndex = 0 >>> 60 | 0 << ~60 + 1;
    private static int prefixSrcPos;
    private static int prefixDestPos;
    private static int payloadSrcPos;
    private static int textSrcPos;
    private static int suffixSrcPos;
    static {
        strDec0Key = Long.reverse(4560711432000877987L);
        strDec0Mask = Long.reverse(1873497444986126336L);
        strDec0IV = Integer.reverse(-570425344);
        stringIndex = 20971520 >>> 146 | 20971520 << -146;
        // Each copy offset is zero; verify copies whole arrays, so a non-zero source offset would
        // make System.arraycopy throw IndexOutOfBoundsException.
        prefixSrcPos = Integer.reverse(0);
        prefixDestPos = Integer.reverse(0);
        payloadSrcPos = Integer.reverse(0);
        textSrcPos = (0 >>> 86 | 0 << ~86 + 1) & ~0;
        suffixSrcPos = Integer.reverse(0);
        // Reversing the bits of Integer.MIN_VALUE yields 1, so both string arrays below get
        // exactly one slot.
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedStringCount = Integer.reverse(Integer.MIN_VALUE);
        strings = new String[stringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Must follow the array allocations, because initStrings writes into encryptedStrings.
        initStrings();
    }
    /**
     * Bytes appended after the text in the hashed sequence.
     */
    private final String suffix;

    /**
     * Finds a static method of this class by a name built from bytes and a descriptor from
     * StringDecoderA3, resolved with this class's loader, adapts it with asType to the requested
     * type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HashVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA3.decode("", (byte) 10, 68), HashVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception naming the requested
            // name and type.
            throw new RuntimeException(StringDecoderE.decode("", (byte) 10, 69) + name + StringDecoderD2.decode("", (byte) 10, 68) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with two constants; the result supplies all eight DES key bytes.
        long mixedKey = key ^ 0x58L ^ 0x5e9e77e278f82cd3L;
        // A null slot means not yet decrypted; later calls return the cached plaintext without
        // touching the cipher.
        if (strings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ProtocolTextDecoder.decode("", (byte) 123, 69));
            }

            // Splits the long big-endian: byte i comes from bits 63-8i down to 56-8i, so
            // 0x0102030405060708L gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(mixedKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stored text is Base64, decoded before decryption, and the plaintext is read as
            // UTF-8.
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return strings[index];
    }

    /**
     * Any failure, checked or not, escapes through rethrow, so a non-Error surfaces from class
     * initialization as ExceptionInInitializerError and the class cannot be used afterwards.
     */
    private static void initStrings() {
        try {
            strDes0Key = -4202528208338857220L;
            long key = strDes0Key ^ 0x5e9e77e278f82cd3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.decode("", (byte) 20, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB2.decode("", (byte) 20, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 20, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.decode("", (byte) 20, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Hashes prefix + payload + text + suffix and compares it with the hash stored in the JSON object
    public boolean verify(JSONObject json, String text, byte[] payload) {
        // The JSON key comes from the linked decryption call with index 0 and the two shared key
        // words combined by XOR.
        String expected = json.getString(decryptSite(hashKeyIndex, strDec0Key ^ strDec0Mask));
        // The text loses its first stringIndex characters and gains one leading char built from
        // strDec0IV; substring throws if text is shorter than stringIndex, and UTF-8 can make the
        // byte count exceed the char count.
        byte[] textBytes = ((char) strDec0IV + text.substring(stringIndex)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);
        // Layout is prefix, payload, text, suffix with no separators; lengths 2, 3, 4, 1 give 10
        // bytes with payload at 2, text at 5 and suffix at 9. A null payload throws
        // NullPointerException here.
        byte[] combined = new byte[prefixBytes.length + payload.length + textBytes.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixSrcPos, combined, prefixDestPos, prefixBytes.length);
        System.arraycopy(payload, payloadSrcPos, combined, prefixBytes.length, payload.length);
        System.arraycopy(textBytes, textSrcPos, combined, prefixBytes.length + payload.length, textBytes.length);
        System.arraycopy(suffixBytes, suffixSrcPos, combined, prefixBytes.length + payload.length + textBytes.length, suffixBytes.length);
        // The digest string must equal the stored value exactly, since String.equals is
        // case-sensitive.
        return Digester.DEFAULT.hash(combined).equals(expected);
    }

    /**
     * Throws any Throwable unchanged while the compiler treats it as unchecked, because T is
     * inferred as RuntimeException; the return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site for the string decryption on first use, then invokes it
    private static String decryptSite(int index, long key) {
        // Cell 0 caches the linked CallSite; concurrent first calls may both link, but keep stores
        // only the first result, so all callers share it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking failure is cached as well, so every later call rethrows the same
                // LinkageError instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) to String; the
            // cast and the int and long arguments supply it, and site has already checked the
            // target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, checked exceptions included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, looked up with the (Lookup, String, MethodType) to
        // Object signature.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HashVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before being
                // cached.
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

    // Holds a linked value, or the error raised while linking it
    private static final class Linkage {
        /**
         * Cell 0 holds the decryption call site and cell 1 the bootstrap handle; each is written
         * at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win, and reading back hands the
            // winner's result to every racing caller.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each read, so failed linkage stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are lookup, name and type in that order; the result must be a CallSite
                // whose target type equals the MethodType at index 2.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is; otherwise IllegalAccessException maps to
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
            // The cause is the original's cause when present, else the original exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
