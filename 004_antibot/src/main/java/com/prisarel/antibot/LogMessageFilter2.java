/*
 * Makes a java.util.logging Filter decision by offering each record's logger name, message and
 * parameters to every filter from Logger2.getFilters(). If none matches, the optional delegate
 * decides. If one does, the record's message is replaced by a string from decryptMessage and the
 * result comes from keepFlag. Replacement strings come from the static method a, which decrypts
 * Base64 entries of encryptedStrings on first use and caches them in decryptedStrings.
 * decryptErrorMessage and decryptMessage reach a through call sites built by bootstrap and kept in
 * CallSiteLinker.cells. A filter that throws is logged and may set the instance's disabled field,
 * after which records skip the filter list.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the final delegate field; disabled starts false.
 */
@RequiredArgsConstructor
public final class LogMessageFilter2 implements Filter {

    private final Filter delegate;

    private boolean disabled;

    @Override
    public boolean isLoggable(LogRecord record) {
        // A null record, a null message or a disabled filter skips the filter list. A null
        // delegate counts as passing, choosing the low bit of defaultAllow over defaultDeny.
        if (record == null || record.getMessage() == null || disabled) {
            return delegate == null || delegate.isLoggable(record) ? (defaultAllow & 1) != 0 : (defaultDeny & 1) != 0;
        }

        Object[] parameters = record.getParameters();
        // noneMatch stops at the first filter that returns true, so later filters never see that
        // record.
        if (Logger2.getFilters().stream().noneMatch(filter -> {
            try {
                // A null parameter array is replaced by the shared noParameters array, so filters
                // are never handed null.
                return filter.filter(record.getLoggerName(), record.getMessage(), parameters == null ? noParameters : parameters);
            } catch (Throwable e) {
                // A throwing filter is logged with a message from decryptErrorMessage. errorFlag
                // decides whether this instance stops filtering, and the low bit of denyFlag
                // becomes that filter's answer.
                Logger2.logError(decryptErrorMessage(sizeFlag, xorKey ^ xorMask), e);
                disabled = errorFlag != 0;
                return (denyFlag & 1) != 0;
            }
        })) {
            // No filter matched, so the record passes or fails exactly as the delegate decides.
            return delegate == null || delegate.isLoggable(record) ? (allowFlag & 1) != 0 : (delegateDenyFlag & 1) != 0;
        }
        // setMessage changes the record in place, so every handler after this filter sees the
        // replaced text.
        record.setMessage(decryptMessage(maskE & maskF, seed));
        return keepFlag != 0;
    }

    private static final long xorKey;

    private static final long xorMask;

    private static final int allowFlag;

    private static final int denyFlag;

    private static final int defaultAllow, defaultDeny;

    private static final int delegateDenyFlag;

    private static final int maskE, maskF;

    private static final long seed;

    private static final int keepFlag;

    private static final int sizeFlag;

    private static final int errorFlag;

    static {
        // Order matters here: the capacities must be set before the arrays are allocated, and
        // encryptedStrings must exist before loadEncryptedStrings writes into it.
        allowFlag = Integer.reverse(Integer.MIN_VALUE);
        delegateDenyFlag = Integer.reverse(0);
        defaultAllow = (1 >>> 192 | 1 << ~192 + 1) & ~0;
        defaultDeny = 0 >>> 69 | 0 << ~69 + 1;
        maskE = (0 >>> 214 | 0 << -214) & ~0;
        maskF = Integer.reverse(-1);
        seed = Long.reverse(7156721195075535129L);
        keepFlag = 0 >>> 130 | 0 << ~130 + 1;
        sizeFlag = 32768 >>> 79 | 32768 << ~79 + 1;
        xorKey = Long.reverse(-6390106484054916839L);
        xorMask = Long.reverse(-4323455642275676160L);
        errorFlag = (2 >>> 33 | 2 << ~33 + 1) & ~0;
        encryptedCapacity = Integer.reverse(1073741824);
        decryptedCapacity = Integer.reverse(1073741824);
        argsCapacity = 0 >>> 25 | 0 << ~25 + 1;
        decryptedStrings = new String[LogMessageFilter2.decryptedCapacity];
        encryptedStrings = new String[LogMessageFilter2.encryptedCapacity];
        loadEncryptedStrings();
        denyFlag = (0 >>> 96 | 0 << ~96 + 1) & ~0;
        noParameters = new Object[LogMessageFilter2.argsCapacity];
    }

    private static final int encryptedCapacity;

    private static final int decryptedCapacity;

    private static final int argsCapacity;

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    private static long keySeed;

    // fills the table of encrypted strings that a(int, long) decodes on demand
    private static void loadEncryptedStrings() {
        try {
            // The static keySeed is XORed with a fixed constant to form the 64-bit key that is
            // split into bytes below.
            keySeed = -7457610022892893467L;
            long key = keySeed ^ 0xc43d6138862a53ddL;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));

            // The key is split most significant byte first: shifting left by 8*i and then right by
            // 56 keeps byte i, so 0x0102030405060708 yields 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }

            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8])
            );

            // (0 | 1) << (3 ^ 3) is 1 << 0, which is 1, so the loop runs once with i = 0 and fills
            // entries 0 and 1.
            int count = (0 | 0b00000001) << (3 ^ 3);
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0x000000:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte)0x3e, 68);
                        encryptedStrings[1] = CipherStringDecoderC.decode("", (byte)0x3e, 70);
                        break;
                    case 0x00000000000000001:
                        encryptedStrings[0] = StringDecryptorP.decode("", (byte)0x3e, 65);
                        encryptedStrings[1] = DescriptorDecryptor.decode("", (byte)0x3e, 68);
                        break;
                    case 0x2:
                        encryptedStrings[0] = DescriptorDecoder2.decode("", (byte)0x3e, 70);
                        break;
                    case 0b100:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte)0x3e, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer unchanged. Because it is not an Error, the
            // JVM wraps it in ExceptionInInitializerError and the class fails to load.
            throw rethrow(thrown);
        }
    }

    /**
     * T is erased, so the cast is unchecked and the original throwable, checked or not, propagates
     * without wrapping. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // looked up by name from bootstrap
    private static String a(int idx, long keySeed)
            throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
            java.security.spec.InvalidKeySpecException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        long key = keySeed ^ 0x23L ^ 0xc43d6138862a53ddL;
        if (decryptedStrings[idx] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory skf;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup is turned into an unchecked exception with
                // a decoded message.
                throw new RuntimeException(com.prisarel.antibot.StringDecoderQ.decode("", (byte)0x33, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }

            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8])
            );

            // The stored text is Base64, so it is decoded to bytes, decrypted with doFinal and
            // read as UTF-8 before being cached.
            decryptedStrings[idx] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[idx])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decryptedStrings[idx];
    }

    private static final Object[] noParameters;

    private static String decryptErrorMessage(int idx, long keySeed) {
        // Slot 0 of the cells holds this site, so bootstrap runs at most once per successful link.
        // A LinkageError is stored in that slot and rethrown on every later call.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type that decryptType builds, and the
            // String cast supplies the return type.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, keySeed);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged and unwrapped.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static Object bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final String stringParamValue, final java.lang.invoke.MethodType methodType) {
        try {
            // Finds the static method named a by a decoded descriptor, adapts it to the requested
            // type with asType and wraps it in a MutableCallSite.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(LogMessageFilter2.class, new String(new char[]{'a'}), java.lang.invoke.MethodType.fromMethodDescriptorString(ReflectionUtil.decode("", (byte) 0x00000004, 70), LogMessageFilter2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Failure messages include the requested name and method type to show which link
            // failed.
            throw new RuntimeException(com.prisarel.antibot.StringDecoderQ.decode("", (byte)0x04, 67) + stringParamValue + com.prisarel.antibot.ErrorMessageDecoder.decode("", (byte)0x04, 66) + methodType.toString(), e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 memoizes the handle to the static method with bootstrapType's signature, or the
        // LinkageError from looking it up.
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(com.prisarel.antibot.LogMessageFilter2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        // The type (Lookup, String, MethodType)Object matches bootstrap's parameter list, so
        // findStatic can resolve it.
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type (int, long)String matches both a and the invokeExact calls.
     */
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    private static String decryptMessage(int idx, long keySeed) {
        // Slot 2 keeps this site apart from the error-message site in slot 0, so each is linked
        // and cached on its own.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(idx, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    /**
     * A write-once cell holding either a linked value or the LinkageError that linking raised. get
     * rethrows the error each time instead of retrying.
     */
    private static final class CallSiteLinker {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;

        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race, every caller gets the
            // first stored cell back and linking results never change.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), rejects a result that is not a CallSite
         * or whose target type differs from arguments[2], and wraps any non-Error failure in
         * BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // goes through identity of the class in arguments[2], so a value of the wrong type
                // fails there.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error: an existing LinkageError cause
         * is returned as is. Otherwise the result is IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            return (LinkageError) result.initCause(error.getCause() == null ? error : error.getCause());
        }

        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }
}
