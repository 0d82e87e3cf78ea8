/*
 * Wraps a java.util.logging Filter and checks each record's logger name, message and parameters
 * against the rules from ErrorLogger.getRules(). A record that any rule matches gets a replacement
 * message and is refused, and every other record is judged by the delegate. The replacement and
 * error texts are made at run time: initTables fills encodedStrings with Base64 ciphertext, and
 * a(int, long) decrypts one entry with a DESKeySpec key built from a 64-bit seed, caching it in
 * decodedStrings. decryptFirst and decryptSecond reach a through method handles that are linked on
 * first use and kept in CallSiteCache. The static initializer must size both string arrays before
 * initTables writes into them.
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

@RequiredArgsConstructor
public final class LogMessageFilter implements Filter {

    /**
     * Judges the records that no rule matches; when null, those records take the allow result
     * without any check.
     */
    private final Filter delegate;

    /**
     * Set once a rule throws; from then on isLoggable skips the rules for every record and only
     * asks the delegate.
     */
    private boolean disabled;

    /**
     * Passed to rules in place of a null parameter array, so a rule never receives null; its
     * length is argCount, which the static block sets to 0.
     */
    private static final Object[] noArgs;

    private static int cacheSize;

    private static int argCount;

    private static int keyCount;

    private static int failFlag;

    private static int failResult;

    /**
     * Rotates 4194304 (2^22) right by 214 mod 32 = 22, giving 1, so on the early path a record the
     * delegate accepts, or that meets a null delegate, is allowed.
     */
    private static int allowResult = 4194304 >>> 214 | 4194304 << ~214 + 1;

    /**
     * Rotating 0 gives 0, so on the early path a record the delegate refuses is refused;
     * isLoggable reads only the low bit of these result fields.
     */
    private static int denyResult = (0 >>> 90 | 0 << -90) & ~0;

    private static int allowFlag;

    private static int denyFlag;

    private static int replaceResult;

    /**
     * Key argument handed to decryptSecond for the replacement message; a XORs it with two
     * constants to form the seed.
     */
    private static long replacementKey;

    /**
     * Decrypted text cached by a, indexed the same way as encodedStrings; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertext written by initTables and read by a.
     */
    private static String[] encodedStrings;

    private static int shift;

    /**
     * keyA ^ keyB is the key argument that isLoggable passes to decryptFirst when a rule throws.
     */
    private static long keyA;

    private static long keyB;

    private static long key;

    /**
     * mask & fullMask is the index passed to decryptSecond; with mask 0 and fullMask -1 it is 0.
     */
    private static int mask;

    private static int fullMask;

    /**
     * Length of the argument array given to ErrorLogger.log; Integer.reverse(0) makes it 0.
     */
    private static int errorCount;

    static {
        // Each x >>> n | x << -n is a rotate right by n mod 32: 4096 rotated right by 172 mod 32 =
        // 12 gives 1, so allowFlag is 1, and denyFlag rotates 0 and stays 0.
        allowFlag = (4096 >>> 172 | 4096 << -172) & ~0;
        denyFlag = (0 >>> 135 | 0 << -135) & ~0;
        mask = Integer.reverse(0);
        fullMask = Integer.reverse(-1);
        replacementKey = Long.reverse(2306132772311974726L);
        replaceResult = 0 >>> 211 | 0 << ~211 + 1;
        // 32768 (2^15) rotated right by 47 mod 32 = 15 gives 1, the index decryptFirst asks for.
        shift = 32768 >>> 47 | 32768 << -47;
        keyA = Long.reverse(-1440862117660277946L);
        keyB = Long.reverse(-3746994889972252672L);
        errorCount = Integer.reverse(0);
        // Reversing Integer.MIN_VALUE moves its only set bit to bit 0, so failFlag is 1 and a
        // throwing rule disables the filter; failResult is 0, so that rule counts as not matching.
        failFlag = Integer.reverse(Integer.MIN_VALUE);
        failResult = Integer.reverse(0);
        // Reversing 2^30 gives 2^1, so cacheSize is 2; keyCount rotates 2 by 160 mod 32 = 0 and
        // stays 2, matching the two slots that case 0 of initTables fills.
        cacheSize = Integer.reverse(1073741824);
        keyCount = (2 >>> 160 | 2 << ~160 + 1) & ~0;
        argCount = (0 >>> 159 | 0 << -159) & ~0;
        // Both arrays must exist before initTables runs, because it writes encodedStrings directly
        // and a later reads both arrays at indexes 0 and 1.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[keyCount];
        initTables();
        noArgs = new Object[argCount];
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        // A record with no message, or any record once the filter is disabled, bypasses the rules;
        // with the values set above this returns true when the delegate is null or accepts the
        // record, false otherwise.
        if (record == null || record.getMessage() == null || disabled) {
            return delegate == null || delegate.isLoggable(record) ? (allowResult & 1) != 0 : (denyResult & 1) != 0;
        }

        Object[] parameters = record.getParameters();
        // noneMatch stops at the first rule that returns true; unfiltered is true only when there
        // are no rules or every rule returned false or threw.
        boolean unfiltered = ErrorLogger.getRules().stream().noneMatch(rule -> {
            try {
                return rule.filter(record.getLoggerName(), record.getMessage(), parameters == null ? noArgs : parameters);
            } catch (Throwable e) {
                // A throwing rule is logged with the string at index shift, disables the filter
                // for later records, and yields failResult, so the stream goes on to the next
                // rule.
                ErrorLogger.log(decryptFirst(shift, keyA ^ keyB), e, new Object[errorCount]);
                disabled = failFlag != 0;
                return failResult != 0;
            }
        });

        if (unfiltered) {
            // allowFlag is 1 and denyFlag is 0, so this passes on the delegate's verdict, or true
            // when there is no delegate.
            return delegate == null || delegate.isLoggable(record) ? (allowFlag & 1) != 0 : (denyFlag & 1) != 0;
        }

        // A matched record has its message replaced with the decrypted string at index 0 and is
        // then refused, since replaceResult is 0; the delegate is not asked.
        record.setMessage(decryptSecond(mask & fullMask, replacementKey));
        return replaceResult != 0;
    }

    // Bootstrap method: links a call site to the string decryption method a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // The name s appears only in the failure message; the static method found is adapted with
        // asType to the requested type, and any lookup or type failure becomes a RuntimeException
        // naming s and type.
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(GlyphDecoder.decode("\u00c7\u00e9\u00eb\u00cb\u00ef\u010e\u0106\u011c\u0108\u00d7\u0115\u010b\u0119\u0113\u00dc\u0101\u0123\u0122\u011a\u0120\u011a\u00ef",
                    (byte) 16, 65), LogMessageFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(SymbolDecoder.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07bb\u078c\u07bb\u07b7\u07c3\u07be\u0799\u07b2\u07b4\u079c\u07a8\u07bd\u07cb\u07c3\u0440",
                    (byte) 16, 67) + s + LiteralDecoder.decode("\u0506", (byte) 16, 69)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed mixes the caller's key with two fixed constants; initTables builds its own seed
        // from key with only the second constant.
        long seed = secretKey ^ 0x33L ^ 0x84ba855fda8e7b80L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), 69, (byte) (2 + 81),
                        (byte) (24 + 23), 67, (byte) (8 + 58), (byte) (29 + 38), (byte) (13 + 34), (byte) (24 + 56),
                        (byte) (7 + 68), (byte) (32 + 35), (byte) (48 + 35), (byte) (20 + 33), (byte) (28 + 52),
                        (byte) (78 + 19), (byte) (24 + 76), (byte) (91 + 9), (byte) (88 + 17), (byte) (66 + 44),
                        (byte) (72 + 31)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(PhraseDecoder.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04ef\u04c0\u04ef\u04eb\u04f7\u04f2\u04cd\u04e6\u04e8\u04d0\u04dc\u04f1\u04ff\u04f7",
                        (byte) 77, 65));
            }
            // Unpacks the seed big-endian into the 8 key bytes: byte idx is (seed << 8*idx) >>>
            // 56, so idx 2 takes bits 47 to 40.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (seed << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first and the decrypted bytes are read as UTF-8; if doFinal
            // throws, the slot stays null and the next call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Fills the table of encrypted strings
    private static void initTables() {
        try {
            key = 7116621298496733239L;
            long seed = key ^ 0x84ba855fda8e7b80L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (58 + 10), (byte) (10 + 59),
                    (byte) (58 + 25), (byte) (23 + 24), (byte) (19 + 48), (byte) (35 + 31), (byte) (31 + 36),
                    (byte) (14 + 33), (byte) (18 + 62), (byte) (15 + 60), (byte) (14 + 53), (byte) (65 + 18), 53,
                    (byte) (40 + 40), (byte) (62 + 35), (byte) (91 + 9), (byte) (51 + 49), (byte) (74 + 31),
                    (byte) (64 + 46), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69,
                    (byte) (21 + 62)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (seed << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once with idx 0, so case 0 supplies both entries of
            // encodedStrings.
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = MessageCipher.decode("\u00f8\u00eb\u00ef\u0104\u0103\u00c5\u00db\u00f9\u00d0\u0104\u0108\u00bd\u0105\u00c4\u010a\u00dd\u00e8\u00c3\u0104\u0109\u00f1\u0112\u0106\u00ed\u00d2\u00d8\u0113\u0111\u00d4\u011a\u0108\u00d9\u010c\u011b\u0111\u00fe\u010d\u00e3\u00de\u011c\u00fc\u0108\u012a\u0122\u0123\u00f9\u0126\u010d\u011b\u00fa\u0100\u0109\u00f3\u012b\u0125\u00ff\u0108\u00f9\u0130\u0109\u00f4\u0138\u0111\u0110",
                                (byte) 4, 66);
                        encodedStrings[1] = DescriptorDecryptor.decode("\u0424\u0434\u043d\u042f\u040d\u03fd\u0429\u0401\u0400\u041f\u041d\u0405\u0435\u0417\u0429\u0444\u0407\u0434\u044b\u0443\u0444\u0422\u0451\u044b\u0426\u0410\u041c\u0445\u041f\u0413\u0445\u045a\u0419\u0428\u044d\u0457\u0449\u045b\u0419\u0417\u0450\u045a\u042c\u0429",
                                (byte) 4, 67);
                        break;
                    case 1:
                        encodedStrings[0] = TextDecoder.decode("\u0432\u0425\u0429\u043e\u043d\u03ff\u0415\u0433\u040a\u043e\u0442\u03f7\u043f\u03fe\u0444\u0417\u0422\u03fd\u043e\u0443\u042b\u044c\u0440\u0427\u040c\u0412\u044d\u044b\u040e\u0454\u0442\u0413\u0446\u0455\u044b\u0438\u0447\u041d\u0418\u0456\u0436\u0442\u0464\u045c\u045d\u0433\u0460\u0447\u0455\u0434\u043a\u0443\u042d\u0467\u046e\u0472\u0449\u0449\u043e\u044e\u0442\u046c\u0460\u0467",
                                (byte) 4, 67);
                        encodedStrings[1] = TokenDecoder.decode("\u0424\u0434\u043d\u042f\u040d\u03fd\u0429\u0401\u0400\u041f\u041d\u0405\u0435\u0417\u0429\u0444\u0407\u0434\u044b\u0443\u0444\u0422\u0451\u044b\u0426\u0410\u041c\u0445\u041f\u0413\u0445\u045a\u042d\u0457\u0450\u043d\u0456\u042c\u0439\u044b\u043a\u041b\u0444\u0429",
                                (byte) 4, 67);
                        break;
                    case 2:
                        encodedStrings[0] = InternalCipher.decode("\u04f0\u050c\u0503\u0536\u051e\u050b\u053d\u04fa\u0541\u0543\u053f\u052f\u0523\u053e\u0510\u0546\u0512\u0519\u0537\u051d\u050b\u0516\u0513\u0514",
                                (byte) 4, 70);
                        break;
                    case 4:
                        encodedStrings[0] = PayloadCipher.decode("\u052a\u0507\u04fb\u04f8\u04f6\u0515\u0537\u0536\u0522\u0510\u0510\u0522\u0531\u0514\u0542\u053b\u0505\u0542\u050b\u051d\u052e\u053d\u052f\u054d\u053a\u053d\u0528\u0523\u052d\u0541\u0509\u0556",
                                (byte) 4, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so any failure here fails the static
            // initializer and with it the class.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without wrapping or a
     * throws clause; the RuntimeException return type only lets callers write throw rethrow(...),
     * and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Lazily links call site 0 and decrypts a string through it
    private static String decryptFirst(int index, long secretKey) {
        // Cell 0 holds either the linked call site or the LinkageError from linking, so a failed
        // link is never retried and each later call rethrows the same error.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, a name used only in error text, and the
                // (int, long) to String type that invokeExact below must match exactly.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types int, long and the String cast to match the target
            // type that site checked; anything a throws is rethrown unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, secretKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches the handle to c in cell 1, which both decrypt methods share, so c is looked up at
     * most once; a reflective failure is stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(LogMessageFilter.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily links call site 2 and decrypts a string through it
    private static String decryptSecond(int index, long secretKey) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, secretKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * One-shot cell holding a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteCache {

        /**
         * Index 0 is decryptFirst's call site, 1 the bootstrap handle and 2 decryptSecond's call
         * site.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        private final Object value;

        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a cell wins; a thread that loses the race drops its own
            // result and returns the one already stored.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call when linking failed.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * parameters are the lookup, name and type the bootstrap receives, so parameters[2] is the
         * expected type; a non-CallSite result or a target of another type is wrapped in
         * BootstrapMethodError, while Errors pass through as they are.
         */
        private static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object value = bootstrap.invokeWithArguments(parameters);

                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) value).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: a LinkageError cause is
         * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else maps to
         * IncompatibleClassChangeError.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, letting failures from invokeExact leave the decrypt
         * methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }

    }

}
