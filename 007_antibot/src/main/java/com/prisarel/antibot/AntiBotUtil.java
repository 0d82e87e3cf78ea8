/*
 * Static helpers for a Bukkit plugin: a name-based offline UUID, the online player collection,
 * kicking a player from any thread, handing tasks to a dispatcher, and reading two boolean
 * settings and a static flag through reflection. The static initializer first fills a table of
 * Base64 ciphertexts, then resolves the reflective targets whose class, method and field names
 * come from that table, keeping Method and Field handles or null when a lookup fails. Each name is
 * fetched through a private accessor that lazily links a MutableCallSite to the decryptor a(int,
 * long) and memoizes it, or its linkage error, in a shared AtomicReferenceArray slot. Decrypted
 * strings are cached by index, so later calls reuse them. setDispatcher must be called before any
 * dispatch method, and before kickPlayer runs off the primary thread.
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
 * Every member is static; the static initializer runs once on first use and, if no online-player
 * method can be found, throws and leaves the class unusable.
 */
public class AntiBotUtil {

    /**
     * Legacy Server method used by onlinePlayers(); stays null when the direct getOnlinePlayers()
     * call succeeds during initialization.
     */
    private static final Method onlinePlayersMethod;
    /**
     * Server getter whose result is passed to configGetter; it can be non-null while configGetter
     * is null if the lookup sequence stopped after it.
     */
    private static final Method serverConfigGetter;
    /**
     * Getter invoked on the object returned by serverConfigGetter; its result is cast to
     * YamlConfiguration in isProtectionEnabled().
     */
    private static final Method configGetter;
    /**
     * Public field read with a null receiver by isReflectedFlagSet(); null when its class or the
     * field cannot be found.
     */
    private static final Field reflectedFlagField;
    /**
     * Fixed once in the static initializer from a single reflective probe on Bukkit.
     */
    private static final boolean paperAvailable;
    /**
     * Plain-text cache filled lazily by a(int, long), parallel to encodedStrings; a null slot
     * means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by initEncodedStrings(); the position in this array is the same
     * key the accessors pass to a(int, long).
     */
    private static String[] encodedStrings;
    /**
     * Task dispatcher installed by setDispatcher(); the static initializer never sets it, so it is
     * null until that call and the dispatch methods throw NullPointerException before then.
     */
    private static BukkitBootstrap dispatcher;
    /**
     * Seed from which initEncodedStrings() derives its eight-byte key.
     */
    private static long encodedKeySeed;

    /**
     * Integer.reverse(0) is 0, so this flag reads as false in dispatchConsumerSafe().
     */
    private static int syncConsumerFlag = Integer.reverse(0);
    private static int runnableFlag;
    private static int asyncConsumerFlag;
    private static int asyncRunnableFlag;
    private static int onlinePlayersArgCount;
    /**
     * The index, seed and mask fields from here on are set in the static initializer and passed to
     * the string accessors; the int masks combine with an index by AND, and the long masks combine
     * with a seed by XOR.
     */
    private static int onlinePlayersErrorIndex;
    private static long onlinePlayersErrorSeed;
    private static long onlinePlayersErrorMask;
    private static int uuidPrefixIndex;
    private static int uuidPrefixMask;
    private static long uuidPrefixSeed;
    private static int fieldTrueFlag;
    private static int fieldFalseFlag;
    private static int flagErrorIndex;
    private static int flagErrorMask;
    private static long flagErrorSeed;
    private static int serverConfigArgCount;
    private static int configArgCount;
    private static int firstKeyIndex;
    private static int firstKeyMask;
    private static long firstKeySeed;
    private static int secondKeyIndex;
    private static int secondKeyMask;
    private static long secondKeySeed;
    private static int configTrueFlag;
    private static int configFalseFlag;
    private static int unsupportedFallback;
    private static int configErrorIndex;
    private static long configErrorSeed;
    private static int fallbackEnabled;
    private static int decodedCount;
    private static int encodedCount;
    private static int probeNameIndex;
    private static long probeNameSeed;
    private static long probeNameMask;
    private static int probeParamCount;
    private static int paperTrueFlag;
    private static int paperUnavailableFlag;
    private static int legacyPlayersIndex;
    private static long legacyPlayersSeed;
    private static long legacyPlayersMask;
    private static int legacyPlayersParamCount;
    private static int unsupportedMessageIndex;
    private static int unsupportedMessageMask;
    private static long unsupportedMessageSeed;
    private static int holderClassIndex;
    private static long holderClassSeed;
    private static int serverConfigNameIndex;
    private static int serverConfigNameMask;
    private static long serverConfigNameSeed;
    private static int serverConfigParamCount;
    private static int configNameIndex;
    private static long configNameSeed;
    private static int configParamCount;
    private static int flagClassIndex;
    private static long flagClassSeed;
    private static int flagFieldIndex;
    private static long flagFieldSeed;
    private static long flagFieldMask;

    static {
        // Each expression of the form x >>> n | x << -n (written also as ~n + 1, which equals -n)
        // rotates x right by n mod 32, because Java masks int shift counts to five bits; rotating
        // 0 gives 0, so runnableFlag is 0.
        runnableFlag = 0 >>> 29 | 0 << ~29 + 1;
        // Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1, so both
        // asynchronous flags are true when tested for non-zero.
        asyncConsumerFlag = Integer.reverse(Integer.MIN_VALUE);
        asyncRunnableFlag = Integer.reverse(Integer.MIN_VALUE);
        onlinePlayersArgCount = 0 >>> 20 | 0 << ~20 + 1;
        onlinePlayersErrorIndex = Integer.reverse(0);
        onlinePlayersErrorSeed = Long.reverse(-4979142629718525185L);
        onlinePlayersErrorMask = Long.reverse(6341068275337658368L);
        uuidPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 by any amount gives -1, so ANDing uuidPrefixIndex with this mask leaves it
        // unchanged; the Integer.reverse(-1) masks below are -1 for the same reason.
        uuidPrefixMask = -1 >>> 60 | -1 << ~60 + 1;
        uuidPrefixSeed = Long.reverse(-2096838868201407745L);
        // 65536 is 2^16 and 112 mod 32 is 16, so the right rotation yields 1; the trailing & ~0
        // ANDs with -1 and changes nothing, so fieldTrueFlag is 1.
        fieldTrueFlag = (65536 >>> 112 | 65536 << ~112 + 1) & ~0;
        fieldFalseFlag = 0 >>> 242 | 0 << ~242 + 1;
        flagErrorIndex = 128 >>> 102 | 128 << -102;
        flagErrorMask = -1 >>> 63 | -1 << ~63 + 1;
        flagErrorSeed = Long.reverse(-2096838868201407745L);
        serverConfigArgCount = 0 >>> 62 | 0 << -62;
        configArgCount = (0 >>> 214 | 0 << ~214 + 1) & ~0;
        firstKeyIndex = 3145728 >>> 148 | 3145728 << ~148 + 1;
        firstKeyMask = Integer.reverse(-1);
        firstKeySeed = Long.reverse(-2096838868201407745L);
        secondKeyIndex = 8192 >>> 75 | 8192 << -75;
        secondKeyMask = Integer.reverse(-1);
        secondKeySeed = Long.reverse(-2096838868201407745L);
        configTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        configFalseFlag = 0 >>> 8 | 0 << ~8 + 1;
        unsupportedFallback = Integer.reverse(0);
        configErrorIndex = 640 >>> 199 | 640 << -199;
        configErrorSeed = Long.reverse(-2096838868201407745L);
        fallbackEnabled = (0 >>> 68 | 0 << -68) & ~0;
        // 29360128 is 14 times 2^21, so rotating it right by 21 gives 14, the size of the
        // plain-text cache.
        decodedCount = 29360128 >>> 21 | 29360128 << ~21 + 1;
        // 1879048192 has bits 28 to 30 set; reversing moves them to bits 3 to 1, giving 14, which
        // matches the slots 0 to 13 filled in initEncodedStrings().
        encodedCount = Integer.reverse(1879048192);
        probeNameIndex = Integer.reverse(1610612736);
        probeNameSeed = Long.reverse(-4979142629718525185L);
        probeNameMask = Long.reverse(6341068275337658368L);
        probeParamCount = Integer.reverse(0);
        paperTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        paperUnavailableFlag = 0 >>> 155 | 0 << -155;
        legacyPlayersIndex = Integer.reverse(-536870912);
        legacyPlayersSeed = Long.reverse(-4979142629718525185L);
        legacyPlayersMask = Long.reverse(6341068275337658368L);
        legacyPlayersParamCount = (0 >>> 128 | 0 << ~128 + 1) & ~0;
        unsupportedMessageIndex = (65536 >>> 205 | 65536 << -205) & ~0;
        unsupportedMessageMask = Integer.reverse(-1);
        unsupportedMessageSeed = Long.reverse(-2096838868201407745L);
        holderClassIndex = (294912 >>> 175 | 294912 << -175) & ~0;
        holderClassSeed = Long.reverse(-2096838868201407745L);
        serverConfigNameIndex = 1310720 >>> 209 | 1310720 << -209;
        serverConfigNameMask = Integer.reverse(-1);
        serverConfigNameSeed = Long.reverse(-2096838868201407745L);
        serverConfigParamCount = 0 >>> 111 | 0 << -111;
        configNameIndex = Integer.reverse(-805306368);
        configNameSeed = Long.reverse(-2096838868201407745L);
        configParamCount = Integer.reverse(0);
        flagClassIndex = (192 >>> 164 | 192 << -164) & ~0;
        flagClassSeed = Long.reverse(-2096838868201407745L);
        flagFieldIndex = (212992 >>> 78 | 212992 << -78) & ~0;
        flagFieldSeed = Long.reverse(-4979142629718525185L);
        flagFieldMask = Long.reverse(6341068275337658368L);
        // Both arrays and the ciphertext table must exist before the first accessor call in the
        // next statement, because a(int, long) reads encodedStrings and writes decodedStrings at
        // the requested index.
        AntiBotUtil.decodedStrings = new String[AntiBotUtil.decodedCount];
        AntiBotUtil.encodedStrings = new String[AntiBotUtil.encodedCount];
        initEncodedStrings();
        // A non-null result from findMethod for the decrypted name with an empty parameter list
        // (probeParamCount is 0) sets the flag; paperTrueFlag is 1 and paperUnavailableFlag is 0,
        // so the lowest bit of each yields true or false.
        paperAvailable = ReflectionUtil.findMethod(Bukkit.class, probeMethodName(probeNameIndex, probeNameSeed ^ probeNameMask),
                new Class[probeParamCount]) != null
                ? (AntiBotUtil.paperTrueFlag & 1) != 0 : (AntiBotUtil.paperUnavailableFlag & 1) != 0;

        Method localObject = null;
        try {
            // The direct call acts as a probe: if it returns, onlinePlayersMethod stays null;
            // catching Throwable also catches linkage errors such as NoSuchMethodError raised when
            // the server's method signature differs at run time.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable localObject1) {
            try {
                // Falls back to a zero-parameter Server method found by name; its result is later
                // cast to Player[] in onlinePlayers().
                localObject = Server.class.getMethod(legacyPlayersMethodName(legacyPlayersIndex, legacyPlayersSeed ^ legacyPlayersMask),
                        new Class[legacyPlayersParamCount]);
            } catch (Throwable ___3) {
                // Failing both lookups aborts the static initializer, so class initialization
                // fails and every later use of the class throws.
                throw new UnsupportedOperationException(
                        unsupportedServerMessage(unsupportedMessageIndex & unsupportedMessageMask, unsupportedMessageSeed), ___3);
            }
        }
        onlinePlayersMethod = localObject;

        Method configMethod = null;
        Method serverConfigMethod = null;
        try {
            // The holder class, then the Server getter, then the holder getter are resolved in
            // that order; a failure stops the sequence and earlier successes stay assigned.
            Class<?> holderClass = Class.forName(configHolderClassName(holderClassIndex, holderClassSeed));
            serverConfigMethod = Server.class.getMethod(serverConfigMethodName(serverConfigNameIndex & serverConfigNameMask,
                    serverConfigNameSeed), new Class[serverConfigParamCount]);
            configMethod = holderClass.getMethod(configMethodName(configNameIndex, configNameSeed), new Class[configParamCount]);
        } catch (ReflectiveOperationException e) {
            // Both getters stay null when the lookup fails
        }
        serverConfigGetter = serverConfigMethod;
        configGetter = configMethod;

        Field field;
        try {
            // getField finds only public fields, inherited ones included; a missing class or field
            // leaves the field null, which isReflectedFlagSet() reports as false.
            field = Class.forName(flagClassName(flagClassIndex, flagClassSeed))
                    .getField(flagFieldName(flagFieldIndex, flagFieldSeed ^ flagFieldMask));
        } catch (ReflectiveOperationException e) {
            field = null;
        }
        reflectedFlagField = field;
    }

    public static UUID offlineUuid(String playerName) {
        // The decrypted prefix is prepended and the UTF-8 bytes go to UUID.nameUUIDFromBytes,
        // which builds a version 3 MD5 UUID; the same name always gives the same UUID, and names
        // differing only in case give different ones.
        String str = uuidPrefix(uuidPrefixIndex & uuidPrefixMask, uuidPrefixSeed) + playerName;
        return UUID.nameUUIDFromBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    public static Collection<? extends Player> onlinePlayers() {
        // Null means the direct API worked during initialization, so its collection is returned as
        // is.
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }
        try {
            // The legacy method is invoked with an empty argument array (onlinePlayersArgCount is
            // 0) and its array result is wrapped by ReadOnlySet.of before returning.
            return ReadOnlySet.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(),
                    new Object[AntiBotUtil.onlinePlayersArgCount]));
        } catch (ReflectiveOperationException e) {
            // Access or invocation failures are wrapped with a decrypted message, keeping the
            // reflective exception as the cause.
            throw new RuntimeException(onlinePlayersErrorMessage(onlinePlayersErrorIndex,
                    onlinePlayersErrorSeed ^ onlinePlayersErrorMask), e);
        }
    }

    public static CompletableFuture<Void> kickPlayer(Player player, String reason) {
        // The returned future completes with null once the kick has been issued, or immediately
        // when the player is already offline.
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!player.isOnline()) {
            future.complete(null);
        } else if (Bukkit.getServer().isPrimaryThread()) {
            player.kickPlayer(reason);
            future.complete(null);
        } else {
            dispatchRunnableSafe(() -> {
                player.kickPlayer(reason);
                future.complete(null);
            });
        }
        return future;
    }

    public static void dispatchRunnableSafe(Runnable runnable) {
        // The four dispatch methods differ only in the boolean given to createSession and in
        // passing a Runnable or a Consumer; runnableFlag and syncConsumerFlag are 0, giving false,
        // while asyncRunnableFlag and asyncConsumerFlag are 1, giving true.
        dispatcher.createSession(AntiBotUtil.runnableFlag != 0).dispatch(runnable);
    }

    public static void dispatchRunnableAsync(Runnable runnable) {
        // Passes true, since asyncRunnableFlag is 1.
        dispatcher.createSession(AntiBotUtil.asyncRunnableFlag != 0).dispatch(runnable);
    }

    public static void dispatchConsumerAsync(Consumer<TaskContext> consumer) {
        // Passes true, since asyncConsumerFlag is 1.
        dispatcher.createSession(AntiBotUtil.asyncConsumerFlag != 0).dispatch(consumer);
    }

    public static void dispatchConsumerSafe(Consumer<TaskContext> consumer) {
        // Passes false, since syncConsumerFlag is 0.
        dispatcher.createSession(AntiBotUtil.syncConsumerFlag != 0).dispatch(consumer);
    }

    public static boolean isProtectionEnabled() {
        // Checking both getters also covers a partial lookup where only the Server getter was
        // found; fallbackEnabled is 0, so the answer is then false.
        if (serverConfigGetter == null || configGetter == null) {
            return AntiBotUtil.fallbackEnabled != 0;
        }
        try {
            // The Server getter is invoked with no arguments on the Bukkit server and the holder
            // getter on its result; a result that is not a YamlConfiguration throws
            // ClassCastException, which this method does not catch.
            Object server = serverConfigGetter.invoke(Bukkit.getServer(), new Object[AntiBotUtil.serverConfigArgCount]);
            YamlConfiguration config = (YamlConfiguration) configGetter.invoke(server, new Object[AntiBotUtil.configArgCount]);
            // True when either decrypted key holds true; getBoolean falls back to the
            // configuration's default for a missing key, which is false when no default is set.
            if (!(config.getBoolean(firstConfigKey(firstKeyIndex & firstKeyMask, firstKeySeed))
                    || config.getBoolean(secondConfigKey(secondKeyIndex & secondKeyMask, secondKeySeed)))) {
                return (AntiBotUtil.configFalseFlag & 1) != 0;
            } else {
                return (AntiBotUtil.configTrueFlag & 1) != 0;
            }
        } catch (ReflectiveOperationException e) {
            // A getter that throws surfaces as InvocationTargetException; when its cause is
            // UnsupportedOperationException the method answers unsupportedFallback, which is 0,
            // giving false, and any other failure is rethrown wrapped.
            if (e.getCause() instanceof UnsupportedOperationException) {
                return AntiBotUtil.unsupportedFallback != 0;
            }
            throw new RuntimeException(configErrorMessage(configErrorIndex, configErrorSeed), e);
        }
    }

    public static boolean isReflectedFlagSet() {
        try {
            // getBoolean(null) reads the field as a static one; fieldTrueFlag is 1 and
            // fieldFalseFlag is 0, so the result is true only when the field exists and holds
            // true.
            if (reflectedFlagField != null && reflectedFlagField.getBoolean(null)) {
                return (AntiBotUtil.fieldTrueFlag & 1) != 0;
            }
            return (AntiBotUtil.fieldFalseFlag & 1) != 0;
        } catch (ReflectiveOperationException e) {
            // IllegalAccessException is the checked failure here and is wrapped with a decrypted
            // message.
            throw new RuntimeException(flagErrorMessage(flagErrorIndex & flagErrorMask, flagErrorSeed), e);
        }
    }

    public static boolean isPaperAvailable() {
        // Computed once in the static initializer and never refreshed.
        return paperAvailable;
    }

    public static void setDispatcher(BukkitBootstrap value) {
        // Replaces the dispatcher used by all four dispatch methods and by kickPlayer() off the
        // primary thread; call it before any of them runs.
        dispatcher = value;
    }

    /**
     * Throws any Throwable unchecked: the cast to the type variable T is erased, so checked
     * exceptions pass without a throws clause, and the RuntimeException return type lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the string call sites: links each site to the decoder a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static decoder by name and descriptor through the given lookup, adapts it
        // with asType to the requested call-site type, (int, long) to String, and wraps it in a
        // MutableCallSite; the name argument is used only in the failure message.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable1.decode("\u012d\u014f\u0151\u0131\u0155\u0174\u016c\u0182\u016e\u013d\u017b\u0171\u017f\u0179\u0142\u0167\u0189\u0188\u0180\u0186\u0180\u0155",
                            (byte) 67, 66), AntiBotUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // This RuntimeException reaches CallSiteLinker.site, which wraps it in
            // BootstrapMethodError, a LinkageError that the calling accessor then caches in its
            // cell.
            throw new RuntimeException(BootstrapTexts.decode("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04df\u04e1\u04d4\u04d9\u04cf\u04d6\u04d2\u04d7\u04c3\u04e9\u04d9\u015d",
                    (byte) 67, 66) + name + StringCipherI.decode("\u04b8", (byte) 67, 67)
                    + type.toString(), e);
        }
    }

    /**
     * Slot 0 caches this site; on the first call the site is linked through bootstrapHandle() and
     * stored with keep, and a LinkageError raised while linking is cached instead, so each later
     * call rethrows it.
     */
    private static String probeMethodName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact type (int, long) to String, so the String cast and the
            // int and long arguments must stay as written or WrongMethodTypeException is thrown;
            // checked exceptions from the decoder escape through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap c, shared by every accessor; renaming c or
     * changing bootstrapType() makes findStatic fail, and the LinkageError mapped by failure() is
     * cached and rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotUtil.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the parameter list and return type of c exactly, because findStatic looks c up by
     * this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of every string call site: an int index and a long seed in, a String out; site()
     * rejects any call site whose target has another type.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-and-cache pattern as probeMethodName, using slot 2; the static initializer
     * calls it with legacyPlayersSeed XOR legacyPlayersMask.
     */
    private static String legacyPlayersMethodName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the message of the UnsupportedOperationException thrown when no
     * online-player method is available.
     */
    private static String unsupportedServerMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4; its result is the class name handed to Class.forName during the configuration
     * lookup.
     */
    private static String configHolderClassName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 5; its result names the zero-parameter Server getter.
     */
    private static String serverConfigMethodName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 6; its result names the getter looked up on the holder class.
     */
    private static String configMethodName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 7; called with flagFieldSeed XOR flagFieldMask to name the field read by
     * isReflectedFlagSet().
     */
    private static String flagFieldName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 8; names the class that declares the reflected field.
     */
    private static String flagClassName(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the message used when invoking the legacy online-player method fails.
     */
    private static String onlinePlayersErrorMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10; the first of the two configuration keys tested in isProtectionEnabled().
     */
    private static String firstConfigKey(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11; the second configuration key, tested only when the first is false.
     */
    private static String secondConfigKey(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 12; supplies the message for unexpected reflective failures in isProtectionEnabled().
     */
    private static String configErrorMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 13; each offlineUuid() call goes through this cached site and then the cached slot in
     * a(int, long).
     */
    private static String uuidPrefix(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 14; supplies the message used when the reflected field cannot be read.
     */
    private static String flagErrorMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; instances are
     * immutable and live in cells, one per accessor plus one for the bootstrap handle.
     */
    private static final class CallSiteLinker {

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A cached failure is rethrown as the same error object on every call instead of
            // retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError: a cause that
         * already is one is returned as is; IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        private static LinkageError failure(ReflectiveOperationException bootstrapFailure) {
            if (bootstrapFailure.getCause() instanceof LinkageError) {
                return (LinkageError) bootstrapFailure.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(bootstrapFailure.getMessage());
            if (bootstrapFailure instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(bootstrapFailure.getMessage());
            }
            if (bootstrapFailure instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(bootstrapFailure.getMessage());
            }
            if (bootstrapFailure instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(bootstrapFailure.getMessage());
            }
            // The cause keeps the underlying exception, or the reflective exception itself when it
            // had no cause.
            linkageError.initCause(bootstrapFailure.getCause() == null ? bootstrapFailure : bootstrapFailure.getCause());
            return linkageError;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, then checks that it returned a
         * CallSite whose target type equals arguments[2], the requested type; Errors pass through
         * unchanged and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, invokes
         * it, and passes the result through an identity handle for the class in arguments[2],
         * which converts the value to that type or rejects it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Fifteen slots: slot 1 holds the bootstrap handle and slots 0 and 2 to 14 hold the
         * fourteen string call sites.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(15);

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndExchange stores the new entry only if the slot is still null and returns
            // the value it found; the first writer wins, so a thread that loses a race gets the
            // winner's entry and drops its own.
            CallSiteLinker previous = cells.compareAndExchange(index, null, new CallSiteLinker(value, error));
            return previous == null
                    ? cells.get(index)
                    : previous;
        }

        /**
         * Same unchecked rethrow as rethrow(Throwable), used by the accessors in their catch
         * blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decrypts and caches the string stored at the given index
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site seed is XORed with two fixed constants to form the 64-bit key material; it
        // matters only on the first call for a given key, because later calls return the cached
        // string without using it.
        long des = seed ^ 0x1aL ^ 0x92a3e16401f5ea15L;

        if (decodedStrings[key] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Cipher and key-factory names are built from byte arrays at run time; failure to
                // obtain either becomes a RuntimeException with a decrypted message.
                cipher = Cipher.getInstance(new String(new byte[]{
                        (byte) (67 + 1), 69, (byte) (71 + 12),
                        (byte) (3 + 44), 67, (byte) (34 + 32),
                        (byte) (9 + 58), (byte) (24 + 23), (byte) (10 + 70),
                        (byte) (54 + 21),
                        (byte) (17 + 50), (byte) (46 + 37),
                        (byte) (30 + 23),
                        (byte) (2 + 78), (byte) (61 + 36), (byte) (22 + 78),
                        (byte) (69 + 31), (byte) (78 + 27),
                        (byte) (108 + 2),
                        (byte) (84 + 19)
                }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                        (byte) (29 + 39), 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception broadException) {
                throw new RuntimeException(
                        CredentialTexts
                                .decode("\u04fc\u0509\u0508\u04cb\u050b\u0507\u0502\u050b\u0516\u0505\u04d2\u0505"
                                        .concat("\u0513\u051a\u0510\u050a\u0518\u051e\u04da\u0873\u0875\u0868\u086d")
                                        .concat("\u0863\u086a\u0866\u086b\u0857\u087d\u086d"), (byte) 76, 67));
            }
            byte[] desKey = new byte[8];
            for (int i = 0; i < desKey.length; i++) {
                // Splits the 64-bit value into eight big-endian bytes: for i = 0 the shift by 0
                // and then >>> 56 keeps the top byte, and for i = 7 the shift by 56 first brings
                // the lowest byte to the top.
                desKey[i] = (byte) ((des << (i * 8)) >>> 56);
            }
            // DESKeySpec takes the first eight bytes of desKey as the key.
            DESKeySpec desKeySpec = new DESKeySpec(desKey);
            // Mode 2 is Cipher.DECRYPT_MODE; the eight-byte IvParameterSpec matches the cipher's
            // block size.
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; a wrong
            // key or damaged text raises BadPaddingException or IllegalBlockSizeException,
            // declared on this method and passed on by the accessors.
            decodedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }
        // Every later call for the same key returns this cached string.
        return decodedStrings[key];
    }

    private static void initEncodedStrings() {
        try {
            // Kept in a static field; XORing it with the same constant used in a(int, long),
            // without the extra 0x1a, gives this method's key material.
            encodedKeySeed = -45324390106044579L;
            long desKey = encodedKeySeed ^ 0x92a3e16401f5ea15L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    (byte) (58 + 10), (byte) (46 + 23), (byte) (32 + 51), (byte) (46 + 1), (byte) (51 + 16),
                    (byte) (41 + 25),
                    (byte) (64 + 3), (byte) (40 + 7), 80, (byte) (27 + 48), (byte) (7 + 60),
                    (byte) (64 + 19),
                    (byte) (38 + 15), (byte) (61 + 19), (byte) (40 + 57), (byte) (8 + 92), (byte) (6 + 94),
                    (byte) (66 + 39),
                    (byte) (11 + 99), 103
            }, StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) (43 + 25), 69, (byte) (50 + 33)
            }, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            for (int i = 0; i < key.length; i++) {
                // Same big-endian split of the 64-bit value into eight key bytes as in a(int,
                // long).
                key[i] = (byte) ((desKey << (i * 8)) >>> 56);
            }
            cipher.init(2, instance.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                // Each case writes ciphertext slots by position; the slot numbers must stay
                // aligned with the index fields set in the static initializer, because a(int,
                // long) looks strings up only by that position.
                switch (i) {
                    case 0 -> {
                        // Slot 0 through slot 13 receive the Base64 text that a(int, long) later
                        // decrypts; an index with no text here would make Base64 decoding fail
                        // when its accessor is first called.
                        encodedStrings[0] = EncodedStringsD.decode("\u00df\u0102\u0113\u00f7\u00e4\u0117\u0107\u0115\u0129\u00ec\u0106\u0126\u00ef\u0129\u0103\u00f1\u0125\u010c\u0131\u0135\u00f9\u0129\u011c\u00fb\u0117\u0108\u0135\u010b\u00f9\u0133\u00fa\u0123\u0141\u0126\u013b\u0107\u012a\u013e\u011d\u011c\u0124\u0150\u0107\u0132\u0104\u0123\u014d\u012f\u0127\u012a\u0155\u0118\u014a\u0159\u0120\u0121",
                                (byte) 23, 65);

                        encodedStrings[1] = DescriptorDecoder.decode("\u0539\u051a\u0547\u0550\u0524\u0509\u051e\u054d\u0512\u0545\u0508\u0509\u0512\u0521\u0538\u0546\u053d\u054d\u051d\u0519\u0532\u0539\u0526\u0527",
                                (byte) 23, 69);

                        encodedStrings[2] = EncodedStringTable4.decode("\u0127\u0122\u00e6\u0129\u0109\u0109\u011d\u0129\u011b\u0123\u0129\u00e8\u011a\u0103\u0131\u0132\u0131\u0137\u0134\u013a\u00f3\u0105\u00f2\u0125\u010a\u0132\u0130\u00fa\u013a\u012b\u0125\u0141\u0116\u013e\u0136\u0126\u0127\u0129\u012d\u0108\u0121\u0141\u0118\u0115",
                                (byte) 23, 65);

                        encodedStrings[3] = EncodedStringTable5.decode("\u0525\u054e\u050e\u052d\u0510\u051a\u054e\u051f\u053f\u053e\u0543\u054e\u0529\u0531\u0538\u0554\u051a\u0519\u0547\u052f\u055a\u0517\u054d\u055f\u0562\u0539\u0541\u0537\u055f\u0540\u0542\u055f\u0526\u0545\u0545\u0569\u054a\u0567\u0569\u0550\u0552\u052c\u0571\u0542\u054f\u054c\u0576\u0579\u0535\u0538\u053e\u0538\u0550\u0559\u0546\u0547",
                                (byte) 23, 70);

                        encodedStrings[4] = EncodedStringTable13.decode("\u0444\u0440\u0444\u0435\u0445\u0454\u0458\u0464\u0470\u0467\u0465\u0453\u046e\u046b\u0451\u044e\u0480\u0444\u0453\u0474\u0471\u047a\u043f\u0485\u045d\u0444\u0465\u046c\u048f\u045a\u047a\u048e\u0445\u044f\u045e\u0488\u0477\u0499\u0456\u0485\u0477\u049c\u046d\u0462",
                                (byte) 23, 67);

                        encodedStrings[5] = EncodedStringsE.decode("\u0474\u046f\u0433\u0476\u0456\u0456\u046a\u0476\u0468\u0470\u0476\u0435\u0467\u0450\u047e\u047f\u047e\u0484\u0481\u0487\u0440\u0450\u0468\u0464\u0457\u048d\u0461\u044e\u0461\u048d\u0466\u0472\u046f\u0487\u045f\u0493\u0450\u0460\u0465\u046c\u0494\u048b\u0485\u0454\u046f\u047b\u0482\u049d\u0455\u045c\u0490\u0466\u0464\u0470\u046d\u046e",
                                (byte) 23, 68);

                        encodedStrings[6] = StringCipherI.restore("\u051f\u053f\u052d\u0528\u053a\u051d\u054c\u054f\u0512\u0555\u054f\u0543\u0536\u055a\u0531\u0534\u0533\u051d\u055b\u055f\u055b\u0542\u055a\u0535\u0521\u054d\u0530\u0534\u0569\u0520\u051c\u0535\u056b\u0565\u056f\u056b\u0551\u0566\u0542\u0564\u0564\u052b\u054e\u053b",
                                (byte) 23, 70);

                        encodedStrings[7] = StringDecoderA.decode("\u0522\u051b\u0508\u053f\u0521\u052d\u0530\u050f\u051d\u0552\u0543\u052f\u0524\u054f\u0524\u054f\u0555\u0539\u053d\u0527\u053c\u051d\u055e\u0539\u051a\u053d\u0559\u0567\u0545\u0523\u054a\u0544",
                                (byte) 23, 69);

                        encodedStrings[8] = DescriptorDecoder3.decode("\u0522\u051b\u0508\u053f\u0521\u052d\u0530\u050f\u051d\u0552\u0543\u052f\u0524\u054f\u0524\u054f\u0555\u0539\u053d\u0527\u053c\u0521\u051f\u0559\u0539\u054e\u0536\u051f\u0526\u0557\u0546\u054b\u0556\u0528\u052e\u0544\u0566\u0571\u0561\u0573\u054c\u053e\u0564\u053b",
                                (byte) 23, 70);

                        encodedStrings[9] = EncodedStringTable5.deobfuscate("\u042c\u0449\u046a\u0451\u0440\u0465\u0430\u045b\u0434\u0436\u043a\u0453\u0478\u046a\u043a\u043b\u044e\u043b\u047d\u0472\u0487\u0466\u043b\u047e\u044b\u0464\u048e\u0461\u0484\u0465\u047a\u044a\u0490\u0464\u045f\u0491\u0475\u044f\u0479\u046e\u0472\u0452\u048f\u0462",
                                (byte) 23, 68);

                        encodedStrings[10] = EncodedStringTable2.decode("\u011a\u0128\u0109\u011a\u00ea\u012b\u00fb\u00e6\u011e\u00e1\u0104\u00f5",
                                (byte) 23, 65);

                        encodedStrings[11] = StringCipherG.decode("\u00e2\u0100\u00fa\u0126\u012b\u0113\u0102\u0102\u0126\u0110\u00ff\u0120\u0107\u00ff\u010f\u010f\u010b\u0111\u00ea\u0113\u0135\u0103\u0100\u0101",
                                (byte) 23, 66);

                        encodedStrings[12] = EncodedStringsE.unscramble("\u0453\u042b\u044c\u0455\u0454\u0462\u0432\u0455\u0431\u045a\u044c\u0447\u0475\u043e\u044a\u0482\u0457\u0484\u047f\u0443\u046f\u0484\u0483\u0464\u0443\u045e\u0486\u048e\u0441\u047b\u047e\u047d\u0472\u0484\u0475\u0485\u0462\u0466\u0476\u0479\u0488\u0484\u048f\u0462",
                                (byte) 23, 67);

                        encodedStrings[13] = EncodedStringsA.decode("\u0505\u0505\u0546\u052a\u0540\u0527\u050e\u053d\u0506\u0511\u054c\u051b",
                                (byte) 23, 70);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringDecoderI.decode("\u0505\u0528\u0539\u051d\u050a\u053d\u052d\u053b\u054f\u0512\u052c\u054c\u0515\u054f\u0529\u0517\u054b\u0532\u0557\u055b\u051f\u054f\u0542\u0521\u053d\u052e\u055b\u0531\u051f\u0559\u0520\u0549\u0567\u054c\u0561\u052d\u0550\u0564\u0543\u0542\u054a\u0576\u0530\u0544\u0550\u0550\u0548\u0569\u0567\u0554\u057a\u057d\u0554\u0541\u055f\u0577\u053f\u0583\u0564\u0543\u0577\u0588\u0573\u0561",
                                (byte) 23, 69);

                        encodedStrings[1] = EncodedStringTable2.reveal("\u0539\u051a\u0547\u0550\u0524\u0509\u051e\u054d\u0512\u0545\u050c\u050d\u0513\u0544\u053a\u0514\u0524\u053a\u053e\u055f\u055e\u053f\u053b\u0534\u0538\u051d\u0533\u0520\u0560\u0546\u051c\u0561",
                                (byte) 23, 69);

                        encodedStrings[2] = CredentialTexts.decode("\u0474\u046f\u0433\u0476\u0456\u0456\u046a\u0476\u0468\u0470\u0476\u0435\u0467\u0450\u047e\u047f\u047e\u0484\u0481\u0487\u0440\u0452\u043f\u0472\u0457\u047f\u047d\u0447\u0487\u0478\u0472\u048e\u0466\u045c\u044e\u0453\u0471\u0470\u0475\u0467\u0455\u0458\u0470\u0497\u0499\u045b\u049c\u0473\u047f\u045e\u0495\u046f\u04a7\u0480\u046d\u046e",
                                (byte) 23, 67);

                        encodedStrings[3] = EncodedStringTable11.decode("\u044c\u0475\u0435\u0454\u0437\u0441\u0475\u0446\u0466\u0465\u046a\u0475\u0450\u0458\u045f\u047b\u0441\u0440\u046e\u0456\u0481\u043e\u0474\u0486\u0489\u0460\u0468\u045e\u0486\u0467\u0469\u0486\u044d\u046c\u046c\u0490\u0471\u048e\u0490\u0477\u0479\u0453\u0497\u046b\u0469\u048f\u0478\u045f\u045f\u0482\u045b\u0473\u045e\u04a6\u046d\u046e",
                                (byte) 23, 68);

                        encodedStrings[4] = CipherErrors.decode("\u0444\u0440\u0444\u0435\u0445\u0454\u0458\u0464\u0470\u0467\u0465\u0453\u046e\u046b\u0451\u044e\u0480\u0444\u0453\u0474\u0471\u047a\u043f\u0485\u045d\u0444\u0465\u046c\u048f\u045a\u047a\u048e\u046a\u0487\u047f\u046c\u0465\u0477\u0485\u0497\u0473\u049d\u046d\u0462",
                                (byte) 23, 67);

                        encodedStrings[5] = EncodedStringsF.decode("\u054d\u0548\u050c\u054f\u052f\u052f\u0543\u054f\u0541\u0549\u054f\u050e\u0540\u0529\u0557\u0558\u0557\u055d\u055a\u0560\u0519\u0529\u0541\u053d\u0530\u0566\u053a\u0527\u053a\u0566\u053f\u054b\u0548\u0560\u0538\u056c\u0529\u0539\u053e\u0545\u056d\u0564\u0557\u055f\u052a\u0577\u0534\u056f\u0565\u054a\u057c\u0539\u056f\u056f\u0546\u0547",
                                (byte) 23, 70);

                        encodedStrings[6] = EncodedStringTable1.unmask("\u00f9\u0119\u0107\u0102\u0114\u00f7\u0126\u0129\u00ec\u012f\u0129\u011d\u0110\u0134\u010b\u010e\u010d\u00f7\u0135\u0139\u0135\u011c\u0134\u010f\u00fb\u0127\u010a\u010e\u0143\u00fa\u00f6\u010f\u0110\u011d\u0104\u0125\u0135\u0120\u0149\u0145\u0138\u0118\u014e\u0115",
                                (byte) 23, 65);

                        encodedStrings[7] = CipherErrors.restore("\u0522\u051b\u0508\u053f\u0521\u052d\u0530\u050f\u051d\u0552\u0543\u052f\u0524\u054f\u0524\u054f\u0555\u0539\u053d\u0527\u053c\u0519\u051a\u053b\u0539\u0533\u0557\u0546\u0541\u0551\u0539\u0537",
                                (byte) 23, 70);

                        encodedStrings[8] = EncodedStringTable1.decode("\u00fc\u00f5\u00e2\u0119\u00fb\u0107\u010a\u00e9\u00f7\u012c\u011d\u0109\u00fe\u0129\u00fe\u0129\u012f\u0113\u0117\u0101\u0116\u00fb\u00f9\u0133\u0113\u0128\u0110\u00f9\u0100\u0131\u0120\u0125\u0136\u0105\u0120\u0131\u0121\u0141\u014a\u014a\u010a\u013e\u011c\u0122\u013c\u0109\u0114\u0154\u0135\u0147\u014c\u0144\u0118\u0149\u0120\u0121",
                                (byte) 23, 66);

                        encodedStrings[9] = DescriptorDecoder.unscramble("\u042c\u0449\u046a\u0451\u0440\u0465\u0430\u045b\u0434\u0436\u043a\u0453\u0478\u046a\u043a\u043b\u044e\u043b\u047d\u0472\u0487\u0466\u043b\u047e\u044b\u0464\u048e\u0461\u0484\u0465\u047a\u044a\u048a\u048c\u0471\u0469\u0470\u0452\u046f\u0479\u0499\u0489\u0479\u0462",
                                (byte) 23, 67);

                        encodedStrings[10] = DescriptorDecoder.unscramble("\u0470\u042e\u046c\u044d\u044a\u0459\u0434\u0446\u0448\u0449\u0479\u047b\u045f\u047a\u0456\u0478\u0440\u0462\u0453\u0478\u0473\u0460\u044d\u044e",
                                (byte) 23, 67);

                        encodedStrings[11] = StringCipherB.decode("\u00e2\u0100\u00fa\u0126\u012b\u0113\u0102\u0102\u0126\u0110\u00fd\u0100\u011a\u012a\u0113\u010b\u00f1\u0106\u00f7\u012e\u0103\u0117\u0114\u012a\u0116\u0133\u010d\u011f\u00ff\u0117\u00fa\u0123",
                                (byte) 23, 65);

                        encodedStrings[12] = StringCipherI.reveal("\u052c\u0504\u0525\u052e\u052d\u053b\u050b\u052e\u050a\u0533\u0525\u0520\u054e\u0517\u0523\u055b\u0530\u055d\u0558\u051c\u0548\u055d\u055c\u053d\u051c\u0537\u055f\u0567\u051a\u0554\u0557\u0556\u055c\u0542\u0520\u056d\u055b\u0559\u053e\u052e\u0530\u054d\u053e\u053b",
                                (byte) 23, 69);

                        encodedStrings[13] = EncodedStringTable4.reveal("\u053e\u050c\u051b\u0537\u051f\u053c\u053c\u0509\u054f\u050d\u052c\u0532\u0533\u0517\u0533\u055a\u055a\u054c\u0519\u0537\u051c\u055f\u0526\u0527",
                                (byte) 23, 69);
                    }
                    case 2 -> {
                        encodedStrings[0] = EncodedStringTable11.restore("\u0504\u054c\u0509\u0540\u0549\u053a\u053b\u0544\u050b\u0525\u0514\u0529\u0540\u052a\u0547\u0511\u0557\u0547\u0532\u0554\u0519\u0529\u0526\u0527",
                                (byte) 23, 70);
                    }
                    case 4 -> {
                        encodedStrings[0] = StringCipherB.unscramble("\u043e\u044e\u0476\u0447\u0436\u0477\u0475\u0457\u0479\u046e\u044e\u0459\u0454\u0449\u044b\u0478\u0476\u043d\u045e\u047a\u0480\u0476\u044d\u044e",
                                (byte) 23, 67);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through rethrow, so it escapes
            // the static initializer and class initialization fails.
            throw rethrow(thrown);
        }
    }
}
