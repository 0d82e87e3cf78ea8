/*
 * Screens java.util.logging records against every filter held by LogFilterRegistry, passing each
 * the logger name, message and parameters. If any filter reports a match, isLoggable overwrites
 * the record's message with a replacement text and rejects the record; otherwise the optional
 * delegate decides. Texts come from a small table: the static initializer loads Base64 entries,
 * and method a decrypts each with DES on first use and caches it. a is reached through call sites
 * that are built lazily and cached in Linkage slots. A filter that throws is logged, and it sets
 * silenced, after which this instance skips the registry check.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok builds a constructor for the only final field, delegate; silenced starts false.
 */
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class AntiBotLogFilter implements Filter {

    /**
     * Zero-length (argCount is 0) and passed in place of null parameters, so filters never receive
     * null.
     */
    private static final Object[] emptyArgs;

    /**
     * May be null, in which case every branch returns its second flag.
     */
    final Filter delegate;
    boolean silenced;

    @Override
    public boolean isLoggable(LogRecord event) {
        // Null input or a silenced instance skips the registry. passFlag is 0, so a delegate
        // rejection gives false; keepFlag is 1, so anything else gives true.
        if (event == null || event.getMessage() == null || this.silenced) {
            return this.delegate != null && !this.delegate.isLoggable(event) ? (passFlag & 1) != 0 : (keepFlag & 1) != 0;
        }

        Object[] params = event.getParameters();
        // noneMatch stops at the first filter returning true, so safe is true only if no filter
        // matched.
        boolean safe = LogFilterRegistry.filters().stream().noneMatch(f -> {
            try {
                return f.filter(event.getLoggerName(), event.getMessage(), params == null ? emptyArgs : params);
            } catch (Throwable t) {
                // errorIndex is 1 and errorArgCount is 0, so the failure is logged with an empty
                // argument array.
                LogFilterRegistry.log(errorMessage(errorIndex, errorKey ^ errorKeyMask), t, new Object[errorArgCount]);
                // silenceFlag is 1, so one throwing filter silences the instance; nothing shown
                // resets it.
                this.silenced = !(silenceFlag == 0);
                // errorFlag is 0, so a throwing filter counts as no match and the remaining
                // filters still run.
                return !(errorFlag == 0);
            }
        });
        if (!safe) {
            // The record itself is changed before being rejected, so later readers of this
            // LogRecord see the replacement text.
            event.setMessage(replacementMessage(hiddenIndex, hiddenKey ^ hiddenKeyMask));
            // dropFlag is 0, so matched records are always rejected.
            return !(dropFlag == 0);
        }
        // skipFlag is 0 and denyFlag is 1, so the result is the delegate's verdict, or true with
        // no delegate.
        return this.delegate != null && !this.delegate.isLoggable(event) ? (skipFlag & 1) != 0 : (denyFlag & 1) != 0;
    }

    /**
     * Each flag is read only through &1 or ==0. Here passFlag, errorFlag and skipFlag are 0 (every
     * expression shifts zero), and silenceFlag is Integer.reverse(MIN_VALUE), which is 1.
     */
    private static int passFlag = Integer.reverse(0), errorFlag = (0 >>> 152 | 0 << -152) & ~0, skipFlag = (0 >>> 54 | 0 << ~54 + 1) & ~0, silenceFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * dropFlag is 0. keepFlag is 1. For denyFlag, >>>199 shifts by 7 (199 mod 32), giving 1, and
     * <<-199 shifts by 25, giving 2^32, which overflows to 0, so the value is 1.
     */
    private static int dropFlag = (0 >>> 33 | 0 << -33) & ~0, denyFlag = 128 >>> 199 | 128 << -199, keepFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int cacheSize, stringCount, argCount, hiddenIndex, errorIndex, errorArgCount;
    /**
     * Each key is XORed with its mask at the call site before reaching a.
     */
    private static long hiddenKey, hiddenKeyMask, errorKey, errorKeyMask;
    /**
     * The decryption cache. An entry stays null until its index is first requested.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;

    /**
     * Links a MutableCallSite to the static method of this class named by the one-byte string
     * below. Its descriptor comes from DescriptorStrings and is adapted by asType to the requested
     * call type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup methodHandles_Lookup, final String s, final MethodType methodType) {
        try {
            final MethodHandles.Lookup lookup = methodHandles_Lookup;
            final String s2 = new String(new byte[]{97}, StandardCharsets.UTF_8);
            final MethodType methodType2 = MethodType.fromMethodDescriptorString(DescriptorStrings.descriptor("", (byte) 58, 65), AntiBotLogFilter.class.getClassLoader());
            final Class<AntiBotLogFilter> clazz = AntiBotLogFilter.class;
            final MethodHandle asType = lookup.findStatic(clazz, s2, methodType2).asType(methodType);
            return new MutableCallSite(asType);
        } catch (final Exception ex) {
            // The wrapper message carries the requested name and type, so a failed link identifies
            // which site broke.
            throw new RuntimeException(BootstrapErrorText.text("", (byte) 58, 67) + s + BootstrapErrorTypeText.text("", (byte) 58, 69) + methodType.toString(), ex);
        }
    }

    // Resolved by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int stringIndex, long keyObf) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The local key shadows the field and is derived by XORing the caller's value with two
        // constants.
        long cipherKey = keyObf ^ 0x72L ^ 0xD682E6F8087A00B7L;
        // Each index is decrypted once. Later calls return the cached text without touching the
        // cipher.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(DescriptorDecoder.text("", (byte) 121, 65));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (cipherKey >>> 56);

            for (int i = 1; i < 8; i++) {
                // Splits the key big-endian. Shifting left by i*8 and then right by 56 takes the
                // i-th byte from the top, so 0x0102030405060708 becomes bytes 01 through 08.
                bytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(bytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Entries are stored as Base64, so they are decoded before decryption, and the
            // plaintext is read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[stringIndex]);
            decryptedStrings[stringIndex] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }

        return decryptedStrings[stringIndex];
    }

    /**
     * Sets the cipherKey field and builds a cipher the same way a does, then fills
     * encryptedStrings. The loop runs once (locals is 1), so only case 0 executes, filling both
     * slots.
     */
    private static void initStrings() {
        try {
            cipherKey = -7184436846231443716L;
            // Uses the same XOR constant as a, so both derive their keys alike.
            long cipherKey = AntiBotLogFilter.cipherKey ^ 0xD682E6F8087A00B7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (cipherKey >>> 56);

            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(bytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int locals = 1;
            for (int i = 0; i < locals; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = PrimaryStrings.chunk("", (byte) 18, 68);
                        encryptedStrings[1] = MessageStrings.chunk("", (byte) 18, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SecondaryStrings.chunk("", (byte) 18, 70);
                        encryptedStrings[1] = DescriptorDecoder.chunk("", (byte) 18, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TertiaryStrings.chunk("", (byte) 18, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MethodDescriptorDecoder.chunk("", (byte) 18, 70);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, even when it is checked.
            throw rethrow(throwable);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape
     * undeclared. The RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 caches this call site. A LinkageError raised while bootstrapping is cached too, so
     * later calls rethrow it instead of retrying.
     */
    private static String errorMessage(int stringIndex, long keyObf) {
        Linkage linked = Linkage.graph.get(0);
        if (linked == null) {
            try {
                linked = Linkage.set(0, Linkage.site(bootstrapMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.set(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String shape from siteType, which is why the
            // result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, keyObf);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Works like errorMessage but uses slot 2, since slot 1 holds the bootstrap handle.
     */
    private static String replacementMessage(int stringIndex, long keyObf) {
        Linkage linked = Linkage.graph.get(2);
        if (linked == null) {
            try {
                linked = Linkage.set(2, Linkage.site(bootstrapMethodHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.set(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, keyObf);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily resolved call sites and bootstrap handle, cached once per slot.
    private static final class Linkage {

        /**
         * Three slots: 0 is the error-message site, 1 the bootstrap handle, 2 the
         * replacement-message site.
         */
        static final AtomicReferenceArray<Linkage> graph = new AtomicReferenceArray<Linkage>(3);

        final Object value;

        /**
         * Non-null means resolution failed, and get rethrows it.
         */
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage set(int nodeId, Object v, LinkageError error) {
            // compareAndSet installs only into an empty slot. Reading the slot back gives racing
            // threads the first winner's value, never their own.
            graph.compareAndSet(nodeId, null, new Linkage(v, error));
            return graph.get(nodeId);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object v = bootstrap.invokeWithArguments(arguments);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) v).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise NoSuchMethodException maps to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError, and the rest to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Slot 1 caches the bootstrap handle, or the lookup failure converted by failure.
     */
    private static MethodHandle bootstrapMethodHandle() {
        Linkage linked = Linkage.graph.get(1);
        if (linked == null) {
            try {
                linked = Linkage.set(1, MethodHandles.lookup().findStatic(AntiBotLogFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.set(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.set(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite's parameter list of lookup, name and type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * Matches a's parameters and the invokeExact calls.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class,
                long.class
        });
    }

    static {
        // Order matters here: sizes are set before the arrays, the arrays before initStrings
        // writes encryptedStrings, and emptyArgs last.
        hiddenIndex = Integer.reverse(0);
        hiddenKey = Long.reverse(4568238485793919545L);
        hiddenKeyMask = Long.reverse(5620492334958379008L);
        // Rotating 4 right by 194 (that is, by 2) gives 1. The left part shifts by 30, giving
        // 2^32, which overflows to 0.
        errorIndex = 4 >>> 194 | 4 << -194;
        errorKey = Long.reverse(4568238485793919545L);
        errorKeyMask = Long.reverse(5620492334958379008L);
        errorArgCount = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        // 2^18 >>> 17 gives 2, and the left shift by 15 gives 2^33, which overflows to 0, so the
        // cache holds 2 entries.
        cacheSize = (262144 >>> 17 | 262144 << -17) & ~0;
        // 2^24 >>> 55 shifts by 23, giving 2. The left shift by 9 overflows to 0, so the table
        // holds 2 entries, matching the two written in initStrings.
        stringCount = (16777216 >>> 55 | 16777216 << -55) & ~0;
        argCount = Integer.reverse(0);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
        emptyArgs = new Object[argCount];
    }
}
