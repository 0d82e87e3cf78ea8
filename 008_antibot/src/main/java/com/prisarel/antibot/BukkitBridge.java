/*
 * Gives the rest of the plugin server helpers: kicking a player, handing tasks to the scheduler's
 * data access object, listing online players, deriving an offline UUID and reading an enabled
 * flag. The static initializer fills the encrypted string table first. It then probes the server
 * API and stores reflective Method and Field handles, or null where a lookup fails, for the
 * helpers to branch on. Lookup names and error messages come from table entries reached through
 * per-site call sites that Linkage caches. The dispatch helpers dereference taskScheduler, so it
 * needs a value before they run.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BukkitBridge {
    /**
     * Stays null when the direct getOnlinePlayers call worked at load time; when non-null,
     * getOnlinePlayers2 invokes it and wraps the array it returns.
     */
    private static final Method onlinePlayersMethod;
    /**
     * Null if the class load or this lookup fails; if only the later lookup on the loaded class
     * fails, this keeps its found value.
     */
    private static final Method serverCountMethod;
    /**
     * Null when any of the three steps in the lookup block fails, since it is assigned last.
     */
    private static final Method asyncPlayersMethod;
    /**
     * Read by isEnabled with a null receiver, so it has to be a static field; null when the class
     * or field is not found.
     */
    private static final Field enabledField;

    /**
     * Parallel 13-slot tables: an encrypted entry at index i is decrypted once into
     * decryptedStrings[i] and reused after that.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    /**
     * Assigned in initStrings and XORed with a constant to form the DES key bytes.
     */
    private static long key;
    private static BukkitAntiBotService taskScheduler;

    static {
        // Both arrays have to exist before initStrings writes into them, or it fails with a
        // NullPointerException.
        decryptedStrings = new String[13];
        encryptedStrings = new String[13];
        try {
            // A crypto failure here becomes ExceptionInInitializerError, so the class cannot be
            // used at all after that.
            initStrings();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Fall back to a reflective lookup when the direct call is not available
        Method onlineMethod;
        try {
            // Any Throwable from this probe, including linkage errors and a null server, sends
            // control to the reflective path.
            Bukkit.getServer().getOnlinePlayers();
            onlineMethod = null;
        } catch (Throwable ignored) {
            try {
                onlineMethod = Server.class.getMethod(decryptSite0(6, Long.reverse(1985677729450836874L)));
            } catch (Throwable e) {
                // If the reflective lookup fails as well, class initialization fails with this
                // exception as the cause.
                throw new UnsupportedOperationException(decryptSite1(7, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)), e);
            }
        }
        onlinePlayersMethod = onlineMethod;
        Method asyncMethod = null, serverCountLocal = null;
        try {
            // Order matters: the class is loaded first, then the Server method, then the method on
            // the loaded class; the first failure skips the rest.
            Class<?> playerClazz = Class.forName(decryptSite2(8, Long.reverse(1985677729450836874L)));
            serverCountLocal = Server.class.getMethod(decryptSite3(9, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)));
            asyncMethod = playerClazz.getMethod(decryptSite4(10, Long.reverse(1985677729450836874L)));
        } catch (ReflectiveOperationException ignored) {
        }
        serverCountMethod = serverCountLocal;
        asyncPlayersMethod = asyncMethod;
        Field enabledFieldLocal;
        try {
            // The class name and the field name come from two separate table entries, 11 and 12.
            enabledFieldLocal = Class.forName(decryptSite6(11, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L))).getField(decryptSite5(12, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)));
        } catch (ReflectiveOperationException ignored) {
            enabledFieldLocal = null;
        }
        enabledField = enabledFieldLocal;
    }

    /**
     * Returns false when the field was not found. An IllegalAccessException is wrapped in
     * RuntimeException, while unchecked errors from getBoolean, such as a non-boolean field, pass
     * through unchanged.
     */
    public static boolean isEnabled() {
        try {
            return enabledField != null && enabledField.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptSite7(2, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)), e);
        }
    }

    /**
     * The returned future completes only after the kick has run. An offline player completes it at
     * once with no kick. On the primary thread the kick is direct; from any other thread it is
     * queued through dispatchRunnable and completes later.
     */
    public static CompletableFuture<Void> kickPlayerAsync(Player player, String reason) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        if (player.isOnline()) {
            // Kicking directly when already on the primary thread avoids a queue round trip; an
            // exception from kickPlayer then reaches the caller, and the future stays uncompleted.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(reason);
                result.complete(null);
            } else
                dispatchRunnable(() -> kickOnMainThread(player, reason, result));
        } else
            result.complete(null);
        return result;
    }

    /**
     * Runs as the task queued by kickPlayerAsync and completes that same future, so anything
     * chained on it runs after the kick.
     */
    private static void kickOnMainThread(Player player, String reason, CompletableFuture<Void> result) {
        player.kickPlayer(reason);
        result.complete(null);
    }

    /**
     * Hands the consumer to the data access object's executeWithWorker with the flag true; each
     * call passes the consumer through unchanged.
     */
    public static void forEachPlayer(Consumer<Worker> consumer) {
        taskScheduler.getDataAccessImpl().executeWithWorker(true, consumer);
    }

    /**
     * Differs from dispatchRunnableDeferred only in passing false as the first argument to
     * execute.
     */
    public static void dispatchRunnable(Runnable runnable) {
        taskScheduler.getDataAccessImpl().execute(false, runnable);
    }

    /**
     * Same as dispatchRunnable but passes true to execute.
     */
    public static void dispatchRunnableDeferred(Runnable runnable) {
        taskScheduler.getDataAccessImpl().execute(true, runnable);
    }

    /**
     * Uses the direct API when the load-time probe succeeded. Otherwise it invokes the reflective
     * method, casts the result to Player[] and wraps it with WrappedSet.of. A result that is not a
     * Player[] throws ClassCastException unwrapped.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }
        try {
            return WrappedSet.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer()));
        } catch (ReflectiveOperationException e) {
            // IllegalAccessException and InvocationTargetException are wrapped here; the original
            // stays available as the cause.
            throw new RuntimeException(decryptSite8(0, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)), e);
        }
    }

    /**
     * Builds a name-based UUID from a fixed decrypted prefix followed by the name, encoded as
     * UTF-8, so the same name always yields the same UUID and differently cased names yield
     * different ones. A null name is concatenated as the text "null".
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes((decryptSite9(1, Long.reverse(8326746004788495242L) ^ Long.reverse(7493989779944505344L)) + name).getBytes(StandardCharsets.UTF_8));
    }

    ////////// STRING ENCRYPTION //////////
    private static String decryptString(int index, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR applied to the caller's key argument to get the 64-bit DES key material.
        long originalKey = k ^ 0x16L ^ 0x3be5c8ebd490dea4L;

        // No lock is held: two threads can both decrypt the same slot, but both write an equal
        // string, so the cached value stays consistent.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder.decode("", (byte) 80, 70));
            }

            // Splits the key big-endian into eight bytes; for 0x0102030405060708 the array becomes
            // {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (originalKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (originalKey << i * 8 >>> 56);

            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            // Every entry uses the same IV value, so each slot decrypts on its own without
            // depending on the others.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // The Base64 ciphertext is decoded, decrypted and read as UTF-8; a wrong key or
            // corrupt entry throws BadPaddingException to the caller.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings; decryption of each slot is deferred to decryptString on first use.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        key = 5891353090184016334L;
        // Derived the same way as in decryptString, with the same byte split below.
        long derivedKey = key ^ 0x3be5c8ebd490dea4L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (derivedKey >>> 56);
        for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        // With count set to 1 the loop runs once, with ip equal to 0, which selects the first
        // branch.
        for (int ip = 0; ip < count; ip++)
            switch (ip) {
                case 0:
                    // Fills all 13 slots; each slot's source and its selector number are set here
                    // per index.
                    encryptedStrings[0] = EncodedStringSource.load("", (byte) 'f', 65);
                    encryptedStrings[1] = StringCipherC.resolve("", (byte) 'f', 68);
                    encryptedStrings[2] = DecoderWrapper5.load("", (byte) 'f', 65);
                    encryptedStrings[3] = StringDecoderJ.load("", (byte) 'f', 65);
                    encryptedStrings[4] = CipherKeeper0.load("", (byte) 'f', 65);
                    encryptedStrings[5] = DecoderWrapper5.read("", (byte) 'f', 67);
                    encryptedStrings[6] = EncodedStringStore.fetch("", (byte) 'f', 66);
                    encryptedStrings[7] = StringDecoderX.lookup("", (byte) 'f', 69);
                    encryptedStrings[8] = StringDecoder5.read("", (byte) 'f', 67);
                    encryptedStrings[9] = StringDecoder8.resolve("", (byte) 'f', 68);
                    encryptedStrings[10] = StringCipherF.resolve("", (byte) 'f', 68);
                    encryptedStrings[11] = CipherKeeper9.fetch("", (byte) 'f', 66);
                    encryptedStrings[12] = StringCipherD.decode("", (byte) 'f', 70);
                    break;
                case 1:
                    encryptedStrings[0] = StringCipherC.resolve("", (byte) 'f', 68);
                    encryptedStrings[1] = StringDecoderC.resolve("", (byte) 'f', 68);
                    encryptedStrings[2] = DecoderWrapper0.load("", (byte) 'f', 65);
                    encryptedStrings[3] = Decoder.resolve("", (byte) 'f', 68);
                    encryptedStrings[4] = StringDecoder7.decode("", (byte) 'f', 70);
                    encryptedStrings[5] = CipherKeeper9.load("", (byte) 'f', 65);
                    encryptedStrings[6] = StringCipherC.decode("", (byte) 'f', 70);
                    encryptedStrings[7] = StringCipherI.decode("", (byte) 'f', 70);
                    encryptedStrings[8] = StringDecoderI.decode("", (byte) 'f', 70);
                    encryptedStrings[9] = StringDecoderD.resolve("", (byte) 'f', 68);
                    encryptedStrings[10] = StringDecoderJ.fetch("", (byte) 'f', 66);
                    encryptedStrings[11] = StringEncoderB.resolve("", (byte) 'f', 68);
                    encryptedStrings[12] = StringCipherI.decode("", (byte) 'f', 70);
                    break;
                case 2:
                    encryptedStrings[0] = EncodedStringTable.load("", (byte) 'f', 65);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderX.read("", (byte) 'f', 67);
                    break;
                default:
                    break;
            }
    }

    /**
     * Links on first use: it bootstraps a CallSite of type (int, long) String through
     * bootstrapHandle and stores it in cell 0. A LinkageError is stored too, so later calls
     * rethrow that same error without relinking. invokeExact requires the exact (int, long) String
     * shape that the String cast and the arguments produce here.
     */
    private static String decryptSite0(int index, long k) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, with no wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every decryptSite method. A
     * ReflectiveOperationException from the lookup is turned into a LinkageError and cached, so
     * each site fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BukkitBridge.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap shape (Lookup, String, MethodType) returning Object;
     * findStatic fails if the target's type differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal the type the site methods use with invokeExact; Linkage.site compares the linked
     * target against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSite0 but cached in cell 2.
     */
    private static String decryptSite1(int index, long k) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 3.
     */
    private static String decryptSite2(int index, long k) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 4.
     */
    private static String decryptSite3(int index, long k) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 5.
     */
    private static String decryptSite4(int index, long k) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 6.
     */
    private static String decryptSite5(int index, long k) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 7.
     */
    private static String decryptSite6(int index, long k) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 8.
     */
    private static String decryptSite7(int index, long k) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 9.
     */
    private static String decryptSite8(int index, long k) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 10.
     */
    private static String decryptSite9(int index, long k) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error that linking produced
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold one call site each for
         * the ten decryptSite methods.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored result win when threads race; the winner is
         * returned, so every caller sees the same site or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap output must be a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through; any other Throwable, including the two thrown
         * here, is wrapped in BootstrapMethodError.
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

        /**
         * Rejects a bootstrap with fewer than two parameters or one without a Lookup first. It
         * then passes the bootstrap result through an identity handle for the Class in
         * arguments[2], so an incompatible result fails and is wrapped in BootstrapMethodError.
         */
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
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError with the same message. IllegalAccessException
         * becomes IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError and other
         * types become IncompatibleClassChangeError. A cause that is already a LinkageError is
         * returned as is.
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
         * The cast to T is erased, so any Throwable is rethrown unwrapped without a checked
         * declaration; the RuntimeException return type lets callers write throw Linkage.pass(t)
         * so the compiler treats that branch as ending.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
