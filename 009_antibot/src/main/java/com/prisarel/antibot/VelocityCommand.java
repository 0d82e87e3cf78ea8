/*
 * Registers a Velocity command named by the CachedLookup and forwards every execution and
 * tab-completion request to it, passing the sender, a sender name, whether the sender is a player,
 * the alias and the arguments. For senders that are not players, the name comes from a static
 * string table. The static initializer sizes the arrays and fills the encrypted entries. Name
 * lookups then go through lazily linked call sites that end in the DES decrypt-and-cache method.
 * CallLinkage keeps each linked call site or method handle, or the error from linking it, in one
 * of three atomic cells, so only the first stored result per cell is ever used.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the final instance fields, proxy then lookup, so the
 * static fields below are set solely by the static initializer.
 */
@RequiredArgsConstructor
public class VelocityCommand implements SimpleCommand, TaskResult {
    private static int cacheSize;
    private static long keyMaterial;
    private static long keySeed;

    /**
     * Source of the CommandManager used by both register and unregister2.
     */
    private final ProxyServer proxy;
    /**
     * Supplies the command name and aliases, and handles execution and suggestions; the wildcard
     * type means this class never depends on its type argument.
     */
    private final CachedLookup<?> lookup;

    /**
     * Both operands are zero and the mask is all ones, so this index is 0, the first slot of the
     * string tables.
     */
    private static int siteIndex = (0 >>> 157 | 0 << -157) & ~0;

    private static int encryptedCount;

    private static int maskValue;

    /**
     * Holds decrypted strings by index; a null slot means that index has not been decrypted yet,
     * so each entry is decrypted at most once per slot.
     */
    private static String[] decryptedCache;
    private static long maskSeed;



    private static int aliasLength;

    private static int maskBase;

    /**
     * Holds the Base64 ciphertexts that a(...) decrypts; it must be filled by initEncryptedStrings
     * before any decryption runs.
     */
    private static String[] encryptedStrings;

    // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap
    private static String a(int i, long cipher) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to recover the DES key material; the same
        // constant is used in initEncryptedStrings.
        long l = cipher ^ 0xDL ^ 0xA82424AC9EAC3C2CL;
        if (decryptedCache[i] == null) {
            Cipher cipher2;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher2 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderK.decode("", (byte) 23, 66));
            }
            // Splits the 64-bit key into eight big-endian bytes: byte j is (l << 8j) >>> 56, so
            // 0x0102030405060708 becomes 01, 02, …, 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int j = 1; j < 8; ++j)
                byArray[j] = (byte) (l << j * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
            cipher2.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            // Base64-decodes the stored ciphertext, decrypts it, reads the result as UTF-8 and
            // stores it so later calls skip the cipher work.
            decryptedCache[i] = new String(cipher2.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    /**
     * Generic erasure lets any Throwable, checked or not, be thrown from callers that do not
     * declare it; the return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap that binds a call site to the string decryption method
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String options, MethodType methodType) {
        try {

            // Resolves a static method of this class by a built name and decoded descriptor, then
            // adapts it with asType to the type the call site asks for, so an incompatible
            // signature fails here.
            return new MutableCallSite(
                    lookup
                            .findStatic(
                                    VelocityCommand.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            Cipher22.decode("", (byte) 121, 66),
                                            VelocityCommand.class.getClassLoader()))
                            .asType(methodType));

        } catch (Exception exception) {

            // Reports the failing name and method type and keeps the original exception as the
            // cause.
            throw new RuntimeException(
                    StringDecoderK.decrypt("", (byte) 121, 69)
                            + options
                            + ByteStringDecoder.decipher("", (byte) 121, 70)
                            + methodType.toString(),
                    exception);

        }
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource sender = invocation.source();
        boolean isPlayer = sender instanceof Player;
        // A Player is named by its username; any other source, such as the console, gets the
        // string at table index 0 decrypted with keySeed.
        String senderName = isPlayer ? ((Player) sender).getUsername() : invokeDecrypt(siteIndex, keySeed);
        // Execution is handed to checkCached; this method adds no permission or argument checks of
        // its own.
        lookup.checkCached(sender, senderName, isPlayer, invocation.alias(), invocation.arguments());
    }

    @Override
    public void register() {
        CommandManager commandManager = proxy.getCommandManager();
        // An array of length aliasLength (0) makes toArray allocate one of exactly the right size
        // for the filter names.
        CommandMeta commandMeta = commandManager.metaBuilder(lookup.getName())
                .aliases(lookup.getFilterNames().toArray(new String[aliasLength]))
                .build();
        commandManager.register(commandMeta, this);
    }

    @Override
    public List<String> suggest(SimpleCommand.Invocation invocation) {
        CommandSource sender = invocation.source();
        boolean isPlayer = sender instanceof Player;
        String senderName = isPlayer ? ((Player) sender).getUsername() : invokeDecryptMasked(maskBase & maskValue, maskSeed);
        // Suggestions come from executeCached with the same arguments as execute; players skip the
        // masked lookup, whose index works out to 1 & -1 = 1.
        List<String> tabs = lookup.executeCached(sender, senderName, isPlayer, invocation.alias(), invocation.arguments());
        // Velocity expects a list, so a null result becomes an empty immutable list.
        return tabs != null ? tabs : Collections.emptyList();
    }

    @Override
    public void unregister2() {
        // Removes the command by the lookup's primary name, matching the name used in register.
        proxy.getCommandManager().unregister(lookup.getName());
    }

    // Fills the table of encrypted strings
    private static void initEncryptedStrings() {
        try {
            keyMaterial  = 2634443395850823668L;
        {
            // Same XOR as in a(...), applied once to the fixed key material.
            long cipher = keyMaterial ^ 0xA82424AC9EAC3C2CL;
            Cipher cipher2;
            SecretKeyFactory secretKeyFactory;

            cipher2 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] byArray = new byte[8];
            byArray[0] = (byte) (cipher >>> 56);
            for (int j = 1; j < 8; ++j)
                byArray[j] = (byte) (cipher << j * 8 >>> 56);
            cipher2.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));

            // With n = 1 the loop runs once with i = 0, so case 0 fills both table slots, 0 and 1.
            for (int i = 0, n = 1; i < n; ++i) {
                switch (i) {
                    case 0 -> {
                        encryptedStrings[0] = Cipher1.decrypt("", (byte) 49, 69);
                        encryptedStrings[1] = Cipher15.decode("", (byte) 49, 66);
                    }
                    case 1 -> {
                        encryptedStrings[0] = Cipher13.decode("", (byte) 49, 66);
                        encryptedStrings[1] = Cipher20.decrypt("", (byte) 49, 69);
                    }
                    case 2 ->
                        encryptedStrings[0] = MessageKeys.decode("", (byte) 49, 66);
                    case 4 ->
                        encryptedStrings[0] = StringDecoderK.decodeText("", (byte) 49, 65);
                }
            }
        }

        } catch (Throwable t) {
            // Re-throws the original Throwable unwrapped, so a failure here escapes the static
            // initializer unchanged.
            throw rethrow(t);
        }
    }





    static {
        // Cipher infrastructure
        keySeed = Long.reverse(-6924300499081039580L);
        // Reversing 0x80000000 gives 1, and reversing ~0 gives -1, so maskBase & maskValue used in
        // suggest is 1.
        maskBase = Integer.reverse(0x80000000);
        maskValue = Integer.reverse(~0x0);
        maskSeed = Long.reverse(-6924300499081039580L);

        // Array sizes
        aliasLength = 0 >>> 3 | 0 << ~3 + 1;

        // Reversing bit 30 gives bit 1, so the cache holds 2 entries.
        cacheSize = Integer.reverse(0x40000000);
        // Java masks int shift distances to 5 bits, so both shifts move by 16: 0x20000 >>> 16 is 2
        // and 0x20000 << 16 overflows to 0, giving 2.
        encryptedCount = 0x20000 >>> 208 | 0x20000 << -208;
        // The arrays must be allocated before initEncryptedStrings writes to them, or the writes
        // would throw a NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];

        initEncryptedStrings();
    }

    /**
     * Links cell 0 on first use by running the bootstrap with (lookup, name, decryptType()), then
     * calls the site's target with the exact (int, long) to String signature.
     */
    private static String invokeDecrypt(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking error is stored in the cell, so every later call re-throws the same
                // error instead of retrying.
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the argument and return types to match decryptType() exactly,
            // including the String cast.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Passes any Throwable from the target through unwrapped.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Resolves and caches, in cell 1, the static bootstrap handle shared by both decrypt call
     * sites; reflective failures are turned into matching LinkageErrors first.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityCommand.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the shape that bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same as invokeDecrypt but uses its own cell, 2, so the two call sites link and fail
     * independently.
     */
    private static String invokeDecryptMasked(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    // Lazily links call sites and method handles, remembering a linkage failure per cell
    private static final class CallLinkage {
        /**
         * Slot 0 holds the call site used by execute, slot 1 the bootstrap handle, and slot 2 the
         * call site used by suggest.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race, the first result
         * wins and every caller returns what is actually in the cell.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every access; otherwise the linked object is returned.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Runs the bootstrap and checks that it produced a CallSite whose target type equals the
         * requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                // Errors pass through unchanged, but any other failure is wrapped in a
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It then passes the bootstrap's result through an identity handle of the type
         * in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise the reflective exception is
         * mapped to the matching error, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when present, so the deepest known reason is
            // kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Delegates to rethrow so link-time and call-time throwables escape without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            return rethrow(throwable);
        }
    }


}
