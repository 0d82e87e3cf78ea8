/*
 * Recovers a fixed set of text constants while the class initialises and exposes them as the
 * public final secretText fields. The static initialiser sizes two arrays, fills encodedStrings
 * with Base64 text from helper decoders, then calls the secretSite methods. Each secretSite method
 * lazily links a MutableCallSite through the bootstrap method, and that site's target decrypts one
 * entry by index and seed and memoises it in decryptedCache. Every linkage outcome, whether a
 * handle, a call site or a LinkageError, is stored once per slot in an atomic array, so later
 * calls reuse it or rethrow the same error. Because the fields are assigned inside the
 * initialiser, any decryption or linkage failure surfaces while the class initialises.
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

/**
 * Holds all state in static fields, so decrypted values are shared across the JVM and reused once
 * computed.
 */
public class StringDecoder {

    /**
     * Each secretText field is assigned once in the static initialiser from its secretSite method,
     * so reading any one of them forces the class, and all seven decryptions, to initialise first.
     */
    public static final String secretText0;

    public static final String secretText1;

    public static final String secretText2;

    public static final String secretText3;

    public static final String secretText4;

    public static final String secretText5;

    public static final String secretText6;

    /**
     * Length of encodedStrings; indexes handed to a(int, long) must stay below it.
     */
    private static int encodedCount;
    /**
     * Sized from the same expression as encodedCount, so decryptedCache and encodedStrings line up
     * index for index.
     */
    private static int cacheSize;
    private static String[] encodedStrings;
    /**
     * A null slot means not yet decrypted; a() fills it on the first request and returns the
     * stored string afterwards.
     */
    private static String[] decryptedCache;
    /**
     * Written only by initEncodedStrings, where it feeds that method's key derivation.
     */
    private static long keySeed;

    static {
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before
        // any secretSite call reaches a(), which reads and writes decryptedCache.
        encodedCount = Integer.reverse(-536870912);
        cacheSize = Integer.reverse(-536870912);
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // The encoded strings must be in place before any of these are resolved
        secretText0 = secretSite0((0 >>> 255 | 0 << -255) & ~0, Long.reverse(-6682257183495065651L));
        // Each call passes an array index and a seed; a() mixes the seed with further constants to
        // form the key, so changing either argument changes which entry is read or how it is
        // decrypted.
        secretText1 = secretSite1((2 >>> 193 | 2 << -193) & Integer.reverse(-1), Long.reverse(-6682257183495065651L));
        secretText2 = secretSite2((536870912 >>> 28 | 536870912 << -28) & Integer.reverse(-1), Long.reverse(-6682257183495065651L));
        secretText3 = secretSite3(50331648 >>> 120 | 50331648 << ~120 + 1, Long.reverse(-5817566055039930419L) ^ Long.reverse(864691128455135232L));
        secretText4 = secretSite4(Integer.reverse(536870912), Long.reverse(-5817566055039930419L) ^ Long.reverse(864691128455135232L));
        secretText5 = secretSite5(Integer.reverse(-1610612736), Long.reverse(-6682257183495065651L));
        secretText6 = secretSite6((100663296 >>> 152 | 100663296 << ~152 + 1) & ~0, Long.reverse(-5817566055039930419L) ^ Long.reverse(864691128455135232L));
    }

    // Links a call site to the decrypting method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor is produced at run time and parsed against this class's loader to
            // give the type used to find the decrypting method.
            MethodType methodType = MethodType.fromMethodDescriptorString(DescriptorStrings.decodeF("", (byte)69, 70), StringDecoder.class.getClassLoader());
            // asType adapts the found handle to the type the caller requested, which Linkage.site
            // then checks exactly; the MutableCallSite keeps the target replaceable.
            return new MutableCallSite(lookup.findStatic(StringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType).asType(type));
        } catch (Exception e) {
            // Any lookup or parsing failure is rethrown unchecked with the requested name and type
            // appended, so the message shows which link attempt failed.
            throw new RuntimeException(MethodDescriptorParser.decodeB("", (byte)69, 66) + name + StringDecoder14.decodeB("", (byte)69, 66) + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two fixed constants to give the 64-bit value whose bytes
        // become the key, so a different seed yields a different key.
        long key = seed ^ 48L ^ 0x197f9ef65b091311L;
        // Only the first request for an index builds a cipher and decrypts; later requests return
        // the cached string whatever seed they pass.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new cipher and key factory are created for each decryption; a failed provider
                // lookup becomes an unchecked exception with a run-time produced message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decodeB("", (byte)119, 66));
            }

            // Splits the key big-endian into eight bytes: byte i is shifted to the top and then
            // down to the bottom. For key 0x0102030405060708 and i = 1, key << 8 is
            // 0x0203040506070800 and >>> 56 leaves 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key spec takes the eight bytes just built and the
            // IV is a fresh 8-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 decoded before decryption and the plaintext bytes are read
            // as UTF-8; nothing is cached if either step throws.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Fills encodedStrings by index with the Base64 text that a() later decrypts.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -5479016080043425035L;
            // Derived like the key in a(), but without the XOR with 48.
            long key = keySeed ^ 0x197f9ef65b091311L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop makes one pass, so case 0 runs and fills entries 0 through
            // 6.
            int count = 1;

            for(int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoder14.decodeC("", (byte)17, 67);
                        encodedStrings[1] = ParameterStrings.decodeE("", (byte)17, 69);
                        encodedStrings[2] = StringDecoder4.decodeB("", (byte)17, 66);
                        encodedStrings[3] = StringDecoder14.decodeD("", (byte)17, 68);
                        encodedStrings[4] = StringDecoder23.decodeC("", (byte)17, 67);
                        encodedStrings[5] = StringDecoder19.decodeB("", (byte)17, 66);
                        encodedStrings[6] = StringDecryptorB.decodeB("", (byte)17, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder16.decodeC("", (byte)17, 67);
                        encodedStrings[1] = StringDecoder14.decodeA("", (byte)17, 65);
                        encodedStrings[2] = StringDecoder2.decodeC("", (byte)17, 67);
                        encodedStrings[3] = CipherErrorStrings.decodeC("", (byte)17, 67);
                        encodedStrings[4] = StringDecoder11.decodeF("", (byte)17, 70);
                        encodedStrings[5] = ExceptionMessageDecoder1.decodeE("", (byte)17, 69);
                        encodedStrings[6] = StringDecoder22.decodeD("", (byte)17, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder1.decodeB("", (byte)17, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = ExceptionMessageDecoder2.decodeE("", (byte)17, 69);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged through rethrow, which inside the
            // static initialiser aborts class initialisation.
            throw rethrow(thrown);
        }

    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so the original throwable is thrown as is; T is
        // inferred as RuntimeException at call sites, letting checked exceptions escape
        // undeclared, and the return type lets callers write throw rethrow(...) to end the block.
        throw (T) thrown;
    }

    private static String secretSite0(int index, long seed) {
        // Slot 0 holds this site's link; slot 1 belongs to bootstrapHandle and the other
        // secretSite methods use slots 2 to 7, so the eight cells cover each slot once.
        Linkage linked = Linkage.cs.get(0);
        if (linked == null) {
            try {
                // A LinkageError is cached too, so later calls rethrow it instead of linking
                // again; keep may return another thread's result if that thread stored first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the symbolic type (int, long) String, which the cast and argument
            // types produce and which Linkage.site has already checked on the target; decryption
            // exceptions, checked ones included, leave unchanged through pass.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap method once and shares the handle with every secretSite method
        // through slot 1.
        Linkage linked = Linkage.cs.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError so it can be
                // cached and rethrown like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (Lookup, String, MethodType) and Object return type,
        // which findStatic needs exactly.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        // The type requested for every call site and the exact type the secretSite methods invoke
        // with.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secretSite1(int index, long seed) {
        // Same linking and invocation as secretSite0, using slot 2.
        Linkage linked = Linkage.cs.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretSite2(int index, long seed) {
        Linkage linked = Linkage.cs.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretSite3(int index, long seed) {
        Linkage linked = Linkage.cs.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretSite4(int index, long seed) {
        Linkage linked = Linkage.cs.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretSite5(int index, long seed) {
        Linkage linked = Linkage.cs.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretSite6(int index, long seed) {
        // Same as secretSite0 with slot 7, the last cell of the array.
        Linkage linked = Linkage.cs.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches the outcome of linking each call site, either the linked value or the linkage error
    private static final class Linkage {
        /**
         * One cell per link slot, filled once through compareAndSet so every thread sees the same
         * outcome.
         */
        static final AtomicReferenceArray<Linkage> cs = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        /**
         * Callers here pass either a linked object with a null error, or null with the error.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, and reading back returns whichever
            // outcome was stored first, even if it is not the one just built.
            cs.compareAndSet(cell, null, new Linkage(value, error));
            return cs.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link stays failed for the life
            // of the class.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments arrive as lookup, name, type, so arguments[2] is the requested
                // MethodType checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters and a Lookup first; the
                // result goes through an identity handle for the class in arguments[2], which
                // casts it to that class or fails.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one, otherwise builds the counterpart of the
         * reflective exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // The checks run in order and a later match replaces an earlier one, with
                // IncompatibleClassChangeError as the fallback for types not listed.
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

                // The cause is the original cause when present, otherwise the reflective exception
                // itself, so the underlying failure stays attached.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased cast as the outer rethrow: the throwable leaves unchanged and
            // undeclared.
            throw (T) thrown;
        }
    }
}
