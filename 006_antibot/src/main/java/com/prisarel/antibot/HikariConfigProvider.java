/*
 * Builds the database-specific half of a pooled connection setup on top of AbstractDatabase. The
 * factories choose a pool type and an optional HikariConfig customizer. The overrides then fill
 * the config with a data source class and host, port, database, user and password properties,
 * build a text description of the endpoint, drop two properties after the login timeout is
 * applied, and report a driver class name. Every one of those names comes from a string accessor,
 * which on first use links a MutableCallSite through the bootstrap method c to the decrypting
 * method a and caches it in CallSiteCell. The static initializer must finish first, because it
 * sets the index and key fields, sizes both string tables and fills the encoded table that a
 * decrypts.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HikariConfigProvider extends AbstractDatabase {

    /**
     * Each index field picks a slot in the two string tables, and each key field (XORed with its
     * mask where one exists) is the long passed to a. Inside a that long is mixed further before
     * it becomes the decryption key.
     */
    private static int dataSourceClassIndex;
    private static long dataSourceClassKey;
    private static long dataSourceClassKeyMask;
    private static int hostPropertyIndex;
    private static long hostPropertyKey;
    private static int portPropertyIndex;
    private static long portPropertyKey;
    private static long portPropertyKeyMask;
    private static int databasePropertyIndex;
    private static long databasePropertyKey;
    private static int userPropertyIndex;
    private static int userPropertyIndexMask;
    private static long userPropertyKey;
    private static int passwordPropertyIndex;
    private static long passwordPropertyKey;
    private static long passwordPropertyKeyMask;
    /**
     * Integer.reverse(0) is 0, so the driver class name lives in slot 0 of both tables.
     */
    private static int driverClassIndex = Integer.reverse(0);
    private static long driverClassKey;
    private static int descriptionPrefixIndex;
    private static int descriptionPrefixIndexMask;
    private static long descriptionPrefixKey;
    private static int descriptionSeparatorIndex;
    private static int descriptionSeparatorIndexMask;
    private static long descriptionSeparatorKey;
    private static int descriptionSuffixIndex;
    private static long descriptionSuffixKey;
    private static long descriptionSuffixKeyMask;
    private static int removedPropertyIndex;
    private static long removedPropertyKey;
    private static long removedPropertyKeyMask;
    private static int secondRemovedPropertyIndex;
    private static long secondRemovedPropertyKey;
    /**
     * Set only inside decryptStrings, just before the key used there is derived from it.
     */
    private static long desKey;
    /**
     * Both sizes are computed in the static initializer and come out as 12.
     */
    private static int decryptedStringsSize;
    private static int encodedStringsSize;
    /**
     * Holds plaintext per slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Holds Base64 ciphertext per slot, filled by decryptStrings before any accessor can run.
     */
    private static String[] encodedStrings;

    // Resolved by name ("a") from the bootstrap method c; the name must not change.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so equal keys always yield equal DES keys.
        // The cache check comes after that, so once a slot is filled, later calls return the
        // stored text whatever key they pass.
        long keyValue = key ^ 0x64L ^ 0xfa9a9576889dcc27L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are obtained on every cache miss. Failing to
                // get either turns into a RuntimeException whose message comes from
                // CipherStringsSeven.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsSeven.decodeSecond("", (byte) 28, 66));
            }
            // Splits keyValue into eight bytes, most significant first. Byte b is taken by
            // shifting left b*8 bits and keeping the top eight, so 0x0102030405060708 becomes 01,
            // 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (keyValue << (b * 8) >>> 56);
            }
            // A fresh eight-byte IV of zeros is built each time, so a given ciphertext and key
            // decrypt to the same text on every run.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64 is decoded, decrypted and read as UTF-8. Padding and block-size errors
            // propagate as the declared checked exceptions, which the accessors rethrow unchecked.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Delegates with a null customizer, which gives the same DEFAULT pool as the three-argument
     * form.
     */
    public static HikariConfigProvider create(ChannelKey<?> channelKey, ServerEndpoint settings) {
        return create(channelKey, settings, null);
    }

    /**
     * Every instance built here uses PoolType.DEFAULT; the customizer is passed to the superclass
     * as given.
     */
    public static HikariConfigProvider create(ChannelKey<?> channelKey, ServerEndpoint settings, Consumer<HikariConfig> customProperties) {
        return new HikariConfigProvider(channelKey, settings, customProperties, PoolType.DEFAULT);
    }

    /**
     * Uses PoolType.ALTERNATE and never takes a customizer.
     */
    public static HikariConfigProvider createAlternate(ChannelKey<?> channelKey, ServerEndpoint settings) {
        return new HikariConfigProvider(channelKey, settings, null, PoolType.ALTERNATE);
    }

    /**
     * Private, so instances come only from the factories; it always passes
     * ConnectionFactory.cipherKey to the superclass.
     */
    private HikariConfigProvider(ChannelKey<?> channelKey, ServerEndpoint settings, Consumer<HikariConfig> customProperties, PoolType poolType) {
        super(ConnectionFactory.cipherKey, channelKey, settings, customProperties, poolType);
    }

    @Override
    protected String describe(ServerEndpoint settings) {
        // Concatenates prefix, host, separator, port, suffix and database. The index masks are
        // Integer.reverse(-1), which is -1, so the & leaves each index unchanged: the prefix uses
        // slot 1, the separator slot 2 and the suffix slot 3.
        return descriptionPrefixString(descriptionPrefixIndex & descriptionPrefixIndexMask, descriptionPrefixKey) + settings.getHost()
                + descriptionSeparatorString(descriptionSeparatorIndex & descriptionSeparatorIndexMask, descriptionSeparatorKey) + settings.getPort()
                + descriptionSuffixString(descriptionSuffixIndex, descriptionSuffixKey ^ descriptionSuffixKeyMask) + settings.getDatabase();
    }

    @Override
    protected void configure(HikariConfig hikariConfig, ServerEndpoint settings) {
        // The data source class name comes from slot 4. Host, port, database, user and password
        // then go into slots 5 through 9 as property names, with the port turned into a decimal
        // string.
        hikariConfig.setDataSourceClassName(dataSourceClassString(dataSourceClassIndex, dataSourceClassKey ^ dataSourceClassKeyMask));
        hikariConfig.addDataSourceProperty(hostPropertyString(hostPropertyIndex, hostPropertyKey), settings.getHost());
        hikariConfig.addDataSourceProperty(portPropertyString(portPropertyIndex, portPropertyKey ^ portPropertyKeyMask), Integer.toString(settings.getPort()));
        hikariConfig.addDataSourceProperty(databasePropertyString(databasePropertyIndex, databasePropertyKey), settings.getDatabase());
        hikariConfig.addDataSourceProperty(userPropertyString(userPropertyIndex & userPropertyIndexMask, userPropertyKey), settings.getUser());
        hikariConfig.addDataSourceProperty(passwordPropertyString(passwordPropertyIndex, passwordPropertyKey ^ passwordPropertyKeyMask), settings.getPassword());
    }

    @Override
    protected void applyLoginTimeout(Properties props, boolean fallback) {
        // The superclass runs first, and the two removals follow. Reversing that order would let
        // the superclass put those two entries back.
        super.applyLoginTimeout(props, fallback);
        // Slot 10, with its key XORed with its mask as at the other call sites.
        props.remove(removedPropertyString(removedPropertyIndex, removedPropertyKey ^ removedPropertyKeyMask));
        // Slot 11, the last slot in the tables.
        props.remove(secondRemovedPropertyString(secondRemovedPropertyIndex, secondRemovedPropertyKey));
    }

    @Override
    protected String getDriverClassName() {
        // Slot 0; the key goes through unmasked.
        return driverClassString(driverClassIndex, driverClassKey);
    }

    static {
        // Key constants are bit-reversed at run time; their values are consumed only inside a.
        driverClassKey = Long.reverse(3250372767781611955L);
        // `x >>> n | x << -n` rotates right by n mod 32, because Java uses only the low five bits
        // of an int shift distance. Here 1073741824 (bit 30) rotated by 254 mod 32 = 30 gives 1,
        // and `& ~0` changes nothing.
        descriptionPrefixIndex = (1073741824 >>> 254 | 1073741824 << -254) & ~0;
        descriptionPrefixIndexMask = Integer.reverse(-1);
        descriptionPrefixKey = Long.reverse(3250372767781611955L);
        // Integer.reverse moves bit 30 to bit 1, giving 2.
        descriptionSeparatorIndex = Integer.reverse(1073741824);
        descriptionSeparatorIndexMask = Integer.reverse(-1);
        descriptionSeparatorKey = Long.reverse(3250372767781611955L);
        // -1073741824 sets bits 30 and 31, and reversing gives bits 1 and 0, which is 3.
        descriptionSuffixIndex = Integer.reverse(-1073741824);
        descriptionSuffixKey = Long.reverse(800414570492062131L);
        descriptionSuffixKeyMask = Long.reverse(2738188573441261568L);
        // ~8 + 1 is -8, so this rotates 1024 (bit 10) right by 8 and gives 4.
        dataSourceClassIndex = (1024 >>> 8 | 1024 << ~8 + 1) & ~0;
        dataSourceClassKey = Long.reverse(800414570492062131L);
        dataSourceClassKeyMask = Long.reverse(2738188573441261568L);
        // 2621440 sets bits 19 and 21, and rotating right by 179 mod 32 = 19 leaves bits 0 and 2,
        // which is 5.
        hostPropertyIndex = (2621440 >>> 179 | 2621440 << ~179 + 1) & ~0;
        hostPropertyKey = Long.reverse(3250372767781611955L);
        portPropertyIndex = Integer.reverse(1610612736);
        portPropertyKey = Long.reverse(800414570492062131L);
        portPropertyKeyMask = Long.reverse(2738188573441261568L);
        // 448 sets bits 6 to 8, and rotating right by 166 mod 32 = 6 gives 7.
        databasePropertyIndex = (448 >>> 166 | 448 << ~166 + 1) & ~0;
        databasePropertyKey = Long.reverse(3250372767781611955L);
        userPropertyIndex = Integer.reverse(268435456);
        // Rotating -1 leaves it -1, so this mask leaves the user index (Integer.reverse of bit 28,
        // which is 8) unchanged.
        userPropertyIndexMask = -1 >>> 182 | -1 << -182;
        userPropertyKey = Long.reverse(3250372767781611955L);
        // 576 sets bits 6 and 9, and rotating right by 6 gives 9.
        passwordPropertyIndex = (576 >>> 70 | 576 << ~70 + 1) & ~0;
        passwordPropertyKey = Long.reverse(800414570492062131L);
        passwordPropertyKeyMask = Long.reverse(2738188573441261568L);
        // Bits 28 and 30 reverse to bits 3 and 1, which is 10.
        removedPropertyIndex = Integer.reverse(1342177280);
        removedPropertyKey = Long.reverse(800414570492062131L);
        removedPropertyKeyMask = Long.reverse(2738188573441261568L);
        // 369098752 sets bits 25, 26 and 28, and rotating right by 121 mod 32 = 25 gives 11. Slots
        // 0 to 11 are therefore each used by exactly one accessor.
        secondRemovedPropertyIndex = (369098752 >>> 121 | 369098752 << -121) & ~0;
        secondRemovedPropertyKey = Long.reverse(3250372767781611955L);
        // 805306368 sets bits 28 and 29, which reverse to bits 3 and 2, giving 12. 393216 sets
        // bits 17 and 18, and rotating right by 15 also gives 12. A slot index of 12 or more would
        // throw ArrayIndexOutOfBoundsException in a.
        decryptedStringsSize = Integer.reverse(805306368);
        encodedStringsSize = (393216 >>> 143 | 393216 << -143) & ~0;
        // Both arrays must exist before decryptStrings writes into encodedStrings and before a
        // reads or writes either one.
        decryptedStrings = new String[decryptedStringsSize];
        encodedStrings = new String[encodedStringsSize];
        decryptStrings();
    }

    // Holds one lazily linked call site (or the error raised while linking it) per slot.
    private static final class CallSiteCell {

        /**
         * Slot 1 holds the bootstrap MethodHandle. Slots 0 and 2 to 12 hold the call sites of the
         * twelve string accessors, each slot written once.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);
        /**
         * A CallSite for accessor slots and a MethodHandle for slot 1. It is null when error is
         * set.
         */
        final Object value;

        final LinkageError error;

        CallSiteCell(Object callSite, LinkageError error) {
            this.value = callSite;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only while the slot is empty, and the re-read returns
         * whichever cell won. Threads racing to link therefore all use the same result, and a
         * stored error stays for good.
         */
        static CallSiteCell keep(int site, Object callSite, LinkageError error) {
            cells.compareAndSet(site, null, new CallSiteCell(callSite, error));
            return cells.get(site);
        }

        /**
         * A failed slot throws the same LinkageError instance on every later call, with no retry.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * args are (lookup, name, expected MethodType). The result must be a CallSite whose target
         * type equals args[2], or a ClassCastException or WrongMethodTypeException is raised and
         * wrapped. Other Errors pass through untouched, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object ... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. It then passes the
         * bootstrap's result through an identity handle for the class in args[2], which casts it
         * to that class.
         */
        static Object linkConstant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the later instanceof checks override
         * the IncompatibleClassChangeError default, so NoSuchMethodException becomes
         * NoSuchMethodError, and the new error's cause is the original cause or, if there is none,
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * The unchecked generic cast lets checked exceptions escape without being declared. The
         * RuntimeException return type only lets callers write `throw`; the method never returns.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Bootstrap method; it is resolved by name through bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds static method a in this class, using a descriptor from CipherStringsSeventeen
        // resolved with this class's loader. It adapts the handle to the requested type and wraps
        // it in a MutableCallSite; asType gives exactly that type, so the type check in link
        // passes. Lookup, descriptor or adaptation failures become a RuntimeException naming the
        // site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(HikariConfigProvider.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringsSeventeen.decodeFirst("", (byte) 13, 65),
                            HikariConfigProvider.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsOne.decodeFirst("", (byte) 13, 65) + name
                    + CipherStringsEleven.decodeThird("", (byte) 13, 67) + type.toString(), e);
        }
    }

    /**
     * Matches the parameter list of c: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The bootstrap handle is found once and cached in slot 1. A lookup failure is turned into a
     * LinkageError by failure and cached too, so every accessor linked later fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell;
        callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(HikariConfigProvider.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError error) {
                callSiteCell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    /**
     * The type every accessor site is linked with, and the shape of a: (int, long) returning
     * String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Slot 0. The first call links through the bootstrap handle and later calls reuse the cached
     * site. invokeExact needs the exact static types (int, long) returning String, so the (String)
     * cast is part of the call shape. Any throwable, including the checked crypto exceptions from
     * a, is rethrown unchecked.
     */
    private static String dataSourceClassString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(0, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Same lazy link and exact call as dataSourceClassString, but on slot 2; it supplies the host
     * property name.
     */
    private static String hostPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 3 of the cache; it supplies the port property name.
     */
    private static String portPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 4 of the cache; it supplies the database property name.
     */
    private static String databasePropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 5 of the cache; it supplies the user property name.
     */
    private static String userPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 6 of the cache; it supplies the password property name.
     */
    private static String passwordPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(6, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 7 of the cache; it backs getDriverClassName.
     */
    private static String driverClassString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(7, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 8 of the cache; it supplies the description prefix.
     */
    private static String descriptionPrefixString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(8, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 9 of the cache; it supplies the text between host and port in the description.
     */
    private static String descriptionSeparatorString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(9, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 10 of the cache; it supplies the text between port and database in the description.
     */
    private static String descriptionSuffixString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(10, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 11 of the cache; it names the first property removed after the login timeout is
     * applied.
     */
    private static String removedPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(11, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Slot 12 of the cache; it names the second removed property.
     */
    private static String secondRemovedPropertyString(int idx, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.link(HikariConfigProvider.bootstrapHandle(), MethodHandles.lookup(), "", HikariConfigProvider.stringSiteType()), null);
            } catch (LinkageError ex) {
                cell = CallSiteCell.keep(12, null, ex);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallSiteCell.rethrowUnchecked(t);
        }
    }

    /**
     * Runs once from the static initializer. It stores Base64 ciphertext in encodedStrings, and
     * the text is only decrypted later, slot by slot, by a.
     */
    private static void decryptStrings() {
        try {
            desKey = -3632262200449181488L;
            // The same XOR constant that a mixes into every caller key.
            long key = desKey ^ 0xfa9a9576889dcc27L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key into eight bytes in the same most-significant-first order used in a.
            keyBytes[0] = (byte)(key >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte)(key << b * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0: {
                        // Fills slots 0 through 11, one for each index set in the static
                        // initializer.
                        encodedStrings[0] = CipherStringsOne.decodeSixth("", (byte) 37, 70);
                        encodedStrings[1] = CipherStringsTwo.decodeFirst("", (byte) 37, 65);
                        encodedStrings[2] = CipherStringsThree.decodeFourth("", (byte) 37, 68);
                        encodedStrings[3] = CipherStringsOne.decodeFourth("", (byte) 37, 68);
                        encodedStrings[4] = CipherStringsFour.decodeFourth("", (byte) 37, 68);
                        encodedStrings[5] = CipherStringsFive.decodeFourth("", (byte) 37, 68);
                        encodedStrings[6] = CipherStringsSix.decodeFourth("", (byte) 37, 68);
                        encodedStrings[7] = CipherStringsSeven.decodeFourth("", (byte) 37, 68);
                        encodedStrings[8] = CipherStringsEight.decodeFirst("", (byte) 37, 65);
                        encodedStrings[9] = CipherStringsNine.decodeSecond("", (byte) 37, 66);
                        encodedStrings[10] = CipherStringsEight.decodeFourth("", (byte) 37, 68);
                        encodedStrings[11] = CipherStringsFour.decodeFifth("", (byte) 37, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherStringsTen.decodeThird("", (byte) 37, 67);
                        encodedStrings[1] = CipherStringsEleven.decodeFirst("", (byte) 37, 65);
                        encodedStrings[2] = CipherStringsTwelve.decodeFifth("", (byte) 37, 69);
                        encodedStrings[3] = CipherStringsThirteen.decodeFirst("", (byte) 37, 65);
                        encodedStrings[4] = CipherStringsEleven.decodeFourth("", (byte) 37, 68);
                        encodedStrings[5] = CipherStringsThirteen.decodeFourth("", (byte) 37, 68);
                        encodedStrings[6] = CipherStringsFour.decodeFirst("", (byte) 37, 65);
                        encodedStrings[7] = CipherStringsFourteen.decodeFifth("", (byte) 37, 69);
                        encodedStrings[8] = CipherStringsFifteen.decodeThird("", (byte) 37, 67);
                        encodedStrings[9] = CipherStringsFifteen.decodeSixth("", (byte) 37, 70);
                        encodedStrings[10] = CipherStringsSeven.decodeFifth("", (byte) 37, 69);
                        encodedStrings[11] = CipherStringsThree.decodeSecond("", (byte) 37, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringsNine.decodeSecond("", (byte) 37, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStringsSixteen.decodeSecond("", (byte) 37, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable exc) {
            // Any failure, such as an unavailable algorithm or a bad key, is rethrown unchanged.
            // Raised from the static initializer, it reaches callers as an
            // ExceptionInInitializerError, and the class then cannot be used.
            throw HikariConfigProvider.rethrow(exc);
        }
    }

    /**
     * Uses the same unchecked-cast rethrow as CallSiteCell.rethrowUnchecked; it never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
        throws T {
        throw (T) t;
    }
}
