/*
 * Wraps a Velocity proxy and its console source as a Config, so text passed in either runs as a
 * console command or is shown on the console as a formatted component. Static setup fills the
 * encrypted string table and builds the serializer before any instance exists. The display name is
 * fetched through a method-handle call site that links on first use and keeps either the site or
 * the linkage error in Linkage.cells. Strings are DES-decrypted with a key derived from a 64-bit
 * seed, and each result is memoised in decryptedCache.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Only create builds instances, since the Lombok constructor taking proxy and source is private.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleCommandBridge implements Config {

    // Initialization:

    private static int minLength = 2048 >>> 74 | 2048 << ~74 + 1 & ~0;
    /**
     * Together with minLength, prefixIndex and prefixLength, this describes the marker that
     * sendMessage2 strips from a message before running it.
     */
    private static int prefixChar = 1504 >>> 37 | 1504 << -37 & ~0;
    /**
     * Reversing the bits of zero leaves zero, so the marker is checked at the first character.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static int prefixLength = 4 >>> 194 | 4 << -194 & ~0;
    /**
     * keyA and keyB are only ever used XORed together, as the key that getDisplayName passes to
     * the string call site.
     */
    private static long keyA = Long.reverse(-8299956875072947380L);
    private static long keyB = Long.reverse(-7926335344172072960L);
    /**
     * Set by initStrings; a derives its key from the seed argument of each call, not from this
     * field.
     */
    private static long seed;
    /**
     * Sizes encryptedStrings, but initStrings fills only slot 0.
     */
    private static int stringCount = 262144 >>> 242 | 262144 << ~242 + 1;
    /**
     * Zero shifted either way stays zero, so getDisplayName always asks for slot 0.
     */
    private static int zeroOffset = 0 >>> 208 | 0 << ~208 + 1;
    /**
     * Holds decrypted text per index; a null slot means that string has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    /**
     * Parses section-sign colour codes, with hex colours enabled, for sendMessage4.
     */
    private static final LegacyComponentSerializer serializer;

    static {
        // The cache length is computed apart from stringCount, so any looked-up index must fit
        // both arrays.
        int cacheSize = 2097152 >>> 21 | 2097152 << -21;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays exist, because it writes into encryptedStrings.
        initStrings();
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    // Fields and constructor:

    private final ProxyServer proxy;
    /**
     * Serves both as the sender for sendMessage2 and as the recipient for sendMessage4.
     */
    private final ConsoleCommandSource source;

    /**
     * Nothing checks the arguments, so a null proxy or source only fails when a method first uses
     * it.
     */
    public static ConsoleCommandBridge create(ProxyServer proxy, ConsoleCommandSource source) {
        return new ConsoleCommandBridge(proxy, source);
    }

    // Public methods:

    @Override
    public <T> T get2() {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) source;
    }

    @Override
    public void sendMessage2(String message) {
        // The length test runs before charAt, so messages shorter than minLength skip the marker
        // check and run unchanged.
        if (message.length() >= minLength && message.charAt(prefixIndex) == prefixChar) {
            message = message.substring(prefixLength);
        }
        // The returned future is dropped, so a failing command is not reported back here.
        proxy.getCommandManager().executeImmediatelyAsync(source, message);
    }

    @Override
    public String getDisplayName() {
        // The first call links the call site; a then decrypts slot 0 once and later calls serve it
        // from decryptedCache.
        return stringSite(zeroOffset, keyA ^ keyB);
    }

    @Override
    public void sendMessage4(String message) {
        // Converting to a component first makes the codes show as colours and not as raw
        // characters.
        source.sendMessage(serializer.deserialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return source.hasPermission(permission);
    }

    // Utility methods:

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the call's seed with two constants into the 64-bit key material.
        long keySeed = seed ^ 0x49L ^ 0x8d4792c9ab6d33baL;
        String cached = decryptedCache[id];
        // Decrypts only when the slot is empty; two concurrent first calls may both decrypt and
        // store the same text.
        if (cached == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become unchecked, so the declared checked exceptions cover only
                // key and decryption errors.
                throw new RuntimeException(CipherStringDecoder.decode("", (byte) 5, 68));
            }

            byte[] keyData = new byte[8];
            keyData[0] = (byte) ((int) (keySeed >>> 56));
            // Splits keySeed into eight big-endian bytes: for idx 1 the value is shifted left 8
            // bits and the top byte taken, giving the second-highest byte, and idx 7 gives the
            // lowest.
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) ((int) (keySeed << (idx << 3) >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, then read as UTF-8 before caching.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    private static void initStrings() {
        try {
            seed = 3665064086527609649L;
            long keySeed = seed ^ 0x8d4792c9ab6d33baL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) ((int) (keySeed >>> 56));
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) ((int) (keySeed << (idx << 3) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int maxIndex = 1;
            // maxIndex is 1, so the loop runs once with i equal to 0 and only case 0 assigns slot
            // 0.
            for (int i = 0; i < maxIndex; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = BasicStringDecoder.decode("", (byte) 86, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ObfuscatedStringDecoder.decode("", (byte) 86, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 86, 67);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 86, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped through propagate; thrown from the static
            // initializer, it makes class initialisation fail.
            throw propagate(throwable);
        }
    }

    // Bootstrap method that binds a mutable call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Adapts the found static method to the requested call-site type and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConsoleCommandBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 72, 68),
                            ConsoleCommandBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Puts the call name and type in the message and keeps the original exception as the
            // cause.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 72, 67) + name
                    + MessagePartDecoder.decode("", (byte) 72, 65) + type.toString(), e);
        }
    }

    /**
     * The generic cast lets a checked throwable escape without a throws clause; the return type
     * lets callers write throw propagate(...).
     */
    private static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the string call site on first use and keeps any linkage failure for later calls.
    private static String stringSite(int index, long key) {
        // Cell 0 holds the linked call site, or the error from linking it, shared by every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup passed here belongs to this class, and stringSiteType is the third
                // argument, which Linkage.site compares with the target's type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failure is stored as well, so later calls rethrow the same error without
                // trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly (int, long) returning String, which the argument types
            // and cast match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable, including a's checked exceptions, leaves this method unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or its failure, in the same way.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConsoleCommandBridge.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Turns reflective failures into LinkageErrors, so one stored error type covers
                // both catch branches.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Cell 0 is the string call site and cell 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer succeeds; a thread that loses the race drops its own result
            // and returns the stored one, so every thread sees the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every read.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a result that is not a CallSite, or whose target type differs from
                // arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs at least two parameters with a Lookup first, then passes the bootstrap
                // result through an identity handle for the class in arguments[2], which casts it
                // to that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError and is replaced by the matching error for
            // IllegalAccess, NoSuchMethod or NoSuchField exceptions.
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
            // The cause becomes the exception's own cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Does the same unchecked rethrow as propagate, used by stringSite.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
