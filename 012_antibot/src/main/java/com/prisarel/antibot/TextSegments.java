/*
 * Holds a prefix and a suffix and places them between three text pieces that are produced at run
 * time from an encrypted table. Each piece is requested through one of five decode methods. Each
 * of these links once to a call site made by the bootstrap method, then invokes it with an int
 * index and a long seed. The call site forwards to a, which DES-decrypts the Base64 entry at that
 * index and caches the result. The static initializer must fill encodedStrings before any lookup,
 * and CallSiteLinkage keeps the first link result or failure per slot.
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

import lombok.Getter;

@Getter
public class TextSegments {
    private static int maskC = Integer.reverse(0x0);

    /**
     * Shifting by 134 and by ~134 + 1, which is -134, rotates right by 134 & 31 = 6 bits; rotating
     * -1 leaves every bit set, so ANDing with this mask in create changes nothing.
     */
    private static int maskA = (-0b1) >>> (134 & 31) | (-0b1) << (~134 + 1);

    private static long keyD = Long.reverse(-781067763942991061L);

    private final String suffix;

    private final String prefix;

    /**
     * Uses the same right-rotate pattern by 30 bits; create passes the result as the index for
     * decodeFifth.
     */
    private static int shiftE = (0x40000000 >>> (30 & 31)) | (0x40000000 << (~30 + 1));

    private static long keyF = Long.reverse(6424691639849802539L);

    private static long keyG = Long.reverse(-6052837899185946624L);

    private static int offsetH = Integer.reverse(1073741824);

    private static long keyI = Long.reverse(6424691639849802539L);

    private static long keyJ = Long.reverse(-6052837899185946624L);

    private static int offsetK = ((1536 >>> 41) | (1536 << -41)) & ~0;

    private static long keyL = Long.reverse(6424691639849802539L);

    private static long keyM = Long.reverse(-6052837899185946624L);

    /**
     * Worked example: 16384 is 2^14 and the shift of 44 becomes 44 & 31 = 12, so >>> gives 4,
     * while << by 20 pushes the single bit past bit 31, leaving 4, a valid slot.
     */
    private static int maskB = ((16384 >>> 44) | (16384 << (~44 + 1))) & ~0;

    private static long keyO = Long.reverse(-781067763942991061L);
    /**
     * Both shift distances are multiples of 32, so Java shifts by 0 and the size is 5 | 5 = 5.
     */
    private static final int cacheSize = 0x0000005 >>> 160 | 0x0000005 << ~160 + 1;
    /**
     * Reversing 0xA0000000 moves bits 31 and 29 to bits 0 and 2, giving 5; this must equal
     * cacheSize, because a uses one index for both arrays.
     */
    private static int tableSize  = Integer.reverse(0xA0000000);

    private static long cipherKey;
    /**
     * Keeps each decrypted entry after its first request, so later calls to a skip the cipher
     * work.
     */
    private static final String[] decodedCache = new String[cacheSize];
    /**
     * Holds the Base64 text of each encrypted entry and is filled once by initStrings during class
     * initialization.
     */
    private static final String[] encodedStrings = new String[tableSize];
    static {
        // Runs before any static method can be used, so a always finds its input already in place.
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = -3108938313002085222L;
            // The same constant is XORed into the seed in a, so both places derive their key the
            // same way.
            long n = cipherKey ^ 0xa4b6f92d4c04ce0L;

            // Initializing cipher and factory
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Generating key bytes
            keyBytes[0] = (byte) (n >>> 56);
            // Splits n into eight bytes, most significant first: byte i is n shifted left by 8i
            // bits and then right by 56, so n = 0x0102030405060708 gives 1, 2, ..., 8.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (n << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            int j = 0x00000001;

            // Each pass runs the case for i and then increments i, and the loop ends when i
            // reaches j; a later case that writes the same slot would overwrite the earlier value.
            for (; i < j; ) {
                switch (i) {
                    case 0x00000000:
                        // Slot numbers here match the indices that the decode methods later pass
                        // to a.
                        encodedStrings[0x00000000] = ErrorTextDecoder.unmaskThird("", (byte) 102, 67);
                        encodedStrings[0x00000001] = StringCipherA2.unmaskFifth("", (byte) 102, 69);
                        encodedStrings[0x00000002] = TableEntryDecoder.unmaskSecond("", (byte) 102, 66);
                        encodedStrings[0x00000003] = ButtonTextDecoder.unmaskThird("", (byte) 102, 67);
                        encodedStrings[0x00000004] = StringCipherA2.unmaskSecond("", (byte) 102, 66);
                        ++i;
                        continue;

                    case 0x00000001:
                        encodedStrings[0x00000000] = SegmentEntryDecoder.unmaskFifth("", (byte) 102, 69);
                        encodedStrings[0x00000001] = ErrorTextDecoder.unmaskThird("", (byte) 102, 67);
                        encodedStrings[0x00000002] = StringCipherG.unmaskFourth("", (byte) 102, 68);
                        encodedStrings[0x00000003] = StringCipherC.unmaskSecond("", (byte) 102, 66);
                        encodedStrings[0x00000004] = MenuTextDecoder.unmaskSecond("", (byte) 102, 66);
                        ++i;
                        continue;

                    case 0x00000002:
                        encodedStrings[0x00000000] = StringCipherL.unmaskFifth("", (byte) 102, 69);
                        ++i;
                        continue;

                    case 0x00000004:
                        encodedStrings[0x00000000] = StringDecryptorL.unmaskSecond("", (byte) 102, 66);
                        ++i;
                        continue;

                    default:
                        ++i;
                        continue;
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes the throwable on unchanged; because it escapes the static
            // initializer, the JVM wraps any non-Error in ExceptionInInitializerError, and the
            // class cannot be used afterwards.
            throw rethrow(throwable);
        }
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(final int index, final long seed) throws InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        long n = seed ^ 0x35 ^ 0xa4b6f92d4c04ce0L;

        // The index must be 0 to 4 or the array access throws; a slot is decrypted only on its
        // first request.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.unmaskThird("", (byte) 101, 67));
            }
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (n >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (n << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A slot left null or holding invalid Base64 makes decode throw.
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[index]);
            // If doFinal throws, for example BadPaddingException for a key that does not match,
            // nothing is cached, so the next call tries again.
            decodedCache[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    @Override
    public String toString() {
        // Joins five parts in a fixed order: the piece at offsetH, the prefix, the piece at
        // offsetK, the suffix and the piece at maskB; each long is the seed from which a derives
        // the key.
        return decodeFirst(offsetH, keyI ^ keyJ) + getPrefix() + decodeSecond(offsetK, keyL ^ keyM) + getSuffix() + decodeThird(maskB, keyO);
    }

    /**
     * Either argument may be null; string concatenation in toString then prints "null" in its
     * place.
     */
    public TextSegments(final String prefix, final String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class by a one-byte name and by a descriptor parsed
            // with this class's loader, then asType adapts it to the requested type.
            MethodHandle handle = caller.findStatic(TextSegments.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.unmaskFourth("", (byte) 13, 68), TextSegments.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the requested name and type.
            throw new RuntimeException(DecryptErrorHelper.unmaskSixth("", (byte) 13, 70) + name + ButtonTextDecoder.unmaskFirst("", (byte) 13, 65) + type.toString(), e);
        }
    }

    public static TextSegments create(final String s, final String s2) {
        // The argument order swaps here: the second argument becomes the prefix, with every
        // occurrence of the piece at maskC & maskA replaced by the piece at shiftE, and the first
        // becomes the suffix; a null second argument throws NullPointerException.
        return new TextSegments(s2.replace(decodeFourth(maskC & maskA, keyD), decodeFifth(shiftE, keyF ^ keyG)), s);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is erased, so the throwable is thrown as it is, checked or not; the
        // RuntimeException return type lets callers write throw rethrow(t), and the method never
        // returns.
        throw (T)t;
    }

    private static String decodeFirst(final int a, final long a2) {
        // Slot 0 caches this method's call site; when the slot is empty the site is built now, and
        // keep makes racing threads share the value stored first.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()),
                        null
                );
            } catch (LinkageError e) {
                // The failure is stored in place of a site, so this call and every later call
                // rethrow the same error from linkage.get().
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site checks
            // before the site is stored.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all five decode methods, so their call sites
        // sit in slots 0 and 2 to 5.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static method with the shape given by bootstrapType, which matches
                // bootstrap: Lookup, String and MethodType in, Object out.
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(TextSegments.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError, so they can be
                // stored and rethrown like JVM link errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                }
        );
    }
    private static MethodType siteType() {
        // The shape each call site must have, which matches a: an int index and a long seed in, a
        // String out.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeSecond(final int a, final long a2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()),
                        null
                );
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeThird(final int a, final long a2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()),
                        null
                );
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeFourth(final int a, final long a2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()),
                        null
                );
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeFifth(final int a, final long a2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), siteType()),
                        null
                );
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, a2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds a MethodHandle and the other five slots hold CallSites, so get() results
         * are cast according to the slot.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so the read that follows returns the
            // first stored linkage, even when this call lost the race.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same error instance is thrown on every call, so a failed link is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                Object location = method.invokeWithArguments(args);
                if (!(location instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args holds the lookup, the name and the type in that order, so args[2] is the
                // requested MethodType.
                if (!((CallSite) location).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return location;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                // Rejects a handle that does not take a Lookup first and at least one more
                // argument.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in args[2] casts the bootstrap result to that class, so a
                // result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for three
            // specific reflective exceptions.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause becomes the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
