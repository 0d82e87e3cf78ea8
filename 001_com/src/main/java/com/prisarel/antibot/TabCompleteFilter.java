/*
 * Filters Bukkit tab-completion suggestions, removing each one whose first token, lowercased, is
 * in the blocked-name set. The token delimiter is not a literal. The static initializer fills a
 * one-slot encrypted-string table. Then callSite links a MutableCallSite to the decrypting method
 * through bootstrap, keeps the handle and the site in CallSiteLinker's atomic cells, and invokes
 * it. The decrypting method Base64-decodes and deciphers the slot and caches the plaintext.
 * Linking failures are cached as LinkageErrors, so every later call rethrows the same error.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

public class TabCompleteFilter implements PluginListener {

    /**
     * Integer.reverse(0) is 0, so the lambda's empty-split branch returns false and such
     * completions are kept.
     */
    private static int fallbackFlag = Integer.reverse(0);
    // bit rotation that evaluates to 1
    private static int cacheSize = Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << ~159 + 1;
    /**
     * Parallel to decryptedStrings by index; a slot here holds Base64 ciphertext that is decoded
     * only on first request.
     */
    private static String[] encryptedStrings;
    /**
     * A null slot means "not yet decrypted"; after the first successful call to a, the slot holds
     * the plaintext for reuse.
     */
    private static String[] decryptedStrings;
    /**
     * Assigned in initStrings and mixed into that method's key seed.
     */
    private static long cipherKey;
    // bit rotation that evaluates to 1
    private static int encryptedStringCount = (32768 >>> 47 | 32768 << ~47 + 1) & ~0;
    /**
     * Passed as the key argument when the delimiter is fetched; a XORs it with 117 and a fixed
     * constant to derive the DES key.
     */
    private static long cipherSeed = Long.reverse(-8676559875673039654L);
    /**
     * Reverse of 0 is 0, so the delimiter comes from slot 0 of the string tables.
     */
    private static int delimiterIndex = Integer.reverse(0);
    /**
     * Also 0, so the name is the first token of the split completion.
     */
    private static int nameIndex = Integer.reverse(0);
    /**
     * The constructor stores this reference as given, so later changes to the caller's set affect
     * filtering; only lowercase entries can match.
     */
    private final Set<String> blockedNames;

    static {
        // Both arrays must exist before initStrings runs, since it writes encryptedStrings[0].
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    TabCompleteFilter(final Set<String> blockedNames) {
        this.blockedNames = blockedNames;
    }

    /**
     * LOW priority runs before NORMAL handlers, and ignoreCancelled skips events another handler
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // Filters a copy and hands it back with setCompletions, rather than mutating the event's
        // list in place.
        final List<String> completions = new ArrayList<>(event.getCompletions());
        completions.removeIf((completion) -> {
            // String.split treats the delimiter as a regex; a completion made only of delimiters
            // yields an empty array, which takes the else branch.
            String[] parts = completion.split(callSite(delimiterIndex, cipherSeed));
            if (parts.length > 0) {
                String playerName = parts[nameIndex].toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(playerName);
            } else {
                return fallbackFlag != 0;
            }
        });
        event.setCompletions(completions);
    }

    /**
     * Runs once from the static initializer; any failure escapes through rethrow without wrapping,
     * and the class then fails to initialize.
     */
    private static void initStrings() {
        cipherKey = 6574015545129396628L;
        // The key seed is cipherKey XOR a fixed constant, and it is split into eight key bytes
        // below.
        long seed = cipherKey ^ 0xefa14de1708f5d36L;
        Cipher cipher;
        SecretKeyFactory skf;
        byte[] keyBytes;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);

            // Big-endian unpacking: shifting left by 8*index moves byte index to the top, so for a
            // seed 0x0102030405060708 keyBytes becomes 01,02,...,08.
            for (int index = 1; index < 8; ++index) {
                long value = seed << (index << 3);
                keyBytes[index] = (byte) (value >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With index 0 the switch takes case 0, which fills the table's single slot.
            for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decode("", (byte) 111, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextP.decode("", (byte) 111, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorStrings.decode("", (byte) 111, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextM.decode("", (byte) 111, 67);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts table entry index lazily, so the work is done only on the first call per index.
     * index must be 0 here because both tables have length 1. The key is derived from callSiteSeed
     * exactly as in initStrings: XOR with 117 and the constant, then big-endian bytes.
     */
    private static String a(int index, long callSiteSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long combined = callSiteSeed ^ 117L ^ 0xefa14de1708f5d36L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures become an unchecked exception, so the caller sees a
                // RuntimeException rather than the checked exception types.
                throw new RuntimeException(ErrorTextTable.decode("", (byte) 11, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (combined >>> 56);

            for (int i = 1; i < 8; ++i) {
                long shifted = combined << (i << 3);
                keyBytes[i] = (byte) (shifted >>> 56);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] encoded = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] plain = cipher.doFinal(encoded);
            // The cache is written only after doFinal succeeds, so a failed decryption leaves the
            // slot null and a later call retries.
            decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType) shape that bootstrapType describes. It finds a static
     * method of this class by name and descriptor, adapts it with asType to the requested type,
     * and wraps it in a MutableCallSite. Lookup failures carry the requested name and type in the
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle target = caller.findStatic(TabCompleteFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextJ.decode("", (byte) 122, 66), TabCompleteFilter.class.getClassLoader()));
            return new MutableCallSite(target.asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(EncodedTextP.decodeMessage("", (byte) 122, 69) + invokedName + AlertText.decode("", (byte) 122, 65) + invokedType.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at call sites, so checked throwables escape undeclared;
     * the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the string-decrypting call site on first use and invokes it.
    private static String callSite(int index, long key) {
        // Cell 0 holds the linked call site, or the LinkageError from linking it.
        TabCompleteFilter.CallSiteLinker linked = TabCompleteFilter.CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = TabCompleteFilter.CallSiteLinker.keep(0, TabCompleteFilter.CallSiteLinker.site(TabCompleteFilter.bootstrapHandle(), MethodHandles.lookup(), "", TabCompleteFilter.decryptType()), null);
            } catch (final java.lang.LinkageError error) {
                linked = TabCompleteFilter.CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type that decryptType declares, so the
            // String cast and the primitive argument types must not change.
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (final java.lang.Throwable thrown) {
            throw TabCompleteFilter.CallSiteLinker.pass(thrown);
        }
    }

    // Resolves the bootstrap method handle once and caches it.
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or the error from resolving it, so the reflective
        // lookup happens at most once per successful race.
        TabCompleteFilter.CallSiteLinker linked = TabCompleteFilter.CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = TabCompleteFilter.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", TabCompleteFilter.bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException error) {
                // ReflectiveOperationException is mapped to a LinkageError so it can be stored and
                // rethrown on every later call.
                linked = TabCompleteFilter.CallSiteLinker.keep(1, null, TabCompleteFilter.CallSiteLinker.failure(error));
            } catch (final java.lang.LinkageError error) {
                linked = TabCompleteFilter.CallSiteLinker.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameter list (Lookup, String, MethodType) and Object return.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
            java.lang.Object.class,
            new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class
            });
    }

    /**
     * Matches a's signature, (int, long) returning String.
     */
    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(
            java.lang.String.class,
            new Class<?>[]{
                int.class,
                long.class
            });
    }

    /**
     * Immutable holder pairing a resolved value with a LinkageError; exactly one of the two is set
     * per keep call in this file.
     */
    private static final class CallSiteLinker {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteLinker(final java.lang.Object value, final java.lang.LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        static TabCompleteFilter.CallSiteLinker keep(final int cell, final java.lang.Object value, final java.lang.LinkageError error) {
            // compareAndSet from null means the first writer wins; racing threads then read back
            // and share that same stored holder.
            cells.compareAndSet(cell, (TabCompleteFilter.CallSiteLinker) null, new TabCompleteFilter.CallSiteLinker(value, error));
            return cells.get(cell);
        }
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                final java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a site whose target type differs is
                // rejected with WrongMethodTypeException.
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (final java.lang.Error error) {
                throw error;
            }
            catch (final java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }
        /**
         * Checks that the bootstrap takes at least two parameters and starts with Lookup, calls
         * it, then casts the result through an identity handle for the class in arguments[2].
         */
        static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final java.lang.Error error) {
                throw error;
            }
            catch (final java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField map to their Error counterparts, and anything else maps to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)thrown.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
