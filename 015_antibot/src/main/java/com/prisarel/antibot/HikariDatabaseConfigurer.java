/*
 * Builds the JDBC settings for a Hikari pool from a ServerEndpoint, keeping the driver class name
 * and the fixed parts of the URL as encrypted table entries instead of literal text. The static
 * initializer fills that table. Each fragment is then fetched through resolvePart0 to
 * resolvePart3, which link once to a call site through bootstrapHandle and the bootstrap c, and
 * that call site's target is a. a decrypts the entry at the given index with a DES key and caches
 * the plain text, so only the first request per index pays for decryption. LinkageCell keeps each
 * linked handle, or the linkage failure, in a fixed slot so that later calls reuse it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HikariDatabaseConfigurer extends AbstractHikariPool {

    /**
     * Shorthand for the customizer overload: builds a PRIMARY pool with no customizer.
     */
    public static HikariDatabaseConfigurer create(PluginBridge<?> plugin, ServerEndpoint serverEndpoint) {
        return create(plugin, serverEndpoint, null);
    }

    /**
     * Builds a SECONDARY pool with no customizer; unlike create, it has no overload that takes
     * one.
     */
    public static HikariDatabaseConfigurer createDefault(PluginBridge<?> plugin, ServerEndpoint serverEndpoint) {
        return new HikariDatabaseConfigurer(plugin, serverEndpoint, null, PoolType.SECONDARY);
    }

    /**
     * Builds a PRIMARY pool; the customizer, which may be null, goes to the superclass unchanged,
     * together with ConnectionSettings.DEFAULT.
     */
    public static HikariDatabaseConfigurer create(PluginBridge<?> plugin, ServerEndpoint serverEndpoint, Consumer<HikariConfig> customizer) {
        return new HikariDatabaseConfigurer(plugin, serverEndpoint, customizer, PoolType.PRIMARY);
    }

    /**
     * Private, so instances come only through the three factories, which fix the pool type.
     */
    private HikariDatabaseConfigurer(PluginBridge<?> plugin, ServerEndpoint serverEndpoint, Consumer<HikariConfig> c, PoolType t) {
        super(ConnectionSettings.DEFAULT, plugin, serverEndpoint, c, t);
    }

    @Override
    protected String jdbcUrl(ServerEndpoint endpoint) {
        // Interleaves three decrypted fragments with the host, port and database name. Each
        // resolvePart call receives a table index and key bits computed from the static fields, so
        // those fields must keep values that match the encrypted entries, or decryption fails.
        return  resolvePart0(keyOffsetA & keyMaskA, keyBaseA) + endpoint.getHost()
                + resolvePart1(keyOffsetB, keyBaseB ^ keyMaskB) + endpoint.getPort()
                + resolvePart2(keyOffsetC & keyMaskC, keyBaseC) + endpoint.getName();
    }

    @Override
    protected void configure(HikariConfig config, ServerEndpoint endpoint) {
        // The driver name is resolved first; the first request for each fragment decrypts it, and
        // later requests read the cache in a.
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(jdbcUrl(endpoint));
        // The endpoint's token is used as the user name and its secret as the password.
        config.setUsername(endpoint.getToken());
        config.setPassword(endpoint.getSecret());
    }

    @Override
    protected String getDriverClassName() {
        // Follows the same path as the URL fragments, but through its own linkage slot 4.
        return resolvePart3(keyOffsetD & keyMaskD, keyBaseD);
    }

    // Table indices and key parts, computed through bit rotations and reversals
    private static long keyBaseD = Long.reverse(-4741010055474154828L);
    private static int keyOffsetA = 2 >>> 161 | 2 << -161;
    private static int keyMaskA = (-1 >>> 147 | -1 << ~147 + 1) & ~0;
    private static long keyBaseA = Long.reverse(-4741010055474154828L);
    private static int keyOffsetB = 8388608 >>> 54 | 8388608 << -54;
    private static long keyBaseB = Long.reverse(2464749348318638772L);
    private static long keyMaskB = Long.reverse(-7205759403792793600L);
    private static int keyOffsetC = (24 >>> 3 | 24 << -3) & ~0;
    private static int keyMaskC = Integer.reverse(-1);
    private static long keyBaseC = Long.reverse(-4741010055474154828L);
    /**
     * cacheSize sizes decryptedCache and encryptedSize sizes encryptedStrings; any index passed to
     * a must be below both sizes, or an ArrayIndexOutOfBoundsException follows.
     */
    private static int cacheSize = Integer.reverse(536870912);
    private static int encryptedSize = (131072 >>> 239 | 131072 << -239) & ~0;
    private static long desSeed = 3264572535168117828L;
    private static int keyOffsetD = Integer.reverse(0);
    /**
     * These arrays are created during field initialization, which runs before the static block
     * below because it comes earlier in the source; initDecryptionTable depends on that order.
     */
    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings = new String[encryptedSize];
    private static int keyMaskD = Integer.reverse(-1);

    // Bootstrap for the call sites below; it is looked up by the name "c" and links them to the method named "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static method a with a descriptor decoded at run time, then adapts it with
        // asType to the type the caller asks for, so a type mismatch fails here rather than at
        // invocation. The name argument is used only in the error message.
        try {
            return new MutableCallSite(lookup.findStatic(HikariDatabaseConfigurer.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorStrings.decode("\u00e5\u0107\u0109\u00e9\u010d\u012c\u0124\u013a\u0126\u00f5\u0133\u0129\u0137\u0131\u00fa\u011f\u0141\u0140\u0138\u013e\u0138\u010d", (byte) 31, 66),
                            HikariDatabaseConfigurer.class.getClassLoader()
                    )).asType(type));
        } catch (Exception e) {
            // Any failure, including a bad descriptor, becomes a RuntimeException carrying the
            // requested name and type; LinkageCell.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(StringDecoderBootstrap.decode("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0490\u0486\u0488\u0476\u049a\u048e\u048d\u049a\u0498\u0497\u04a0\u0491\u0116", (byte) 31, 66) + name
                    + StringDecoderSeparator.decode("\u00f7", (byte) 31, 66) + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches it; looked up by the name "a"
    private static String a(int index, long keyBits) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Unmasks keyBits with two fixed constants to get the 64 bits of key material.
        long keyBytes = keyBits ^ 0x39L ^ 0xaa7e00fc032c0253L;
        // The check and the store are not synchronized, so concurrent first calls may each
        // decrypt; decryption is deterministic, so they store equal strings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key factory names are assembled from byte tables at run
                // time.
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (33 + 35), (byte) (22 + 47), (byte) (22 + 61), (byte) (37 + 10), (byte) (12 + 55), 66, (byte) (18 + 49), (byte) (38 + 9), (byte) (6 + 74), (byte) (62 + 13), (byte) (13 + 54), (byte) (10 + 73), (byte) (43 + 10), 80, (byte) (76 + 21), (byte) (20 + 80), (byte) (47 + 53), (byte) (47 + 58), (byte) (91 + 19), (byte) (70 + 33) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (56 + 12), (byte) (43 + 26), 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed lookup of either algorithm ends here as an unchecked exception.
                throw new RuntimeException(StringDecoderCipher.decode("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04da\u04d0\u04d2\u04c0\u04e4\u04d8\u04d7\u04e4\u04e2\u04e1\u04ea\u04db", (byte) 68, 65));
            }

            // Splits keyBytes big-endian into eight bytes. For 0x0102030405060708, i = 1 shifts
            // left by 8 to 0x0203040506070800, and >>> 56 keeps 0x02, so desKey becomes 01 through
            // 08.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (keyBytes >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) ((keyBytes << (i * 8)) >>> 56);
            }

            // The same IV, eight zero bytes, is used for every entry.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(desKey)),
                    new IvParameterSpec(new byte[8]));
            // Entries are Base64 text; the decrypted bytes are read as UTF-8 and cached, so later
            // calls return the same String instance.
            decryptedCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings; it derives its key from
     * desSeed the same way a derives its key.
     */
    private static void initDecryptionTable() {
        long keyBits = desSeed ^ 0xaa7e00fc032c0253L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, (byte) (60 + 9), (byte) (2 + 81), 47, (byte) (58 + 9), (byte) (15 + 51), (byte) (15 + 52), (byte) (8 + 39), (byte) (63 + 17), (byte) (43 + 32), (byte) (64 + 3), (byte) (25 + 58), (byte) (16 + 37), (byte) (56 + 24), (byte) (94 + 3), (byte) (16 + 84), (byte) (80 + 20), (byte) (30 + 75), (byte) (35 + 75), (byte) (93 + 10) }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (3 + 65), (byte) (50 + 19), 83 }, StandardCharsets.UTF_8));

            byte[] desKey = new byte[8];
            desKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) ((keyBits << (i * 8)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(desKey)),
                    new IvParameterSpec(new byte[8]));
            // Switching on the constant 0 selects the first case, which stores entries at indices
            // 0 to 3.
            switch (0) {
                case 0:
                    encryptedStrings[0] = StringDecoderTable.decode("\u0105\u0129\u0102\u0129\u0117\u0109\u010f\u00fc\u00e2\u0122\u0106\u00eb\u0111\u011e\u0134\u0120\u012d\u00eb\u010a\u0127\u0125\u0139\u00f6\u00ff\u0141\u00fe\u010d\u010d\u011e\u0120\u0142\u0104\u0139\u011d\u0126\u0135\u013b\u0125\u011d\u011d\u014e\u0131\u0133\u0110\u010a\u0129\u0132\u0154\u0157\u0145\u0149\u0158\u014b\u014b\u0122\u0123", (byte) 24, 65);
                    encryptedStrings[1] = DecryptionErrors.decode("\u0120\u0101\u0103\u0101\u012d\u0127\u012c\u010a\u011d\u00ff\u012d\u00f3\u011d\u0107\u0115\u0135\u00f4\u0121\u0133\u00f2\u0130\u0115\u0102\u0103", (byte) 24, 66);
                    encryptedStrings[2] = StringDecoderEntries.decode("\u0474\u0471\u0462\u0453\u046a\u046a\u044d\u042f\u0454\u0439\u047a\u0445", (byte) 24, 67);
                    encryptedStrings[3] = StringDecoderTail.decode("\u00e1\u00e3\u0123\u00e3\u0102\u0108\u012c\u00ef\u00fa\u00e7\u00ed\u00f7", (byte) 24, 66);
                    break;
                case 1:
                    encryptedStrings[0] = KeyStrings.decode("\u052a\u054e\u0527\u054e\u053c\u052e\u0534\u0521\u0507\u0547\u052b\u0510\u0536\u0543\u0559\u0545\u0552\u0510\u052f\u054c\u054a\u055e\u051b\u0524\u0566\u0523\u0532\u0532\u0543\u0545\u0567\u0529\u055e\u0542\u054b\u055a\u0560\u054a\u0542\u0542\u0573\u0556\u0558\u056e\u052f\u055b\u057c\u0568\u0574\u0558\u054c\u0561\u0560\u054d\u0540\u0542\u057d\u057c\u0567\u055f\u0543\u0557\u0546\u0542", (byte) 24, 69);
                    encryptedStrings[1] = StringDecoderSpare.decode("\u046e\u044f\u0451\u044f\u047b\u0475\u047a\u0458\u046b\u044d\u047c\u0441\u045c\u0459\u0478\u046d\u0471\u0461\u047e\u0478\u0445\u0460\u047c\u047c\u045d\u046e\u0483\u0470\u0471\u0451\u048c\u0470", (byte) 24, 67);
                    encryptedStrings[2] = StringDecoderEntries.decodeAlternate("\u0447\u0432\u0474\u0451\u0453\u0437\u0476\u0437\u047f\u045d\u0476\u0445", (byte) 24, 68);
                    encryptedStrings[3] = StringCipherAlternate.decode("\u00f6\u0100\u00e3\u012a\u00fc\u0109\u00f9\u0128\u012a\u0132\u011c\u00f7", (byte) 24, 65);
                    break;
                case 2:
                    encryptedStrings[0] = KeyStringDecoder.decode("\u0464\u0432\u0465\u0462\u0432\u046a\u0478\u045d\u045f\u047e\u0451\u0459\u046c\u0456\u045f\u0464\u0451\u0473\u0454\u0451\u044a\u0489\u0450\u0451", (byte) 24, 68);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderExtra.decode("\u0524\u053d\u052b\u0550\u0520\u054c\u054a\u0522\u051e\u0527\u0551\u0548\u0532\u0544\u055a\u053a\u0546\u0530\u0531\u052c\u0537\u0560\u0527\u0528", (byte) 24, 70);
                    break;
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, leaves unchanged through rethrow; from a static
            // initializer, a non-Error surfaces as ExceptionInInitializerError, and the class
            // cannot be used afterwards.
            throw rethrow(undeclared);
        }
    }

    /**
     * Throws any Throwable without declaring it: T is erased, so the cast is unchecked, and the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // This must finish before any resolvePart call, because a reads encryptedStrings.
        initDecryptionTable();
    }

    /**
     * Holds either a linked value or the LinkageError met while linking, one per slot of cells:
     * slots 0, 2, 3 and 4 serve resolvePart0 to resolvePart3, and slot 1 holds the bootstrap
     * handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored; a thread that loses the race gets the
            // winner's cell, so every caller of a slot sees the same outcome.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every later call instead of retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through, and any other throwable, such as the
         * RuntimeException from c, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle for the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as it is; otherwise the default IncompatibleClassChangeError is replaced by the subtype
         * for IllegalAccessException, NoSuchMethodException or NoSuchFieldException. Its cause is
         * set to the original cause, or to the exception itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Performs the same unchecked rethrow as rethrow, so resolvePart callers see exceptions
         * from a unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Looks up c once and keeps the handle, or the failure, in slot 1; failures are cached as
     * well, so a failed lookup is never retried.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(HikariDatabaseConfigurer.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the type c must have for the lookup to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long)String, matching a. The call site target is adapted to this type and
     * invokeExact needs it exactly, so the argument types and the cast in resolvePart must stay
     * int, long and String.
     */
    private static MethodType resolveType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The first call links slot 0 through the bootstrap and caches the call site or the failure;
     * every call then invokes its target with the index and key bits.
     */
    private static String resolvePart0(int index, long keyBits) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", resolveType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types (int, long)String, which the String cast
            // supplies; exceptions from a go out through pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same as resolvePart0, but uses slot 2.
     */
    private static String resolvePart1(int index, long keyBits) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", resolveType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same as resolvePart0, but uses slot 3.
     */
    private static String resolvePart2(int index, long keyBits) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", resolveType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Uses the same call-site name as resolvePart0 but its own slot 4, so it links a separate call
     * site.
     */
    private static String resolvePart3(int index, long keyBits) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", resolveType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
