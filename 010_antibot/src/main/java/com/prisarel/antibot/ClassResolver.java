/*
 * Resolves server-internal classes, fields and methods by reflection once, when the class is
 * initialised, and then uses them to reach a player's handle and push a packet object through that
 * player's connection. The static initializer first fills a table of Base64 ciphertexts. It then
 * builds candidate class and member names through indexed string lookups: each lookup goes through
 * a cached call site whose target is the method a, which decrypts and caches the entry. Each
 * resolved member feeds the next one: player class, then getter, then handle class, connection
 * class, handle field, network field on newer servers, and finally the send method. sendPacket
 * only reads these static results.
 */
package com.prisarel.antibot;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ClassResolver {
    /**
     * Bit-reversed constants passed as the long argument of the string lookups; some calls pass
     * SEED_LEFT ^ SEED_RIGHT and others pass SEED, and a mixes that argument into its key.
     */
    private static final long SEED_LEFT = Long.reverse(-5842067101473309392L);
    private static final long SEED_RIGHT = Long.reverse(-3746994889972252672L);
    private static final long SEED = Long.reverse(7128299825353719088L);

    /**
     * Set inside initEncryptedStrings and XORed there with a fixed constant to form a 64-bit key
     * value.
     */
    private static long keySeed;
    /**
     * Lazy cache parallel to encryptedStrings: a null slot means the entry has not been decrypted
     * yet, and a fills it on first request for that index.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, 24 slots, written by initEncryptedStrings before any string
     * lookup can run.
     */
    private static String[] encryptedStrings;

    /**
     * Class named by whichever of two candidate names resolves first, or null when neither does.
     */
    @Nullable
    public static final Class<?> primaryClass;

    @Nullable
    public static final Class<?> entityClass;
    /**
     * Owner of playerGetter; when it stays null the getter and every member derived from it stay
     * null too.
     */
    @Nullable
    public static final Class<?> playerClass;
    /**
     * Found by name first; otherwise it is the type of the first declared field of handleClass
     * whose simple name contains a looked-up fragment.
     */
    @Nullable
    public static final Class<?> connectionClass;

    /**
     * Found by name first; otherwise it is the return type of playerGetter.
     */
    @Nullable
    public static final Class<?> handleClass;

    /**
     * No-argument method on playerClass; getPlayerHandle invokes it on a Bukkit Player to obtain
     * the handle object.
     */
    @Nullable
    public static final Method playerGetter;
    /**
     * The first field of handleClass whose type is connectionClass; sendPacket reads it to get
     * from a handle to its connection.
     */
    @Nullable
    public static final Field handleField;
    /**
     * Assigned only on servers not older than the reference version and null on older ones;
     * sendPacket throws on newer servers when it is null.
     */
    @Nullable
    public static Field networkField;
    /**
     * Void method taking one packet-typed argument, looked up on the network class on newer
     * servers and on the connection class otherwise.
     */
    @Nullable
    public static final Method sendPacketMethod;

    /**
     * Method on Bukkit's Sound taking a single String; looked up unconditionally, unlike the
     * nullable members above.
     */
    public static final Method soundMethod;

    /**
     * Derives an eight-byte key from keySeed and fills encryptedStrings. With rounds set to 1, the
     * loop runs only case 0, which writes slots 0 through 23, the indices a later decodes.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 918722771451852661L;
            // XORing with the same constant that a uses keeps both key derivations on a shared
            // base value.
            long key = keySeed ^ 0x97c17c287563f1a9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into big-endian bytes. Byte 0 is the top eight bits. For byte i,
            // shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 keeps the
            // next eight. For example, 0x0102030405060708 gives bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        encryptedStrings[0] = CipherTextDecoder.decodeB("", (byte) 91, 66);
                        encryptedStrings[1] = EncodedTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[2] = PayloadDecoder.decodeE("", (byte) 91, 69);
                        encryptedStrings[3] = ErrorMessages.decodeD("", (byte) 91, 68);
                        encryptedStrings[4] = KeyedTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[5] = DebugTextDecoder.decodeC("", (byte) 91, 67);
                        encryptedStrings[6] = BootstrapErrorPrefix.decodeA("", (byte) 91, 65);
                        encryptedStrings[7] = HintStringDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[8] = ConfigStringDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[9] = FailureTextDecoder.decodeB("", (byte) 91, 66);
                        encryptedStrings[10] = ShiftTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[11] = LookupMessages.decodeA("", (byte) 91, 65);
                        encryptedStrings[12] = CipherTextDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[13] = ErrorMessages.decodeC("", (byte) 91, 67);
                        encryptedStrings[14] = ShiftTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[15] = DescriptorDecoder.decodeB("", (byte) 91, 66);
                        encryptedStrings[16] = ActionStrings.decodeA("", (byte) 91, 65);
                        encryptedStrings[17] = PayloadDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[18] = PayloadDecoder.decodeC("", (byte) 91, 67);
                        encryptedStrings[19] = ErrorFactory.decodeC("", (byte) 91, 67);
                        encryptedStrings[20] = ActionStrings.decodeA("", (byte) 91, 65);
                        encryptedStrings[21] = DebugTextDecoder.decodeE("", (byte) 91, 69);
                        encryptedStrings[22] = KeyedTextDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[23] = ErrorStringDecoder.decodeC("", (byte) 91, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = FieldNameStrings.decodeE("", (byte) 91, 69);
                        encryptedStrings[1] = BootstrapErrorPrefix.decodeE("", (byte) 91, 69);
                        encryptedStrings[2] = SignatureDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[3] = ErrorMessages.decodeF("", (byte) 91, 70);
                        encryptedStrings[4] = KeyedTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[5] = ShiftTextDecoder.decodeB("", (byte) 91, 66);
                        encryptedStrings[6] = EncodedTextDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[7] = ConfigStringDecoder.decodeE("", (byte) 91, 69);
                        encryptedStrings[8] = FailureTextDecoder.decodeC("", (byte) 91, 67);
                        encryptedStrings[9] = ErrorFactory.decodeD("", (byte) 91, 68);
                        encryptedStrings[10] = ConfigTextDecoder.decodeC("", (byte) 91, 67);
                        encryptedStrings[11] = BootstrapErrorSuffix.decodeB("", (byte) 91, 66);
                        encryptedStrings[12] = ErrorFactory.decodeC("", (byte) 91, 67);
                        encryptedStrings[13] = MethodNameStrings.decodeB("", (byte) 91, 66);
                        encryptedStrings[14] = MessageDecoder.decodeB("", (byte) 91, 66);
                        encryptedStrings[15] = LookupMessages.decodeC("", (byte) 91, 67);
                        encryptedStrings[16] = HintStringDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[17] = CipherTextDecoder.decodeD("", (byte) 91, 68);
                        encryptedStrings[18] = DetailMessageDecoder.decodeE("", (byte) 91, 69);
                        encryptedStrings[19] = FailureTextDecoder.decodeD("", (byte) 91, 68);
                        encryptedStrings[20] = DescriptorDecoder.decodeA("", (byte) 91, 65);
                        encryptedStrings[21] = ConfigTextDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[22] = ByteStringDecoder.decodeF("", (byte) 91, 70);
                        encryptedStrings[23] = MessageDecoder.decodeF("", (byte) 91, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = LookupMessages.decodeE("", (byte) 91, 69);
                        break;
                    }
                    case 4:
                        encryptedStrings[0] = BootstrapErrorPrefix.decodeC("", (byte) 91, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static {
        // Both arrays must exist before initEncryptedStrings writes into them and before any
        // linkedString call reaches a, which indexes them; reordering these lines breaks
        // initialisation.
        decryptedStrings = new String[24];
        encryptedStrings = new String[24];
        initEncryptedStrings();

        // Candidates are tried in array order and the first that resolves wins, so names[0] takes
        // priority over names[1].
        String[] names = new String[2];
        names[0] = linkedString0(7, SEED_LEFT ^ SEED_RIGHT);
        names[1] = linkedString1(8, SEED);
        primaryClass = resolveClass(names);

        String[] names2 = new String[1];
        names2[0] = linkedString2(9, SEED_LEFT ^ SEED_RIGHT);
        entityClass = resolveClass(names2);

        String[] names3 = new String[1];
        names3[0] = linkedString3(10, SEED_LEFT ^ SEED_RIGHT);
        playerClass = resolveClass(names3);

        // The getter is looked up only if the player class resolved; its name comes from string
        // index 11 and it takes no parameters.
        playerGetter = playerClass != null
                ? ReflectionUtil.findMethod(playerClass, linkedString4(11, SEED), new Class<?>[0])
                : null;

        // Deferred so that the getter's return type is read only when none of the handle-class
        // names resolve; it yields null when there is no getter.
        Callable<Class<?>> playerReturnType = () -> playerGetter != null ? playerGetter.getReturnType() : null;

        String[] names4 = new String[3];
        names4[0] = linkedString5(12, SEED);
        names4[1] = linkedString6(13, SEED);
        names4[2] = linkedString7(14, SEED_LEFT ^ SEED_RIGHT);
        handleClass = resolveClass(playerReturnType, names4);

        // The fallback for the connection class scans handleClass's declared fields in the order
        // reflection returns them. It takes the type of the first field whose simple name contains
        // string 6, or null when no field matches or handleClass is missing.
        Callable<Class<?>> connectionTypeSupplier = () -> handleClass != null
                ? Arrays.stream(handleClass.getDeclaredFields())
                .map(Field::getType)
                .filter(type -> type.getSimpleName().contains(linkedString8(6, SEED)))
                .findFirst()
                .orElse(null)
                : null;

        String[] names5 = new String[3];
        names5[0] = linkedString9(15, SEED);
        names5[1] = linkedString10(16, SEED);
        names5[2] = linkedString11(17, SEED);
        connectionClass = resolveClass(connectionTypeSupplier, names5);

        // Index 0 selects the first field of handleClass whose type is connectionClass; both
        // classes must be known or the field stays null.
        handleField = handleClass != null && connectionClass != null
                ? ReflectionUtil.findFieldByIndex(handleClass, connectionClass, 0)
                : null;

        Class<?> packetConnection;
        // On servers at or above the reference version, the connection holds a separate network
        // object that receives packets. This branch therefore resolves that class and the
        // connection's field of that type. sendPacket repeats the same version test, so the two
        // must stay in step.
        if (ServerVersion.current().isNotOlderThan(ServerVersion.referenceVersion) && connectionClass != null) {
            String[] names6 = new String[3];
            names6[0] = linkedString12(18, SEED);
            names6[1] = linkedString13(19, SEED);
            names6[2] = linkedString14(20, SEED);
            Class<?> networkClass = resolveClass(names6);
            networkField = ReflectionUtil.findFieldByIndex(connectionClass, networkClass, 0);
            // The send method is searched for on the network class here, and on the connection
            // class itself in the else branch.
            packetConnection = networkClass;
        } else {
            networkField = null;
            packetConnection = connectionClass;
        }

        String[] names7 = new String[2];
        names7[0] = linkedString15(21, SEED);
        names7[1] = linkedString16(22, SEED);
        Class<?> packetType = resolveClass(names7);

        // Looks the method up by shape rather than by name: a null name argument, a void return
        // and exactly one parameter of the packet type. It stays null when either the packet type
        // or the owning class is unknown.
        sendPacketMethod = packetType != null && packetConnection != null
                ? ReflectionUtil.findMethodByReturnType(packetConnection, null, void.class, new Class<?>[]{packetType})
                : null;

        Class<?> soundClass = Sound.class;
        // The name comes from string index 23, with a single String parameter.
        soundMethod = ReflectionUtil.findMethod(soundClass, linkedString17(23, SEED_LEFT ^ SEED_RIGHT), new Class<?>[]{String.class});
    }

    // Bootstrap for the string call sites: binds them to the decryption method "a".
    private static Object decryptionBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target handle is adapted with asType to the type the call site requests, so callers
        // can use invokeExact with (int, long) → String.
        try {
            return new MutableCallSite(lookup.findStatic(ClassResolver.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decodeF("", (byte) 104, 70),
                            ClassResolver.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the call-site name and requested type so that a failing site can
            // be told apart; the original exception is kept as the cause.
            throw new RuntimeException(CipherErrorMessages.decodeC("", (byte) 104, 67) + name
                    + SignatureDecoder.decodeA("", (byte) 104, 65) + type.toString(), e);
        }
    }

    /**
     * Tries the names first and falls back to the supplier only when none resolve. The supplier's
     * result may itself be null. An exception from the supplier is wrapped in a RuntimeException
     * whose message includes the first candidate name; when names is empty, the ternary
     * contributes 0 in its place.
     */
    public static Class<?> resolveClass(Callable<Class<?>> parentClass, String... names) {
        Class<?> clazz = null;
        if ((clazz = resolveClass(names)) != null) {
            return clazz;
        }
        try {
            return parentClass.call();
        } catch (Exception e) {
            throw new RuntimeException(linkedString21(0, SEED_LEFT ^ SEED_RIGHT) + (names.length > 0
                    ? linkedString22(1, SEED_LEFT ^ SEED_RIGHT) + names[0] : 0)
                    + linkedString23(2, SEED), e);
        }
    }

    /**
     * Returns the first candidate that resolves after placeholder substitution, or null when every
     * candidate fails or the array is empty.
     */
    @Nullable
    public static Class<?> resolveClass(String... names) {
        // Rewrites the caller's array in place, so after the call the array holds the substituted
        // names.
        for (int i = 0; i < names.length; i++) {
            names[i] = PlaceholderResolver.replacePlaceholders(names[i]);
        }
        for (String className : names) {
            Class<?> clazz = null;
            try {
                // Each name is passed through placeholder replacement again before the class
                // lookup; a null result moves on to the next candidate instead of returning.
                if ((clazz = StringMatcher.findClass(PlaceholderResolver.replacePlaceholders(className), new String[0])) == null) {
                    continue;
                }
                return clazz;
            } catch (Throwable t) {
                // A throwable from one candidate is logged and the loop continues, so one bad name
                // does not stop the remaining candidates from being tried.
                ConsoleLogger.logError(t);
            }
        }
        return null;
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed argument: the same index looked up with SEED instead of
        // SEED_LEFT ^ SEED_RIGHT yields a different key and so different bytes.
        long keyLong = seed ^ 0x33L ^ 0x97c17c287563f1a9L;

        // Only the first request for an index does the work; later requests return the cached
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A setup failure is reported without the original exception attached as its
                // cause.
                throw new RuntimeException(CipherErrorMessages.decodeF("", (byte) 100, 70));
            }

            // Same big-endian split as in initEncryptedStrings: for example, 0x0102030405060708
            // yields the bytes 01 through 08 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the result as UTF-8
            // before caching it in the matching slot.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Returns null without invoking anything when the player getter could not be resolved;
     * otherwise returns whatever the quiet reflective invocation produces.
     */
    @Nullable
    public static Object getPlayerHandle(Player player) {
        return playerGetter != null ? ReflectionUtil.invokeQuietly(playerGetter, player, new Object[0]) : null;
    }

    /**
     * Checks run in a fixed order. A null packet and a missing handle field throw
     * IllegalArgumentException. A missing player handle returns silently. After that the
     * connection is read from the handle, and on newer servers the network object is read from the
     * connection before the packet is sent.
     */
    public static void sendPacket(Player player, Object packet) throws IllegalAccessException {
        if (packet == null) {
            throw new IllegalArgumentException(linkedString18(3, SEED));
        }

        if (handleField == null) {
            throw new IllegalArgumentException(linkedString19(4, SEED));
        }

        Object handle = getPlayerHandle(player);
        if (handle == null) {
            // With no handle there is no connection to write to, so the call ends without error.
            return;
        }

        // Field.get may throw IllegalAccessException, which is why the method declares it.
        Object connection = handleField.get(handle);

        // Must match the static initializer's version test, because networkField and the owner
        // class of sendPacketMethod were chosen by that same test.
        if (ServerVersion.current().isNotOlderThan(ServerVersion.referenceVersion)) {
            if (networkField == null) {
                throw new IllegalArgumentException(linkedString20(5, SEED_LEFT ^ SEED_RIGHT));
            }

            Object network = networkField.get(connection);
            // The packet goes to the network object on newer servers and directly to the
            // connection on older ones.
            ReflectionUtil.invokeQuietly(sendPacketMethod, network, new Object[]{packet});
        } else {
            ReflectionUtil.invokeQuietly(sendPacketMethod, connection, new Object[]{packet});
        }
    }

    /**
     * Empty body; calling it triggers the static initializer if it has not yet run, so every
     * reflective member is resolved at that point.
     */
    public static void noop() {
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write throw sneakyThrow(x) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in slot 1. A lookup failure is stored
     * as a LinkageError, so later calls rethrow that same error instead of retrying.
     */
    private static MethodHandle linkedBootstrap() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ClassResolver.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective exceptions are converted to a matching LinkageError subtype before
                // storing, so that get can throw them unchecked.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType) → Object shape that decryptionBootstrap has.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long) → String, the shape of a; CallSiteLinkage.site checks each built call site's
     * target against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links a call site in slot 0 on first use and then invokes its target with the index and
     * seed. Every linkedString method follows this pattern, with linkedStringN using slot N+1 from
     * linkedString1 on, because slot 1 holds the bootstrap handle. For example, linkedString4 uses
     * slot 5.
     */
    private static String linkedString0(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long) → String, which site
            // verified when linking.
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            // Failures from the target, including checked ones declared by a, are rethrown
            // unwrapped.
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 2; yields the second candidate name for the first class resolved in the static
     * initializer.
     */
    private static String linkedString1(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 3; yields the single candidate name for entityClass.
     */
    private static String linkedString2(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString3(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 5; yields the name of the player getter.
     */
    private static String linkedString4(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString5(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString6(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString7(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 9; called from the field filter, once per field of handleClass being checked.
     */
    private static String linkedString8(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString9(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString10(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString11(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 13; first of the three network-class names used on newer servers only, so this site is
     * linked only there.
     */
    private static String linkedString12(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString13(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString14(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString15(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString16(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString17(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 19; yields the message thrown when sendPacket receives a null packet.
     */
    private static String linkedString18(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString19(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 21; yields the message thrown when networkField is null on a newer server.
     */
    private static String linkedString20(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 22; the first part of the message thrown when the class supplier fails in resolveClass.
     */
    private static String linkedString21(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(22, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String linkedString22(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(23, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Slot 24, the last of the 25 slots; the closing part of that same resolveClass failure
     * message.
     */
    private static String linkedString23(int arg0, long arg1) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(24, CallSiteLinkage.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinkage.keep(24, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * A per-slot record holding either a linked value or the LinkageError from linking it; exactly
     * one of the two is meant to be set.
     */
    private static final class CallSiteLinkage {
        /**
         * 25 slots: slot 0 and slots 2 to 24 hold the call sites of the 24 linkedString methods,
         * and slot 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(25);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first cell stored wins. Threads racing to link the
         * same slot all return the cell that landed, which may not be the one they just built.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every call, so a slot that failed to link keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite or whose target type differs from args[2]. Errors pass through unchanged, and
         * every other throwable, including the two thrown here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It then passes the bootstrap's result through an identity handle of type
         * args[2], which converts the value to that class or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original's cause when present, else the exception itself. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the linkedString methods to pass target
         * failures through without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
