/*
 * Gives the plugin one place to reach the Bukkit server: listing online players, reading a static
 * boolean field and two server settings, handing tasks to the plugin's scheduling API, deriving
 * name-based UUIDs and kicking players on the primary thread. The static initializer resolves its
 * reflective methods and a field once, and keeps each one or null, which later picks the direct or
 * reflective path. Names and messages come from string tables that are filled during class
 * initialisation and decrypted lazily by index. Each string lookup goes through a call site that
 * is built once and cached in an atomic array. setTaskProvider must run before any scheduling
 * method or kickPlayer, since those dereference taskProvider.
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

public class ServerBridge {
    /**
     * The int and long constants below are made by reversing the bits of a literal or rotating it;
     * for example Integer.reverse(0) stays 0, and that zero reaches dispatchD as its false
     * argument.
     */
    private static int zeroFlag = Integer.reverse(0);
    /**
     * Stays null when the direct getOnlinePlayers call succeeded during class initialisation;
     * otherwise it holds the reflectively found method, whose result getOnlinePlayers casts to
     * Player[].
     */
    private static final Method bukkitPlayersMethod;
    /**
     * Set together with configGetMethod: both are null if any of the three lookups in the static
     * initializer failed.
     */
    private static final Method serverConfigMethod;
    private static final Method configGetMethod;
    /**
     * Read with getBoolean(null) in isTestMode, so it must be static; getField only finds public
     * fields, and any lookup failure leaves it null.
     */
    private static final Field testField;
    /**
     * Null until setTaskProvider runs; every scheduling method dereferences it.
     */
    private static AntiBotPlugin taskProvider;
    private static long cipherSeed;
    private static int encodedStrings = Integer.reverse(0);
    /**
     * An expression of the form x >>> n | x << -n rotates x right by n modulo 32, so with x = 0
     * this is 0 whatever the shift.
     */
    private static final int copyStart = (0 >>> 195 | 0 << ~195 + 1) & ~0;
    private static final int decodeSlots = Integer.reverse(268435456);
    private static final int windowLength = Integer.reverse(0);
    private static final int maskNegA = Integer.reverse(-1879048192);
    /**
     * Holds Base64 ciphertext per index, filled by initStrings and read by the decrypting method;
     * both this array and offsetBase must be at least as long as the highest index used.
     */
    private static String[] hitResult;
    private static final int deferredFlag = 3072 >>> 170 | 3072 << -170;
    private static final long windowSeed = Long.reverse(-6091467846907879367L);
    private static final int maskV = (11534336 >>> 116 | 11534336 << -116) & ~0;
    private static final int loggedFlag = Integer.reverse(1610612736);
    private static final long tickSeed = Long.reverse(-6091467846907879367L);
    /**
     * Cache of decrypted strings, one slot per index of hitResult; a null slot means not yet
     * decrypted.
     */
    private static String[] offsetBase;
    private static int asyncFlagB;
    private static int expiryDuration;
    private static int zeroArg;
    private static int defaultBlocked;
    private static int rejectFlag;
    private static long blockedFlag;
    private static int loopbackFlag;
    private static long allowedFlag;
    private static int rejectedFlag;
    private static int logFlag;
    private static int logCode;
    private static long logSeed;
    private static long sessionFlag;
    private static int indexOffset;
    private static int flagU;
    private static long delayFlag;
    private static long cacheCapacity;
    private static int loopStart;
    private static int capacity;
    private static int checkFlag;
    private static int windowMask;
    private static int expiryMaskLow;
    private static int ignoredFlag;
    private static long rawFlag;
    private static int sweepFlag;
    private static long keepFlag;
    private static long sweepKey;
    private static long mixSeed;
    private static long keySeedD;
    private static int maskR;
    private static long keyLongA;
    private static long keyLongC;
    private static long expiryKeyA;
    private static long expiryKeyB;
    private static int flagSeedB;
    private static long keySeedE;
    private static long keyLongB;

    static {
        // Each value is a bit reversal or rotation of a literal; some become indices and keys for
        // the linkString calls, others have their low bit tested to produce the boolean results of
        // the methods below.
        asyncFlagB = Integer.reverse(Integer.MIN_VALUE);
        // Rotating 33554432 (2^25) right by 249 mod 32 = 25 gives 1, so runTaskB passes true where
        // runTask passes false.
        expiryDuration = (33554432 >>> 249 | 33554432 << -249) & ~0;
        zeroArg = Integer.reverse(0);
        defaultBlocked = Integer.reverse(0);
        rejectFlag = Integer.reverse(-1);
        blockedFlag = Long.reverse(-6091467846907879367L);
        loopbackFlag = Integer.reverse(Integer.MIN_VALUE);
        allowedFlag = Long.reverse(-6091467846907879367L);
        rejectedFlag = Integer.reverse(Integer.MIN_VALUE);
        logFlag = 0 >>> 118 | 0 << -118;
        logCode = Integer.reverse(1073741824);
        logSeed = Long.reverse(-38629947721932743L);
        sessionFlag = Long.reverse(6052837899185946624L);
        indexOffset = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        flagU = Integer.reverse(536870912);
        delayFlag = Long.reverse(-38629947721932743L);
        cacheCapacity = Long.reverse(6052837899185946624L);
        // 4194304 is 2^22, so the right shift by 22 gives 1 and the left shift by 10 overflows to
        // 0; loopStart is 1, which makes isSafeMode return true when either setting is set.
        loopStart = 4194304 >>> 22 | 4194304 << -22;
        capacity = 0 >>> 141 | 0 << -141;
        checkFlag = (327680 >>> 48 | 327680 << ~48 + 1) & ~0;
        windowMask = (13631488 >>> 116 | 13631488 << -116) & ~0;
        expiryMaskLow = 1073741827 >>> 62 | 1073741827 << -62;
        ignoredFlag = -1 >>> 72 | -1 << ~72 + 1;
        rawFlag = Long.reverse(-6091467846907879367L);
        sweepFlag = Integer.reverse(-536870912);
        keepFlag = Long.reverse(-38629947721932743L);
        sweepKey = Long.reverse(6052837899185946624L);
        mixSeed = Long.reverse(-6091467846907879367L);
        keySeedD = Long.reverse(-6091467846907879367L);
        maskR = (1310720 >>> 113 | 1310720 << -113) & ~0;
        keyLongA = Long.reverse(-38629947721932743L);
        keyLongC = Long.reverse(6052837899185946624L);
        expiryKeyA = Long.reverse(-38629947721932743L);
        expiryKeyB = Long.reverse(6052837899185946624L);
        flagSeedB = Integer.reverse(805306368);
        keySeedE = Long.reverse(-38629947721932743L);
        keyLongB = Long.reverse(6052837899185946624L);
        // Worked size: 13631488 is 13 × 2^20, and rotating right by 116 mod 32 = 20 gives 13;
        // 1073741827 is 2^30 + 3, and rotating right by 30 gives 1 | 12 = 13, so both tables have
        // thirteen slots for indices 0 to 12.
        offsetBase = new String[windowMask];
        hitResult = new String[expiryMaskLow];
        // Must run after both arrays exist, because it writes into hitResult, and before any
        // linkString call below reads from it.
        initStrings();
        Method m = null;
        try {
            // The call is made only to see whether it throws; if it returns, m stays null and
            // getOnlinePlayers later uses the direct call.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable e) {
            // fall back to a reflective lookup when the direct call fails
            try {
                // ignoredFlag rotates -1, which stays all ones, so the mask leaves loggedFlag
                // unchanged as the index.
                m = Server.class.getMethod(linkString0(loggedFlag & ignoredFlag, rawFlag));
            } catch (Throwable e1) {
                // A failed fallback lookup stops class initialisation, so the first use of this
                // class fails with ExceptionInInitializerError wrapping this exception.
                throw new UnsupportedOperationException(linkString1(sweepFlag, keepFlag ^ sweepKey), e1);
            }
        }

        bukkitPlayersMethod = m;

        Method serverConfig;
        Method configGet;
        try {
            // If the class lookup or either method lookup throws, both method fields end up null
            // together and isSafeMode takes its fallback branch.
            Class<?> configContainer = Class.forName(linkString2(decodeSlots, mixSeed));
            serverConfig = Server.class.getMethod(linkString3(maskNegA, keySeedD));
            configGet = configContainer.getMethod(linkString4(maskR, keyLongA ^ keyLongC));
        } catch (ReflectiveOperationException e) {
            serverConfig = null;
            configGet = null;
        }

        serverConfigMethod = serverConfig;
        configGetMethod = configGet;

        Field f;
        try {
            f = Class.forName(linkString6(maskV, expiryKeyA ^ expiryKeyB)).getField(linkString5(flagSeedB, keySeedE ^ keyLongB));
        } catch (ReflectiveOperationException e) {
            f = null;
        }

        testField = f;
    }

    /**
     * Uses the server's own collection when the startup probe worked; otherwise it calls the
     * reflective method with an empty argument array (zeroArg is 0) and wraps the returned array
     * with WrappedSet.of.
     */
    public static Collection<? extends Player> getOnlinePlayers() {
        if (bukkitPlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        } else {
            try {
                return WrappedSet.of((Player[])bukkitPlayersMethod.invoke(Bukkit.getServer(), new Object[zeroArg]));
            } catch (ReflectiveOperationException e) {
                // Any failure of invoke, including an exception thrown inside the target, which
                // arrives as InvocationTargetException, is rethrown unchecked with a decrypted
                // message.
                throw new RuntimeException(linkString12(defaultBlocked & rejectFlag, blockedFlag), e);
            }
        }
    }

    public static boolean isTestMode() {
        try {
            // Trace: rejectedFlag is Integer.reverse(Integer.MIN_VALUE) = 1, so the true branch
            // yields true, and logFlag is 0, so the other branch yields false; the result is true
            // exactly when the field exists and holds true.
            return testField != null && testField.getBoolean(null) ? (rejectedFlag & 1) != 0 : (logFlag & 1) != 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(linkString8(logCode, logSeed ^ sessionFlag), e);
        }
    }

    /**
     * Fetches an object from the server through the first method, takes a YamlConfiguration from
     * it through the second, and checks two boolean keys; traced through copyStart = 0 and
     * loopStart = 1, it returns true when either key is true.
     */
    public static boolean isSafeMode() {
        if (serverConfigMethod != null && configGetMethod != null) {
            try {
                Object seed = serverConfigMethod.invoke(Bukkit.getServer());
                // A result that is not a YamlConfiguration throws ClassCastException, which the
                // catch below does not handle.
                YamlConfiguration config = (YamlConfiguration)configGetMethod.invoke(seed);
                return !config.getBoolean(linkString9(deferredFlag & indexOffset, tickSeed)) && !config.getBoolean(linkString10(flagU, delayFlag ^ cacheCapacity))
                    ? (copyStart & 1) != 0
                    : (loopStart & 1) != 0;
            } catch (ReflectiveOperationException e) {
                // Exceptions thrown inside an invoked method come wrapped, so the cause is
                // checked; an UnsupportedOperationException there gives false, because capacity is
                // 0.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return capacity != 0;
                } else {
                    throw new RuntimeException(linkString11(checkFlag, windowSeed), e);
                }
            }
        } else {
            // windowLength is 0, so a server without these methods reports false.
            return windowLength != 0;
        }
    }

    /**
     * Passes false, as encodedStrings is 0; kickPlayer relies on this variant when called off the
     * primary thread.
     */
    public static void runTask(Runnable task) {
        taskProvider.getCoreApi().schedule(encodedStrings != 0, task);
    }

    public static void runTaskB(Runnable task) {
        taskProvider.getCoreApi().schedule(expiryDuration != 0, task);
    }

    /**
     * zeroFlag is 0 and asyncFlagB below is 1, so dispatchD passes false and dispatchE passes true
     * to scheduleWith.
     */
    public static void dispatchD(Consumer<ActionSource> task) {
        taskProvider.getCoreApi().scheduleWith(zeroFlag != 0, task);
    }

    public static void dispatchE(Consumer<ActionSource> task) {
        taskProvider.getCoreApi().scheduleWith(asyncFlagB != 0, task);
    }

    /**
     * UUID.nameUUIDFromBytes makes a type 3 UUID from the MD5 of the bytes, so the same prefix and
     * nickname always give the same UUID and nicknames differing only in case give different ones;
     * a null nickname is joined as the text "null".
     */
    public static UUID nameUuid(String nickname) {
        return UUID.nameUUIDFromBytes((linkString7(loopbackFlag, allowedFlag) + nickname).getBytes(StandardCharsets.UTF_8));
    }

    public static void setTaskProvider(AntiBotPlugin plugin) {
        taskProvider = plugin;
    }

    /**
     * The future completes once the kick has happened, or at once when the player is offline; off
     * the primary thread it completes only when the scheduled task runs, and a null taskProvider
     * throws before anything is scheduled.
     */
    public static CompletableFuture<Void> kickPlayer(Player player, String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (player.isOnline()) {
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(message);
                future.complete(null);
            } else {
                runTask(() -> {
                    player.kickPlayer(message);
                    future.complete(null);
                });
            }
        } else {
            future.complete(null);
        }

        return future;
    }

    /**
     * Fills hitResult with the encoded text for each index; any failure is rethrown unchanged
     * through sneakyThrow, so class initialisation fails with it.
     */
    private static void initStrings() {
        try {
            cipherSeed = -7204094648124215553L;
            long s = cipherSeed ^ 0xd32eeb3db39ac1a3L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            // k takes the eight bytes of s from the most significant down: k[0] is bits 63 to 56,
            // and for i = 3 the shift left by 24 then right by 56 keeps bits 39 to 32.
            k[0] = (byte) (s >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (s << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs for i = 0 alone, so all thirteen slots come from
            // the first branch.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        hitResult[0] = ConfigStringDecoder.unmask("", (byte) 36, 68);
                        hitResult[1] = StringDecoderE.unscramble("", (byte) 36, 67);
                        hitResult[2] = StringDecoderC3.unscramble("", (byte) 36, 67);
                        hitResult[3] = StringDecoderN.reveal("", (byte) 36, 69);
                        hitResult[4] = StringDecoderN.restore("", (byte) 36, 70);
                        hitResult[5] = Decoder.restore("", (byte) 36, 70);
                        hitResult[6] = StringDecoderN.unmask("", (byte) 36, 68);
                        hitResult[7] = CaptchaStringDecoder.decrypt("", (byte) 36, 66);
                        hitResult[8] = StringDecoderBeta.decrypt("", (byte) 36, 66);
                        hitResult[9] = StringCipherM.unscramble("", (byte) 36, 67);
                        hitResult[10] = StringDecryptorH.reveal("", (byte) 36, 69);
                        hitResult[11] = MessageStrings.decode("", (byte) 36, 65);
                        hitResult[12] = StringDecoderD.decrypt("", (byte) 36, 66);
                        break;
                    case 1:
                        hitResult[0] = StringCipherM.reveal("", (byte) 36, 69);
                        hitResult[1] = EncodedStrings05.unscramble("", (byte) 36, 67);
                        hitResult[2] = StringDecoder27.restore("", (byte) 36, 70);
                        hitResult[3] = StringDecoderJ.restore("", (byte) 36, 70);
                        hitResult[4] = StringCipherM.restore("", (byte) 36, 70);
                        hitResult[5] = BlacklistTexts.unscramble("", (byte) 36, 67);
                        hitResult[6] = StringDecoderN.unscramble("", (byte) 36, 67);
                        hitResult[7] = CaptchaStringDecoder.restore("", (byte) 36, 70);
                        hitResult[8] = StringDecoderSeven.unscramble("", (byte) 36, 67);
                        hitResult[9] = StringDecoderC.unscramble("", (byte) 36, 67);
                        hitResult[10] = StringDecoderI.unscramble("", (byte) 36, 67);
                        hitResult[11] = MessageStrings.restore("", (byte) 36, 70);
                        hitResult[12] = CaptchaStringDecoder.unmask("", (byte) 36, 68);
                        break;
                    case 2:
                        hitResult[0] = StringCipherG.unscramble("", (byte) 36, 67);
                        break;
                    case 4:
                        hitResult[0] = MessageStrings.restore("", (byte) 36, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // decrypts the string at the given index once and caches it
    private static String a(int id, long v) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key is derived from v by two XORs, so each call site supplies its own key
        // along with its index.
        long seed = v ^ 0x2aL;
        long key = seed ^ 0xd32eeb3db39ac1a3L;
        // Decrypts only on first request for an index; two threads reaching an empty slot together
        // each decrypt and store, and the last store wins.
        if (offsetBase[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached, so only the decrypted message reaches
                // the caller.
                throw new RuntimeException(StringDecoderN.restore("", (byte) 91, 70));
            }
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (key << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted with the derived key and an eight-byte
            // zero IV, and read back as UTF-8; a wrong key surfaces as BadPaddingException or
            // garbled text.
            offsetBase[id] = new String(cipher.doFinal(Base64.getDecoder().decode(hitResult[id])), StandardCharsets.UTF_8);
        }
        return offsetBase[id];
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, leaves unwrapped; the
     * RuntimeException return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use by running the bootstrap with a lookup, a name and the
     * (int,long)String site type, then invokes the site's target with x and y; a LinkageError from
     * linking is cached, so every later call fails the same way.
     */
    private static String linkString0(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(0, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to match (int,long)String exactly, which
            // CallSiteLinkage.function checks before the site is stored.
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; a reflective failure is turned
     * into the matching LinkageError and cached, so later string lookups rethrow it instead of
     * retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(1,
                        MethodHandles.lookup().findStatic(ServerBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.use(1, null, CallSiteLinkage.linkageError(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(1, null, error);
            }
        }

        return (MethodHandle)linkage.value();
    }

    /**
     * Matches the (Lookup, String, MethodType)Object signature of bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by all thirteen string sites; function compares each built site's target type against
     * this value.
     */
    private static MethodType linkString0SiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern in cell 2; its string is the message of the UnsupportedOperationException
     * thrown when the fallback player lookup fails.
     */
    private static String linkString1(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(2, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 3; yields the class name loaded in the static initializer for the settings lookup.
     */
    private static String linkString2(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(3, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 4; yields the name of the Server method used by isSafeMode.
     */
    private static String linkString3(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(4, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 5; yields the name of the method called on that method's result.
     */
    private static String linkString4(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(5, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 6; yields the field name passed to getField.
     */
    private static String linkString5(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(6, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 7; yields the class name that owns the test field.
     */
    private static String linkString6(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(7, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 8; yields the prefix joined to the nickname in nameUuid.
     */
    private static String linkString7(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(8, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 9; yields the message for isTestMode's reflective failure.
     */
    private static String linkString8(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(9, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 10; yields the first setting key checked in isSafeMode.
     */
    private static String linkString9(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(10, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 11; yields the second setting key checked in isSafeMode.
     */
    private static String linkString10(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(11, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 12; yields the message for isSafeMode's unexpected failures.
     */
    private static String linkString11(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(12, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 13, the last one; yields the message for getOnlinePlayers' reflective failure.
     */
    private static String linkString12(int x, long y) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.use(13, CallSiteLinkage.function(bootstrapHandle(), MethodHandles.lookup(), "", linkString0SiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.use(13, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.value()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    // binds a string call site to the static decoder method of this class
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType callType) {
        // The site's target is found by name and descriptor and adapted to callType with asType;
        // any failure becomes a RuntimeException naming the site and type, which function then
        // wraps in BootstrapMethodError.
        try {
            return new MutableCallSite(caller.findStatic(ServerBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC3.reveal("", (byte) 43, 69),
                            ServerBridge.class.getClassLoader())).asType(callType));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorStrings.unmask("", (byte) 43, 68) + name
                    + ConfigStringDecoder.decode("", (byte) 43, 65) + callType.toString(), ex);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while linking, one per cell, so each
     * site's outcome is decided once and shared by all threads.
     */
    private static final class CallSiteLinkage {
        /**
         * Fourteen cells: 0 for linkString0, 1 for the bootstrap handle, and 2 to 13 for
         * linkString1 to linkString12.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins; a thread that loses the race gets the entry already stored, not
         * the one it built.
         */
        static CallSiteLinkage use(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrowing the stored error on every call keeps a failed link failed rather than
         * retrying it.
         */
        Object value() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2],
         * the requested site type; errors pass through and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object function(MethodHandle bootstrap, Object... arguments) {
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; its result is passed through an identity handle for the class in
         * arguments[2], which converts it to that type.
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
         * A cause that is already a LinkageError is returned as is; otherwise the most specific
         * matching error is chosen, defaulting to IncompatibleClassChangeError, with the original
         * cause, or the exception itself if there is none, attached.
         */
        static LinkageError linkageError(ReflectiveOperationException thrown) {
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
         * Same erasure trick as sneakyThrow, letting linkString methods rethrow whatever the
         * invoked target threw without wrapping it.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
