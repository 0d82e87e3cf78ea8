/*
 * Filters the tab completions a player sees once the typed buffer starts with a given prefix,
 * dropping each completion whose first word matches the plugin-name pattern or the name set. The
 * string constants it needs are kept as Base64 DES ciphertext in a static array and turned into
 * text on first use, with the result cached by index. Calls to that decrypting method go through
 * method handles: a bootstrap handle is looked up once, it builds a MutableCallSite targeting the
 * decrypting method, and each site is stored in a shared atomic cell for reuse. The static block
 * must fill the arrays before any event arrives.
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
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Lombok generates a package-private constructor taking namePrefix and allowedNames in declaration
 * order.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class LabelMatcher implements PluginEventListener {

    /**
     * Ciphertexts indexed by the same number later passed to a(); filled by initEncryptedStrings.
     */
    private static final String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    private static long cipherKey;
    /**
     * Java masks int shift distances to five bits, so 154 acts as 26 and -154 as 6: 2^27 >>> 26 is
     * 2 and 2^27 << 6 overflows to 0, giving a length of 2.
     */
    private static int encryptedCacheSize = 134217728 >>> 154 | 134217728 << -154;
    /**
     * Same pattern: 153 acts as 25 and -153 as 7, giving 2 | 0 = 2; the & ~0 leaves it unchanged.
     */
    private static int decryptedCacheSize = (67108864 >>> 153 | 67108864 << -153) & ~0;

    /**
     * Lowercased labels are compared against this as given, so its case must match.
     */
    private final String namePrefix;
    private final Set<String> allowedNames;

    /**
     * Integer.reverse(0) is 0, so the buffer prefix is string index 0.
     */
    private static int prefixKey = Integer.reverse(0);
    /**
     * XORed with bufferKeyMask at the call site to form the key argument, which a() then mixes
     * again before building the DES key.
     */
    private static long bufferKeyLong = Long.reverse(-7362033576690925268L);
    private static long bufferKeyMask = Long.reverse(-3602879701896396800L);

    /**
     * Reversing only the sign bit yields 1, so the split separator is string index 1.
     */
    private static int splitKeyInt = Integer.reverse(Integer.MIN_VALUE);
    private static long splitKeyLong = Long.reverse(-7362033576690925268L);
    private static long splitMaskLong = Long.reverse(-3602879701896396800L);

    /**
     * Zero, so a completion that splits into nothing is kept.
     */
    private static int emptySplitFlag = Integer.reverse(0);

    /**
     * Zero: the label is the first piece of the split.
     */
    private static int splitIndex = Integer.reverse(0);

    /**
     * Shifts by zero leave 47, the code for '/'.
     */
    private static int leadingChar = 47 >>> 0 | 47 << -0;

    /**
     * Reversing 0x5C000000 moves its top byte into the low byte as 0x3A, which is ':'.
     */
    private static int suffixChar = Integer.reverse(1543503872);

    /**
     * Evaluates to 1; its low bit makes removeIf return true, so matching completions are removed.
     */
    private static int keepFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Zero, so non-matching completions stay.
     */
    private static int dropFlag = Integer.reverse(0);

    static {
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        initEncryptedStrings();
    }

    /**
     * LOW priority runs before NORMAL and higher handlers; events that are already cancelled are
     * skipped.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // Console and other non-player senders get the list unchanged.
        if (!(event.getSender() instanceof Player)) {
            return;
        }
        if (event.getCompletions().isEmpty()) {
            return;
        }

        String buffer = event.getBuffer();
        // Buffers lacking the prefix from string index 0 are left untouched.
        if (!buffer.startsWith(invokeDecrypt0(prefixKey, bufferKeyLong ^ bufferKeyMask))) {
            return;
        }

        // Works on a copy so the edit does not depend on whether the event's list can be changed;
        // the copy is set back at the end.
        List<String> completions = new ArrayList<>(event.getCompletions());
        completions.removeIf(completion -> {
            // String.split treats the separator as a regular expression.
            String[] split = completion.split(invokeDecrypt1(splitKeyInt, splitKeyLong ^ splitMaskLong));
            // split returns an empty array when the completion is made only of separator matches.
            if (split.length == 0) {
                return emptySplitFlag != 0;
            }

            // Locale.ENGLISH keeps lowercasing independent of the server's default locale rules.
            String label = split[splitIndex].toLowerCase(Locale.ENGLISH);
            // With namePrefix "abc" this is "/abc:", so "/abc:reload" matches by prefix.
            String candidate = ((char) leadingChar + namePrefix + (char) suffixChar);
            // A label that starts with the candidate or is exactly in allowedNames takes keepFlag
            // (removed); any other label takes dropFlag (kept).
            return label.startsWith(candidate) || allowedNames.contains(label)
                    ? (keepFlag & 1) != 0
                    : (dropFlag & 1) != 0;
        });
        event.setCompletions(completions);
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x73L ^ 0x77263d8ae1baed27L;
        // Only the first call for an index decrypts; later calls return the cached plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 0x61, 0x44));
            }
            // Packs the 64-bit key big-endian: b[0] is the top byte and b[i] is byte i from the
            // top, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] b = {0, 0, 0, 0, 0, 0, 0, 0};
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << i * 8 >>> 56);
            }
            KeySpec spec = new DESKeySpec(b);
            SecretKey secretKey = factory.generateSecret(spec);
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
            // Base64-decodes the stored entry, decrypts it, and reads the bytes as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            // Derives a DES key with the same byte packing as a().
            cipherKey = 3783986025663245209L;
            long baseEncryptionKey = cipherKey ^ 0x77263d8ae1baed27L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] b = {0, 0, 0, 0, 0, 0, 0, 0};
            b[0] = (byte) (baseEncryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (baseEncryptionKey << i * 8 >>> 56);
            }
            KeySpec spec = new DESKeySpec(b);
            SecretKey secretKey = factory.generateSecret(spec);
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
            // The loop body runs for position 0, whose case fills entries 0 and 1.
            for (int position = 0x0000; position < 0x01; position++) {
                switch (position) {
                    case 0x0000:
        encryptedStrings[0x0000] = LookupMessages.decode("", (byte) 0x21, 0x46);
        encryptedStrings[0x0001] = ReflectionNames.decode("", (byte) 0x21, 0x46);
        break;
                    case 0x0001:
        encryptedStrings[0x0000] = DebugTextDecoder.decode("", (byte) 0x21, 0x45);
        encryptedStrings[0x0001] = ActionStrings.decode("", (byte) 0x21, 0x41);
        break;
                    case 0x0002:
        encryptedStrings[0x0000] = StringDecoder06.decode("", (byte) 0x21, 0x45);
        break;
                    case 0x0004:
        encryptedStrings[0x0000] = HintStringDecoder.decode("", (byte) 0x21, 0x42);
        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions leave the static initializer without being declared.
            throw rethrow(t);
        }
    }

    /**
     * Looks up the decrypting method by name and descriptor, adapts it to the requested type with
     * asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LabelMatcher.class, new String(new byte[]{(byte) 0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(HintStringDecoder.decodeDescriptor("", (byte) 0x75, 0x41),
                            LabelMatcher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, and the cause is chained.
            throw new RuntimeException(HintStringDecoder.decode("", (byte) 0x75, 0x42) + methodName +
                    CaptchaLogStringDecoder.decode("", (byte) 0x75, 0x45) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type, and the erased cast rethrows the original throwable
     * unchanged; the return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site once through the bootstrap method and caches it in cell 0.
    private static String invokeDecrypt0(int n1, long n2) {
        // A linkage failure is cached as well, so later calls rethrow the same error without
        // relinking.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which site() has already checked
            // against decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds one result per cell, either a value or the LinkageError from creating it: cells 0 and
     * 2 hold call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell; if another thread got there first, its
         * entry is returned, so every caller sees one result.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * mixed is (lookup, name, type), so mixed[2] is the expected MethodType; a non-CallSite
         * result or a mismatched target type fails, and non-Error failures are wrapped as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... mixed) {
            try {
                Object o = bootstrap.invokeWithArguments(mixed);
                if (o instanceof CallSite) {
                    if (((CallSite) o).getTarget().type().equals(mixed[2])) {
                        return o;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle taking at least two parameters with a Lookup first, then
         * passes its result through an identity handle for the class in mixed[2], which checks the
         * result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... mixed) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) mixed[2]).invoke(bootstrap.invokeWithArguments(mixed));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to the matching linkage error; later checks override earlier
         * ones, and an existing cause is preferred.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up the bootstrap method once per class and caches the handle, or the converted
     * failure, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(LabelMatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return
                MethodType.methodType(Object.class,
                        new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return
                MethodType.methodType(String.class,
                        new Class<?>[]{int.class, long.class});
    }

    // Links the call site once through the bootstrap method and caches it in cell 2.
    private static String invokeDecrypt1(int n1, long n2) {
        // Same as invokeDecrypt0, but its separate cell gives this caller its own call site.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n1, n2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
