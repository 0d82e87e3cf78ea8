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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RuleDefinition implements PlayerEntry {

    /**
     * Holds the value after the constructor's replacement, so getBaseName returns the rewritten
     * text rather than the caller's argument.
     */
    private final String pattern;
    /**
     * Also stored after a replacement, using pool entries 2 and 3, and returned by getPrefix.
     */
    private final String argCount;
    private final String reason;

    /**
     * May be null; equals treats two nulls as equal, and hashCode uses 43 for null.
     */
    @Nullable
    private final String note;

    /**
     * Fixed-size list from Arrays.asList, backed by the varargs array: add and remove throw
     * UnsupportedOperationException, and changes to an array the caller passed in show through
     * here.
     */
    private final List<ObfuscatedString> rules;

    /**
     * Flag used by the shorter constructor, which has no enabled parameter.
     */
    private static final boolean defaultEnabled = true;

    @Override
    public String getPrefix() {
        return argCount;
    }

    @Override
    public String getSuffix() {
        return reason;
    }

    @Override
    public String getBaseName() {
        return pattern;
    }

    @Override
    @Nullable
    public String getOverride() {
        return note;
    }

    @Override
    public List<ObfuscatedString> listEntries() {
        return rules;
    }

    @Override
    public boolean isLegacy() {
        // Returns the enabled flag, which is true for instances built with the shorter
        // constructor.
        return enabled;
    }

    private final boolean enabled;

    public RuleDefinition(String pattern, String argCount,
                          String reason, @Nullable String note, ObfuscatedString... rules) {
        // Delegates with defaultEnabled, so both constructors share one body.
        this(pattern, argCount, reason, note, defaultEnabled, rules);
    }

    public RuleDefinition(String pattern, String argCount,
                          String reason, @Nullable String note, boolean enabled, ObfuscatedString... rules) {
        // String.replace needs a non-null receiver, so a null pattern or argCount throws
        // NullPointerException here. Arguments evaluate left to right, so the first construction
        // links call-site cell 0 and then cell 2 before the replacement runs.
        this.pattern = pattern
                .replace(baseNameTarget(0,
                        Long.reverse(3760474619861106082L) ^ Long.reverse(6196953087261802496L)),
                        baseNameReplacement(1, Long.reverse(7075123945605791138L)));
        // Same scheme as the pattern line but with pool indices 2 and 3 and call-site cells 3 and
        // 4; the key expression is identical to the pattern's target key.
        this.argCount = argCount
                .replace(prefixTarget(2,
                        Long.reverse(3760474619861106082L) ^ Long.reverse(6196953087261802496L)),
                        prefixReplacement(3, Long.reverse(7075123945605791138L)));
        this.reason = reason;
        this.note = note;
        this.enabled = enabled;
        // The list wraps the array and does not copy it, so later writes to that array change this
        // rule's entries.
        this.rules = Arrays.asList(rules);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RuleDefinition)) return false;
        RuleDefinition other = (RuleDefinition) o;
        // Asks the other object too, so a subclass that overrides canEqual can refuse equality
        // with a plain RuleDefinition and keep equals symmetric.
        if (!other.canEqual(this)) return false;
        // The boolean is compared first because it is the cheapest check.
        if (this.isLegacy() != other.isLegacy()) return false;
        Object this$pattern = this.getBaseName();
        Object other$pattern = other.getBaseName();
        if (this$pattern == null ? other$pattern != null : !this$pattern.equals(other$pattern))
            return false;
        Object this$argCount = this.getPrefix();
        Object other$argCount = other.getPrefix();
        if (this$argCount == null ? other$argCount != null : !this$argCount.equals(other$argCount))
            return false;
        Object this$reason = this.getSuffix();
        Object other$reason = other.getSuffix();
        if (this$reason == null ? other$reason != null : !this$reason.equals(other$reason))
            return false;
        Object this$note = this.getOverride();
        Object other$note = other.getOverride();
        if (this$note == null ? other$note != null : !this$note.equals(other$note)) return false;
        Object this$rules = this.listEntries();
        Object other$rules = other.listEntries();

        return (this$rules == null ? other$rules == null : this$rules.equals(other$rules));
    }

    /**
     * Hook for subclasses; it must agree with equals, or equality becomes asymmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RuleDefinition;
    }

    @Override
    public int hashCode() {
        // Each field multiplies the running result by 59 and then adds its own hash; the flag adds
        // 79 when true and 97 when false. With the flag true, the first step gives 1*59+79 = 138.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isLegacy() ? 79 : 97);
        Object $pattern = this.getBaseName();
        result = result * PRIME + ($pattern == null ? 43 : $pattern.hashCode());
        Object $argCount = this.getPrefix();
        result = result * PRIME + ($argCount == null ? 43 : $argCount.hashCode());
        Object $reason = this.getSuffix();
        result = result * PRIME + ($reason == null ? 43 : $reason.hashCode());
        Object $note = this.getOverride();
        result = result * PRIME + ($note == null ? 43 : $note.hashCode());
        Object $rules = this.listEntries();
        result = result * PRIME + ($rules == null ? 43 : $rules.hashCode());
        return result;
    }

    // Links a call site to the string decryptor method "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // The resolved handle is adapted to invokedType with asType and wrapped in a
            // MutableCallSite, which CallSiteLinker.site then checks against the requested type.
            return new MutableCallSite(caller.findStatic(RuleDefinition.class, "a",
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 51, 69),
                            RuleDefinition.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type and which keeps the original exception as its cause.
            throw new RuntimeException(LinkErrorText.decode("", (byte) 51, 66) + invokedName
                    + LinkErrorDetailText.decode("", (byte) 51, 66) + invokedType.toString(), e);
        }
    }

    // Decrypts the pooled string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a pre-mixed key; this XOR with a fixed mask yields the long whose bytes
        // form the cipher key.
        key ^= 0x6aL ^ 0xf3164b8fa2d2a5dL;
        // A null slot means the entry has not been decrypted yet; slots are never cleared, so
        // later calls return the cached String.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Failing to obtain the cipher or the key factory becomes a RuntimeException with
                // no cause attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 33, 70));
            }

            // Splits the key into bytes with the most significant first: shifting left by i*8 and
            // then right by 56 keeps byte i. For 0x0102030405060708 this gives 01 through 08.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            // The IV is eight zero bytes.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyData));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64-decodes the pool entry, decrypts it and reads the result as UTF-8; padding or
            // block-size failures propagate through the declared checked exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Set in initEncryptedStrings and XORed there with the same mask that a applies to its key
     * argument.
     */
    private static long stringKey;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        // Both arrays hold four slots, which matches pool indices 0 to 3 used by the constructor.
        decryptedCache = new String[4];
        encryptedStrings = new String[4];
        // Runs once during class initialization, before any constructor can call a.
        initEncryptedStrings();
    }

    // Fills the pool of encrypted strings that "a" decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            stringKey = 5025610315413845036L;
            long key = stringKey ^ 0xf3164b8fa2d2a5dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            // Derives the key bytes the same way as a, with the most significant byte first.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyData));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    // Case 0 fills all four slots that the constructor's helpers request.
                    case 0:
                        encryptedStrings[0] = PatternTargetData.decode("", (byte) 90, 70);
                        encryptedStrings[1] = PatternReplacementData.decode("", (byte) 90, 70);
                        encryptedStrings[2] = PrefixTargetData.decode("", (byte) 90, 70);
                        encryptedStrings[3] = PrefixReplacementData.decode("", (byte) 90, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternatePatternData.decode("", (byte) 90, 65);
                        encryptedStrings[1] = AlternateReplacementData.decode("", (byte) 90, 70);
                        encryptedStrings[2] = AlternatePrefixData.decode("", (byte) 90, 65);
                        encryptedStrings[3] = PatternReplacementData.decodeEntry("", (byte) 90, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = AlternateReplacementData.decodeEntry("", (byte) 90, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackPatternData.decode("", (byte) 90, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked exceptions included; when the
            // throwable is not an Error, the JVM wraps it in ExceptionInInitializerError because
            // it escapes the static initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked after erasure, so checked exceptions escape without being
     * declared; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String baseNameTarget(int index, long key) {
        // Slot 0 caches the linked call site; after the first call, each call reuses the site or
        // rethrows the stored LinkageError.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.keep(0, null, le);
            }
        }
        try {
            // invokeExact requires exactly (int,long)String at the call, so the String cast and
            // the int and long argument types must stay as they are, or WrongMethodTypeException
            // is thrown.
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Passes any throwable through unchanged rather than wrapping it.
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that all four helpers share.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(RuleDefinition.class, "", RuleDefinition.bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                // Converts the reflective exception to the matching LinkageError so it can be
                // cached and rethrown the same way.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(roe));
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.keep(1, null, le);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: lookup, name and type.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptorType() {
        // The type the call site's target must have after asType: (int,long) returning String, the
        // same as a.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String baseNameReplacement(int index, long key) {
        // Same as baseNameTarget but uses slot 2.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String prefixTarget(int index, long key) {
        // Same as baseNameTarget but uses slot 3.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String prefixReplacement(int index, long key) {
        // Same as baseNameTarget but uses slot 4.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError le) {
                callSiteLinker = CallSiteLinker.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Per-slot memo holding either a linked value or the LinkageError raised while linking it;
     * there are five slots, 0 to 4.
     */
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when threads race the first stored
            // cell wins and every caller returns that same cell.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on every call, so a failed link is never retried.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2]; otherwise ClassCastException or WrongMethodTypeException is
                // thrown, and both are then wrapped in BootstrapMethodError.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the result is passed
                // through identity on the class in args[2], which converts it to that type.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned unchanged.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Picks the error subtype from the exception kind and falls back to
            // IncompatibleClassChangeError; the cause is set to the underlying cause if present,
            // otherwise to the exception itself.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked-cast rethrow as rethrow, used by the helpers after an invokeExact
            // fails.
            throw (T) throwable;
        }
    }
}
