/*
 * Wraps a java.util.logging filter so console records are first checked against the rules from
 * ConsoleLogger.getFilters(). isLoggable passes each rule the record's logger name, message and
 * parameters. If no rule matches, the wrapped filter decides; if one matches, the message is
 * replaced and the record is rejected. A rule that throws is logged and puts this filter into a
 * failed state, after which every record goes straight to the wrapped filter. The replacement and
 * error texts come from decryptFirst and decryptSecond, which invoke a target linked by bootstrap
 * and cached in Linkage.cells.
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
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the final field delegate, so failed starts out false.
 */
@RequiredArgsConstructor
public final class ConsoleLogFilter implements Filter {

    /**
     * Rules get this empty array when a record has no parameters, so they never receive null; its
     * length comes from seedO, which is 0.
     */
    private static final Object[] counters;

    /**
     * Filter consulted whenever the rules do not decide; null counts as accepting.
     */
    private final Filter delegate;
    /**
     * Set after a rule throws and never reset, so from then on the rules are skipped for every
     * record.
     */
    private boolean failed;

    @Override
    public boolean isLoggable(LogRecord record) {
        // Null records, null messages and the failed state bypass the rules. passFlag is 1 and
        // firstFilter is 0, so this returns true when the delegate is null or accepts, and false
        // otherwise.
        if (record == null || record.getMessage() == null || failed) {
            return delegate == null || delegate.isLoggable(record) ? (passFlag & 1) != 0 : (firstFilter & 1) != 0;
        }

        Object[] parameters = record.getParameters();
        // noneMatch stops at the first rule that returns true, so later rules are not evaluated
        // for that record.
        if (ConsoleLogger.getFilters().stream()
                .noneMatch(rule -> {
                    try {
                        return rule.filter(record.getLoggerName(), record.getMessage(), parameters == null ? counters : parameters);
                    } catch (Throwable e) {
                        // Logs the throwable with a message resolved through decryptFirst before
                        // the failed flag is set.
                        ConsoleLogger.error(decryptFirst(seedH, intSeedI ^ seedJ), e);
                        // timeSeedB is 1, so failed becomes true; zeroFlag is 0, so the throwing
                        // rule counts as not matching and the remaining rules still run for this
                        // record.
                        failed = timeSeedB != 0;
                        return zeroFlag != 0;
                    }
                })) {
            // no rule matched: the wrapped filter decides
            return delegate == null || delegate.isLoggable(record) ? (acceptFlag & 1) != 0 : (seedD & 1) != 0;
        }

        // a rule matched: replace the message
        record.setMessage(decryptSecond(emptyArrayLength, intSeedF));
        // seedG is 0, so a matched record is rejected even though its message was replaced.
        return seedG != 0;
    }

    /**
     * Cache of decoded texts, indexed like encodedStrings; a fills a slot the first time it is
     * requested. Its length is listSizeHint, which is 2.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by initStrings and read by a; its length is intSeedN, which is 2.
     */
    private static String[] encodedStrings;
    private static int intSeedN;
    private static long keySeed;
    private static long intSeedF;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1.
     */
    private static int passFlag = Integer.reverse(Integer.MIN_VALUE);
    private static long intSeedI;
    private static int acceptFlag;
    private static int emptyArrayLength;
    /**
     * Integer.reverse(0) is 0.
     */
    private static int firstFilter = Integer.reverse(0);
    private static int listSizeHint;
    private static int seedD;
    private static int zeroFlag;
    private static int seedO;
    private static int seedG;
    private static int timeSeedB;
    private static long seedJ;
    private static int seedH;

    static {
        // The shift distances are taken mod 32, so this rotates 1024 right by 10: 1024 >>> 10 is
        // 1, and 1024 << 22 overflows to 0. acceptFlag is therefore 1, and an unmatched record
        // follows the delegate's decision.
        acceptFlag = (1024 >>> 106 | 1024 << -106) & ~0;
        seedD = Integer.reverse(0);
        emptyArrayLength = Integer.reverse(0);
        intSeedF = Long.reverse(4257511201926000823L);
        seedG = Integer.reverse(0);
        seedH = Integer.reverse(Integer.MIN_VALUE);
        intSeedI = Long.reverse(2384013756939874487L);
        seedJ = Long.reverse(1873497444986126336L);
        timeSeedB = Integer.reverse(Integer.MIN_VALUE);
        zeroFlag = Integer.reverse(0);
        // Reversing 2^30 puts its single bit at position 1, giving 2.
        listSizeHint = Integer.reverse(1073741824);
        // 128 >>> 6 is 2, and 128 << 26 overflows to 0, so intSeedN is 2.
        intSeedN = (128 >>> 6 | 128 << -6) & ~0;
        seedO = Integer.reverse(0);
        // Both arrays must exist before initStrings writes into encodedStrings.
        decodedStrings = new String[listSizeHint];
        encodedStrings = new String[intSeedN];
        // Runs inside the static initializer, so an exception escaping it, rethrown by
        // sneakyThrow, makes class initialization fail.
        initStrings();
        counters = new Object[seedO];
    }

    private static void initStrings() {
        try {
            keySeed = -1365206132151441276L;
            // The key is the fixed keySeed XORed with a constant; the following loop splits it
            // into eight key bytes.
            long timeSeedE = keySeed ^ 0xaa742419c4a5d03L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Shifting left by i*8 and then unsigned right by 56 leaves byte i of the long,
            // counted from the most significant, in the low eight bits.
            keyBytes[0] = (byte) (timeSeedE >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (timeSeedE << (i * 8)
                        >>> 56);
            byte[] ivBytes = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(ivBytes));
            // count is 1, so the body runs only for i = 0, which fills both slots of
            // encodedStrings.
            for (int i = 0, count = 1; i < count; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoder.decode("",
                                (byte) 4, 69);
                        encodedStrings[1] =
                                TextDecoder.decode("",
                                (byte) 4, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageDecoder.decode("",
                                (byte) 4, 67);
                        encodedStrings[1] =
                                LabelDecoder.decode("",
                                (byte) 4, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EntryDecoder.decode("",
                                (byte) 4, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ValueDecoder.decode("",
                                (byte) 4, 68);
                        break;
                    }
                    default:
                        break;
                }            }
        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions unchanged, without wrapping them.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns entry callSiteIndex, decoding it on first use and returning the cached string
     * afterwards. The index must be below 2, the length of both arrays. The key comes from seed
     * XORed with two constants, so a wrong seed yields a wrong key.
     */
    private static String a(int callSiteIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long xorKey = seed ^ 0x58L ^ 0xaa742419c4a5d03L;
        if (decodedStrings[callSiteIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EntryDecoder.decode("",
                        (byte) 87, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (xorKey << (i * 8) >>> 56);
            byte[] ivBytes = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(ivBytes));
            // Decodes Base64 first, then decrypts, then reads the plaintext as UTF-8.
            decodedStrings[callSiteIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[callSiteIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[callSiteIndex];
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, looked up by name
     * and descriptor. asType adapts the target to the requested type so that Linkage.site's type
     * check passes. Lookup failures are wrapped with the requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ConsoleLogFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 49, 69), ConsoleLogFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unmask("",
                    (byte) 49, 68) + name
                    + SuffixDecoder.decode("", (byte) 49, 68)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to the type variable is unchecked and erased, so the original throwable propagates
     * as it is; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves the string through a call site linked by the bootstrap method
    private static String decryptFirst(int index, long seed) {
        // Cell 0 holds either the call site or the LinkageError from the first linking attempt.
        // Later calls reuse it, and get rethrows a stored error on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, hence the
            // String cast and the unconverted arguments.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle for bootstrap. Linkage.failure turns a reflective failure into the
     * matching LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ConsoleLogFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that both decrypt methods invoke with and that Linkage.site
     * checks the target against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptFirst, but caches its call site separately in cell 2.
     */
    private static String decryptSecond(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // caches a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Slots 0 and 2 hold the two call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so racing threads all get the winning
            // Linkage, and a cached success is never replaced by a later error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type); arguments[2] must be the expected
         * MethodType. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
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
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps access,
         * method and field lookup failures to the matching errors, defaulting to
         * IncompatibleClassChangeError, and sets the cause to the original cause or to the
         * exception itself.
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

        /**
         * Same unchecked rethrow as sneakyThrow, used by the call-site invokers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
