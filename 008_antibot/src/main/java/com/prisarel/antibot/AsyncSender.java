/*
 * Provides static helpers for a server plugin: kicking players, listing online players, building
 * name-based UUIDs, reading two boolean switches and handing tasks to the shared AntiBotBootstrap.
 * The static initializer must finish first. It computes the numeric site constants, sizes both
 * string arrays and fills encryptedStrings, then resolves reflective handles whose names come from
 * resolveStringN calls. Each resolveStringN links one (int, long) -> String call site through
 * Linkage and invokes it; bootstrapCallSite builds such sites over the private method a, which
 * decrypts and caches one string slot. The dispatch methods dereference bootstrap, so setBootstrap
 * has to run before any of them.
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

public class AsyncSender {
    /**
     * Zero-argument method looked up on the class loaded from resolveString2's name;
     * readConfigFlag invokes it on serverMethod's result to get a YamlConfiguration. It is null
     * when any lookup in that block fails.
     */
    static final Method configMethod;
    static int site0Int;
    static int noInvokeArgsB;
    static long desKeySeed;
    static long site2Long;
    static long site6LongA;
    static int fallbackFlag;
    /**
     * Rotating or reversing zero gives 0, so consumerFlag and runnableFlag test false with != 0.
     * The B variants set in the static block evaluate to 1, so each pair of dispatch methods
     * passes opposite booleans.
     */
    static int consumerFlag = Integer.reverse(0);
    static long site7LongA;
    static int site6Int;
    static long site8LongB;
    static long site10Long;
    static long site1LongB;
    static int fieldUnsetResult;
    // Encrypted, Base64-encoded strings
    static String[] encryptedStrings;
    static long site11Long;
    static int site12IntA;
    static int site9Int;
    static int consumerFlagB;
    static int noParamsB;
    static int runnableFlag = 0 >>> 71 | 0 << ~71 + 1;
    static long site3LongB;
    static long site9LongB;
    /**
     * Public static field read by readFlag; null when its class or field could not be found.
     */
    static final Field flagField;
    /**
     * Zero-argument Server method whose result is the receiver for configMethod.
     */
    static final Method serverMethod;
    static int noInvokeArgsC;
    static int noParamsA;
    static int site12IntB;
    static int site5Int;
    static int site8Int;
    static long site1LongA;
    static int stringCacheSize;
    static int site3Int;
    static long site5LongA;
    /**
     * Set only when the direct getOnlinePlayers probe in the static block throws; null otherwise,
     * which makes onlinePlayers use the direct API.
     */
    static final Method onlinePlayersMethod;
    // Cache of decrypted strings, indexed like encryptedStrings
    static String[] decodedStrings;
    static long site0Long;
    static long site3LongA;
    static int site4Int;
    static int site2IntA;
    static long site8LongA;
    static long site6LongB;
    static int noInvokeArgsA;
    static long site9LongA;
    static int site11Int;
    static int flagWhenSet;
    static long site7LongB;
    static int runnableFlagB;
    static int flagWhenUnset;
    static int noParamsC;
    static int site1Int;
    static int unsupportedFlag;
    static int fieldSetResult;
    static int site10Int;
    /**
     * Shared bootstrap used by all dispatch methods; plain static field set by setBootstrap.
     */
    static AntiBotBootstrap bootstrap;
    static long site5LongB;
    static int site7Int;
    static long site4Long;
    static int encryptedCount;
    static int site2IntB;
    static long site12Long;

    static {
        // Each x >>> n | x << -n (or ~n + 1, the same value) rotates x right by n mod 32, and
        // Integer.reverse mirrors the bit order. For example, 524288 is 2^19 and 147 mod 32 is 19,
        // so consumerFlagB becomes 1. The paired site longs are XORed or used singly as the key
        // argument of the matching resolveStringN.
        consumerFlagB = 524288 >>> 147 | 524288 << -147;
        runnableFlagB = Integer.reverse(Integer.MIN_VALUE);
        noInvokeArgsA = Integer.reverse(0);
        site8Int = (0 >>> 18 | 0 << ~18 + 1) & ~0;
        site8LongA = Long.reverse(8326746004788495242L);
        site8LongB = Long.reverse(7493989779944505344L);
        site9Int = (268435456 >>> 156 | 268435456 << ~156 + 1) & ~0;
        site9LongA = Long.reverse(8326746004788495242L);
        site9LongB = Long.reverse(7493989779944505344L);
        fieldSetResult = Integer.reverse(Integer.MIN_VALUE);
        fieldUnsetResult = 0 >>> 37 | 0 << -37;
        site7Int = 1048576 >>> 83 | 1048576 << -83;
        site7LongA = Long.reverse(8326746004788495242L);
        site7LongB = Long.reverse(7493989779944505344L);
        noInvokeArgsB = 0 >>> 169 | 0 << -169;
        noInvokeArgsC = 0 >>> 89 | 0 << ~89 + 1;
        site10Int = Integer.reverse(-1073741824);
        site10Long = Long.reverse(1985677729450836874L);
        site11Int = Integer.reverse(536870912);
        site11Long = Long.reverse(1985677729450836874L);
        flagWhenSet = 4 >>> 98 | 4 << ~98 + 1;
        flagWhenUnset = Integer.reverse(0);
        unsupportedFlag = 0 >>> 163 | 0 << ~163 + 1;
        site12IntA = Integer.reverse(-1610612736);
        site12IntB = -1 >>> 111 | -1 << -111;
        site12Long = Long.reverse(1985677729450836874L);
        fallbackFlag = Integer.reverse(0);
        // Rotating 832 right by 134 mod 32 = 6 gives 13, and rotating 109051904 right by 87 mod 32
        // = 23 also gives 13. Both arrays therefore hold 13 slots, matching the indices 0 to 12
        // written by initEncryptedStrings.
        stringCacheSize = (832 >>> 134 | 832 << -134) & ~0;
        encryptedCount = 109051904 >>> 87 | 109051904 << -87;
        site0Int = 192 >>> 5 | 192 << ~5 + 1;
        site0Long = Long.reverse(1985677729450836874L);
        noParamsA = Integer.reverse(0);
        site1Int = (-2147483645 >>> 191 | -2147483645 << -191) & ~0;
        site1LongA = Long.reverse(8326746004788495242L);
        site1LongB = Long.reverse(7493989779944505344L);
        site2IntA = Integer.reverse(268435456);
        site2IntB = -1 >>> 71 | -1 << -71;
        site2Long = Long.reverse(1985677729450836874L);
        site3Int = (36 >>> 162 | 36 << -162) & ~0;
        site3LongA = Long.reverse(8326746004788495242L);
        site3LongB = Long.reverse(7493989779944505344L);
        noParamsB = (0 >>> 155 | 0 << ~155 + 1) & ~0;
        site4Int = Integer.reverse(1342177280);
        site4Long = Long.reverse(1985677729450836874L);
        noParamsC = 0 >>> 217 | 0 << ~217 + 1;
        site6Int = Integer.reverse(-805306368);
        site6LongA = Long.reverse(8326746004788495242L);
        site6LongB = Long.reverse(7493989779944505344L);
        site5Int = (393216 >>> 239 | 393216 << -239) & ~0;
        site5LongA = Long.reverse(8326746004788495242L);
        site5LongB = Long.reverse(7493989779944505344L);
        // Both arrays must exist before initEncryptedStrings writes into them and before any
        // resolveStringN call reaches method a, which reads the same slot from each.
        decodedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        Method method = null;
        try {
            // Probes the direct Bukkit call. Any Throwable, including a linkage error, switches
            // onlinePlayers to a reflective no-argument Server method.
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable t) {
            try {
                // noParamsA is 0, so this is an empty parameter-type array.
                method = Server.class.getMethod(resolveString0(site0Int, site0Long), new Class[noParamsA]);
            } catch (Throwable throwable) {
                // If neither form is available, this exception escapes the static block and class
                // initialisation fails. The JVM then reports it as ExceptionInInitializerError,
                // and later uses of the class fail too.
                throw new UnsupportedOperationException(resolveString1(site1Int, site1LongA ^ site1LongB), throwable);
            }
        }
        onlinePlayersMethod = method;

        Class<?> serverClass;
        Class<?> yamlConfigClass;
        Method method2 = null;
        Method method3 = null;
        try {
            // Only reflective failures are swallowed here, leaving serverMethod or configMethod
            // null so that readConfigFlag falls back. An unchecked exception from a resolveStringN
            // call would still abort initialisation.
            serverClass = Class.forName(resolveString2(site2IntA & site2IntB, site2Long));
            method2 = Server.class.getMethod(resolveString3(site3Int, site3LongA ^ site3LongB), new Class[noParamsB]);
            method3 = serverClass.getMethod(resolveString4(site4Int, site4Long), new Class[noParamsC]);
        } catch (ReflectiveOperationException ignored) {
        }
        serverMethod = method2;
        configMethod = method3;

        Field value = null;
        try {
            // Same pattern for the field read by readFlag: a missing class or field leaves
            // flagField null.
            yamlConfigClass = Class.forName(resolveString6(site6Int, site6LongA ^ site6LongB));
            value = yamlConfigClass.getField(resolveString5(site5Int, site5LongA ^ site5LongB));
        } catch (ReflectiveOperationException ignored) {
        }
        flagField = value;
    }

    /**
     * The ternary binds last, so the condition is the null check together with getBoolean.
     * fieldSetResult is 1 and fieldUnsetResult is 0, so the result equals the static field's
     * value, or false when the field was not found. getBoolean(null) works because the field is
     * static. An access failure is wrapped with a message from resolveString7.
     */
    public static boolean readFlag() {
        try {
            return flagField != null
                    && flagField.getBoolean(null) ? (fieldSetResult & 1) != 0
                    : (fieldUnsetResult & 1) != 0;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(resolveString7(site7Int, site7LongA ^ site7LongB), e);
        }
    }

    /**
     * Passes false to dispatchWorker because consumerFlag is 0; dispatchConsumerB passes true.
     * Throws NullPointerException if setBootstrap has not run.
     */
    public static void dispatchConsumer(Consumer<Worker> consumer) {
        bootstrap.getDataAccessImpl().dispatchWorker(consumerFlag != 0, consumer);
    }

    /**
     * Passes false because runnableFlag is 0. kick uses this path for off-thread kicks.
     */
    public static void dispatchRunnable(Runnable runnable) {
        bootstrap.getDataAccessImpl().dispatch(runnableFlag != 0, runnable);
    }

    public static void setBootstrap(AntiBotBootstrap bootstrap) {
        AsyncSender.bootstrap = bootstrap;
    }

    /**
     * Fills encryptedStrings slots 0 to 12 from the decoder classes, all called with the same byte
     * argument. decryptionPhase is 1, so only the case 0 branch runs. Any failure leaves through
     * rethrow with its original type.
     */
    static void initEncryptedStrings() {
        try {
            desKeySeed = 5891353090184016334L;
            long l = desKeySeed ^ 0x3BE5C8EBD490DEA4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits l into eight bytes, most significant first, using the same layout as method
            // a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int decryptionPhase = 1;
            for (int i = 0; i < decryptionPhase; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE2.unscramble("", (byte) 56, 67);
                        encryptedStrings[1] = StringDecoderJ.restore("", (byte) 56, 70);
                        encryptedStrings[2] = StringDecoderA.decode("", (byte) 56, 65);
                        encryptedStrings[3] = StringDecoderJ2.reveal("", (byte) 56, 69);
                        encryptedStrings[4] = StringDecoderB3.reveal("", (byte) 56, 69);
                        encryptedStrings[5] = StringDecoder2.unscramble("", (byte) 56, 67);
                        encryptedStrings[6] = StringCipherF.unscramble("", (byte) 56, 67);
                        encryptedStrings[7] = StringDecoderH.decrypt("", (byte) 56, 66);
                        encryptedStrings[8] = StringDecoderC.decode("", (byte) 56, 65);
                        encryptedStrings[9] = StringDecoderTwo.unscramble("", (byte) 56, 67);
                        encryptedStrings[10] = StringDecoderB.decrypt("", (byte) 56, 66);
                        encryptedStrings[11] = StringDecoderF2.unscramble("", (byte) 56, 67);
                        encryptedStrings[12] = StringDecoderA2.unscramble("", (byte) 56, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder12.decode("", (byte) 56, 65);
                        encryptedStrings[1] = StringDecoderE.restore("", (byte) 56, 70);
                        encryptedStrings[2] = DecoderZeta.restore("", (byte) 56, 70);
                        encryptedStrings[3] = StringDecoderD.decrypt("", (byte) 56, 66);
                        encryptedStrings[4] = StringDecoderB.reveal("", (byte) 56, 69);
                        encryptedStrings[5] = StringDecoderC.unscramble("", (byte) 56, 67);
                        encryptedStrings[6] = StringDecryptor8.decrypt("", (byte) 56, 66);
                        encryptedStrings[7] = StringDecryptor8.reveal("", (byte) 56, 69);
                        encryptedStrings[8] = StringDecoderA.restore("", (byte) 56, 70);
                        encryptedStrings[9] = StringDecoderTwo.unmask("", (byte) 56, 68);
                        encryptedStrings[10] = StringDecoderJ.unmask("", (byte) 56, 68);
                        encryptedStrings[11] = StringDecoder12.restore("", (byte) 56, 70);
                        encryptedStrings[12] = ErrorMessages.decode("", (byte) 56, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderJ2.unscramble("", (byte) 56, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderN.unscramble("", (byte) 56, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same as dispatchRunnable but passes true, since runnableFlagB is 1.
     */
    public static void dispatchRunnableB(Runnable runnable) {
        bootstrap.getDataAccessImpl().dispatch(runnableFlagB != 0, runnable);
    }

    /**
     * Returns a future that completes with null once the player has been kicked, or at once if no
     * kick is needed.
     */
    public static CompletableFuture<Void> kick(Player player, String reason) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // An offline player needs no action, so the future completes immediately.
        if (player.isOnline()) {
            // kickPlayer is called directly only on the server's primary thread. Otherwise kickNow
            // is queued through dispatchRunnable, and the future completes when that task runs.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(reason);
                future.complete(null);
            } else {
                dispatchRunnable(() -> kickNow(player, reason, future));
            }
        } else {
            future.complete(null);
        }

        return future;
    }

    /**
     * Passes true because consumerFlagB is 1.
     */
    public static void dispatchConsumerB(Consumer<Worker> consumer) {
        bootstrap.getDataAccessImpl().dispatchWorker(consumerFlagB != 0, consumer);
    }

    // Bootstrap for the string lookups: binds the call site to the method named "a"
    static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the handle to the requested call-site type, and Linkage.site later rejects
        // the site unless its target type equals that type exactly. A lookup or descriptor failure
        // becomes a RuntimeException whose message includes the name and type.
        try {
            return new MutableCallSite(lookup.findStatic(AsyncSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB3.decrypt("", (byte) 21, 66),
                            AsyncSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecryptor7.reveal("", (byte) 21, 69)
                    + name + StringDecoderJ2.decode("", (byte) 21, 65)
                    + type.toString(), exception);
        }
    }

    /**
     * Runs the queued kick. The future is completed only after kickPlayer returns, so if
     * kickPlayer throws, the future stays incomplete.
     */
    static void kickNow(Player player, String reason, CompletableFuture future) {
        player.kickPlayer(reason);
        future.complete(null);
    }

    /**
     * Uses the direct API when the static probe succeeded. Otherwise it invokes the reflective
     * method with an empty argument array and wraps the returned Player array with WrappedSet.of,
     * so both paths return a Collection.
     */
    public static Collection<? extends Player> onlinePlayers() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        }
        try {
            Player[] players = (Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[noInvokeArgsA]);
            return WrappedSet.of(players);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(resolveString8(site8Int, site8LongA ^ site8LongB), e);
        }
    }

    /**
     * Builds a version 3, MD5 name-based UUID from a resolved prefix followed by the name, encoded
     * as UTF-8. The same name always gives the same UUID, and names that differ only in case give
     * different UUIDs. A null name is concatenated as the text null rather than failing.
     */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes((resolveString9(site9Int, site9LongA ^ site9LongB) + name).getBytes(StandardCharsets.UTF_8));
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrapCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key by XORing the caller's key with two constants, so each index needs
        // the same key every time. Only the first call for an index decrypts; later calls return
        // the cached string without building a cipher.
        long desKey = key ^ 0x16L ^ 0x3be5c8ebd490dea4L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor8.decode("",
                        (byte) 110, 65));
            }
            // Writes desKey big-endian. For i = 1, the left shift by 8 drops the top byte and the
            // unsigned right shift by 56 keeps what were bits 55 to 48. For i = 7, the left shift
            // by 56 leaves only the lowest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry and decrypts it as UTF-8 text. A wrong key or
            // damaged entry surfaces as BadPaddingException or IllegalBlockSizeException, which
            // this method declares.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Gets an object from the server through serverMethod, then a YamlConfiguration from it
     * through configMethod. It returns true when either of two resolved boolean keys is true,
     * since flagWhenSet is 1 and flagWhenUnset is 0. With either method missing, fallbackFlag (0)
     * makes it false.
     */
    public static boolean readConfigFlag() {
        if (serverMethod == null || configMethod == null) {
            return fallbackFlag != 0;
        }
        try {
            Object server = serverMethod.invoke(Bukkit.getServer(), new Object[noInvokeArgsB]);
            // The cast is unchecked at compile time, so a non-YamlConfiguration result throws
            // ClassCastException, which the catch below does not handle.
            YamlConfiguration config = (YamlConfiguration) configMethod.invoke(server, new Object[noInvokeArgsC]);
            if (config.getBoolean(resolveString10(site10Int, site10Long))
                    || config.getBoolean(resolveString11(site11Int, site11Long))) {
                return (flagWhenSet & 1) != 0;
            }
            return (flagWhenUnset & 1) != 0;
        } catch (ReflectiveOperationException e) {
            // Method.invoke wraps target exceptions in InvocationTargetException, a
            // ReflectiveOperationException. A target that throws UnsupportedOperationException
            // therefore yields false through unsupportedFlag instead of an error. Any other
            // failure is wrapped with a message from resolveString12.
            if (e.getCause() instanceof UnsupportedOperationException) {
                return unsupportedFlag != 0;
            }
            throw new RuntimeException(resolveString12(site12IntA & site12IntB, site12Long), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. Callers
     * write throw rethrow(...) to satisfy flow analysis; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. On first use it gets the bootstrap handle, builds a call site through
     * Linkage.site and records either the site or the LinkageError. Linkage.keep keeps the first
     * stored result, so racing threads share one site, and a failure is rethrown on every later
     * call. Exceptions from the target pass through unchanged by Linkage.pass.
     */
    private static String resolveString0(int seed, long site) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exact static types. The int and long arguments and the String cast
            // make this call agree with siteType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the bootstrap handle shared by every resolveStringN. Lookup failures are
     * turned into the matching LinkageError by Linkage.failure, so later calls throw that error
     * from get() instead of repeating the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AsyncSender.class, "", bootstrapType()),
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
     * Matches the signature of bootstrapCallSite: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every resolveStringN call site must have; Linkage.site compares the built target's type
     * against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme in cell 2. For N from 1 to 12, resolveStringN uses cell N + 1; resolveString0
     * uses cell 0 and cell 1 holds the bootstrap handle. This one supplies the message of the
     * initialisation failure.
     */
    private static String resolveString1(int seed, long site) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the class name from which configMethod is looked up.
     */
    private static String resolveString2(int seed, long site) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the name of serverMethod.
     */
    private static String resolveString3(int seed, long site) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the name of configMethod.
     */
    private static String resolveString4(int seed, long site) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the field name for flagField.
     */
    private static String resolveString5(int seed, long site) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the class name searched for flagField.
     */
    private static String resolveString6(int seed, long site) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the message used when readFlag cannot read the field.
     */
    private static String resolveString7(int seed, long site) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the message used when the reflective online-player call fails.
     */
    private static String resolveString8(int seed, long site) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the prefix that uuidOf puts before every name.
     */
    private static String resolveString9(int seed, long site) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the first configuration key tested by readConfigFlag.
     */
    private static String resolveString10(int seed, long site) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; supplies the second configuration key tested by readConfigFlag.
     */
    private static String resolveString11(int seed, long site) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13, the last of the 14; supplies the message for unexpected readConfigFlag failures.
     */
    private static String resolveString12(int seed, long site) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * A null cell means not yet linked. Once set, a cell holds either a value or a
         * LinkageError and is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, and the read-back returns whichever
         * Linkage won, so a thread that loses the race discards its own result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link stays failed while the
         * class is loaded.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type in that order, so arguments[2] is the expected
         * MethodType. Errors pass through unchanged. Any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, becomes a
         * BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It passes the
         * bootstrap's result through an identity handle for the class in arguments[2], which casts
         * it to that type. Failures follow the same Error and BootstrapMethodError split as site.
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
         * Returns a LinkageError cause when one exists. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
         * else to IncompatibleClassChangeError, attaching the original cause or the exception
         * itself.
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
         * Same erased-cast throw as rethrow, so target exceptions leave resolveStringN with their
         * original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
