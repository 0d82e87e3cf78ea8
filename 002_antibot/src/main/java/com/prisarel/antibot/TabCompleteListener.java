/*
 * Removes tab completions whose first token names a blocked command, splitting each completion on
 * a separator string produced at runtime by DES decryption. The separator comes from decodeString,
 * which links a MutableCallSite on first use through bootstrapHandle and bootstrap and caches both
 * the handle and the site in CallSiteLinkage cells. The site targets the static method a, which
 * decrypts a Base64 entry of STRINGS filled by the static initializer and caches the plaintext per
 * index. Setup runs once in the static block, so any failure there surfaces when the class is
 * loaded.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

/// This class is responsible for receiving tab complete events and build the
/// filtered completions list.
///
@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class TabCompleteListener implements AntiBotListener {
    /**
     * Compared against the lowercased first token of each completion, so entries must be stored
     * lowercase to match.
     */
    final Set<String> blockedCommands;

    /**
     * Runs at LOW priority and is skipped for cancelled events.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // The completions are copied and the copy is handed back through setCompletions, so the
        // event's own list is never edited directly.
        List<String> filteredList = new ArrayList<>(event.getCompletions());
        filteredList.removeIf(str -> {
            // DECODE_MASK is -1 (shift distances are taken modulo 32, so this is -1 >>> 15 | -1 <<
            // 17) and DECODE_SALT is 0, so the index passed is 0, the only slot in STRINGS and
            // CACHE; String.split treats the decoded text as a regular expression.
            String[] split = str.split(decodeString(DECODE_MASK & DECODE_SALT, DECODE_KEY));
            if (split.length > 0) {
                // KEYWORD_INDEX is 0, since shifting zero gives zero, so only the first token is
                // checked against the blocked set.
                return blockedCommands.contains(split[KEYWORD_INDEX].toLowerCase(Locale.ENGLISH));
            } else {
                // split returns an empty array when the completion is made only of separators;
                // NO_MATCH_FLAG is 0, so such completions are kept.
                return NO_MATCH_FLAG != 0;
            }
        });
        event.setCompletions(filteredList);
    }

    // ==== obfuscated strings ====

    private static int NO_MATCH_FLAG = Integer.reverse(0);
    private static int KEYWORD_INDEX = (0 >>> 249 | 0 << ~249 + 1) & ~0;
    private static long DECODE_KEY = Long.reverse(-8553787609321533296L);
    private static int DECODE_SALT = Integer.reverse(0);
    private static long CIPHER_KEY;
    private static int DECODE_MASK = -1 >>> 79 | -1 << -79;
    /**
     * With distances taken modulo 32 this is 128 >>> 7 | 128 << 25, which is 1 | 0, giving a
     * single cache slot.
     */
    private static int CACHE_SIZE = 128 >>> 167 | 128 << -167;
    private static String[] CACHE = new String[CACHE_SIZE];
    /**
     * Integer.reverse moves the top bit of MIN_VALUE to bit 0, giving 1, matching the single entry
     * initStrings sets.
     */
    private static int STRINGS_COUNT = Integer.reverse(Integer.MIN_VALUE);
    private static String[] STRINGS = new String[STRINGS_COUNT];

    static {
        // Must complete before any decodeString call, because a reads STRINGS; class
        // initialization ensures that order.
        initStrings();
    }

    private static void initStrings() {
        try {
            CIPHER_KEY = 651054355934040726L;
            long COMPILE_IDENTIFIER = 0x11c0d29ca34af3bbL;
            long decryptKey = CIPHER_KEY ^ COMPILE_IDENTIFIER;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // The long is unpacked big-endian: byte 0 takes bits 63 to 56, and each later byte
            // shifts the next eight bits to the top before taking them.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decryptKey << (i * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // count is 1, so the loop runs once with idx 0 and the case 0 branch sets STRINGS[0].
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 2: {
                        STRINGS[0] = ListTextDecoder.decode("", (byte) 23, 65);
                        break;
                    }
                    case 1: {
                        STRINGS[0] = StringDecoderD.decode("", (byte) 23, 65);
                        break;
                    }
                    case 0: {
                        STRINGS[0] = StringDecoderC.decode("", (byte) 23, 65);
                        break;
                    }
                    case 4: {
                        STRINGS[0] = StringDecoderG.decode("", (byte) 23, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the crypto calls leave the static initializer
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Links the call site in cell 0 on first use and then invokes its target with the index and
     * key; a LinkageError during linking is stored, so every later call throws that same error
     * instead of retrying.
     */
    private static String decodeString(int idx, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError thrown) {
                linked = CallSiteLinkage.keep(0, null, thrown);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, which the
            // int and long arguments and the String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            // pass throws whatever the target threw, checked crypto exceptions included, without
            // wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the static decoder method by the name built from a byte array and the descriptor
     * returned by StringDecoderA2.decode, adapts it to the requested type and wraps it in a
     * MutableCallSite; a lookup failure becomes a RuntimeException carrying the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TabCompleteListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.decode("", (byte) 9, 70), TabCompleteListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CommandTextDecoder.decode("", (byte) 9, 66) + name + StringDecoderE.decode("", (byte) 9, 66) + type.toString(), e);
        }
    }

    // Looked up by name through the bootstrap method.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long COMPILE_IDENTIFIER = 0x11c0d29ca34af3bbL;
        // The caller's key is XORed with 7 and with the same constant initStrings uses before it
        // becomes the DES key.
        long decryptKey = key ^ 7L ^ COMPILE_IDENTIFIER;

        // Each index is decrypted once; later calls return the cached plaintext.
        if (CACHE[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64StringDecoder.decode("", (byte) 100, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decryptKey << (i * 8)) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The stored entry is Base64-decoded, DES-decrypted and read as UTF-8 text.
            CACHE[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(STRINGS[idx])), StandardCharsets.UTF_8);
        }
        return CACHE[idx];
    }

    /**
     * The cast to T is unchecked and erased, so the throwable is thrown as it is, while the
     * declared RuntimeException return lets callers write throw rethrow(x).
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1; reflective failures are turned
     * into the matching LinkageError by failure, and any stored error is thrown again on each
     * later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = CallSiteLinkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decoderType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the linked call site for decodeString and cell 1 the bootstrap handle; null
         * means linking has not been tried yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        /**
         * Set when linking failed, in which case value is null.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result; a thread that loses the race returns the
         * winner's entry, so all callers see the same value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error if linking failed, otherwise returns the stored object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested MethodType; Errors pass through, and any other throwable becomes
         * a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
