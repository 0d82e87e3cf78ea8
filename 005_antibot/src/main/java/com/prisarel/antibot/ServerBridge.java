/*
 * Bridges plugin code to the Bukkit server: it schedules work through a PluginBootstrap, derives
 * offline-mode UUIDs, reads the server's YAML configuration and a debug field through reflection,
 * lists online players under either getOnlinePlayers signature, and kicks players from any thread.
 * The static block fills the numeric constants first, then the Base64 string table, then resolves
 * reflective handles whose names come from the small accessor methods. Each accessor links a call
 * site once through the bootstrap method, caches it in Linkage.cells, and calls it with an index
 * and key. The linked target decrypts encryptedStrings[index] with a DES key derived from that key
 * and caches the text in decryptedStrings. setScheduler must run before any schedule method.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ServerBridge {
    /**
     * Only whether this is zero matters: scheduleConsumerTask passes consumerTaskFlag != 0 to
     * getScheduler. Unlike the fields below, it is set in its own declaration, which runs before
     * the static block.
     */
    private static int consumerTaskFlag = 0 >>> 30 | 0 << -30;
    private static int taskFlag, asyncConsumerTaskFlag, asyncTaskFlag, playersArgCount, playersErrorIndex;
    private static long playersErrorKey;
    private static int uuidPrefixIndex, uuidPrefixMask;
    private static long uuidPrefixKey;
    private static int getterArgCount, loaderArgCount, configErrorIndex;
    private static long configErrorKey;
    private static int debugSetResult, debugUnsetResult, debugErrorIndex, debugErrorMask;
    private static long debugErrorKey;
    private static int noConfigResult, firstOptionIndex;
    private static long firstOptionKey, firstOptionKeyMask;
    private static int secondOptionIndex;
    private static long secondOptionKey;
    private static int optionSetResult, optionUnsetResult, decryptedCount, encryptedCount, paperMethodIndex;
    private static long paperMethodKey, paperMethodKeyMask;
    private static int paperMethodParamCount, paperFoundResult, paperMissingResult, legacyPlayersIndex;
    private static long legacyPlayersKey;
    private static int legacyPlayersParamCount, unsupportedIndex, unsupportedMask;
    private static long unsupportedKey;
    private static int loaderClassIndex;
    private static long loaderClassKey;
    private static int getterMethodIndex;
    private static long getterMethodKey, getterMethodKeyMask;
    private static int getterMethodParamCount, loaderMethodIndex;
    private static long loaderMethodKey, loaderMethodKeyMask;
    private static int loaderMethodParamCount, debugClassIndex;
    private static long debugClassKey;
    private static int debugFieldIndex;
    private static long debugFieldKey, debugFieldKeyMask;
    private static long keySeed;

    /**
     * Cache of decrypted text, indexed like encryptedStrings; a null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initEncryptedStrings; its length comes from encryptedCount, so
     * it can only be allocated after initConstants.
     */
    private static String[] encryptedStrings;

    /**
     * Reflective handles resolved once in the static block; null means the running server lacks
     * them, and callers check for null before use.
     */
    private static final Method serverConfigGetter;
    private static final Method configLoader;
    private static final Field debugField;
    private static final Method getOnlinePlayersMethod;

    /**
     * Fixed at class load from whether ReflectionHelper finds a method on Bukkit; never
     * recomputed.
     */
    private static final boolean isPaperServer;
    /**
     * Set through setScheduler and null until then, so every schedule method throws
     * NullPointerException if it is called earlier.
     */
    private static PluginBootstrap scheduler;

    static {
        // The order matters: the constants give the array sizes, the arrays must exist before
        // initEncryptedStrings writes to them, and every name lookup below reads those arrays
        // through the accessors.
        initConstants();
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // The parameter array has paperMethodParamCount null slots; only the low bit of the chosen
        // result field decides isPaperServer.
        isPaperServer = ReflectionHelper.findMethod(Bukkit.class, paperMethodName(paperMethodIndex, paperMethodKey ^ paperMethodKeyMask),
                new Class<?>[paperMethodParamCount]) != null ? (paperFoundResult & 1) != 0 : (paperMissingResult & 1) != 0;

        Method tempMethod;
        // Probes the Collection-returning API by calling it. If that call throws anything, a
        // Server method with another name is looked up instead, and getOnlinePlayers later casts
        // its result to Player[].
        try {
            Bukkit.getServer().getOnlinePlayers();
            // Null tells getOnlinePlayers to call the API directly.
            tempMethod = null;
        } catch (Throwable e) {
            try {
                tempMethod = Server.class.getMethod(legacyPlayersMethodName(legacyPlayersIndex, legacyPlayersKey),
                        new Class<?>[legacyPlayersParamCount]);
            } catch (Throwable e1) {
                // This is thrown from the static initializer, so the class fails to initialize
                // with ExceptionInInitializerError and no ServerBridge method can be used.
                throw new UnsupportedOperationException(unsupportedMessage(unsupportedIndex & unsupportedMask, unsupportedKey), e1);
            }
        }
        getOnlinePlayersMethod = tempMethod;

        Method tempServerConfigGetter = null;
        Method tempConfigLoader = null;
        // Both methods are looked up inside one try, so if the second lookup fails the first stays
        // resolved; this is why getServerConfig requires both to be non-null.
        try {
            Class<?> minecraftServerClass = Class.forName(loaderClassName(loaderClassIndex, loaderClassKey));
            tempServerConfigGetter = Server.class.getMethod(getterMethodName(getterMethodIndex, getterMethodKey ^ getterMethodKeyMask),
                    new Class<?>[getterMethodParamCount]);
            tempConfigLoader = minecraftServerClass.getMethod(loaderMethodName(loaderMethodIndex, loaderMethodKey ^ loaderMethodKeyMask),
                    new Class<?>[loaderMethodParamCount]);
        } catch (ReflectiveOperationException ignored) {
            // Left null when the server lacks this API.
        }
        serverConfigGetter = tempServerConfigGetter;
        configLoader = tempConfigLoader;

        Field tempDebugField;
        // getField only finds public fields; isDebugFlagSet later reads this one statically
        // through getBoolean(null).
        try {
            tempDebugField = Class.forName(debugClassName(debugClassIndex, debugClassKey))
                    .getField(debugFieldName(debugFieldIndex, debugFieldKey ^ debugFieldKeyMask));
        } catch (ReflectiveOperationException e) {
            tempDebugField = null;
        }
        debugField = tempDebugField;
    }

    /**
     * Bootstrap method with the (Lookup, String, MethodType) shape that bootstrapType describes;
     * bootstrapHandle finds it and Linkage.site invokes it for each accessor.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Returns a MutableCallSite over a static method of this class whose descriptor comes
            // from DescriptorText. asType adapts the handle to the requested type, and
            // Linkage.site then requires the adapted type to equal siteType exactly.
            return new MutableCallSite(caller.findStatic(ServerBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.reveal("", (byte) 113, 67),
                            ServerBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site and type; Linkage.site then wraps it again in BootstrapMethodError.
            throw new RuntimeException(LinkErrorText.decode("", (byte) 113, 68) + name
                    + LoaderClassText.unpack("", (byte) 113, 65) + type.toString(), e);
        }
    }

    /**
     * Hands the task to the scheduler chosen by asyncTaskFlag. The three methods below follow the
     * same pattern and differ only in the flag and in using runTask or runConsumer.
     */
    public static void scheduleAsyncTask(Runnable task) {
        scheduler.getScheduler(asyncTaskFlag != 0).runTask(task);
    }

    public static void scheduleTask(Runnable task) {
        scheduler.getScheduler(taskFlag != 0).runTask(task);
    }

    public static void scheduleConsumerTask(Consumer<BotSession2> consumer) {
        scheduler.getScheduler(consumerTaskFlag != 0).runConsumer(consumer);
    }

    public static void scheduleAsyncConsumerTask(Consumer<BotSession2> consumer) {
        scheduler.getScheduler(asyncConsumerTaskFlag != 0).runConsumer(consumer);
    }

    /**
     * Builds a type 3 name-based UUID, MD5 over the UTF-8 bytes of a fixed prefix followed by the
     * nickname, so the same nickname always maps to the same UUID.
     */
    public static UUID offlineUuid(String nickname) {
        return UUID.nameUUIDFromBytes((uuidPrefix(uuidPrefixIndex & uuidPrefixMask, uuidPrefixKey) + nickname).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads two boolean paths from the server's YAML config; getBoolean yields false for an absent
     * path, so a missing key counts as unset.
     */
    public static boolean isConfigFlagSet() {
        YamlConfiguration config = getServerConfig();
        if (config == null) {
            // When no config is available, either because the API is absent or because the loader
            // threw UnsupportedOperationException, the result falls back to noConfigResult.
            return noConfigResult != 0;
        } else {
            // The unset branch is taken only when both options are false; if either is true,
            // optionSetResult is chosen. Only the low bit of each result field matters.
            return !config.getBoolean(firstOptionPath(firstOptionIndex, firstOptionKey ^ firstOptionKeyMask))
                    && !config.getBoolean(secondOptionPath(secondOptionIndex, secondOptionKey))
                    ? (optionUnsetResult & 1) != 0 : (optionSetResult & 1) != 0;
        }
    }

    public static boolean isPaper() {
        return isPaperServer;
    }

    @Nullable
    public static YamlConfiguration getServerConfig() {
        // Both reflective handles must exist; if either is missing, the method returns null.
        if (serverConfigGetter != null && configLoader != null) {
            try {
                // The argument arrays have getterArgCount and loaderArgCount slots. The getter is
                // called on the Bukkit server and the loader on whatever object the getter
                // returns.
                Object minecraftServer = serverConfigGetter.invoke(Bukkit.getServer(), new Object[getterArgCount]);
                return (YamlConfiguration) configLoader.invoke(minecraftServer, new Object[loaderArgCount]);
            } catch (ReflectiveOperationException e) {
                // Method.invoke wraps a target's own exception in InvocationTargetException, so an
                // UnsupportedOperationException from either target is read from the cause and
                // treated as having no config.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return null;
                } else {
                    // Any other failure, such as an access error or a different target exception,
                    // is rethrown to the caller with the original as cause.
                    throw new RuntimeException(configErrorMessage(configErrorIndex, configErrorKey), e);
                }
            }
        } else {
            return null;
        }
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        // A null handle means the static probe of the direct API succeeded.
        if (getOnlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        } else {
            try {
                // The older signature returns an array; WrappedSet.of turns it into the Collection
                // that callers expect.
                return WrappedSet.of((Player[]) getOnlinePlayersMethod.invoke(Bukkit.getServer(), new Object[playersArgCount]));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(playersErrorMessage(playersErrorIndex, playersErrorKey), e);
            }
        }
    }

    public static boolean isDebugFlagSet() {
        try {
            // && binds tighter than ?:, so debugSetResult is used only when the field exists and
            // reads true; a missing field yields the low bit of debugUnsetResult.
            return debugField != null && debugField.getBoolean(null) ? (debugSetResult & 1) != 0 : (debugUnsetResult & 1) != 0;
        } catch (ReflectiveOperationException e) {
            // An access failure while reading the static field surfaces as a RuntimeException with
            // the original as cause.
            throw new RuntimeException(debugErrorMessage(debugErrorIndex & debugErrorMask, debugErrorKey), e);
        }
    }

    /**
     * Returns a future that completes once the kick has run, or immediately when the player is
     * already offline.
     */
    public static CompletableFuture<Void> kickPlayer(Player player, String reason) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!player.isOnline()) {
            future.complete(null);
        } else if (Bukkit.getServer().isPrimaryThread()) {
            player.kickPlayer(reason);
            future.complete(null);
        } else {
            // Off the main thread the kick is queued through scheduleTask, and the future
            // completes only after kickPlayer returns inside that task.
            scheduleTask(() -> {
                player.kickPlayer(reason);
                future.complete(null);
            });
        }

        return future;
    }

    /**
     * Must run before any schedule method; a later call replaces the scheduler for every task
     * scheduled after it.
     */
    public static void setScheduler(PluginBootstrap scheduler) {
        ServerBridge.scheduler = scheduler;
    }

    /**
     * Fills encryptedStrings from the *Text helpers and prepares a DES cipher from keySeed. Any
     * failure, checked or not, is rethrown unchecked through sneakyThrow and aborts class
     * initialization.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static void initEncryptedStrings() {
        try {
            keySeed = -1084215843904371918L;
            // The 64-bit key is split below into eight bytes, most significant first, because
            // DESKeySpec takes an 8-byte array.
            long stringKey = keySeed ^ 0x807cdf6544cdad23L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Byte 0 holds bits 56..63 of the key.
            keyBytes[0] = (byte)((int)(stringKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                // The left shift by i*8 drops the i higher bytes, then >>> 56 keeps the next byte;
                // for example, i = 2 shifts left 16 and leaves bits 40..47.
                keyBytes[i] = (byte)((int)(stringKey << i * 8 >>> 56));
            }

            SecretKey key;
            key = skf.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV, matching DES's 8-byte block size.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            int stringCount = 1;
            for(int i = 0; i < stringCount; ++i) {
                switch(i) {
                    case 0:
                        // Each slot holds Base64 ciphertext that is decoded only when an accessor
                        // first asks for that index.
                        encryptedStrings[0] = PlayersErrorText.reveal("", (byte) 55, 67);
                        encryptedStrings[1] = UuidPrefixText.expand("", (byte) 55, 70);
                        encryptedStrings[2] = ConfigErrorText.unwrap("", (byte) 55, 66);
                        encryptedStrings[3] = DebugErrorText.decode("", (byte) 55, 68);
                        encryptedStrings[4] = FirstOptionText.expand("", (byte) 55, 70);
                        encryptedStrings[5] = SecondOptionText.decode("", (byte) 55, 68);
                        encryptedStrings[6] = DebugErrorText.unpack("", (byte) 55, 65);
                        encryptedStrings[7] = LegacyPlayersText.decode("", (byte) 55, 68);
                        encryptedStrings[8] = UnsupportedText.restore("", (byte) 55, 69);
                        encryptedStrings[9] = LoaderClassText.unpack("", (byte) 55, 65);
                        encryptedStrings[10] = GetterMethodText.expand("", (byte) 55, 70);
                        encryptedStrings[11] = LoaderMethodText.restore("", (byte) 55, 69);
                        encryptedStrings[12] = DebugClassText.restore("", (byte) 55, 69);
                        encryptedStrings[13] = DebugFieldText.reveal("", (byte) 55, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondOptionText.reveal("", (byte) 55, 67);
                        encryptedStrings[1] = SpareUuidPrefixText.decode("", (byte) 55, 68);
                        encryptedStrings[2] = SpareConfigErrorText.expand("", (byte) 55, 70);
                        encryptedStrings[3] = SpareDebugErrorText.unwrap("", (byte) 55, 66);
                        encryptedStrings[4] = LegacyPlayersText.decode("", (byte) 55, 68);
                        encryptedStrings[5] = GetterMethodText.unpack("", (byte) 55, 65);
                        encryptedStrings[6] = DebugErrorText.expand("", (byte) 55, 70);
                        encryptedStrings[7] = SpareLegacyPlayersText.unpack("", (byte) 55, 65);
                        encryptedStrings[8] = PlayersErrorText.unpack("", (byte) 55, 65);
                        encryptedStrings[9] = SpareLoaderClassText.unwrap("", (byte) 55, 66);
                        encryptedStrings[10] = SpareLegacyPlayersText.expand("", (byte) 55, 70);
                        encryptedStrings[11] = SpareLoaderMethodText.unpack("", (byte) 55, 65);
                        encryptedStrings[12] = UnsupportedText.decode("", (byte) 55, 68);
                        encryptedStrings[13] = SpareDebugFieldText.unwrap("", (byte) 55, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareDebugErrorText.restore("", (byte) 55, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LoaderClassText.reveal("", (byte) 55, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // sneakyThrow's generic return lets a checked exception leave a method that declares
            // none.
            throw sneakyThrow(ex);
        }
    }

    // Resolved by name from the call-site bootstrap; decrypts and caches an entry of encryptedStrings.
    private static String a(int index, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from keyValue by XOR with 0xa and a fixed constant, then split into
        // bytes exactly as in initEncryptedStrings.
        long stringKey = keyValue ^ 0xaL ^ 0x807cdf6544cdad23L;
        // There is no locking, so concurrent first calls for the same index may each decrypt and
        // write the slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException
                // carrying a message from CipherErrorText.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 123, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(stringKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(stringKey << i * 8 >>> 56));
            }

            SecretKey key;
            key = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // The ciphertext is Base64-decoded, decrypted with doFinal and read as UTF-8; the
            // result is cached so later calls skip the cipher work.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @SuppressWarnings({"SameParameterValue", "unused", "unchecked"})
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Returns the text for an index/key pair through a call site cached in Linkage cell 0. On
     * first use the site is built by invoking the bootstrap handle; if that fails with a
     * LinkageError, the error is stored instead, so every later call rethrows it rather than
     * retrying.
     */
    private static String paperMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If another thread stored the cell first, keep returns that thread's Linkage, so
                // all callers share one site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, hence the String cast
            // and the primitive arguments; Linkage.site has already checked that the target has
            // that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target propagates unchanged, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; all fourteen accessors share
     * this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ServerBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError, so they
                // are cached and rethrown like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, the type that every accessor invokes exactly.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as paperMethodName, using cell 2; it names the Server method used when the
     * direct getOnlinePlayers probe fails.
     */
    private static String legacyPlayersMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 3; it supplies the message for the exception thrown when neither players
     * API is found.
     */
    private static String unsupportedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 4; it supplies the class name that Class.forName loads for the config
     * loader.
     */
    private static String loaderClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 5; it names the Server method whose result the loader method is called
     * on.
     */
    private static String getterMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 6; it names the loader method that getServerConfig expects to return a
     * YamlConfiguration.
     */
    private static String loaderMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 7; it names the public static field that isDebugFlagSet reads.
     */
    private static String debugFieldName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 8; it names the class that declares that field.
     */
    private static String debugClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 9; it supplies the prefix hashed before each nickname in offlineUuid.
     */
    private static String uuidPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 10; it supplies the message used when getServerConfig fails unexpectedly.
     */
    private static String configErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 11; it supplies the message used when the reflective players call fails.
     */
    private static String playersErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 12; it supplies the first YAML path checked by isConfigFlagSet.
     */
    private static String firstOptionPath(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 13; it supplies the second YAML path checked by isConfigFlagSet.
     */
    private static String secondOptionPath(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 14, the last slot of the fifteen-entry cells array.
     */
    private static String debugErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Computes every flag, count, index and key from shifted or bit-reversed literals, and must
     * run before the string arrays are sized. The form x >>> n | x << -n (or ~n + 1, which equals
     * -n) rotates x right by n mod 32, and & ~0 leaves a value unchanged.
     */
    private static void initConstants() {
        taskFlag = (0 >>> 39 | 0 << -39) & ~0;
        asyncConsumerTaskFlag = Integer.reverse(Integer.MIN_VALUE);
        asyncTaskFlag = 256 >>> 168 | 256 << ~168 + 1;
        playersArgCount = Integer.reverse(0);
        playersErrorIndex = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        playersErrorKey = Long.reverse(2072601601711288079L);
        uuidPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        uuidPrefixMask = -1 >>> 196 | -1 << -196;
        uuidPrefixKey = Long.reverse(2072601601711288079L);
        getterArgCount = (0 >>> 184 | 0 << -184) & ~0;
        loaderArgCount = 0 >>> 179 | 0 << -179;
        configErrorIndex = 32 >>> 164 | 32 << ~164 + 1;
        configErrorKey = Long.reverse(2072601601711288079L);
        debugSetResult = Integer.reverse(Integer.MIN_VALUE);
        debugUnsetResult = Integer.reverse(0);
        debugErrorIndex = Integer.reverse(-1073741824);
        debugErrorMask = -1 >>> 80 | -1 << -80;
        debugErrorKey = Long.reverse(2072601601711288079L);
        noConfigResult = Integer.reverse(0);
        firstOptionIndex = Integer.reverse(536870912);
        firstOptionKey = Long.reverse(5531366115531829007L);
        firstOptionKeyMask = Long.reverse(5764607523034234880L);
        secondOptionIndex = 81920 >>> 14 | 81920 << ~14 + 1;
        secondOptionKey = Long.reverse(2072601601711288079L);
        optionSetResult = Integer.reverse(Integer.MIN_VALUE);
        optionUnsetResult = 0 >>> 72 | 0 << -72;
        // These two counts size decryptedStrings and encryptedStrings in the static block.
        decryptedCount = 29360128 >>> 213 | 29360128 << -213;
        encryptedCount = Integer.reverse(1879048192);
        paperMethodIndex = Integer.reverse(1610612736);
        paperMethodKey = Long.reverse(5531366115531829007L);
        paperMethodKeyMask = Long.reverse(5764607523034234880L);
        paperMethodParamCount = Integer.reverse(0);
        paperFoundResult = 16384 >>> 14 | 16384 << -14;
        paperMissingResult = 0 >>> 32 | 0 << ~32 + 1;
        legacyPlayersIndex = (3584 >>> 105 | 3584 << -105) & ~0;
        legacyPlayersKey = Long.reverse(2072601601711288079L);
        legacyPlayersParamCount = Integer.reverse(0);
        unsupportedIndex = Integer.reverse(268435456);
        unsupportedMask = Integer.reverse(-1);
        unsupportedKey = Long.reverse(2072601601711288079L);
        loaderClassIndex = Integer.reverse(-1879048192);
        loaderClassKey = Long.reverse(2072601601711288079L);
        getterMethodIndex = (83886080 >>> 215 | 83886080 << ~215 + 1) & ~0;
        getterMethodKey = Long.reverse(5531366115531829007L);
        getterMethodKeyMask = Long.reverse(5764607523034234880L);
        getterMethodParamCount = Integer.reverse(0);
        loaderMethodIndex = Integer.reverse(-805306368);
        loaderMethodKey = Long.reverse(5531366115531829007L);
        loaderMethodKeyMask = Long.reverse(5764607523034234880L);
        loaderMethodParamCount = (0 >>> 126 | 0 << ~126 + 1) & ~0;
        debugClassIndex = (25165824 >>> 21 | 25165824 << -21) & ~0;
        debugClassKey = Long.reverse(2072601601711288079L);
        debugFieldIndex = 3328 >>> 232 | 3328 << -232;
        debugFieldKey = Long.reverse(5531366115531829007L);
        debugFieldKeyMask = Long.reverse(5764607523034234880L);
    }

    // Caches lazily linked call sites; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * One slot per accessor plus one for the bootstrap handle, fifteen in all, with each
         * caller using a fixed index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first Linkage stored; a thread that loses the race gets the
            // winner's entry back, and its own result is discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown as the same instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (Lookup, name, MethodType); the result must be a CallSite
                // whose target type equals arguments[2].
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
         * Maps a reflective lookup failure to the LinkageError a link would raise:
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and anything else
         * becomes IncompatibleClassChangeError. A LinkageError cause is returned as it is.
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
            // The cause is set to the underlying cause when there is one, otherwise to the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
