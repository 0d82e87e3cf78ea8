/*
 * Wraps a connection pool built from a given config, handing out connections and closing the pool
 * once. The error messages for a failed connection or a repeated close are built at run time from
 * strings stored in encrypted form. Each message method links a MutableCallSite on first use
 * through bootstrapHandle and bootstrap, and caches it in CallSiteHolder.sites; the call site's
 * target then decrypts one entry of encryptedStrings into decryptedCache. The static initializer
 * sets the keys, indices and array sizes, then fills encryptedStrings; the message methods need
 * all of that done first.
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

import lombok.Getter;

public class DatabaseConnector {
    
    /**
     * Lombok generates the getter; the pool is created in the constructor and shut down only by
     * close.
     */
    @Getter
    private final HikariDataSource dataSource;

    /**
     * A second call throws IllegalStateException instead of doing nothing, so callers must close
     * exactly once.
     */
    public void close() {
        if (dataSource.isClosed()) {
            throw new IllegalStateException(closedMessage(cipherOffset, keyMix ^ saltKey));
        } else {
            dataSource.close();
        }
    }

    public DatabaseConnector(HikariConfig config) {
        this.dataSource = new HikariDataSource(config);
    }

    /**
     * Any failure is wrapped in an SQLException with a decrypted message, and rethrow lets that
     * checked exception escape even though no throws clause is declared.
     */
    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception e) {
                throw new SQLException(failureMessage(errorIndex, keyLow ^ keyHigh), e);
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values to recover the decryption key, so
        // different call-site keys can map to the same one.
        long decryptKey = key ^ 0x56L ^ 0x427b81a07e4b19L;
        // A null slot means the string has not been decrypted yet; once decrypted, each index is
        // cached for later calls.
        if (DatabaseConnector.decryptedCache[index] == null) {
            Cipher dCipher;
            SecretKeyFactory factory;
            try {
                dCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringCipherG.decode("",(byte) 103,66));
            }
            // The long is split into eight bytes in big-endian order; for example,
            // 0x0102030405060708 gives the bytes 01 to 08. Shifting left by i*8 and then right by
            // 56 isolates byte i.
            byte[] key64 = new byte[8];
            key64[0] = (byte)(decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key64[i] = (byte)(decryptKey << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(key64);
            // The mode value 2 is Cipher.DECRYPT_MODE.
            dCipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 decoded, decrypted, and read as UTF-8.
            DatabaseConnector.decryptedCache[index] = new String(dCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return DatabaseConnector.decryptedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            DatabaseConnector.cipherKey = -129062372470963821L;
            // The key is derived the same way as in a, so the cipher set up here matches the one a
            // builds.
            long key = cipherKey ^ 0x427b81a07e4b19L;
            Cipher dCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key64 = new byte[8];
            key64[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                key64[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(key64);
            dCipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Since max is 1, the loop runs once with i equal to 0, so only case 0 assigns slots 0
            // and 1 of encryptedStrings.
            for (int i = 0, max = 1; i < max; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderN.decode("",(byte)75,66);
                        encryptedStrings[1] = StringDecoderI.decode("",(byte)75,65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCipherG.decrypt("",(byte)75,65);
                        encryptedStrings[1] = StringDecoderI.decrypt("",(byte)75,70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderN.decode("",(byte)75,66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder3.decode("",(byte)75,70);
                        break;
                    }
                }
            }
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, be thrown without being
     * declared; the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        throw (T) err;
    }

    // Holds a linked call site or bootstrap handle per slot, or the linkage error that occurred.
    private static final class CallSiteHolder {

        /**
         * There is one slot per lazily linked target: slot 0 for closedMessage, slot 1 for the
         * bootstrap handle, and slot 2 for failureMessage.
         */
        static final AtomicReferenceArray<CallSiteHolder> sites = new AtomicReferenceArray<>(3);
        final Object target;
        final LinkageError err;

        CallSiteHolder(Object target, LinkageError err) {
            this.target = target;
            this.err = err;
        }

        /**
         * The first writer wins with compareAndSet, and the stored value is returned so racing
         * threads all use the same holder.
         */
        static CallSiteHolder keep(int index, Object target, LinkageError err) {
            sites.compareAndSet(index, null, new CallSiteHolder(target, err));
            return sites.get(index);
        }

        /**
         * A stored linkage failure is thrown again on every lookup, so linking is attempted only
         * once per slot.
         */
        Object get() {
            if (err != null) {
                throw err;
            }
            return target;
        }

        /**
         * The handle is called with (lookup, name, type), and the result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged; any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object call(final MethodHandle mh, Object... args) {
            try {
                Object canCast = mh.invokeWithArguments(args);
                if (!(canCast instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)canCast).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return canCast;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The handle must take at least two parameters, the first being a Lookup. Its result is
         * passed through an identity handle for the class in args[2].
         */
        static Object getConstant(final MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is reused. Otherwise the exception type picks the
         * error, IncompatibleClassChangeError is the fallback, and the original cause (or the
         * exception itself) is attached.
         */
        static LinkageError exception(final ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError)t.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                err = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(t.getMessage());
            }
            err.initCause(t.getCause() == null ? t : t.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException thr(Throwable err) throws T {
            throw (T) err;
        }

    }

    /**
     * The handle is resolved once and stored in slot 1 together with any failure, so a failed
     * lookup is reported the same way on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteHolder holder = CallSiteHolder.sites.get(1);
        if (holder == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(DatabaseConnector.class, "", bootstrapMethodType());
                holder = CallSiteHolder.keep(1, target, null);
            } catch (ReflectiveOperationException ex) {
                holder = CallSiteHolder.keep(1, null, CallSiteHolder.exception(ex));
            } catch (LinkageError err) {
                holder = CallSiteHolder.keep(1, null, err);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * The call site's target is a static method of this class, adapted with asType to the
     * requested methodType. Any failure is rethrown with the operation name and the type appended
     * to the message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String operation, final MethodType methodType) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(DatabaseConnector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("",(byte) 125,66), DatabaseConnector.class.getClassLoader())).asType(methodType));
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderE2.decode("",(byte) 125,65) + operation + StringDecoderSeven.decode("",(byte) 125,69) + methodType.toString(), ex);
        }
    }

    /**
     * The type is (Lookup, String, MethodType) returning Object, matching the parameters of
     * bootstrap.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] param = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, param);
    }

    /**
     * The type is (int, long) returning String. It is passed as args[2], so CallSiteHolder.call
     * checks the linked target against it.
     */
    private static MethodType Continuation() {
        Class<?>[] param = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, param);
    }

    /**
     * invokeExact needs the target type to be exactly (int, long)String, which CallSiteHolder.call
     * has already checked when the site was linked.
     */
    private static String closedMessage(final int n, final long n2) {
        CallSiteHolder holder = CallSiteHolder.sites.get(0);
        if (holder == null) {
            try {
                Object target = CallSiteHolder.call(bootstrapHandle(), MethodHandles.lookup(), "", Continuation());
                holder = CallSiteHolder.keep(0, target, null);
            } catch (LinkageError err) {
                holder = CallSiteHolder.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable throwable2) {
            throw CallSiteHolder.thr(throwable2);
        }
    }

    /**
     * This works like closedMessage but uses slot 2, so the two messages link and cache
     * separately.
     */
    private static String failureMessage(final int n, final long n2) {
        CallSiteHolder holder = CallSiteHolder.sites.get(2);
        if (holder == null) {
            try {
                Object target = CallSiteHolder.call(bootstrapHandle(), MethodHandles.lookup(), "", Continuation());
                holder = CallSiteHolder.keep(2, target, null);
            } catch (LinkageError err) {
                holder = CallSiteHolder.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(n, n2);

        } catch (Throwable throwable2) {
            throw CallSiteHolder.thr(throwable2);
        }
    }

    static {
        DatabaseConnector.keyMix = Long.reverse(-3926013537022989185L);
        DatabaseConnector.saltKey = Long.reverse(7638104968020361216L);
        // The shift pair is a rotation. Since 0 rotated is still 0, cipherOffset is 0.
        DatabaseConnector.cipherOffset = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        // Reversing the bits of 0x80000000 gives 1, so errorIndex is 1. keyLow and keyHigh take
        // the same values as keyMix and saltKey, so both messages use the same XORed key.
        DatabaseConnector.errorIndex = Integer.reverse(Integer.MIN_VALUE);
        DatabaseConnector.keyLow = Long.reverse(-3926013537022989185L);
        DatabaseConnector.keyHigh = Long.reverse(7638104968020361216L);
        // Java masks int shift distances to their low five bits: 8192 >>> 12 is 2, and 8192 << 20
        // overflows to 0. So cacheSize is 2.
        DatabaseConnector.cacheSize = (8192 >>> 140 | 8192 << ~140 + 1) & ~0;

        // In the same way, 32 >>> 4 is 2 and 32 << 28 is 0, so stringCount is 2. Both arrays
        // therefore hold two entries.
        DatabaseConnector.stringCount = 32 >>> 228 | 32 << ~228 + 1;
        DatabaseConnector.decryptedCache = new String[DatabaseConnector.cacheSize];
        DatabaseConnector.encryptedStrings = new String[DatabaseConnector.stringCount];
        // This must run after both arrays are allocated. The field declarations below have no
        // initializers, so they do not reset these values.
        initEncryptedStrings();
    }

    private static long cipherKey;
    private static int cipherOffset;
    private static long saltKey;
    private static int errorIndex;
    private static long keyLow;
    private static long keyHigh;
    private static long keyMix;

    private static int cacheSize;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int stringCount;
}
