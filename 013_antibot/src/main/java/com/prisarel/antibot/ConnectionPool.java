/*
 * Wraps one HikariDataSource built from a HikariConfig, hands out its connections and closes it,
 * taking error messages from a small string table. The static initializer sizes the cache and the
 * encrypted-string arrays and fills the encrypted slots; this must happen before any message is
 * requested, because `a` indexes both arrays. close and getConnection reach their messages through
 * decryptLinkA or decryptLinkB, which link a call site once from a handle shaped like bootstrap,
 * keep it in a CallSiteLinkage cell, then invoke its target with an index and a seed. Method `a`
 * derives a DES key from the seed, decrypts the Base64 entry for that index, and caches the plain
 * text.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionPool {
    /**
     * The pooled data source created by the constructor; close, getConnection and getDataSource
     * all act on this one instance.
     */
    private final HikariDataSource emptyChain;

    /**
     * Seed passed with index 0 when close builds its message; it is built by the same Long.reverse
     * expression as cipherSeed2, so both seeds are equal.
     */
    private static long clock = Long.reverse(6277709847110144694L);
    /**
     * Cache of decrypted strings, indexed like encryptedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] connectionState;
    private static int denyFlag;
    private static int connectionErrorIndex;
    private static int encodedStrings;
    /**
     * Index of the message used by close.
     */
    private static int decryptedStrings = 0;

    public void close() {
        // A second close is refused: if the pool is already closed, this throws
        // IllegalStateException instead of closing again.
        if (emptyChain.isClosed()) throw new IllegalStateException(decryptLinkA(decryptedStrings, clock));
        emptyChain.close();
    }

    public ConnectionPool(HikariConfig config) {
        this.emptyChain = new HikariDataSource(config);
    }

    private static String[] encryptedStrings;
    private static long cipherSeed2;

    // Looked up by its name "a" from the call-site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key depends only on the seed, so every call with the same seed yields the same DES
        // key; initStrings XORs the same constant into its own key.
        long key = seed ^ 102L ^ 0x5D1FCD2FC03504BEL;
        // Decrypts only on the first request for an index. There is no locking, so two racing
        // threads may both decrypt and store, and the later write stays.
        if (connectionState[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte [] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte [] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageCatalogF.decode("",(byte)100,69));
            }

            // Key bytes are the 8 bytes of the derived long, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                // Each pass shifts byte i to the top and then down to the low byte, so for key
                // 0x0102030405060708 the bytes come out 01, 02, … 08.
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight bytes built above as the
            // key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded, decrypted, read as UTF-8, and kept
            // in the cache for later calls.
            connectionState[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return connectionState[index];
    }

    public Connection getConnection() {
        try {
            try {
                return this.emptyChain.getConnection();
            } catch (Exception e) {
                // Any failure becomes an SQLException with the original as its cause; its message
                // index is connectionErrorIndex & encodedStrings, and since encodedStrings is ~0
                // (all bits set) the mask leaves 1.
                throw new SQLException(decryptLinkB(connectionErrorIndex & encodedStrings, ConnectionPool.cipherSeed2), e);
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked SQLException leave a method that declares no throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the same pool instance; closing it through this reference makes a later close() here
     * throw.
     */
    public HikariDataSource getDataSource() {
        return this.emptyChain;
    }

    /**
     * Fills encryptedStrings; it runs from the static initializer and must follow the allocation
     * of that array.
     */
    private static void initStrings() {
        try {
            decodedCache = 7875423532457883788L;
            long key = decodedCache ^ 0x5D1FCD2FC03504BEL;
            Cipher cipher = Cipher.getInstance(new String(new byte [] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte [] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // count is 1, so the loop runs once with step 0, which fills both slots of the
            // two-entry array.
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = DescriptorStringDecoder.decode("",(byte)38,68);
                        encryptedStrings[1] = MessageCatalogB.decode("",(byte)38,68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogJ.unscramble("",(byte)38,67);
                        encryptedStrings[1] = MessageCatalogR.decode("",(byte)38,70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogJ.decode("",(byte)38,68);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogQ.decode("",(byte)38,68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure surfaces unchecked; thrown during static initialization, it reaches
            // callers as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites: binds them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the handle to `a` in a MutableCallSite and adapts it with asType to the type
            // the caller asked for.
            return new MutableCallSite(lookup.findStatic(ConnectionPool.class, new String(new byte [] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogV.decode("",(byte)61,65), ConnectionPool.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup becomes a RuntimeException whose message carries the requested name
            // and type.
            throw new RuntimeException(MessageCatalogC.decode("",(byte)61,69) + name + MessageCatalogV.unscramble("",(byte)61,66) + type.toString(), e);
        }
    }

    private static long decodedCache;
    private static int secondFlag;

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable escapes without a
     * throws clause; the return type lets callers write throw rethrow(x) so flow analysis sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Links cell 0 on first use. A LinkageError raised while linking is stored, so later calls
     * rethrow that same error instead of retrying.
     */
    private static String decryptLinkA(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type; site() has already checked that
            // the target has the type given by decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Shift distances use only their low five bits: 144 & 31 = 16, so 65536 >>> 16 = 1; ~144 +
        // 1 = -144, whose low five bits are also 16, and 65536 << 16 overflows to 0, giving 1.
        connectionErrorIndex = 65536 >>> 144 | 65536 << ~144 + 1;
        encodedStrings = ~0;
        cipherSeed2 = Long.reverse(6277709847110144694L);
        // 119 & 31 = 23, so 2^24 >>> 23 = 2; -119 & 31 = 9, and 2^24 << 9 = 2^33 wraps to 0,
        // giving 2.
        denyFlag = 16777216 >>> 119 | 16777216 << ~119 + 1;
        // Reversing bit 30 gives bit 1, so this is 2; both arrays hold two entries, covering
        // indexes 0 and 1.
        secondFlag = Integer.reverse(1073741824);
        connectionState = new String[denyFlag];
        encryptedStrings = new String[secondFlag];
        // Must come after both arrays are allocated.
        initStrings();
    }

    /**
     * Cell 1 caches the bootstrap handle; a ReflectiveOperationException is turned into a
     * LinkageError through failure() before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionPool.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // get() rethrows a stored error on every call.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptLinkB(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell per site
    private static final class CallSiteLinkage {
        /**
         * Three cells: 0 for the close message site, 1 for the bootstrap handle, 2 for the
         * getConnection message site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first store win; reading the cell back gives
            // every racing thread that same winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first, then passes
         * its result through an identity handle for the class in arguments[2], which converts or
         * rejects the value.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception maps
         * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, and to
         * IncompatibleClassChangeError for anything else, with the cause set to the original cause
         * or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (!(thrown.getCause() instanceof LinkageError)) {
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
            } else {
                return (LinkageError)thrown.getCause();
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so the linking paths can end with throw
         * pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
