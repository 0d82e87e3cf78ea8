/*
 * Hides selected names from tab completion. The static initialiser fills a one-entry encrypted
 * string pool. When a tab-complete event arrives, the handler needs a delimiter string, so it
 * calls callSite. That call links, once, a MutableCallSite whose target is the pool decrypter, and
 * the Linkage cells cache the result. Each completion is split with that delimiter, and its first
 * token, lower-cased, is checked against the blocked-name set given to the constructor.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Lombok generates a package-private constructor that takes only the final field blockedNames, so
 * instances are built from within this package.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class TabCompleteFilter implements AutoRegisterListener {

    private static int mask;
    private static String[] decodedStrings;
    /**
     * Lower-case names to suppress; tokens are lower-cased with Locale.ENGLISH before lookup, so
     * entries must be lower case to match.
     */
    private final Set<String> blockedNames;
    /**
     * Integer.reverse(0) is 0, and with mask at -1 the pool index passed to callSite is 0 & -1 =
     * 0, the only pool slot.
     */
    private static int splitSeed = Integer.reverse(0);
    /**
     * Despite the name, a nonzero value removes entries whose split yields no parts; at 0 such
     * entries are kept.
     */
    private static int keepWhenNoSplit;
    private static long keyBits;
    private static int decodedCount;
    /**
     * Index of the split token compared against blockedNames; 0 selects the part before the first
     * delimiter.
     */
    private static int tokenIndex;
    private static int encodedCount;
    private static String[] encodedStrings;
    /**
     * Passed as the seed to the pool decrypter, which derives the key from it.
     */
    private static long splitKey;

    static {
        mask = -1;
        splitKey = Long.reverse(-3130227855754302325L);
        tokenIndex = 0;
        keepWhenNoSplit = 0;
        decodedCount = 1;
        encodedCount = 1;
        // Both arrays must exist before initEncodedStrings runs, because it writes
        // encodedStrings[0]; decodedStrings starts as all null, which marks every slot as not yet
        // decrypted.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches the pooled string at index.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The key depends on the caller's seed, so a wrong seed yields a different key and doFinal
        // fails instead of returning the text.
        long decryptionKey = seed ^ 0x1FL ^ 0x19969C7BEA7736DEL;
        // Decrypts lazily and caches per slot; a repeated call for the same index returns the
        // cached string without touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher decryptionCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(MessageTextA.decode("", (byte) 100, 68));
            }
            // Unpacks the 64-bit key big-endian: for key 0x0102030405060708, byte i is (key << 8i)
            // >>> 56, giving 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }
            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            decryptionCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the pooled text, decrypts it and stores it as UTF-8 so later calls
            // hit the cache.
            decodedStrings[index] = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Bootstrap method used by callSite; it wraps a static method of this class in a
     * MutableCallSite adapted to the requested type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType(type) makes the handle match the type callSite invokes with, (int,
            // long)String, so invokeExact does not throw.
            return new MutableCallSite(lookup.findStatic(TabCompleteFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextB.decode("", (byte) 109, 65), TabCompleteFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LiteralDecoderEight.decode("", (byte) 109, 66) + name + MessageTextK.decode("", (byte) 109, 70) + type.toString(), e);
        }
    }

    /**
     * Derives the key from keyBits the same way as the decrypter, then loads the encoded form into
     * slot 0.
     */
    private static void initEncodedStrings() {
        try {
            keyBits = -3371263241294646988L;
            long decryptionKey = keyBits ^ 0x19969C7BEA7736DEL;
            Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }
            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            decryptionCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // With limit 1 the loop runs once, with i = 0, so only the case 0 branch assigns
            // encodedStrings[0].
            for (int i = 0, limit = 1; i < limit; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = LiteralDecoderSix.decode("", (byte) 87, 67);
                        break;
                    case 1:
                        encodedStrings[0] = MessageTextL.decode("", (byte) 87, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 87, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageTextH.decode("", (byte) 87, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes any failure, checked or not, out of the static initialiser without wrapping.
            throw rethrow(throwable);
        }
    }

    /**
     * Runs early at LOW priority and skips events already cancelled by another listener.
     */
    @EventHandler(
            priority = EventPriority.LOW,
            ignoreCancelled = true
    )
    public void onTabComplete(TabCompleteEvent event) {
        // Copies the completions because removeIf needs a mutable list; the filtered copy replaces
        // the original afterwards.
        List<String> completions = new ArrayList<>(event.getCompletions());
        completions.removeIf(entry -> {
            // Each call returns the cached delimiter once linked, so splitting every entry costs
            // no further decryption.
            String[] parts = entry.split(callSite(splitSeed & mask, splitKey));
            if (parts.length > 0) {
                // Example: with blocked name "steve", entry "Steve" splits to ["Steve"],
                // lower-cases to "steve" and is removed.
                String name = parts[tokenIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(name);
            }
            // split returns no parts only when the entry consists solely of delimiters; such
            // entries fall through to the flag.
            return keepWhenNoSplit != 0;
        });
        event.setCompletions(completions);
    }

    /**
     * An unchecked generic cast lets a checked Throwable escape without being declared; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {

        throw (T) exception;
    }

    /**
     * Resolves, once per class, the call site in cell 0 and invokes its target with the given
     * index and seed.
     */
    private static String callSite(int a0, long a1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // rather than retrying.
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact argument and return types, (int, long)String, which
            // decryptType supplies when the site is linked.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Caches the bootstrap method handle in cell 1; lookup failures are turned into LinkageErrors
     * and cached in its place.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Describes the bootstrap signature (Lookup, String, MethodType)Object.
     */
    private static MethodType bootstrapType() {

        java.lang.Class<?>[] p = {Lookup.class, java.lang.String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }
    private static MethodType decryptType() {

        java.lang.Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }
    /**
     * Holds either a linked value or the LinkageError from linking, one per slot, shared across
     * threads.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet means the first thread to store wins; a racing thread discards its own
         * result and returns the stored one.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {

            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        Object get() {

            if (this.error != null) {

                throw this.error;
            }
            return this.value;
        }
        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested MethodType; errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {

            try {

                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Calls the bootstrap and casts the result to the class in arguments[2] through an
                // identity handle.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective exception to its matching LinkageError, keeping an existing
         * LinkageError cause; a later instanceof match replaces the IncompatibleClassChangeError
         * default.
         */
        static LinkageError failure(ReflectiveOperationException error) {

            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }

            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }
        /**
         * Same unchecked rethrow as the outer method, used to surface call-site failures
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {

            throw (T) throwable;
        }
    }
}
