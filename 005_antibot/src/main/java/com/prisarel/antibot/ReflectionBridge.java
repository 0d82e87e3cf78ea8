/*
 * Reads the Netty Channel behind a BungeeCord pending connection through two reflected fields that
 * are resolved once in the static initializer. A failure is logged with a message whose fixed text
 * comes from an encrypted string table. Each piece of that text is fetched through a call site
 * that is linked lazily through bootstrap, cached in CallSiteLinkage, and ends in a, which
 * decrypts one table entry and caches it. The static initializer allocates the arrays, fills the
 * table and then resolves the fields; an exception at any step fails class initialization, so
 * every later use of the class fails as well.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

public class ReflectionBridge {

    /**
     * These longs are combined in getChannel into the key arguments passed to the two string call
     * sites.
     */
    private static long seedLong = Long.reverse(-8172356804735711449L);
    private static long maskLong = Long.reverse(-3458764513820540928L);
    /**
     * Shift distances are taken mod 32, so 0x40000000 >>> 30 is 1 and 0x40000000 << 2 overflows to
     * 0. sizeInt is therefore 1, and with maskInt equal to reverse(-1) = -1, getChannel passes
     * index 1 to the second call site.
     */
    private static int sizeInt = 0x40000000 >>> 190 | 0x40000000 << ~190+1;
    private static int maskInt = Integer.reverse(-1);
    private static long maskLong2 = Long.reverse(6815622755153299239L);
    /**
     * zeroInt is 0, so the logger receives an empty argument array.
     */
    private static int zeroInt = Integer.reverse(0);

    /**
     * Field on InitialHandler whose type is ChannelWrapper; getChannel reads it.
     */
    private static final Field pendingConnectionField;
    /**
     * Field on ChannelWrapper that holds the Netty Channel.
     */
    private static final Field channelWrapperField;
    /**
     * Evaluates to 2: 0x1000 >>> (107 mod 32 = 11) is 2, and 0x1000 << 21 overflows to 0.
     */
    private static int cacheSize = 0x1000 >>> 107 | 0x1000 << ~107 + 1;
    /**
     * Decrypted strings by table index; a null slot means that entry has not been decrypted yet.
     */
    private static String[] stringCache;
    private static long keyLong;
    /**
     * Integer.reverse moves bit 30 to bit 1, which gives 2 slots, matching the cache size and the
     * two entries that initStrings fills.
     */
    private static int tableSize = Integer.reverse(0x40000000);
    /**
     * Both index fields are 0 and are passed to findFieldByIndex in the static initializer.
     */
    private static int wrapperFieldIndex = Integer.reverse(0);
    private static int channelFieldIndex = Integer.reverse(0);
    private static String[] stringTable;
    /**
     * Both shifts of 0 give 0, so flagInt is 0, the table index that the first call site receives.
     */
    private static int flagInt = (0 >>> 209 | 0 << -209) & ~0;

    /**
     * Returns null instead of throwing when the connection is not an InitialHandler or a field
     * read fails. plugin is used only for its class name in the log, so a null plugin makes the
     * catch block throw NullPointerException.
     */
    @Nullable
    public static Channel getChannel(Object plugin, PendingConnection connection) {
        try {
            // The cast throws ClassCastException for any other PendingConnection type, and the
            // catch turns that into a logged null result.
            InitialHandler handler = (InitialHandler) connection;
            ChannelWrapper wrapper = (ChannelWrapper) pendingConnectionField.get(handler);
            return (Channel) channelWrapperField.get(wrapper);
        } catch (Exception e) {
            // The message is the string at index 0, then the plugin's canonical class name, then
            // the string at index 1; each call site receives its index and the key for that entry.
            ConsoleLogger.error(
                    firstSiteString(flagInt, seedLong ^ maskLong) +
                            plugin.getClass().getCanonicalName() +
                            secondSiteString(sizeInt & maskInt, maskLong2),
                    e, new Object[zeroInt]);
            return null;
        }
    }

    // Links a call site to the static method named "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String callsiteName, java.lang.invoke.MethodType callsiteType) {
        // asType adapts the target to the call site's exact type, so the invokeExact calls in
        // firstSiteString and secondSiteString match (int, long) returning String. Wrapping the
        // handle in a MutableCallSite lets CallSiteLinkage.site check that type. A failure is
        // rethrown with the call site's name and type in the message.
        try {
            MethodHandle handle = lookup
                    .findStatic(ReflectionBridge.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 52, 70), ReflectionBridge.class.getClassLoader()))
                    .asType(callsiteType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 52, 66) + callsiteName + CallSiteStrings.decode("", (byte) 52, 65) + callsiteType.toString(), e);
        }
    }

    // Derives the DES key from the seed and fills the encrypted string table.
    private static void initStrings() {
        // The key is XOR'd with the same mask that a applies and then split into eight bytes, most
        // significant byte first.
        try {
            keyLong = -1953753139132782223L;
            long key = keyLong ^ 0x1EE042AE609B4684L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] encryptionKey = new byte[8];
            // Byte 0 is the top 8 bits. For i from 1 to 7, shifting left by 8*i and then right by
            // 56 leaves the i-th byte, so the key 0x0102030405060708 yields the bytes 1 through 8.
            encryptionKey[0] = (byte) (key >>> 56 & 255);
            for (int i = 1; i < 8; i++)
                encryptionKey[i] = (byte) (key << (i * 8) >>> 56 & 255);
            cipher.init(Cipher.DECRYPT_MODE, skeyFactory.generateSecret(new DESKeySpec(encryptionKey)),
                    new IvParameterSpec(new byte[8]));

            // With count at 1 the loop runs once, and case 0 fills table slots 0 and 1, which a
            // later decrypts.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        stringTable[0] = TableStrings.decode("", (byte) 28, 68);
                        stringTable[1] = PairedStrings.decode("", (byte) 28, 70);
                        break;
                    case 1:
                        stringTable[0] = LeadingStrings.decode("", (byte) 28, 65);
                        stringTable[1] = TrailingStrings.decode("", (byte) 28, 68);
                        break;
                    case 2:
                        stringTable[0] = SingleStrings.decode("", (byte) 28, 66);
                        break;
                    case 4:
                        stringTable[0] = PairedStrings.decodeAlternate("", (byte) 28, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged, so they escape the static initializer and
            // fail class initialization.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without a throws clause. Callers write
     * throw sneakyThrow(t) so that the compiler sees the branch end, although the method itself
     * never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name from the call sites; decrypts and caches one entry of the string table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters on the first call for each index, because later calls return the
        // cached string without using it.
        key = key ^ 0xBL ^ 0x1EE042AE609B4684L;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64Decoder.decode("", (byte) 61, 69));
            }
            // The 64-bit key is split into eight DES key bytes the same big-endian way as in
            // initStrings.
            byte[] encryptionKey = new byte[8];
            encryptionKey[0] = (byte) (key >>> 56 & 255);
            for (int i = 1; i < 8; i++)
                encryptionKey[i] = (byte) (key << (i * 8) >>> 56 & 255);
            cipher.init(Cipher.DECRYPT_MODE, skeyFactory.generateSecret(new DESKeySpec(encryptionKey)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong key surfaces from
            // doFinal as BadPaddingException or a similar exception, which propagates out through
            // the call site.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Holds the outcome of one lazy link, either the linked object or the LinkageError it raised,
     * in one of three slots: 0 for the first string call site, 1 for the bootstrap handle and 2
     * for the second call site.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);

        /**
         * compareAndSet stores only the first outcome. A thread that loses the race gets the
         * winner's record back, so every caller of a slot uses the same linkage.
         */
        static CallSiteLinkage keep(int cellIdx, Object value, LinkageError error) {
            CallSiteLinkage new0 = new CallSiteLinkage(error, value);
            cells.compareAndSet(cellIdx, null, new0);
            return cells.get(cellIdx);
        }

        final Object value;

        final LinkageError error;

        CallSiteLinkage(LinkageError error, Object value) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails each later use the same
         * way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Applies JVM-style linkage checks. args are (lookup, name, type), and the result must be
         * a CallSite whose target type equals args[2]. Errors pass through, and any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object making;
            try {
                making = bootstrap.invokeWithArguments(args);
                if (!(making instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) making).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return making;
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then casts
         * the produced value to the class in args[2] through an identity handle, so a wrong type
         * ends as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object about2bMade;
            try {
                if ((bootstrap.type().parameterCount()) < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expectedType = (Class<?>) args[2];
                about2bMade = bootstrap.invokeWithArguments(args);
                about2bMade = MethodHandles.identity(expectedType).invoke(about2bMade);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }

            return about2bMade;
        }

        /**
         * Reuses a LinkageError cause if there is one. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts, any
         * other exception becomes IncompatibleClassChangeError, and the underlying cause is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                error = (LinkageError) cause.getCause();
            } else {
                error = new IncompatibleClassChangeError(cause.getMessage());

                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
            }
            return error;
        }

        /**
         * Uses the same unchecked-cast rethrow as sneakyThrow, so the target's Throwable leaves
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * Slot 0 is linked on the first call, and the cache keeps either the call site or the
     * LinkageError.
     */
    private static String firstSiteString(int number, long seed) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
        if (cache == null) {
            try {
                Object target = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());

                cache = CallSiteLinkage.keep(0, target, null);
            } catch (LinkageError err) {
                cache = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact symbolic type (int, long) returning String. Removing the
            // String cast or changing an argument type makes it throw WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(number, seed);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that both string call sites share; failure converts
     * reflective errors to LinkageErrors before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
        if (cache == null) {
            try {
                Object target = MethodHandles.lookup()
                        .findStatic(ReflectionBridge.class, "", bootstrapMethodType());
                cache = CallSiteLinkage.keep(1, target, null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError err) {
                cache = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameters of bootstrap, (Lookup, String, MethodType), returning Object.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type that each string call site exposes: an int index and a long key, returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] pTypes = new Class<?>[2];
        pTypes[0] = int.class;
        pTypes[1] = long.class;
        return MethodType.methodType(String.class, pTypes);
    }

    /**
     * Same lazy linkage as firstSiteString, using slot 2; any Throwable, including a cached
     * LinkageError, is rethrown unchanged.
     */
    private static String secondSiteString(int number, long seed) {
        try {
            CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
            if (cache == null) {
                try {
                    Object target = CallSiteLinkage.site(
                            bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());

                    cache = CallSiteLinkage.keep(2, target, null);
                } catch (LinkageError err) {
                    cache = CallSiteLinkage.keep(2, null, err);
                }
            }
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(number, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Static initializers run in textual order, so cacheSize and tableSize are already
        // computed here, and both arrays exist before initStrings writes the table.
        stringCache = new String[cacheSize];
        stringTable = new String[tableSize];
        initStrings();

        // Each lookup passes the owning class, the wanted field type and an index field, which is
        // 0 in both cases.
        pendingConnectionField = ReflectionMethodFinder.findFieldByIndex(InitialHandler.class, ChannelWrapper.class, wrapperFieldIndex);
        channelWrapperField = ReflectionMethodFinder.findFieldByIndex(ChannelWrapper.class, Channel.class, channelFieldIndex);
    }
}
