/*
 * Console command sender kept as a single instance: printLine writes text to standard output after
 * StringFormatter.replaceSpecials, while fetch and log throw UnsupportedOperationException.
 * getLabel gets its text through a call site that siteCall links on first use and caches. That
 * site's target takes an int index and a long seed, and a decrypts one Base64 entry of
 * encodedStrings with a DES key built from a 64-bit seed, caching the plaintext in decryptCache.
 * The static initializer sets the seeds and flags, sizes both tables, fills encodedStrings through
 * initTables and only then creates INSTANCE.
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

public class ConsoleLogger implements CommandSender2 {

    /**
     * The only instance, since the constructor is private; the static initializer assigns it after
     * the tables are filled.
     */
    public static final ConsoleLogger INSTANCE;
    private static long keySeed;
    private static long cipherSeed;
    /**
     * getLabel XORs this into cipherSeed; with its value of 96, the 96 that a XORs back in cancels
     * it.
     */
    private static long keyMask;
    /**
     * Index that getLabel passes into the string tables; the static initializer computes 0 >>> 25
     * | 0 << 7, which is 0.
     */
    private static int mixSeed;
    /**
     * Nonzero makes isEnabled return true for every context; it is set to 1 at class load.
     */
    private static int enabled;
    private static int verbose;
    private static int encodedCount;
    private static int cacheSize;
    private static String[] encodedStrings;
    private static String[] decryptCache;

    private ConsoleLogger() {
    }

    @Override
    public void printLine(String context) {
        // The verbose field becomes replaceSpecials' boolean flag, true whenever it is nonzero.
        System.out.println(StringFormatter.replaceSpecials(context, verbose != 0));
    }

    // Links a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConsoleLogger.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEleven.decode("", (byte) 45, 68), ConsoleLogger.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(MessageCatalogB.decode("", (byte) 45, 66) + name + StringDecoderTwo.decode("", (byte) 45, 68) + type.toString(), ex);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int seed, long tokenSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seedMask = tokenSeed;
        byte idSeed = 96;
        long cipherKey = 0x4cc5cac55e98bffL;
        // The XOR with 96 undoes the keyMask that getLabel mixes into tokenSeed, so the key seed
        // reduces to cipherSeed XOR the fixed constant.
        long currentSeed = seedMask ^ (long) idSeed ^ cipherKey;
        // Null marks an entry not yet decrypted; a later call with the same index returns the
        // cached string without touching the cipher.
        if (decryptCache[seed] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageCatalogJ.decode("", (byte) 19, 70));
            }

            // Splits the 64-bit seed into 8 big-endian bytes, so byte i holds bits 63-8i down to
            // 56-8i; a seed 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (currentSeed >>> 56);
            for (int i = 1; i < desKeyBytes.length; i++) {
                desKeyBytes[i] = (byte) (currentSeed << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8; a wrong key or a
            // corrupt entry throws BadPaddingException or IllegalBlockSizeException and leaves the
            // cache slot null.
            decryptCache[seed] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[seed])), StandardCharsets.UTF_8);
        }

        return decryptCache[seed];
    }

    @Override
    public <T> T fetch() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled(String context) {
        return enabled != 0;
    }

    @Override
    public String getLabel() {
        // With mixSeed 0 this reads slot 0, the only entry the tables hold.
        return siteCall(mixSeed, cipherSeed ^ keyMask);
    }

    @Override
    public void log(String context) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs from the static initializer after both arrays are allocated, so the write to
     * encodedStrings[0] always has an array to land in.
     */
    private static void initTables() {
        try {
            keySeed = -5874050243667152818L;
            // Same key derivation as in a, here seeded from keySeed.
            long cipherKey = keySeed ^ 0x4cc5cac55e98bffL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < desKeyBytes.length; i++) {
                desKeyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));

            // The loop bound is 1, so only case 0 runs and encodedStrings[0] receives the result
            // of ExceptionMessages.decode.
            for (int tableIndex = 0, tableSize = 1; tableIndex < tableSize; tableIndex++) {
                switch (tableIndex) {
                    case 0:
                        encodedStrings[0] = ExceptionMessages.decode("", (byte) 33, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderG.decode("", (byte) 33, 68);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCatalogG.decrypt("", (byte) 33, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MessageCatalogG.decode("", (byte) 33, 65);
                        break;
                }
            }
        } catch (Throwable tmp) {
            // Every failure leaves through rethrow unwrapped, so the static initializer fails and
            // the JVM reports it as an initialization error of this class.
            throw rethrow(tmp);
        }
    }

    /**
     * The cast to T erases to Throwable, so a checked exception is thrown without being declared
     * or wrapped; the return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String siteCall(int encodeSeed, long decodeSeed) {
        // Cell 0 holds the linked call site; a LinkageError from linking is stored as well and
        // rethrown by get on every later call.
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(0, IndyLinkage.site(handle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static type (int, long)String, which the String cast and
            // the int and long arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encodeSeed, decodeSeed);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle handle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 caches a static handle of the (Lookup, String, MethodType)Object shape; a
                // reflective failure becomes a matching LinkageError so that get rethrows it like
                // a linking error.
                linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ConsoleLogger.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static final class IndyLinkage {
        /**
         * Two slots: 0 for the call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored entry
            // wins and every caller returns that one.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the MethodType passed as
                // the third argument.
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
                // Requires at least two parameters with a Lookup first, then runs the bootstrap
                // and passes its result through an identity handle for the class in arguments[2],
                // which fails if the value is not of that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A LinkageError cause is returned as it is; otherwise the three reflective exceptions
            // map to their Error counterparts, any other case to IncompatibleClassChangeError, and
            // the cause chain is kept.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        mixSeed = 0 >>> 25 | 0 << 7;
        cipherSeed = Long.reverse(8218003443125902965L);
        keyMask = 96L;
        enabled = 1;
        verbose = 1;
        encodedCount = 1;
        cacheSize = 1;
        // Both arrays must exist before initTables writes into them, and INSTANCE comes last so no
        // caller reaches getLabel before the tables are filled.
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initTables();
        INSTANCE = new ConsoleLogger();
    }
}
