/*
 * Reads a gzip-compressed binary tag file named by the first argument and prints the description
 * of its root node; with no argument it prints two strings to standard error instead. Those
 * strings come from a Base64 table that the static initializer fills and that method a decrypts
 * with DES and caches by index. linkSiteA and linkSiteB each build a MutableCallSite on first use
 * through bootstrap, then call its target with an index and a seed. CallSiteLinkage keeps each
 * linking result, whether a value or a LinkageError, in a three-slot atomic array, so later calls
 * reuse it or rethrow the same error.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder42;
import com.prisarel.antibot.StringDecoder11;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
    /**
     * maskA, maskB and maskC are set only in the static block; main combines them with intKeyA to
     * build the table index passed to each call site.
     */
    private static int maskB;
    private static int decodedCount;
    private static long longKeyA;
    private static long desKeySeed;
    private static int maskC;
    private static int maskA;
    private static long longKeyB;
    private static int stringCount;
    private static int fileArgIndex = Integer.reverse(0);
    private static String[] encodedStrings;
    private static int intKeyA = Integer.reverse(0);
    private static String[] decodedStrings;

    static {
        // Integer.reverse(-1) is -1, so maskA and maskB keep every bit; longKeyA and longKeyB
        // receive the same reversed value.
        longKeyA = Long.reverse(-8207869527479170182L);
        maskA = Integer.reverse(-1);
        // Shift counts are taken mod 32: 2^28 >>> 28 gives 1 and 2^28 << 4 overflows to 0, so
        // maskC is 1.
        maskC = (268435456 >>> 60 | 268435456 << -60) & ~0;
        maskB = Integer.reverse(-1);
        longKeyB = Long.reverse(-8207869527479170182L);
        // Reversing 2^30 moves bit 30 to bit 1, so both tables get length 2.
        decodedCount = Integer.reverse(1073741824);
        stringCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        // This must run after both arrays are allocated, because populateEncodedStrings writes
        // into encodedStrings.
        populateEncodedStrings();
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two constants to give the 64-bit DES key material; the cache
        // check below uses only the index, so a different seed for a cached index returns the
        // cached text unchanged.
        long decryptedKey = seed ^ 3L ^ 0xb984d11c9bc6d6cfL;
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or the key factory is replaced by a
                // RuntimeException.
                throw new RuntimeException(StringDecoderJ.E("", (byte) 58, 69));
            }
            // Bytes are taken most significant first: for k = 1 the key is shifted left 8 bits and
            // its top byte kept, which gives bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptedKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (decryptedKey << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then stored so later calls
            // with the same index skip the cipher work.
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static void main(final String[] args) throws IOException {
        if (args.length > 0) {
            // fileArgIndex is 0, so only args[0] is read; the resources close in reverse order,
            // and an IOException from opening or reading reaches the caller.
            try (FileInputStream fis = new FileInputStream(args[fileArgIndex]); GZIPInputStream gzis = new GZIPInputStream(fis); DataInputStream dis = new DataInputStream(gzis)) {
                NbtTag2 nbtTag = CaptchaTextNode.readNode(dis);
                System.out.println(nbtTag.describe());
            }
        } else {
            // intKeyA & maskA is 0 and maskC & maskB is 1, so the two lines print table entries 0
            // and 1.
            System.err.println(linkSiteA(intKeyA & maskA, longKeyA));
            System.err.println(linkSiteB(maskC & maskB, longKeyB));
        }
    }

    /**
     * It has the signature of an invokedynamic bootstrap: it looks up a static method of this
     * class from a parsed descriptor, adapts it with asType to the requested type and wraps it in
     * a MutableCallSite. A lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.C("", (byte) 123, 67), DumpNBT.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC2.B("", (byte) 123, 66) + string + ErrorMessageDecoder.C("", (byte) 123, 67) + methodType.toString(), e);
        }
    }

    private static void populateEncodedStrings() {
        try {
            desKeySeed = 6832976340335192178L;
            long decryptedKey = desKeySeed ^ 0xb984d11c9bc6d6cfL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptedKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (decryptedKey << k * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // iLength is 1, so the body runs once with i = 0, and that case fills both slots of
            // encodedStrings.
            for (int i = 0, iLength = 1; i < iLength; i++) {
                switch (i) {
                    case 0 -> {
                        encodedStrings[0] = ByteStringDecoder.F("", (byte) 106, 70);
                        encodedStrings[1] = DescriptorDecoder.D("", (byte) 106, 68);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringDecoderA2.F("", (byte) 106, 70);
                        encodedStrings[1] = StringDecoderB2.B("", (byte) 106, 66);
                    }
                    case 2 -> encodedStrings[0] = StringDecoderB.C("", (byte) 106, 67);
                    case 4 -> encodedStrings[0] = StringDecoder42.E("", (byte) 106, 69);
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSiteA(int i, long l) {
        // Slot 0 holds this site; a LinkageError from the first attempt is stored as well, so
        // every later call rethrows that same error and linking is not tried again.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target's type to be exactly (int, long) to String, which
            // createSite checks against siteType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            // The target's exception is rethrown as is, without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that both call-site linkers share, so the lookup runs
        // at most once per successful store.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into matching LinkageErrors before they are
                // cached.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // This matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] array = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType siteType() {
        // The call sites take (int index, long seed) and return String, matching method a.
        Class<?>[] array = new Class<?>[]{ Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }

    private static String linkSiteB(int i, long l) {
        // Same steps as linkSiteA, kept in slot 2.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Slot 0 is linkSiteA's site, slot 1 the bootstrap handle and slot 2 linkSiteB's site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first store win; a thread that loses the race drops its
            // own result and uses the entry already stored.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every get, so a failed link keeps failing the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the requested MethodType the target must
         * equal; Errors pass through and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and begin with a Lookup, or it
                // is rejected.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // args[2] is read as a Class, and the identity handle converts the bootstrap's
                // result to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned directly; otherwise the exception type
            // picks the error, such as NoSuchMethodException giving NoSuchMethodError, and
            // IncompatibleClassChangeError is used for any other type.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err;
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
            // The new error's cause is the underlying cause if there is one, else the reflective
            // exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Like rethrow, it throws t unchanged through an erased cast and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
