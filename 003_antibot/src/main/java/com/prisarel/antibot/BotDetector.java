/*
 * Reads the version of the Netty library on the classpath once, at class initialization, and keeps
 * it with a byte-buffer allocator for callers to fetch. parseStatus turns that version into three
 * integers, and isBot and isSuspicious compare them against fixed thresholds. Every literal string
 * the class uses is kept as Base64 ciphertext in encrypted and is reached only through the
 * invokeStringN methods. Each of these lazily builds a call site through bootstrap, which routes
 * to the decrypting method a, and a caches each plaintext in decrypted. The static initializer
 * must fill encrypted before it resolves any version string.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotDetector {
    /**
     * Set by initStrings; a derives its key from the seed argument each caller passes, not from
     * this field.
     */
    private static long keySeed;
    /**
     * Holds plaintext strings by slot, filled lazily by a; a null entry means that slot has not
     * been decrypted yet.
     */
    private static String[] decrypted;
    /**
     * Holds Base64 ciphertext by slot, filled by initStrings; slots 0 to 5 match the index
     * argument of the invokeStringN calls.
     */
    private static String[] encrypted;
    /**
     * Null only if the static initializer assigns null; parseStatus checks for that case anyway.
     */
    private static final String VERSION;
    private static final ByteBufAllocator ALLOCATOR;
    /**
     * Returns null when the version is null, splits into fewer than three parts, or has a part
     * that does not parse. A separate decrypted string maps directly to {4, 0, 0} without
     * splitting.
     */
    @Nullable
    public static int[] parseStatus() {
        if (VERSION == null) {
            return null;
        }
        if (invokeString3(0, Long.reverse(3374380453666812648L)).equals(VERSION)) {
            return new int[] {4, 0, 0};
        }
        // The separator is itself a decrypted string, and String.split treats it as a regular
        // expression.
        String[] infos = VERSION.split(invokeString4(1, Long.reverse(6689029779411497704L) ^ Long.reverse(8214565720323784704L)));
        if (infos.length >= 3) {
            Integer online = StringDecryptor.parseInteger(infos[0]);
            Integer maximum = StringDecryptor.parseInteger(infos[1]);
            Integer version = StringDecryptor.parseInteger(infos[2]);
            // Only a debug line is logged when a three-part version has an unparsable part; the
            // method still returns null.
            if (online != null && maximum != null && version != null) {
                return new int[] {online, maximum, version};
            }
            Logger2.debug(invokeString5(2, Long.reverse(3374380453666812648L)) + VERSION, new Object[0]);
        }
        return null;
    }
    // true for versions below 4.1.49
    public static boolean isBot() {
        // Worked cases: {3, 9, 9} gives true at the major check, {4, 0, 99} true at the minor
        // check, {4, 1, 48} true, {4, 1, 49} false and {5, 0, 0} false. An unparsable version
        // gives false, not true.
        int[] values = parseStatus();
        if (values == null) return false;
        if (values[0] > 4) return false;
        if (values[0] < 4) return true;
        if (values[1] < 1) return true;
        if (values[1] == 1 && values[2] < 49) {
            return true;
        }
        return false;
    }
    // true for 4.0.x versions below 4.0.35
    public static boolean isSuspicious() {
        // Worked cases: {4, 0, 34} gives true and {4, 0, 35} false. {4, 1, 0} gives false because
        // the minor part must be 0, and null gives false.
        int[] values = parseStatus();
        if (values == null) return false;
        return values[0] == 4 && values[1] < 1 && values[2] < 35;
    }
    /**
     * Decrypts slot id on first use and caches the result, so later calls with the same id return
     * the cached string and ignore seed. Concurrent first calls may each decrypt, and the last
     * write wins.
     */
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two constants; a wrong seed gives a wrong key, so doFinal fails
        // or yields garbage.
        long key = seed ^ 0x4eL ^ 0x76b08491f63d7bdaL;
        if (decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory secret;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secret = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.unmask("", (byte) 83, 67));
            }
            // Lays the 64-bit key out big-endian. For example, 0x0102030405060708 gives bytes 01,
            // 02 through 08, since shifting left by 8i and then right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secret.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, and the decrypted bytes are read as UTF-8.
            decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }
        return decrypted[id];
    }
    /**
     * Resolves each string call site to a static method of this class named by a byte array. The
     * handle is adapted with asType to the requested type, so invokeExact with (int, long) String
     * matches. Any failure is rethrown unchecked with the site's name and type in the message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotDetector.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI2.decrypt("", (byte) 81, 66), BotDetector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB5.decrypt("", (byte) 81, 66) + name + StringDecoderB4.decrypt("", (byte) 81, 66) + type.toString(), e);
        }
    }
    public static ByteBufAllocator getAllocator() {
        return ALLOCATOR;
    }
    public static String getServerVersion() {
        return VERSION;
    }
    /**
     * Must run before any invokeStringN call, because a reads encrypted[id] when decrypting. The
     * static initializer calls it right after allocating both arrays.
     */
    private static void initStrings() {
        try {
            keySeed = 1679609217267018554L;
            // Builds a key and initialized cipher the same way a does, but this cipher is not used
            // later in the method.
            long key = keySeed ^ 0x76b08491f63d7bdaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secret = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secret.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // only the first block is loaded
            int count = 1;
            // With count at 1, only the first case of the switch runs, and it fills slots 0
            // through 5.
            for (int block = 0; block < count; block++) {
                switch (block) {
                    case 0:
                        encrypted[0] = StringDecoderK.unmask("", (byte) 16, 67);
                        encrypted[1] = StringDecoderG.decode("", (byte) 16, 65);
                        encrypted[2] = StringDecoderK.decrypt("", (byte) 16, 66);
                        encrypted[3] = DescriptorDecoder.reveal("", (byte) 16, 69);
                        encrypted[4] = StringDecoderC3.unmask("", (byte) 16, 67);
                        encrypted[5] = StringDecoder8.unmask("", (byte) 16, 67);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderB5.restore("", (byte) 16, 70);
                        encrypted[1] = StringDecoderK.decode("", (byte) 16, 65);
                        encrypted[2] = StringDecoder72.unscramble("", (byte) 16, 68);
                        encrypted[3] = StringDecoderC3.unscramble("", (byte) 16, 68);
                        encrypted[4] = StringDecoderI2.decode("", (byte) 16, 65);
                        encrypted[5] = StringDecoderB.unmask("", (byte) 16, 67);
                        break;
                    case 2:
                        encrypted[0] = StringDecoder22.decode("", (byte) 16, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder6.reveal("", (byte) 16, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    /**
     * Type erasure makes the cast to T a no-op, so checked exceptions leave without a throws
     * clause. The RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    static {
        // Order matters here: the arrays must exist before initStrings, and initStrings must fill
        // them before the version lookups below decrypt anything.
        decrypted = new String[6];
        encrypted = new String[6];
        initStrings();
        String version;
        try {
            // Takes the artifact version of whichever Version entry the map's iterator yields
            // first. An empty map falls back to a fixed decrypted string.
            Map<String, Version> versions = Version.identify(Version.class.getClassLoader());
            version = versions.isEmpty() ? invokeString0(3, Long.reverse(3374380453666812648L)) : versions.values().iterator()
                    .next().artifactVersion();
        } catch (NoClassDefFoundError legacy) {
            // Versions of Netty that lack the Version class throw NoClassDefFoundError here. The
            // class then logs a warning and uses another fixed string.
            Logger2.warn(invokeString1(4, Long.reverse(6689029779411497704L) ^ Long.reverse(8214565720323784704L)), new Object[0]);
            version = invokeString2(5, Long.reverse(6689029779411497704L) ^ Long.reverse(8214565720323784704L));
        }
        VERSION = version;
        ByteBufAllocator alloc;
        try {
            alloc = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError legacy) { // older Netty without ByteBufAllocator.DEFAULT
            // The temporary buffer is used only to learn its allocator and is released at once so
            // it does not leak.
            ByteBuf buf = Unpooled.buffer();
            alloc = buf.alloc();
            buf.release();
        }
        ALLOCATOR = alloc;
    }
    /**
     * Caches, per slot, either a resolved value or the LinkageError raised while resolving it. A
     * failure is therefore rethrown on every later use instead of being retried.
     */
    private static final class CallSiteCache {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0 and 2 through 6 hold the call sites of
         * invokeString0 through invokeString5.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet makes the first stored result win when threads race. Each caller then
         * reads back whatever is stored, which may be another thread's entry.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args[2] is the requested MethodType, and the site is accepted only if its target has
         * exactly that type. Errors propagate as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... args) {
            try {
                Object v = method.invokeWithArguments(args);
                if ((((v instanceof CallSite)))) {
                    CallSite cs = ((CallSite) (v));
                    if ((cs.getTarget().type().equals(args[2]))) {
                        return cs;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a handle with at least two parameters whose first is a Lookup. The result
         * passes through an identity handle of the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle method, Object... args) {
            try {
                if ((!(method.type().parameterCount() >= 2)) || (!((method.type().parameterType(0)) == MethodHandles.Lookup.class))) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Converts a reflective failure into the matching linkage error. A cause that is already a
         * LinkageError is returned as is; otherwise the cause is attached to a new error, or the
         * exception itself if it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(((e.getCause() instanceof LinkageError)))
            return ((LinkageError) e.getCause());
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if ((((e instanceof IllegalAccessException)))) error = new IllegalAccessError(e.getMessage());
            if ((((e instanceof NoSuchMethodException)))) error = new NoSuchMethodError(e.getMessage());
            if(((e instanceof NoSuchFieldException)))error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Same unchecked rethrow as rethrow, used by the invokeStringN methods for exceptions
         * thrown by invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    /**
     * Resolves its own call site once through cell 0, then invokes the target with the slot index
     * and seed. The five methods below repeat this pattern with cells 2 through 6.
     */
    private static String invokeString0(int index, long key) {
        CallSiteCache cell0 = CallSiteCache.cells.get(0);
        if (cell0 == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell0 = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cell0 = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) String to match the target type, which
            // bootstrap's asType guarantees.
            return (String) ((CallSite) cell0.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    /**
     * Resolves the bootstrap handle once and caches it in cell 1. A reflective failure is stored
     * as its LinkageError form, so every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell1 = CallSiteCache.cells.get(1);
        if (cell1 == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(BotDetector.class,
                        "", bootstrapType());
                cell1 = CallSiteCache.keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                cell1 = CallSiteCache.keep(1, null,
                        CallSiteCache.failure(error)
                );
            } catch (LinkageError error) {
                cell1 = CallSiteCache.keep(1, null,
                        error
                );
            }
        }
        return (MethodHandle) cell1.get();
    }
    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) Object that CallSiteCache.site
     * invokes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }
    /**
     * The type every string call site must have: an int slot index and a long seed in, a String
     * out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }
    /**
     * Uses cell 2; called only on the static initializer's fallback path, for the warning text.
     */
    private static String invokeString1(int index, long key) {
        CallSiteCache cell2 = CallSiteCache.cells.get(2);
        if (cell2 == null) {
            try {
                Object site = CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell2 = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cell2 = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell2.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    /**
     * Uses cell 3; supplies the version string used when the Version class is missing.
     */
    private static String invokeString2(int index, long key) {
        CallSiteCache cell3 = CallSiteCache.cells.get(3);
        if (cell3 == null) {
            try {
                Object site = CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell3 = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                cell3 = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell3.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    /**
     * Uses cell 4; supplies the special version string that parseStatus maps to {4, 0, 0}.
     */
    private static String invokeString3(int index, long key) {
        CallSiteCache cell4 = CallSiteCache.cells.get(4);
        if (cell4 == null) {
            try {
                Object site = CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell4 = CallSiteCache.keep(4, site, null);
            } catch (LinkageError error) {
                cell4 = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell4.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    /**
     * Uses cell 5; supplies the separator that parseStatus splits the version on.
     */
    private static String invokeString4(int index, long key) {
        CallSiteCache cell5 = CallSiteCache.cells.get(5);
        if (cell5 == null) {
            try {
                Object site = CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell5 = CallSiteCache.keep(5, site, null);
            } catch (LinkageError error) {
                cell5 = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell5.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
    /**
     * Uses cell 6; supplies the prefix of the debug message logged when version parts do not
     * parse.
     */
    private static String invokeString5(int index, long key) {
        CallSiteCache cell6 = CallSiteCache.cells.get(6);
        if (cell6 == null) {
            try {
                Object site = CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType());
                cell6 = CallSiteCache.keep(6, site, null);
            } catch (LinkageError error) {
                cell6 = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell6.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
