/*
 * Static helpers for a Bukkit plugin: listing online players, turning a name into a name-based
 * UUID, kicking players from the primary thread, reading two server settings and a static boolean
 * field, and handing tasks to the loader's scheduler. Server members looked up by name are
 * resolved by reflection once in the static initializer, and the public methods later take a
 * direct or reflective path depending on whether those handles ended up null. Lookup names and
 * error messages come from the linkedString methods, which link lazily through method handles
 * cached in CallSiteCache and end in a(), which decrypts and caches entries of encodedStrings.
 * setLoader must run before any dispatch call, and before any kickPlayer call made off the primary
 * thread.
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

public class BukkitUtils {
    /**
     * The int fields below are set once in the static block and are used either as the int
     * argument of a linkedString call or as flags, tested with != 0 or by their low bit.
     */
    private static int uuidSaltInt;
    private static int hasFlagTrue;
    private static int stringCacheSize;
    private static int legacyValue;
    private static int intConstC;
    private static int intConstD;
    private static int bootstrapKeyInt;
    private static int maskA;
    private static int consumerFlag;
    private static int maskD;
    private static int maskC;
    private static int noArgCount;
    private static int maskB;
    private static int maskE;
    private static int encodedCount;
    private static int maskF;
    private static int trueFlag;
    private static int maskH;
    private static int intConstE;
    private static int maskG;
    private static int scheduleFlagSync;
    private static int configFalseValue;
    private static int zeroCountA;
    private static int maskL;
    private static int configTrueValue;
    private static int zeroCountC;
    private static int maskJ;
    private static int runnableFlagAsync;
    private static int zeroCountB;
    /**
     * Stays null when the direct getOnlinePlayers call works; getOnlinePlayers2 uses that null to
     * pick the direct path.
     */
    private static final Method onlinePlayersMethod;
    private static int falseFlag;
    private static int runnableFlag;
    private static int maskI;
    private static int maskK;
    private static int maskN;
    /**
     * The long fields are passed to linkedString calls either alone or XOR-ed in pairs to form the
     * long argument that a() turns into a cipher key.
     */
    private static long uuidSaltLong;
    private static long uuidSaltKey;
    private static long keyLongH;
    private static long keyLongI;
    private static long keyLongJ;
    private static long keyLongK;
    private static long keyLongO;
    private static long keyLongM;
    private static long keyLongL;
    private static long keyLongP;
    private static long keyLongQ;
    private static long keyLongR;
    private static long desKeyLong;
    private static long secretLongA;
    /**
     * Set only if the class lookup and this getMethod both succeed; isConfigEnabled needs it and
     * getConfigMethod to be non-null.
     */
    private static final Method getServerMethod;
    private static long keyLongC;
    private static long keyLongD;
    private static long keyLongE;
    private static long keyLongF;
    private static long keyLongS;
    private static long keyLongG;
    private static long keyLongN;
    /**
     * Public field read statically by isFlagSet; null when the class or field cannot be found.
     */
    private static final Field experimentalField;
    private static final Method getConfigMethod;
    /**
     * Per-index cache of decrypted text filled by a(); an entry is decrypted once and then
     * returned as is.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext slots filled by initStrings and read by a() at the same index.
     */
    private static String[] encodedStrings;
    /**
     * Set by setLoader; every dispatch method dereferences it, so calling one before setLoader
     * throws NullPointerException.
     */
    private static AntiBotLoader scheduler;

    static {
        // Expressions of the form x >>> n | x << -n rotate x right by n mod 32 (like
        // Integer.rotateRight); ~n + 1 equals -n and & ~0 leaves the value unchanged. For example,
        // 4 rotated right by 34 is 4 rotated right by 2, which is 1.
        consumerFlag = Integer.reverse(0);
        runnableFlagAsync = Integer.reverse(0);
        scheduleFlagSync = (2048 >>> 107 | 2048 << -107) & ~0;
        runnableFlag = Integer.reverse(Integer.MIN_VALUE);
        noArgCount = Integer.reverse(0);
        maskH = (0 >>> 101 | 0 << -101) & ~0;
        maskF = (-1 >>> 209 | -1 << -209) & ~0;
        uuidSaltLong = Long.reverse(2235030427026448030L);
        uuidSaltInt = (4194304 >>> 118 | 4194304 << ~118 + 1) & ~0;
        uuidSaltKey = Long.reverse(2235030427026448030L);
        hasFlagTrue = Integer.reverse(Integer.MIN_VALUE);
        falseFlag = Integer.reverse(0);
        maskL = Integer.reverse(1073741824);
        keyLongP = Long.reverse(-214927770263101794L);
        keyLongL = Long.reverse(-2161727821137838080L);
        zeroCountC = (0 >>> 78 | 0 << -78) & ~0;
        zeroCountB = 0 >>> 132 | 0 << -132;
        maskC = Integer.reverse(-1073741824);
        keyLongK = Long.reverse(-214927770263101794L);
        secretLongA = Long.reverse(-2161727821137838080L);
        maskI = Integer.reverse(536870912);
        maskE = Integer.reverse(-1);
        keyLongS = Long.reverse(2235030427026448030L);
        trueFlag = 16 >>> 196 | 16 << ~196 + 1;
        configTrueValue = 0 >>> 186 | 0 << ~186 + 1;
        legacyValue = Integer.reverse(0);
        maskG = Integer.reverse(-1610612736);
        keyLongR = Long.reverse(2235030427026448030L);
        configFalseValue = Integer.reverse(0);
        encodedCount = Integer.reverse(-1342177280);
        stringCacheSize = 1073741827 >>> 190 | 1073741827 << -190;
        maskD = (12582912 >>> 181 | 12582912 << ~181 + 1) & ~0;
        keyLongH = Long.reverse(-214927770263101794L);
        keyLongG = Long.reverse(-2161727821137838080L);
        intConstE = 0 >>> 88 | 0 << ~88 + 1;
        bootstrapKeyInt = (14 >>> 225 | 14 << -225) & ~0;
        keyLongQ = Long.reverse(-214927770263101794L);
        keyLongO = Long.reverse(-2161727821137838080L);
        maskB = (1 >>> 93 | 1 << -93) & ~0;
        keyLongE = Long.reverse(-214927770263101794L);
        keyLongD = Long.reverse(-2161727821137838080L);
        maskA = Integer.reverse(-1879048192);
        maskK = Integer.reverse(-1);
        keyLongF = Long.reverse(2235030427026448030L);
        intConstD = (0 >>> 219 | 0 << ~219 + 1) & ~0;
        intConstC = Integer.reverse(1342177280);
        keyLongI = Long.reverse(2235030427026448030L);
        zeroCountA = Integer.reverse(0);
        maskN = Integer.reverse(-805306368);
        keyLongN = Long.reverse(-214927770263101794L);
        keyLongM = Long.reverse(-2161727821137838080L);
        maskJ = (805306368 >>> 90 | 805306368 << ~90 + 1) & ~0;
        keyLongC = Long.reverse(-214927770263101794L);
        keyLongJ = Long.reverse(-2161727821137838080L);
        // The arrays must exist before initStrings writes encodedStrings and before any
        // linkedString call reaches a(), which reads both arrays.
        decryptedCache = new String[encodedCount];
        encodedStrings = new String[stringCacheSize];
        // Must run before the first linkedString call below, because those calls decrypt from
        // encodedStrings.
        initStrings();
        Method tempOnlinePlayersMethod = null;
        try {
            // A direct call is tried first; only if it throws anything is the method looked up by
            // reflection instead.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable t) {
            // The direct call failed, so resolve the server method reflectively
            try {
                tempOnlinePlayersMethod = Server.class.getMethod(linkedString0(maskD, keyLongH ^ keyLongG), new Class[intConstE]);
            } catch (Throwable t2) {
                // If the reflective lookup also fails, this exception aborts class initialization,
                // so later uses of BukkitUtils fail with an initialization error.
                throw new UnsupportedOperationException(linkedString1(bootstrapKeyInt, keyLongQ ^ keyLongO), t2);
            }
        }
        onlinePlayersMethod = tempOnlinePlayersMethod;
        Method tempGetServerMethod = null;
        Method tempGetConfigMethod = null;
        try {
            // Any reflective failure here is swallowed, leaving whichever handles were not yet
            // assigned as null; for example, if only the last getMethod fails, getServerMethod is
            // set but getConfigMethod stays null.
            Class<?> clazz = Class.forName(linkedString2(maskB, keyLongE ^ keyLongD));
            tempGetServerMethod = Server.class.getMethod(linkedString3(maskA & maskK, keyLongF), new Class[intConstD]);
            tempGetConfigMethod = clazz.getMethod(linkedString4(intConstC, keyLongI), new Class[zeroCountA]);
        } catch (ReflectiveOperationException e3) {
        }
        getServerMethod = tempGetServerMethod;
        getConfigMethod = tempGetConfigMethod;
        Field tempExperimentalField;
        try {
            // getField only finds public fields; any failure leaves the field handle null rather
            // than failing initialization.
            tempExperimentalField = Class.forName(linkedString6(maskN, keyLongN ^ keyLongM)).getField(linkedString5(maskJ, keyLongC ^ keyLongJ));
        } catch (ReflectiveOperationException e4) {
            tempExperimentalField = null;
        }
        experimentalField = tempExperimentalField;
    }

    private static void initStrings() {
        try {
            // The key long is XOR-ed with a constant and split into bytes the same way a() does
            // it.
            desKeyLong = 8753758075740364991L;
            long tmp = desKeyLong ^ 0x9d3061c4183444a5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactorySecret = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Big-endian split: byte i is bits 63-8i down to 56-8i, so a tmp of 0x0102030405060708
            // gives bytes 01 02 03 04 05 06 07 08.
            byte[] keyBytesS = new byte[8];
            keyBytesS[0] = (byte) (tmp >>> 56);
            for (int iS = 1; iS < 8; iS++)
                keyBytesS[iS] = (byte) (tmp << iS * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the first 8 bytes of the array as the
            // key.
            cipher.init(2, keyFactorySecret.generateSecret(new DESKeySpec(keyBytesS)), new IvParameterSpec(new byte[8]));
        } catch (Throwable tTh) {
            // Any failure, checked or not, is thrown unchecked through rethrow and aborts class
            // initialization.
            throw rethrow(tTh);
        }
        int substitution = 1;
        for (int i = 0; i < substitution; i++) {
            int iV = i;
            switch (iV) {
                case 0:
                    // Each slot a() is later asked for must be filled here, since a()
                    // Base64-decodes encodedStrings[key] without a null check.
                    encodedStrings[0] = ProtocolStrings.decode("", (byte)103, 68);
                    encodedStrings[1] = StringDecoderC.unscramble("", (byte)103, 70);
                    encodedStrings[2] = Cipher6.unmask("", (byte)103, 67);
                    encodedStrings[3] = ByteStringDecoder.decode("", (byte)103, 68);
                    encodedStrings[4] = StringDecoderB.expand("", (byte)103, 65);
                    encodedStrings[5] = ByteStringDecoder.unpack("", (byte)103, 66);
                    encodedStrings[6] = StringDecoderD.unscramble("", (byte)103, 70);
                    encodedStrings[7] = DescriptorDecoder.unscramble("", (byte)103, 70);
                    encodedStrings[8] = StringDecoderA4.unscramble("", (byte)103, 70);
                    encodedStrings[9] = StringDecoderE.unpack("", (byte)103, 66);
                    encodedStrings[10] = DescriptorDecoder.unscramble("", (byte)103, 70);
                    encodedStrings[11] = DebugMessages.unscramble("", (byte)103, 70);
                    encodedStrings[12] = DebugMessages.expand("", (byte)103, 65);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderH2.decode("", (byte)103, 68);
                    encodedStrings[1] = StringDecoderH2.unscramble("", (byte)103, 70);
                    encodedStrings[2] = StringDecoderD2.decode("", (byte)103, 68);
                    encodedStrings[3] = StringDecoderG.expand("", (byte)103, 65);
                    encodedStrings[4] = DescriptorDecoder.unpack("", (byte)103, 66);
                    encodedStrings[5] = StringDecoderG.unmask("", (byte)103, 67);
                    encodedStrings[6] = StringDecoder2.decode("", (byte)103, 68);
                    encodedStrings[7] = Cipher6.expand("", (byte)103, 65);
                    encodedStrings[8] = StringDecoderA4.decipher("", (byte)103, 69);
                    encodedStrings[9] = StringDecoderD.decode("", (byte)103, 68);
                    encodedStrings[10] = StringDecoderK.decode("", (byte)103, 68);
                    encodedStrings[11] = StringDecoderH2.unscramble("", (byte)103, 70);
                    encodedStrings[12] = StringDecoderH2.decode("", (byte)103, 68);
                    break;
                case 2:
                    encodedStrings[0] = ByteStringDecoder.expand("", (byte)103, 65);
                    break;
                case 4:
                    encodedStrings[0] = DescriptorDecoder.decipher("", (byte)103, 69);
                    break;
            }
        }
    }

    /**
     * Throws any Throwable without declaring it: the unchecked cast to T is erased, so checked
     * exceptions pass through. The RuntimeException return type lets callers write throw
     * rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable tTh) throws T {
        throw (T) tTh;
    }

    /**
     * Returns a flag derived from two boolean keys of the server configuration, reached by calling
     * getServerMethod on the Bukkit server and getConfigMethod on its result.
     */
    public static boolean isConfigEnabled() {
        if (getServerMethod != null && getConfigMethod != null) {
            try {
                Object server = getServerMethod.invoke(Bukkit.getServer(), new Object[zeroCountC]);
                YamlConfiguration serverConfiguration = (YamlConfiguration) getConfigMethod.invoke(server, new Object[zeroCountB]);
                // If neither key is true the low bit of configTrueValue is returned, otherwise the
                // low bit of trueFlag; the cast throws ClassCastException, not caught here, if the
                // result is not a YamlConfiguration.
                return !serverConfiguration.getBoolean(linkedString8(maskC, keyLongK ^ secretLongA)) && !serverConfiguration.getBoolean(linkedString9(maskI & maskE, keyLongS)) ? (configTrueValue & 1) != 0 : (trueFlag & 1) != 0;
            } catch (ReflectiveOperationException e) {
                // A reflective call that failed inside the target with
                // UnsupportedOperationException arrives as an exception whose cause is that
                // exception; this case yields legacyValue instead of an error.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return legacyValue != 0;
                }
                throw new RuntimeException(linkedString10(maskG, keyLongR), e);
            }
        }
        // Reached when either reflective handle could not be resolved at class load.
        return configFalseValue != 0;
    }

    /**
     * Returns the server's online players, through the normal API when the direct call worked at
     * class load, or via the reflectively found method, which returns an array wrapped by
     * DelegatingSet.of.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }
        try {
            return DelegatingSet.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[noArgCount]));
        } catch (ReflectiveOperationException e) {
            // Failures of the reflective call, including exceptions thrown inside the target, are
            // wrapped in a RuntimeException with the original as cause.
            throw new RuntimeException(linkedString11(maskH & maskF, uuidSaltLong), e);
        }
    }

    /**
     * Builds a type 3 (MD5, name-based) UUID from a fixed prefix plus str encoded as UTF-8, so the
     * same str always yields the same UUID; a null str is appended as the text "null".
     */
    public static UUID offlineUuid(String str) {
        return UUID.nameUUIDFromBytes((linkedString7(uuidSaltInt, uuidSaltKey) + str).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a future that completes once the kick has run: at once for offline players,
     * synchronously on the primary thread, or later from a task handed to dispatchRunnableAsync.
     * An exception from kickPlayer leaves the future incomplete in the scheduled case.
     */
    public static CompletableFuture<Void> kickPlayer(final Player player, final String str) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        if (player.isOnline()) {
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(str);
                completableFuture.complete(null);
            } else {
                // Bukkit player methods are called from the primary thread, so off-thread callers
                // defer the kick to the scheduler and complete the future inside the task.
                dispatchRunnableAsync(() -> {
                    player.kickPlayer(str);
                    completableFuture.complete(null);
                });
            }
        } else {
            completableFuture.complete(null);
        }
        return completableFuture;
    }

    public static void dispatchConsumer(Consumer<Verifiable> consumer) {
        // The boolean passed to runWith comes from consumerFlag being non-zero; its meaning is
        // defined by the loader's getConfig2 object.
        scheduler.getConfig2().runWith(consumerFlag != 0, consumer);
    }

    public static void dispatchConsumerSync(Consumer<Verifiable> consumer) {
        // Same as dispatchConsumer but passes scheduleFlagSync != 0 as the boolean.
        scheduler.getConfig2().runWith(scheduleFlagSync != 0, consumer);
    }

    /**
     * Link-time factory with the (Lookup, String, MethodType) shape that bootstrapHandle looks up:
     * finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BukkitUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decode("", (byte)119, 68), BukkitUtils.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type in the
            // message.
            throw new RuntimeException(StringDecoderG.expand("", (byte)119, 65) + str + StringDecoderD.decipher("", (byte)119, 69) + methodType.toString(), e);
        }
    }

    public static void dispatchRunnableAsync(Runnable runnable) {
        // Passes runnableFlagAsync != 0 to runTask; kickPlayer relies on this method for
        // off-thread kicks.
        scheduler.getConfig2().runTask(runnableFlagAsync != 0, runnable);
    }

    /**
     * Reads the static boolean field resolved at class load; a missing field or a false value both
     * give the low bit of falseFlag, a true value gives the low bit of hasFlagTrue.
     */
    public static boolean isFlagSet() {
        boolean z;
        try {
            if (experimentalField != null && experimentalField.getBoolean(null)) {
                z = (hasFlagTrue & 1) != 0;
                return z;
            }
            z = (falseFlag & 1) != 0;
            return z;
        } catch (ReflectiveOperationException e) {
            // getBoolean can throw IllegalAccessException, which is wrapped in a RuntimeException.
            throw new RuntimeException(linkedString12(maskL, keyLongP ^ keyLongL), e);
        }
    }

    public static void dispatchRunnable(Runnable runnable) {
        // Like dispatchRunnableAsync but passes runnableFlag != 0 to runTask.
        scheduler.getConfig2().runTask(runnableFlag != 0, runnable);
    }

    /**
     * Resolves the bootstrap method handle once and stores it in cell 1; lookup failures are
     * turned into a LinkageError and stored too, so every later call rethrows the same error
     * rather than retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSite = CallSiteCache.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BukkitUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationExceptionTh) {
                callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationExceptionTh));
            } catch (LinkageError linkageErrorTh) {
                callSite = CallSiteCache.keep(1, null, linkageErrorTh);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapType() {
        // Shape of a link-time factory: (Lookup, String, MethodType) returning Object, matching
        // the bootstrap method above.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Holds the outcome of a one-time link step, either a value or the LinkageError it failed
     * with, in shared slots indexed by call site; slot 1 holds the bootstrap handle and slots 0
     * and 2 to 13 hold one CallSite per linkedString method.
     */
    private final static class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race the first stored
         * entry wins and every caller gets that entry back.
         */
        static CallSiteCache keep(int i, Object obj, LinkageError linkageError) {
            CallSiteCache cached = new CallSiteCache(obj, linkageError);
            cells.compareAndSet(i, null, cached);
            return cells.get(i);
        }

        /**
         * Replays a stored failure on each access, making a failed link permanent for that slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals the requested type in specs[2]; this check is what lets callers
         * use invokeExact safely. Errors pass through unchanged and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... specs) {
            try {
                Object result = bootstrap.invokeWithArguments(specs);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(specs[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Variant that treats the bootstrap result as a constant: it needs at least two parameters
         * with Lookup first, and passes the result through an identity handle for the class in
         * specs[2], which rejects a value of the wrong class.
         */
        static Object constant(MethodHandle bootstrap, Object... specs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) specs[2]).invoke(bootstrap.invokeWithArguments(specs));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as is, otherwise NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException becomes
         * IllegalAccessError, and any other becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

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
            // The underlying cause is kept if there is one, else the exception itself; for
            // example, a NoSuchMethodException with no cause yields a NoSuchMethodError caused by
            // that exception.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as BukkitUtils.rethrow, used by the linkedString methods to pass
         * on whatever the linked target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    public static void setLoader(AntiBotLoader bukkitPlugin) {
        scheduler = bukkitPlugin;
    }

    private static MethodType stringLinkType() {
        // Must match what the linkedString methods pass to invokeExact, an int and a long
        // returning String, or the exact invocation fails.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    // Resolved by name ("a") from the bootstrap method, so the name must stay
    private static String a(int key, long encodedIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key is the caller's long XOR-ed with two constants; the int only selects the
        // cache and ciphertext slot, so an index outside both arrays throws
        // ArrayIndexOutOfBoundsException.
        long keyLong = encodedIndex ^ 0x47L ^ 0x9d3061c4183444a5L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // text without using the key.
        if (decryptedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ProtocolStrings.unscramble("", (byte)92, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            // Same big-endian byte split as in initStrings.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8; a null or malformed slot
            // makes this throw before the cache is written, so the next call tries again.
            decryptedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }
        return decryptedCache[key];
    }

    /**
     * Links the slot-0 call site on first use and then calls its target with the two arguments;
     * the same pattern repeats in every linkedString method with its own slot, so each method
     * links at most once and a link failure is cached and rethrown on every call.
     */
    private static String linkedString0(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String to match the target's type
            // exactly; site() checked this when linking.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            // Exceptions from the target, including checked ones, propagate unchanged through
            // pass.
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString1(int fieldIndex, long obfuscatedKey) {
        // Slot 2; slot 1 is taken by the bootstrap handle.
        CallSiteCache c = CallSiteCache.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString2(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString3(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString4(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(5);
        if (c == null) {
            try {
                c = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString5(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(6);
        if (c == null) {
            try {
                c = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString6(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(7);
        if (c == null) {
            try {
                c = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Slot 8 supplies the UUID prefix used by offlineUuid.
     */
    private static String linkedString7(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(8);
        if (c == null) {
            try {
                c = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Slot 9 supplies the first configuration key read by isConfigEnabled.
     */
    private static String linkedString8(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(9);
        if (c == null) {
            try {
                c = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Slot 10 supplies the second configuration key read by isConfigEnabled.
     */
    private static String linkedString9(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(10);
        if (c == null) {
            try {
                c = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString10(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(11);
        if (c == null) {
            try {
                c = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    private static String linkedString11(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(12);
        if (c == null) {
            try {
                c = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Slot 13, the last of the fourteen cells, supplies the error message used by isFlagSet.
     */
    private static String linkedString12(int fieldIndex, long obfuscatedKey) {
        CallSiteCache c = CallSiteCache.cells.get(13);
        if (c == null) {
            try {
                c = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError error) {
                c = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(fieldIndex, obfuscatedKey);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }
}
