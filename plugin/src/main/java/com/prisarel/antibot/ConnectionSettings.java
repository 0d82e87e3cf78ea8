/*
 * A mutable, cloneable record of host, name, time unit and bandwidth, with chaining setters;
 * copyDefaults hands out copies of a static template that is built when the class loads. The
 * static block sizes the string arrays, fills encryptedStrings through initStrings, then builds
 * the template, taking host and name from resolveSeedString and resolveFlagString. Those two
 * resolvers link a call site lazily through a method handle from bootstrapHandle. CallSiteLinkage
 * caches each linkage result, success or LinkageError, in its own cell, so later calls reuse it.
 * Private method a decrypts one Base64 entry with a key taken from a long and memoizes the plain
 * text in decryptedCache.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionSettings implements Cloneable {

    /**
     * Holds the cached outcome of a single link attempt, either a value or the LinkageError to
     * rethrow, so a failure repeats the same way on every later call.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        /**
         * Cell 0 serves resolveSeedString, cell 1 bootstrapHandle and cell 2 resolveFlagString.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object bootstrapValue, LinkageError linkageError) {
            this.value = bootstrapValue;
            this.error = linkageError;
        }

        /**
         * compareAndSet only stores into an empty cell, so when threads race the first outcome
         * wins, and each caller gets back whatever the cell finally holds rather than its own
         * attempt.
         */
        static CallSiteLinkage keep(int cell, Object bootstrapValue, LinkageError linkageError) {
            cells.compareAndSet(cell, (CallSiteLinkage) null, new CallSiteLinkage(bootstrapValue, linkageError));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, which keeps a failed linkage failing instead of
         * retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with args, where args[2] must be the expected MethodType. A
         * result that is not a CallSite gives ClassCastException, and a target type that differs
         * gives WrongMethodTypeException. Errors pass through unchanged, and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This equality check lets callers use invokeExact later without a type mismatch.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters and a Lookup first, then
         * converts its result to the Class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle casts the result, so a value of the wrong type
                // fails here rather than at the caller.
                MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                return cast.invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The underlying cause is chained when one exists, and otherwise the reflective
            // exception itself is chained.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Throws any Throwable without a checked declaration. The RuntimeException return type
         * lets callers write throw pass(t) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    String host;
    String name;
    TimeUnit timeUnit;
    int bandwidth;

    public ConnectionSettings(String host, String name, TimeUnit timeUnit, int bandwidth) {
        this.host = host;
        this.name = name;
        this.timeUnit = timeUnit;
        this.bandwidth = bandwidth;
    }

    /**
     * Each setter changes this instance in place and returns it for chaining, so calling setters
     * on the result of copyDefaults leaves the template unchanged.
     */
    public ConnectionSettings setHost(String host) {
        this.host = host;
        return this;
    }

    public ConnectionSettings setName(String name) {
        this.name = name;
        return this;
    }

    public ConnectionSettings setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }

    public ConnectionSettings setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
        return this;
    }

    static ConnectionSettings template;
    static String[] decryptedCache;
    static String[] encryptedStrings;

    // Resolved by the name "a" from bootstrap(), so the name must stay.
    private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with fixed constants before key bytes are taken, so the same
        // idx decrypts correctly only with the matching k.
        k ^= 0x23L ^ 0x8f21a2987a6bc627L;
        // Decryption runs only on the first request for an index. idx must be below cacheSize,
        // which is 2, or the array access throws.
        if (decryptedCache[idx]==null) {
            javax.crypto.Cipher c;
            SecretKeyFactory skf;
            try { c = Cipher.getInstance(new String(new byte[] {
            } , StandardCharsets.UTF_8)); skf = SecretKeyFactory.getInstance(new String(new byte[] {
            } , StandardCharsets.UTF_8)); } catch (Exception e) {throw new RuntimeException(StringDecoderN2.E("", (byte)51, 69
            ));}
            // The eight key bytes are k's bytes taken most significant first. For example, byte j
            // is (k << 8j) >>> 56.
            byte gt[] = new byte[8];
            gt[0] = (byte)(k >>>56);
            for (int j = 1 ; j<8 ; j++) gt[j] = (byte)(k <<(8*j)>>>56);

            c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(gt)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * Object.clone makes a field-by-field copy. The fields hold strings, an enum and an int, so
     * setters on the copy cannot reach the template. Because the class implements Cloneable, the
     * catch branch is not reached.
     */
    public static ConnectionSettings copyDefaults() {
        try {
            return (ConnectionSettings) template.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    static int seedInt, fullMask, cacheSize, flagBit, capacity, encryptedCount;
    static long seedLong, altSeedLong, cipherKey;
    static {
        seedInt = Integer.reverse(0);
        seedLong = Long.reverse(2217708177460019672L);
        // Int shifts use only the low five bits of the distance: 227 gives 3 and -227 gives 29. So
        // 16 >>> 3 is 2, 16 << 29 overflows to 0, and cacheSize is 2. encryptedCount below works
        // out the same way.
        cacheSize = (16>>>227|16<<-227) & ~0;
        flagBit = (32>>>69|32<<-69) & ~0;
        fullMask = -1>>>68|-1<<-68;
        altSeedLong = Long.reverse(2217708177460019672L);
        // The distances reduce to 29 and 3: 0x60000000 >>> 29 is 3, and the left shift overflows
        // to 0, so capacity, the template's bandwidth, is 3. By the same rule flagBit is 1 and
        // fullMask is -1.
        capacity = 1610612736>>>189|1610612736<<-189;
        decryptedCache = new String[cacheSize];
        encryptedCount = 16>>>227|16<<-227;
        encryptedStrings = new String[encryptedCount];
        // initStrings must fill encryptedStrings before the template is built, because building it
        // resolves strings through those entries.
        initStrings();
        template = new ConnectionSettings(resolveSeedString(seedInt, seedLong)
                , resolveFlagString(flagBit&fullMask, altSeedLong), TimeUnit.MILLISECONDS
                , capacity);
    }

    static void initStrings() {
        try {
            cipherKey = 1982673617078936411L;
            int len = 0x1;
            long k = cipherKey ^ 0x8f21a2987a6bc627L;
            Cipher c = Cipher.getInstance(new String(new byte[] {
            } , StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {
            } , StandardCharsets.UTF_8));
            byte gt[] = new byte[8];
            gt[0] = (byte)(k >>>56);
            for (int j = 1 ; j<8 ; j++) gt[j] = (byte)(k <<(8*j)>>>56);

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(gt)), new IvParameterSpec(new byte[8]));
            // len is 1, so the loop runs once with i equal to 0, and case 0 fills both entries of
            // the two-slot array.
            for (int i = 0 ; i<len ; i++) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA2.E("", (byte)125
                                , 69
                        );
                        encryptedStrings[1] = StringDecoderJ2.E("", (byte)125
                                , 69
                        );
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.F("", (byte)125
                                , 70
                        );
                        encryptedStrings[1] = StringDecoderF2.C("", (byte)125
                                , 67
                        );
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessages.B("", (byte)125
                                , 66
                        );
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderTwo.B("", (byte)125
                                , 66
                        );
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {throw rethrowUnchecked(throwable);}
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Finds a static method of this class and adapts it with asType to the requested call type
     * inside a MutableCallSite. A lookup or adaptation failure becomes a RuntimeException whose
     * message includes the method name and type.
     */
    static Object bootstrap(MethodHandles.Lookup caller, String methodName, MethodType logType) {
        try {
            return new MutableCallSite(caller.findStatic(ConnectionSettings.class, new String(new byte[] { (byte)97
            } , StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ2.B("", (byte)42
                    , 66
            ), ConnectionSettings.class.getClassLoader())).asType(logType));
        } catch (Exception e) { throw new RuntimeException(StringDecoderB.E("", (byte)42
                , 69
        ) + methodName + StringDecoderA2.C("", (byte)42
                , 67
        ) + logType.toString(), e); }
    }

    /**
     * Links cell 0 on first use with siteType, then calls the target with the exact (int, long)
     * String signature that site already verified.
     */
    private static String resolveSeedString(int value, long longSeed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument and return types to match siteType exactly,
            // which is why the result is cast to String here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, longSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in cell 1. A reflective failure is turned
     * into a LinkageError by failure, so every caller sees the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionSettings.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linkage path as resolveSeedString, but it uses cell 2, so the two call sites are linked
     * and cached separately.
     */
    private static String resolveFlagString(int value, long longSeed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, longSeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
