/*
 * Provides static helpers that hide server differences: running work through a scheduler, kicking
 * players, listing online players, reading two boolean server settings, the isFolia flag and
 * name-based offline UUIDs. Class initialization runs first and in a fixed order: it sizes both
 * string tables, fills the encrypted one, then resolves the reflective Method and Field handles
 * that the helpers fall back on. Text needed at run time comes from resolveString0 to
 * resolveString12. Each of these lazily links a call site cached in CallSiteCache and invokes
 * a(int, long), which decrypts one table entry and memoizes it.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds only static state, set during class initialization except for scheduler. scheduler stays
 * null until setScheduler runs, so every run* method throws NullPointerException if called before
 * then.
 */
public class ServerCompat {

    /**
     * Set only when the plain Bukkit getOnlinePlayers call throws at class load; null means
     * getOnlinePlayers2 can use the normal API.
     */
    private static final Method onlinePlayersMethod;
    /**
     * Used as a pair with configGetterMethod by isOfflineMode: this one is invoked on the Bukkit
     * server and its result is the receiver for the config getter; if either is null, that path is
     * skipped.
     */
    private static final Method serverGetterMethod;
    private static final Method configGetterMethod;
    /**
     * Static boolean field read by isFolia with a null receiver; null when its class or field
     * could not be found at load time.
     */
    private static final Field foliaFlagField;
    /**
     * These int and long fields are fixed at class load and only read afterwards; each
     * resolveString call passes one int (the table index given to a) and one long (the seed, often
     * two of these longs XORed).
     */
    private static long blockOffsetA = Long.reverse(7118235552201018617L);
    private static int queueChain = 0 >>> 204 | 0 << ~204 + 1;
    private static int counterN = Integer.reverse(1073741824);
    private static long maskG = Long.reverse(-7725628819612136199L);
    private static long keyJ = Long.reverse(-7725628819612136199L);
    private static int hashIndex = Integer.reverse(-805306368);
    private static int hashMask = -1 >>> 78 | -1 << ~78 + 1;
    private static int indexI = Integer.reverse(Integer.MIN_VALUE);
    private static int partsExpected = (52 >>> 2 | 52 << -2) & ~0;
    private static long keyH = Long.reverse(-720575940379279360L);
    private static long keyP = Long.reverse(-720575940379279360L);
    /**
     * Base64 ciphertext per table index, read by a(); it must be allocated before initStrings
     * writes into it.
     */
    private static String[] encryptedStrings;
    private static long flagAn = Long.reverse(-7725628819612136199L);
    private static long keyKappa = Long.reverse(-720575940379279360L);
    private static long divisorThreshold = Long.reverse(-7725628819612136199L);
    /**
     * Assigned inside initStrings; XORed with a fixed mask there to form that method's DES key.
     */
    private static long keySeed;
    private static int cutoffTimeLow = 0 >>> 70 | 0 << ~70 + 1;
    private static long keyTau = Long.reverse(-7725628819612136199L);
    private static int indexAf = Integer.reverse(1610612736);
    private static long writeOffset = Long.reverse(-720575940379279360L);
    private static long arrayLengthAu = Long.reverse(-7725628819612136199L);
    private static long divisorAr = Long.reverse(-720575940379279360L);
    private static int countAa = (655360 >>> 145 | 655360 << ~145 + 1) & ~0;
    private static long secondFlag = Long.reverse(-7725628819612136199L);
    private static int arrayLenX = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
    private static int flagS2 = Integer.reverse(-1073741824);
    private static long pingCountLimit = Long.reverse(7118235552201018617L);
    private static long cutoffTimeHigh = Long.reverse(-720575940379279360L);
    private static long keyOmega = Long.reverse(7118235552201018617L);
    private static int blockValueV = Integer.reverse(536870912);
    private static int flagY = Integer.reverse(0);
    private static int limitZ = Integer.reverse(0);
    private static long joinBlockedFlag = Long.reverse(-7725628819612136199L);
    private static long flagAl = Long.reverse(-720575940379279360L);
    private static int joinRetryCount = Integer.reverse(805306368);
    private static int decodedCache = Integer.reverse(Integer.MIN_VALUE);
    private static int cipherSeed2 = Integer.reverse(0);
    private static int joinChain = Integer.reverse(Integer.MIN_VALUE);
    private static long indexAb = Long.reverse(7118235552201018617L);
    private static long maskU2 = Long.reverse(-720575940379279360L);
    private static int attemptCount = Integer.reverse(0);
    private static int asyncFlag = (8192 >>> 173 | 8192 << ~173 + 1);
    private static long keyO = Long.reverse(-7725628819612136199L);
    private static int addressLimit = (1048576 >>> 81 | 1048576 << -81) & ~0;
    private static long cacheSize = Long.reverse(-720575940379279360L);
    private static int idx = Integer.reverse(1342177280);
    /**
     * Memo of decrypted text, filled one index at a time by a(); a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int digitsDecimal = (0 >>> 94 | 0 << -94) & ~0;
    private static int configGetterParamCount = Integer.reverse(0);
    private static int configArgCount = Integer.reverse(0);
    private static int denyFlag = Integer.reverse(0);
    private static int argCount = Integer.reverse(-1879048192);
    private static int asyncConsumerFlag = Integer.reverse(0);
    private static int joinAllowedFlag = (56 >>> 195 | 56 << -195) & ~0;
    private static int syncFlag = (0 >>> 121 | 0 << ~121 + 1) & ~0;

    /**
     * Fills encryptedStrings from the helper classes; the loop runs a single round (rounds is 1),
     * so the round-0 branch writes slots 0 to 12.
     */
    private static void initStrings() {
        try {
            keySeed = -6975514854405663959L;
            long keyValue = keySeed ^ 0xC2114351A22CF2F9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into 8 bytes: for i = 1 the value is shifted left 8
            // then right 56, leaving bits 48 to 55 as byte 1.
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int round = 0, rounds = 1; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogN.unscramble("", (byte) 0x6e, 0x43);
                        encryptedStrings[1] = StringDecoderA.reveal("", (byte) 0x6e, 0x44);
                        encryptedStrings[2] = StringDecoderG.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[3] = MessageCatalogE.decode("", (byte) 0x6e, 0x41);
                        encryptedStrings[4] = MessageCatalogF.unwrap("", (byte) 0x6e, 0x45);
                        encryptedStrings[5] = MessageCatalogE.reveal("", (byte) 0x6e, 0x44);
                        encryptedStrings[6] = MessageCatalogN.decode("", (byte) 0x6e, 0x41);
                        encryptedStrings[7] = ExceptionMessages.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[8] = MessageCatalogP.unwrap("", (byte) 0x6e, 0x45);
                        encryptedStrings[9] = MessageCatalogE.unwrap("", (byte) 0x6e, 0x45);
                        encryptedStrings[10] = StringDecoderEleven.unscramble("", (byte) 0x6e, 0x43);
                        encryptedStrings[11] = MessageCatalogF.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[12] = DescriptorStringDecoder.decode("", (byte) 0x6e, 0x41);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogR.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 0x6e, 0x41);
                        encryptedStrings[2] = StringDecoder09.reveal("", (byte) 0x6e, 0x44);
                        encryptedStrings[3] = StringDecoderEleven.unscramble("", (byte) 0x6e, 0x43);
                        encryptedStrings[4] = StringDecoder08.unwrap("", (byte) 0x6e, 0x45);
                        encryptedStrings[5] = StringDecoderG.reveal("", (byte) 0x6e, 0x44);
                        encryptedStrings[6] = MessageCatalogS.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[7] = MessageCatalogN.unwrap("", (byte) 0x6e, 0x45);
                        encryptedStrings[8] = MessageCatalogF.unscramble("", (byte) 0x6e, 0x43);
                        encryptedStrings[9] = ErrorMessageDecoder.decode("", (byte) 0x6e, 0x41);
                        encryptedStrings[10] = MessageCatalogN.unmask("", (byte) 0x6e, 0x42);
                        encryptedStrings[11] = DescriptorCatalog.unscramble("", (byte) 0x6e, 0x43);
                        encryptedStrings[12] = MessageCatalogP.unscramble("", (byte) 0x6e, 0x43);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.restore("", (byte) 0x6e, 0x46);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogG.restore("", (byte) 0x6e, 0x46);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged without declaring it; called from the static
            // initializer, this aborts class initialization.
            throw rethrowUnchecked(thrown);
        }
    }

    // Looked up reflectively by the name "a" from bootstrap(), so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The constant 111 and the mask are folded into the caller's seed, so the DES key depends
        // on both the seed passed in and these fixed values.
        long keyValue = seed ^ 111L ^ 0xC2114351A22CF2F9L;
        // Decrypts only on first use of an index; later calls return the memo even if a different
        // seed is passed.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.restore("", (byte) 0x27, 0x46));
            }

            // Same big-endian byte split as in initStrings, applied here to this call's key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << (i * 8) >>> 56);
            }

            // Uses an all-zero 8-byte IV; the Base64 text is decoded first, then decrypted in one
            // doFinal call and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites: links them to the decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds the static decryption method with the descriptor supplied by the helper and
            // adapts it with asType to the requested call type, so invokeExact on the site's
            // target matches the caller's (int, long)String shape.
            return new MutableCallSite(lookup.findStatic(ServerCompat.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogQ.unmask("", (byte) 0x15, 0x42), ServerCompat.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type in the message, so a
            // bad descriptor shows up at link time.
            throw new RuntimeException(MessageCatalogE.unmask("", (byte) 0x15, 0x42) + string + DescriptorCatalog.decode("", (byte) 0x15, 0x41) + methodType.toString(), e);
        }
    }

    /**
     * asyncConsumerFlag is Integer.reverse(0), which is 0, so this always passes false to
     * executeTask.
     */
    public static void runAsyncConsumer(Consumer<Task> consumer) {
        scheduler.getConfigHandlerImpl().executeTask(asyncConsumerFlag != 0, consumer);
    }

    private static ChannelContext scheduler;
    private static int indexOne = Integer.reverse(-1342177280);
    private static int flagQ = (0 >>> 11 | 0 << -11) & ~0;

    /**
     * Must be called before any run* method or kickPlayer from off the main thread, since those
     * dereference scheduler.
     */
    public static void setScheduler(ChannelContext channelContext) {
        ServerCompat.scheduler = channelContext;
    }

    /**
     * syncFlag evaluates to 0, so the flag passed to execute is false.
     */
    public static void runSync(Runnable runnable) {
        scheduler.getConfigHandlerImpl().execute(syncFlag != 0, runnable);
    }

    /**
     * Returns true when either of the two looked-up config booleans is set; if both are false, it
     * returns flagY & 1, which is 0 and so false.
     */
    public static boolean isOfflineMode() {
        if (serverGetterMethod != null && configGetterMethod != null) {
            try {
                // flagQ and configArgCount are both 0, giving empty argument arrays for these
                // zero-parameter getters.
                Object server = serverGetterMethod.invoke(Bukkit.getServer(), new Object[flagQ]);
                YamlConfiguration config = (YamlConfiguration) configGetterMethod.invoke(server, new Object[configArgCount]);
                return !config.getBoolean(resolveString7(flagS2, keyTau ^ maskU2)) && !config.getBoolean(resolveString8(blockValueV, keyOmega)) ? (flagY & 1) != 0 : (arrayLenX & 1) != 0;
            } catch (ReflectiveOperationException e) {
                // An InvocationTargetException whose cause is UnsupportedOperationException yields
                // false (limitZ is 0) instead of an error.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return limitZ != 0;
                }
                throw new RuntimeException(resolveString9(countAa, indexAb), e);
            }
        }
        // Reached when either reflective getter is missing; attemptCount is 0, so this is false.
        return attemptCount != 0;
    }

    /**
     * The returned future completes only after the kick has run, or at once if the player is
     * already offline, so callers can chain on it from any thread.
     */
    public static CompletableFuture<Void> kickPlayer(Player player, String kickMessage) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (player.isOnline()) {
            // On the primary thread the kick runs inline; otherwise it is handed to runSync, and
            // the future completes inside that task.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(kickMessage);
                future.complete(null);
            } else {
                runSync(() -> {
                    player.kickPlayer(kickMessage);
                    future.complete(null);
                });
            }
        } else {
            future.complete(null);
        }
        return future;
    }

    /**
     * The reflective path is used only when the direct call failed at class load; otherwise the
     * Bukkit collection is returned as is.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }

        try {
            // The reflective getter returns a Player array, which SetView.of turns into the
            // Collection type; cipherSeed2 is 0, so no arguments are passed.
            return SetView.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[cipherSeed2]));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(resolveString10(denyFlag, secondFlag ^ keyH), e);
        }
    }

    public static boolean isFolia() {
        try {
            // joinChain is Integer.reverse(Integer.MIN_VALUE) = 1 and queueChain is 0, so this
            // returns the field's value, or false when the field is null.
            return foliaFlagField != null && foliaFlagField.getBoolean(null) ? (joinChain & 1) != 0 : (queueChain & 1) != 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(resolveString11(counterN, keyO ^ keyP), e);
        }
    }

    /**
     * nameUUIDFromBytes builds a type-3, MD5-based UUID, so the same decrypted prefix plus name
     * always maps to the same UUID.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes((resolveString12(indexI, keyJ ^ keyKappa) + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * asyncFlag: 8192 is 2^13, 173 & 31 is 13, so the right shift gives 1; ~173+1 is -173, and
     * -173 & 31 is 19, so 2^13 << 19 overflows to 0; the OR is 1, passing true.
     */
    public static void runAsync(Runnable runnable) {
        scheduler.getConfigHandlerImpl().execute(asyncFlag != 0, runnable);
    }

    /**
     * decodedCache is Integer.reverse(Integer.MIN_VALUE) = 1, so this passes true to executeTask.
     */
    public static void runSyncConsumer(Consumer<Task> consumer) {
        scheduler.getConfigHandlerImpl().executeTask(decodedCache != 0, consumer);
    }

    /**
     * Unchecked cast of the type parameter lets a checked throwable escape undeclared; the
     * RuntimeException return type lets callers write throw rethrowUnchecked(x) so the compiler
     * sees no fall-through.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both tables must exist before initStrings and any resolveString call; each holds 13
        // entries, since partsExpected is (52 >>> 2) | (52 << 30) = 13 | 0 and indexOne is
        // Integer.reverse(0xB0000000) = 13.
        decryptedStrings = new String[partsExpected];
        encryptedStrings = new String[indexOne];
        initStrings();

        Method gop = null;
        try {
            // Probes the normal API only; a thrown error is the signal to look up the reflective
            // getter instead.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable e) {
            try {
                // cutoffTimeLow is 0, so this looks up a zero-parameter method on Server.
                gop = Server.class.getMethod(resolveString0(indexAf, maskG ^ cutoffTimeHigh), new Class[cutoffTimeLow]);
            } catch (Throwable e1) {
                // If the fallback lookup also fails, class initialization fails, so no helper in
                // this class becomes usable.
                throw new UnsupportedOperationException(resolveString1(joinAllowedFlag, joinBlockedFlag ^ flagAl), e1);
            }
        }
        onlinePlayersMethod = gop;

        Method gsm = null;
        Method gcm = null;
        try {
            // Failures here are swallowed, so gsm may be set while gcm stays null; isOfflineMode
            // checks both before using either.
            Class<?> mc = Class.forName(resolveString2(addressLimit, flagAn ^ cacheSize));
            gsm = Server.class.getMethod(resolveString3(argCount, divisorThreshold ^ divisorAr), new Class[digitsDecimal]);
            gcm = mc.getMethod(resolveString4(idx, arrayLengthAu ^ writeOffset), new Class[configGetterParamCount]);
        } catch (ReflectiveOperationException ignored) {
        }

        serverGetterMethod = gsm;
        configGetterMethod = gcm;

        Field foliaFlag;
        try {
            // hashMask works out to -1 (the two shifted halves cover all 32 bits), so the index
            // passes through unchanged.
            foliaFlag = Class.forName(resolveString6(hashIndex & hashMask, pingCountLimit)).getField(resolveString5(joinRetryCount, blockOffsetA));
        } catch (ReflectiveOperationException e) {
            foliaFlag = null;
        }
        foliaFlagField = foliaFlag;
    }

    /**
     * Per-slot memo of a linked value or of the LinkageError that linking raised; slot 1 holds the
     * bootstrap handle and slots 0 and 2 to 13 hold the call sites for resolveString0 to
     * resolveString12.
     */
    private static final class CallSiteCache {
        /**
         * Fourteen slots, one per resolveString method plus the bootstrap handle; a slot is
         * written at most once.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * params are lookup, name and type, in that order; params[2] is the type the site's target
         * must already have.
         */
        static Object createSite(MethodHandle bootstrap, Object... params) {
            try {
                Object result = bootstrap.invokeWithArguments(params);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, because
                // invokeExact at the call sites would fail on any mismatch.
                if (!((CallSite) result).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                // Errors, including LinkageError, pass through unchanged; every other throwable is
                // wrapped as BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cached error is rethrown on every access, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap that yields a constant and passes its result through an identity handle
         * of type params[2], which checks that the value fits that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... params) {
            try {
                // The bootstrap must take a Lookup first and at least one more argument, or it is
                // rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) params[2]).invoke(bootstrap.invokeWithArguments(params));
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static CallSiteCache store(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses the race
            // gets the winner's entry from the following get.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error kind follows the exception
         * type, with IncompatibleClassChangeError as the default when no check matches.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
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
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same undeclared-throw idiom as rethrowUnchecked, used so errors raised by invokeExact
         * reach the callers unwrapped.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links slot 0 on first use, then calls the site's target with (index, seed); a linking
     * failure is cached and rethrown on this and every later call.
     */
    private static String resolveString0(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // The String cast and the (int, long) argument types are part of the invokeExact
            // signature, and they match stringCallType exactly.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Looks up this class's static bootstrap with the (Lookup, String, MethodType)Object shape
     * once, storing either the handle or the converted lookup error in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache site = CallSiteCache.cells.get(1);
        if (site == null) {
            try {
                // A reflective failure is converted to its LinkageError form, so callers see the
                // same error kinds as from other linking failures.
                site = CallSiteCache.store(1, MethodHandles.lookup().findStatic(ServerCompat.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                site = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                site = CallSiteCache.store(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed; otherwise returns the shared handle.
        return (MethodHandle) site.get();
    }

    /**
     * Matches the bootstrap method's parameters and Object return, which findStatic requires
     * exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The (int, long)String type that every resolveString site must have for invokeExact to
     * succeed.
     */
    private static MethodType stringCallType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same lazy link and invoke as resolveString0, using slot 2.
     */
    private static String resolveString1(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 3; used at load time for the class name passed to Class.forName.
     */
    private static String resolveString2(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static String resolveString3(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 5.
     */
    private static String resolveString4(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteCache.store(5, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 6.
     */
    private static String resolveString5(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteCache.store(6, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 7.
     */
    private static String resolveString6(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteCache.store(7, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 8; its result is the first config key read by isOfflineMode.
     */
    private static String resolveString7(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteCache.store(8, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 9.
     */
    private static String resolveString8(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteCache.store(9, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 10.
     */
    private static String resolveString9(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(10);
        if (site == null) {
            try {
                site = CallSiteCache.store(10, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 11.
     */
    private static String resolveString10(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteCache.store(11, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 12.
     */
    private static String resolveString11(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(12);
        if (site == null) {
            try {
                site = CallSiteCache.store(12, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 13; its result prefixes the name hashed by offlineUuid.
     */
    private static String resolveString12(int arg0, long arg1) {
        CallSiteCache site = CallSiteCache.cells.get(13);
        if (site == null) {
            try {
                site = CallSiteCache.store(13, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteCache.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrow(throwable);
        }
    }
}
