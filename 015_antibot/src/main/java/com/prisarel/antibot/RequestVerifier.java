/*
 * Checks a submitted solution by joining a configured prefix, the solution bytes, a salt made of
 * one character plus the tail of the secret, and a configured suffix, then hashing the result and
 * comparing it with a string read from the expected-response JSON. The JSON key comes from an
 * encrypted string table that the static initializer prepares. decryptSite reads that key through
 * a lazily linked call site, and method a DES-decrypts a Base64 entry once per index and caches
 * the plain text. CallSiteCache keeps the linked site and the bootstrap handle, or the
 * LinkageError raised while linking them, so later calls reuse the first outcome.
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
 * Lombok generates a constructor taking prefix and then suffix, the final fields in declaration
 * order; verify calls getBytes on both, so neither may be null.
 */
@RequiredArgsConstructor
public class RequestVerifier {

    @Getter private final String prefix;
    @Getter private final String suffix;

    public boolean verify(JSONObject expectedResponse, String secret, byte[] solution) {
        // The JSON key comes from string slot keyIndex (0), unmasked inside a with the XOR of
        // stringKey and keyMask.
        String expected = expectedResponse.getString(decryptSite(keyIndex, stringKey ^ keyMask));

        // The salt is the single char cast from charCode followed by secret from index prefixStart
        // (80) onward, so a secret shorter than 80 characters makes substring throw
        // StringIndexOutOfBoundsException.
        byte[] salt = (((char) charCode) + secret.substring(prefixStart)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixSlice = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixSlice = suffix.getBytes(StandardCharsets.UTF_8);

        // The buffer is laid out as prefix | solution | salt | suffix. Each copy's destination is
        // the sum of the lengths before it, and every source offset is 0, so each source is copied
        // whole.
        byte[] arr = new byte[prefixSlice.length + solution.length + salt.length + suffixSlice.length];
        System.arraycopy(prefixSlice, prefixOffset, arr, destOffset, prefixSlice.length);
        System.arraycopy(solution, bodyOffset, arr, prefixSlice.length, solution.length);
        System.arraycopy(salt, secretOffset, arr, prefixSlice.length + solution.length, salt.length);
        System.arraycopy(suffixSlice, suffixOffset, arr, prefixSlice.length + solution.length + salt.length, suffixSlice.length);

        String bodyHash = Hashing.keyD.maskC(arr);
        // String.equals requires an exact, case-sensitive match with the expected value.
        return bodyHash.equals(expected);
    }

    /**
     * Integer.reverse(0) is 0, which is the only valid index into the one-element string arrays.
     */
    private static int keyIndex = Integer.reverse(0);
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private static long keyBits;
    private static long stringKey;
    private static long keyMask;
    private static int charCode;
    private static int prefixStart;
    private static int prefixOffset;
    private static int destOffset;
    private static int bodyOffset;
    private static int secretOffset;
    private static int suffixOffset;
    private static int cacheSize;
    private static int encryptedCount;

    static {
        stringKey = Long.reverse(728592005304862251L);
        keyMask = Long.reverse(-7349874591868649472L);
        charCode = Integer.reverse(-570425344);

        // Shift distances use only their low five bits: 95 becomes 31 and -95 becomes 1, so 40 >>>
        // 31 is 0, 40 << 1 is 80, and prefixStart is 80.
        prefixStart = 40 >>> 95 | 40 << -95;
        prefixOffset = Integer.reverse(0);
        destOffset = 0;
        bodyOffset = 0;
        secretOffset = Integer.reverse(0);
        suffixOffset = Integer.reverse(0);

        cacheSize = 1;
        // Reversing the bits of Integer.MIN_VALUE gives 1, so there is one encrypted slot to match
        // the one cache slot.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // This call must come after the arrays are allocated, because initStrings writes
        // encryptedStrings[0].
        initStrings();
    }

    private static void initStrings() {
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            keyBits = -3142590661524572080L;
            // This XOR constant is the same one a applies to its mask.
            long key = keyBits ^ 0x4E1B005D13AAEA79L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // The key is split big-endian: (key << 8i) >>> 56 isolates the i-th most significant
            // byte, so key 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            // The cipher decrypts with an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With caseCount 1, only counter 0 is visited, so case 0 fills the single encrypted
            // slot.
            int caseCount = 1;
            for (int counter = 0; counter < caseCount; counter++) {
                switch (counter) {
                    case 0:
                        encryptedStrings[0] = StringDecoderNine.decrypt("", (byte) 115, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderNine.decode("", (byte) 115, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderI.decode("", (byte) 115, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorStrings.decode("", (byte) 115, 70);
                        break;
                }
            }
        } catch (Throwable e) {
            // ex rethrows the original Throwable unchanged, so any failure here escapes the static
            // initializer and the class fails to initialize.
            throw ex(e);
        }
    }

    // Decrypts and caches the string at the given index; bound by name from bootstrap.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's mask is XORed with 89 and then with the shared constant to produce the
        // 64-bit DES key material.
        mask = mask ^ 89L;
        mask ^= 0x4E1B005D13AAEA79L;

        // Each slot is decrypted only on its first request; later calls return the cached plain
        // text without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderEight.decode("", (byte) 17, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mask << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, DES-decrypted and read as UTF-8 before it is
            // cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Links the dynamic call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The static method is found by name and descriptor in this class, adapted to the
            // requested type with asType, and wrapped in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(RequestVerifier.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte) 106, 68), RequestVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 106, 70) + name + StringDecoderK.decode("", (byte) 106, 69) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type, so checked exceptions escape without being declared, and
     * the RuntimeException return type lets callers write throw ex(e).
     */
    private static <T extends Throwable> RuntimeException ex(Throwable e) throws T {
        throw (T) e;
    }

    private static String decryptSite(int keyIndex, long mask) {
        // Slot 0 holds the linked call site, or the LinkageError from linking it.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // site invokes the bootstrap handle with a lookup, an empty name and the (int,
                // long) String type, then checks that the result matches that type.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                // A failed link is stored too, so every later call rethrows the same error from
                // get instead of retrying.
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the int and long arguments supply.
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(keyIndex, mask);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle decryptHandle() {
        // Slot 1 caches the bootstrap method handle.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RequestVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e1) {
                // A reflective failure is converted to the matching LinkageError before it is
                // stored.
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e1));
            } catch (LinkageError e1) {
                callSiteCache = CallSiteCache.keep(1, null, e1);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        Class<?>[] classes = new Class[]{ int.class, long.class };
        return MethodType.methodType(String.class, classes);
    }

    private static final class CallSiteCache {

        /**
         * The array has two slots: index 0 for the call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError linkageError;

        CallSiteCache(Object value, LinkageError linkageError) {
            this.value = value;
            this.linkageError = linkageError;
        }

        static CallSiteCache keep(int i, Object value, LinkageError linkageError) {
            // compareAndSet installs a value only into an empty slot, so when threads race the
            // first stored result wins, and every caller gets that stored value back rather than
            // its own.
            cells.compareAndSet(i, null, new CallSiteCache(value, linkageError));
            return cells.get(i);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the produced target must match it
                // exactly.
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] forces the bootstrap result to that
                // type, and a mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is reused directly. Otherwise the exception type picks the
            // subclass, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, else the exception itself; for
            // example, a cause-less NoSuchMethodException becomes a NoSuchMethodError whose cause
            // is that exception.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link stays failed.
            if (linkageError != null) {
                throw linkageError;
            }
            return value;
        }

        /**
         * This rethrows t unchanged, using the same unchecked trick as ex.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
