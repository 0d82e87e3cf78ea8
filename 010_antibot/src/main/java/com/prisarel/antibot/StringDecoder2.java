/*
 * Decrypts string constants kept as Base64 ciphertext and, at class load, looks up a public static
 * method that takes one String and stores it for invokeDecryptor. The static initializer fills
 * encryptedStrings first, then calls stringSite0 to stringSite5 for the names it needs, resolves a
 * class through ClassResolver and picks the method from the class's first nested class or from a
 * second class. Each stringSiteN links a MutableCallSite whose target is method a, and caches that
 * link or its linkage error in one slot of a shared AtomicReferenceArray. Method a builds an
 * 8-byte DESKeySpec key from its long argument, decrypts one entry and memoizes the plaintext in
 * cacheStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

class StringDecoder2 {

    /**
     * Null when the static initializer failed to resolve a method, in which case invokeDecryptor
     * throws IllegalStateException instead of invoking.
     */
    private static final Method decryptMethod;
    /**
     * Holds the class found by ClassResolver, or null when resolution failed, matching
     * decryptMethod's outcome.
     */
    public static final Class<?> decryptClass;
    public static Object invokeDecryptor(String value) {
        if (decryptMethod == null) {
            // stringSite6 passes index 0, so the message is entry 0 of encryptedStrings.
            throw new IllegalStateException(stringSite6(0, Long.reverse(-4338805775803011598L) ^ Long.reverse(3170534137668829184L)));
        }

        try {
            // The method was found with getMethod on a public static member, so the receiver is
            // null; the single String goes in an explicit one-element argument array.
            return decryptMethod.invoke(null,
                new Object[]{value}
            );
        } catch (IllegalAccessException | InvocationTargetException ex) {
            // stringSite7 and stringSite8 decrypt entries 1 and 2, which wrap the failing input
            // value in the message; the original exception stays attached as the cause.
            throw new RuntimeException(stringSite7(1, Long.reverse(-1168271638134182414L)) + value + stringSite8(2, Long.reverse(-1168271638134182414L)), ex);
        }
    }

    // Links each string call site to this class's static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType adapts the handle for a to the type each call site asks for, so
            // StringSiteLink.site's later check against stringSiteType passes only if a's
            // descriptor fits (int, long) returning String.
            return new MutableCallSite(lookup.findStatic(StringDecoder2.class,
                new String(new byte[]{
                    (byte) 'a',
                }, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(DescriptorText.unpack("", (byte) 60, 65),
                    StringDecoder2.class.getClassLoader()))
                .asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended, so the failing site can be told apart.
            throw new RuntimeException(ErrorText.restore("", (byte) 60, 68) + name + SeparatorText.decode("", (byte) 60, 66) + methodType.toString(), e);
        }
    }

    /**
     * Both arrays are indexed by the same entry number: encryptedStrings holds the Base64
     * ciphertext, cacheStrings the plaintext once a has decrypted it.
     */
    private static final String[] cacheStrings, encryptedStrings;
    /**
     * Decrypts entry index on first use and returns the cached plaintext afterwards; the long
     * carries the key material, not an index, despite its name.
     */
    private static String a(int index, long encryptedIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher c;
        SecretKeyFactory sk;
        // The caller's long is unmasked with a fixed constant, so every call site must pass the
        // value that unmasks to the correct key for its entry.
        encryptedIndex ^= 0x34L ^ 0x8aecc030999b3b46L;
        // A non-null cache entry skips all cipher work; two threads racing here may both decrypt,
        // but they store equal strings.
        if (cacheStrings[index] == null) {
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the Cipher or key factory replaces the original exception
                // with one whose message is built without it.
                throw new RuntimeException(CipherErrorText.expand("", (byte) 31, 67));
            }
            byte[] key = new byte[8];
            // The key bytes are the long's bytes in big-endian order: for 0x0102030405060708,
            // key[0] is 0x01 and key[i] is byte i after shifting it to the top, giving {1, 2, 3,
            // 4, 5, 6, 7, 8}.
            key[0] = (byte) (encryptedIndex >>> 56);
            for (int i = 1; i < 8; i++)
                key[i] = (byte) (encryptedIndex << i * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, sk.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 is removed before decryption, and the decrypted bytes are read as UTF-8.
            cacheStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return cacheStrings[index];
    }
    static {
        Class<?> clazz = null;
        Method method = null;
        // Integer.reverse turns bits 31 and 28 into bits 0 and 3, so this array has length 9.
        cacheStrings = new String[Integer.reverse(-1879048192)];
        // Rotating 0x20000001 right by 157 mod 32 = 29 equals rotating left by 3, giving 1 + 8 =
        // 9, the same length as cacheStrings.
        encryptedStrings = new String[(536870913 >>> 157 | 536870913 << -157) & ~0];
        // Must run before any stringSite call below, because method a reads encryptedStrings; a
        // failure here escapes the static initializer, unlike the lookups in the try block.
        initEncryptedStrings();

        try {
            // The rotation leaves only MIN_VALUE >>> 30 = 2, so two name parts are passed to
            // ClassResolver.
            String[] classPath = new String[(Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << -94) & ~0];
            // Integer.reverse maps 0xC0000000 to 3 here and 0x20000000 to 4 on the next line, so
            // the two parts are entries 3 and 4.
            classPath[Integer.reverse(0)] = stringSite0(Integer.reverse(-1073741824), Long.reverse(-4338805775803011598L) ^ Long.reverse(3170534137668829184L));
            classPath[Integer.reverse(Integer.MIN_VALUE)] = stringSite1(Integer.reverse(536870912), Long.reverse(-4338805775803011598L) ^ Long.reverse(3170534137668829184L));
            clazz = ClassResolver.resolve(classPath);
            if (clazz == null) {
                // The index works out to 0x2800 >>> 11 = 5, so this message is entry 5.
                throw new IllegalArgumentException(stringSite2( (10240 >>> 235 | 10240 << ~235 + 1) & ~0, Long.reverse(-1168271638134182414L)));
            }
            Class<?>[] declaredClasses = clazz.getDeclaredClasses();
            if (declaredClasses.length > 0) {
                // The index expression is 0, so the first array element from getDeclaredClasses is
                // used.
                Class<?> stringDecoderClass = declaredClasses[0 >>> 124 | 0 << ~124 + 1];
                // The index works out to 6; the parameter array below has length 1 and its slot 0
                // is String.class, so getMethod looks for a public method taking exactly one
                // String.
                String methodName = stringSite3( (24576 >>> 44 | 24576 << -44) & ~0, Long.reverse(-1168271638134182414L));
                Class<?>[] parameterTypes = new Class[(16384 >>> 46 | 16384 << -46) & ~0];
                parameterTypes[(0 >>> 94 | 0 << -94) & ~0] = String.class;
                method = stringDecoderClass.getMethod(methodName, parameterTypes);
            } else {
                String[] fallbackPath = new String[Integer.reverse(Integer.MIN_VALUE)];
                // fallbackPath has one element, and its name is entry 7 (0x1C0000 >>> 18).
                fallbackPath[0 >>> 140 | 0 << ~140 + 1] = stringSite4( (1835008 >>> 50 | 1835008 << -50) & ~0, Long.reverse(-1168271638134182414L));
                Class<?> fallbackClass = ClassResolver.resolve(fallbackPath);
                // The method name here is entry 8 (2048 >>> 8), looked up on the second class with
                // the same single String parameter.
                String methodName = stringSite5( (2048 >>> 232 | 2048 << ~232 + 1) & ~0, Long.reverse(-1168271638134182414L));
                Class<?>[] parameterTypes = new Class[(134217728 >>> 27 | 134217728 << ~27 + 1) & ~0];
                parameterTypes[(0 >>> 47 | 0 << ~47 + 1) & ~0] = String.class;
                method = fallbackClass.getMethod(methodName, parameterTypes);
            }
        } catch (Throwable ignored) {
            // Any failure, including a missing class or method, leaves both fields null rather
            // than failing class initialization; the failure cause is dropped.
            clazz = null;
            method = null;
        }

        decryptClass = clazz;
        decryptMethod = method;
    }

    private StringDecoder2() {
    }

    /**
     * Written once in initEncryptedStrings and only read there, where it is unmasked with the same
     * constant method a uses.
     */
    private static long eKey;

    private static void initEncryptedStrings() {
        try {
            eKey = 5743386816630657987L;
            long key = eKey ^ 0x8aecc030999b3b46L;
            Cipher c;
            SecretKeyFactory sk;
            c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] dk = new byte[8];
            // Same big-endian byte split as in method a.
            dk[0] = (byte) (key >>> 56);
            for (int z = 1; z < 8; z++)
                dk[z] = (byte) (key << z * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, sk.generateSecret(new DESKeySpec(dk)), new IvParameterSpec(new byte[8]));
            int ct = 1;
            // ct is 1, so the loop runs once with cs = 0 and case 0 fills entries 0 to 8, every
            // slot of the nine-element array.
            for (int cs = 0; cs < ct; cs++) {
                switch (cs) {
                    case 0:
                       encryptedStrings[0] = SealedText.restore("", (byte) 'l', 68);
                       encryptedStrings[1] = PackedText.decode("", (byte) 'l', 66);
                       encryptedStrings[2] = EncodedText.expand("", (byte) 'l', 67);
                       encryptedStrings[3] = ScrambledText.decode("", (byte) 'l', 66);
                       encryptedStrings[4] = ScrambledText.decode("", (byte) 'l', 66);
                       encryptedStrings[5] = MaskedText.unscramble("", (byte) 'l', 70);
                       encryptedStrings[6] = ShiftedText.decode("", (byte) 'l', 66);
                       encryptedStrings[7] = MixedText.decode("", (byte) 'l', 66);
                       encryptedStrings[8] = WrappedText.unpack("", (byte) 'l', 65);
                        break;
                    case 1:
                       encryptedStrings[0] = HiddenText.restore("", (byte) 'l', 68);
                       encryptedStrings[1] = MixedText.expand("", (byte) 'l', 67);
                       encryptedStrings[2] = FoldedText.translate("", (byte) 'l', 69);
                       encryptedStrings[3] = HiddenText.expand("", (byte) 'l', 67);
                       encryptedStrings[4] = DescriptorText.decode("", (byte) 'l', 66);
                       encryptedStrings[5] = DescriptorText.decode("", (byte) 'l', 66);
                       encryptedStrings[6] = MixedText.expand("", (byte) 'l', 67);
                       encryptedStrings[7] = ErrorText.restore("", (byte) 'l', 68);
                       encryptedStrings[8] = DescriptorText.decode("", (byte) 'l', 66);
                        break;
                    case 2:
                       encryptedStrings[0] = XoredText.unscramble("", (byte) 'l', 70);
                        break;
                    case 4:
                       encryptedStrings[0] = RotatedText.unpack("", (byte) 'l', 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked exceptions, so it surfaces from
            // the static initializer as an initialization error.
            throw sneakyThrow(t);
        }
    }
    /**
     * Casting to the inferred type T, which the call site makes RuntimeException, lets a checked
     * Throwable be thrown without a throws clause; the declared return type only lets callers
     * write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSite0(int index, long key) {
        // Cell 0 belongs to this site; cell 1 holds the bootstrap handle and stringSite1 to
        // stringSite8 use cells 2 to 9, filling all ten slots of cells.
        StringSiteLink linkageSite = StringSiteLink.cells.get(Integer.reverse(0));
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(Integer.reverse(0), StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is stored like a success, so every later call rethrows the
                // same error instead of retrying.
                linkageSite = StringSiteLink.keep(Integer.reverse(0), null, linkageError);
            }
        }

        try {
            // invokeExact requires the target's type to be exactly (int, long) returning String,
            // which StringSiteLink.site has already checked.
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and shared by all nine string sites.
        StringSiteLink linkageSite = StringSiteLink.cells.get(1);
        if (linkageSite != null)
            return (MethodHandle) linkageSite.get();

        try {
            linkageSite = StringSiteLink.keep(1, MethodHandles.lookup()
                .findStatic(StringDecoder2.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflective lookup exceptions are converted to the matching LinkageError so they can
            // be cached and rethrown like linkage failures.
            linkageSite = StringSiteLink.keep(1, null, StringSiteLink.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
            linkageSite = StringSiteLink.keep(1, null, linkageError);
        }

        return (MethodHandle) linkageSite.get();
    }

    private static MethodType bootstrapType() {
        // This is the type bootstrap declares: a Lookup, a name and a MethodType, returning
        // Object.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        // Matches the parameters of method a and of every stringSiteN.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String stringSite1(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(2);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(2, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite2(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(3);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(3, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite3(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(4);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(4, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(4, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite4(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(5);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(5, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(5, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite5(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(6);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(6, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(6, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite6(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(7);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(7, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(7, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite7(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(8);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(8, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(8, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    private static String stringSite8(int index, long key) {
        StringSiteLink linkageSite = StringSiteLink.cells.get(9);
        if (linkageSite == null) {
            try {
                linkageSite = StringSiteLink.keep(9, StringSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),
                    "",
                    stringSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linkageSite = StringSiteLink.keep(9, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkageSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw StringSiteLink.pass(throwable);
        }
    }

    /**
     * Caches one linkage outcome per slot: either a value, such as a CallSite or MethodHandle, or
     * the LinkageError raised while producing it.
     */
    private static final class StringSiteLink {

        static final AtomicReferenceArray<StringSiteLink> cells = new AtomicReferenceArray<>(10);

        final Object value;

        final LinkageError error;

        StringSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces an empty slot, so under a race the first stored outcome
            // wins and every caller then reads that same outcome back.
            cells.compareAndSet(cell, null, new StringSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link throws its stored error on each access rather than returning null.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                // arguments are the lookup, name and type, so arguments[2] is the MethodType the
                // caller expects the site's target to have.
                Object site = bsm.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                // Errors pass through unwrapped, while any other throwable, including the two
                // checks above, becomes a BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                // Accepts only a handle with more than one parameter whose first is a Lookup; the
                // result is passed through the identity handle of the class in arguments[2], which
                // checks and converts it to that type.
                if (bsm.type().parameterCount() > 1 && bsm.type().parameterType(0 >>> 130 | 0 << ~130 + 1) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError for any other type.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(error.getMessage());

            if (error instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(error.getMessage());

            if (error instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(error.getMessage());

            // The new error's cause is the exception's own cause when present, else the exception
            // itself, so the chain is never empty.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, letting checked exceptions from invokeExact leave
         * the string sites as they are.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
