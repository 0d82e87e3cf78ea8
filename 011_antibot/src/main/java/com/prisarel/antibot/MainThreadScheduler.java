/*
 * Static helpers for a Bukkit server plugin that hand work to a shared TaskDispatcher, kick
 * players and complete a future once the kick has run, list online players, read two boolean
 * settings reflectively and derive name-based offline UUIDs. The static initializer first sets the
 * numeric fields, then allocates and fills the string tables, and only then resolves the
 * reflective Method and Field handles, because those lookups take their names from the stringSite
 * methods. Each stringSiteN links a CallSite on first use through LinkageCell, caches it in its
 * own slot and invokes it with an (int, long) pair. Reflective handles that cannot be found stay
 * null, and each public method then falls back to the direct Bukkit API or a fixed flag.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All state is static and is set once by the static initializer, except scheduler, which
 * setScheduler replaces.
 */
@SuppressWarnings("all")
public class MainThreadScheduler {
    /**
     * Read by every dispatch helper and by kickPlayerAsync off the main thread; it starts null, so
     * setScheduler must run before any of them or getDispatcher throws a NullPointerException.
     */
    private static TaskDispatcher scheduler;
    /**
     * Null when the direct getOnlinePlayers probe in the static initializer succeeded; non-null
     * only when that probe threw and the reflective lookup worked, which switches
     * getOnlinePlayers2 to the reflective path.
     */
    private static final Method onlinePlayersMethod;
    /**
     * isLegacyModeEnabled uses these two handles only when both are non-null.
     */
    private static final Method getConfigHolderMethod;
    private static final Method getConfigMethod;
    /**
     * A static boolean field read by isFlagSet with a null receiver; null when the class or public
     * field could not be found.
     */
    private static final Field enabledField;
    private static long encryptedStringCount;
    private static long counterArrayLength;
    private static long seventhIndex;
    private static long longTableIndexA;
    /**
     * Rotating zero by any distance yields zero, and nothing in this class reassigns this field,
     * so dispatchWhenFlagC always passes false.
     */
    private static int decryptedStringCache = 0 >>> 201 | 0 << -201;
    private static int seedD;
    private static int intTableIndexJ;
    private static int resetValue;
    /**
     * Per-index plaintext cache filled lazily by a; an entry stays null until its index is first
     * decrypted.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext table filled by loadEncryptedStrings; a reads entry n only while
     * decryptedStrings[n] is still null.
     */
    private static String[] encryptedStrings;
    private static int emptyArrayLength;
    private static int stringCacheSize;
    private static int keyByteU;
    private static int intTableIndexK;
    private static long ninthIndex;
    private static int keyByteT;
    private static long intTableIndexH;
    private static long eighthIndex;
    private static long timeSeedA;
    private static int limitTable;
    private static int secondListEnabled;
    private static int hostNameDefaultFlags;
    private static int disabledFlags;
    private static int intTableIndexG;
    private static int seedG;
    private static int allowedFlags;
    private static int seedP;
    private static long intTableIndexC;
    private static long defaultAddressFlags;
    private static long fifthIndex;
    private static int deniedResult;
    private static long active;
    private static int seedJ;
    private static int blockedFlags;
    private static long seedS;
    private static long longTableSize;
    private static long intervalMillis;
    private static int maskAll;
    private static int firstCounterIndex;
    private static int intSeedI;
    private static long seedH;
    private static int intSeedN;
    private static long keyByteU2;
    private static int sixthIndex;
    /**
     * Zero and never reassigned here, so dispatchWhenFlagB, and with it the off-thread path of
     * kickPlayerAsync, always passes false to DispatchBranch.dispatch.
     */
    private static int firstFilter = Integer.reverse(0);
    private static int consumerFlag;
    private static int zeroFlag;
    private static long desKeyBits;
    private static int intSeedF;
    private static int seedW;
    private static long fourthCounterIndex;
    private static int intTableIndexD;
    private static int trueResult;
    private static int intTableIndexI;
    private static long seedO;
    static {
        // Each expression of the form x >>> k | x << -k (or << ~k + 1, which equals -k) rotates x
        // right by k modulo 32, Integer.reverse and Long.reverse reverse the bit order, and a
        // trailing & ~0 leaves the value unchanged.
        consumerFlag = (4 >>> 130 | 4 << -130) & ~0;
        seedD = 134217728 >>> 123 | 134217728 << ~123 + 1;
        // Several fields start at zero, since zero rotated or bit-reversed stays zero; they size
        // the empty argument arrays passed to reflective calls and supply the fixed false
        // fallbacks.
        emptyArrayLength = Integer.reverse(0);
        intSeedF = Integer.reverse(0);
        seedG = -1 >>> 202 | -1 << -202;
        seedH = Long.reverse(1003030551784742153L);
        intSeedI = Integer.reverse(-2147483648);
        seedJ = Integer.reverse(-1);
        timeSeedB = Long.reverse(1003030551784742153L);
        zeroFlag = 32768 >>> 79 | 32768 << ~79 + 1;
        disabledFlags = 0 >>> 231 | 0 << ~231 + 1;
        intSeedN = 64 >>> 37 | 64 << -37;
        seedO = Long.reverse(1003030551784742153L);
        seedP = 0 >>> 59 | 0 << ~59 + 1;
        limitTable = 0 >>> 7 | 0 << -7;
        maskAll = Integer.reverse(-1073741824);
        seedS = Long.reverse(1003030551784742153L);
        keyByteT = 2048 >>> 105 | 2048 << -105;
        keyByteU2 = Long.reverse(858915363708886281L);
        timeSeedA = Long.reverse(432345564227567616L);
        seedW = Integer.reverse(-2147483648);
        allowedFlags = 0 >>> 251 | 0 << ~251 + 1;
        hostNameDefaultFlags = Integer.reverse(0);
        blockedFlags = Integer.reverse(-1610612736);
        defaultAddressFlags = Long.reverse(858915363708886281L);
        intervalMillis = Long.reverse(432345564227567616L);
        resetValue = (0 >>> 15 | 0 << -15) & ~0;
        trueResult = Integer.reverse(-1342177280);
        deniedResult = 26 >>> 225 | 26 << -225;
        stringCacheSize = (3072 >>> 137 | 3072 << ~137 + 1) & ~0;
        encryptedStringCount = Long.reverse(858915363708886281L);
        seventhIndex = Long.reverse(432345564227567616L);
        intTableIndexJ = (0 >>> 89 | 0 << ~89 + 1) & ~0;
        keyByteU = Integer.reverse(-536870912);
        ninthIndex = Long.reverse(858915363708886281L);
        counterArrayLength = Long.reverse(432345564227567616L);
        firstCounterIndex = Integer.reverse(268435456);
        fifthIndex = Long.reverse(1003030551784742153L);
        sixthIndex = 4608 >>> 73 | 4608 << ~73 + 1;
        fourthCounterIndex = Long.reverse(858915363708886281L);
        active = Long.reverse(432345564227567616L);
        secondListEnabled = Integer.reverse(0);
        intTableIndexG = Integer.reverse(1342177280);
        eighthIndex = Long.reverse(1003030551784742153L);
        intTableIndexK = (0 >>> 101 | 0 << ~101 + 1) & ~0;
        intTableIndexI = Integer.reverse(-805306368);
        intTableIndexC = Long.reverse(858915363708886281L);
        intTableIndexH = Long.reverse(432345564227567616L);
        intTableIndexD = Integer.reverse(805306368);
        longTableSize = Long.reverse(858915363708886281L);
        longTableIndexA = Long.reverse(432345564227567616L);

        // The tables must exist before loadEncryptedStrings writes into encryptedStrings and
        // before any stringSite call runs, so these steps stay ahead of every reflective lookup
        // below.
        decryptedStrings = new String[trueResult];
        encryptedStrings = new String[deniedResult];
        // A non-Error failure here escapes the static block as ExceptionInInitializerError, and
        // the class cannot then be used at all.
        loadEncryptedStrings();

        Method onlinePlayers = null;
        try {
            // A probe: if the direct API call links and runs, onlinePlayers stays null and
            // getOnlinePlayers2 makes the same call later; any Throwable, including a linkage
            // error, takes the reflective route instead.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable ignored) {
            // Fall back to looking the method up reflectively
            try {
                // intTableIndexJ is zero, so the parameter-type array is empty and this finds a
                // public no-argument method of Server by the name the string site returns.
                onlinePlayers = Server.class.getMethod(stringSite0(stringCacheSize, encryptedStringCount ^ seventhIndex), new Class[intTableIndexJ]);
            } catch (Throwable e) {
                // If the reflective route fails too, the exception escapes the static block and
                // class initialisation fails.
                throw new UnsupportedOperationException(stringSite1(keyByteU, ninthIndex ^ counterArrayLength), e);
            }
        }
        onlinePlayersMethod = onlinePlayers;

        Method getConfigHolder = null;
        Method getConfig = null;
        try {
            // Lookups run in order and any ReflectiveOperationException is swallowed, so an
            // earlier success is kept; getConfigHolder can end up non-null while getConfig stays
            // null.
            Class<?> providerClass = Class.forName(stringSite2(firstCounterIndex, fifthIndex));
            getConfigHolder = Server.class.getMethod(stringSite3(sixthIndex, fourthCounterIndex ^ active), new Class[secondListEnabled]);
            getConfig = providerClass.getMethod(stringSite4(intTableIndexG, eighthIndex), new Class[intTableIndexK]);
        } catch (ReflectiveOperationException ignored) {
            // it is ok
        }
        getConfigHolderMethod = getConfigHolder;
        getConfigMethod = getConfig;

        Field enabled;
        try {
            // The class name and the field name both come from string sites; getField finds only
            // public fields, inherited ones included.
            enabled = Class.forName(stringSite6(intTableIndexI, intTableIndexC ^ intTableIndexH))
                    .getField(stringSite5(intTableIndexD, longTableSize ^ longTableIndexA)
            );
        } catch (ReflectiveOperationException e) {
            enabled = null;
        }
        enabledField = enabled;
    }
    private static long timeSeedB;

    // Bootstrap linking the string call sites to the decryption method
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String type, MethodType dynamicMethodType) {
        // The MutableCallSite is built with its target already adapted by asType to the requested
        // type; when no conversion exists asType throws WrongMethodTypeException, which the catch
        // below handles.
        try {
            MethodHandles.Lookup lookup = callerLookup;
            MutableCallSite mutableCallSite = new MutableCallSite(
                    lookup.findStatic(
                            MainThreadScheduler.class,
                            new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderC3.decode("", (byte) 32, 66),
                                    MainThreadScheduler.class.getClassLoader())
                    ).asType(dynamicMethodType)
            );
            return mutableCallSite;
        } catch (Exception exception) {
            // Any failure, whether the lookup, the descriptor parse or the type adaptation,
            // becomes a RuntimeException whose message includes the requested name and type;
            // LinkageCell.site then wraps it in BootstrapMethodError because it is not an Error.
            throw new RuntimeException(
                    ChannelDecoder.decode("", (byte) 32, 69)
                            + type
                            + MessageTextQ.decode("", (byte) 32, 66)
                            + dynamicMethodType.toString(),
                    exception
            );
        }
    }

    /**
     * No lock or volatile write is used, so another thread is only sure to see the new dispatcher
     * if something else orders the two threads.
     */
    public static void setScheduler(TaskDispatcher scheduler) {
        MainThreadScheduler.scheduler = scheduler;
    }

    /**
     * With both handles present it reads two boolean keys from the configuration object; if either
     * is true it returns the low bit of seedW, otherwise the low bit of allowedFlags, which is
     * zero, so false.
     */
    public static boolean isLegacyModeEnabled() {
        if (getConfigHolderMethod != null && getConfigMethod != null) {
            try {
                // Both calls pass zero-length argument arrays, because seedP and limitTable are
                // zero, matching the no-argument methods found in the static initializer.
                Object configHolder = getConfigHolderMethod.invoke(Bukkit.getServer(), new Object[seedP]);
                YamlConfiguration config = (YamlConfiguration) getConfigMethod.invoke(configHolder, new Object[limitTable]);
                return config.getBoolean(stringSite7(maskAll, seedS))
                        || config.getBoolean(stringSite8(keyByteT, keyByteU2 ^ timeSeedA))
                        ? (seedW & 1) != 0 : (allowedFlags & 1) != 0;
            } catch (ReflectiveOperationException e) {
                // Method.invoke wraps an exception from the target in InvocationTargetException,
                // itself a ReflectiveOperationException, so an UnsupportedOperationException
                // raised by the provider is seen through getCause and yields false, as
                // hostNameDefaultFlags is zero.
                if (e.getCause() instanceof UnsupportedOperationException) {
                    return hostNameDefaultFlags != 0;
                }

                // Other reflective failures are rethrown unchecked with the original exception
                // attached as the cause.
                throw new RuntimeException(stringSite9(blockedFlags, defaultAddressFlags ^ intervalMillis), e);
            }
        }

        // Without both handles the answer is fixed: resetValue is zero, so false.
        return resetValue != 0;
    }

    public static void dispatchWhenFlagD(Consumer<TaskCallbackTarget> consumer) {
        // The boolean is fixed at class initialisation from consumerFlag; what it selects is
        // decided inside DispatchBranch.dispatch.
        scheduler.getDispatcher().dispatch(consumerFlag != 0, consumer);
    }

    public static CompletableFuture<Void> kickPlayerAsync(Player player, String message) {
        // The future completes with null after the kick has run, or right away when the player is
        // already offline, so callers can chain work that must follow the kick.
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (player.isOnline()) {
            // The kick runs inline only when the caller is already on the server's primary thread;
            // otherwise it goes to dispatchWhenFlagB and the future completes inside that task.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(message);
                future.complete(null);
            } else {
                dispatchWhenFlagB(() -> {
                    player.kickPlayer(message);
                    future.complete(null);
                });
            }
        } else {
            // Offline players are not kicked, and completing here keeps callers from waiting on a
            // future nobody would complete.
            future.complete(null);
        }
        return future;
    }

    public static boolean isFlagSet() {
        try {
            // A true field value maps to the low bit of zeroFlag; a false value or a missing field
            // maps to the low bit of disabledFlags, which is zero, so false.
            return enabledField != null && enabledField.getBoolean(null) != false
                    ? (zeroFlag & 1) != 0 : (disabledFlags & 1) != 0;
        } catch (ReflectiveOperationException e) {
            // IllegalAccessException is the only checked exception getBoolean declares; it is
            // wrapped unchecked with the original as its cause.
            throw new RuntimeException(stringSite10(intSeedN, seedO), e);
        }
    }

    /**
     * Called once from the static initializer to fill encryptedStrings; it must finish before any
     * stringSite call, because decryption reads these entries.
     */
    private static void loadEncryptedStrings() {
        try {
            desKeyBits = -8017955865176909872L;
            // The key long is desKeyBits XOR a fixed mask; a derives its key the same way but also
            // XORs in 0x60 and the long it is given.
            long l = desKeyBits ^ 0x540c956935346201L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            // Packs the long into eight big-endian bytes: for 0x0102030405060708, byte 0 is l >>>
            // 56 = 0x01, byte 1 is (l << 8) >>> 56 = 0x02, and so on up to byte 7 = 0x08.
            byArray[0] = (byte) (l >>> 56);
            int n = 1;
            while (n < 8) {
                byArray[n] = (byte) (l << n * 8 >>> 56);
                ++n;
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            // The initialisation vector is eight zero bytes, the same one a uses.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        // Writes table slots 0 through 12, so encryptedStrings must hold at least
                        // thirteen entries or an ArrayIndexOutOfBoundsException aborts class
                        // initialisation.
                        encryptedStrings[0] = ErrorDecoder.decode("", (byte) 12, 68);
                        encryptedStrings[1] = LiteralDecoderSeven.decode("", (byte) 12, 70);
                        encryptedStrings[2] = MessageDecoder.decode("", (byte) 12, 70);
                        encryptedStrings[3] = MessageTextX.decode("", (byte) 12, 66);
                        encryptedStrings[4] = StringDecoderG.decode("", (byte) 12, 66);
                        encryptedStrings[5] = StringDecoderA.decode("", (byte) 12, 67);
                        encryptedStrings[6] = LiteralDecoderTwo.decode("", (byte) 12, 70);
                        encryptedStrings[7] = StringDecoderH.decode("", (byte) 12, 68);
                        encryptedStrings[8] = MessageTextT.decode("", (byte) 12, 68);
                        encryptedStrings[9] = StringDecoderG.decodeAlternate("", (byte) 12, 68);
                        encryptedStrings[10] = MessageTextG.decode("", (byte) 12, 69);
                        encryptedStrings[11] = MessageTextV.decode("", (byte) 12, 66);
                        encryptedStrings[12] = StringDecoderJ.decode("", (byte) 12, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageTextK.decode("", (byte) 12, 65);
                        encryptedStrings[1] = CipherDecoder.decode("", (byte) 12, 68);
                        encryptedStrings[2] = MessageTextX.decodeAlternate("", (byte) 12, 70);
                        encryptedStrings[3] = StringDecoderL.decode("", (byte) 12, 66);
                        encryptedStrings[4] = MessageTextG.decode("", (byte) 12, 69);
                        encryptedStrings[5] = MessageTextG.decodeAlternate("", (byte) 12, 66);
                        encryptedStrings[6] = StringDecoderD.decode("", (byte) 12, 70);
                        encryptedStrings[7] = ErrorMessageDecoder.decode("", (byte) 12, 68);
                        encryptedStrings[8] = MessageTextT.decodeAlternate("", (byte) 12, 66);
                        encryptedStrings[9] = MessageTextV.decode("", (byte) 12, 66);
                        encryptedStrings[10] = StringDecoderL.decodeAlternate("", (byte) 12, 70);
                        encryptedStrings[11] = DescriptorDecoder.decode("", (byte) 12, 69);
                        encryptedStrings[12] = ErrorMessages.decode("", (byte) 12, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderJ.decodeAlternate("", (byte) 12, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ErrorMessageDecoder.decodeAlternate("", (byte) 12, 65);
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method, which declares none, without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the direct Bukkit collection when the probe succeeded; otherwise it invokes the
     * reflectively found no-argument method, casts the result to Player[] and passes it to
     * PlayerListHelper.fromArray.
     */
    @SuppressWarnings("unchecked")
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }

        try {
            return PlayerListHelper.fromArray(
                    (Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[emptyArrayLength])
            );
        } catch (ReflectiveOperationException e) {
            // intSeedF is zero, so the int passed here is 0 whatever seedG holds.
            throw new RuntimeException(stringSite11(intSeedF & seedG, seedH), e);
        }
    }

    /**
     * Same pattern as the other dispatch helpers: it reads the shared scheduler, takes its
     * DispatchBranch and passes a boolean fixed at class initialisation, here seedD != 0.
     */
    public static void runOnMainThreadIfFlagged(Runnable runnable) {
        TaskDispatcher taskDispatcher = scheduler;
        DispatchBranch dispatchBranch = taskDispatcher.getDispatcher();
        dispatchBranch.dispatch(seedD != 0, runnable);
    }

    public static UUID offlineUuid(String string) {
        // Builds a version 3, MD5-based UUID from the UTF-8 bytes of a fixed prefix followed by
        // the name, so the same name always gives the same UUID; names are not normalised, so case
        // matters, and a null name is concatenated as the text null.
        return UUID.nameUUIDFromBytes(
                (stringSite12(intSeedI & seedJ, timeSeedB) + string).getBytes(StandardCharsets.UTF_8)
        );
    }

    public static void dispatchWhenFlagC(Consumer<TaskCallbackTarget> consumer) {
        TaskDispatcher taskDispatcher = scheduler;
        DispatchBranch dispatchBranch = taskDispatcher.getDispatcher();
        // decryptedStringCache is zero, so this always passes false.
        dispatchBranch.dispatch(decryptedStringCache != 0, consumer);
    }

    public static void dispatchWhenFlagB(Runnable runnable) {
        TaskDispatcher taskDispatcher = scheduler;
        DispatchBranch dispatchBranch = taskDispatcher.getDispatcher();
        // firstFilter is zero, so this passes false; kickPlayerAsync relies on this helper for its
        // off-thread path.
        dispatchBranch.dispatch(firstFilter != 0, runnable);
    }

    // Decrypts the string at the given index once and caches it; linked by name from the bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's long with 0x60 and the mask used by loadEncryptedStrings, then packs
        // the result into DES key bytes in the same big-endian way.
        long key = l ^ 0x60L ^ 0x540c956935346201L;
        // Decrypts only on a cache miss; there is no lock, so two threads missing at once may both
        // decrypt entry n and both store it.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A provider lookup failure becomes an unchecked exception with no cause attached.
                throw new RuntimeException(StringDecoderD2.decode("", (byte) 86, 68));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (key >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                arrby[n2] = (byte) (key << n2 * 8 >>> 56);
                ++n2;
            }
            DESKeySpec dESKeySpec = new DESKeySpec(arrby);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            // Entry n is Base64-decoded, decrypted in a single doFinal call and read as UTF-8; an
            // n outside the tables throws ArrayIndexOutOfBoundsException, and malformed data
            // throws IllegalArgumentException from the decoder or BadPaddingException from the
            // cipher.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked or not, is thrown as it is;
     * the RuntimeException return type lets callers write throw rethrow(x) so the compiler treats
     * that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Holds one linkage result per slot, either a value or the LinkageError raised while producing
     * it; slot 1 holds linkHandle's MethodHandle, and slots 0 and 2 to 13 hold the CallSites of
     * stringSite0 and of stringSite1 to stringSite12.
     */
    private static final class LinkageCell {
        /**
         * Fourteen slots shared across threads; keep writes each one at most once.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win; returning cells.get rather than the
         * new cell means racing threads all use the one stored result, even if it holds an error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every use, so a failed link is never tried again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals arguments[2]; Errors pass through unchanged and any other Throwable
         * becomes BootstrapMethodError, as the JVM does when linking invokedynamic.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // An exact type match here is what lets invokeExact in the stringSite methods
                // succeed later.
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap handle whose first of at least two parameters is Lookup, then
         * passes its result through an identity handle for the Class in arguments[2]; any
         * non-Error failure, a type mismatch included, ends as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments)
                );
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as it is;
         * otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow; the stringSite methods use it so a
         * Throwable from invokeExact leaves unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Supplies the method name for the reflective Server lookup in the static initializer;
     * stringSite1 to stringSite12 repeat this link-once, invoke-many pattern with their own slots.
     */
    private static String stringSite0(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(0);
        // The null check and keep are not atomic, so two threads may both run the bootstrap, but
        // keep stores only the first result and both threads then use it.
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        0,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                // A LinkageError from linking is stored so later calls rethrow it instead of
                // linking again.
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type (int, long)String, which the int and long
            // arguments and the cast to String supply; it matches decryptType, which site has
            // already checked.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches in slot 1 the static method handle that every string site hands to LinkageCell.site;
     * a reflective failure is turned into a LinkageError by failure so it can be stored.
     */
    private static MethodHandle linkHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                MainThreadScheduler.class,
                                "",
                                lookupType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the same parameter and return types that bootstrap
     * declares.
     */
    private static MethodType lookupType() {
        Class<?>[] types = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long)String, the type every stringSite call site must have.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[] {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Gives the message of the UnsupportedOperationException thrown when no way to list online
     * players can be found.
     */
    private static String stringSite1(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        2,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the name of the class that provides getConfigMethod.
     */
    private static String stringSite2(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        3,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the name of the Server method that returns the configuration holder.
     */
    private static String stringSite3(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        4,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the name of the provider method that returns the YamlConfiguration.
     */
    private static String stringSite4(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        5,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the public field name read by isFlagSet.
     */
    private static String stringSite5(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        6,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the name of the class that declares enabledField.
     */
    private static String stringSite6(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        7,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the first configuration key checked by isLegacyModeEnabled.
     */
    private static String stringSite7(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        8,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the second configuration key checked by isLegacyModeEnabled.
     */
    private static String stringSite8(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        9,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the message for unexpected reflective failures in isLegacyModeEnabled.
     */
    private static String stringSite9(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        10,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the message used when isFlagSet cannot read its field.
     */
    private static String stringSite10(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        11,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the message used when the reflective online-player call fails.
     */
    private static String stringSite11(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        12,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Gives the fixed prefix that offlineUuid puts before the player name.
     */
    private static String stringSite12(int n, long l) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(
                        13,
                        LinkageCell.site(
                                linkHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                cell = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
