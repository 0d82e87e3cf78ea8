/*
 * Singleton command sender with no backing value: it reports itself disabled, rejects setValue and
 * load, and prints formatted text to standard output. The static initializer sizes the string
 * tables, fills them in initStrings, and only then creates INSTANCE. getName goes through
 * callSite, which links a method-handle call site once and invokes it with a table index and a
 * long key. Method a decrypts table entries on first use and caches them. Linkage results,
 * including failures, are stored in Linkage cells and reused by every later call.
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NullCommandSender implements CommandSender3 {

    /**
     * Evaluates to 0: shift distances are taken mod 32, 0 shifted stays 0, and & ~0 keeps every
     * bit. This is the table index getName requests.
     */
    private static int siteIndex = (0 >>> 129 | 0 << ~129 + 1) & ~0;
    private static int disabledFlag;
    public static final NullCommandSender INSTANCE;
    private static int encodedSize;
    private static long keySeed;
    private static long siteKey = Long.reverse(4864036699273604532L);
    private static int printFlag;
    private static String[] decodedCache;
    private static int cacheSize;
    private static String[] encodedStrings;

    static {
        // Integer.reverse moves the sign bit to bit 0, so disabledFlag is 1.
        disabledFlag = Integer.reverse(Integer.MIN_VALUE);
        // Evaluates to 1. 4 >>> 130 shifts by 130 mod 32 = 2, giving 1. ~130 + 1 is -130, which
        // masks to a shift of 30, and that pushes 4 past bit 31 to 0.
        printFlag = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        // Evaluates to 1 by the same masking. 65536 >>> 48 shifts by 16, giving 1. 65536 << -48
        // also shifts by 16 and overflows to 0. The cache therefore holds one entry.
        cacheSize = (65536 >>> 48 | 65536 << -48) & ~0;
        // Also 1, matching cacheSize, so index 0 is the only slot in both tables.
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before initStrings writes encodedStrings and before a reads
        // decodedCache.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
        // Created last, so the tables are filled before any caller can reach getName through
        // INSTANCE.
        INSTANCE = new NullCommandSender();
    }

    /**
     * Any failure, including checked crypto exceptions, is rethrown unchanged through sneakyThrow.
     * Because this runs from the static initializer, such a failure makes class initialization
     * fail.
     */
    private static void initStrings() {
        try {
            keySeed = 3293632499642597842L;
            final long longMagic = keySeed ^ 0xa48d264b7cc6cfaeL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] rawKey = new byte[8];
            // Splits longMagic into eight big-endian bytes. Byte i is taken by shifting left 8*i
            // bits and then unsigned right 56.
            rawKey[0] = (byte) (longMagic >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((longMagic << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once, so only case 0 executes and only slot 0 is
            // written.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: encodedStrings[0] = StringDecoderF3.decode("", (byte) 20, 70); break;
                    case 1: encodedStrings[0] = StringDecoderF2.decode("", (byte) 20, 67); break;
                    case 2: encodedStrings[0] = StringDecoderF.decode("", (byte) 20, 70); break;
                    case 4: encodedStrings[0] = ConfigStringDecoder.decode("", (byte) 20, 68); break;
                    default: break;
                }
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the call site in callSite: links it to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NullCommandSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 53, 68),
                            NullCommandSender.class.getClassLoader()))
                    .asType(type));
        } catch (final Exception e) {
            throw new RuntimeException(StringDecoderA.decode("", (byte) 53, 65) + name
                    + StringDecoderC.decode("", (byte) 53, 67) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches a string
    private static String a(final int index, final long dynKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Builds the key from the caller's dynKey using the same constant initStrings uses plus an
        // extra 0x10 flip, so the key depends on the long passed in.
        final long mask = dynKey ^ 0x10L ^ 0xa48d264b7cc6cfaeL;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (decodedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception e) {
                throw new RuntimeException(StringDecoderD2.decode("", (byte) 42, 69));
            }
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((mask << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. An index
            // outside the table size throws ArrayIndexOutOfBoundsException.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public boolean isDisabled(String s) {
        // disabledFlag is fixed at 1, so this is true for every argument, null included.
        return disabledFlag != 0;
    }

    @Override
    public void setValue(String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // Passes index 0 and siteKey into the linked call site.
        return callSite(siteIndex, siteKey);
    }

    @Override
    public void print(String text) {
        // printFlag is 1, so replaceHashes always receives true.
        System.out.println(TextFormatter.replaceHashes(text, printFlag != 0));
    }

    @Override
    public <T> T load() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite(int index, long key) {
        // Cell 0 caches the linked call site. When threads race, keep's compareAndSet makes them
        // all use whichever Linkage was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored as well, so later calls rethrow the same error instead
                // of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact (int, long) to String call, which the primitive arguments
            // and the cast supply. Anything the target throws passes through unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle the same way cell 0 caches the call site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(NullCommandSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so they can be
                // stored and rethrown like any other linkage error.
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

    private static MethodType callSiteType() {
        // The shape callSite invokes. Linkage.site rejects any call site whose target type differs
        // from it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily linked call site target or the error raised while linking it
    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle; each slot is written at most
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell sticks. The return value is whatever the cell
         * holds afterwards, which may have been stored by another thread.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached linkage error on every access rather than returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks the result is a CallSite
         * whose target type equals arguments[2]. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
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
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * type.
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
         * Reuses a LinkageError cause directly. Otherwise it maps the reflective exception to the
         * matching error, defaulting to IncompatibleClassChangeError, and attaches the original
         * cause, or the exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
